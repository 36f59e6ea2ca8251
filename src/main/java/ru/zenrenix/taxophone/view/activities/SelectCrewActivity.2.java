package ru.zenrenix.taxophone.view.activities;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import g.c.f_2;
import java.util.List;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.fragments.dialogs.CardAuthDialog;
import ru.zenrenix.taxophone.fragments.dialogs.CommentDialog;
import ru.zenrenix.taxophone.fragments.dialogs.ConfirmDialog;
import ru.zenrenix.taxophone.fragments.dialogs.DialogView;
import ru.zenrenix.taxophone.fragments.dialogs.LaunchTypeDialog;
import ru.zenrenix.taxophone.fragments.dialogs.OrderDialog;
import ru.zenrenix.taxophone.fragments.dialogs.TimeDialog;
import ru.zenrenix.taxophone.crews.cache.CrewRepository;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.managers.navigation.NavigationSettings;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.managers.requirements.RequirementsManager;
import ru.zenrenix.taxophone.managers.settings.AppSettings;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ContentDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.activities.order_mode.OrderMode;
import ru.zenrenix.taxophone.view.view.OrderAccelerationsView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewListView;
import ru.zenrenix.taxophone.view.view.select_crew.MapChatView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;
import ru.zenrenix.taxophone.view.view.select_crew.SecondaryPanel;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportListener;
import ru.zenrenix.taxophone.view.view.mapmodel.BottomSheetState;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderStatus;

/** Экран заказа и выбора экипажа */
public class SelectCrewActivity extends BaseDrawerActivity
    implements CrewListView.Listener,
    OrderContentView.OrderContentListener,
    BaseMapView.MapListener,
    MapViewTouchableLayer.MapTouchListener,
    OrderControlView.OrderControlListener,
    OrderAccelerationsView.AccelerationCompletedListener,
    SecondaryPanel.PanelListener,
    SecondaryPanel.TapListener,
    CardAuthDialog.Listener,
    LaunchTypeDialog.Listener,
    TimeDialog.Listener,
    DialogView.DialogViewListener,
    ConfirmDialog.Listener,
    CommentDialog.Listener,
    ChatView.ChatViewListener,
    MapChatView.MapChatListener,
    SpecialTransportListener
{
    private Runnable pendingAction;
    private OrderMode activityMode;
    private OrderStatus previousState;
    private OrderStatus currentState;

    private InterceptableFrameLayout sheetContainer;
    private ViewGroup bottomContainer;
    private View overlayView;

    private BaseMapView mapView;
    private ContentDragAnimator bottomSheetAnimator;
    private TextView crewCountText;
    private CrewListView crewListView;

    private OrderContentView orderContentView;

    private ViewGroup bottomContainer2;
    private OrderControlView orderControlView;
    private OrderAccelerationsView accelerationDetector;

    private SecondaryPanel secondaryPanel;
    private ChatView chatView;

    private Vibrator vibrator;
    private OrderDialog orderDialog;
    private boolean isChatVisible;
    private boolean isChatAnimating = false;
    private boolean isSwipeEnabled;
    private boolean chatRequested;

    private boolean isCrewListRequested;
    private boolean isAddressSelecting;
    private boolean isCrewSelectionShown;
    private boolean firstResume;
    private boolean isFirstCrewUpdate = true;
    private boolean isCreatingOrder;
    /**
     * UNKNOWN only until initCrewsChoice first runs.
     */
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;
    private boolean isCrewAssigned;
    private boolean isResetPending;
    private boolean initialRestore = true;
    private boolean initialOrderPending;

    private boolean crewInitialized;
    private boolean detailsInitialized;

    private int bottomContentHeight;
    private int lastPanelHeight;

    private static boolean drawerUnlocked;

    /**
     * Kept as is for code that refers to the constants by name.
     */
    @Keep
    private enum CrewsChoice
    {
        AVAILABLE, UNAVAILABLE, UNKNOWN
    }

    private int getBottomPadding() {
        int contentSize = 0;

        if (orderContentView != null) {
            if (orderContentView.isNoEditState()) {
                Order order = OrderManager.getInstance().getCurrentOrder();
                if (order != null) {
                    // After a driver refusal with the sheet expanded, the whole content height is
                    // reserved; otherwise only the crew info block.
                    if (order.getState() != null &&
                        order.getState().equals("driver_refused") &&
                        orderContentView.getAnimatingState() == BottomSheetState.EXPANDED) {
                        contentSize += orderContentView.getMeasuredHeight();
                    } else {
                        contentSize += orderContentView.getCrewInfoHeight();
                    }
                } else {
                    // Without a current order, fall back to the summed height of all three
                    // containers.
                    contentSize += measureContentHeight();
                }
            } else {
                contentSize += orderContentView.getCrewInfoHeight();
            }
        }
        if (orderControlView != null) {
            contentSize += ViewAnimUtils.measureHeight(orderControlView);
        }

        return contentSize;
    }

    private int getContentHeight()
    {
        return measureContentHeight();
    }

    private void hideBottomContainer()
    {
        bottomContainer2.setVisibility(View.GONE);
    }

    private void hideOrderHistory(OrdersHistoryActivity.Callback callback) {
        bringViewsToFront(sheetContainer, orderContentView);

        accelerationDetector.setDisplayState(OrderAccelerationsView.DisplayState.HIDDEN);

        onPanelsHidden();

        // The callback is optional and runs 1 s after the panels are hidden.
        new Handler().postDelayed(() -> {
            if (callback != null) {
                callback.onDone();
            }
        }, 1000);
    }

    private void resumeCrewState() {
        OrderManager.getInstance().saveCostCache();
        RequirementsManager.getInstance().reset();

        // A status counts as new only when it did not come from CREW_AVAILABLE and a state change
        // is pending.
        boolean isNewStatus = previousState != OrderStatus.CREW_AVAILABLE && hasPendingStateChange();

        // Jump to the status sheet only when it is not already in STATUS or MAXIMIZED, the chat is
        // hidden, and the user is neither viewing details nor editing.
        if (!(orderContentView.getAnimatingState() == BottomSheetState.STATUS
            || orderContentView.getAnimatingState() == BottomSheetState.MAXIMIZED)
            && chatView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE
            && !orderContentView.isDetailMode()
            && !orderContentView.isAnyEditActive()) {
            animateToStatus(buildAnimationParams(null), this::onStatusShown);
        }

        if (orderControlView != null) {
            orderControlView.showAfterAcceptance(isNewStatus);
        }

        restoreMapState();

        if (!currentState.equals(previousState)) {
            isCrewSelectionShown = false;
            setupLayoutListeners();
        }

        if (OrderManager.getInstance().hasCreatedOrder()) {
            updateChatIcon(false);
            updateMessageCount(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
            }
        }

        isCrewListRequested = false;
        // onFirstCrewAvailable runs once per activity instance, on the first resume into this
        // state.
        if (!crewInitialized) {
            crewInitialized = true;
            onFirstCrewAvailable();
        }
    }

    private f_2<OrderPreliminaryInfo> getPreliminaryInfo() {
        // Only the first call requests the cost from the server. Later calls reuse the cached
        // info, or a new empty OrderPreliminaryInfo when nothing is cached.
        if (firstResume) {
            firstResume = false;
            OrderManager orderManager = OrderManager.getInstance();
            return orderManager.requestPreliminaryCost(orderManager.getOrderDetails()).A();
        }

        if (OrderManager.getInstance().getCachedPreliminaryInfo() != null) {
            return f_2.Q(OrderManager.getInstance().getCachedPreliminaryInfo());
        } else {
            return f_2.Q(new OrderPreliminaryInfo());
        }
    }

    private void updateMessageCount(boolean repeat) {
        int messageCount;

        // getUnreadMessageCount is only called when an order exists; the assignment inside the
        // condition keeps the count for the branch below.
        if (OrderManager.getInstance().hasCreatedOrder() && (messageCount = getUnreadMessageCount(repeat)) > 0) {
            // Vibrate only when the counter was empty before (no unread messages to some) and the
            // chat is not on screen, so repeated updates do not vibrate again.
            if ((orderControlView.getMsgCount().getText() == null
                || orderControlView.getMsgCount().getText().toString().isEmpty())
                && chatView != null && chatView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE) {
                vibrateShort();
            }
            orderControlView.getMsgCount().setText(String.valueOf(messageCount));
            orderControlView.getMsgCount().setVisibility(TextView.VISIBLE);
        } else {
            orderControlView.getMsgCount().setText(null);
            // INVISIBLE rather than GONE keeps the badge's layout space, so the control panel does
            // not shift.
            orderControlView.getMsgCount().setVisibility(TextView.INVISIBLE);
        }
    }

    private void setOverlayTouchListener() {
        overlayView.setOnTouchListener((view, event) -> onOverlayTouch(view, event));
    }

    private void handleOrderReset() {
        // Outside a restore, the screen shows a cancelable state and returns to the main screen
        // after 2 s. While restoring, the order is treated as awaiting the crew's arrival.
        if (activityMode != OrderMode.RESTORING_EXISTING_ORDER) {
            if (orderControlView != null) {
                orderControlView.showCancelable();
            }
            OrderManager.getInstance().saveCostCache();
            RequirementsManager.getInstance().reset();

            new Handler().postDelayed(SelectCrewActivity.this::returnToMain, 2000);
        } else {
            setCrewState(OrderStatus.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
            dispatchOrderState();
        }
        isCrewListRequested = false;
    }

    private void setCrewState(OrderStatus state) {
        // The old state is kept so callers can detect a transition. Setting the same state twice
        // makes previous equal current, which suppresses the "state changed" branches.
        previousState = currentState;
        currentState = state;
    }

    private void updateChatIcon(boolean repeat) {
        if (OrderManager.getInstance().hasCreatedOrder()) {
            Drawable iconRegular = BitmapUtils.loadDrawable(R.drawable.ic_chat_without_counter);
            Drawable iconNewMsg = BitmapUtils.loadDrawable(R.drawable.ic_chat_with_counter);
            if (getUnreadMessageCount(repeat) > 0) {
                orderControlView.setChatImage(iconNewMsg);
            } else {
                orderControlView.setChatImage(iconRegular);
            }
        }
    }

    private void setDetailTouchListener() {
        bottomContainer.setOnTouchListener((view, event) -> onMapTouch(view, event));
    }

    private int getBottomInset() {
        // Example: panel offset 40 in full-screen mode with a bottom bar of 48 gives 88; outside
        // full-screen it gives 40.
        return OrderManager.getInstance().getPanelOffset() + (isFullScreen() ? AppSettings.getInstance().getBottomBarHeight() : 0);
    }

    private void hideTouchOverlay()
    {
        overlayView.setVisibility(View.GONE);
    }

    private void hideCrewDetails() {
        bottomContainer.setVisibility(View.GONE);

        orderContentView.setBackgroundResource(R.drawable.crew_group_detail_info_background);
        sheetContainer.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));

        // The details-hidden handling runs 500 ms after the container is hidden.
        new Handler().postDelayed(SelectCrewActivity.this::onCrewDetailsHidden, 500);
    }

    private void handleError(Throwable error) throws Exception {
        if (error.getMessage() != null && !error.getMessage().isEmpty()) {
            try {
                // The error message is read as a numeric code; only 104 clears the order and
                // returns to the start screen. A non-numeric message logs the parse failure, and
                // the original error is logged in every case.
                if (Integer.parseInt(error.getMessage()) == 104) {
                    clearOrderData();
                    openStartScreen();
                }
            } catch (NumberFormatException e) {
                AppLogger.getInstance().logError(e);
            }
        }

        AppLogger.getInstance().logError(error);
    }

    private void resetOrderState() {
        if (OrderManager.getInstance().shouldFinishOrder()) {
            onOrderFinished();
        }
        OrderManager orderManager = OrderManager.getInstance();
        // The selected crew id is copied into the repository before the markers are cleared and
        // redrawn.
        CrewRepository.getInstance().setSelectedCrewId(orderManager.getSelectedCrewId());
        clearCrewMarkers();

        orderManager.saveCostCache();
        RequirementsManager.getInstance().reset();

        isCrewAssigned = false;

        if (orderControlView != null) {
            orderControlView.showCancelOnly(hasPendingStateChange());
        }

        isResetPending = false;
        showDepartureAddressMap();

        // The layout is re-measured only when the state actually changed.
        if (!currentState.equals(previousState)) {
            isCrewSelectionShown = false;
            setupLayoutListeners();
        }

        if (orderContentView != null) {
            orderContentView.fillContainer();
        }
    }

    private int measureContentHeight()
    {
        // Example: 120 + 64 + 0 (a GONE container) gives 184.
        return ViewAnimUtils.measureHeight(sheetContainer)
            + ViewAnimUtils.measureHeight(bottomContainer2)
            + ViewAnimUtils.measureHeight(bottomContainer);
    }

    private void initCrewsChoice() {
        // Crew availability is decided once per instance; later calls reuse the stored choice.
        if (crewsChoice == CrewsChoice.UNKNOWN) {
            CrewRepository crewRepository = CrewRepository.getInstance();
            boolean hasCrews = crewRepository.isEnabled() && crewRepository.hasCrews();
            crewsChoice = hasCrews ? CrewsChoice.AVAILABLE : CrewsChoice.UNAVAILABLE;
        }
        if (crewsChoice == CrewsChoice.UNAVAILABLE) {
            updateConstraintLayout();
        }
    }

    private void setRootTouchListener()
    {
        sheetContainer.setOnTouchListener((view, event) -> onSheetTouch(view, event));
    }

    private void animateOrderCollapse()
    {
        bottomSheetAnimator.animateCollapse(buildAnimationParams(null), this::collapseOrderContent);
    }

    private void hideOrderDetails(boolean isManual) {
        bringViewsToFront(sheetContainer, orderContentView);

        // Leaving details restarts the automatic crew search if it is not already running.
        if (!isAutoSearchRunning()) {
            startAutoSearch();
        }

        OrderAccelerationsView.DisplayState hidden = OrderAccelerationsView.DisplayState.HIDDEN;
        accelerationDetector.setDisplayState(hidden);
        secondaryPanel.setDisplayState(hidden);

        onPanelsHidden();

        isChatAnimating = false;

        // Only a hide started by the user triggers the acceleration action.
        if (isManual) {
            OrderAccelerationsView.ActionListener listener = getAccelerationListener();
            if (listener != null) {
                listener.onAction();
            }
        }
    }

    private void onOrderUpdated() {
        disposePrelimSubscription();

        OrderManager.getInstance().saveCostCache();
        RequirementsManager.getInstance().reset();

        if (!(orderContentView.getAnimatingState() == BottomSheetState.STATUS
            || orderContentView.getAnimatingState() == BottomSheetState.MAXIMIZED)
            && chatView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE
            && !orderContentView.isDetailMode()
            && !orderContentView.isAnyEditActive()) {
            animateToStatus(buildAnimationParams(null), this::onStatusShown);
        }

        if (orderControlView != null) {
            orderControlView.showClientComing(hasPendingStateChange());
        }

        // Unlike the other handlers, the layout listeners are not reinstalled here.
        if (!currentState.equals(previousState)) {
            isCrewSelectionShown = false;
        }

        if (orderContentView != null) {
            orderContentView.fillContainer();
        }

        updateMapForTrip();

        if (OrderManager.getInstance().hasCreatedOrder()) {
            updateChatIcon(false);
            updateMessageCount(false);

            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
            }
        }

        isCrewListRequested = false;
        if (!detailsInitialized) {
            detailsInitialized = true;
            onFirstOrderUpdate();
        }
    }

    private f_2<Long> getOrderIdObservable() {
        OrderManager orderManager = OrderManager.getInstance();
        long lastOrderId = orderManager.getLastOrderId();

        // Use the stored id without loading when there is no id (-1), no created order, no active
        // order, or the order is already loaded.
        if (lastOrderId == -1 || !orderManager.hasCreatedOrder() || !isOrderActive() || orderManager.isOrderLoaded()) {
            return f_2.Q(lastOrderId);
        } else {
            return orderManager.loadOrder(lastOrderId).A();
        }
    }

    private void setupLayoutListeners() {
        // Set even when a required view is null and no listener is added.
        isCrewSelectionShown = true;

        if (mapView != null && orderControlView != null && orderContentView != null) {
            // Listener для измерения высоты sheetContainer
            ViewTreeObserver observer = sheetContainer.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removing the listener first makes it one-shot. Each call to
                        // setupLayoutListeners adds a fresh pair, which is why it is called again
                        // whenever the crew state changes.
                        sheetContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // A zero height means the container has not been laid out yet. Measuring
                        // it unconstrained gives its natural height, so the padding check below
                        // can still pass.
                        if (sheetContainer.getMeasuredHeight() == 0) {
                            sheetContainer.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                        }

                        lastPanelHeight = sheetContainer.getMeasuredHeight();
                        // Both listeners check both heights, so whichever one fires second applies
                        // the padding. Padding is only changed while no interaction is in
                        // progress.
                        if (lastPanelHeight > 0 && bottomContentHeight > 0 && mapView != null) {
                            if (SelectCrewActivity.this.isInteractionIdle()) {
                                mapView.setBottomPadding(SelectCrewActivity.this.getBottomPadding());
                            }
                        }
                    }
                });
            }

            // Listener для измерения bottomContainer2
            observer = bottomContainer2.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        bottomContainer2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // A zero height leaves bottomContentHeight at its old value. The listener
                        // is already removed, so nothing retries until setupLayoutListeners runs
                        // again.
                        if (bottomContainer2.getMeasuredHeight() == 0) return;

                        bottomContentHeight = bottomContainer2.getMeasuredHeight();
                        if (lastPanelHeight > 0 && bottomContentHeight > 0 && mapView != null) {
                            if (isInteractionIdle()) {
                                mapView.setBottomPadding(getBottomPadding());
                            }
                        }
                    }
                });
            }
        }
    }

    private void setupContentHeightListener() {
        View contentView = findViewById(android.R.id.content);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The content view's full height is handed to the sheet once, after the first
                // layout.
                int diff = contentView.getHeight();
                if (orderContentView != null) {
                    orderContentView.setScreenHeight(diff);
                }
            }
        });
    }

    private PropertyAnimator.FinishCallback createRunnableAction(Runnable action)
    {
        // The action is deferred until the animation finishes.
        return () -> runAfterAnimation(action);
    }

    private void showOrderViews()
    {
        // Alpha is set to 0 before the views become visible, so the entry animation starts from
        // transparent rather than flashing.
        orderControlView.setAlpha(0);
        orderContentView.setVisibility(View.VISIBLE);
        orderControlView.setVisibility(View.VISIBLE);
        bottomContainer2.setVisibility(View.VISIBLE);
        animateOrderViewsIn();
    }

    private void showOrderPanel()
    {
        orderControlView.setAlpha(1);
        orderContentView.setAlpha(1);
        bringViewsToFront(bottomContainer2, orderControlView);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        orderControlView.setVisibility(View.VISIBLE);
        orderContentView.setVisibility(View.VISIBLE);

        isMenuAvailable = true;
        // Static, so the flag is shared by every instance of this activity.
        drawerUnlocked = false;

        // The status state is forced only when the user is not viewing details or editing.
        if (!(orderContentView.isDetailMode()) && !(orderContentView.isAnyEditActive())) {
            orderContentView.setAnimatingContainerState(BottomSheetState.STATUS);
        }
    }

    private void onMessagesLoaded(List list) throws Exception {
        NavigationSettings.getInstance().setMessagesLoaded(true);

        // The map shows unread messages only while the chat is hidden and a chat was requested.
        if (mapView != null && chatView != null && chatView.getDisplayState() == OrderAccelerationsView.DisplayState.HIDDEN && chatRequested) {
            mapView.showUnreadMessages();
            mapView.refreshMarkers();
        }
    }

    private void onCrewActivityResume()
    {
        isFirstCrewUpdate = false;
        hideOrderInfoViews();

        OrderManager orderManager = OrderManager.getInstance();

        // A pending crew is applied only when no crew list request is in progress.
        if (orderManager.getPendingCrew() != null && !isCrewListRequested) {
            orderManager.applyPendingCrew(orderManager.getPendingCrew());
            removeSelectedCrew();
        }

        if (!isCrewListRequested) {
            if (orderManager.isOrderAccepted() || activityMode != OrderMode.RESTORING_EXISTING_ORDER) {
                orderControlView.showUnavailable(hasPendingStateChange());
            } else {
                orderControlView.clearStatus();
            }
        }

        orderManager.saveCostCache();
        RequirementsManager.getInstance().reset();

        disposePrelimSubscription();
        updateCrewList();

        // Runs only on the transition into CREW_UNAVAILABLE, not while staying in it.
        if (previousState != OrderStatus.CREW_UNAVAILABLE && currentState == OrderStatus.CREW_UNAVAILABLE) {
            // On the first restore of an existing order, the selection animation is skipped and
            // its finish callback is called directly.
            if (initialRestore && activityMode == OrderMode.RESTORING_EXISTING_ORDER) {
                initialRestore = false;
                createAnimationCallback().onFinish();
            } else {
                if (orderContentView.isAcceptingCrew() && !CrewRepository.getInstance().hasCrews()) {
                    orderContentView.showNoCrewsMessage();
                }
                animateToSelection(buildAnimationParams(null), createAnimationCallback());
            }
        }

        // The requirements view is set up only in SELECTION with a pending crew.
        crewListView.setupRequirementsView(OrderManager.getInstance().getPendingCrew() != null
            && orderContentView.getAnimatingState() == BottomSheetState.SELECTION);
    }

    private void updateRequirementsBackground()
    {
        GradientDrawable drawable = (GradientDrawable) ResourcesCompat.getDrawable(getResources(),
            R.drawable.requirements_count_background, null);
        // The drawable lookup may return null; the badge background is then left unchanged.
        if (drawable != null) {
            drawable.setColor(ContextCompat.getColor(this, R.color.accent));
            crewCountText.setBackground(drawable);
            crewCountText.postInvalidate();
        }
    }

    private void applyOrderState(Order order) {
        // The acceleration state is reset once, for the first order applied after the flag is set.
        if (initialOrderPending) {
            initialOrderPending = false;
            accelerationDetector.resetState();
            orderControlView.resetAccelerationButton();
        }

        if (order != null && order.getState() != null) {
            switch (order.getState()) {
                case "new":
                    setCrewState(OrderStatus.NEW);
                    isCreatingOrder = false;
                    dispatchOrderState();
                    break;

                case "calc_completed":
                    // Guarded states are dispatched only on entry. The unguarded ones are
                    // dispatched on every update, even when the state repeats.
                    if (currentState != OrderStatus.ORDER_CALCULATION_COMPLETED) {
                        setCrewState(OrderStatus.ORDER_CALCULATION_COMPLETED);
                        dispatchOrderState();
                    }
                    break;

                case "waiting_confirm":
                    setCrewState(OrderStatus.CREW_AVAILABLE);
                    dispatchOrderState();
                    break;

                case "crew_assigned":
                    setCrewState(OrderStatus.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
                    dispatchOrderState();
                    break;

                case "in_queue":
                    setCrewState(OrderStatus.IN_QUEUE);
                    dispatchOrderState();
                    break;

                case "moving_to_source_address":
                    setCrewState(OrderStatus.MOVING_TO_SOURCE_ADDRESS);
                    dispatchOrderState();
                    break;

                case "pay_type_defined":
                    if (currentState != OrderStatus.PAY_TYPE_DEFINED) {
                        setCrewState(OrderStatus.PAY_TYPE_DEFINED);
                        dispatchOrderState();
                    }
                    break;

                case "waiting_hold":
                    setCrewState(OrderStatus.ORDER_STATE_WAITING_HOLD);
                    dispatchOrderState();
                    break;

                case "crew_at_place":
                    setCrewState(OrderStatus.CREW_ARRIVED_TO_DEPARTURE_ADDRESS);
                    dispatchOrderState();
                    break;

                case "client_inside":
                    setCrewState(OrderStatus.CREW_IS_ON_THE_WAY);
                    dispatchOrderState();
                    break;

                case "finished":
                    if (currentState != OrderStatus.TRIP_COMPLETED) {
                        setCrewState(OrderStatus.TRIP_COMPLETED);
                        dispatchOrderState();
                    }
                    break;

                case "aborted":
                    if (currentState != OrderStatus.ORDER_ABORTED) {
                        setCrewState(OrderStatus.ORDER_ABORTED);
                        dispatchOrderState();
                    }
                    break;

                case "driver_refused":
                    setCrewState(OrderStatus.CREW_UNAVAILABLE);
                    dispatchOrderState();
                    break;

                // Unknown server states leave the current state unchanged, and it is still logged
                // below.
                default:
                    break;
            }

            currentState.name();
            AppLogger.getInstance().logDebug(getClass(), currentState.name());
        }
    }

    private boolean isOrderActive() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            // An order is active only while its state is one of Order's assigned states.
            return Order.getAssignedStates().contains(order.getState());
        } else {
            return false;
        }
    }

    private PropertyAnimator.FinishCallback createCrewAction(Runnable action)
    {
        return () -> setActionButtonListener(action);
    }

    private void expandOrderContent() {
        orderContentView.setAnimatingContainerState(BottomSheetState.EXPANDED);
        // The constraint layout is updated after the sheet state, so it uses the new state.
        updateConstraintLayout();
    }

    private void collapseOrderContent() {
        orderContentView.setAnimatingContainerState(BottomSheetState.COLLAPSED);
        updateConstraintLayout();
    }
}
