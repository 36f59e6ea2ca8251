/*
 * Builds a card with up to two tabs, requirements and pre-order, each backed by a child card view,
 * and relays the child views' callbacks to one outer Listener. initLayout creates the child views,
 * then the tabs, then the tab listener, and finally shows the content for selectedTabPosition. Tab
 * positions double as indexes into tabViews, so both lists are built from the same two enabled
 * flags in the same order. Selecting a tab stores its position, logs analytics, activates only
 * that child and swaps it into the container.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class MenuRequirementsTabsView extends BaseCardView implements MenuSelectRequirementsListView.RequirementsListener, MenuSelectPreOrderView.PreOrderListener {

    private Listener listener;
    private TabLayout tabLayout;

    /**
     * Current tab position; starts at 0 and is also the index into tabViews used by setActive and
     * showTabContent.
     */
    private int selectedTabPosition;

    /**
     * Child content views in tab order: the requirements view first when enabled, then the
     * pre-order view when available, so it holds 0, 1 or 2 entries.
     */
    private final List<BaseCardView> tabViews = new ArrayList<>();

    public MenuRequirementsTabsView(Context context) {
        super(context);
        initLayout();
    }

    private void trackPreOrderOpen() {
        Analytics.getInstance().logEvent("on_pre_order_open", new Bundle());
    }

    private void trackRequirementsOpen() {
        CrewType currentCrewType = CrewTypeManager.getInstance().getCurrentCrewType();
        List<Requirement> selectedRequirements = RequirementsManager.getInstance().getSelectedRequirements(currentCrewType, true, true);

        Bundle params = new Bundle();
        // A null or empty selection is logged as the string "false", and one or more selected
        // requirements as "true".
        params.putString("requirements_selected", selectedRequirements == null || selectedRequirements.isEmpty() ? "false" : "true");
        Analytics.getInstance().logEvent("on_requirements_open", params);
    }

    private void notifyTabChange() {
        if (this.listener != null) {
            // Reached only when the pre-order tab is selected, and it passes false for both flags
            // whatever the content holds.
            this.listener.onScrollChanged(false, false);
        }
    }

    private void setViewWeight(View childView, float weight) {
        if (childView != null) {
            // The cast relies on the tab strip children carrying LinearLayout.LayoutParams, so
            // weights share width among siblings. With 1 and 1.5, the second tab gets 1.5 / 2.5 =
            // 60% of the weighted space.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) childView.getLayoutParams();
            layoutParams.weight = weight;
            childView.setLayoutParams(layoutParams);
            childView.requestLayout();
        }
    }

    private void showTabContent(int position) {
        if (position >= 0 && position < tabViews.size()) {
            // Any position other than 1 maps to view 0, so with only the pre-order view in the
            // list, position 0 shows it. Positions outside tabViews are ignored, and an empty list
            // shows nothing.
            replaceContainerView(R.id.requirements_container, tabViews.get(position == 1 ? 1 : 0));
        }
    }

    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_select_requirements_view, this, true);

        tabLayout = findViewById(R.id.requirements_tabs);

        // Child views come first so that the final showTabContent finds them. Tabs are added
        // before the listener, so the automatic selection of the first added tab runs no
        // analytics.
        createTabViews();
        addTabs();
        setupTabListener();
        showTabContent(selectedTabPosition);
    }

    private void setupTabListener() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Branches go by position alone: 1 runs the pre-order steps and 0 the requirements
                // steps, whichever content sits at that position.
                selectedTabPosition = tab.getPosition();

                if (selectedTabPosition == 1) {
                    hideKeyboard(tabLayout);
                    trackPreOrderOpen();
                    onPreOrderTabSelected();
                    notifyTabChange();
                } else if (selectedTabPosition == 0) {
                    trackRequirementsOpen();
                    onRequirementsTabSelected();
                }

                // setActive enables only the child whose index equals selectedTabPosition, so this
                // call must follow the assignment above.
                MenuRequirementsTabsView.this.setActive(true);

                showTabContent(selectedTabPosition);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        if (OrderManager.getInstance().isPreOrderAvailable()) {
            //если предзаказы доступны, при необходимости делаем вкладку предзаказов шире вкладки требований
            if (OrderManager.getInstance().isFlightNumberRequired()) {
                // The TabLayout's first child is the strip of tab views in order. Child 1 exists
                // only when both tabs were added, and setViewWeight skips a missing child.
                ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
                setViewWeight(tabStrip.getChildAt(0), 1f);
                setViewWeight(tabStrip.getChildAt(1), 1.5f);
            }
            // Brings the TabLayout's selection in line with selectedTabPosition.
            selectCurrentTab();
        } else {
            //отключаем возможность переключаться между вкладками, если предзаказы недоступны
            tabLayout.setOnTouchListener((v, event) -> true);
            // Removing the ripple hides touch feedback on tabs that can no longer be switched.
            tabLayout.setTabRippleColor(null);
        }
    }

    private void addTabs() {
        TabLayout.Tab tab = tabLayout.newTab();
        // Tabs are added under the same flags and in the same order as createTabViews, which keeps
        // tab positions aligned with tabViews indexes.
        if (RequirementsManager.getInstance().isRequirementsEnabled()) {
            tab.setText(R.string.requirements_views_list_title);
            tabLayout.addTab(tab);
        }

        if (OrderManager.getInstance().isPreOrderAvailable()) {
            TabLayout.Tab preOrderTab = tabLayout.newTab();
            preOrderTab.setText(R.string.requirements_views_pre_order_time);
            tabLayout.addTab(preOrderTab);
        }
    }

    private void createTabViews() {
        tabViews.clear();
        boolean isRequirementsEnabled = RequirementsManager.getInstance().isRequirementsEnabled();

        int index = 0;
        if (isRequirementsEnabled) {
            MenuSelectRequirementsListView requirementsView = new MenuSelectRequirementsListView(getContext());
            requirementsView.setListener(this);
            // index becomes 1 so the pre-order view lands after this one; without requirements it
            // is inserted at 0.
            tabViews.add(index, requirementsView);
            index = 1;
        }

        if (OrderManager.getInstance().isPreOrderAvailable()) {
            MenuSelectPreOrderView preOrderView = new MenuSelectPreOrderView(getContext());
            preOrderView.setListener(this);
            tabViews.add(index, preOrderView);
        }
    }

    private void onPreOrderTabSelected() {
        Analytics.getInstance().trackPreOrderTabSelected();
    }

    private void onRequirementsTabSelected() {
        Analytics.getInstance().trackRequirementsTabSelected();
    }

    private void selectCurrentTab() {
        TabLayout.Tab tab = tabLayout.getTabAt(selectedTabPosition);
        if (tab != null) {
            tab.select();
        }
    }

    @Override
    public void onDataChanged() {
        if (listener != null) {
            listener.onDataChanged();
        }
    }

    @Override
    public void onRequirementsUpdated() {
        if (listener != null) {
            listener.onRequirementsRefresh();
        }
    }

    /**
     * Same relay as onRequirementsUpdated, for callers outside the child view.
     */
    public void onRequirementsLoaded() {
        if (listener != null) {
            listener.onRequirementsRefresh();
        }
    }

    @Override
    public void onScrollChanged(boolean hasRequirements, boolean hasPreOrderInfo) {
        if (listener != null) {
            listener.onScrollChanged(hasRequirements, hasPreOrderInfo);
        }
    }

    @Override
    public void onCommentClick() {
        if (listener != null) {
            listener.onCommentClick();
        }
    }

    @Override
    public void onNonCityClick() {
        if (listener != null) {
            listener.onNonCityClick();
        }
    }

    /**
     * The order was set back to "now": its time changed like any other pick.
     */
    @Override
    public void onPreOrderCancelled() {
        onDataChanged();
    }

    @Override
    protected void fillContainer() {
    }

    @Override
    public void initChildViews() {
        // The list is empty when neither requirements nor pre-orders are enabled.
        if (tabViews == null || tabViews.isEmpty()) {
            return;
        }

        for (BaseCardView tabView : tabViews) {
            if (tabView != null) {
                tabView.initChildViews();
            }
        }
    }

    public int getTabSelectedPosition() {
        return selectedTabPosition;
    }

    public void onClose() {
        if (listener != null) {
            listener.onClose();
        }
    }

    @Override
    public void setActive(boolean active) {
        int tabsViewSize = tabViews.size();
        for (int i = 0; i < tabsViewSize; i++) {
            BaseCardView tabView = tabViews.get(i);
            if (tabView != null) {
                // At most the child at selectedTabPosition is active. With both tabs at position
                // 1, setActive(true) deactivates the requirements view and activates the pre-order
                // view, while setActive(false) deactivates both.
                tabView.setActive(active && i == selectedTabPosition);
            }
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setMainContainerDraggingState(boolean isDraggingEnabled) {
        if (listener != null) {
            listener.setMainContainerDraggingState(isDraggingEnabled);
        }
    }

    /**
     * Position 0 holds the requirements tab only when requirements are enabled; otherwise it is
     * the pre-order tab.
     */
    public void selectRequirementsTab() {
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        if (tab != null) {
            tab.select();
        }
    }

    public void refreshPreOrderTab() {
        // The pre-order tab sits at 1 when the requirements tab precedes it, else at 0.
        int index = 0;
        if (RequirementsManager.getInstance().isRequirementsEnabled()) {
            index = 1;
        }

        TabLayout.Tab tab = tabLayout.getTabAt(index);
        if (tab != null) {
            tab.select();
        }

        // Requires tabViews to hold a view at this index, which means pre-orders must be
        // available. The instanceof check guards the refresh call.
        BaseCardView preOrderView = tabViews.get(index);
        if (preOrderView instanceof MenuSelectPreOrderView) {
            ((MenuSelectPreOrderView) preOrderView).refresh();
        }
    }

    public interface Listener {
        void onScrollChanged(boolean hasRequirements, boolean hasPreOrderInfo);

        void onClose();

        void setMainContainerDraggingState(boolean isDraggingEnabled);

        void onDataChanged();

        void onRequirementsRefresh();

        void onCommentClick();

        void onNonCityClick();
    }
}
