package ru.zenrenix.taxophone.view.view.main_menu;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.managers.address_search.AddressSearch;
import ru.zenrenix.taxophone.managers.crew_types.CrewTypeManager;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.managers.requirements.RequirementsManager;
import ru.zenrenix.taxophone.managers.settings.AppSettings;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.ui.dialogs.PhoneToDialDialog;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.utils.animation_utils.transitions.PanelTransitionAnimator;
import ru.zenrenix.taxophone.view.activities.FavoriteAddressActivity;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.base.CrewTypesPagerView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.TouchGestureDetector;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.mapmodel.MarkersDisplayType;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderFlowStep;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderScreenState;
import ru.zenrenix.taxophone.view.view.special_transport.AddingSpecialTransportView;
import ru.zenrenix.taxophone.view.view.special_transport.OrdersListView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportCrewView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportDepartureView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportRequestView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportTimeView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportWorkTypesView;

/**
 * Bottom panel of the main screen. It implements the listener interfaces of its child views, so
 * each child reports back here and this class moves between OrderFlowStep values and swaps views
 * in the containers.
 */
public class MainMenuView extends BaseViewContainerLayout implements
        MainMenuAddressesView.Listener,
        MainMenuTabsView.Listener,
        CrewGroupSelectorView.CrewGroupSelectorListener,
        PaymentOptionsMenuView.PaymentOptionsMenuListener,
        MenuRequirementsTabsView.Listener,
        SuggestedAddressesView.SelectionListener,
        SpecialTransportRequestView.SpecialTransportRequestListener,
        SpecialTransportDepartureView.Listener,
        SpecialTransportWorkTypesView.Listener,
        CrewTypesPagerView.CrewPagerListener,
        MenuOptionsPagerView.Listener,
        MenuSelectRequirementsListView.RequirementsListener,
        MenuSelectPreOrderView.PreOrderListener,
        PaymentMenuView.TabActionListener,
        MenuRequirementAdditionalView.Listener,
        MenuCommentView.CommentListener,
        MenuTrackListView.TrackListListener,
        PhoneToDialDialog.PhoneToDialDialogListener,
        PhoneToDialView.PhoneListener,
        OrdersListView.OrdersListListener,
        CrewDetailView.Listener,
        SpecialTransportCrewView.Listener,
        SpecialTransportTimeView.Listener,
        SelectCrewMenuView.SelectCrewListener,
        MenuBonusView.BonusListener, MenuCodeInputView.Listener,
        MainMenuController,
        MenuPreScreenView.Listener,
        MenuComboAddressesView.Listener,
        EntranceCommentView.EntranceCommentListener {

    private final g.c.f0.a<Integer> heightSubject = g.c.f0.a.i0();

    private InterceptableFrameLayout mainContainer;

    private ViewGroup topContainer;

    private ViewGroup bottomContainer;

    private MainMenuTabsView bottomView;

    private CrewGroupSelectorView crewTypesView2;

    private MainMenuAddressesView crewSelectView;

    private ViewGroup addressContainer;

    private SpecialTransportRequestView addressSelectView;

    private TabLayout tabLayout;

    private SpecialTransportDepartureView departureView;

    private SpecialTransportTimeView orderView;

    private MenuOptionsPagerView pagerView;

    private PaymentMenuView crewTypesView;

    private CrewDetailView crewDetailView;

    private AddingSpecialTransportView addingSpecialTransportView;

    private MenuRequirementAdditionalView preOrderView;

    private EntranceCommentView driverOfferView;

    private MenuCommentView commentView;

    private MenuTrackListView trackListView;

    private CrewGroupDetailInfoPagerView crewGroupDetailPager;

    private PhoneToDialView phoneToDialView;

    private SpecialTransportCrewView bottomSheetView;

    private SelectCrewMenuView crewView;

    private MenuBonusView bonusView;

    private MenuCodeInputView codeInputView;

    private MenuComboAddressesView comboAddressesView;

    private MainMenuDragAnimator dragAnimator;

    private int bottomViewHeight = -1;

    private int crewTypesViewHeight = -1;

    private boolean isScrollable = true;

    private PanelTransitionAnimator animationQueueFactory;

    private ViewGroup bottomContainer2;

    private boolean isEnabled = true;

    private MainMenuListener listener;

    private TouchGestureDetector.GestureDirection animationCallback;

    private boolean draggingLeft = false;

    private boolean draggingRight = false;

    private OrderFlowStep displayingType;

    private OrderFlowStep lastDisplayingType;

    private MenuStateActions menuStateActions;

    private boolean isAddressEditing;

    /**
     * Starts true and is cleared at the end of animateToMainState and restoreMainLayout, including
     * the calls that change nothing else.
     */
    private boolean isAnimating = true;

    private boolean isDragEnabled;

    private boolean isCrewDetailPending;

    private boolean isLaidOut;

    private boolean isInitialized;

    private boolean menuActive;

    private boolean isMenuLocked;

    /**
     * Runs after an address selection changes. Several steps depend on the selected crew type, and
     * that local is replaced by its super group partway through.
     */
    @Override
    public void onSelectionChanged() {
        hideAdditionalGroupAndCrewTypes();
        clearAddressesSelection();

        if (bottomView != null) {
            bottomView.setUseAnimation(true);
            bottomView.refresh();
        }

        if (crewSelectView != null) {
            crewSelectView.refreshSelection();
        }

        if (listener != null) {
            listener.onAddressSelected();
        }

        if (pagerView != null) {
            pagerView.onHide();
        }

        final AppSettings appSettings = AppSettings.getInstance();
        final OrderManager orderManager = OrderManager.getInstance();
        final CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();

        if (appSettings.isSpecialTransportEnabled()) {
            // Special transport selection is not opened over the departure or arrival address
            // pickers, so a selection made there does not pull the user out of the picker.
            addressSelectView.refreshRequest();
            if (displayingType != OrderFlowStep.SELECTING_DEPARTURE_ADDRESS &&
                    displayingType != OrderFlowStep.SELECTING_ARRIVAL_ADDRESS) {
                openSpecialTransportSelection();
            }
        }
        // Special service and special transport crew types open the same selection even when the
        // special transport setting is off.
        CrewType crewType = crewTypeManager.getSelectedCrewType();
        if (crewType != null && (crewType.isSpecialService() || crewType.isSpecialTransport())) {
            if (displayingType != OrderFlowStep.SELECTING_DEPARTURE_ADDRESS &&
                    displayingType != OrderFlowStep.SELECTING_ARRIVAL_ADDRESS) {
                openSpecialTransportSelection();
            }
        }

        if (bottomSheetView != null && crewType != null && crewType.isSpecialTransport()) {
            bottomSheetView.setCrewType(crewType);
        }

        // Non-special and group crew types are replaced by their super group here. From this point
        // on, crewType is the super group, or null if there is none.
        if (crewDetailView != null) {
            if ((crewType != null && !(crewType.isSpecialTransport() || crewType.isSpecialService()))
                    || (crewType != null && crewType.isGroup())) {
                crewType = crewTypeManager.getSuperGroup(crewType);
                crewDetailView.setSuperGroup(crewType);
                // The crew type screen opens only in the tabbed menu, with special transport off,
                // and only if the super group has group crew types to choose from.
                if (orderManager.isTabbedMenu() && !appSettings.isSpecialTransportEnabled()
                        && (crewType != null && !crewTypeManager.getGroupCrewTypes(crewType).isEmpty())) {
                    setScreenState(OrderScreenState.SELECTING_CREW_TYPE);
                }
            }
        }

        if (crewView != null) {
            crewView.setSelectable(false);
            crewView.refreshCrews();
        }

        // This check sees the value reassigned above. Returning here skips the animation flag and
        // the visibility update at the end of the method.
        if (bottomSheetView != null && crewType != null && crewType.isSpecialTransport()) {
            bottomSheetView.setCrewType(crewType);
            if (crewSelectView != null) {
                crewSelectView.updateState();
            }
            return;
        }

        if (crewSelectView != null) {
            crewSelectView.updateState();
        }

        setNeedToUseAnimation(true);
        // bottomContainer must already hold a child at this point, because getChildAt(0) returns
        // null on an empty container. The child stays INVISIBLE rather than GONE, so it keeps its
        // space.
        bottomContainer.getChildAt(0).setVisibility(isNotSpecialTransportState() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void showMainScreen() {
        hideOverlays();
        setNeedToUseAnimation(true);
        refreshLayout();

        if (listener != null) {
            listener.onHide();
        }
    }

    @Override
    public void onBackClick() {
        // Collapse first. hideMapSearchTab runs only as the transition's completion callback,
        // after the panel has moved.
        dragAnimator.setState(BaseDragAnimator.State.COLLAPSE);
        dragAnimator.startTransition(this::hideMapSearchTab);
    }

    public boolean isMenuActive() {
        return menuActive;
    }

    @Override
    public void onBackClick2() {
        setDisplayingType(OrderFlowStep.CODE_INPUT);
        refreshLayout();
    }

    /**
     * Works as a toggle, and only in the tabbed menu. Any other step switches to the payment page.
     * A second call while payment options are shown returns to NOTHING_SELECTED and rebuilds the
     * layout.
     */
    @Override
    public void notifyOrderChanged() {
        if (OrderManager.getInstance().isTabbedMenu() && pagerView != null) {
            if (displayingType != OrderFlowStep.SELECTING_PAYMENT_OPTIONS) {
                pagerView.setSelectedPage(pagerView.getPagerAdapter().paymentPage);
                setTabsAndButtonDisplayingType(OrderFlowStep.SELECTING_PAYMENT_OPTIONS);
                setDisplayingType(OrderFlowStep.SELECTING_PAYMENT_OPTIONS);
            } else {
                setTabsAndButtonDisplayingType(OrderFlowStep.NOTHING_SELECTED);
                setDisplayingType(OrderFlowStep.NOTHING_SELECTED);
                refreshLayout();
            }
        }
    }

    @Override
    public void onShowDetailsRequested() {
        if (listener != null) {
            listener.onDetailShown(bottomView);
        }
    }

    @Override
    public void onAddressesRequested() {
        setNeedToUseAnimation(true);
        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }
        setDisplayingType(OrderFlowStep.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refreshLayout();

        if (listener != null) listener.onArrivalSuggested();
    }

    @Override
    public void onDone() {
        resetToNothingSelected();
    }

    @Override
    public void onDataChanged() {
        setDisplayingType(OrderFlowStep.ADDING_PHONE);
        refreshLayout();
    }

    /**
     * pos is compared with the adapter's page indices. crewTypesView uses its own tab order: 0
     * requirements, 1 payment, 2 pre-order. pagerView and bottomView must be non-null here.
     */
    @Override
    public void onTabSelected(int pos) {
        if (pos == pagerView.getPagerAdapter().paymentPage) {
            setTabsAndButtonDisplayingType(OrderFlowStep.SELECTING_PAYMENT_OPTIONS);
            setDisplayingType(OrderFlowStep.SELECTING_PAYMENT_OPTIONS);
            showPaymentOptions();
            if (crewTypesView != null) crewTypesView.setSelectedTab(1);

            setMainContainerDraggingState(true);
        } else if (pos == pagerView.getPagerAdapter().requirementsPage) {
            setTabsAndButtonDisplayingType(OrderFlowStep.SELECTING_REQUIREMENTS);
            setDisplayingType(OrderFlowStep.SELECTING_REQUIREMENTS);
            showRequirements();
            if (crewTypesView != null) crewTypesView.setSelectedTab(0);
            // Dragging stays as it was when requirements exist. It is turned off only when there
            // is nothing to list.
            if (!RequirementsManager.getInstance().hasRequirements()) {
                setMainContainerDraggingState(false);
            }
        } else if (pos == pagerView.getPagerAdapter().preOrderPage) {
            // The pre-order page does nothing outside the tabbed menu apart from the final
            // refresh.
            if (OrderManager.getInstance().isTabbedMenu()) {
                setTabsAndButtonDisplayingType(OrderFlowStep.SELECTING_PRE_ORDER_TIME);
                setDisplayingType(OrderFlowStep.SELECTING_PRE_ORDER_TIME);
                if (crewTypesView != null) crewTypesView.setSelectedTab(2);

                setMainContainerDraggingState(false);
                showPreOrderTime();
            }
        }

        bottomView.refresh();
    }

    public void markTabsChanged() {
        isCrewDetailPending = true;
    }

    @Override
    public void onDismiss() {
        setScreenState(OrderScreenState.SELECTING_PAYMENT_OPTIONS);
    }

    @Override
    public void setAddressesSelectable(boolean enable) {
        crewTypesView2.setSelectable(enable);
    }

    @Override
    public void onCloseRequested() {
        closeMenu();
    }

    public void refreshPreOrderView() {
        departureView.refresh();
    }

    @Override
    public void onFavoriteAddRequested() {
        FavoriteAddressActivity.start(getContext());
    }

    @Override
    public void onRequirementsRefresh() {
        if (bottomView != null) bottomView.refresh();
        if (crewTypesView != null) crewTypesView.refresh();
        if (listener != null) listener.onCrewGroupShown();
    }

    /**
     * Two cases. Outside NOTHING_SELECTED and PRE_SCREEN, only the alphas are restored and address
     * editing stays active. Inside them, editing ends and the panel is rebuilt at the top
     * position.
     */
    @Override
    public void animateToMainState() {
        if (isAddressEditing) {
            // Taken before any container is changed, because later steps branch on which view this
            // is.
            View viewFromHiddenView = getViewToShow();
            if (displayingType != OrderFlowStep.NOTHING_SELECTED && displayingType != OrderFlowStep.PRE_SCREEN) {
                if (displayingType == OrderFlowStep.SELECTING_CREW_TYPE) {
                    // The default background is shown for 500 ms while the fades run, then the
                    // background returns to transparent.
                    setDefaultBackground();
                    new Handler().postDelayed(this::setTransparentBackground, 500);
                    crewGroupDetailPager.animate().alpha(1f).setDuration(150).start();
                    bottomView.animate().alpha(1f).setDuration(150).start();
                } else {
                    addressContainer.animate().alpha(1f).setDuration(150).start();

                    View mainViewChild = mainContainer.getChildAt(0);
                    if (mainViewChild != null && mainViewChild.getAlpha() < 1) {
                        mainViewChild.animate().alpha(1f).setDuration(150).start();
                    }
                    if (bottomView.getAlpha() < 1) {
                        bottomView.animate().alpha(1f).setDuration(150).start();
                    }

                    View mapSearchViewChild = topContainer.getChildAt(0);
                    if (displayingType == OrderFlowStep.SELECTING_CREW &&
                            mapSearchViewChild != null && mapSearchViewChild.getVisibility() == View.VISIBLE) {
                        if (mapSearchViewChild.getAlpha() < 1) {
                            mapSearchViewChild.animate().alpha(1f).setDuration(150).start();
                        }
                    }

                }
            } else {
                isAddressEditing = false;

                ViewAnimUtils.setWrapContentHeight(topContainer);
                ViewAnimUtils.setWrapContentHeight(bottomContainer2);

                // showMainView runs only when the panel is away from the top. At the top, the
                // current child is simply faded back in.
                if (dragAnimator.getPositionState() != BaseDragAnimator.PanelPosition.TOP_POSITION) {
                    showMainView(viewFromHiddenView);
                } else {
                    View currentView = mainContainer.getChildAt(0);
                    if (currentView != null) {
                        currentView.animate().alpha(1f).setDuration(150).start();
                    }
                }

                setMainContainerTargetHeight((viewFromHiddenView instanceof MenuTrackListView));
                clearContainer(R.id.crew_types_view_container);

                bottomView.getAdditionalGroup().setVisibility(View.GONE);
                // The combo addresses view ends in NOTHING_SELECTED with the bottom container
                // cleared. Any other view enters the editing-all-address mode with dragging turned
                // off.
                if (viewFromHiddenView instanceof MenuComboAddressesView) {
                    clearContainer(R.id.bottom_view_container);
                    setTabsAndButtonDisplayingType(OrderFlowStep.NOTHING_SELECTED);
                } else {
                    setTabsAndButtonDisplayingType(OrderFlowStep.EDITING_ALL_ADDRESS);
                    bottomView.setEditingMode(true);
                    setMainContainerDraggingState(false);
                }
                bottomView.refresh();
                crewTypesView2.setAlpha(1f);
                bottomView.setAlpha(1f);
                addressContainer.animate().alpha(1f).setDuration(150).start();

                if (listener != null) listener.onAddressEditingDone();

                resetBottomViewAnimation();
                // The top position is set only after the views are rebuilt, and
                // animationQueueFactory then gets the current step.
                dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.TOP_POSITION);

                animationQueueFactory.updateDisplayingType(displayingType);
                setNeedToUseAnimation(true);

                draggingLeft = false;
                draggingRight = false;
            }
        }
        // Cleared even when isAddressEditing was false and nothing else ran.
        isAnimating = false;
    }

    @Override
    public void onRefreshSubviews() {
        if (OrderManager.getInstance().isTabbedMenu()) {
            if (pagerView != null) pagerView.onHide();
            if (crewTypesView != null) crewTypesView.refresh();
        }
    }

    public void showSpecialTransport() {
        if (AppSettings.getInstance().isSpecialTransportEnabled()) {
            if (displayingType != OrderFlowStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT) {
                setDisplayingType(OrderFlowStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                refreshLayout();
            }
        }
    }

    /**
     * Leaves address editing and puts the main panel back at MAIN_POSITION. Calls made while not
     * editing only clear isAnimating.
     */
    @Override
    public void restoreMainLayout() {
        if (isAddressEditing) {
            isAddressEditing = false;

            if (comboAddressesView != null) {
                // finishView runs with the finish event turned off, and sending is turned back on
                // right after. The same applies to driverOfferView below.
                comboAddressesView.setCanSendFinishViewEvent(false);
                comboAddressesView.finishView();
                comboAddressesView.setCanSendFinishViewEvent(true);
            }

            if (driverOfferView != null) {
                driverOfferView.setCanSendFinishViewEvent(false);
                driverOfferView.finishView();
                driverOfferView.setCanSendFinishViewEvent(true);
            }

            if (AddressSearch.getInstance().isActive()) {
                OrderManager.getInstance().clearSearchAddress();
            }
            if (OrderManager.getInstance().hasAdditionalGroup()) {
                bottomView.setEditingMode(false);
            }
            clearAddressEditingState();

            onSwipeCompleted();

            // Wrap-content heights replace any fixed heights left by the editing animations,
            // before the views are measured again below.
            ViewAnimUtils.setWrapContentHeight(this.mainContainer);
            ViewAnimUtils.setWrapContentHeight(this.topContainer);
            ViewAnimUtils.setWrapContentHeight(this.bottomContainer2);

            this.crewTypesView2.resetState();
            // The crew types refresh is posted 250 ms after resetState, not run at once.
            this.crewTypesView2.postDelayed(this::refreshCrewTypes, 250L);

            addressContainer.removeAllViews();
            addressContainer.setVisibility(GONE);

            tabLayout.setVisibility(GONE);

            if (bottomContainer2.getVisibility() != VISIBLE) {
                bottomContainer2.setVisibility(VISIBLE);
            }
            crewSelectView.animate().alpha(1f).setDuration(150).start();
            bottomView.animate().alpha(1f).setDuration(150).start();
            addressContainer.animate().alpha(0f).setDuration(150).start();

            if (animationQueueFactory.hasCrewTypes()) {
                crewTypesView2.animate().alpha(1f).setDuration(150).start();

                // The larger of the measured and original heights is fixed. For example, measured
                // 120 and original 160 gives 160, so the row is not shrunk below its original
                // size.
                int crewTypesViewMeasuredHeight = ViewAnimUtils.measureHeight(crewTypesView2);
                int crewTypesViewHeight = crewTypesView2.getViewOriginalHeight();
                ViewAnimUtils.setFixedHeight(crewTypesView2, Math.max(crewTypesViewMeasuredHeight, crewTypesViewHeight));
            }

            if (OrderManager.getInstance().hasAdditionalGroup() && OrderManager.getInstance().isAdditionalGroupVisible()) {
                // The additional group is made visible only when returning from one of these
                // steps. Its alpha and fixed height are set whatever the previous step was.
                if (lastDisplayingType == OrderFlowStep.SELECTING_CREW_TYPE
                        || lastDisplayingType == OrderFlowStep.EDITING_ALL_ADDRESS
                        || lastDisplayingType == OrderFlowStep.SELECTING_ARRIVAL_FROM_SUGGESTED
                        || lastDisplayingType == OrderFlowStep.SELECTING_DEPARTURE_FROM_SUGGESTED
                        || lastDisplayingType == OrderFlowStep.SELECTING_ARRIVAL_ADDRESS
                        || lastDisplayingType == OrderFlowStep.SELECTING_DEPARTURE_ADDRESS
                        || lastDisplayingType == OrderFlowStep.BONUS_SELECT
                        || lastDisplayingType == OrderFlowStep.CODE_INPUT
                        || lastDisplayingType == OrderFlowStep.ADDING_ENTRANCE
                        || lastDisplayingType == OrderFlowStep.ADDING_COMMENT
                        || lastDisplayingType == OrderFlowStep.ADDING_PHONE) {
                    bottomView.getAdditionalGroup().setVisibility(VISIBLE);
                }
                bottomView.getAdditionalGroup().animate().alpha(1f).setDuration(150).start();
                int additionalGroupViewMeasuredHeight = ViewAnimUtils.measureHeight(bottomView.getAdditionalGroup());
                ViewAnimUtils.setFixedHeight(bottomView.getAdditionalGroup(), additionalGroupViewMeasuredHeight);

                bottomView.getBottomSeparator().setTag(null);
                bottomView.setEditingMode(false);
            }

            // After a tabbed step, the separator is shown again at the height of the default
            // corner radius dimension.
            if (OrderManager.getInstance().isTabbedMenu()) {
                if (lastDisplayingType == OrderFlowStep.SELECTING_REQUIREMENTS
                        || lastDisplayingType == OrderFlowStep.SELECTING_PAYMENT_OPTIONS
                        || lastDisplayingType == OrderFlowStep.SELECTING_PRE_ORDER_TIME) {
                    bottomView.getBottomSeparator().setAlpha(1);
                    bottomView.getBottomSeparator().setVisibility(VISIBLE);
                    int bottomSeparatorViewHeight = (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
                    ViewAnimUtils.setFixedHeight(bottomView.getBottomSeparator(), bottomSeparatorViewHeight);
                }
            }

            // Each view is added only if it is not already in its container, so repeated calls do
            // not add it twice.
            if (animationQueueFactory.hasCrewTypes() && !isViewInContainer(R.id.crew_types_view_container, crewTypesView2)) {
                addViewToContainer(R.id.crew_types_view_container, crewTypesView2);
            }

            // With no crew types in the tabbed menu, the top container is emptied.
            if (!animationQueueFactory.hasCrewTypes() && OrderManager.getInstance().isTabbedMenu()) {
                topContainer.removeAllViews();
            }

            if (!isViewInContainer(R.id.bottom_view_container, bottomView)) {
                addViewToContainer(R.id.bottom_view_container, bottomView);
            }

            bottomContainer.setVisibility(VISIBLE);
            crewTypesView2.setVisibility(VISIBLE);
            bottomView.setVisibility(VISIBLE);

            // The position is set before the refresh. showMainView then runs only if the animator
            // reports MAIN_POSITION.
            dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.MAIN_POSITION);
            bottomView.refresh();

            if (dragAnimator.getPositionState() == BaseDragAnimator.PanelPosition.MAIN_POSITION) {
                showMainView(crewSelectView);
            }

            setMainContainerDraggingState(true);

            animationQueueFactory.updateDisplayingType(displayingType);

            // onHide comes before onAddressEditingDone.
            if (listener != null) {
                listener.onHide();
                listener.onAddressEditingDone();
            }

            draggingLeft = false;
            draggingRight = false;
        }
        isAnimating = false;
    }

    /**
     * Address views are reset before the step changes. The STOP display type is applied after
     * refreshLayout has run.
     */
    @Override
    public void onAddStopRequested() {
        resetAddressViews();
        setDisplayingType(OrderFlowStep.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refreshLayout();

        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.STOP);
        }
        if (listener != null) {
            listener.onOrderCleared();
        }
    }

    @Override
    public void onCrewTypeSelectionDone() {
        hideOverlays();
        // The step moves to SELECTING_CREW_TYPE only when dragging is enabled. Otherwise the
        // current step is only refreshed.
        if (isDragEnabled) {
            setDisplayingType(OrderFlowStep.SELECTING_CREW_TYPE);
        }
        refreshLayout();

        if (listener != null) {
            listener.onHide();
        }
    }

    @Override
    public void setSelectableByUser(boolean selectable) {
        this.isScrollable = selectable;
    }

    /**
     * Flips driverOfferView between expanded and collapsed. Nothing happens while it is null.
     */
    @Override
    public void toggleMenuState() {
        if (driverOfferView != null) {
            if (driverOfferView.isExpanded()) {
                driverOfferView.collapse();
            } else {
                driverOfferView.expand();
            }
        }
    }

    @Override
    public void refreshSpecialTransportCrew() {
        if (bottomSheetView != null) bottomSheetView.refresh();
    }

    /**
     * Callbacks to the host of this panel, for step changes, address editing, height changes and
     * button and tab animations.
     */
    public interface MainMenuListener {
        void onEnabledChanged(boolean enabled);

        void onMapSearchShown();

        void onCrewGroupShown();

        void onDetailShown(MainMenuTabsView mainMenuTabsView);

        void onDetailHidden(MainMenuTabsView mainMenuTabsView);

        void onDetailsRequested();

        void onClosed();

        void onHide();

        void onCrewTypeChanged();

        void onPanelOpened();

        void onEditingStarted();

        void onAddressesRequested();

        void onAddressEditingDone();

        void onAddressChanged(AddressSelectionType addressSelectionType, String string);

        void onAddressSelected(AddressSelectionType addressSelectionType);

        void onAddressSelected();

        void animateButtons(View leftButton, View rightButton, View middleButton, View[] otherViews, int visibility, PropertyAnimator.FinishCallback finishCallback);

        void animateTabs(View leftView, View rightView, View separatorView, View[] otherViews, int visibility, int gravity, PropertyAnimator.FinishCallback finishCallback);

        void onDismissed();

        void onDisplayingTypeChanged(OrderFlowStep displayingType);

        void onCleared();

        void onOrderCleared();

        void onArrivalSuggested();

        void onFormFilled();

        void onClear();

        void onCancelled();

        void onLayoutReady();

        void onAddingEntranceStarted();

        void onCrewTypeSelected();

        void onBottomChanged();

        void onReset();

        void onHeightChanged(int height);

        void onDataChanged(MarkersDisplayType markersDisplayType);
    }
}
