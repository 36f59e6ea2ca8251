package ru.zenrenix.taxophone.view.view.main_menu;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.core.crew_types.CrewTypeManager;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.ui.dialogs.PhoneToDialDialog;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.base.CrewTypesPagerView;
import ru.zenrenix.taxophone.view.view.base.TouchGestureDetector;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.mapmodel.MarkersDisplayType;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderFlowStep;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderScreenState;
import ru.zenrenix.taxophone.view.view.special_transport.BottomSheetView;
import ru.zenrenix.taxophone.view.view.special_transport.OrdersListView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportAddingView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportRequestView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportSelectionView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportTimeView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportWorkTypesView;

/**
 * Hosts the order menu and receives callbacks from its nested views. The current OrderFlowStep
 * decides what fillContainer shows, and most changes end with a refill.
 */
public class MainMenuView extends BaseViewContainerLayout implements MainMenuAddressesView.AddressesViewListener, MainMenuTabsView.Listener, CrewGroupSelectorView.CrewGroupSelectorListener, PaymentOptionsMenuView.PaymentOptionsMenuListener, MenuRequirementsTabsView.Listener, SuggestedAddressesView.SelectionListener, SpecialTransportRequestView.SpecialTransportRequestListener, SpecialTransportSelectionView.Listener, SpecialTransportWorkTypesView.Listener, CrewTypesPagerView.CrewPagerListener, MenuPagerView.Listener, MenuSelectRequirementsListView.RequirementsListener, MenuSelectPreOrderView.PreOrderListener, PaymentMenuView.TabActionListener, MenuRequirementAdditionalView.Listener, MenuCommentView.CommentListener, MenuTrackListView.AddressListListener, PhoneToDialDialog.PhoneToDialDialogListener, PhoneToDialView.PhoneListener, OrdersListView.OrdersListListener, CrewDetailView.CrewDetailListener, BottomSheetView.BottomSheetListener, SpecialTransportTimeView.Listener, SelectCrewMenuView.SelectCrewListener, MenuBonusView.BonusListener, CodeInputView.CodeInputListener, MainMenuActions, MenuPreScreenView.Listener, MenuComboAddressesView.Listener, EntranceCommentView.EntranceCommentListener {
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private MenuPagerView pagerView;
    private PaymentMenuView paymentMenuView;
    private MenuRequirementAdditionalView requirementAdditionalView;
    private MenuCommentView commentView;
    private PhoneToDialView phoneToDialView;
    private MenuTrackListView trackListView;
    private CodeInputView codeInputView;
    private MenuBonusView bonusView;
    private MenuComboAddressesView comboAddressesView;
    private EntranceCommentView entranceCommentView;
    private TouchGestureDetector contentView;
    private MainMenuDragAnimator dragAnimator;
    private boolean hasPendingUpdate;
    private MainMenuListener listener;
    private OrderFlowStep displayingType;
    private boolean addFromTrackPending;
    private boolean isDraggingEnabled;
    private OrderFlowStep lastDisplayingType;
    private boolean isDragging;
    private ViewGroup addressContainer;
    private ViewGroup bottomContainer;
    private MainMenuAddressesView addressesView;
    private MainMenuTabsView tabsView;
    private SelectCrewMenuView selectCrewMenuView;
    private CrewGroupSelectorView crewGroupSelectorView;
    private CrewDetailView crewDetailView;
    private SpecialTransportRequestView specialTransportRequestView;
    private boolean isAnimating;
    private SpecialTransportSelectionView specialTransportSelectionView;
    private SpecialTransportWorkTypesView specialTransportWorkTypesView;
    private OrdersListView ordersListView;
    private SpecialTransportAddingView specialTransportAddingView;
    private SpecialTransportTimeView specialTransportTimeView;
    private BottomSheetView bottomSheetView;
    private final g.c.w.a disposables = new g.c.w.a();
    private final g.c.f0.a<Integer> heightSubject = g.c.f0.a.i0();
    private int savedPosition = -1;
    private int savedTopPosition = -1;
    private int savedBottomPosition = -1;
    private boolean animationEnabled = true;
    private boolean draggingLeft = false;
    private boolean draggingRight = false;

    public interface MainMenuListener {
        void onReset();

        void onRegisterTrafficJamView();

        void onDataChanged(MarkersDisplayType markersDisplayType);

        void onUnregisterTrafficJamView();

        void onLayoutReady();

        void onDismissed();

        void onAddingEntranceStarted();

        void onMapSearchShown();

        void onDetailShown(MainMenuTabsView containerView);

        void onPaymentChanged();

        void onPanelOpened();

        void onBottomChanged();

        void onDetailHidden(MainMenuTabsView containerView);

        void onCrewTypeChanged();

        void onDetailsRequested();

        void onEnabledChanged(boolean show);

        void onClear();

        void onAddressPicked();

        void onCrewGroupShown();

        void onHide();

        void onAddressEditingDone();

        void onOrderCleared();

        void onEditingStarted();

        void onAddressChanged(AddressSelectionType addressSelectionType, String address);

        void onAddressSelected(AddressSelectionType addressSelectionType);

        void onFormFilled();

        void animateTabs(View slider, View requirements, View payment, View[] images, int startIndex, int page, PropertyAnimator.FinishCallback finishCallback);

        void onCancelled();

        void onHeightChanged(int newHeight);

        void animateButtons(View loading, View loadingIndicator, View sourceIndicator, View[] tabs, int startIndex, PropertyAnimator.FinishCallback finishCallback);

        void onDisplayingTypeChanged(OrderFlowStep displayType);

        void onAddressSelected();

        void onClosed();
    }

    @Override
    public void onPrepareFocus() {
        // A repeat request while already adding an entrance does not refill or re-animate.
        if (displayingType != OrderFlowStep.ADDING_ENTRANCE) {
            setDisplayingType(OrderFlowStep.ADDING_ENTRANCE);
            setNeedToUseAnimation(true);
            fillContainer();
        }
    }

    @Override
    public void onSlideDone() {}

    @Override
    public void onPaymentChanged() {
        if (listener != null) {
            listener.onPaymentChanged();
        }
        if (crewGroupSelectorView != null) {
            crewGroupSelectorView.refresh();
        }
    }

    public void refreshTabsState() {
        if (tabsView != null) {
            tabsView.refreshState();
        }
    }

    @Override
    public void refreshCommentView() {
        commentView.fillContainer();
    }

    @Override
    public void applyCrewType() {
        if (listener != null) {
            listener.onAddressSelected();
        }
        if (bottomSheetView != null) {
            CrewType selectedType = CrewTypeManager.getInstance().getSelectedType();
            // The sheet only takes a selected type that is available. The departure address is
            // refreshed only after such a type is applied.
            if (selectedType != null && selectedType.isAvailable()) {
                bottomSheetView.setCrewType(selectedType);
                if (addressesView != null) {
                    addressesView.refreshDepartureAddress();
                }
            }
        }
    }

    @Override
    public void onReturnToTrack() {
        setDisplayingType(OrderFlowStep.EDITING_ALL_ADDRESS);
        fillContainer();
    }

    @Override
    public void onOrderCleared() {
        if (listener != null) {
            listener.onOrderCleared();
        }
    }

    @Override
    public void finishSelection() {
        // The selection is cleared and the container refilled before the listener is told to hide.
        clearAddressSelection();
        setNeedToUseAnimation(true);
        fillContainer();

        if (listener != null) {
            listener.onHide();
        }
    }

    public void refreshSelectCrewMenu() {
        if (selectCrewMenuView != null) {
            selectCrewMenuView.refresh();
        }
    }

    public void refreshPagerTabs() {
        tabsView.refreshTabs();
    }

    public void scrollPagerToStart() {
        if (pagerView != null) {
            pagerView.scrollToStart();
        }
    }

    public void refreshPagerState() {
        if (pagerView != null) {
            pagerView.refreshState();
        }
    }

    @Override
    public void refreshTabs() {
        if (paymentMenuView != null) {
            paymentMenuView.fillContainer();
        }
    }

    @Override
    public void onPreOrderTimeTabClick() {
        // Ignored entirely unless coordinate tracking is on or pagerView is null.
        if (OrderManager.getInstance().isCoordinateTracking()) {
            if (pagerView != null) {
                // A tap on the already open tab toggles back to NOTHING_SELECTED and refills.
                // Opening it does not refill but turns main container dragging off.
                if (displayingType != OrderFlowStep.SELECTING_PRE_ORDER_TIME) {
                    pagerView.setSelectedPage(pagerView.getPagerAdapter().preOrderPage);
                    setTabsAndButtonDisplayingType(OrderFlowStep.SELECTING_PRE_ORDER_TIME);
                    setDisplayingType(OrderFlowStep.SELECTING_PRE_ORDER_TIME);
                    setMainContainerDraggingState(false);
                } else {
                    setTabsAndButtonDisplayingType(OrderFlowStep.NOTHING_SELECTED);
                    setDisplayingType(OrderFlowStep.NOTHING_SELECTED);
                    fillContainer();
                }
            }
        }
    }

    @Override
    public void onAddPaymentClick() {
        if (paymentMenuView != null) {
            paymentMenuView.fillContainer();
        }

        if (tabsView != null) {
            tabsView.fillContainer();
        }
    }

    public void refreshCommentTab() {
        commentView.clearComment();
    }

    public void updatePagerTabs() {
        pagerView.updateTabs();
    }

    @Override
    public void onDepartureSelected() {
        MainMenuDragAnimator animator = dragAnimator;
        // The state is set before the transition starts, and onMenuExpanded runs only as its
        // completion callback.
        animator.setState(BaseDragAnimator.State.EXPANDED);
        animator.startTransition(() -> onMenuExpanded());
    }

    @Override
    public void onSearchClicked() {
        if (listener != null) {
            listener.onMapSearchShown();
        }
    }

    public void resetDisplay() {
        setScreenState(OrderScreenState.NOTHING_SELECTED);
    }

    @Override
    public void onRequirementsTabClick() {
        // Same toggle as the pre-order tab, except that opening leaves main container dragging
        // unchanged.
        if (OrderManager.getInstance().isCoordinateTracking()) {
            if (pagerView != null) {
                if (displayingType != OrderFlowStep.SELECTING_REQUIREMENTS) {
                    pagerView.setSelectedPage(pagerView.getPagerAdapter().requirementsPage);
                    setTabsAndButtonDisplayingType(OrderFlowStep.SELECTING_REQUIREMENTS);
                    setDisplayingType(OrderFlowStep.SELECTING_REQUIREMENTS);
                } else {
                    setTabsAndButtonDisplayingType(OrderFlowStep.NOTHING_SELECTED);
                    setDisplayingType(OrderFlowStep.NOTHING_SELECTED);
                    fillContainer();
                }
            }
        }
    }

    @Override
    public void onStopAddFromTrack() {
        // While this flag is set, onSelectionChanged handles non-suggestion selections
        // differently.
        addFromTrackPending = true;
        OrderManager.getInstance().getDraft().setSelectedStop(null);
        int stopCount = OrderManager.getInstance().getDraft().getStopCount();
        // The retry count is one less than the stop count, e.g. 3 stops give 2. With no stops it
        // becomes -1.
        OrderManager.getInstance().setRetryCount(stopCount - 1);
        refreshStopsView();

        // Queued events go out before the new one is logged.
        Analytics.getInstance().sendPendingEvents();
        Analytics.getInstance().logEvent("on_stop_add_from_track", new Bundle());
    }

    @Override
    public boolean isEntranceRequired() {
        return displayingType == OrderFlowStep.ADDING_ENTRANCE;
    }

    @Override
    public void onPaymentDataChanged() {
        if (tabsView != null) {
            tabsView.fillContainer();
        }
        if (paymentMenuView != null) {
            paymentMenuView.fillContainer();
        }
    }

    @Override
    public void onRefresh() {
        pagerView.setScrollable(true);
    }

    @Override
    public void onArrivalRequested() {
        // The step changes before the animation flag, but both are set before the single refill.
        setDisplayingType(OrderFlowStep.EDITING_ALL_ADDRESS);

        setNeedToUseAnimation(true);
        setTabsAndButtonDisplayingType(OrderFlowStep.EDITING_ALL_ADDRESS);

        fillContainer();
    }

    @Override
    public void onShow() {
        if (listener != null) {
            listener.onCancelled();
        }
    }

    public void setOrderSelectionEnabled(boolean selectionEnabled) {
        if (addressesView != null) {
            // Only the three address-selection steps pass this through; in any other step the call
            // has no effect.
            if (displayingType == OrderFlowStep.NOTHING_SELECTED || displayingType == OrderFlowStep.SELECTING_DEPARTURE_ADDRESS || displayingType == OrderFlowStep.SELECTING_ARRIVAL_ADDRESS) {
                addressesView.setSelectionEnabled(selectionEnabled);
            }
        }
    }

    @Override
    public void onCrewSelected(Crew crew) {
        // Without a crew or a listener nothing happens, including the draft changes.
        if (crew != null && listener != null) {
            // A new draft id is generated before search is enabled and the crew is stored.
            OrderManager.getInstance().generateDraftId();
            OrderManager.getInstance().setSearchEnabled(true);
            OrderManager.getInstance().getDraft().setSelectedCrew(crew);

            setScreenState(OrderScreenState.NOTHING_SELECTED);

            listener.onClear();
        }
    }

    @Override
    public void onScrollChanged(boolean draggingLeft, boolean draggingRight) {
        this.draggingLeft = draggingLeft;
        this.draggingRight = draggingRight;

        // Main container dragging is on while the pager reports a drag in either direction.
        setMainContainerDraggingState(draggingRight || draggingLeft);
    }

    @Override
    public void onEntranceRequested() {
        // The animation flag is set before the step changes and the refill. The listener is told
        // after the container shows the entrance step.
        setNeedToUseAnimation(true);
        setDisplayingType(OrderFlowStep.ADDING_ENTRANCE);
        setTabsAndButtonDisplayingType(OrderFlowStep.ADDING_ENTRANCE);
        fillContainer();

        if (listener != null) {
            listener.onAddingEntranceStarted();
        }
    }

    @Override
    public void onMenuClosed() {}

    @Override
    public void onSelectionChanged(AddressSelectionType selectionType, boolean fromSuggestions) {
        // With an add-from-track pending, a non-suggestion selection switches both the step and
        // the tabs to editing all addresses. A suggestion instead sets the selection type with
        // animation.
        if (addFromTrackPending) {
            if (!fromSuggestions) {
                setDisplayingType(OrderFlowStep.EDITING_ALL_ADDRESS);
                setTabsAndButtonDisplayingType(OrderFlowStep.EDITING_ALL_ADDRESS);
            } else {
                setAddressSelectionType(selectionType);
                setNeedToUseAnimation(true);
            }
        } else {
            setAddressSelectionType(selectionType);
        }

        // The container is refilled on every path, and the listener hears the same selection type
        // afterwards.
        fillContainer();

        if (listener != null) {
            listener.onAddressSelected(selectionType);
        }
    }

    // Each nested view gets a chance to consume the back press
    public boolean handleBackPressed() {
        // In the two address-selection steps, back returns to the matching suggested-address step
        // instead of leaving the screen. This check comes before any nested view sees the press.
        if (displayingType == OrderFlowStep.SELECTING_ARRIVAL_ADDRESS) {
            setDisplayingType(OrderFlowStep.SELECTING_ARRIVAL_FROM_SUGGESTED);
            refreshSuggestedAddresses();

            if (listener != null) {
                listener.onPanelOpened();
            }

            return true;
        } else if (displayingType == OrderFlowStep.SELECTING_DEPARTURE_ADDRESS) {
            setDisplayingType(OrderFlowStep.SELECTING_DEPARTURE_FROM_SUGGESTED);
            refreshSuggestedAddresses();

            if (listener != null) {
                listener.onPanelOpened();
            }

            return true;
        }

        // Order matters: the first view that consumes the press wins and later views never see it.
        if (crewDetailView != null && crewDetailView.handleBack()) {
            return true;
        }

        if (crewGroupDetailPager != null && crewGroupDetailPager.handleBack()) {
            return true;
        }

        if (specialTransportRequestView != null && specialTransportRequestView.handleBack()) {
            return true;
        }

        if (specialTransportSelectionView != null && specialTransportSelectionView.handleBack()) {
            return true;
        }

        if (specialTransportAddingView != null && specialTransportAddingView.handleBack()) {
            return true;
        }

        if (specialTransportTimeView != null && specialTransportTimeView.handleBack()) {
            return true;
        }

        if (specialTransportWorkTypesView != null && specialTransportWorkTypesView.handleBack()) {
            return true;
        }

        if (pagerView != null && pagerView.handleBack()) {
            return true;
        }

        if (requirementAdditionalView != null && requirementAdditionalView.handleBack()) {
            return true;
        }

        if (trackListView != null && trackListView.handleBack()) {
            // The back event is logged only when the track list consumed the press.
            Analytics.getInstance().trackBackPressed();
            return true;
        }

        if (bottomSheetView != null && bottomSheetView.handleBack()) {
            return true;
        }

        // commentView.handleBack() runs before the settings checks, so its side effects happen
        // even when auto order or comments are off. In that case the press still passes on to the
        // views below.
        if (commentView != null && commentView.handleBack() && AppSettings.getInstance().isAutoOrderEnabled() && OrderManager.getInstance().isCommentEnabled()) {
            return true;
        }

        if (ordersListView != null && ordersListView.handleBack()) {
            return true;
        }

        if (selectCrewMenuView != null && selectCrewMenuView.handleBack()) {
            return true;
        }

        if (codeInputView != null && codeInputView.handleBack()) {
            return true;
        }

        if (bonusView != null && bonusView.handleBack()) {
            return true;
        }

        // finishAddressSelection() counts as consuming back. The animation flag is set so the next
        // fill animates.
        if (comboAddressesView != null && comboAddressesView.finishAddressSelection()) {
            setNeedToUseAnimation(true);
            return true;
        }

        // Last in the chain; false means no nested view took the press.
        return entranceCommentView != null && entranceCommentView.handleBack();
    }

    @Override
    public void setScreenState(OrderScreenState screenState) {
        // The animation flag starts as true. Early-return cases keep it unless they turn it off
        // themselves; cases that break apply useAnimation at the end.
        boolean useAnimation = true;
        setNeedToUseAnimation(true);

        switch (screenState) {
            case NOTHING_SELECTED:
                onNothingSelected();
                return;
            case SELECTING_PAYMENT_OPTIONS:
                setDisplayingType(OrderFlowStep.SELECTING_PAYMENT_OPTIONS);
                fillContainer();
                // The payment tab is chosen after the refill; SELECTING_REQUIREMENTS and
                // SELECTING_PRE_ORDER_TIME pick tabs 0 and 2 the same way.
                paymentMenuView.setSelectedTab(1);
                selectPaymentTab();
                return;
            case SELECTING_REQUIREMENTS:
                // The keyboard is hidden before the pager switches to the requirements page.
                hideKeyboard(this);
                setDisplayingType(OrderFlowStep.SELECTING_REQUIREMENTS);
                pagerView.selectRequirementsPage();
                fillContainer();
                paymentMenuView.setSelectedTab(0);
                return;
            case SELECTING_CREW_TYPE:
                setDisplayingType(OrderFlowStep.SELECTING_CREW_TYPE);
                fillContainer();
                return;
            case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                setDisplayingType(OrderFlowStep.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
                // no animation after the work type, work time and comment screens
                if (lastDisplayingType == OrderFlowStep.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE || lastDisplayingType == OrderFlowStep.SELECTING_SPECIAL_TRANSPORT_WORK_TIME || lastDisplayingType == OrderFlowStep.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT) {
                    useAnimation = false;
                }
                break;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                setDisplayingType(OrderFlowStep.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
                setNeedToUseAnimation(false);
                fillContainer();
                return;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                setDisplayingType(OrderFlowStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                break;
            case ADDING_SPECIAL_TRANSPORT:
                setDisplayingType(OrderFlowStep.ADDING_SPECIAL_TRANSPORT);
                break;
            case SELECTING_WORK_TYPE:
                setDisplayingType(OrderFlowStep.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE);
                setNeedToUseAnimation(false);
                fillContainer();
                return;
            case SELECTING_WORK_ATTRS:
                setDisplayingType(OrderFlowStep.SELECTING_SPECIAL_TRANSPORT_ATTRS);
                setNeedToUseAnimation(false);
                fillContainer();
                return;
            case SELECTING_WORK_TIME:
                setDisplayingType(OrderFlowStep.SELECTING_SPECIAL_TRANSPORT_WORK_TIME);
                break;
            case SELECTING_PRE_ORDER_TIME:
                setDisplayingType(OrderFlowStep.SELECTING_PRE_ORDER_TIME);
                pagerView.prepareForOrder();

                int page;

                if (OrderManager.getInstance().isCoordinateTracking() && pagerView != null) {
                    page = pagerView.getPagerAdapter().preOrderPage;
                    pagerView.setSelectedPage(page);
                } else if (OrderManager.getInstance().isTariffVisible()
                        && pagerView != null) {
                    page = pagerView.getPagerAdapter().requirementsPage;
                    pagerView.setSelectedPage(page);
                }

                if (pagerView != null) {
                    pagerView.setSelectedPage(1);
                }

                fillContainer();
                paymentMenuView.setSelectedTab(2);
                return;
            case PARTNER:
                setDisplayingType(OrderFlowStep.PARTNER);
                fillContainer();
                return;
            case FRAME_PARTNER:
                setDisplayingType(OrderFlowStep.FRAME_PARTNER);
                fillContainer();
                return;
            // Both states open the payment options step but, unlike SELECTING_PAYMENT_OPTIONS,
            // select no payment tab.
            case CODE_INPUT:
            case BONUS_SELECT:
                setDisplayingType(OrderFlowStep.SELECTING_PAYMENT_OPTIONS);
                fillContainer();
                return;
            // Any other state leaves the step unchanged and skips fillContainer, although the
            // animation flag is already true.
            default:
                return;
        }
        setNeedToUseAnimation(useAnimation);
        fillContainer();
    }

    /**
     * Each view is null-checked, so this can run when some views were never created.
     */
    public void release() {
        if (tabsView != null) {
            tabsView.release();
        }

        if (pagerView != null) {
            pagerView.clearPages();
        }

        if (crewGroupSelectorView != null) {
            crewGroupSelectorView.dispose();
        }

        disposables.e();
    }

    @Override
    public void onDetailsLoadRequested() {
        if (listener != null) {
            listener.onDetailsRequested();
        }
    }

    public void setOrderDraggingState(boolean isDraggingEnabled) {
        tabsView.setDragEnabled(isDraggingEnabled);
    }

    public void refreshCrewGroups() {
        if (crewGroupSelectorView != null) {
            crewGroupSelectorView.refresh();
        }
    }

    @Override
    public void onNothingSelected() {
        clearAddressSelection();
        fillContainer();

        if (listener != null) {
            listener.onHide();
        }
    }

    @Override
    public void fillContainer() {
        // Before inflation this does nothing and hasPendingUpdate stays set, so the pending update
        // waits for the first fill after inflation.
        if (isInflated()) {
            if (tabsView != null) {
                // Every fill turns tab dragging back on, overriding an earlier
                // setOrderDraggingState(false).
                tabsView.setDragEnabled(true);
            }
            updateAddressViews();
            updateMenuViews();
            updateSpecialTransportViews();
            updateBottomViews();
            // Height is updated only after all sections above have been refreshed, so it reflects
            // their new contents.
            updateContainerHeight();
            if (hasPendingUpdate) {
                // The flag is cleared before runPendingUpdate runs. If that update calls
                // fillContainer again, the pending work is not repeated.
                hasPendingUpdate = false;
                runPendingUpdate();
            }
        }
    }

    public void showComboAddresses() {
        if (comboAddressesView != null) {
            comboAddressesView.refreshSavedAddresses(true);
        }
    }

    @Override
    public void onPaymentSelected() {
        pagerView.setScrollable(false);
    }

    @Override
    public void onPageReset() {
        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.resetView();
        }

        if (addressesView != null) {
            addressesView.adjustAddressesHeight();
        }

        if (listener != null) {
            listener.onAddressSelected();
        }

        // This clears the address selection, refills and tells the listener to hide, before the
        // special transport and main screen resets below.
        onNothingSelected();

        if (AppSettings.getInstance().isAutoOrderEnabled()) {
            specialTransportRequestView.clearSelection();
        }

        prepareForMainScreen();

        setNeedToUseAnimation(true);

        // INVISIBLE rather than GONE keeps the bottom area's layout space in special transport
        // states. The first child and the container switch together.
        bottomContainer.getChildAt(0).setVisibility(isNotSpecialTransportState() ? View.VISIBLE : View.INVISIBLE);
        bottomContainer.setVisibility(!isNotSpecialTransportState() ? View.INVISIBLE : View.VISIBLE);
    }

    public void refreshPhoneToDial() {
        if (phoneToDialView != null) {
            phoneToDialView.refresh();
        }
    }

    @Override
    public void onAddressPicked() {
        if (listener != null) {
            listener.onAddressPicked();
        }
    }

    // True when the request has no error; otherwise the error message is shown
    @Override
    public boolean hasPendingBack() {
        // -1 marks no error; any other value is shown as a dialog and makes this return false.
        int errorResId = specialTransportRequestView.getErrorMessageResId();
        if (errorResId != -1) {
            showCityOfferDialog(errorResId);
        }
        return errorResId == -1;
    }
}
