package ru.zenrenix.taxophone.view.view.main_menu;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.crew_types.CrewTypeManager;
import ru.zenrenix.taxophone.core.groups.VtmGroupProvider;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.address.OrderEvent;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.fragments.dialogs.PhoneToDialDialog;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.utils.animation_utils.transitions.PanelTransitionAnimator;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.base.CrewTypesPagerView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.mapmodel.MarkersDisplayType;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderFlowStep;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderScreenState;
import ru.zenrenix.taxophone.view.view.special_transport.ExtraServicesView;
import ru.zenrenix.taxophone.view.view.special_transport.OrdersListView;
import ru.zenrenix.taxophone.view.view.special_transport.ServiceTypeView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportRequestView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportTimeView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportWorkTypesView;
import ru.zenrenix.taxophone.view.view.special_transport.TransportTypeView;

/**
 * Bottom panel of the main screen. It swaps its content according to the current order flow step,
 * moves between panel positions through a drag animator, and passes events from its child views on
 * to a single MainMenuListener.
 */
public class MainMenuView extends BaseViewContainerLayout
        implements MainMenuAddressesView.AddressesViewListener,
        MainMenuTabsView.Listener,
        CrewGroupSelectorView.CrewGroupSelectorListener,
        PaymentOptionsMenuView.PaymentOptionsMenuListener,
        MenuRequirementsTabsView.Listener,
        SuggestedAddressesView.SelectionListener,
        SpecialTransportRequestView.SpecialTransportRequestListener,
        ServiceTypeView.ServiceTypeListener,
        SpecialTransportWorkTypesView.Listener,
        CrewTypesPagerView.CrewPagerListener,
        CrewPagerView.PagerListener,
        MenuSelectRequirementsListView.RequirementsListener,
        MenuSelectPreOrderView.PreOrderListener,
        PaymentMenuView.TabActionListener,
        MenuRequirementAdditionalView.Listener,
        MenuCommentView.CommentListener,
        MenuTrackListView.TrackListListener,
        PhoneToDialDialog.PhoneToDialDialogListener,
        PhoneToDialView.PhoneListener,
        OrdersListView.OrdersListListener,
        SuperGroupView.SuperGroupListener,
        TransportTypeView.TransportTypeListener,
        SpecialTransportTimeView.Listener,
        SelectCrewMenuView.SelectCrewListener,
        MenuBonusView.BonusListener,
        PriceSelectView.PriceSelectListener,
        AuthremeSDKListener,
        MenuPreScreenView.Listener,
        MenuComboAddressesView.Listener,
        EntranceCommentView.EntranceCommentListener {

    /**
     * Callbacks to the screen that hosts this panel; the listener may be null, and every call is
     * guarded.
     */
    public interface MainMenuListener {

        void onDataChanged(MarkersDisplayType markersDisplayType);

        void onMapSearchShown();

        void onLayoutReady();

        void onHeightChanged(int height);

        void onOrderCleared();

        void onClear();

        void onHide();

        void onReset();

        void onDetailsRequested();

        void onAddressEditingDone();

        void onFormFilled();

        void onCancelled();

        void onDismissed();

        /**
         * Срабатывает, когда юзер выбирает адрес отправления при заказе машины
         */
        void onAddressSelected();

        /**
         * Срабатывает, когда юзер выбирает адрес прибытия при заказе машины
         */
        void onAddressPicked();

        void onCleared();

        void onDetailShown(MainMenuTabsView mainMenuTabsView);

        void onDetailHidden(MainMenuTabsView mainMenuTabsView);

        void onPanelOpened();

        void onCrewGroupShown();

        void onEditingStarted();

        void onAddingEntranceStarted();

        void onClosed();

        void animateTabs(View tabs, View button, View bonus, View[] side, int orderScreen, int orderIsExists, PropertyAnimator.FinishCallback callback);

        void animateButtons(View button, View tabs, View bonus, View[] side, int type, PropertyAnimator.FinishCallback callback);

        void onAddressChanged(AddressSelectionType type, String address);

        void onEnabledChanged(boolean enabled);

        void onCrewTypeSelected();

        void onBottomChanged();

        void onDisplayingTypeChanged(OrderFlowStep displayingType);

        void onCrewTypeChanged();

        void onArrivalSuggested();

        void onAddressSelected(AddressSelectionType type);

    }

    private PanelTransitionAnimator animationQueueFactory;
    private ViewGroup topContainer;
    private InterceptableFrameLayout mainContainer;
    private ViewGroup bottomContainer;
    private MainMenuDragAnimator dragAnimator;
    private boolean isDraggingEnabled;
    private boolean isAddressEditing;
    private boolean isAnimating;
    private boolean drawerView;
    private boolean isDragging;
    private boolean isCrewDetailPending;
    private final g.c.f0.a<Integer> heightSubject = g.c.f0.a.i0();
    private SpecialTransportRequestView addressSelectView;
    private ServiceTypeView departureView;
    private SpecialTransportTimeView orderView;
    private ExtraServicesView addingSpecialTransportView;
    private PaymentMenuView crewTypesView;
    private MenuCommentView commentView;
    private PhoneToDialView phoneToDialView;
    private OrdersListView addressesView;
    private SelectCrewMenuView selectCrewView;
    private CrewPagerView pagerView;
    private CrewGroupSelectorView crewTypesView2;
    private SuperGroupView crewDetailView;
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private MenuPreScreenView preScreenView;
    private MenuComboAddressesView comboAddressesView;
    private MainMenuTabsView bottomView;
    private MainMenuAddressesView crewSelectView;
    private boolean addFromTrackPending;
    /**
     * Current step of the order flow; change it through setDisplayingType so the related views and
     * the host stay in step.
     */
    private OrderFlowStep displayingType;
    /**
     * Set by collapseMenu to the step shown when the panel was collapsed.
     */
    private OrderFlowStep savedDisplayingType;
    /**
     * Written by setDisplayingType with the step shown just before the latest change.
     */
    private OrderFlowStep lastDisplayingType;
    private ViewGroup mainViewContainer;
    private ViewGroup bottomContainer2;
    private ViewGroup addressContainer;
    private TabLayout tabLayout;

    private int detailViewHeight = -1;
    private int crewTypesViewHeight = -1;

    private boolean isScrollable = true;
    private boolean animationEnabled = true;
    private boolean isEnabled = true;

    private MainMenuListener listener;

    private boolean draggingLeft = false;

    /**
     * Double clicks are ignored while the panel cannot scroll. The selected crew type is passed to
     * the detail pager before the step changes, so the rebuilt content opens on that type.
     */
    @Override
    public void onCrewTypeDoubleClicked(CrewType selectedCrewType) {
        if (!isScrollable) {
            return;
        }
        crewGroupDetailPager.setSelectedCrewType(selectedCrewType);
        setDisplayingType(OrderFlowStep.SELECTING_CREW_TYPE);
        setNeedToUseAnimation(true);
        fillContainer();
        Analytics.getInstance().logCrewTypeDetailsOpened();
    }

    public void toggleSidePanel() {
        MainMenuDragAnimator animator = this.dragAnimator;
        BaseDragAnimator.State nextState;

        PropertyAnimator.FinishCallback cb;

        // With a return to the track pending, the address container is shown and the top child and
        // the tabs are made fully transparent rather than hidden, so they keep their layout space
        // while the panel expands into address editing. Otherwise the step falls back to
        // NOTHING_SELECTED and the content is rebuilt without animation before the panel moves
        // back to the main screen.
        if (this.addFromTrackPending) {
            this.addressContainer.setVisibility(View.VISIBLE);

            View topChild = this.mainContainer.getChildAt(0);
            if (topChild != null) {
                topChild.setAlpha(0.0f);
            }
            this.bottomView.setAlpha(0.0f);

            nextState = BaseDragAnimator.State.EXPANDED;
            cb = this::showEditingAllAddress;
        } else {
            this.addressContainer.setVisibility(View.GONE);
            this.setDisplayingType(OrderFlowStep.NOTHING_SELECTED);

            ViewAnimUtils.setWrapContentHeight(this.mainContainer);
            ViewAnimUtils.setWrapContentHeight(this.bottomContainer2);
            ViewAnimUtils.setWrapContentHeight(this.topContainer);

            this.setNeedToUseAnimation(false);
            this.fillContainer();

            nextState = BaseDragAnimator.State.MAIN_SCREEN;
            cb = this::restoreMainPosition;
        }

        // The target state must be set before startTransition, which runs the chosen callback when
        // the move finishes.
        animator.setState(nextState);
        animator.startTransition(cb);
    }

    /**
     * Sums the heights from the last layout pass, so views not yet measured count as 0 and null
     * views are skipped. For example 120 + 56 + 0 + 200 gives 376.
     */
    public int getChildViewsHeight() {
        int height = 0;
        if (crewSelectView != null) {
            height += crewSelectView.getMeasuredHeight();
        }
        if (bottomView != null) {
            height += bottomView.getMeasuredHeight();
        }
        if (crewTypesView2 != null) {
            height += crewTypesView2.getMeasuredHeight();
        }
        if (bottomContainer != null) {
            height += bottomContainer.getMeasuredHeight();
        }
        return height;
    }

    /**
     * Returns 0 when there is no crew group selector.
     */
    public int getCrewTypeViewHeight() {
        if (crewTypesView2 != null) {
            return crewTypesView2.getViewOriginalHeight();
        }
        return 0;
    }

    public OrderFlowStep getDisplayingType() {
        return displayingType;
    }

    public g.c.f0.a<Integer> getHeightMeasureSubject() {
        return heightSubject;
    }

    /**
     * Unlike getChildViewsHeight, each view present is measured again, so the result does not
     * depend on a finished layout pass.
     */
    public int getMenuHeight() {
        int measure = 0;
        if (crewSelectView != null) {
            measure += ViewAnimUtils.measureHeight(crewSelectView);
        }
        if (bottomView != null) {
            measure += ViewAnimUtils.measureHeight(bottomView);
        }
        if (crewTypesView2 != null) {
            measure += ViewAnimUtils.measureHeight(crewTypesView2);
        }
        if (bottomContainer != null) {
            measure += ViewAnimUtils.measureHeight(bottomContainer);
        }
        return measure;
    }

    public View getMenuTabsAndButtonView() {
        return bottomView;
    }

    public MainMenuTabsView getTabsAndButtonView() {
        return bottomView;
    }

    @Override
    public void resetTabs() {
        bottomView.resetTabs();
    }

    /**
     * The route is dropped from the draft only if a draft exists; the host is told after the panel
     * has been rebuilt.
     */
    @Override
    public void onClearRequested() {
        clearOrderSelection();
        setNeedToUseAnimation(true);
        fillContainer();
        if (OrderManager.getInstance().getDraft() != null) {
            OrderManager.getInstance().getDraft().setRoute(null);
        }
        if (listener != null) {
            listener.onOrderCleared();
        }
    }

    /**
     * The search query is cleared before opening requirements, so no phone number set earlier is
     * carried into that step.
     */
    @Override
    public void onRequirementsSelected() {
        OrderManager.getInstance().setSearchQuery(null);
        setOrderScreenState(OrderScreenState.SELECTING_REQUIREMENTS);
    }

    /**
     * A null event is ignored. SELECT_DEPARTURE and SELECT_ARRIVAL open the matching suggestion
     * step. Any other event stores its value as the retry count and opens stop address selection.
     */
    public void handleOrderEvent(OrderEvent event) {
        if(event == null) return;
        if (event == OrderEvent.SELECT_DEPARTURE) {
            onDepartureSuggested();
            return;
        }
        if (event == OrderEvent.SELECT_ARRIVAL) {
            onArrivalFromSuggested();
            return;
        }
        OrderManager.getInstance().setRetryCount(event.getValue());
        showStopAddressSelection();

    }

    @Override
    public void onArrivalFromSuggested() {
        setNeedToUseAnimation(true);
        setDisplayingType(OrderFlowStep.SELECTING_ARRIVAL_FROM_SUGGESTED);
        fillContainer();
        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }
        if (listener != null) {
            listener.onAddressPicked();
        }
    }

    /**
     * Only the empty step and the pre-screen step count as idle.
     */
    @Override
    public boolean isIdleState() {
        return (displayingType == OrderFlowStep.NOTHING_SELECTED || displayingType == OrderFlowStep.PRE_SCREEN);
    }

    /**
     * The detail pager is rebuilt only when crew type details are not on screen and compact mode
     * is off, so pages the user is viewing are not reset. The selector is filled before the tabs
     * refresh, and its crew list is refreshed after them.
     */
    public void refreshMainContent() {
        if (crewGroupDetailPager != null && (displayingType != OrderFlowStep.SELECTING_CREW_TYPE) && !AppSettings.getInstance().isCompactMode()) {
            crewGroupDetailPager.resetPages();
            crewGroupDetailPager.fillContainer();
        }
        if (crewTypesView2 != null) {
            crewTypesView2.fillContainer();
        }
        if (bottomView != null) {
            bottomView.refreshState();
        }
        if (crewTypesView2 != null) {
            crewTypesView2.refreshCrewList();
        }
    }

    @Override
    public void onHide() {
        if (listener != null) {
            listener.onHide();
        }
    }

    @Override
    public void setFooterEnabled(boolean enabled) {
        if (bottomView != null) {
            bottomView.setFooterButtonState(enabled);
        }
    }

    public void refreshAddressesLayout() {
        if (crewSelectView != null) {
            crewSelectView.refreshLayoutState();
        }
    }

    /**
     * Crew type and requirement choices are cleared, and the pager goes back to its adapter's
     * initial page. In super group mode the crew types view is also toggled and refilled. The host
     * is told last.
     */
    @Override
    public void onReset() {
        CrewTypeManager.getInstance().reset();
        RequirementsManager.getInstance().clearSelection();
        RequirementsManager.getInstance().setSelectedRequirement(null);
        if (pagerView != null) {
            pagerView.resetPages();
            pagerView.fillContainer();
            pagerView.setSelectedPage(pagerView.getPagerAdapter().initialPosition);
        }
        if (OrderManager.getInstance().isSuperGroupMode()) {
            toggleCrewTypesView();
            if (crewTypesView != null) {
                crewTypesView.fillContainer();
            }
        }
        if (listener != null) {
            listener.onReset();
        }
    }

    /**
     * Nothing is reset while no group is selected. Views that are present are rebuilt and their
     * sizes go back to wrap content. The step returns to NOTHING_SELECTED, and fillContainer runs
     * last, without animation, so it builds from the new state.
     */
    public void resetMenuState() {
        if (VtmGroupProvider.getInstance().getSelectedGroup() == null)
            return;
        OrderManager orderManager = OrderManager.getInstance();
        CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
        updateWorkMode();
        if (pagerView != null) {
            pagerView.resetPages();
            pagerView.fillContainer();
        }
        if (crewTypesView2 != null) {
            crewTypesView2.fillContainer();
            crewTypesView2.setTag(null);
        }
        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.resetPages();
            crewGroupDetailPager.fillContainer();
        }
        if (bottomView != null) {
            ViewAnimUtils.setWrapContentHeight(bottomView);
            bottomView.setTag(null);
        }
        if (bottomContainer2 != null) {
            ViewAnimUtils.setWrapContentHeight(bottomContainer2);
        }
        // The additional group is shown only when the order has extra options and that group was
        // already shown. Without extra options the bottom separator is shown.
        if (orderManager.hasAdditionalOptions()) {
            if (animationQueueFactory.isAdditionalGroupShown()) {
                bottomView.getAdditionalGroup().setVisibility(VISIBLE);
                bottomView.getBottomSeparator().setVisibility(View.GONE);
            }
        } else {
            bottomView.getBottomSeparator().setVisibility(View.VISIBLE);
        }
        if (crewDetailView != null && orderManager.isSuperGroupMode()) {
            crewDetailView.setSuperGroup(null);
        }
        if (comboAddressesView != null) {
            comboAddressesView.refreshSavedAddresses(false);
        }
        if (mainContainer != null) {
            mainContainer.setTag(null);
        }
        // When crew types are neither enabled nor present, the top container is emptied. Otherwise
        // a new selector is built only if the container has no children, so an existing selector
        // is kept.
        if (!crewTypeManager.isCrewTypeEnabled(orderManager.isSuperGroupMode()) && !crewTypeManager.hasCrewTypes()) {
            ViewAnimUtils.setWrapContentHeight(topContainer);
            topContainer.removeAllViews();
        } else {
            if (topContainer.getChildCount() == 0) {
                ViewAnimUtils.setWrapContentHeight(topContainer);
                topContainer = (ViewGroup)findViewById(R.id.crew_types_view_container);
                crewTypesView2 = new CrewGroupSelectorView(getContext());
                crewTypesView2.setListener(this);
                crewTypesView2.fillContainer();
                replaceContainerView(R.id.crew_types_view_container, crewTypesView2);
            }
        }

        setDisplayingType(OrderFlowStep.NOTHING_SELECTED);
        initCrewTypesTag();
        restoreCrewTypesLayout();
        setNeedToUseAnimation(false);
        refreshMainButtons();
        fillContainer();
    }

    /**
     * An empty number clears the search query and still moves on to requirements. A number that
     * fails validation shows a dialog the user cannot dismiss by cancelling, and leaves the screen
     * state unchanged. The dialog needs an AppCompatActivity context; with any other context the
     * call returns silently. A valid number becomes the search query.
     */
    @Override
    public void onPhoneClick() {
        final String phoneNumber = phoneToDialView.getPhoneNumber();
        if (TextUtils.isEmpty(phoneNumber)) {
            OrderManager.getInstance().setSearchQuery(null);
        } else if (!AuthManager.getInstance().isPhoneNumberValid(phoneNumber)) {
            if (getContext() instanceof AppCompatActivity) {
                AppCompatActivity activity = (AppCompatActivity) getContext();
                PhoneToDialDialog phoneToDialDialog = new PhoneToDialDialog();
                phoneToDialDialog.setCancelable(false);
                phoneToDialDialog.setListener(this);
                phoneToDialDialog.show(activity.getSupportFragmentManager(), "PHONE_TO_DIAL_ERROR_DIALOG_TAG");
            }
            return;
        } else {
            OrderManager.getInstance().setSearchQuery(phoneNumber);
        }
        setOrderScreenState(OrderScreenState.SELECTING_REQUIREMENTS);
    }

    public void showSelectCrew() {
        setDisplayingType(OrderFlowStep.SELECTING_CREW);
        fillContainer();
    }

    @Override
    public void onAddressChanged(AddressSelectionType type, String address) {
        if (listener != null) {
            listener.onAddressChanged(type, address);
        }
    }

    @Override
    public void onDrawerOpened() {
        drawerView = true;
    }

    @Override
    public void refreshExtras() {
        if (addingSpecialTransportView != null) {
            addingSpecialTransportView.refreshExtras();
        }
    }

    /**
     * The layout is switched only while an address is being edited, and the flag is cleared first
     * so a repeated call does nothing. The pre-screen view is inserted only if it is not already
     * in its container, and it fades in over 150 ms only when it is not fully opaque. The panel is
     * disabled on every call, whether or not editing was active.
     */
    @Override
    public void showPreScreenState() {
        if (isAddressEditing) {
            isAddressEditing = false;
            dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.PRE_POSITION);
            ViewAnimUtils.setWrapContentHeight(mainContainer);
            if (!containsView(R.id.main_view_container, preScreenView)) {
                replaceContainerView(R.id.main_view_container, preScreenView);
                preScreenView.setVisibility(VISIBLE);
            }
            if (preScreenView.getAlpha() != 1) {
                preScreenView.animate().alpha(1).setDuration(150).start();
            }
            if (containsView(R.id.bottom_view_container, bottomView)) {
                clearContainer(R.id.bottom_view_container);
            }
            if (containsView(R.id.crew_types_view_container, crewTypesView2)) {
                clearContainer(R.id.crew_types_view_container);
            }
            dragAnimator.setState(BaseDragAnimator.State.PRE_SCREEN);
        }
        isEnabled = false;
    }

    /**
     * The current step is saved first so the step can be brought back after the panel is expanded
     * again. Running animations are cancelled before the state changes so an unfinished transition
     * does not end in the wrong place.
     */
    public void collapseMenu() {
        savedDisplayingType = displayingType;
        dragAnimator.cancelAnimations();
        dragAnimator.setState(BaseDragAnimator.State.COLLAPSE);
        dragAnimator.startTransition(this::resetBottomView);
    }

    /**
     * The combo view switches to departure only from the bottom, main or unset positions; from any
     * other position it keeps its display type.
     */
    @Override
    public void onAddressEditStarted() {
        isAddressEditing = true;
        hideAddressEditor();
        if (dragAnimator.getPositionState() == BaseDragAnimator.PanelPosition.BOTTOM_POSITION
                || dragAnimator.getPositionState() == BaseDragAnimator.PanelPosition.MAIN_POSITION
                || dragAnimator.getPositionState() == BaseDragAnimator.PanelPosition.NONE) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        }
    }

    @Override
    public void onBottomDetailHidden() {
        if (listener != null) {
            listener.onDetailHidden(bottomView);
        }
    }

    /**
     * Running animations are cancelled first; when the expand transition ends,
     * restoreDisplayingType runs.
     */
    public void expandMenu() {
        dragAnimator.cancelAnimations();
        dragAnimator.setState(BaseDragAnimator.State.EXPANDED);
        dragAnimator.startTransition(this::restoreDisplayingType);
    }

    @Override
    public void onDepartureSuggested() {
        setNeedToUseAnimation(true);
        setDisplayingType(OrderFlowStep.SELECTING_DEPARTURE_FROM_SUGGESTED);
        fillContainer();
        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        }
        if (listener != null) {
            listener.onAddressSelected();
        }
    }

    @Override
    public void onPaymentClicked() {
        setOrderScreenState(OrderScreenState.SELECTING_PAYMENT_OPTIONS);
    }

    @Override
    public void animateTabs(View tabs, View button, View bonus, View[] side,
                            int orderType, int orderStyle, PropertyAnimator.FinishCallback callback) {
        if (listener != null) {
            listener.animateTabs(tabs, button, bonus, side, orderType, orderStyle, callback);
        }
    }

    /**
     * Setting this flag makes toggleSidePanel take its expanding branch.
     */
    @Override
    public void enableReturnToTrack() {
        addFromTrackPending = true;
        comboAddressesView.setReturnToTrack(true);
    }

    @Override
    public void showCommentInput() {
        setDisplayingType(OrderFlowStep.ADDING_COMMENT);
        fillContainer();
    }

    /**
     * The departure is set only when both the draft and the address are present. A category click
     * logs one extra event; the template click event is always logged.
     */
    @Override
    public void onAddressSelected(AddressBeforeCreating routeAddress, boolean isCategory) {
        Order2 draft = OrderManager.getInstance().getDraft();
        if (draft != null && routeAddress != null) {
            draft.setDeparture(routeAddress);
        }
        if (isCategory) {
            Analytics.getInstance().logPreScreenCategoryClick();
        }
        Analytics.getInstance().logEvent("on_pre_screen_template_click", new Bundle());
        dragAnimator.setState(BaseDragAnimator.State.MAIN_SCREEN);
        dragAnimator.startTransition(this::showMainScreenCrews);
        addressContainer.setVisibility(GONE);
    }

    @Override
    public void onPanelShown(boolean shown) {}

    public boolean isAddressEditing() {
        return isAddressEditing;
    }

    public void setDisplayingType(OrderFlowStep displayingType) {
        // The previous step is saved before the new one is stored, so lastDisplayingType always
        // holds the step that was showing just before this call. Only the arrival and departure
        // address steps change the saved-address type; other steps leave it as it was. The
        // container click listener is rebuilt for every new step, and the host listener is told
        // last, after tabs and buttons have switched.
        this.lastDisplayingType = this.displayingType;
        this.displayingType = displayingType;
        if (displayingType == OrderFlowStep.SELECTING_ARRIVAL_ADDRESS) {
            SavedAddressesProvider.getInstance().setAddressType(AddressSelectionType.ARRIVAL);
        } else if (displayingType == OrderFlowStep.SELECTING_DEPARTURE_ADDRESS) {
            SavedAddressesProvider.getInstance().setAddressType(AddressSelectionType.DEPARTURE);
        }
        setSelectedAddressType(displayingType);
        setTabsAndButtonDisplayingType(displayingType);
        if (addressContainer != null) {
            addressContainer.setOnClickListener(createClickListener(this.displayingType));
        }
        if (listener != null) {
            listener.onDisplayingTypeChanged(displayingType);
        }
    }

    public void setListener(MainMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void setMainContainerDraggingState(boolean dragging) {
        mainContainer.setInterceptable(dragging);
    }

    public void setNeedToMeasureView(boolean isDraggingEnabled) {
        this.isDraggingEnabled = isDraggingEnabled;
    }

    @Override
    public void setPagerState(boolean state) {
        pagerView.setScrollable(state);
    }

    public void setPagerVisibility(int visibility) {
        if (tabLayout != null) {
            tabLayout.setVisibility(visibility);
        }
    }

    public void setScreenHeight(int height) {
        if (comboAddressesView != null) {
            comboAddressesView.setScreenHeight(height);
        }
    }

    /**
     * This writes the same flag that onDrawerOpened sets.
     */
    public void setSuggestedAddressClicked(boolean isClicked) {
        drawerView = isClicked;
    }

    /**
     * Only the step is reset here; the container is not refilled.
     */
    @Override
    public void onComboClosed() {
        setDisplayingType(OrderFlowStep.NOTHING_SELECTED);
        if (listener != null) {
            listener.onCrewTypeSelected();
        }
    }

    /**
     * The host is told the panel is disabled before the move to the main screen starts.
     */
    @Override
    public void onPreScreenSwitch() {
        if (listener != null) {
            listener.onEnabledChanged(false);
        }
        dragAnimator.setState(BaseDragAnimator.State.MAIN_SCREEN);
        dragAnimator.startTransition(this::finishPreScreenSwitch);
        Analytics.getInstance().logEvent("on_pre_screen_switch", new Bundle());
    }

    /**
     * True only when the pre-screen feature is on and that step is currently shown.
     */
    public boolean isPreScreenActive() {
        return (OrderManager.getInstance().isPreScreenEnabled() && displayingType == OrderFlowStep.PRE_SCREEN);
    }

    @Override
    public void onContinueClicked() {
        continueOrderFlow();
    }

    /**
     * True when neither the pre-screen nor address selection is active.
     */
    public boolean isInTrackMode() {
        return !isPreScreenActive() && !isSelectingAddresses();
    }

    @Override
    public void animateButtons(View button, View tabs, View bonus, View[] side,
                               int type, PropertyAnimator.FinishCallback callback) {
        if (listener != null) {
            listener.animateButtons(button, tabs, bonus, side, type, callback);
        }
    }

    @Override
    public void refreshContent() {
        orderView.refreshContent();
    }

    public boolean isTopPosition() {
        return dragAnimator.getPositionState() == BaseDragAnimator.PanelPosition.TOP_POSITION;
    }

    @Override
    public void onBonusRequested() {
        setDisplayingType(OrderFlowStep.BONUS_SELECT);
        fillContainer();
    }

    /**
     * These steps show an option chooser in the panel; any other step returns false.
     */
    public boolean isSelectingOption() {
        return displayingType == OrderFlowStep.SELECTING_ARRIVAL_FROM_SUGGESTED ||
                displayingType == OrderFlowStep.SELECTING_DEPARTURE_FROM_SUGGESTED ||
                displayingType == OrderFlowStep.SELECTING_CREW_TYPE ||
                displayingType == OrderFlowStep.SELECTING_REQUIREMENTS ||
                displayingType == OrderFlowStep.SELECTING_PAYMENT_OPTIONS;
    }

}
