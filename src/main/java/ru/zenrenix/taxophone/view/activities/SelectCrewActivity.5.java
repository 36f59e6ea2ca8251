package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.material.tabs.TabLayout;

import g.c.f_2;
import g.c.w.b;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.fragments.dialogs.CardAuthDialog;
import ru.zenrenix.taxophone.fragments.dialogs.CrewRequestDialog;
import ru.zenrenix.taxophone.fragments.dialogs.DialogView;
import ru.zenrenix.taxophone.fragments.dialogs.LaunchTypeDialog;
import ru.zenrenix.taxophone.fragments.dialogs.OrderCancelDialog;
import ru.zenrenix.taxophone.fragments.dialogs.OrderStateDialog;
import ru.zenrenix.taxophone.fragments.dialogs.PreOrderDialog;
import ru.zenrenix.taxophone.managers.analytics.Analytics;
import ru.zenrenix.taxophone.managers.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.managers.crew_types.CrewTypeManager;
import ru.zenrenix.taxophone.crews.cache.CrewRepository;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.managers.orders.api.errors.CallRequestException;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.managers.requirements.RequirementsManager;
import ru.zenrenix.taxophone.managers.time.ServerClock;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.ClipboardHelper;
import ru.zenrenix.taxophone.utils.animation_utils.ContentDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimationHelper;
import ru.zenrenix.taxophone.view.activities.order_mode.OrderMode;
import ru.zenrenix.taxophone.view.view.OrderAccelerationsView;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.TouchGestureDetector;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.mapmodel.BottomSheetState;
import ru.zenrenix.taxophone.view.view.mapmodel.MarkersDisplayType;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderProcessStage;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderStatus;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewListView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewPagerView;
import ru.zenrenix.taxophone.view.view.select_crew.MapChatView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportListener;

public class SelectCrewActivity extends BaseMapActivity implements
        CrewListView.CrewListListener,
        OrderContentView.OrderContentListener,
        BaseMapView.MapListener,
        MapViewTouchableLayer.MapTouchListener,
        OrderControlView.OrderControlListener,
        OrderAccelerationsView.AccelerationCompletedListener,
        CrewPagerView.CrewPagerListener,
        CrewPagerView.PagerSelectionListener,
        CardAuthDialog.CardAuthListener,
        LaunchTypeDialog.LaunchTypeListener,
        PreOrderDialog.Listener,
        DialogView.DialogViewListener,
        OrderCancelDialog.OrderCancelListener,
        CrewRequestDialog.CrewRequestListener,
        ChatView.ChatViewListener,
        MapChatView.MapChatListener,
        SpecialTransportListener {

    /**
     * These static fields are set by the static start methods before startActivity, so the new
     * instance can read them.
     */
    private static boolean isNotification;
    /**
     * The callbacks are held weakly, so a finished caller is not kept alive by this class.
     */
    private static WeakReference<OrdersHistoryActivity.Callback> mHistoryListener;
    private static WeakReference<OrdersHistoryActivity.Callback> sPending;
    private PinView pinView;
    private View centerMarkerView;
    private TabLayout tabLayout;
    private ViewGroup contentRootLayout;
    private View departureInfoView;
    private boolean isOrderCreated;
    private TextView etaText;
    private TextView priceText;
    private TextView distanceText;
    private OrderMode orderMode;
    /**
     * These are the bottom container's layout params, saved in prepareChatMode before it is
     * stretched to full size.
     */
    private ViewGroup.LayoutParams params;
    private boolean isSwipeEnabled;
    private boolean isChatVisible;
    private boolean isMapInitialized;
    private OrderStateDialog crewListener;
    /**
     * pollDisposable guards loadCrews, and pollingSubscription guards refreshOrderSubscriptions.
     */
    private b pollDisposable;
    private b pollingSubscription;
    private OrderStatus stateBefore;
    private OrderStatus currentState;
    private MarkersDisplayType markersDisplayType;
    private boolean isAddressSelecting;
    private boolean initialOrderPending;
    private ViewGroup constraintContainer;
    private ViewGroup bottomContainer;
    private Handler startTime;
    private InterceptableFrameLayout sheetContainer;
    private Runnable interpolatorRunnable;
    private ViewGroup bottomContainer2;
    private boolean isBackPressed;
    private OrderContentView orderContentView;
    private CrewListView crewListView;
    private OrderControlView orderControlView;
    private OrderAccelerationsView accelerationsView;
    private String currentOrderState;
    private ChatView chatView;
    /**
     * This holds the last gesture direction reported by the touch detector.
     */
    private TouchGestureDetector.GestureDirection interceptListener;
    private BaseMapView mapView;
    private TouchGestureDetector touchDispatcher;
    private MapViewTouchableLayer mapTouchLayer;
    private boolean isAlreadyFixed;
    private View overlayView;
    private ContentDragAnimator bottomSheetAnimator;
    private View actionButtonContainer;
    private TextView crewCountText;
    private Button actionButton;
    /**
     * These two containers hold the subscriptions, so their lifetime follows the container each
     * was added to.
     */
    private final g.c.w.a disposables = new g.c.w.a();
    private final g.c.w.a chatDisposables = new g.c.w.a();

    /**
     * A null orderMode leaves the placeholder unchanged. In both creating modes the draft is read
     * without a null check, and a pre-order takes precedence.
     */
    private void updatePlaceHolder() {
        OrderManager orderManager = OrderManager.getInstance();
        OrderDraft draft = orderManager.getDraft();
        Order currentOrder = orderManager.getCurrentOrder();
        if (orderMode == null) {
            return;
        }
        switch (orderMode) {
            case CREATING_NEW_ORDER:
                if (draft.isPreOrder()) {
                    orderContentView.setPlaceHolderType(OrderContentView.PlaceHoldersType.PRE_ORDER);
                } else {
                    orderContentView.setPlaceHolderType(OrderContentView.PlaceHoldersType.AUTO_SEARCH);
                }
                break;

            case CREATING_AUTO_SEARCH_ORDER:
                if (draft.isPreOrder()) {
                    orderContentView.setPlaceHolderType(OrderContentView.PlaceHoldersType.PRE_ORDER);

                } else {
                    orderContentView.setPlaceHolderType(OrderContentView.PlaceHoldersType.LIST_CHOICE);

                }
                break;
            // For a restored order, an assigned crew wins over pre-order, and pre-order wins over
            // the "new" state. Any other state leaves the placeholder as it was.
            case RESTORING_EXISTING_ORDER:
                if (currentOrder == null) {
                    return;
                }
                if (currentOrder.getCrew() != null) {
                    orderContentView.setPlaceHolderType(OrderContentView.PlaceHoldersType.ORDER_STATE);

                } else if (currentOrder.isPreOrder()) {
                    orderContentView.setPlaceHolderType(OrderContentView.PlaceHoldersType.PRE_ORDER);

                } else if (currentOrder.getState() != null && currentOrder.getState().equals("new")) {
                    orderContentView.setPlaceHolderType(OrderContentView.PlaceHoldersType.AUTO_SEARCH);

                }
                break;
        }
    }

    /**
     * The toast is shown only while the screen is visible to the user.
     */
    private void notifyCallRequestSent() throws Exception {
        if (isVisibleToUser()) {
            Toast.makeText(this, ru.zenrenix.taxophone.R.string.select_crew_activity_call_request_send, Toast.LENGTH_SHORT).show();
        }
    }

    private void resetPin() {
        pinView.reset();
    }

    private void onCancelFailed(Throwable throwable) {
        showUnableToCancelOrderDialog();
        AppLogger.getInstance().logCaughtError(throwable);
    }

    private void sendAutoSearchOpenEvent() {
        Analytics.getInstance().logEvent("on_auto_search_open", new Bundle());
    }

    /**
     * The panel is shown at most once per OrderManager penalty flag, and never while an order is
     * being created or chat is shown.
     */
    private void showPenaltyPanel() {
        if (isOrderCreated || isChatVisible || OrderManager.getInstance().isPenaltyShown()) {
            return;
        }
        etaText.setText(ru.zenrenix.taxophone.R.string.dialog_alert_title);
        priceText.setText(ru.zenrenix.taxophone.R.string.penalty_snackbar_msg);
        distanceText.setText(ru.zenrenix.taxophone.R.string.app_error_dialog_btn);
        // The action text reuses the order content click handler.
        distanceText.setOnClickListener(view -> onOrderContentClick(view));
        if (!isChatVisible) {
            isChatVisible = true;
            ViewAnimationHelper.setGoneAnimated(departureInfoView, true, null);
            ViewAnimationHelper.setGoneAnimated(etaText, true, null);
            ViewAnimationHelper.setGoneAnimated(priceText, true, null);
            ViewAnimationHelper.setGoneAnimated(distanceText, true, null);

            OrderManager.getInstance().markPenaltyShown();
            // The panel is hidden again after ten seconds
            startTime = new Handler();
            interpolatorRunnable = this::hideOrderInfoViews;
            startTime.postDelayed(interpolatorRunnable, 10000L);
        }
    }

    /**
     * orderMode must be non-null here, since equals is called on it. Any mode other than these
     * three returns before updateContent.
     */
    private void initOrderViews() {
        orderContentView.setListener(this);
        orderContentView.prepare();
        updatePlaceHolder();
        // The content view is attached before its order state is set, and updateContent runs last.
        attachView(sheetContainer, orderContentView);
        if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            prepareRestoredOrderViews();
            orderContentView.setOrderState(OrderProcessStage.UPDATING_CREATED_ORDER_STATE);
        } else if (orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            prepareNewOrderViews();
            orderContentView.setOrderState(OrderProcessStage.ORDER_AUTO_SEARCH);
        } else if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            prepareNewOrderViews();
            orderContentView.setOrderState(OrderProcessStage.SELECTING_AVAILABLE_CREW);
            // If the sheet is already expanded on entry, the overlay is shown at full opacity
            // right away instead of fading in.
            if (orderContentView.getAnimatingState().equals(BottomSheetState.EXPANDED)) {
                overlayView.setVisibility(View.VISIBLE);
                overlayView.setAlpha(1f);
            }
            sendScreenOpenEvent();
        } else {
            return;
        }
        orderContentView.updateContent();

    }

    /**
     * The detector only records the direction. Deciding what to do with it is left to the code
     * that reads interceptListener.
     */
    private void createTouchDetector() {
        touchDispatcher = new TouchGestureDetector(this) {
            @Override
            public void onGestureDirection(TouchGestureDetector.GestureDirection direction) {
                SelectCrewActivity.this.interceptListener = direction;
            }
        };
    }

    private void hideOverlay() {
        overlayView.setVisibility(View.GONE);
    }

    /**
     * wasUpdating clears the pending order only for a state change. Any update type other than a
     * state change or a crew change is treated as a crew choice.
     */
    private void handleOrderUpdate(boolean wasUpdating,
                                   OrderManager orderManager,
                                   OrderModel.Update update) throws Exception {
        if (update.type == OrderModel.ORDER_STATE_CHANGED) {
            if (wasUpdating) {
                orderManager.setPendingOrder(null);
            }
            isAddressSelecting = true;
            initialOrderPending = true;
            accelerationsView.refresh();
            accelerationsView.setListenOrderStateUpdate(true);
            orderContentView.onOrderStateUpdated();
            // The route-changed flag is cleared before the route is redrawn, so each change
            // redraws the route at most once.
            if (mapView != null && orderManager.isRouteChanged()) {
                orderManager.clearRouteChanged();
                mapView.updateRoute();
            }
        } else if (update.type == OrderModel.CREW_CHANGED) {
            // The requirements update runs in the message callback. The order model may be gone by
            // then, hence the null check.
            showUpdateMessage(update.param, () -> {
                OrderModel model = orderManager.getOrderModel();
                if (model != null) {
                    CrewType crewType = model.getCrewType();
                    RequirementsManager.getInstance().updateForCrewType(crewType);
                }
            });
        } else {
            applyCrewChoice();
        }
        // Every update type ends the same way: state dispatch, subscription refresh, and the
        // "updated now" flag set to false. handleOrderUpdateError sets that flag to true instead.
        dispatchOrderState();
        refreshOrderSubscriptions();
        orderContentView.setOrderUpdatedNow(false);
    }

    private void sendCallEvent() {
        Analytics.getInstance().logEvent("on_call", new Bundle());
    }

    /**
     * The dialog is created once and reused. Its state-change callback is bound when it is
     * created.
     */
    private void showOrderStateDialog(OrderStatus orderState) {
        if (crewListener == null) {
            crewListener = new OrderStateDialog();
            crewListener.setOnStateChanged(() -> onOrderStateChanged(orderState));
        }
        // Both checks are needed: isAdded covers a dialog fragment that is attached but not yet
        // showing, so it is never added twice.
        if (!crewListener.isShowing() && !crewListener.isAdded()) {
            crewListener.showDialog(getSupportFragmentManager(), null, this);
        }
    }

    private void initOrdersButton() {
        View ordersHelper = actionButtonContainer.findViewById(ru.zenrenix.taxophone.R.id.orders_clickable);
        ordersHelper.setOnClickListener(view -> onChatBackPressed(view));
        updateRequirementsBackground();
        Drawable drawable = BitmapUtils.getTintedDrawable(ru.zenrenix.taxophone.R.drawable.ic_orders,
                ru.zenrenix.taxophone.R.color.map_buttons_color);
        ImageView agentsImg = actionButtonContainer.findViewById(ru.zenrenix.taxophone.R.id.orders_img);
        agentsImg.setImageDrawable(drawable);
    }

    private void bindViews() {
        constraintContainer =
                findViewById(ru.zenrenix.taxophone.R.id.select_crew_activity_root_view);
        bottomContainer =
                findViewById(ru.zenrenix.taxophone.R.id.draggable_container);
        contentRootLayout =
                findViewById(ru.zenrenix.taxophone.R.id.select_crew_activity_map_container);
        mapTouchLayer = findViewById(ru.zenrenix.taxophone.R.id.select_crew_activity_map_touchable_layer);
        sheetContainer = findViewById(ru.zenrenix.taxophone.R.id.select_crew_activity_main_container);
        sheetContainer.setInterceptable(true);
        bottomContainer2 = findViewById(ru.zenrenix.taxophone.R.id.select_crew_activity_bottom_container);
        initCrewsChoice();
        pinView = findViewById(ru.zenrenix.taxophone.R.id.map_position_pin);
        centerMarkerView = findViewById(ru.zenrenix.taxophone.R.id.find_current_location_button);
        tabLayout = findViewById(ru.zenrenix.taxophone.R.id.indicator);
        actionButtonContainer = findViewById(ru.zenrenix.taxophone.R.id.orders_button);
        crewCountText = findViewById(ru.zenrenix.taxophone.R.id.orders_count);
        overlayView = findViewById(ru.zenrenix.taxophone.R.id.transparent_black_background);
        actionButton = findViewById(ru.zenrenix.taxophone.R.id.universal_action_button);
        actionButton.setText(ru.zenrenix.taxophone.R.string.fragment_referral_code_checked_button);
        orderContentView = new OrderContentView(this);
        crewListView = new CrewListView(this);
        orderControlView = new OrderControlView(this);
        departureInfoView = findViewById(ru.zenrenix.taxophone.R.id.penalty_background);
        etaText = findViewById(ru.zenrenix.taxophone.R.id.penalty_header);
        priceText = findViewById(ru.zenrenix.taxophone.R.id.penalty_msg);
        distanceText = findViewById(ru.zenrenix.taxophone.R.id.penalty_action);

    }

    /**
     * Only a CallRequestException copies text to the clipboard: the crew name if there is one,
     * otherwise the company phone. When both are empty, a toast is shown, and only while the
     * screen is visible. Every error is logged, including this one.
     */
    private void handleCrewError(Throwable throwable) throws Exception {
        if (throwable instanceof CallRequestException) {
            String text;
            if (!TextUtils.isEmpty(getCrewName())) {
                text = getCrewName();
                ClipboardHelper.copy(this, text);
            } else if (TextUtils.isEmpty(TaxiCompanyProvider.getInstance().getPhone())) {
                if (isVisibleToUser()) {
                    Toast.makeText(this, ru.zenrenix.taxophone.R.string.select_crew_no_phone_exits, Toast.LENGTH_SHORT).show();
                }
            } else {
                text = TaxiCompanyProvider.getInstance().getPhone();
                ClipboardHelper.copy(this, text);
            }
        }
        AppLogger.getInstance().logCaughtError(throwable);
    }

    private void showChatViewNow() {
        chatView.setVisibility(View.VISIBLE);
        chatView.setAlpha(1f);
    }

    /**
     * The control view is null-checked because a late result may arrive when the view is not set.
     */
    private void onCostCalculated(Double aDouble) throws Exception {
        OrderControlView controlView = orderControlView;
        if (controlView != null) {
            controlView.hideLoading();
        }
        handleCalculatedCost(aDouble);
    }

    private void sendCrewAssignedEvent() {
        Analytics.getInstance().logEvent("on_status_crew_assigned", new Bundle());
    }

    /**
     * sPending is left as it is, so a handler from an earlier startFromHistoryWithPending call is
     * still held.
     */
    public static void startFromHistory(Context context, OrdersHistoryActivity.Callback orderHandler) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        isNotification = false;
        mHistoryListener = new WeakReference<>(orderHandler);
        context.startActivity(intent);
    }

    /**
     * The listener is always set, but the list is placed in the bottom container only when
     * creating a new order.
     */
    private void setupCrewListView() {
        crewListView.setListener(this);
        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            showInContainer(ru.zenrenix.taxophone.R.id.select_crew_activity_bottom_container, crewListView);
        }

    }

    private void scheduleOrderCollapse() {
        runWhenReady(() -> animateOrderCollapse());
    }

    private void hideOverlayView() {
        overlayView.setVisibility(View.GONE);
    }

    /**
     * On failure, loading is stopped and the error is shown. Polling is then restarted through
     * refreshOrderSubscriptions.
     */
    private void handleOrderUpdateError(Throwable throwable) throws Exception {
        orderContentView.setLoading(false);
        accelerationsView.showError(throwable);
        orderContentView.setOrderUpdatedNow(true);
        applyCrewChoice();
        refreshOrderSubscriptions();
    }

    private void sendStatusAtPlaceEvent() {
        Analytics.getInstance().logEvent("on_status_crew_at_place", new Bundle());
    }

    public static void startFromHistoryWithPending(Context context,
                                                   OrdersHistoryActivity.Callback orderHandler,
                                                   OrdersHistoryActivity.Callback pendingHandler) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        isNotification = false;
        mHistoryListener = new WeakReference<>(orderHandler);
        sPending = new WeakReference<>(pendingHandler);
        context.startActivity(intent);
    }

    /**
     * In CREATING_NEW_ORDER mode the control view gets a listener but is not shown, because the
     * crew list fills the bottom container instead.
     */
    private void setupOrderControlView() {
        orderControlView.setListener(this);
        if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            showInContainer(ru.zenrenix.taxophone.R.id.select_crew_activity_bottom_container, orderControlView);
            // The crew state is set before updateOrderControl, so the control refresh sees the
            // mode's state.
            setCrewState(OrderStatus.RESTORE_EXISTING_ORDER);
            updateOrderControl();
            checkChatVisibility();
        } else if (orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            showInContainer(ru.zenrenix.taxophone.R.id.select_crew_activity_bottom_container, orderControlView);
            setCrewState(OrderStatus.AUTO_SEARCH);
            updateOrderControl();
            sendAutoSearchOpenEvent();
        }
    }

    private void scheduleApplyCrewChoice() {
        runWhenReady(() -> updateSelectedCrew());
    }

    /**
     * Alpha is reset to 1 so the next time these views are shown they are not still transparent
     * from a fade.
     */
    private void hideAllViews() {
        orderContentView.setVisibility(View.GONE);
        orderControlView.setVisibility(View.GONE);
        sheetContainer.setVisibility(View.GONE);
        orderControlView.setAlpha(1f);
        orderContentView.setAlpha(1f);
        chatView.setDisplayState(OrderAccelerationsView.DisplayState.VISIBLE);
    }

    private void handleOrderError(Throwable throwable) throws Exception {
        OrderControlView controlView = orderControlView;
        if (controlView != null) {
            controlView.hideLoading();
        }
        AppLogger.getInstance().logCaughtError(throwable);
    }

    private void sendStatusOnWayEvent() {
        Analytics.getInstance().logEvent("on_status_crew_on_the_way", new Bundle());
    }

    /**
     * Only isNotification is changed here. Handlers stored by an earlier history launch remain in
     * the static fields.
     */
    public static void startFromNotification(Context context) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        isNotification = true;
        context.startActivity(intent);
    }

    /**
     * Nothing is requested when payments are disabled or there is no current order.
     */
    private void checkPaymentState() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.getPaymentSettings().isEnabled()) {
            return;
        }
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        if (currentOrder == null) {
            return;
        }
        b subscription = paymentManager
                .getDeskPaymentWithCancel(currentOrder, true)
                .z(g.c.e0.a.b())
                .r(io.reactivex.android.b.a.a())
                .x(this::handlePaymentAuth, this::handlePaymentError);
        // This subscription goes into chatDisposables, while the other subscriptions in this class
        // go into disposables.
        chatDisposables.b(subscription);
    }

    private void scheduleRestoreState() {
        runWhenReady(() -> restoreAnimatedState());
    }

    private void enableDriverCallButton() throws Exception {
        orderControlView.enableCallButton();
    }

    private void showTextInfo() {
        ViewAnimUtils.stopAnimations(orderContentView.getTextInfoView());
        orderContentView.getTextInfoView().setVisibility(View.VISIBLE);
        orderContentView.getTextInfoView().setAlpha(1.0f);
    }

    private void sendDriverCallEvent() {
        Analytics.getInstance().logEvent("on_driver_call", new Bundle());
    }

    /**
     * pollDisposable works as a once-only guard. It is set when a subscription is made and is not
     * cleared here, so later calls return early. If no source is picked below, it stays null and a
     * later call can try again.
     */
    private void loadCrews() {
        if (pollDisposable != null) {
            return;
        }

        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        f_2<List> crewsObservable = null;
        CrewRepository crewRepository = CrewRepository.getInstance();

        // Order crews are used only when order mode is on, this is not a new order without a crew,
        // and a current order exists. Otherwise available crews are used. Outside order mode,
        // nothing is requested while the repository is already loading.
        if (crewRepository.isOrderModeEnabled()
                && !isNewOrderWithoutCrew()) {
            if (currentOrder != null) {
                crewsObservable = crewRepository.getOrderCrews();
            } else {
                crewsObservable = crewRepository.getAvailableCrews();
            }
        } else if (!crewRepository.isLoading()) {
            crewsObservable = crewRepository.getAvailableCrews();
        }

        if (crewsObservable != null) {
            b subscription = crewsObservable
                    .l0(g.c.e0.a.b())
                    .T(io.reactivex.android.b.a.a())
                    .h0(
                            list -> onCrewListLoaded(list),
                            throwable -> AppLogger.getInstance().logCaughtError(throwable));

            pollDisposable = subscription;
            disposables.b(subscription);
        }
    }

    /**
     * Success shows a toast, and errors go to handleCrewError.
     */
    private void completeOrder() {
        b subscription = OrderManager.getInstance()
                .requestCallback()
                .B(g.c.e0.a.b())
                .s(io.reactivex.android.b.a.a())
                .z(
                        () -> notifyCallRequestSent(),
                        this::handleCrewError);
        disposables.b(subscription);
    }

    private void prepareChatMode() {
        swapContent(bottomContainer2, chatView);
        // The chat view is shown 300 ms after the content swap.
        chatView.postDelayed(() -> showChatView(), 300L);
        bottomContainer2.setClickable(false);
        bottomContainer2.setFocusable(false);
        // Lock mode 1 is DrawerLayout.LOCK_MODE_LOCKED_CLOSED, so the drawer cannot be opened
        // while chat is shown.
        drawerLayout.setDrawerLockMode(1);
        isPermissionPassed = false;
        orderContentView.setAnimatingContainerState(BottomSheetState.MAXIMIZED);
        // The original layout params must be saved before they are replaced, or they cannot be put
        // back. The -1, -1 pair is MATCH_PARENT in both directions.
        params = bottomContainer2.getLayoutParams();
        bottomContainer2.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
    }

    /**
     * A null callback makes the whole cancel a no-op: polling keeps running and the views stay as
     * they are.
     */
    private void handleCancelRequest(OrderControlView.SimpleCallback cloneListener) throws Exception {
        if (cloneListener != null) {
            // Polling is stopped before the views are reset, so a later poll result does not
            // refill the content being cleared.
            disposePollingSubscription();

            CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
            // A temporary crew type is flagged for reset, so it does not carry over past the
            // cancelled order.
            if ((crewType != null) && crewType.isTemporary()) {
                CrewTypeManager.getInstance().setResetRequired(true);
            }
            if (orderContentView != null) {
                orderContentView.resetState();
                // INVISIBLE keeps the view's layout space, unlike GONE.
                orderContentView.setVisibility(View.INVISIBLE);
                orderContentView.clearContent();
            }
            FrameLayout controlView = orderControlView;
            if (controlView != null) {
                controlView.setVisibility(View.INVISIBLE);
            }
            // The caller's callback runs only after the local UI has been reset. The analytics
            // event and the state clearing come after it.
            cloneListener.run();

            sendOrderCancelEvent();
            currentOrderState = null;
        }
    }

    /**
     * A missing intent or a missing data URI means there is nothing to load.
     */
    private void handleIntentUri(Intent intent) {
        if (intent == null) {
            return;
        }
        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        b subscription = OrderManager.getInstance().loadOrderFromUri(data)
                .z(g.c.e0.a.b())
                .r(io.reactivex.android.b.a.a())
                .x(
                        s -> setOrderComment(s),
                        AppLogger.getInstance()::logCaughtError);
        disposables.b(subscription);
    }

    private void sendMovingEvent() {
        Analytics.getInstance().logEvent("on_status_moving_to_source_address", new Bundle());
    }

    /**
     * markMapLoaded runs on every call, even when the early return below leaves the existing
     * polling chain running.
     */
    private void refreshOrderSubscriptions() {
        if (mapView != null && isMapInitialized) {
            mapView.markMapLoaded();
        }
        // A new chain is built only when there is no pollingSubscription yet or its h() check is
        // true. This keeps repeated calls from stacking parallel chains.
        if (pollingSubscription != null && !pollingSubscription.h()) {
            return;
        }

        OrderManager orderManager = OrderManager.getInstance();
        ServerClock serverClock = ServerClock.getInstance();

        // The steps run in this order: order id, crews for that order, order state refresh, crew
        // request, preliminary info, then server clock sync. Results are dropped, and any error
        // goes to handleError.
        b subscription = getOrderIdObservable()
                .C(orderId -> loadCrewsForOrder(orderManager, orderId))
                .l0(g.c.e0.a.b())
                .T(io.reactivex.android.b.a.a())
                .u(order -> refreshOrderState(order))
                .C(order -> createCrewRequest(order))
                .l0(g.c.e0.a.b())
                .T(g.c.e0.a.b())
                .A(info -> onPreliminaryInfo(info))
                .J(info -> serverClock.sync())
                .h0(result -> { }, throwable -> handleError(throwable));
        pollingSubscription = subscription;
        disposables.b(subscription);
    }

    private void startTimerPolling() {
        // The 10 comes with TimeUnit.SECONDS. When this finishes, the driver call button is
        // enabled.
        b subscription = g.c.b.C(10L, TimeUnit.SECONDS)
                .B(g.c.e0.a.b())
                .s(io.reactivex.android.b.a.a())
                .y(() -> enableDriverCallButton());
        disposables.b(subscription);
    }

    /**
     * This is null-safe, so it can be called before the accelerations view is set.
     */
    private boolean isAccelerationsVisible() {
        OrderAccelerationsView accelerations = accelerationsView;
        return accelerations != null && accelerations.isDisplayed();
    }

    private void showAccelerations() {
        accelerationsView.setVisibility(View.VISIBLE);
        accelerationsView.setAlpha(1f);
    }
}
