package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.viewpager.widget.ViewPager;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.adapters.MenuPagerAdapter;
import ru.zenrenix.taxophone.view.view.CustomViewPager;

/**
 * The options pager of the main menu: cards for requirements, payment options and pre-order time,
 * in the order MenuPagerAdapter gives them. In FAST mode the requirements card also holds the
 * pre-order time, as requirement and pre-order tabs.
 */
public class MenuPagerView extends WorkModeView {

    private CustomViewPager pager;
    private MenuPagerAdapter pagerAdapter;

    private Listener listener;
    private PaymentOptionsMenuView.PaymentOptionsMenuListener paymentOptionsListener;
    private MenuSelectRequirementsListView.RequirementsListener requirementsListListener;
    private MenuRequirementsTabsView.Listener requirementsPreOrderListener;
    private MenuRequirementAdditionalView.Listener requirementsListener;
    private MenuSelectPreOrderView.PreOrderListener preOrderListener;

    /**
     * True from the start of a drag until the pager settles, so only pages the user swiped to are
     * reported.
     */
    private boolean swipedByUser;
    private int selectedPage;

    public MenuPagerView(Context context) {
        super(context);
        initView();
    }

    public MenuPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_pager_view, this, true);

        pager = findViewById(R.id.menu_pager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    swipedByUser = true;
                } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                    swipedByUser = false;
                }
            }

            @Override
            public void onPageSelected(int position) {
                onPageShown(position);
            }
        });
    }

    /**
     * The card that was shown is hidden and made inactive; the new one is shown and made active.
     */
    private void onPageShown(int position) {
        if (pagerAdapter != null) {
            List<BaseCardView> pages = pagerAdapter.getPages();
            if (selectedPage >= 0 && selectedPage < pages.size() && selectedPage != position) {
                pages.get(selectedPage).setActive(false);
                pages.get(selectedPage).onHide();
            }
            if (position >= 0 && position < pages.size()) {
                pages.get(position).setActive(true);
                pages.get(position).onShow();
            }
        }
        selectedPage = position;

        if (swipedByUser && listener != null) {
            listener.onTabSelected(position);
        }
    }

    /**
     * The pager is back on screen: the visible card is made active again, which onHide and the
     * card's own detach cleared.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (pagerAdapter != null && selectedPage >= 0 && selectedPage < pagerAdapter.getPages().size()) {
            pagerAdapter.getPages().get(selectedPage).setActive(true);
        }
    }

    /**
     * In FAST mode the requirements list is replaced by requirement and pre-order tabs.
     */
    private void applyWorkMode() {
        if (getWorkMode() != WorkMode.FAST) {
            return;
        }

        List<BaseCardView> pages = pagerAdapter.getPages();
        int index = pagerAdapter.startPageIndex;
        if (index >= 0 && index < pages.size() && pages.get(index) instanceof MenuSelectRequirementsListView) {
            MenuRequirementsTabsView tabsView = new MenuRequirementsTabsView(getContext());
            tabsView.setListener(requirementsPreOrderListener);
            pages.set(index, tabsView);
        }
    }

    /**
     * Creates the cards once; resetPages makes the next call create them again.
     */
    @Override
    public void fillContainer() {
        if (pagerAdapter != null) {
            return;
        }

        pagerAdapter = new MenuPagerAdapter(getContext(), paymentOptionsListener, requirementsListListener, preOrderListener);
        applyWorkMode();
        selectedPage = -1;
        pager.setAdapter(pagerAdapter);
        onPageShown(pager.getCurrentItem());
    }

    /**
     * The cards redraw from the current data.
     */
    @Override
    public void refresh() {
        if (pagerAdapter != null) {
            pagerAdapter.updateAllPages();
        }
    }

    /**
     * The cards are created again, for changed settings or data.
     */
    public void refreshPages() {
        resetPages();
        fillContainer();
    }

    /**
     * The visible card redraws.
     */
    public void refreshState() {
        if (pagerAdapter != null) {
            pagerAdapter.refreshCurrentPage();
        }
    }

    /**
     * Releases every card and drops them; fillContainer creates new ones.
     */
    public void resetPages() {
        if (pagerAdapter == null) {
            return;
        }

        for (BaseCardView page : pagerAdapter.getPages()) {
            if (page != null) {
                page.releaseContainer();
            }
        }
        pagerAdapter.clearPages();
        pager.setAdapter(null);
        pagerAdapter = null;
    }

    /**
     * Releases the pre-order card.
     */
    public void clearPages() {
        if (pagerAdapter != null) {
            pagerAdapter.clearPages();
        }
    }

    /**
     * The visible card is filled again before an order is made from it.
     */
    public void prepareForOrder() {
        if (pagerAdapter != null) {
            pagerAdapter.resumeCurrentPage();
        }
    }

    /**
     * The pager left the screen: the visible card stops and is hidden.
     */
    public void onHide() {
        if (pagerAdapter == null) {
            return;
        }

        pagerAdapter.pauseCurrentPage();

        List<BaseCardView> pages = pagerAdapter.getPages();
        if (selectedPage >= 0 && selectedPage < pages.size()) {
            pages.get(selectedPage).setActive(false);
            pages.get(selectedPage).onHide();
        }
    }

    /**
     * The cards got new page titles or count.
     */
    public void updateTabs() {
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Back is taken only while the pager is attached and has a listener, and returns the menu to
     * its main state.
     */
    public boolean handleBack() {
        if (listener != null && isViewAttached()) {
            listener.onNothingSelected();
            return true;
        }
        return false;
    }

    public MenuPagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    public void scrollToStart() {
        pager.setCurrentItem(0, false);
    }

    public void selectRequirementsPage() {
        if (pagerAdapter != null) {
            setSelectedPage(pagerAdapter.startPageIndex);
        }
    }

    public void setSelectedPage(int page) {
        pager.setCurrentItem(page);
    }

    /**
     * Switches paging by swipe on or off; the cards still get their touches.
     */
    public void setScrollable(boolean scrollable) {
        pager.setPagingEnabled(scrollable);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setPaymentOptionsListener(PaymentOptionsMenuView.PaymentOptionsMenuListener listener) {
        this.paymentOptionsListener = listener;
    }

    public void setPreOrderListener(MenuSelectPreOrderView.PreOrderListener listener) {
        this.preOrderListener = listener;
    }

    public void setRequirementsListListener(MenuSelectRequirementsListView.RequirementsListener listener) {
        this.requirementsListListener = listener;
    }

    public void setRequirementsListener(MenuRequirementAdditionalView.Listener listener) {
        this.requirementsListener = listener;
    }

    public void setRequirementsPreOrderListener(MenuRequirementsTabsView.Listener listener) {
        this.requirementsPreOrderListener = listener;
    }

    public interface Listener {
        /**
         * The user swiped to the card at this position.
         */
        void onTabSelected(int pos);

        /**
         * The pager is left; the menu goes back to its main state.
         */
        void onNothingSelected();
    }
}
