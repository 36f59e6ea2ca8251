package ru.zenrenix.taxophone.view.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.android.material.snackbar.Snackbar;
import g.c.w.b;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Queue;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.core.analytics.screens.Screens;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.crews.cache.CrewRepository;
import ru.zenrenix.taxophone.core.groups.VtmGroupProvider;
import ru.zenrenix.taxophone.core.logging.Logger;
import ru.zenrenix.taxophone.core.navigation.NavigationSettings;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.core.push.PushProvider;
import ru.zenrenix.taxophone.fragments.dialogs.CardAuthDialog;
import ru.zenrenix.taxophone.fragments.dialogs.DialogView;
import ru.zenrenix.taxophone.fragments.dialogs.InsufficientFundsDialog;
import ru.zenrenix.taxophone.fragments.dialogs.LaunchTypeDialog;
import ru.zenrenix.taxophone.fragments.dialogs.PenaltyDialog;
import ru.zenrenix.taxophone.fragments.dialogs.UnableToCancelDialog;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.utils.animation_utils.ContentDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.DragState;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.steps.AnimationStep;
import ru.zenrenix.taxophone.utils.animation_utils.steps.StepsRunner;
import ru.zenrenix.taxophone.view.activities.order_mode.OrderMode;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.TouchGestureDetector;
import ru.zenrenix.taxophone.view.view.mapmodel.BottomSheetState;
import ru.zenrenix.taxophone.view.view.mapmodel.MarkersDisplayType;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderProcessStage;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderStatus;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;
import ru.zenrenix.taxophone.view.view.select_crew.MapChatView;
import ru.zenrenix.taxophone.view.view.select_crew.SecondaryPanelView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewListView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportListener;
import ru.zenrenix.taxophone.view.view.OrderAccelerationsView;

public class SelectCrewActivity extends BaseActivity implements CrewListView.Listener, OrderContentView.OrderContentListener, BaseMapView.MapListener, MapViewTouchableLayer.MapTouchListener, OrderControlView.OrderControlListener, OrderAccelerationsView.AccelerationCompletedListener, SecondaryPanelView.ScrollListener, SecondaryPanelView.SheetListener, CardAuthDialog.Listener, LaunchTypeDialog.Listener, PenaltyDialog.Listener, DialogView.DialogViewListener, InsufficientFundsDialog.Listener, UnableToCancelDialog.Listener, ChatView.ChatViewListener, MapChatView.MapChatListener, SpecialTransportListener {

    private static WeakReference<OrdersHistoryActivity.HistoryCallback> ordersHistoryListenerRef;
    private static WeakReference<OrdersHistoryActivity.HistoryCallback> sPendingHistoryListener;

    @NonNull
    private final g.c.w.a mDisposables = new g.c.w.a();
    @NonNull
    private final g.c.w.a mViewDisposables = new g.c.w.a();

    private InterceptableFrameLayout mDraggableContainer;

    private BaseMapView mMapView;
    private MapViewTouchableLayer mMapTouchLayer;
    private OrderContentView mOrderContentView;
    private OrderControlView mOrderControlView;
    private CrewListView mCrewListView;
    private SecondaryPanelView mSecondaryPanel;
    private View mActionButtonContainer;
    private View mOverlayView2;
    private OrderAccelerationsView mOrderAccelerationsView;
    private ChatView mChatView;

    private ViewGroup mConstraintContainer;
    private ViewGroup mBottomContainer;
    private ViewGroup mBottomContainer2;

    private ContentDragAnimator mContentDragAnimator;

    private Snackbar mFirstSnackbar;
    private Snackbar mSecondSnackbar;

    private b routeSubscription;

    private boolean mInitialized;
    private boolean mRestoring;
    private boolean mLocked;
    private boolean mAutoSearchActive;
    private boolean mIsCreatingOrder;

    private OrderStatus mOrderStatus;
    private OrderStatus mPreviousOrderStatus;
    private MarkersDisplayType markersDisplayType;

    private String mOrderState;

    private Handler mPrimaryLooper;
    private Runnable mPrimaryTask;
    private Handler mSecondaryLooper;
    private Runnable mSecondaryTask;

    private Vibrator mVibrator;

    @Nullable
    private TouchGestureDetector.GestureDirection mGestureDirection;

    private float lastX;
    private float lastY;

    private boolean isChatAnimating = false;

    private boolean isApproachingAnimation = false;

    private ComplexAnimatorController animatorController;
    private StepsRunner animationQueueRunner;

    @Nullable
    private OrderMode mode;

    /**
     * View state is reset and isChatAnimating is cleared before the callback runs, so the callback
     * sees the collapsed state.
     */
    private void collapseChatInternal (@Nullable PropertyAnimator.FinishCallback onFinished) {
        mOrderContentView.clearEditState();
        mOrderContentView.setAnimatingContainerState(BottomSheetState.STATUS);
        mOrderContentView.showCrewInfoOnly();
        isChatAnimating = false;
        if (onFinished != null) {
            onFinished.onFinished();
        }
    }

    private void hideMap() {
        if (mMapView != null) mMapView.setMapVisible(false);
    }

    /**
     * The event is sent only when an order state is known, and it is flushed at once rather than
     * left for a later batch.
     */
    private void sendOrderCancelEvent() {
        if (mOrderState != null && !mOrderState.isEmpty()) {
            Bundle params = new Bundle();
            params.putString("order_state", mOrderState);
            Analytics.getInstance().logEvent("on_order_cancel", params);
            Analytics.getInstance().flush();
        }
    }

    private void subscribeToOrderState() {
        b disposable;

        // Orders load off the main thread and results are observed on
        // AndroidSchedulers.mainThread(), so updateAvailableCrewCount can touch views. Errors are
        // only logged.
        disposable = OrderManager.getInstance().loadOrdersObservable()
                .l0(g.c.e0.a.b())
                .T(AndroidSchedulers.mainThread())
                .e0(this::trackDisposable)
                .h0(this::updateAvailableCrewCount,
                        Logger.getInstance()::logCaughtError);
        mDisposables.b(disposable);
    }

    /**
     * The event goes only to the first visible child, in child order. Nothing is sent for a null
     * event or when no child is visible.
     */
    private void dispatchTouchToChildren(@Nullable MotionEvent updatedEvent) {
        View firstChild = null;
        int childCount = mDraggableContainer.getChildCount();
        if (updatedEvent == null || mDraggableContainer == null || childCount <= 0) {
            return;
        }
        for (int i = 0; i < childCount; i++) {
            View child = mDraggableContainer.getChildAt(i);
            if (child == null || child.getVisibility() != View.VISIBLE) {
                continue;
            }
            firstChild = child;
            break;
        }
        if (firstChild == null) {
            return;
        }
        firstChild.dispatchTouchEvent(updatedEvent);
    }

    /**
     * With no screen status yet, the order's own state string must be "new". Once a status exists
     * it must be NEW, and the order state only needs to be non-null. In both cases the current
     * order must have no crew.
     */
    private boolean isNewOrderWithoutCrew() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        if (mOrderStatus == null) {
            return currentOrder != null && currentOrder.getCrew() == null && currentOrder.getState() != null && currentOrder.getState().equals("new");
        } else {
            return mOrderStatus.equals(OrderStatus.NEW) && currentOrder != null && currentOrder.getCrew() == null && currentOrder.getState() != null;
        }
    }

    /**
     * The response argument is not read. The result depends only on the order state flag.
     */
    private g.c.v prepareOrderCreation(OrderForCreatingResponse response) throws Exception {
        return loadOrderStateFlag()
                .v()
                .z(g.c.e0.a.b());
    }

    /**
     * Clears mOrderState after the error callback, so a later cancel event is not sent.
     */
    private void onOrderActionError(OrderControlView.ErrorListener onError, Throwable error) throws Exception {
        if (onError != null) {

            onError.onError(error);
        }

        mOrderState = null;
    }

    private void sendOrderEditOpenEvent() {
        Bundle params = new Bundle();
        Analytics.getInstance().logEvent("on_order_edit_open", params);
    }

    private void subscribeToRouteUpdates() {

        AuthManager manager = AuthManager.getInstance();
        // Route updates require both an auth token and enabled navigation settings. Otherwise the
        // method returns without subscribing.
        if (!manager.hasAuthToken()) {
            return;
        }

        NavigationSettings routeContainer = NavigationSettings.getInstance();
        if (!routeContainer.isEnabled()) {
            return;
        }

        // Only one route subscription is made while the field holds a value. It is also added to
        // mDisposables, so it is disposed together with the other subscriptions.
        if (routeSubscription == null) {
            routeSubscription = routeContainer.getRouteSource().o().B(g.c.e0.a.b())
                    .e(routeContainer.getRetryDelay())
                    .e0(this::trackDisposable)
                    .l0(g.c.e0.a.b())
                    .T(AndroidSchedulers.mainThread())
                    .h0(this::onMessagesLoaded,
                            Logger.getInstance()::logCaughtError);
            mDisposables.b(routeSubscription);
        }
    }

    private void dispatchTouchToBottomContainer(@Nullable MotionEvent updatedEvent) {
        if (updatedEvent != null && mBottomContainer != null) {
            mBottomContainer.dispatchTouchEvent(updatedEvent);
        }
    }

    /**
     * The collapse threshold depends on whether a crew is selected: the info text height with
     * none, one item's height with one. A live move ignores isApproachingAnimation.
     */
    private boolean shouldCollapseContent(boolean isActionMove) {
        Crew crew = OrderManager.getInstance().getSelectedCrew();
        int minHeight;
        if (crew == null) {
            minHeight = mOrderContentView.getInfoTextHeight();
        } else {
            minHeight = mOrderContentView.getItemHeight();
        }
        ViewGroup.LayoutParams layoutParams = mDraggableContainer.getLayoutParams();
        return (isActionMove || !isApproachingAnimation) && mGestureDirection == TouchGestureDetector.GestureDirection.DOWN && layoutParams.height > minHeight;
    }

    private void hideOrderViews3() {
        mOrderContentView.setVisibility(View.GONE);
        mBottomContainer2.setVisibility(View.GONE);
        mOrderControlView.setAlpha(1f);
        mOrderContentView.setAlpha(1f);
    }

    private void resetMapUserInteraction() throws Exception {
        mMapView.setUserInteracted(false);
    }

    private void animateChatExpand(@NonNull DragState dragState, PropertyAnimator.FinishCallback onFinished) {
        Queue<AnimationStep> animationQueue;
        // Nothing runs when the content is already MAXIMIZED. The overlay and alpha fade are added
        // only outside edit and detail modes. Otherwise an empty queue from createQueue is passed.
        if (mOrderContentView.getAnimatingState() != BottomSheetState.MAXIMIZED) {
            if (!(mOrderContentView.isAnyEditActive() || mOrderContentView.isDetailMode())) {
                showOverlayView();
                animationQueue = animatorController.buildAlphaFade(dragState, true, null);
            } else {
                animationQueue = animatorController.createQueue();
            }
            Queue<AnimationStep> updatedAnimation = animatorController.createAnimations(dragState,
                    ComplexAnimatorController.Animation.CHAT_EXPAND, this::startChatExpandAnimation, this::endChatExpandAnimation);
            animationQueueRunner.start(updatedAnimation, animationQueue, onFinished);
        }
    }

    private void sendPenaltyDialogShowEvent() {
        Bundle params = new Bundle();
        Analytics.getInstance().logEvent("on_penalty_dialog_show", params);
    }

    private void startAutoSearch() {
        if (mOrderContentView != null) {
            mOrderContentView.setOrderState(OrderProcessStage.ORDER_AUTO_SEARCH);
            mOrderContentView.startAddressEdit();
            mOrderContentView.fillContainer();
        }
        if (mOrderControlView != null) {
            showInContainer(R.id.select_crew_activity_bottom_container, mOrderControlView);
            Order order = OrderManager.getInstance().getCurrentOrder();
            boolean hasExistingOrder = order != null && order.getOrderId() != 0;
            // An order id of 0 means the order has not been created on the server yet.
            setCrewState(hasExistingOrder ? OrderStatus.AUTO_SEARCH_FOR_EXISTING_ORDER : OrderStatus.AUTO_SEARCH);
            dispatchOrderState();
        }
        if (mMapView != null) {
            // Ripple markers and map lock are applied only when the chat panel is hidden and no
            // suggestion is pending. Otherwise the type is stored in markersDisplayType for later.
            boolean canStartMap = mChatView.getDisplayState() == OrderAccelerationsView.DisplayState.HIDDEN
                    && !this.mOrderContentView.isSuggestionPending();
            if (canStartMap) {
                mMapView.setMarkersDisplayingType(MarkersDisplayType.RIPPLE_ANIMATION);
                mMapTouchLayer.setMapUserInteractionEnabled(false);
                mMapTouchLayer.setLongPressable(false);
                mMapView.fillContainer();
            } else {
                // applied later, once the chat panel is hidden
                markersDisplayType = MarkersDisplayType.RIPPLE_ANIMATION;
            }
        }
        if (OrderManager.getInstance().getCurrentOrder() != null) {
            updateOrderState();
        }
    }

    // A touch counts as a tap if it stays within 30 px of where it started
    private boolean isTapNearStart(float lastX, float lastY) {
        // this.lastX and this.lastY hold the start point, and -1 in either means none was
        // recorded, so the result is false. The parameters are the end point. Example: start (100,
        // 200), end (125, 190) gives deltas 25 and 10, which is a tap. An end x of 130 gives 30,
        // which is not, because the bound is strict.
        boolean isTapped = false;
        if (this.lastY != -1 && this.lastX != -1) {
            float deltaY = Math.abs(this.lastY - lastY);
            float deltaX = Math.abs(this.lastX - lastX);
            if (deltaY < 30 && deltaX < 30) {
                isTapped = true;
            }
        }
        return isTapped;
    }

    /**
     * Ends preliminary tracking and clears the busy flag. The availability value itself is not
     * used here.
     */
    private void onCrewAvailabilityRequestDone(Boolean isCrewInRadius) throws Exception {
        disposePrelimSubscription();
        toggleTracking();
        mIsCreatingOrder = false;
    }

    private void cancelOrderControls() {
        mOrderControlView.resetOrderState();
        finishOrderAndExit();
    }

    /**
     * A change counts only when both statuses are known and differ. Moving to NEW from
     * AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS, RESTORE_EXISTING_ORDER or
     * CREW_ARRIVED_TO_DEPARTURE_ADDRESS is never treated as a change.
     */
    private boolean hasPendingStateChange() {
        boolean hasPendingChange = false;
        if (mPreviousOrderStatus != null && mOrderStatus != null) {
            if ((mPreviousOrderStatus == OrderStatus.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS || mPreviousOrderStatus == OrderStatus.RESTORE_EXISTING_ORDER) && mOrderStatus == OrderStatus.NEW) {
                return false;
            }
        }
        if (mPreviousOrderStatus != null && mOrderStatus != null) {
            if (mPreviousOrderStatus == OrderStatus.CREW_ARRIVED_TO_DEPARTURE_ADDRESS && mOrderStatus == OrderStatus.NEW) {
                return false;
            }
        }
        if (mPreviousOrderStatus != null && mOrderStatus != null) {
            if (!mPreviousOrderStatus.equals(mOrderStatus)) {
                hasPendingChange = true;
            }
        }
        return hasPendingChange;
    }

    private void trackScreenView() {
        Analytics.getInstance().openScreen(this, Screens.SELECT_CREW, getClass(), new Bundle());
    }

    /**
     * Same screen setup as onCrewSelectionResumed, but it sends no request and leaves the busy
     * flag unchanged.
     */
    private void prepareExistingOrderCrewSelection() {
        if (mAutoSearchActive) {
            mAutoSearchActive = false;
        }
        // Устанавливаем состояние создания пользователю
        if (mOrderContentView != null) {
            mOrderContentView.setOrderState(OrderProcessStage.UPDATING_CREATED_ORDER_STATE);
            mOrderContentView.fillContainer();
        }
        if (mOrderControlView != null) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            boolean hasOrderId = order != null && order.getOrderId() != 0;
            if (hasOrderId) {
                setCrewState(OrderStatus.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);
                // Cancel-only controls are shown unless the order is already crew_assigned,
                // moving_to_source_address, crew_at_place or in_queue. A null state skips this
                // step too.
                if (order.getState() != null && !order.getState().equals("crew_assigned") && !order.getState().equals("moving_to_source_address") && !order.getState().equals("crew_at_place") && !order.getState().equals("in_queue")) {
                    mOrderControlView.showCancelOnly(hasPendingStateChange());
                }
                // The draft's crew choice is locked while availability is being checked.
                if (OrderManager.getInstance().getDraft() != null) {
                    OrderManager.getInstance().getDraft().setCrewSelectable(false);
                }
            } else {
                setCrewState(OrderStatus.CHECKING_CREW_AVAILABILITY);
                mOrderControlView.showCancelOnly(hasPendingStateChange());
                if (OrderManager.getInstance().getDraft() != null) {
                    OrderManager.getInstance().getDraft().setCrewSelectable(false);
                }
            }
            showDepartureAddressMarkers();
            showInContainer(R.id.select_crew_activity_bottom_container, mOrderControlView);
        }
        if (mMapView != null) mMapView.fillContainer();
    }

    private boolean hasCrewAssigned() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null && order.getCrew() != null;
    }

    /**
     * Old children are removed before the container is shown, so it opens empty.
     */
    private void showBottomContainer() {
        mBottomContainer2.removeAllViews();
        mBottomContainer2.setVisibility(View.VISIBLE);
    }

    private void dismissSecondSnackbar(View v) {
        mSecondSnackbar.s();
    }

    /**
     * True only when an order exists and has no payment.
     */
    private boolean hasEmptyOrderField() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null && order.getPayment() == null;
    }

    private void sendCrewSelectOnMapEvent() {
        Bundle params = new Bundle();
        Analytics.getInstance().logEvent("on_crew_select_on_map", params);
    }

    /**
     * Sets the busy flag that the availability and creation callbacks clear. An order that already
     * has a non-zero id only reloads its status. Without an id a new order request is sent.
     */
    private void onCrewSelectionResumed() {
        mIsCreatingOrder = true;
        if (mAutoSearchActive) {
            Analytics.getInstance().logScreenRestart();
            sendCrewSelectOnMapEvent();
            mAutoSearchActive = false;
        }
        // Устанавливаем состояние создания пользователю
        if (mOrderContentView != null) {
            mOrderContentView.setOrderState(OrderProcessStage.UPDATING_CREATED_ORDER_STATE);
            mOrderContentView.fillContainer();
        }
        if (mOrderControlView != null) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            boolean hasOrderId = order != null && order.getOrderId() != 0;
            if (hasOrderId) {
                setCrewState(OrderStatus.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);
                if (order.getState() != null && !order.getState().equals("crew_assigned") && !order.getState().equals("moving_to_source_address") && !order.getState().equals("crew_at_place") && !order.getState().equals("in_queue")) {
                    mOrderControlView.showCancelOnly(hasPendingStateChange());
                }
                if (OrderManager.getInstance().getDraft() != null) {
                    OrderManager.getInstance().getDraft().setCrewSelectable(false);
                }
                loadOrderStatus();
            } else {
                setCrewState(OrderStatus.CHECKING_CREW_AVAILABILITY);
                mOrderControlView.showCancelOnly(hasPendingStateChange());
                if (OrderManager.getInstance().getDraft() != null) {
                    OrderManager.getInstance().getDraft().setCrewSelectable(false);
                }
                sendOrderRequest();
            }
            showDepartureAddressMarkers();
            showInContainer(R.id.select_crew_activity_bottom_container, mOrderControlView);
        }
        if (mMapView != null) mMapView.fillContainer();
    }

    /**
     * A null direction and NOT_DETECTED both count as no scroll.
     */
    private boolean isDraggableScrolled() {
        return mGestureDirection != null && mGestureDirection != TouchGestureDetector.GestureDirection.NOT_DETECTED;
    }

    /**
     * The button is re-enabled and the busy flag cleared so that the user can try again.
     */
    private void onCreateOrderError(Throwable error) throws Exception {
        showCreateOrderError();
        enableActionButton();
        Logger.getInstance().logCaughtError(error);
        mIsCreatingOrder = false;
    }

    private void onOrderStateError(Throwable error) {
        showUnableToCancelOrderDialog();
        Logger.getInstance().logCaughtError(error);
    }

    private boolean hasCrewWithData() {
        OrderDraft order = OrderManager.getInstance().getDraft();
        return order != null && order.getCrewData() != null;
    }

    private void sendScreenOpenEvent() {
        Bundle params = new Bundle();
        Analytics.getInstance().logEvent("on_select_crew_screen_open", params);
    }

    /**
     * Leaves the sheet collapsed with map interaction back on and crew-list swiping off.
     */
    private void collapseChat() {
        mOrderContentView.setAnimatingContainerState(BottomSheetState.COLLAPSED);
        mOrderContentView.resetViewsForNoOrder();
        isChatAnimating = false;
        mCrewListView.setSwipeEnabled(false);
        mMapTouchLayer.setMapUserInteractionEnabled(true);
        resetSheetState();
        mOrderControlView.hideFlap();
    }

    /**
     * Crew selection is shown for a cash user who has any orders, or whenever it is forced.
     */
    private boolean canShowCrewSelection() {
        return (OrderManager.getInstance().isUsingCash() && OrderManager.getInstance().hasAnyOrders()) || isCrewSelectionForced();
    }

    private void attachBottomContainers() {
        addViewToContainer(mBottomContainer2, mOrderControlView);
    }

    private void dismissFirstSnackbar(View v) {
        mFirstSnackbar.s();
    }

    /**
     * Top constraints of the main and draggable containers are cleared and the bottom container's
     * top margin is set to 0. All three containers are then laid out again. A restored existing
     * order also refreshes its content from the status.
     */
    private void updateConstraintLayout() {
        ConstraintLayout constraintLayout = (ConstraintLayout) mConstraintContainer;
        ConstraintSet set = new ConstraintSet();
        set.clone(constraintLayout);
        set.clear(R.id.select_crew_activity_main_container, ConstraintSet.TOP);
        set.clear(R.id.draggable_container, ConstraintSet.TOP);
        set.applyTo(constraintLayout);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mBottomContainer.getLayoutParams();
        params.topMargin = 0;
        mBottomContainer.setLayoutParams(params);
        mBottomContainer.requestLayout();
        mDraggableContainer.requestLayout();
        mBottomContainer2.requestLayout();
        if (mode == OrderMode.RESTORING_EXISTING_ORDER) {
            if (mOrderContentView != null) mOrderContentView.updateFromOrderStatus();
        }
    }

    /**
     * The callback fires at most once. The reference is cleared after the call, and if the
     * referent is already gone nothing happens.
     */
    private void notifySecondaryHistoryListener() {
        if (sPendingHistoryListener != null) {
            OrdersHistoryActivity.HistoryCallback cb = sPendingHistoryListener.get();
            if (cb != null) {
                cb.onDone();
                sPendingHistoryListener.clear();
            }
        }
    }

    /**
     * Expansion needs an upward gesture and a container still below the maximum draggable height.
     * A live move is allowed even while the chat animates.
     */
    private boolean canExpandContent(boolean isActionMove) {
        int maxHeight = getMaxDraggableHeight();
        ViewGroup.LayoutParams layoutParams = mDraggableContainer.getLayoutParams();
        return (isActionMove || !isChatAnimating) && mGestureDirection == TouchGestureDetector.GestureDirection.UP && layoutParams.height < maxHeight;
    }

    private void hideOverlayView2() {
        mOverlayView2.setVisibility(View.GONE);
    }

    private void finishOrderControls() {
        mOrderControlView.hideStatusOnly();
        finishOrderAndExit();
    }

    /**
     * Only positive ids are saved, as decimal text: id 1234 is saved as "1234".
     */
    private void storeCurrentOrderId() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null && order.getOrderId() > 0) {
            OrderManager.getInstance().saveRouteKey(String.valueOf(order.getOrderId()));
        }
    }

    /**
     * News opens first when available, then the vibrator is fetched and the cost holder and group
     * provider are reset.
     */
    private void initSystemServices() {
        if (PushProvider.getInstance().isNewsAvailable()) {
            NewsActivity.start(this, true, -1, -1, false);
        }
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        OrderManager.getInstance().resetCostHolder();
        VtmGroupProvider.getInstance().reset();
    }

    /**
     * Only UP and DOWN count as moving the sheet.
     */
    private boolean isSheetMoving() {
        return mGestureDirection != null && (mGestureDirection == TouchGestureDetector.GestureDirection.DOWN || mGestureDirection == TouchGestureDetector.GestureDirection.UP);
    }

    private void showCrewPanel() {
        mSecondaryPanel.setVisibility(View.VISIBLE);
        mSecondaryPanel.setAlpha(1f);
    }

    private void onOrderContentClick(View target) {
        hideOrderInfoViews();
    }

    /**
     * Same one-shot cancel as cancelPrimaryDelayedTask, for the secondary pair.
     */
    private void cancelSecondaryDelayedTask() {
        if (mSecondaryLooper != null && mSecondaryTask != null) {
            mSecondaryLooper.removeCallbacks(mSecondaryTask);
            mSecondaryLooper = null;
            mSecondaryTask = null;
        }
    }

    /**
     * Same one-shot rule as notifySecondaryHistoryListener, for the primary reference.
     */
    private void notifyPrimaryHistoryListener() {
        if (ordersHistoryListenerRef != null) {
            OrdersHistoryActivity.HistoryCallback cb = ordersHistoryListenerRef.get();
            if (cb != null) {
                cb.onDone();
                ordersHistoryListenerRef.clear();
            }
        }
    }

    private void onCrewLoadError(Throwable error) {
        showUnableToCancelOrderDialog();
        Logger.getInstance().logCaughtError(error);
    }

    /**
     * The order's crew is cleared even when no crew was selected or the available list is null or
     * empty.
     */
    private void removeSelectedCrew() {
        Crew crew = OrderManager.getInstance().getSelectedCrew();
        List<Crew> crews = CrewRepository.getInstance().getAvailableCrews();
        if (crews != null && !crews.isEmpty() && crew != null) {
            crews.remove(crew);
        }
        OrderManager.getInstance().setOrderCrew(null);
    }

    /**
     * Unlike animateChatExpand, this always shows the overlay and fades, and it marks the
     * accelerations view VISIBLE before the animation starts.
     */
    private void animateAccelerateExpand(@NonNull DragState dragState, PropertyAnimator.FinishCallback onFinished) {
        mOrderAccelerationsView.setDisplayState(OrderAccelerationsView.DisplayState.VISIBLE);
        showOverlayView();
        Queue<AnimationStep> defaultQueue = animatorController.buildAlphaFade(dragState, true, null);
        Queue<AnimationStep> animationQueue = animatorController.createAnimations(dragState,
                ComplexAnimatorController.Animation.ACCELERATE_EXPAND, this::startAccelerateAnimation, this::hideOrderViews3);
        animationQueueRunner.start(animationQueue, defaultQueue, onFinished);
    }

    private void resetOrderViewsAlpha() {
        mOrderContentView.setVisibility(View.GONE);
        mBottomContainer2.setVisibility(View.GONE);
        mOrderControlView.setAlpha(1f);
        mOrderContentView.setAlpha(1f);
    }

    /**
     * A null result is treated as a failed request and shows the creation error. Either way the
     * busy flag is cleared.
     */
    private void onCrewAvailabilityResult(Boolean aBoolean) throws Exception {
        if (aBoolean == null) {
            showCreateOrderError();
        } else {
            setCrewState(aBoolean ? OrderStatus.CREW_AVAILABLE : OrderStatus.CREW_UNAVAILABLE);
            dispatchOrderState();
        }
        mIsCreatingOrder = false;
    }

    private void onOrderStateChanged(OrderStatus orderStatus) {
        onOrderStateConfirmed(orderStatus);
    }

    /**
     * Runs on every creation result. The busy flag and the action button are reset first so that
     * each branch below, including the error ones, leaves the screen ready to retry. Insufficient
     * funds and a blocked response both open the same funds dialog, but only the funds case also
     * hides the order and top views.
     */
    private void handleOrderCreationResult(OrderForCreatingResponse orderForCreatingResponse) {
        OrderStatus orderStatus;

        enableActionButton();
        mIsCreatingOrder = false;

        if (!orderForCreatingResponse.isSuccess()) {
            if (orderForCreatingResponse.isInsufficientFunds()) {
                hideOrderViews();
                hideTopViews();
                showInsufficientFundsDialog();
            } else if (orderForCreatingResponse.isCrewUnavailable() || orderForCreatingResponse.isNoCrewsAvailable()) {
                disposePrelimSubscription();
                OrderManager.getInstance().setRouteLocked(true);
                orderStatus = OrderStatus.CREW_UNAVAILABLE;
                mOrderContentView.setOrderState(OrderProcessStage.SELECTING_AVAILABLE_CREW);
                setCrewState(orderStatus);
                dispatchOrderState();
            } else if (orderForCreatingResponse.isBlocked()) {
                showInsufficientFundsDialog();
            } else if (orderForCreatingResponse.isDataError()) {
                showCreateOrderDataError();
            } else if (orderForCreatingResponse.isRedirectRequired()) {
                OrderManager.getInstance().initCostCache(orderForCreatingResponse);
                handleRedirect(orderForCreatingResponse.getRedirectId(), this::cancelOrderAndExit);
            } else {
                showCreateOrderError();
            }
        } else {
            orderStatus = OrderStatus.CREW_AVAILABLE;
            OrderManager.getInstance().setRouteLocked(false);
            setCrewState(orderStatus);
            dispatchOrderState();
        }
    }

    /**
     * Works only when both handler and task are set. Both are then nulled, so a second call does
     * nothing.
     */
    private void cancelPrimaryDelayedTask() {
        if (mPrimaryLooper != null && mPrimaryTask != null) {
            mPrimaryLooper.removeCallbacks(mPrimaryTask);
            mPrimaryLooper = null;
            mPrimaryTask = null;
        }
    }
}
