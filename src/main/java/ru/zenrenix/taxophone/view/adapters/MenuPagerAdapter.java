/*
 * Builds the main-menu pager pages, choosing which menu views to show from the payment,
 * requirements and order managers, and serves them to the pager by position. The constructor fills
 * the inherited pages list only when it is empty. It first calls updatePageIndexes, then inserts
 * each enabled view at an index held in a base-class field. instantiateItem maps a position to one
 * of three index fields and attaches that page to the container.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;
import ru.zenrenix.taxophone.view.view.main_menu.PaymentOptionsMenuView;

public class MenuPagerAdapter extends PageAdapter {

    public MenuPagerAdapter(Context context,
                            PaymentOptionsMenuView.PaymentOptionsMenuListener paymentListener,
                            MenuSelectRequirementsListView.RequirementsListener requirementsListener,
                            MenuSelectPreOrderView.PreOrderListener preOrderListener) {
        // Pages are added only when the list starts out empty, so they are not added a second
        // time.
        if (pages.isEmpty()) {
            updatePageIndexes();

            boolean isAccountsEnabled = PaymentManager.getInstance().isNotCalcMode();
            boolean isRequirementsEnabled = RequirementsManager.getInstance().hasRequirements();
            boolean isFareRequestEnable = OrderManager.getInstance().isLocationEnabled();

            if (isRequirementsEnabled) {
                MenuSelectRequirementsListView requirementsView = new MenuSelectRequirementsListView(context);
                requirementsView.setListener(requirementsListener);
                // The requirements view goes in at the front. The payment and pre-order views are
                // then inserted at the indexes held in currentPage and extraPages.
                pages.add(0, requirementsView);
            }

            if (isAccountsEnabled) {
                PaymentOptionsMenuView view = new PaymentOptionsMenuView(context);
                view.setListener(paymentListener);
                pages.add(currentPage, view);
            }

            if (isFareRequestEnable) {
                MenuSelectPreOrderView view =  new MenuSelectPreOrderView(context);
                view.setListener(preOrderListener);
                pages.add(extraPages, view);
            }
        }
    }

    /**
     * Left empty because the constructor has already built the pages.
     */
    @Override
    public void setupPages() {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BaseViewContainerLayout view = null;

        if (position == currentPage){
            view = (BaseViewContainerLayout) pages.get(currentPage);
        } else if (position == startPageIndex){
            view = (BaseViewContainerLayout) pages.get(startPageIndex);
        } else if (position == extraPages) {
            view = (BaseViewContainerLayout)pages.get(extraPages);
        } else {
            view = (BaseViewContainerLayout)pages.get(currentPage);
        }

        container.addView(view);
        return view;
    }

    @Override
    public void clearPages() {
        if (pages != null && !pages.isEmpty()) {
            for (View view : pages) {
                // Releases only the first pre-order view found and then stops. Other pages are
                // left as they are.
                if (view instanceof MenuSelectPreOrderView) {
                    ((MenuSelectPreOrderView) view).release();
                    return;
                }
            }
        }
    }
}
