package ru.zenrenix.taxophone.view.activities;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import com.google.android.material.snackbar.Snackbar;
import g.c.w.b;
import java.util.Queue;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.domain.analytics.Analytics;
import ru.zenrenix.taxophone.domain.config.AppConfig;
import ru.zenrenix.taxophone.crews.cache.CrewRepository;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.domain.navigation.NavigationSettings;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.domain.push.PushProvider;
import ru.zenrenix.taxophone.fragments.dialogs.CardAuthDialog;
import ru.zenrenix.taxophone.fragments.dialogs.ChoiceDialog;
import ru.zenrenix.taxophone.fragments.dialogs.ConfirmDialog;
import ru.zenrenix.taxophone.fragments.dialogs.CrewDialog;
import ru.zenrenix.taxophone.fragments.dialogs.DialogView;
import ru.zenrenix.taxophone.fragments.dialogs.InfoDialog;
import ru.zenrenix.taxophone.fragments.dialogs.InputDialog;
import ru.zenrenix.taxophone.fragments.dialogs.LaunchTypeDialog;
import ru.zenrenix.taxophone.fragments.dialogs.MessageDialog;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentAuthorization;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ContentDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.DragState;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.utils.animation_utils.sequence.steps.AnimationQueueRunner;
import ru.zenrenix.taxophone.utils.animation_utils.steps.AnimationStep;
import ru.zenrenix.taxophone.view.view.OrderAccelerationsView;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.mapping.factory.MapFactory;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.MapChatView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewPagerView;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewSwipePagerView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportListener;
import ru.zenrenix.taxophone.view.view.mapmodel.BottomSheetState;
import ru.zenrenix.taxophone.view.view.mapmodel.MarkersDisplayType;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderStatus;

public class SelectCrewActivity extends BaseActivity implements SelectCrewSwipePagerView.SwipeListener,
        OrderContentView.OrderContentListener, BaseMapView.MapListener, MapViewTouchableLayer.MapTouchListener,
        OrderControlView.OrderControlListener, OrderAccelerationsView.AccelerationCompletedListener,
        SelectCrewPagerView.ViewCloseListener, SelectCrewPagerView.PagerListener, CardAuthDialog.Listener,
        LaunchTypeDialog.Listener, ConfirmDialog.Listener, DialogView.Listener,
        ChoiceDialog.Listener, InputDialog.Listener, ChatView.ChatViewListener,
        MapChatView.MapChatListener, SpecialTransportListener {

    private static boolean shouldOpenChat;
    private PinView pinView;
    private View locationButtonsView;
    private boolean isOrderRestored;
    private boolean suppressPaymentNotices;
    private boolean paymentTypeChangedShown;
    private Snackbar holdSuccessSnackbar;
    private boolean cardAuthShown;
    private Snackbar paymentTypeChangedSnackbar;
    private InfoDialog infoDialog;
    private b subscription;
    private CrewDialog crewDialog;
    private boolean isMapReady;
    private boolean stateUpdatesPaused;
    private OrderStatus currentState;
    private MarkersDisplayType markersDisplayType;
    private boolean isExpanded;
    private Handler mainHandler;
    private ViewGroup rootLayout;
    private Runnable pendingAction;
    private InterceptableFrameLayout sheetContainer;
    private ViewGroup bottomBlock;
    private boolean isChatOpened;
    private OrderContentView orderContentView;
    private SelectCrewSwipePagerView swipePagerView;
    private OrderControlView orderControlView;
    private OrderAccelerationsView accelerationsView;
    private SelectCrewPagerView pagerView;
    private ChatView chatView;
    private MapChatView mapChatView;
    private BaseMapView mapView;
    private MapViewTouchableLayer mapTouchLayer;
    private boolean isAnimating;
    private View overlayView;
    private ContentDragAnimator dragAnimator;
    private View headerView;
    private ComplexAnimatorController animatorController;
    private AnimationQueueRunner animationQueueRunner;
    private Vibrator vibrator;
    private Button actionButton;
    private float touchStartY;
    private final g.c.w.a disposables = new g.c.w.a();
    private boolean isSheetAnimating = false;
    private boolean canUpdateState = true;

    /**
     * Alphas are reset to 1 so these views are opaque the next time they are made visible after a
     * fade.
     */
    private void hideOrderContent() {
        orderContentView.setVisibility(View.GONE);
        bottomBlock.setVisibility(View.GONE);
        orderControlView.setAlpha(1.0f);
        orderContentView.setAlpha(1.0f);
    }

    /**
     * Opens the chat only when a request exists (the static flag or a chat push), chat is enabled
     * for the order, the order is active and the chat is not already visible.
     */
    private void checkChatVisibility() {
        if ((shouldOpenChat || PushProvider.getInstance().hasChatNotification())
                && OrderManager.getInstance().isChatVisible()) {
            ChatView chat = chatView;
            if (chat != null
                    && chat.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE
                    && isOrderActive()) {
                // The chat notification is cleared before opening so it is not acted on again by a
                // later check.
                PushProvider.getInstance().setChatNotification(null);
                openChat();
                return;
            }
        }
        // Reached whenever the open conditions fail, so a request that arrives while the chat is
        // already visible ends up closing it.
        ChatView chat = chatView;
        if (chat != null && chat.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
            closeChat();
        }
    }

    /**
     * Indefinite bar: it stays until dismissed, and the device vibrates to draw attention.
     */
    private void showPaymentTypeChangedSnackbar() {
        dismissHoldDialog();
        paymentTypeChangedSnackbar = Snackbar.make(rootLayout,
                R.string.select_crew_status_view_payment_type_changed_msg, Snackbar.LENGTH_INDEFINITE);
        paymentTypeChangedSnackbar.setAction(R.string.app_error_dialog_btn,
                view -> onPaymentTypeChangedSnackbarAction(view));
        View snackView = paymentTypeChangedSnackbar.getView();
        TextView messageView = (TextView) snackView.findViewById(R.id.snackbar_text);
        // Lets long messages wrap up to seven lines.
        messageView.setMaxLines(7);
        snackView.setBackgroundColor(ContextCompat.getColor(this, R.color.hold_fail_snack_bar_background_color));
        messageView.setTextColor(ContextCompat.getColor(this, R.color.white));
        paymentTypeChangedSnackbar.d0(ContextCompat.getColor(this, R.color.white));
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) snackView.getLayoutParams();
        // 48 is Gravity.TOP, so the bar is placed at the top of the screen instead of the bottom.
        layoutParams.gravity = 48;
        snackView.setLayoutParams(layoutParams);
        paymentTypeChangedSnackbar.show();
        vibrateShort();
    }

    /**
     * Dismisses the hold dialog and both snackbars; null checks cover bars that were never
     * created.
     */
    private void dismissSnackbars() {
        dismissHoldDialog();
        if (!disposables.h()) {
            disposables.k();
        }
        Snackbar holdSnackbar = holdSuccessSnackbar;
        if (holdSnackbar != null) {
            holdSnackbar.dismiss();
        }
        Snackbar paymentSnackbar = paymentTypeChangedSnackbar;
        if (paymentSnackbar != null) {
            paymentSnackbar.dismiss();
        }
    }

    private void createChatView() {
        chatView = new ChatView(this);
        chatView.setWorkMode(ChatView.WorkMode.STATE);
        chatView.setListener(this);
    }

    private void hideOverlayView() {
        overlayView.setVisibility(View.GONE);
    }

    /**
     * Cost is refreshed only if the content view is still waiting for it; a late result after that
     * is dropped.
     */
    private void onPreliminaryInfoLoaded(OrderPreliminaryInfo info) throws Exception {
        OrderContentView contentView = orderContentView;
        if (contentView != null && contentView.isWaitingForCost()) {
            orderContentView.setCostLoading(false);
            orderContentView.refreshCost();
        }
    }

    /**
     * The container state is set to EXPANDED before the pager is attached and notified.
     */
    private void showPagerView() {
        orderContentView.setAnimatingContainerState(BottomSheetState.EXPANDED);
        attachView(sheetContainer, pagerView);
        onPagerAttached();
    }

    /**
     * Order of checks sets priority: a payment type change wins over card auth, which wins over
     * hold success. Nothing is checked without a current order that has a state.
     */
    private void checkPaymentOptions() {
        final OrderManager orderManager = OrderManager.getInstance();
        final Order order = orderManager.getCurrentOrder();
        if (order != null && order.getState() != null) {
            final PaymentOptions paymentOptions = PaymentManager.getInstance().getOptions();
            // With suppressPaymentNotices set, a changed payment type is not reported here and
            // control falls to the card auth branch.
            if (!suppressPaymentNotices && paymentOptions.isPaymentTypeChanged()) {
                // The shown flags make each of these two notices appear at most once per activity
                // instance, and never for aborted orders or orders at the payment stage.
                if (!paymentTypeChangedShown && !order.isAborted() && !order.isPaymentStage()) {
                    paymentTypeChangedShown = true;
                    showPaymentTypeChangedSnackbar();
                }
            } else if (paymentOptions.isCardAuthRequired()) {
                if (!cardAuthShown && !order.isAborted() && !order.isPaymentStage()) {
                    cardAuthShown = true;
                    showCardAuthRequest();
                }
            } else if (!suppressPaymentNotices && paymentOptions.isHoldSucceeded()
                    && !order.isAborted() && !orderManager.isOrderCached()) {
                orderManager.saveCurrentOrderId();
                showHoldSuccessSnackbar();
            }
        }
    }

    private void runAccelerateAnimation(DragState params, PropertyAnimator.FinishCallback callback) {
        Queue<AnimationStep> fadeOverlay = animatorController.buildAlphaFade(
                params, false, () -> hideTouchOverlay()
        );
        Queue<AnimationStep> collapseAnim = animatorController.createAnimations(
                params,
                ComplexAnimatorController.Animation.ACCELERATE_COLLAPSE,
                () -> showOrderViews(),
                () -> hideSearchView()
        );
        animationQueueRunner.start(collapseAnim, fadeOverlay, callback);
    }

    private void setupLocationButton() {
        View button = locationButtonsView.findViewById(R.id.current_location_button_clickable);
        button.setOnClickListener(view -> onMapButtonClick(view));
        Drawable tintedIcon = BitmapUtils.getTintedDrawable(
                R.drawable.icon_pointer_active, R.color.map_buttons_color
        );
        ((ImageView) findViewById(R.id.current_location_button_image)).setImageDrawable(tintedIcon);
    }

    /**
     * Does nothing if the chat view was never created.
     */
    private void showChatView() {
        ChatView chat = chatView;
        if (chat != null) {
            chat.setVisibility(View.VISIBLE);
            chatView.setDisplayState(OrderAccelerationsView.DisplayState.VISIBLE);
            chatView.setCrewInfo(OrderManager.getInstance().getSelectedCrew());
            chatView.onShown();
        }
    }

    /**
     * With auto-pay on and the current order's id saved as a route, the order is cleared and its
     * id stored; otherwise crew selection is shown.
     */
    private void updateOrderState(final OrderManager orderManager) {
        orderControlView.clearStatus();
        orderContentView.getItemHeightForState();
        Order mainOrder = orderManager.getCurrentOrder();
        if (orderManager.isAutoPayEnabled() && mainOrder != null
                && orderManager.isSavedRoute(String.valueOf(mainOrder.getId()))) {
            onOrderCleared();
            storeCurrentOrderId();
        } else {
            showCrewSelection();
        }
        // Re-enables state updates only after either path has finished.
        canUpdateState = true;
    }

    /**
     * Starts fully transparent so a following fade-in begins from zero alpha.
     */
    private void showOverlayView() {
        overlayView.setAlpha(0.0f);
        overlayView.setVisibility(View.VISIBLE);
    }

    /**
     * Any hold dialog is dismissed first so the bar is not shown alongside it.
     */
    private void showHoldSuccessSnackbar() {
        dismissHoldDialog();
        holdSuccessSnackbar = Snackbar.make(rootLayout, R.string.success_hold_dialog_msg, Snackbar.LENGTH_LONG);
        holdSuccessSnackbar.setAction(R.string.app_error_dialog_btn,
                view -> onHoldSuccessSnackbarAction(view));
        View snackView = holdSuccessSnackbar.getView();
        TextView messageView = (TextView) snackView.findViewById(R.id.snackbar_text);
        messageView.setMaxLines(7);
        snackView.setBackgroundColor(ContextCompat.getColor(this, R.color.hold_success_snack_bar_background_color));
        messageView.setTextColor(ContextCompat.getColor(this, R.color.white));
        holdSuccessSnackbar.d0(ContextCompat.getColor(this, R.color.white));
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) snackView.getLayoutParams();
        // 48 is Gravity.TOP, placing this bar at the top like the payment type bar.
        layoutParams.gravity = 48;
        snackView.setLayoutParams(layoutParams);
        holdSuccessSnackbar.show();
    }

    /**
     * When the bottom block is already GONE nothing runs and the callback is never invoked, so
     * callers must not depend on it in that case.
     */
    private void runCollapseBottomBlock(DragState params, PropertyAnimator.FinishCallback callback) {
        if (bottomBlock.getVisibility() != View.GONE) {
            Queue<AnimationStep> overlayQueue = animatorController.createQueue();
            Queue<AnimationStep> collapseAnim = animatorController.createAnimations(
                    params,
                    ComplexAnimatorController.Animation.COLLAPSE_BOTTOM_BLOCK
            );
            // The runner takes an animation queue and an overlay queue; an empty overlay queue is
            // passed because there is no overlay fade here.
            animationQueueRunner.start(collapseAnim, overlayQueue, callback);
        }
    }

    private void createMapChatView() {
        mapChatView = new MapChatView(this);
        mapChatView.setListener(this);
    }

    /**
     * Callback may be null.
     */
    private void onCollapseFinished(PropertyAnimator.FinishCallback callback) {
        collapseChat();
        if (callback != null) {
            callback.onFinished();
        }
    }

    /**
     * Logs the error and stops the loading indicator; the cost is not refreshed.
     */
    private void onPreliminaryInfoError(Throwable error) throws Exception {
        AppLogger.getInstance().logCaughtError(error);
        OrderContentView contentView = orderContentView;
        if (contentView != null) {
            contentView.setCostLoading(false);
        }
    }

    /**
     * A null authorization, an empty or null type, or one that is not required does nothing. Types
     * other than the two below are ignored.
     */
    private void handlePaymentAuthorization(PaymentAuthorization authorization) {
        if (authorization == null) {
            return;
        }
        String authType = authorization.getType();
        if (authType != null && !TextUtils.isEmpty(authType) && authorization.isRequired()) {
            if (authType.equals("amount")) {
                CardAuthDialog dialog = new CardAuthDialog();
                dialog.setListener(this);
                // Not cancelable, so the card auth dialog can only be left through its listener.
                dialog.setCancelable(false);
                dialog.showDialog(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG", this);
            } else if (authType.equals("web_form") && authorization.getUrl() != null
                    && !TextUtils.isEmpty(authorization.getUrl())) {
                // The URL is stored in PaymentManager before PaymentAuthActivity is started.
                PaymentManager.getInstance().setAuthUrl(authorization.getUrl());
                PaymentAuthActivity.start(this);
            }
        }
    }

    /**
     * Uses the order's cancel message when present; a missing order or empty message falls back to
     * the default text.
     */
    private void showOrderCancelledWarning() {
        MessageDialog dialog = new MessageDialog();
        dialog.setTitle(getString(R.string.finish_order_cancelled_warning_title));
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        String message;
        if (currentOrder != null) {
            message = currentOrder.getCancelMessage();
        } else {
            message = "";
        }
        dialog.setMessage(TextUtils.isEmpty(message)
                ? getString(R.string.finish_order_cancelled_warning_msg) : message);
        dialog.setSingleButtonText(getString(R.string.app_ok));
        dialog.setSingleButtonListener(this::onCancelOrderConfirmed);
        dialog.showDialog(getSupportFragmentManager(), null, this);
    }

    private void runAnimateCollapseOrder(DragState params, PropertyAnimator.FinishCallback callback) {
        // The overlay fades out only when no edit is active and detail mode is off; otherwise an
        // empty queue keeps the runner's two-queue call shape.
        Queue<AnimationStep> fadeOverlay = !orderContentView.isAnyEditActive()
                && !orderContentView.isDetailMode()
                ? animatorController.buildAlphaFade(params, false, () -> hideWaitingView())
                : animatorController.createQueue();
        Queue<AnimationStep> collapseAnim = animatorController.createAnimations(
                params,
                ComplexAnimatorController.Animation.ACCELERATE_COLLAPSE,
                () -> showOrderViews2(),
                () -> collapseSearchView()
        );
        animationQueueRunner.start(collapseAnim, fadeOverlay, callback);
    }

    private void createPagerView() {
        pagerView = new SelectCrewPagerView(this);
        pagerView.setViewCloseListener(this);
        pagerView.setListener(this);
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one. Each call replaces mainHandler and pendingAction, leaving an earlier posted update
     * unreachable through these fields.
     */
    private void scheduleStateUpdate() {
        final OrderManager orderManager = OrderManager.getInstance();
        mainHandler = new Handler();
        pendingAction = () -> updateOrderState(orderManager);
        // The state update runs 2000 ms (2 s) after scheduling.
        mainHandler.postDelayed(pendingAction, 2000L);
    }

    /**
     * The toast appears only while the activity is resumed, but the failure is always recorded,
     * with id 0 when there is no current order.
     */
    private void onPaymentError(Throwable error) {
        AppLogger.getInstance().logCaughtError(error);
        if (isActivityResumed()) {
            Toast.makeText(this, R.string.activity_finish_order_payment_error, Toast.LENGTH_LONG).show();
        }
        Order order = OrderManager.getInstance().getCurrentOrder();
        PaymentManager.getInstance().markPaymentFailed(order != null ? order.getId() : 0L);
    }

    /**
     * A positive cancel cost goes through the penalty dialog first; zero or a negative value
     * cancels directly, with a reason step only when cancel reasons are enabled.
     */
    private void onCancelCostReceived(double cancelCost) {
        if (cancelCost > 0.0) {
            showCrewDialog(getCancelledState());
        } else if (AppConfig.getInstance().isCancelReasonEnabled()) {
            updateCancelState(getCancelledState());
        } else {
            confirmCancellation(getCancelledState());
        }
    }

    /**
     * No-op when the content is already collapsed, and the callback is not invoked then.
     */
    private void collapseOrderContent(PropertyAnimator.FinishCallback callback) {
        if (orderContentView.getAnimatingState() != BottomSheetState.COLLAPSED) {
            // The action button is hidden and map gestures are disabled so the user cannot
            // interact while the sheet collapses.
            actionButton.setVisibility(View.GONE);
            mapTouchLayer.setMapUserInteractionEnabled(false);
            Queue<AnimationStep> overlayQueue = animatorController.buildAlphaFade(
                    buildAnimationParams(null), false, () -> hideOverlayView()
            );
            Queue<AnimationStep> collapseQueue = animatorController.createAnimations(
                    buildAnimationParams(null),
                    ComplexAnimatorController.Animation.COLLAPSE
            );
            // Chat collapse and the caller's callback run only after both queues finish.
            animationQueueRunner.start(collapseQueue, overlayQueue, () -> onCollapseFinished(callback));
        }
    }

    /**
     * The crew state is set before dispatch so handleCurrentState reads the new value.
     */
    private void applyState(OrderStatus status) {
        setCrewState(status);
        handleCurrentState();
        OrderControlView controlView = orderControlView;
        if (controlView != null) {
            controlView.updateStatus();
        }
    }

    /**
     * Ignored while the chat is visible. The activity finishes after starting OrdersActivity, so
     * it is not left on the back stack.
     */
    private void onOrdersButtonClick(View view) {
        if (chatView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE) {
            notifyPrimaryHistoryListener();
            OrdersActivity.start(this);
            finish();
        }
    }

    private void onInfoTextReceived(String text) throws Exception {
        OrderContentView contentView = orderContentView;
        if (contentView != null) {
            contentView.setInfoText(text);
        }
    }

    private void refreshControls() {
        orderControlView.refreshButtons();
        showAvailableCrewsList();
    }

    private void showMap() throws Exception {
        BaseMapView map = mapView;
        if (map != null) {
            map.setMapVisible(true);
        }
    }

    /**
     * Entry point for reacting to currentState. While stateUpdatesPaused is set nothing runs,
     * including the payment checks.
     */
    private void handleCurrentState() {
        if (stateUpdatesPaused) {
            return;
        }
        // Payment notices are checked before the state dispatch on every call, so they can appear
        // whatever state the order is in.
        checkPaymentOptions();
        OrderStatus state = currentState;
        if (state != null) {
            if (state.equals(OrderStatus.ORDER_STATE_WAITING_HOLD)) {
                refreshOrderControl();
            } else if (currentState.equals(OrderStatus.AUTO_SEARCH)) {
                onAutoSearch();
            } else if (currentState.equals(OrderStatus.AUTO_SEARCH_FOR_EXISTING_ORDER)) {
                onAutoSearchForExistingOrder();
            } else if (currentState.equals(OrderStatus.NEW)) {
                // The pending order is cleared before the UI reset so the reset sees no pending
                // order.
                OrderManager.getInstance().setPendingOrder(null);
                resetOrderUiWhenIdle();
            } else if (currentState.equals(OrderStatus.AUTO_SEARCH_CANCELED)) {
                onCrewNotFound();
            } else if (currentState.equals(OrderStatus.CHECKING_CREW_AVAILABILITY_CANCELED)) {
                onOrderTimeout();
            } else if (currentState.equals(OrderStatus.CREW_UNAVAILABLE)) {
                onCrewActivityResume();
            } else if (currentState.equals(OrderStatus.CREW_AVAILABLE)) {
                resetOrderState();
            } else {
                // States in this branch are routed through openOrderHistoryOrCallback with a
                // state-specific callback; the nested checks below handle their own states and
                // return without it.
                OrdersHistoryActivity.Callback callback;
                if (currentState.equals(OrderStatus.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)) {
                    callback = () -> refreshScreenState();
                } else if (currentState.equals(OrderStatus.MOVING_TO_SOURCE_ADDRESS)) {
                    callback = () -> onMovingToSource();
                } else if (currentState.equals(OrderStatus.CREW_AVAILABLE_AND_ASSIGNED)) {
                    callback = () -> handleOrderReset();
                } else if (currentState.equals(OrderStatus.CREW_ARRIVED_TO_DEPARTURE_ADDRESS)) {
                    callback = () -> resumeCrewState();
                } else {
                    // CREW_IS_ON_THE_WAY skips these checks and falls through to the
                    // onOrderUpdated callback. A state that matches none of these checks,
                    // including the final one, does nothing.
                    if (!currentState.equals(OrderStatus.CREW_IS_ON_THE_WAY)) {
                        if (currentState.equals(OrderStatus.ORDER_CALCULATION_COMPLETED)) {
                            resetOrderAndRestart();
                            return;
                        }
                        if (currentState.equals(OrderStatus.PAY_TYPE_DEFINED)) {
                            cancelOrderFlow();
                            return;
                        }
                        if (currentState.equals(OrderStatus.TRIP_COMPLETED)) {
                            finishOrderFlow();
                            return;
                        }
                        if (currentState.equals(OrderStatus.ORDER_ABORTED)) {
                            onOrderAborted();
                            return;
                        }
                        if (currentState.equals(OrderStatus.ORDER_CANCELED)) {
                            onOrderFailed();
                            return;
                        }
                        if (currentState.equals(OrderStatus.RESTORE_EXISTING_ORDER)) {
                            refreshCrewViews();
                            return;
                        }
                        if (currentState.equals(OrderStatus.IN_QUEUE)) {
                            refreshOrderState();
                        }
                        return;
                    }
                    callback = () -> onOrderUpdated();
                }
                openOrderHistoryOrCallback(callback);
            }
        }
    }

    private void showUpdateOrderError() {
        MessageDialog dialog = new MessageDialog();
        dialog.setTitle(getString(R.string.dialog_alert_title));
        dialog.setMessage(getString(R.string.update_order_error_message));
        dialog.setPositiveButtonText(getString(R.string.app_ok));
        dialog.setPositiveButtonListener(dialog::dismiss);
        dialog.showDialog(getSupportFragmentManager(), null, this);
    }

    /**
     * Selection is allowed only when route and crew call are both disabled and there is no crew to
     * contact: with an order, no crew phone; without one, no named crew.
     */
    private boolean isCrewSelectionAllowed() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            Crew crew = order.getCrew();
            boolean routeEnabled = CrewRepository.getInstance().isRouteEnabled();
            boolean crewCallEnabled = CrewRepository.getInstance().isCrewCallEnabled();
            boolean hasPhone = crew != null && !TextUtils.isEmpty(crew.getPhone());
            return !routeEnabled && !crewCallEnabled && !hasPhone;
        }
        boolean routeEnabled = CrewRepository.getInstance().isRouteEnabled();
        boolean crewCallEnabled = CrewRepository.getInstance().isCrewCallEnabled();
        boolean hasNamedCrew = CrewRepository.getInstance().hasNamedCrew();
        return !routeEnabled && !crewCallEnabled && !hasNamedCrew;
    }

    /**
     * Does nothing if the pin view was never created.
     */
    private void resetPinView() {
        PinView pin = pinView;
        if (pin != null) {
            pin.setDisplayType(PinView.DisplayType.UPDATE_ORDER);
            pinView.setActive(false);
            pinView.setVisibility(View.GONE);
        }
    }

    /**
     * Called when the sheet returns to the selection state: crews are shown only if some are
     * available, otherwise crew views are hidden and buttons refreshed.
     */
    private void resetOrderContentState(PropertyAnimator.FinishCallback callback) {
        orderContentView.clearEditState();
        orderContentView.setAnimatingContainerState(BottomSheetState.SELECTION);
        if (OrderManager.getInstance().hasCrewsAvailable()) {
            orderContentView.showCrewSwipeOnly();
        } else {
            swipePagerView.setCrewsVisible(false);
            orderContentView.hideCrewViews();
            orderContentView.updateButtons();
        }
        // Animation flag and map interaction are restored before the callback so the callback sees
        // an idle, touchable map.
        isSheetAnimating = false;
        mapTouchLayer.setMapUserInteractionEnabled(true);
        if (callback != null) {
            callback.onFinished();
        }
    }

    /**
     * Logs the last acceleration value under the on_accelerate event.
     */
    private void reportAcceleration() {
        Bundle bundle = new Bundle();
        bundle.putDouble("value", accelerationsView.getLastAccelerationValue());
        Analytics.getInstance().logEvent("on_accelerate", bundle);
    }

    /**
     * The dialog and its listener are created once, so the pendingState captured on the first call
     * is the one applied on every later confirm.
     */
    private void showCrewDialog(final OrderStatus pendingState) {
        if (crewDialog == null) {
            crewDialog = new CrewDialog();
            crewDialog.setListener(new CrewDialog.Listener() {
                @Override
                public void onConfirm() {
                    if (AppConfig.getInstance().isCancelReasonEnabled()) {
                        SelectCrewActivity.this.updateCancelState(pendingState);
                    } else {
                        SelectCrewActivity.this.applyState(pendingState);
                    }
                }

                @Override
                public void onDismiss() {
                }
            });
        }
        crewDialog.setCancellationInfo(AppConfig.getInstance().getCancellationInfo());
        // Guards against showing the fragment twice and logging the penalty event more than once
        // per display.
        if (!crewDialog.isShowing() && !crewDialog.isAdded()) {
            crewDialog.showDialog(getSupportFragmentManager(), null, this);
            sendPenaltyDialogShowEvent();
        }
    }

    /**
     * The factory may return null; then the map is not added and the touch layer gets no listener.
     */
    private void setupMap() {
        BaseMapView createdMap = new MapFactory().createMapView(this, this);
        mapView = createdMap;
        if (createdMap != null) {
            addToContainer(R.id.select_crew_activity_map_container, createdMap);
            mapTouchLayer.setListener(this);
            mapTouchLayer.setMapUserInteractionEnabled(true);
            boolean longPressEnabled = NavigationSettings.getInstance().isLongPressEnabled();
            mapTouchLayer.setLongPressable(longPressEnabled);
            mapView.setShouldUseCoordinatesCorrection(true);
            if (isInteractionIdle()) {
                int contentHeight = getContentHeight();
                // A content height below 100 is treated as not yet measured. For example, 0 before
                // layout gives the default padding, while 480 gives 480.
                int bottomPadding = contentHeight < 100 ? getDefaultBottomPadding() : contentHeight;
                mapView.setBottomPadding(bottomPadding);
            }
        }
    }
}
