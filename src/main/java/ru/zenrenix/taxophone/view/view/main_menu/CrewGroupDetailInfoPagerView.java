package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.view.view.base.CrewTypesPagerView;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderScreenState;

/**
 * Pages with the details of the crew types, one page per type, with a dot indicator. Swiping to
 * a page selects its crew type: for the new order in CrewTypeManager, when editing a created order
 * in its working copy.
 */
public class CrewGroupDetailInfoPagerView extends CrewTypesPagerView {

    private final List<CrewType> crewTypes = new ArrayList<>();

    private WorkMode workMode = WorkMode.NEW_ORDER;
    private OrderModel updatedOrder;

    /**
     * Set while the pager is moved by the code, so that move does not count as a swipe.
     */
    private boolean movingToSelection;

    public CrewGroupDetailInfoPagerView(Context context) {
        super(context);
        setupPager();
    }

    public CrewGroupDetailInfoPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupPager();
    }

    @Override
    protected void setupPageListener() {
        super.setupPageListener();

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (!movingToSelection) {
                    onCrewTypeSwiped(position);
                }
            }
        });
    }

    private void onCrewTypeSwiped(int position) {
        if (position < 0 || position >= crewTypes.size()) {
            return;
        }

        CrewType crewType = crewTypes.get(position);
        selectedCrewType = crewType;

        if (workMode == WorkMode.ORDER_EDIT) {
            if (updatedOrder != null) {
                updatedOrder.setCrewType(crewType);
            }
        } else {
            CrewTypeManager.getInstance().setSelectedCrewType(crewType);
        }

        if (listener != null) {
            listener.onSwipeCompleted();
        }
    }

    /**
     * The crew type the pages start from: the one set from outside, else the one of the edited
     * order or of the new order.
     */
    private CrewType getCurrentCrewType() {
        if (selectedCrewType != null) {
            return selectedCrewType;
        }
        if (workMode == WorkMode.ORDER_EDIT) {
            return updatedOrder != null ? updatedOrder.getCrewType() : null;
        }
        return CrewTypeManager.getInstance().getSelectedCrewType();
    }

    private void showCurrentCrewType(boolean animate) {
        int index = crewTypes.indexOf(getCurrentCrewType());
        if (index < 0) {
            return;
        }

        movingToSelection = true;
        pager.setCurrentItem(index, animate);
        currentPage = index;
        movingToSelection = false;
    }

    /**
     * Builds the pages once; resetPages makes the next call build them again.
     */
    @Override
    public void fillContainer() {
        if (crewTypes.isEmpty()) {
            crewTypes.addAll(CrewTypeManager.getInstance().getCrewTypes(true));

            if (pagerAdapter != null) {
                pagerAdapter.setCrewTypes(new ArrayList<>(crewTypes));
                pagerAdapter.notifyDataSetChanged();
            }

            if (tabLayout != null) {
                tabLayout.setupWithViewPager(pager, true);
                adjustTabMargins();
            }
        }

        showCurrentCrewType(false);
    }

    /**
     * Back is taken only while the view is attached and has a listener, and returns the menu to
     * its main state.
     */
    public boolean handleBack() {
        if (listener != null && isViewAttached()) {
            listener.onItemSelected(OrderScreenState.NOTHING_SELECTED);
            return true;
        }
        return false;
    }

    /**
     * The footer button under the details keeps the crew type of the visible page.
     */
    public void onDetailButtonClick() {
        onCrewTypeSwiped(pager.getCurrentItem());

        if (listener != null) {
            listener.onItemSelected(OrderScreenState.NOTHING_SELECTED);
        }
    }

    /**
     * Drops the pages; the next fillContainer builds them from the current crew types.
     */
    public void resetPages() {
        crewTypes.clear();

        if (pagerAdapter != null) {
            pagerAdapter.setCrewTypes(new ArrayList<>());
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The crew types were reloaded.
     */
    public void refreshGroups() {
        resetPages();
        fillContainer();
    }

    /**
     * Goes back to the page of the selected crew type.
     */
    public void resetView() {
        selectedCrewType = null;
        showCurrentCrewType(false);
    }

    /**
     * The edited order was set again.
     */
    public void update() {
        fillContainer();
    }

    public OrderModel getUpdatedOrder() {
        return updatedOrder;
    }

    public void setUpdatedOrder(OrderModel updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    public enum WorkMode {
        /**
         * The order being made on the main screen.
         */
        NEW_ORDER,

        /**
         * The working copy of a created order.
         */
        ORDER_EDIT
    }
}
