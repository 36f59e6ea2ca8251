/*
 * Base ViewPager adapter over a list of card views, which subclasses fill in setupPages and empty
 * in clearPages. currentPage indexes pages and is set, together with startPageIndex and
 * extraPages, by updatePageIndexes from the payment mode, the requirements state and coordinate
 * tracking. Refresh, pause and resume act only when the current card is a PaymentOptionsMenuView,
 * and updateAllPages refreshes every non-null card.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.main_menu.BaseCardView;
import ru.zenrenix.taxophone.view.view.main_menu.PaymentOptionsMenuView;

public abstract class PageAdapter extends PagerAdapter {

    /**
     * Set by updatePageIndexes. extraPages counts one page for the not-calc payment mode and one
     * for satisfied requirements.
     */
    public int startPageIndex;
    public int extraPages;
    public int currentPage;
    /**
     * Карточки.
     */
    protected List<BaseCardView> pages = new ArrayList<>();

    /**
     * Acts only in not-calc payment mode. currentPage must index an existing page, because it is
     * used without a bounds check.
     */
    public void refreshCurrentPage() {
        if (pages == null || pages.isEmpty() || !PaymentManager.getInstance().isNotCalcMode()) {
            return;
        }

        BaseViewContainerLayout view = pages.get(currentPage);
        if (view instanceof PaymentOptionsMenuView) {
            ((PaymentOptionsMenuView) view).fillContainer();
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The page view itself serves as the key object: it is removed here as a View and matched
        // by identity in isViewFromObject.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pages != null ? pages.size() : 0;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    /**
     * Unlike refresh, this does not depend on the payment mode; it asks the payment card to
     * refresh its options.
     */
    public void pauseCurrentPage() {
        if (pages == null || pages.isEmpty()) {
            return;
        }

        BaseViewContainerLayout view = pages.get(currentPage);
        if (view instanceof PaymentOptionsMenuView) {
            ((PaymentOptionsMenuView) view).refreshPaymentOptions();
        }
    }

    public List<BaseCardView> getPages() {
        return pages;
    }

    public void updateAllPages() {
        if (pages == null || pages.isEmpty()) {
            return;
        }

        for (BaseCardView cardView : pages) {
            if (cardView != null) {
                cardView.refreshCard();
            }
        }
    }

    public abstract void setupPages();

    public abstract void clearPages();

    /**
     * Under coordinate tracking, pages start at 0 and the current page is 1 once requirements are
     * satisfied. Otherwise the current page is 0, and the start is 1 in not-calc mode. Example:
     * with tracking off, not-calc mode and unmet requirements, startPageIndex is 1, currentPage is
     * 0 and extraPages is 1.
     */
    void updatePageIndexes() {
        boolean isNotCalcMode = PaymentManager.getInstance().isNotCalcMode();
        boolean isRequirementsStatusSatisfied = RequirementsManager.getInstance().isSatisfied();
        if (OrderManager.getInstance().isCoordinateTracking()) {
            startPageIndex = 0;
            currentPage = isRequirementsStatusSatisfied ? 1 : 0;
            if (isNotCalcMode) {
                extraPages = isRequirementsStatusSatisfied ? 2 : 1;
            } else {
                extraPages = isRequirementsStatusSatisfied ? 1 : 0;
            }
        } else {
            currentPage = 0;
            startPageIndex = isNotCalcMode ? 1 : 0;
            if (isNotCalcMode) {
                extraPages = isRequirementsStatusSatisfied ? 2 : 1;
            } else {
                extraPages = isRequirementsStatusSatisfied ? 1 : 0;
            }
        }
    }

    /**
     * Refills the payment card on every resume, whatever the payment mode.
     */
    public void resumeCurrentPage() {
        if (pages == null || pages.isEmpty()) {
            return;
        }

        BaseViewContainerLayout view = pages.get(currentPage);
        if (view instanceof PaymentOptionsMenuView) {
            ((PaymentOptionsMenuView) view).fillContainer();
        }
    }
}
