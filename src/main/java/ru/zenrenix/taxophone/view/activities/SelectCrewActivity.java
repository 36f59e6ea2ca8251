package ru.zenrenix.taxophone.view.activities;

import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.fragments.dialogs.CancelOrderDialog;
import ru.zenrenix.taxophone.fragments.dialogs.CardAuthDialog;
import ru.zenrenix.taxophone.fragments.dialogs.ChatDialog;
import ru.zenrenix.taxophone.fragments.dialogs.ConfirmDialog;
import ru.zenrenix.taxophone.fragments.dialogs.CrewDialog;
import ru.zenrenix.taxophone.fragments.dialogs.DialogView;
import ru.zenrenix.taxophone.fragments.dialogs.InsufficientFundsDialog;
import ru.zenrenix.taxophone.fragments.dialogs.LaunchTypeDialog;
import ru.zenrenix.taxophone.fragments.dialogs.OrderDialog;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.managers.requirements.RequirementsManager;
import ru.zenrenix.taxophone.managers.settings.SettingsManager;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.utils.animation_utils.ContentDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.DragState;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.utils.animation_utils.steps.AnimationStep;
import ru.zenrenix.taxophone.utils.animation_utils.steps.StepsRunner;
import ru.zenrenix.taxophone.view.activities.helpers.ScreenHelper;
import ru.zenrenix.taxophone.view.view.OrderAccelerationsView;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.TouchGestureDetector;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.mapmodel.BottomSheetState;
import ru.zenrenix.taxophone.view.view.mapmodel.MarkersDisplayType;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderStatus;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.MapChatView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewPagerView;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewSwipePagerView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportListener;

/**
 * Hosts the order screen: the map, the bottom sheet with the order content, the crew selection
 * panel and the chat views. Touch routing and sheet animations depend on which of these panels is
 * visible.
 */
public class SelectCrewActivity extends TaxiBaseActivity implements
        SelectCrewSwipePagerView.SwipeListener,
        OrderContentView.OrderContentListener,
        BaseMapView.MapListener,
        MapViewTouchableLayer.MapTouchListener,
        OrderControlView.OrderControlListener,
        OrderAccelerationsView.AccelerationCompletedListener,
        SelectCrewPagerView.PagerListener,
        SelectCrewPagerView.PagerScrollListener,
        CardAuthDialog.CardAuthDialogListener,
        LaunchTypeDialog.LaunchTypeDialogListener,
        CancelOrderDialog.CancelOrderDialogListener,
        DialogView.DialogViewListener,
        InsufficientFundsDialog.InsufficientFundsDialogListener,
        ChatDialog.ChatDialogListener,
        ChatView.ChatViewListener,
        MapChatView.MapChatListener,
        SpecialTransportListener {

    @Keep
    private enum CrewsChoice { AVAILABLE, UNAVAILABLE, UNKNOWN }

    /**
     * Static fields outlive any single instance of this screen.
     */
    private static boolean isShowing;
    /**
     * Held weakly, so these static fields never keep a history listener alive on their own.
     */
    private static WeakReference<OrdersHistoryActivity.HistoryListener> primaryHistoryListener;
    private static WeakReference<OrdersHistoryActivity.HistoryListener> secondaryHistoryListener;
    private PinView pinView;
    private boolean isSheetDragging;
    private View headerView;
    private boolean sheetTouchStarted;
    private TabLayout tabLayout;
    private ViewGroup contentRootLayout;
    private View footerView;
    private boolean isPaused;
    private TextView titleView;
    private TextView subtitleView;
    private TextView hintView;
    private ScreenHelper screenHelper;
    private ViewGroup.LayoutParams defaultContainerLayoutParams;
    private boolean orderUpdatePending;
    private boolean isInitialized;
    private boolean isOrderRestored;
    private Snackbar errorSnackbar;
    private boolean isOrderLoaded;
    private Snackbar infoSnackbar;
    private int bottomContainerHeight;
    private boolean isCameraMoved;
    private int mainContainerHeight;
    private boolean isMapReady;
    private Disposable orderSubscription;
    private ConfirmDialog confirmDialog;
    private Disposable pollDisposable;
    private OrderDialog orderDialog;
    private Disposable pollingSubscription;
    private Disposable chatSubscription;
    private boolean isCrewsShown;
    private int previousSheetHeight;
    private int sheetHeight;
    private boolean isCrewListRequested;
    private boolean isCreatingOrder;
    private boolean crewListNeedsRefresh;
    private boolean isCrewAssigned;
    private float sheetOffset;
    private OrderStatus orderStatus;
    private OrderStatus previousOrderStatus;
    private CrewDialog crewDialog;
    private boolean isOrderHighlighted;
    private MarkersDisplayType markersDisplayType;
    private boolean isVisibleToUser;
    private boolean isChatShown;
    private Handler mainHandler;
    private ViewGroup constraintContainer;
    private Runnable pendingAction;
    private ViewGroup bottomContainer;
    private Handler delayHandler;
    private InterceptableFrameLayout sheetContainer;
    private Runnable delayedAction;
    private ViewGroup bottomContainer2;
    private boolean isFinishingOrder;
    private OrderContentView orderContentView;
    private boolean isOrderInfoShown;
    private SelectCrewSwipePagerView crewListView;
    private boolean isPaymentChecked;
    private OrderControlView orderControlView;
    private boolean isTimerStarted;
    private OrderAccelerationsView accelerationDetector;
    private boolean isRouteShown;
    private SelectCrewPagerView secondaryPanel;
    private String lastOrderId;
    private ChatView chatView;
    private MapChatView mapChatView;
    private TouchGestureDetector.GestureDirection interceptListener;
    private BaseMapView mapView;
    private TouchGestureDetector touchDispatcher;
    private MapViewTouchableLayer mapTouchLayer;
    private boolean isSwipeEnabled;
    private View overlayView;
    private ContentDragAnimator bottomSheetAnimator;
    private View actionButtonContainer;
    private ComplexAnimatorController animatorController;
    private TextView actionButtonText;
    private StepsRunner animationQueueRunner;
    private Vibrator vibrator;
    private float lastTouchX;
    private Button actionButton;
    private float lastTouchY;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final CompositeDisposable chatDisposables = new CompositeDisposable();
    /**
     * Set back to true on every map ACTION_DOWN, ACTION_UP and ACTION_CANCEL.
     */
    private boolean isBackPressEnabled = true;
    private boolean isChatAnimating = false;
    private boolean isMapLocked = false;
    private boolean firstResumeFlag = true;
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;
    private boolean initialRestoreFlag = true;

    // Picks the status to show after the order has been cancelled
    private OrderStatus getCanceledStatus() {
        // The checks run in order. An existing order with no assigned crew always gives
        // AUTO_SEARCH_CANCELED, even when its state is "waiting_confirm".
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        Crew assignedCrew = OrderManager.getInstance().getAssignedCrew();
        if(currentOrder != null && assignedCrew == null)
            return OrderStatus.AUTO_SEARCH_CANCELED;
        // Reached only when no order exists or a crew is assigned. A null state falls through to
        // ORDER_CANCELED.
        if(currentOrder != null && currentOrder.getState() != null && currentOrder.getState().equals("waiting_confirm"))
            return OrderStatus.CHECKING_CREW_AVAILABILITY_CANCELED;
        return OrderStatus.ORDER_CANCELED;
    }

    private void closeOrderContent() {
        this.orderContentView.closeCrewGroup();
    }

    /**
     * Shows the manager's current order, and only when one exists.
     */
    private void onOrderReceived(Order order) throws Exception {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        if(currentOrder != null)
            this.showOrder(currentOrder);

        // Accelerations are refreshed and re-enabled only while that view is visible.
        if(this.accelerationDetector != null && this.accelerationDetector.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
            this.accelerationDetector.updateAccelerations();
            this.accelerationDetector.setCanAccelerate(true);
        }

        if(this.orderContentView != null) {
            if(this.orderContentView.isCrewGroupOpened())
                this.orderContentView.closeCrewGroup();
            if(this.orderContentView.isLoading())
                this.orderContentView.setLoading(false);
        }
    }

    /**
     * The order of steps matters: status changes are detected before the crew-assignment step and
     * again after it, and the pending flag is cleared last.
     */
    private void onOrderUpdated() {
        this.disposePrelimSubscription();
        OrderManager.getInstance().saveCostCache();
        RequirementsManager.getInstance().clearRequirements();

        if(!this.isOrderHighlighted) {
            Order currentOrder = OrderManager.getInstance().getCurrentOrder();
            // The assignment inside the condition latches isOrderHighlighted. Once an order is
            // highlighted, later updates never call highlightOrder again.
            if(currentOrder != null && (this.isOrderHighlighted = currentOrder.isHighlighted())) {
                if(this.orderContentView != null)
                    this.orderContentView.highlightOrder();
            }
        }

        // Moves the sheet to STATUS only when no side panel is visible, no crew group is open, no
        // edit is active, and the sheet is not already at STATUS or MAXIMIZED.
        if(this.orderContentView != null && this.orderContentView.getAnimatingState() != BottomSheetState.STATUS) {
            if(this.secondaryPanel.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE
                    && this.chatView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE
                    && this.mapChatView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE
                    && !this.orderContentView.isCrewGroupOpened()
                    && !this.orderContentView.isAnyEditActive()
                    && this.orderContentView.getAnimatingState() != BottomSheetState.STATUS
                    && this.orderContentView.getAnimatingState() != BottomSheetState.MAXIMIZED)
                this.animateToStatus(this.buildAnimationParams(null), () -> this.onStatusAnimationEnd());
        }

        // orderStatus must be non-null here, or equals throws.
        if(!this.orderStatus.equals(this.previousOrderStatus))
            this.onOrderStatusChanged();

        if(this.orderControlView != null)
            this.orderControlView.setCancelEnabled(this.canCancelOrder());

        // Runs once. The flag also makes buildAnimationParams report a null orderState from then
        // on.
        if(!this.crewListNeedsRefresh) {
            this.crewListNeedsRefresh = true;
            this.showCrewInfo();
        }

        this.refreshOrderInfo();

        // Runs at most once, when the crew search is no longer running. It moves the status to
        // CREW_AVAILABLE_AND_ASSIGNED before onCrewAssigned is called.
        if(!this.isCrewAssigned && !OrderManager.getInstance().isSearchingCrew()) {
            this.isCrewAssigned = true;
            this.setOrderStatus(OrderStatus.CREW_AVAILABLE_AND_ASSIGNED);
            this.onCrewAssigned();
        }

        // Compared a second time because setOrderStatus above may have changed orderStatus. On a
        // change, the request flag is cleared so refreshCrews requests the crews again.
        if(!this.orderStatus.equals(this.previousOrderStatus)) {
            this.isCrewListRequested = false;
            this.refreshCrews();
        }

        // Once the order is created, call and chat are switched off and the chat view receives the
        // created order.
        if(OrderManager.getInstance().isOrderCreated()) {
            this.setCallAvailable(false);
            this.setChatAvailable(false);
            if(this.chatView != null)
                this.chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
        }

        this.orderUpdatePending = false;

        // Order info is shown only on the first update that reaches this point.
        if(!this.isOrderInfoShown) {
            this.isOrderInfoShown = true;
            this.showOrderInfo();
        }
    }

    private void refreshMapState() {
        // The crew group is closed only when no order is being created and the setting's feature
        // is off.
        if(this.orderContentView != null && !this.isCreatingOrder && !SettingsManager.getInstance().isFeatureEnabled())
            this.orderContentView.closeCrewGroup();

        // Crews are drawn only after the map reports ready and while no order is being created.
        if(this.mapView != null && !this.isCreatingOrder && this.isMapReady) {
            this.mapView.showCrews();
            this.mapView.fillContainer();
        }

        // Skipped while a crew list request is already marked as made.
        if(!this.isCrewListRequested)
            this.refreshCrews();
    }

    private void resetMapMarkers() {
        if(this.mapView != null) {
            this.mapView.resetRoute();
            this.mapView.resetMarkers();
        }
    }

    private Completable buildPaymentCompletable() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        OrderManager orderManager = OrderManager.getInstance();
        GpayTransaction transaction = paymentManager.getPaymentSettings().getGpayTransaction();
        // Confirms the Google Pay transaction only when Google Pay is enabled, an order exists, no
        // payment is in progress and a transaction is stored. Otherwise the fallback completable
        // is returned.
        if(paymentManager.getPaymentSettings().isGpayEnabled() && orderManager.getCurrentOrder() != null
                && !paymentManager.isPaymentInProgress() && transaction != null)
            return paymentManager.getGpayProvider().confirmTransaction();
        return Completable.g();
    }

    /**
     * Back handling fires on ACTION_DOWN. Only the first matching case acts, from the topmost
     * panel down. The method always returns false, so the event is never consumed here.
     */
    private boolean onBackTouch(View view, MotionEvent event) {
        if(event == null) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(this.accelerationDetector.getDisplayState().equals((OrderAccelerationsView.DisplayState.VISIBLE))) {
                    this.hideChatPanel();
                }
                else if(this.secondaryPanel.getDisplayState().equals((OrderAccelerationsView.DisplayState.VISIBLE))) {
                    this.setCrewSelectionMode(false);
                }
                else if(this.orderContentView.hasPreOrderCrew() && this.orderContentView.canSelectCrewState())
                    this.animateToSelection(this.buildAnimationParams(null), null);
                else if(this.orderContentView.isAnyEditActive())
                    this.orderContentView.onEditComplete();
                else if(this.orderContentView.hasPreOrderCrew())
                    this.animateToStatus(this.buildAnimationParams(null), null);
                else this.hideOrderPanel(null);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting or cancelling the touch is turned into an overlay click.
                this.overlayView.performClick();
                break;
        }
        return false;
    }

    /**
     * The crew is cleared and the history listener notified before the main screen starts and this
     * one finishes.
     */
    private void cancelOrderAndExit() {
        OrderManager.getInstance().setOrderCrew(null);
        this.notifyPrimaryHistoryListener();
        MainActivity.start(this);
        this.finish();
    }

    /**
     * Cost cache and requirements are saved and cleared before the order counter, cache and route
     * are reset.
     */
    private void resetOrderAndRestart() {
        this.hideOrderInfoViews();
        if(this.chatView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE)
            this.resetToCrewSelection();
        OrderManager.getInstance().saveCostCache();
        RequirementsManager.getInstance().clearRequirements();
        OrderManager.getInstance().resetOrderCounter();
        OrderManager.getInstance().resetOrderCache();
        OrderManager.getInstance().clearOrderRoute();
        this.orderControlView.resetOrder();
        this.openFinishOrder();
        this.dismissSnackbars();
    }

    private void animateToCrewSelection(DragState dragState, PropertyAnimator.FinishCallback callback) {
        this.accelerationDetector.setDisplayState(OrderAccelerationsView.DisplayState.VISIBLE);
        this.showOverlayView();
        Queue<AnimationStep> alphaStep = this.animatorController.buildAlphaFade(dragState, true, null);
        Queue<AnimationStep> selectStep = this.animatorController
                .createAnimations(dragState, ComplexAnimatorController.Animation.ACCELERATE_SEMI_EXPAND, this::showSearchView, this::hideOrderViews2);
        this.animationQueueRunner.start(selectStep, alphaStep, callback);
    }

    private void disposePrelimSubscription() {
        // The field is nulled only inside this branch. A second call with a null field does
        // nothing.
        if((this.pollDisposable != null) && !this.pollDisposable.h()) {
            this.pollDisposable.k();
            this.pollDisposable = null;
        }
    }

    private void subscribePayment() {
        Disposable paymentDisposable = this.buildPaymentCompletable()
                .B(Schedulers.b())
                .s(AndroidSchedulers.mainThread())
                .subscribe(() -> {}, AppLogger.getInstance()::logCaughtError);
        // Payment errors are logged. Completion needs no handling.
        this.disposables.b(paymentDisposable);
    }

    private void setActionButtonListener(Runnable runnable) {
        // A null runnable leaves the button clickable but without effect.
        this.actionButton.setOnClickListener(v -> {
            if(runnable != null) runnable.run();
        });

        // Map settings change only when both the marker type and the map exist.
        if((this.markersDisplayType != null) && (this.mapView != null)) {
            // Map panning and long press are disabled while markers show the ripple animation or
            // the departure address with available crews.
            boolean isInteractionAllowed = !(this.markersDisplayType == MarkersDisplayType.RIPPLE_ANIMATION)
                    && !(this.markersDisplayType == MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);

            this.mapTouchLayer.setMapUserInteractionEnabled(isInteractionAllowed);
            this.mapTouchLayer.setLongPressable(isInteractionAllowed);
            this.mapView.setMarkersDisplayingType(this.markersDisplayType);
            this.mapView.setAddressTypeToSelectByMoving(null);
            this.mapView.fillContainer();
        }
    }

    private void onDismissClick(Runnable runnable, View view) {
        if(this.orderContentView != null) this.orderContentView.requestCrewGroupRefresh();
        // runnable must be non-null.
        runnable.run();
    }

    private Publisher createCrewRequest(Order order) throws Exception {
        return this.getPreliminaryInfo()
                .e0(e -> this.applyCrewInfo(e))
                .l0(Schedulers.b());
    }

    private void onCrewNotFound() {
        this.hideOrderInfoViews();
        OrderManager.getInstance().saveCostCache();
        RequirementsManager.getInstance().clearRequirements();
        this.removeOrderCache();
        this.submitOrder(() -> this.resetOrderUi2(), e -> this.handleSubmitError(e));
    }

    private PropertyAnimator.FinishCallback createAnimationCallback() {
        return this::scheduleOrderUpdate;
    }

    private void disposePollingSubscription() {
        if((this.pollingSubscription != null) && !this.pollingSubscription.h()) {
            this.pollingSubscription.k();
            this.pollingSubscription = null;
        }
    }

    /**
     * Builds a fresh snapshot of views and order state, so each touch event gets its own copy.
     * orderContentView must be non-null, since it is dereferenced without a check.
     */
    private DragState buildAnimationParams(MotionEvent motionEvent) {
        OrderManager orderManager = OrderManager.getInstance();
        Order currentOrder = orderManager.getCurrentOrder();
        OrderDraft draft = orderManager.getDraft();
        DragState dragState = new DragState();

        dragState.rootContainer          = this.constraintContainer;
        dragState.bottomContainer        = this.bottomContainer;
        dragState.sheetContainer         = this.sheetContainer;
        dragState.lowerContainer         = this.bottomContainer2;
        dragState.overlayView            = this.overlayView;
        dragState.motionEvent            = motionEvent;
        dragState.orderContentView       = this.orderContentView;
        dragState.hasOrder               = currentOrder != null;
        // A route counts as present when the order is final or the draft holds a route.
        dragState.hasRoute =
                orderManager.isOrderFinal() ||
                        (draft != null &&
                                draft.getRoute() != null);

        // Picks the view to fade: the acceleration view if visible, else the secondary panel if
        // visible, else the content's own view.
        dragState.alphaAnimatedView = (this.accelerationDetector != null && this.accelerationDetector.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE)
                ? this.accelerationDetector
                : (this.secondaryPanel != null && this.secondaryPanel.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE)
                ? this.secondaryPanel
                : this.orderContentView.getViewToAlphaAnimation();
        dragState.orderState             = (this.crewListNeedsRefresh || currentOrder == null)
                ? null
                : currentOrder.getState();
        dragState.mainContainerHeight = this.mainContainerHeight;
        dragState.bottomContainerHeight = this.bottomContainerHeight;
        dragState.crewsAvailable         = orderManager.hasCrewsAvailable();
        dragState.editingCrewGroup       = this.orderContentView.isEditingCrewGroup();
        dragState.crewSelectionAllowed   = this.isCrewSelectionAllowed();
        return dragState;
    }

    private boolean onMapTouch(View view, MotionEvent event) {
        // While any panel is shown, the event is consumed without moving the sheet.
        if(!this.isAllPanelsHidden() || event == null)
            return true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.isBackPressEnabled = true;
                this.bottomSheetAnimator.onTouch(this.buildAnimationParams(event), this);
                break;
            case MotionEvent.ACTION_MOVE:
                // The first move of a gesture enables swipe and attaches the order content to the
                // animator.
                if(!this.isSwipeEnabled) {
                    this.isSwipeEnabled = true;
                    this.attachOrderContent(this.orderContentView);
                }

                // The drag is forwarded only while the sheet can still expand or collapse.
                if(this.isBackPressEnabled && (this.canExpandSheet(true) || this.shouldCollapseContent(true)))
                    this.bottomSheetAnimator.onTouch(this.buildAnimationParams(event), this);
                break;
            case MotionEvent.ACTION_CANCEL:
                this.isBackPressEnabled = true;
                this.isSwipeEnabled     = false;
                // The sheet container is reattached before the final event is passed to the
                // animator, so the next gesture starts from it.
                this.bottomSheetAnimator.attachContentView(this.sheetContainer);
                this.bottomSheetAnimator.onTouch(this.buildAnimationParams(event), this);
                break;
            case MotionEvent.ACTION_UP:
                this.isBackPressEnabled = true;
                this.isSwipeEnabled     = false;
                this.bottomSheetAnimator.attachContentView(this.sheetContainer);
                this.bottomSheetAnimator.onTouch(this.buildAnimationParams(event), this);
                break;
        }

        // The touch dispatcher receives every event that passed the check above.
        this.touchDispatcher.dispatch(event);
        return true;
    }

    private void stopOrderControl() throws Exception {
        if(this.orderControlView != null) {
            this.orderControlView.hideClientComing();
            this.orderControlView.markOrderPending();
        }
    }

    private void onOrderFailed() {
        this.hideOrderInfoViews();

        // Unlike the restart path, the order and its timer are stored after the caches are reset,
        // then the order is submitted.
        if(this.chatView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE)
            this.resetToCrewSelection();
        OrderManager.getInstance().saveCostCache();
        RequirementsManager.getInstance().clearRequirements();
        OrderManager.getInstance().resetOrderCounter();
        OrderManager.getInstance().resetOrderCache();
        OrderManager.getInstance().clearOrderRoute();
        OrderManager.getInstance().saveOrderToCache();
        OrderManager.getInstance().storeOrderTimer();
        this.submitOrder(() -> this.cancelOrderControls(), e -> this.onOrderStateError(e));
    }

    private void animateToSelection(DragState dragState, PropertyAnimator.FinishCallback callback) {
        // No-op when the sheet is already in SELECTION, so the callback is not run in that case.
        if(this.orderContentView.getAnimatingState() == BottomSheetState.SELECTION)
            return;

        // Map interaction is turned off before the selection animation starts.
        this.mapTouchLayer.setMapUserInteractionEnabled(false);

        Queue<AnimationStep> alphaSteps = this.animatorController
                .buildAlphaFade(dragState, false, () -> this.onSelectionAnimationDone());

        Queue<AnimationStep> animationSteps = this.animatorController
                .createAnimations(dragState, ComplexAnimatorController.Animation.SELECT);

        this.animationQueueRunner.start(animationSteps, alphaSteps, () -> this.resetOrderContentState(callback));
    }

    private void subscribeOrderInfo() {
        OrderManager orderManager = OrderManager.getInstance();

        // Online orders only. The request is made from the current order details, the received
        // info is discarded, and errors are logged.
        if(orderManager.isOnlineOrder()) {
            Disposable orderInfoSubscription = orderManager.getOrderSubject()
                    .B(o -> orderManager.requestPreliminaryCost(orderManager.getOrderDetails()).C().Z(Schedulers.b()))
                    .S(AndroidSchedulers.mainThread())
                    .W(info -> {}, AppLogger.getInstance()::logCaughtError);
            this.disposables.b(orderInfoSubscription);
        }
    }

    private String getCrewName() {
        Crew selectedCrew = this.findSelectedCrew();
        // Null when no crew is selected.
        if(selectedCrew == null) return null;
        return selectedCrew.getName();
    }

    private void resetToHidden() {
        // The content goes back to the sheet before the automatic search restarts.
        this.attachContentTo(this.sheetContainer, this.orderContentView);
        this.startAutoSearch();
        this.accelerationDetector.setDisplayState(OrderAccelerationsView.DisplayState.HIDDEN);
        this.clearCrewSelection();
        this.isChatAnimating = false;
    }

    private boolean onPreliminaryInfo(OrderPreliminaryInfo preliminaryInfo) throws Exception {
        return this.hasEmptyOrderField();
    }

    private void onOrderTimeout() {
        this.hideOrderInfoViews();
        OrderManager.getInstance().saveCostCache();
        RequirementsManager.getInstance().clearRequirements();
        this.removeOrderCache();
        this.submitOrder(() -> this.finishOrderControls(), e -> this.onCrewLoadError(e));
    }

    private void animateToStatus(DragState dragState, PropertyAnimator.FinishCallback callback) {
        if(this.orderContentView.getAnimatingState() == BottomSheetState.STATUS)
            return;

        // Without a visible overlay there is nothing to fade, so an empty queue keeps the runner's
        // two-queue call.
        Queue<AnimationStep> alphaSteps = (this.overlayView.getVisibility() != View.GONE)
                ? this.animatorController.buildAlphaFade(dragState, false, () -> this.onAlphaFadeDone())
                : this.animatorController.createEmptyQueue();

        Queue<AnimationStep> animationSteps = this.animatorController
                .createAnimations(dragState, ComplexAnimatorController.Animation.STATUS, () -> this.onStatusShown());

        this.animationQueueRunner.start(animationSteps, alphaSteps, () -> this.onChatCollapsed(callback));
    }

    private void scheduleDelayedCheck() {
        // Shows the map about one second (1000 ms) after the call.
        Disposable delayCheck = Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .B(Schedulers.b())
                .s(AndroidSchedulers.mainThread())
                .subscribe(this::showMap, AppLogger.getInstance()::logCaughtError);
        this.disposables.b(delayCheck);
    }

    private void cancelCurrentOrder() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        // Removes by id, and only when an order exists.
        if(currentOrder != null)
            OrderManager.getInstance().removeOrder(currentOrder.getOrderId());
    }

    /**
     * Example: container 1920, header 150, corner 40, control 300 gives 1430; while the crew group
     * is edited the corner is added back, giving 1470.
     */
    private int calculateSheetOffset() {
        int headerHeight = (int) this.getResources().getDimension(R.dimen.header_view_height_small);
        int cornerRadius = (int) this.getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        // The control view's height is used only when it is attached. Otherwise the crew list's
        // height is used.
        int controlHeight = this.orderControlView.isAttachedToWindow()
                ? this.orderControlView.getHeight()
                : this.crewListView.getHeight();
        return this.constraintContainer.getMeasuredHeight()
                - headerHeight
                - cornerRadius
                - controlHeight
                + (this.orderContentView.isEditingCrewGroup() ? cornerRadius : 0);
    }

    private boolean onSheetTouch(View view, MotionEvent event) {
        // While a panel is visible, events go straight to the children and skip the touch
        // dispatcher.
        if(!this.isAllPanelsHidden()) {
            if(event != null) this.dispatchTouchToChildren(event);
            return false;
        }

        if(event == null) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The start point is kept so a tap can later be recognised near it.
                this.lastTouchY = event.getRawY();
                this.lastTouchX = event.getRawX();
                this.dispatchTouchToDraggableContainer(event);
                this.dispatchTouchToChildren(event);
                break;

            case MotionEvent.ACTION_MOVE:
                // Moves are ignored until a scroll state is detected.
                if(this.isScrollStateDetected()) {
                    if(this.isSheetMoving()) {
                        // While the sheet can still expand or collapse, the move goes only to the
                        // draggable container, and not again once dragging has started.
                        if(this.canExpandSheet(false) || this.shouldCollapseContent(false)) {
                            if(!this.isSheetDragging)
                                this.dispatchTouchToDraggableContainer(event);
                            break;
                        }
                        else if((this.interceptListener == TouchGestureDetector.GestureDirection.UP && this.isChatAnimating) ||
                                (this.interceptListener == TouchGestureDetector.GestureDirection.DOWN && this.isMapLocked)) {
                            this.isSheetDragging = true;
                        }
                        else break;
                    }
                    this.dispatchTouchToChildren(event);
                    this.sheetTouchStarted = true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                this.dispatchTouchToDraggableContainer(event);

                // Children receive the release only if a move already reached them or the release
                // is a tap near the start point.
                if(this.sheetTouchStarted || this.isTapNearStart(event.getRawY(), event.getRawX()))
                    this.dispatchTouchToChildren(event);

                // Gesture state is reset so the next ACTION_DOWN starts clean. -1 marks no start
                // point.
                this.interceptListener = TouchGestureDetector.GestureDirection.NOT_DETECTED;
                this.sheetTouchStarted = false;
                this.lastTouchY        = -1;
                this.lastTouchX        = -1;
                this.isSheetDragging   = false;
        }

        this.touchDispatcher.dispatch(event);
        return false;
    }

    private void onMapButtonClick(View view) {
        this.enableGeocodeFromCurrentPosition();
    }

    private void handleCreateResponse(OrderForCreatingResponse response) {
        // The button is re-enabled and the creating flag cleared before any outcome is handled.
        this.enableActionButton();
        this.isCreatingOrder = false;

        // Flags are checked in this order, and the first match wins. A response with none of them
        // set shows the generic error.
        if(response.isCreated()) {
            this.showOrderCreated();
        }
        else if(response.isSuccessful()) {
            this.hideTopViews();
            this.hideOrderViews();
            this.showInsufficientFundsDialog();
        }
        else if(response.isError()) {
            this.showCreateOrderError();
        }
        else if(response.isRetryable()) {
            this.showInsufficientFundsDialog();
        }
        else if(response.isDataError()) {
            this.showCreateOrderDataError();
        }
        else if(response.hasErrorMessage()) {
            // The cost cache is set up from the response before the message is shown;
            // onOrderPrepared is passed as the callback for that message.
            OrderManager.getInstance().initCostCache(response);
            this.showErrorWithCallback(response.getMessage(), () -> this.onOrderPrepared());
        }
        else {
            this.showCreateOrderError();
        }
    }

    private void forwardTouchEvent(MotionEvent event) {
        this.contentRootLayout.dispatchTouchEvent(event);
    }

    private void disposeTimerSubscription() {
        // Works on chatSubscription. The field is nulled, so a second call does nothing.
        if(this.chatSubscription != null) {
            this.chatSubscription.k();
            this.chatSubscription = null;
        }
    }
}
