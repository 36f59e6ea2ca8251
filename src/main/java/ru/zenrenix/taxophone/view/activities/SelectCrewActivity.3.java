package ru.zenrenix.taxophone.view.activities;

import android.location.Location;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.Keep;
import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import java.util.List;
import java.util.concurrent.TimeUnit;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.account.AccountHolder;
import ru.zenrenix.taxophone.core.account.client.BonusInfo;
import ru.zenrenix.taxophone.crews.cache.CrewRepository;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.fragments.dialogs.ActionDialog;
import ru.zenrenix.taxophone.fragments.dialogs.CardAuthDialog;
import ru.zenrenix.taxophone.fragments.dialogs.ConfirmDialog;
import ru.zenrenix.taxophone.fragments.dialogs.DialogView;
import ru.zenrenix.taxophone.fragments.dialogs.InfoDialog;
import ru.zenrenix.taxophone.fragments.dialogs.InsufficientFundsDialog;
import ru.zenrenix.taxophone.fragments.dialogs.InsufficientFundsRefillDialog;
import ru.zenrenix.taxophone.fragments.dialogs.LaunchTypeDialog;
import ru.zenrenix.taxophone.fragments.dialogs.MessageDialog;
import ru.zenrenix.taxophone.fragments.dialogs.SelectionDialog;
import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialogFragment;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.AvailableCrew;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ContentDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimationHelper;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.utils.animation_utils.steps.StepsRunner;
import ru.zenrenix.taxophone.view.activities.order_mode.OrderMode;
import ru.zenrenix.taxophone.view.view.OrderAccelerationsView;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.mapmodel.BottomSheetState;
import ru.zenrenix.taxophone.view.view.mapmodel.MapGeoPosition;
import ru.zenrenix.taxophone.view.view.mapmodel.MarkersDisplayType;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderStatus;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewListView;
import ru.zenrenix.taxophone.view.view.select_crew.MapChatView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;
import ru.zenrenix.taxophone.view.view.select_crew.SecondaryPanelView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportListener;

public class SelectCrewActivity extends BaseActivity implements CrewListView.Listener, OrderContentView.OrderContentListener, BaseMapView.MapListener,
        MapViewTouchableLayer.MapTouchListener, OrderControlView.OrderControlListener, OrderAccelerationsView.AccelerationCompletedListener,
        SecondaryPanelView.PanelListener, SecondaryPanelView.CloseListener, CardAuthDialog.Listener, LaunchTypeDialog.Listener,
        ActionDialog.Listener, DialogView.DialogViewListener, SelectionDialog.Listener, InfoDialog.Listener,
        ChatView.ChatViewListener, MapChatView.MapChatListener, SpecialTransportListener {

    private final CompositeDisposable disposables = new CompositeDisposable();
    private OrderMode activityMode;
    private boolean crewListNeedsRefresh;
    private boolean isRestored;
    private boolean isCrewSelectionShown;
    private boolean isCrewListRequested;
    private boolean chatRequested;
    private boolean isChatVisible;
    private boolean isAddressSelecting;
    private boolean isMapLocked = false;
    private boolean firstResume = true;
    private OrderStatus previousState;
    private OrderStatus currentState;
    private MarkersDisplayType markersDisplayType;
    private TextView etaText;
    private TextView priceText;
    private TextView distanceText;
    private ComplexAnimatorController animatorController;
    private ChatView chatView;
    private MapChatView finishOrderView;
    private StepsRunner animationQueueRunner;
    private ContentDragAnimator bottomSheetAnimator;
    private CrewListView crewListView;
    private BaseMapView mapView;
    private MapViewTouchableLayer mapTouchLayer;
    private ConfirmDialog holdConfirmDialog;
    private Disposable interactionDisposable;
    private Vibrator vibrator;
    /**
     * The choice starts as UNKNOWN, which applyCrewChoice leaves as a no-op.
     */
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;
    private ViewGroup contentRootLayout;
    private ViewGroup constraintContainer;
    private ViewGroup bottomContainer;
    private InterceptableFrameLayout sheetContainer;
    private ViewGroup orderContainer;
    private OrderContentView orderContentView;
    private OrderControlView orderControlView;
    private OrderAccelerationsView accelerationDetector;
    private PinView pinView;
    private SecondaryPanelView secondaryPanel;
    private View actionButtonContainer;
    private boolean isSwipeEnabled;
    private View overlayView;
    private View departureInfoView;
    private Runnable delayedTask;

    private TextView crewCountText;

    @Keep
    private enum CrewsChoice {AVAILABLE, UNAVAILABLE, UNKNOWN}

    private void refreshOrderControl() {
        if (orderControlView != null) {
            orderControlView.resetAndShow(hasPendingStateChange());
        }
    }

    private void startOrderTimer() {
        // After 5 seconds, resetMapUserInteraction runs on the main thread. The timer is also
        // added to disposables, so clearing them cancels it.
        interactionDisposable = Completable.timer(5L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::resetMapUserInteraction);
        disposables.add(interactionDisposable);
    }

    private void updateCrewCounter() {
        actionButtonContainer.setVisibility((canShowCrewSelection()) ? View.VISIBLE : View.GONE);
        crewCountText.setText(String.valueOf(getBottomInset()));
    }

    private boolean isAllPanelsHidden() {
        return (firstResume
                && chatView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE
                && finishOrderView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE
                && accelerationDetector.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE);
    }

    private int getUnreadMessageCount(boolean hideNow) {
        // Returns 0 when the chat is hidden. Otherwise it returns the unread count if that is
        // non-zero. When there are no unread messages it returns 0 if hideNow is set, or else the
        // order priority. A null chatView counts as zero unread, so getUnreadCount is never called
        // on null.
        return (OrderManager.getInstance().isChatVisible())
                ? ((chatView == null) ? 0 : chatView.getUnreadCount()) != 0
                ? chatView.getUnreadCount()
                : hideNow
                ? 0
                : OrderManager.getInstance().getOrderPriority()
                : 0;
    }

    private void hideSearchView() {
        accelerationDetector.setVisibility(View.GONE);
    }

    private void expandOrderWithAccelerations() {
        orderContentView.setAnimatingContainerState(BottomSheetState.EXPANDED);
        attachToContainer(sheetContainer, accelerationDetector);
        updateSheetContent();
    }

    private void refreshOrderState() {
        OrderManager.getInstance().resetOrderCounter();
        OrderManager.getInstance().resetOrderCache();
        OrderManager.getInstance().clearOrderRoute();
        // The sheet animates to status only when it is not already in STATUS or MAXIMIZED, the
        // chat is hidden, and no detail or edit mode is active.
        if (orderContentView.getAnimatingState() != BottomSheetState.STATUS
                && orderContentView.getAnimatingState() != BottomSheetState.MAXIMIZED
                && chatView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE
                && !orderContentView.isDetailMode() && !orderContentView.isAnyEditActive()) {
                animateToStatus(buildAnimationParams(null),
                    this::prepareExistingOrderCrewSelection);
        }
        if (orderControlView != null) {
            orderControlView.showAfterCrew(hasPendingStateChange());
        }
        if (OrderManager.getInstance().isChatVisible()) {
            updateChatIcon(false);
            updateMessageCount(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
            }
        }
        checkOrderState();
        // This fires only on entering IN_QUEUE from a different state, and only while the sheet is
        // collapsed.
        if (previousState != OrderStatus.IN_QUEUE && currentState == OrderStatus.IN_QUEUE
                && orderContentView.getAnimatingState() == BottomSheetState.COLLAPSED){
            animateToSelection(buildAnimationParams(null), this::hideOrderContent);
        }
    }

    private void showLaunchTypeDialog() {
        LaunchTypeDialog launchTypeDialog = new LaunchTypeDialog();
        launchTypeDialog.setListener(this);
        // The dialog cannot be dismissed without choosing a launch type.
        launchTypeDialog.setCancelable(false);
        launchTypeDialog.show(getSupportFragmentManager(), "LAUNCH_TYPE_DIALOG_TAG");
    }

    private void updateAvailableCrewCount(List<AvailableCrew> crewItems) {
        if (canShowCrewSelection()) {
            // Map crews are counted only while they are shown on the map.
            int mapCrewCount = isMapCrewsVisible() ? AppSettings.getInstance().getVisibleCrewCount() : 0;
            // A null list counts as zero. For example, 3 visible map crews plus 2 listed crews
            // shows 5, and a total of 0 hides the button.
            int totalCrewCount = mapCrewCount + (((crewItems)) != null ? crewItems.size() : 0);
            actionButtonContainer.setVisibility(totalCrewCount > 0 ? View.VISIBLE : View.GONE);
            crewCountText.setText(String.valueOf(totalCrewCount));
        } else actionButtonContainer.setVisibility(View.GONE);
    }

    private boolean isInteractionIdle() {
        // This is false while any of these views is still null. A null display state counts as not
        // visible.
        return orderContentView != null
                && chatView != null
                && accelerationDetector != null
                && secondaryPanel != null
                && !orderContentView.isAnyEditActive()
                && !orderContentView.isDetailMode()
                && !orderContentView.isEditingSuggested()
                && !orderContentView.isEditingCrewGroup()
                && !orderContentView.isRequirementsMode()
                && !orderContentView.isEditingComment()
                && !orderContentView.isEditingPhone()
                && (chatView.getDisplayState() == null
                || !chatView.getDisplayState().equals(OrderAccelerationsView.DisplayState.VISIBLE))
                && (finishOrderView.getDisplayState() == null
                || !finishOrderView.getDisplayState().equals(OrderAccelerationsView.DisplayState.VISIBLE))
                && (accelerationDetector.getDisplayState() == null
                || !accelerationDetector.getDisplayState().equals(OrderAccelerationsView.DisplayState.VISIBLE))
                && (secondaryPanel.getDisplayState() == null
                || !secondaryPanel.getDisplayState().equals(OrderAccelerationsView.DisplayState.VISIBLE));
    }

    private Single<Boolean> loadOrderStateFlag() {
        // Unrestricted orders skip the card status check and emit TRUE at once.
        return OrderManager.getInstance().isOrderRestricted()
                ? PaymentManager.getInstance().getCardStatusStream()
                : Single.just(Boolean.TRUE);
    }

    private void collapseOrderContent() {
        orderContentView.setAnimatingContainerState(BottomSheetState.COLLAPSED);
        updateConstraintLayout();
    }

    private void handleOrderStateResult(Boolean isStateValid) throws Exception {
        // A null result opens the error dialog and false does nothing. Only true moves on to
        // tracking and markers.
        if (isStateValid == null) showCreateOrderError();
        else if (isStateValid) {
            // The preliminary subscription is disposed and the crews are cleared before
            // updateCrewMarkers runs.
            disposePrelimSubscription();
            toggleTracking();
            updateCrewMarkers();
            dispatchOrderState();
        }
    }

    private void resetOrderUi() {

        cancelPrimaryDelayedTask();
        resetCrewSelection();
        showAutoSearchOrder();
        if (accelerationDetector != null) accelerationDetector.ensureLoaded();

        // The refresh flag is cleared before the views are refilled below.
        crewListNeedsRefresh = false;
        // The dialog is shown only when the previous state was one of the three assigned or
        // arriving states. A null previous state shows nothing.
        if ((previousState != null) && (previousState.equals(OrderStatus.CREW_AVAILABLE_AND_ASSIGNED)
                || previousState.equals(OrderStatus.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)
                || previousState.equals(OrderStatus.CREW_ARRIVED_TO_DEPARTURE_ADDRESS)))
        showCrewDeclinedDialog();

        if (orderControlView != null) orderControlView.resetAndShow(hasPendingStateChange());

        if (mapView != null && isInteractionIdle())
            mapView.setBottomPadding(getContentHeight());

        if (accelerationDetector != null && accelerationDetector.isListeningOrderStateUpdate()) {
            accelerationDetector.setListenOrderStateUpdate(false);
            accelerationDetector.enableAcceleration();
            accelerationDetector.setCanAccelerate(true);
        }

        if (orderContentView != null) orderContentView.fillContainer();
        // The assigned-order handling runs last, after the container has been refilled.
        if (OrderManager.getInstance().isOrderAssigned()) onOrderAssigned();
    }

    private void showCrewDeclinedDialog(){
        MessageDialog crewDeclinedDialog = new MessageDialog();
        crewDeclinedDialog.setTitle(getString(R.string.dialog_alert_title));
        crewDeclinedDialog.setMessage(getString(R.string.order_state_crew_declined));
        crewDeclinedDialog.setButtonText(getString(R.string.app_ok));
        crewDeclinedDialog
                .showDialog(getSupportFragmentManager(), null, this);
    }

    private void updatePinPoint(AddressSelectionType type, OrderModel model) {
        if (model == null || type == null) {
            return;
        }

        int currentPoint = model.getCurrentPointIndex();
        int lastPoint = model.getPointsCount() - 1;

        // Pin index 0 marks departure, 1 the final arrival point and 2 an intermediate stop. With
        // 3 points, index 2 gives 1 and index 1 gives 2. Any other selection type leaves the pin
        // unchanged.
        switch (type) {
            case DEPARTURE:
                pinView.setPoint(0);
                break;
            case ARRIVAL:
                if(currentPoint == lastPoint){
                    pinView.setPoint(1);
                } else {
                    pinView.setPoint(2);
                }
                break;
        }
    }

    private boolean isOrderWithoutDestination() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        // This is true only when a current order exists and it has no crew.
        return order != null && order.getCrew() == null;
    }

    private void hideOrderInfoViews() {
        // The info views are hidden only while the chat is visible. Otherwise the pending
        // secondary task is left running too.
        if (isChatVisible) {
            ViewAnimationHelper.setGoneAnimated(departureInfoView, false, null);
            ViewAnimationHelper.setGoneAnimated(etaText, false, null);
            ViewAnimationHelper.setGoneAnimated(priceText, false, null);
            ViewAnimationHelper.setGoneAnimated(distanceText, false, null);
            cancelSecondaryDelayedTask();
        }
    }

    private void hideWaitingView() {
        overlayView.setVisibility(View.GONE);
    }

    private void onDeviceLocationChanged(Location location) {
        // The start location is stored even when both views are null.
        OrderManager.getInstance().setStartLocation(location);
        if (finishOrderView != null) {
            finishOrderView.onLocationReceived(location);
        }

        if (mapView != null) {
            mapView.setMapVisible(true);
            mapView.setMarkersDisplayingType(MarkersDisplayType.CHAT);
            mapView.refresh();
        }
    }

    private void expandOrderSheet() {
        orderContentView.setAnimatingContainerState(BottomSheetState.EXPANDED);
        attachToContainer(sheetContainer, accelerationDetector);
        updateSheetContent();
    }

    private void resetOrderUiWhenIdle() {
        if (orderContentView == null || !isInteractionIdle()) return;
        // When the sheet is not collapsed, the panel is hidden first and the reset runs as its
        // completion callback. When the sheet is already collapsed, the reset runs at once.
        if (orderContentView.getAnimatingState() != BottomSheetState.COLLAPSED) {
            hideOrderPanel(this::resetOrderUi);
        } else {
            resetOrderUi();
        }
    }

    private void showInsufficientFundsDialog() {
        BaseDialogFragment dialogFragment;
        // An account in debt gets the refill dialog. Every other account gets the plain
        // insufficient-funds dialog, which exits to the main screen.
        if (isAccountInDebt()) {
            InsufficientFundsRefillDialog dialog = new InsufficientFundsRefillDialog();
            // Neither dialog can be cancelled, so the user must pick one of its actions.
            dialog.setCancelable(false);
            dialog.setListener(new InsufficientFundsRefillDialog.Listener() {
                @Override
                public void onRefillRequested() {
                    notifyPrimaryHistoryListener();
                    // The crew is cleared before leaving this screen, in both branches.
                    OrderManager.getInstance().setOrderCrew(null);
                    FundsFillingActivity.launchWithMainReturn(
                            SelectCrewActivity.this,
                            SelectCrewActivity.this::notifySecondaryHistoryListener
                    );
                    // This activity finishes right after starting the funds screen.
                    SelectCrewActivity.this.finish();
                }

                @Override
                public void onMainScreenRequested() {
                    notifyPrimaryHistoryListener();
                    OrderManager.getInstance().setOrderCrew(null);
                    MainActivity.start(SelectCrewActivity.this);
                    finish();
                }
            });
            dialogFragment = dialog;
            dialogFragment.show(getSupportFragmentManager(), "INSUFFICIENT_FUNDS_REFILL_DIALOG_TAG");
        } else {
            InsufficientFundsDialog dialog = new InsufficientFundsDialog();
            dialog.setCancelable(false);
            dialog.setListener(this::exitToMainScreen);
            dialogFragment = dialog;
            dialogFragment.show(getSupportFragmentManager(), "INSUFFICIENT_FUNDS_DIALOG_TAG");
        }
    }

    private void updateOrderLayoutHeight() {
        int screenHeight = ScreenUtils.getScreenHeight();
        ViewGroup.LayoutParams layoutParams = orderContainer.getLayoutParams();
        // The order container is sized to the full screen height, whatever its current content.
        layoutParams.height = screenHeight;
        orderContainer.setLayoutParams(layoutParams);
        orderContainer.requestLayout();
        chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
    }

    private boolean isAccountInDebt() {
        BonusInfo bonusInfo =
                AccountHolder.getInstance().getBonusInfo();
        return (bonusInfo != null && bonusInfo.isDebt());
    }

    private void hideTopViews() {
        headerView.setVisibility(View.GONE);
        actionButtonContainer.setVisibility(View.GONE);
    }

    private void applyCrewChoice() {
        // An UNKNOWN choice leaves the sheet as it is.
        if (crewsChoice == CrewsChoice.AVAILABLE) {
            bottomSheetAnimator.showFull(buildAnimationParams(null),
                    this::expandOrderContent);
        }
        else if (crewsChoice == CrewsChoice.UNAVAILABLE) {
            bottomSheetAnimator
                    .collapseToInfo(buildAnimationParams(null),
                            this::collapseOrderContent);
        }
    }

    private void cancelOrderFlow() {
        hideOrderInfoViews();
        // Crew selection is reset only while the chat is visible.
        if (chatView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
            resetToCrewSelection();
        }
        // The cost cache is saved before the order cache is reset. Keep that order.
        OrderManager.getInstance().saveCostCache();
        RequirementsManager.getInstance().clear();
        OrderManager.getInstance().resetOrderCounter();
        OrderManager.getInstance().resetOrderCache();
        OrderManager.getInstance().clearOrderRoute();
        orderControlView.resetOrderOnEnd();
        openFinishOrder();
        dismissSnackbars();
    }

    private void showUnableToCancelOrderDialog() {
        MessageDialog unableToCancelDialog = new MessageDialog();
        unableToCancelDialog.setTitle(getString(R.string.dialog_about_unable_to_cancel_order_title));
        unableToCancelDialog.setMessage(getString(R.string.dialog_about_unable_to_cancel_order_msg));
        unableToCancelDialog.setButtonText(getString(R.string.app_ok));
        unableToCancelDialog.showDialog(getSupportFragmentManager(), null, this);
    }

    private void showReferralWarning() {
        if (hasReferralLink()) {
            showWarning(getString(R.string.activity_referral_link_warning_current_order));
        }
    }

    private void openOrderHistoryOrCallback(OrdersHistoryActivity.Callback callback) {
        // The assigned-order handling runs before the history check, whichever branch follows.
        if (OrderManager.getInstance().isOrderAssigned()) onOrderAssigned();
        if (accelerationDetector != null && accelerationDetector.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE)
            openOrdersHistory(callback);
        else {
            // The callback runs only when history is not opened, and a null callback is skipped.
            if (callback != null) callback.onDone();
        }
    }

    private void hideOrderViews() {
        orderContainer.setVisibility(View.GONE);
        sheetContainer.setVisibility(View.GONE);
        contentRootLayout.setVisibility(View.GONE);
        bottomContainer.setVisibility(View.GONE);
        overlayView.setVisibility(View.VISIBLE);
    }

    private void showOrderViews() {
        chatView.setVisibility(View.GONE);
        // The control view becomes visible at alpha 0, so it stays unseen until something raises
        // its alpha.
        orderControlView.setAlpha(0);
        orderContentView.setVisibility(View.VISIBLE);
        orderControlView.setVisibility(View.VISIBLE);
        orderContainer.setVisibility(View.VISIBLE);
        sheetContainer.setVisibility(View.VISIBLE);
    }

    private void updateMapCenter(Location location) {
        // The camera moves only when order details exist and a location was given.
        if (OrderManager.getInstance().getOrderDetails() != null && location != null) {
            MapGeoPosition center = new MapGeoPosition();
            center.setLatitude(location.getLatitude());
            center.setLongitude(location.getLongitude());
            if (mapView != null) {
                mapView.moveCameraTo(center, true);
            }
        }
    }

    private void showTextInfo() {
        orderContentView.getTextInfoView().setVisibility(View.VISIBLE);
        orderContentView.getTextInfoView().setAlpha(1f);
    }

    private void refreshCrewViews() {
        updateCrewList();
        updateCrewMarkers();
    }

    private void showCreateOrderError() {
        MessageDialog createOrderDialog = new MessageDialog();

        createOrderDialog.setTitle(getString(R.string.available_crews_status_create_order_error_title));
        createOrderDialog.setMessage(getString(R.string.available_crews_status_create_order_error_message));
        createOrderDialog.setButtonText(getString(R.string.app_ok));
        createOrderDialog.setOnButtonClickListener(this::cancelOrderAndExit);

        createOrderDialog.showDialog(getSupportFragmentManager(), null, this);
    }

    private void vibrateShort() {
        // The vibration is skipped when there is no vibrator service or the device has no
        // vibrator. The duration is 250 ms.
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(250);
        }
    }

    private void removeOrderCache() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();

        // The hold, payment and card data are keyed by order id, so nothing is removed when there
        // is no current order.
        if (currentOrder != null) {
            PaymentManager.getInstance().clearHoldInfo(currentOrder.getOrderId());
            PaymentManager.getInstance().clearPaymentInfo(currentOrder.getOrderId());
            PaymentManager.getInstance().clearCardInfo(currentOrder.getOrderId());
        }
    }

    private void createSearchView() {
        accelerationDetector = new OrderAccelerationsView(this);
        accelerationDetector.setAccelerationCompletedListener(this);
    }

    private void restoreOrderAnimatingState() {
        // The sheet goes to SELECTION only when the driver refused and an existing order is not
        // being restored. Every other case goes to STATUS.
        if (OrderManager.getInstance().isDriverRefused()
                && activityMode != OrderMode.RESTORING_EXISTING_ORDER) {
            orderContentView.setAnimatingContainerState(BottomSheetState.SELECTION);
        } else {
            orderContentView.setAnimatingContainerState(BottomSheetState.STATUS);
        }
        updateConstraintLayout();
    }

    private void showSearchView() {
        accelerationDetector.setVisibility(View.VISIBLE);
        accelerationDetector.setAlpha(1f);
    }

    private void showCreateOrderDataError() {
        MessageDialog createOrderDataDialog = new MessageDialog();

        createOrderDataDialog.setTitle(getString(R.string.available_crews_status_create_order_error_title));
        createOrderDataDialog.setMessage(getString(R.string.available_crews_status_create_order_data_error_message));
        createOrderDataDialog.setButtonText(getString(R.string.app_ok));
        createOrderDataDialog.setOnButtonClickListener(this::cancelOrderAndExit);

        createOrderDataDialog.showDialog(getSupportFragmentManager(), null, this);
    }

    private void toggleTracking() {
        // With status enabled, every crew is cleared. Otherwise only the available crews are
        // cleared.
        if (CrewRepository.getInstance().isStatusEnabled()) {
            CrewRepository.getInstance().clearCrews();
        } else {
            CrewRepository.getInstance().clearAvailableCrews();
        }
    }

    // Leaves the mode unchanged when no case applies
    private void determineOrderMode() {
        OrderManager orderManager = OrderManager.getInstance();
        CrewRepository crewRepository = CrewRepository.getInstance();
        // A preorder takes priority over a draft with crew selection.
        if (orderManager.isPreorder()) {
            activityMode = OrderMode.RESTORING_EXISTING_ORDER;
        } else if (orderManager.getDraft().hasCrewSelection()) {
            if (crewRepository.isDriverInfoEnabled() && crewRepository.hasAvailableCrews()) {
                activityMode = OrderMode.CREATING_NEW_ORDER;
            } else if (orderManager.isPriceLocked()) {
                // The price lock is cleared when the mode switches to auto-search, so a second
                // call will not pick auto-search again unless the lock is set anew.
                orderManager.setPriceLocked(false);
                activityMode = OrderMode.CREATING_AUTO_SEARCH_ORDER;
            }
        } else if (orderManager.isPriceLocked()) {
            orderManager.setPriceLocked(false);
            activityMode = OrderMode.CREATING_AUTO_SEARCH_ORDER;
        }
    }

    private void collapseSearchView() {
        accelerationDetector.setVisibility(View.GONE);
    }

    private void resumeMapDisplay() {
        chatRequested = true;
        if (mapView != null) {
            mapView.prepareChatMarkers();
            mapView.refresh();
        }
    }

    private void expandOrderAndEnableMap() {
        orderContentView.setAnimatingContainerState(BottomSheetState.EXPANDED);
        orderContentView.resetScrollPosition();
        isMapLocked = false;
        mapTouchLayer.setMapUserInteractionEnabled(true);
        crewListView.setLocked(false);
    }

    private void finishOrderFlow() {
        hideOrderInfoViews();
        // The cost cache is saved before the order cache is reset, as in cancelOrderFlow.
        OrderManager.getInstance().saveCostCache();
        RequirementsManager.getInstance().clear();
        OrderManager.getInstance().resetOrderCounter();
        OrderManager.getInstance().resetOrderCache();
        OrderManager.getInstance().clearOrderRoute();
        disposePrelimSubscription();
        if (orderContentView != null) orderContentView.setOrderState(null);
        // The next screen starts and the history listener is notified before this activity
        // finishes.
        FinishOrderActivity.start(this);
        notifyPrimaryHistoryListener();
        finish();
    }

    private void showPaymentTypeChangedDialog() {
        // The dialog is kept in a field so that dismissHoldDialog can close it later.
        holdConfirmDialog = new ConfirmDialog();
        holdConfirmDialog.setTitle(R.string.select_crew_status_view_payment_type_changed_title);
        holdConfirmDialog.setMessage(R.string.select_crew_status_view_hold_confirm_wait);
        holdConfirmDialog.setButtonText(R.string.select_crew_status_view_hold_confirm_wait_ok_button);
        holdConfirmDialog.setOnButtonClickListener(this::resumeOrderFlow);
        // The dialog cannot be cancelled, so the flow resumes only through its button.
        holdConfirmDialog.setCancelable(false);
        holdConfirmDialog.showDialog(getSupportFragmentManager(), null, this);
    }

    private void dismissHoldDialog() {
        // Dismissal happens only while the dialog is showing. A null or hidden dialog is left
        // alone.
        if (holdConfirmDialog != null && holdConfirmDialog.isShowing()) {
            holdConfirmDialog.dismiss();
        }
    }

    private void initAnimators() {
        // The listener is added before animatorController is assigned below. This works because
        // onGlobalLayout runs on a later layout pass, after this method has returned and the
        // controller exists.
        constraintContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so attachTo runs once, on the first layout of
                // the container.
                constraintContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                animatorController.attachTo(constraintContainer);
            }
        });
        animatorController = new ComplexAnimatorController();
        animationQueueRunner = new StepsRunner();
        bottomSheetAnimator = new ContentDragAnimator();
    }

    private void restoreAnimatedState() {
        bottomSheetAnimator.collapseAdaptive(buildAnimationParams(null),
                this::restoreOrderAnimatingState);
    }

}
