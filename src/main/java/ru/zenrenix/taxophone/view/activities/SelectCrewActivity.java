/*
 * Follows one taxi order from crew selection to the end of the trip. The screen has a map, a
 * draggable sheet with the order's content, a bottom block holding the controls, crew list or
 * chat, and panels that slide over the sheet. refreshOrderSubscriptions polls the order every five
 * seconds. applyOrderState maps the server state to an OrderStatus through setCrewState, and
 * dispatchOrderState routes each status to the steps that rearrange views, markers and controls,
 * or that leave the screen. Sheet touches go to a ContentDragAnimator or to the sheet's children,
 * by gesture direction. Subscriptions live in two composites that onDestroy clears.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.account.AccountHolder;
import ru.zenrenix.taxophone.core.account.client.BonusInfo;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.core.analytics.screens.Screens;
import ru.zenrenix.taxophone.core.config.AppConfig;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.core.navigation.NavigationSettings;
import ru.zenrenix.taxophone.core.navigation.road_events.RoadEvent;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.crews.cache.CrewRepository;
import ru.zenrenix.taxophone.domain.push.PushProvider;
import ru.zenrenix.taxophone.domain.requests.RequestsManager;
import ru.zenrenix.taxophone.domain.time.ServerClock;
import ru.zenrenix.taxophone.fragments.dialogs.CancelOrderDialog;
import ru.zenrenix.taxophone.fragments.dialogs.CardAuthDialog;
import ru.zenrenix.taxophone.fragments.dialogs.ConfirmDialog;
import ru.zenrenix.taxophone.fragments.dialogs.CrewDialog;
import ru.zenrenix.taxophone.fragments.dialogs.DialogView;
import ru.zenrenix.taxophone.fragments.dialogs.InfoDialog;
import ru.zenrenix.taxophone.fragments.dialogs.InsufficientFundsDialog;
import ru.zenrenix.taxophone.fragments.dialogs.InsufficientFundsRefillDialog;
import ru.zenrenix.taxophone.fragments.dialogs.LaunchTypeDialog;
import ru.zenrenix.taxophone.fragments.dialogs.MessageDialog;
import ru.zenrenix.taxophone.fragments.dialogs.OrderDialog;
import ru.zenrenix.taxophone.fragments.dialogs.RoadEventDialog;
import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialogFragment;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.managers.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.managers.contacts.ContactsManager;
import ru.zenrenix.taxophone.managers.notifications.NotificationsManager;
import ru.zenrenix.taxophone.managers.orders.api.errors.CallRequestException;
import ru.zenrenix.taxophone.managers.price.PriceManager;
import ru.zenrenix.taxophone.managers.road_events.RoadEventsManager;
import ru.zenrenix.taxophone.managers.route.RouteManager;
import ru.zenrenix.taxophone.managers.settings.SettingsManager;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CrewSelection;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.AvailableCrew;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentAuthorization;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentResult;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.ClipboardHelper;
import ru.zenrenix.taxophone.utils.PhoneUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ContentDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.DragState;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimationHelper;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.utils.animation_utils.steps.AnimationStep;
import ru.zenrenix.taxophone.utils.animation_utils.steps.StepsRunner;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.activities.base.OrderCheckActivity;
import ru.zenrenix.taxophone.view.activities.helpers.ScreenHelper;
import ru.zenrenix.taxophone.view.activities.order_mode.OrderMode;
import ru.zenrenix.taxophone.view.view.OrderAccelerationsView;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.TouchGestureDetector;
import ru.zenrenix.taxophone.view.view.createorder.MapViewFactory;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.mapmodel.BottomSheetState;
import ru.zenrenix.taxophone.view.view.mapmodel.CrewSortOrder;
import ru.zenrenix.taxophone.view.view.mapmodel.MapGeoPosition;
import ru.zenrenix.taxophone.view.view.mapmodel.MapMarkerDescriptor;
import ru.zenrenix.taxophone.view.view.mapmodel.MarkersDisplayType;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderProcessStage;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderStatus;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.MapChatView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewPagerView;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewSwipePagerView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportListener;

/**
 * The activity registers itself as the listener of its child views and dialogs. The order content,
 * controls, pagers, chat, map chat and dialogs all report back to this one object, and it keeps
 * the shared state in the fields below.
 */
public class SelectCrewActivity extends OrderCheckActivity implements
        SelectCrewSwipePagerView.SwipeListener,
        OrderContentView.OrderContentListener,
        BaseMapView.MapListener,
        MapViewTouchableLayer.MapTouchListener,
        OrderControlView.OrderControlListener,
        OrderAccelerationsView.AccelerationCompletedListener,
        SelectCrewPagerView.PagerListener,
        SelectCrewPagerView.ViewCloseListener,
        CardAuthDialog.Listener,
        LaunchTypeDialog.Listener,
        CancelOrderDialog.CancelOrderDialogListener,
        DialogView.DialogViewListener,
        RoadEventDialog.RoadEventListener,
        ChatView.ChatViewListener,
        MapChatView.MapChatListener,
        SpecialTransportListener {

    /**
     * UNKNOWN until initCrewsChoice decides once from CrewRepository. applyCrewChoice then shows
     * the sheet in full for AVAILABLE, collapses it to its info part for UNAVAILABLE and changes
     * nothing for UNKNOWN.
     */
    @Keep
    private enum CrewsChoice { AVAILABLE, UNAVAILABLE, UNKNOWN }

    private static boolean isShowing;
    /**
     * Held weakly so this static field does not keep the caller alive. Both history start methods
     * set it, and notifyPrimaryHistoryListener runs it at most once, then clears it, when the
     * screen is left.
     */
    private static WeakReference<OrdersHistoryActivity.Callback> primaryHistoryListener;
    /**
     * Set only by startFromHistoryWithPending. notifySecondaryHistoryListener runs it once, as the
     * return action handed to the funds-filling screen.
     */
    private static WeakReference<OrdersHistoryActivity.Callback> secondaryHistoryListener;
    private PinView pinView;
    /**
     * Becomes true during a vertical move when the sheet can go no further and the inner pager
     * reports scrolling for that direction. While it is true, later moves of the gesture no longer
     * reach the draggable container. Up and cancel clear it.
     */
    private boolean isSheetDragging;
    private View headerView;
    /**
     * True once a move has been forwarded to the sheet's children, so the closing up or cancel is
     * sent to them too, even when the touch was not a tap.
     */
    private boolean sheetTouchStarted;
    private TabLayout tabLayout;
    private ViewGroup contentRootLayout;
    private View footerView;
    private boolean isPaused;
    private TextView titleView;
    private TextView subtitleView;
    private TextView hintView;
    private ScreenHelper screenHelper;
    /**
     * The bottom block's layout params, saved by prepareChatMode before the chat makes the block
     * fill its parent. closeChat puts them back when the chat closes.
     */
    private ViewGroup.LayoutParams defaultContainerLayoutParams;
    private boolean orderUpdatePending;
    private boolean isInitialized;
    private boolean isOrderRestored;
    private Snackbar errorSnackbar;
    private boolean isOrderLoaded;
    private Snackbar infoSnackbar;
    /**
     * Height of the bottom block, saved just before a panel or the chat expands.
     * buildAnimationParams hands it to the animators as the collapsed bottom height.
     */
    private int bottomContainerHeight;
    private boolean isCameraMoved;
    /**
     * Height of the sheet, saved at the same moments. It is handed over as the collapsed top
     * height, so a later collapse returns the sheet to it.
     */
    private int mainContainerHeight;
    private boolean isMapReady;
    private Disposable orderSubscription;
    private ConfirmDialog confirmDialog;
    /**
     * The running crew-load subscription. loadCrews starts no new load while it is live, and
     * disposePrelimSubscription disposes and clears it so that the next call can start afresh.
     */
    private Disposable pollDisposable;
    private OrderDialog orderDialog;
    /**
     * The order-polling chain from refreshOrderSubscriptions. It is disposed when the connection
     * is lost, when an order edit is sent and after a cancel is submitted, so that a later refresh
     * builds a new chain.
     */
    private Disposable pollingSubscription;
    private Disposable chatSubscription;
    private boolean isCrewsShown;
    private int previousSheetHeight;
    private int sheetHeight;
    /**
     * Latches the crew-list setup in showAvailableCrewsList, so that polls repeating
     * CREW_UNAVAILABLE do not redo it. Several state handlers clear it, and the next crew-list
     * state then sets the list up again.
     */
    private boolean isCrewListRequested;
    private boolean isCreatingOrder;
    /**
     * Set once by onOrderUpdated when it first shows the crew info. While it is true,
     * buildAnimationParams passes no order state to the animators. resetOrderUi and resetCrewState
     * clear it.
     */
    private boolean crewListNeedsRefresh;
    /**
     * Latches the first CREW_AVAILABLE_AND_ASSIGNED step in onOrderUpdated. resetOrderState and
     * resetCrewState clear it, so a later assignment is reported again.
     */
    private boolean isCrewAssigned;
    private float sheetOffset;
    /**
     * Written only through setCrewState, which moves the old value into previousState.
     * dispatchOrderState routes on this field, and hasPendingStateChange compares the pair.
     */
    private OrderStatus currentState;
    private OrderStatus previousState;
    private CrewDialog crewDialog;
    private boolean isOrderHighlighted;
    /**
     * A markers type waiting to be applied. The map steps store it here instead of showing it
     * while the chat is open or an address suggestion is pending, and setActionButtonListener
     * applies it later. openMapSearch and refreshMapMarkers also save the map's current type here,
     * and closeMapSearch restores it.
     */
    private MarkersDisplayType markersDisplayType;
    private boolean isVisibleToUser;
    private boolean isChatShown;
    /**
     * Handler and runnable of the delayed updateOrderState that scheduleStateUpdate posts two
     * seconds ahead. cancelPrimaryDelayedTask removes the runnable and clears both fields.
     */
    private Handler mainHandler;
    private ViewGroup constraintContainer;
    private Runnable pendingAction;
    private ViewGroup bottomContainer;
    /**
     * Handler and runnable that hide the penalty panel ten seconds after showPenaltyPanel shows
     * it. cancelSecondaryDelayedTask removes the runnable and clears both fields.
     */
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
    private MapChatView finishOrderView;
    /**
     * The direction the TouchGestureDetector has settled on for the current gesture, NOT_DETECTED
     * until it decides. onSheetTouch, canExpandSheet and shouldCollapseContent all read it.
     */
    private TouchGestureDetector.GestureDirection interceptListener;
    private BaseMapView mapView;
    private TouchGestureDetector touchDispatcher;
    private MapViewTouchableLayer mapTouchLayer;
    /**
     * Set on the first move of a gesture on the draggable container, when the order content is
     * handed to the drag animator. Up and cancel clear it so that the next gesture hands the
     * content over again.
     */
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
     * In onMapTouch, moves reach the drag animator only while this is true. Every down, up and
     * cancel sets it. onShow and onHide clear it, so once the sheet reports a finished show or
     * hide, the rest of that gesture is no longer forwarded.
     */
    private boolean isBackPressEnabled = true;
    /**
     * Set by setSheetExpanded from the pager's scroll report. An upward gesture while it is true
     * goes to the sheet's children instead of dragging, and canExpandSheet needs it false outside
     * a move.
     */
    private boolean isChatAnimating = false;
    /**
     * Set by setSheetExpanded from the pager's at-start flag. A downward gesture while it is true
     * goes to the sheet's children instead of dragging the sheet down.
     */
    private boolean isMapLocked = false;
    /**
     * isAllPanelsHidden requires this to be true before touches on the sheet are treated as drags.
     */
    private boolean firstResumeFlag = true;
    /**
     * Starts as UNKNOWN, so the first call of initCrewsChoice makes the decision.
     */
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;
    private boolean initialRestoreFlag = true;
    /** Способ запуска активити */
    private OrderMode activityMode;
    private TextView crewCountText;
    private boolean isChatVisible;
    private boolean chatRequested;
    private boolean isAddressSelecting;
    private boolean isCrewSelectionShown;
    private boolean firstResume = true;
    private boolean isFirstCrewUpdate = true;
    private boolean isResetPending;
    /**
     * True until the first CREW_UNAVAILABLE while an existing order is restored. That first time
     * the crew list is shown without the selection animation.
     */
    private boolean initialRestore = true;
    /**
     * Set when an order edit changes the order's state. The next applyOrderState consumes it to
     * reset the accelerations and refresh the controls once.
     */
    private boolean initialOrderPending;
    /**
     * Latches the short vibration that marks the crew's arrival, so it comes only the first time
     * resumeCrewState runs.
     */
    private boolean crewInitialized;
    private boolean detailsInitialized;
    /**
     * Heights measured by the one-shot layout listeners in setupLayoutListeners. The map padding
     * is set only once both are above zero.
     */
    private int bottomContentHeight;
    private int lastPanelHeight;
    /**
     * Static. When it is true, updateLayoutSizes opens the chat without the expand animation, and
     * onFirstStatusShown leaves the controls where they are. showOrderPanel clears it.
     */
    private static boolean drawerUnlocked;
    private TextView etaText;
    private TextView priceText;
    private TextView distanceText;
    private ConfirmDialog holdConfirmDialog;
    /**
     * The five-second timer started when a map touch ends. A new touch down disposes it, so the
     * map's user-interacted flag is not reset in the middle of a gesture.
     */
    private Disposable interactionDisposable;
    private View departureInfoView;
    /**
     * Static flag that makes checkChatVisibility open the chat, as a pending chat push does.
     */
    private static boolean shouldOpenChat;
    /**
     * While true, the payment-type-changed notice and the hold-success snackbar are not shown by
     * checkPaymentOptions. The card authorisation request still is.
     */
    private boolean suppressPaymentNotices;
    /**
     * Latches so the payment-type-changed snackbar and the card authorisation request each appear
     * at most once while this screen lives.
     */
    private boolean paymentTypeChangedShown;
    private Snackbar holdSuccessSnackbar;
    private boolean cardAuthShown;
    private Snackbar paymentTypeChangedSnackbar;
    private InfoDialog infoDialog;
    /**
     * While true, dispatchOrderState returns at once, so a new state is recorded by setCrewState
     * but not acted on.
     */
    private boolean stateUpdatesPaused;
    private boolean isExpanded;
    private boolean isAnimating;
    private boolean isSheetAnimating = false;
    private boolean canUpdateState = true;
    /**
     * Static, written by the start methods. It is true only when the screen was opened from a
     * notification.
     */
    private static boolean isNotification;
    private View centerMarkerView;
    /**
     * Set by onUpdate when a drag of the sheet begins and consumed by onHide.
     * requestActiveOrderCheck and onOrderCheckResult also write it with whether the order is still
     * in progress, and showPenaltyPanel does nothing while it is true.
     */
    private boolean isOrderCreated;
    private boolean isMapInitialized;
    private CrewDialog crewListener;
    private boolean isBackPressed;
    /**
     * The server's order state, captured before submitOrder or onClientInside sends its request.
     * sendOrderCancelEvent reports it, and it is cleared afterwards, on success and on error
     * alike.
     */
    private String currentOrderState;
    private boolean isAlreadyFixed;
    /**
     * Kept once made, so subscribeToRouteUpdates does not subscribe again on each resume.
     * releaseResources drops the reference.
     */
    private Disposable routeSubscription;
    private boolean isApproachingAnimation = false;
    private View extraTopButton;
    private boolean isDefaultLayoutSet;
    /**
     * onShow takes its expanding branch only while this is true, and it clears the flag there.
     */
    private boolean isExpandPending;
    private Disposable statusDisposable;
    /**
     * Latches the payment check that onOrderUpdated starts, so it runs only on the first update.
     */
    private boolean isPaymentPending;
    /**
     * Set when a crew is picked on the map. While it is true, hideOrderDetails does not restart
     * the auto search. onCrewSelectionResumed logs the map selection and clears it, as do the exit
     * paths.
     */
    private boolean isAutoSearchActive;
    private boolean isCrewSelected;
    private boolean isMapTouching;
    private boolean isInteractionEnabled = true;
    private boolean isPausedState;
    private boolean isAfterUnlockResume;
    /**
     * Map zoom saved by onShowMap before the map chat opens, and restored by onBackRequested when
     * it closes.
     */
    private float mapZoom;
    private boolean isAfterExpand;
    /**
     * The payment transaction that waits for the amount held on the card.
     */
    private String authTransactionId;

    // Picks the status to show after the order has been cancelled
    private OrderStatus getCanceledStatus() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        Crew assignedCrew = OrderManager.getInstance().getAssignedCrew();
        // A created order with no assigned crew was still in auto search, so that case is checked
        // first. An order waiting for the client's confirmation ends the availability check.
        // Anything else, including no order at all, counts as a plain cancel.
        if(currentOrder != null && assignedCrew == null)
            return OrderStatus.AUTO_SEARCH_CANCELED;
        if(currentOrder != null && currentOrder.getState() != null && currentOrder.getState().equals("waiting_confirm"))
            return OrderStatus.CHECKING_CREW_AVAILABILITY_CANCELED;
        return OrderStatus.ORDER_CANCELED;
    }

    private void closeOrderContent() {
        this.orderContentView.closeCrewGroup();
    }

    /**
     * Runs for every polled order, from refreshOrderState. It reads the current order from
     * OrderManager rather than from its argument, lets applyOrderState follow the server state,
     * and keeps the accelerations panel and the order content in step with the new data.
     */
    private void onOrderReceived(Order order) throws Exception {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        if(currentOrder != null)
            this.showOrder(currentOrder);

        // An open accelerations panel shows prices for the updated order and may be used again.
        if(this.accelerationDetector != null && this.accelerationDetector.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
            this.accelerationDetector.updatePriceLabels();
            this.accelerationDetector.setCanAccelerate(true);
        }

        if(this.orderContentView != null) {
            // A crew-group editor left open is closed. While the order is being updated, the
            // content may not be swiped.
            if(this.orderContentView.isEditingCrewGroup())
                this.orderContentView.closeCrewGroup();
            if(this.orderContentView.isOrderUpdating())
                this.orderContentView.setSwipeEnabled(false);
            // the details, open or not, follow the polled order (its route and price)
            this.orderContentView.onOrderDetailsChanged();
        }
    }

    /**
     * Handler for CREW_IS_ON_THE_WAY, reached through openOrderHistoryOrCallback on each poll in
     * that state. It stops crew and order updates, clears notifications and requirements, then
     * refreshes the sheet, controls, map and chat. Latching flags make the one-time steps run only
     * on the first call.
     */
    private void onOrderUpdated() {
        this.disposePrelimSubscription();
        OrderManager.getInstance().stopOrderUpdates();
        NotificationsManager.getInstance().clear();
        OrderManager.getInstance().saveCostCache();
        RequirementsManager.getInstance().clearRequirements();

        if(!this.isOrderHighlighted) {
            Order currentOrder = OrderManager.getInstance().getCurrentOrder();
            // The assignment inside the condition latches isOrderHighlighted. Once an order is
            // highlighted, later updates never call setTabTypefaceBold again.
            if(currentOrder != null && (this.isOrderHighlighted = currentOrder.isHighlighted())) {
                if(this.orderContentView != null)
                    this.orderContentView.setTabTypefaceBold();
            }
        }

        // The sheet moves to the status position only when no panel or chat covers it and the
        // client is not editing. The outer check lets a sheet already at status skip the whole
        // test.
        if(this.orderContentView != null && this.orderContentView.getAnimatingState() != BottomSheetState.STATUS) {
            if(this.secondaryPanel.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE
                    && this.chatView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE
                    && this.finishOrderView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE
                    && !this.orderContentView.isEditingCrewGroup()
                    && !this.orderContentView.isEditing()
                    && this.orderContentView.getAnimatingState() != BottomSheetState.STATUS
                    && this.orderContentView.getAnimatingState() != BottomSheetState.MAXIMIZED)
                this.animateToStatus(this.buildAnimationParams(null), () -> this.onStatusAnimationEnd());
        }

        // currentState must be non-null here, or equals throws.
        if(!this.currentState.equals(this.previousState))
            this.onOrderStatusChanged();

        // The cancel button follows whether OrderManager still allows the order to be cancelled.
        if(this.orderControlView != null)
            this.orderControlView.setCancelEnabled(this.canCancelOrder());

        // The crew info is shown once. The flag set here also makes buildAnimationParams send no
        // order state from now on.
        if(!this.crewListNeedsRefresh) {
            this.crewListNeedsRefresh = true;
            this.showCrewInfo();
        }

        this.refreshOrderInfo();

        // On the first update after the search is over, the state is recorded as assigned, which
        // moves the previous state. The assignment is then reported and drawn on the map.
        if(!this.isCrewAssigned && !OrderManager.getInstance().isSearchingCrew()) {
            this.isCrewAssigned = true;
            this.setCrewState(OrderStatus.CREW_AVAILABLE_AND_ASSIGNED);
            this.onCrewAssigned();
        }

        // Compared a second time because setCrewState above may have changed currentState. On a
        // change, the request flag is cleared so refreshCrews requests the crews again.
        if(!this.currentState.equals(this.previousState)) {
            this.isCrewListRequested = false;
            this.refreshCrews();
        }

        // The map switches to the crew and the arrival address.
        this.updateMapForTrip();

        // For a created order, the driver call and chat buttons are disabled and the chat icon and
        // badge are refreshed.
        if(OrderManager.getInstance().isOrderCreated()) {
            this.setCallAvailable(false);
            this.setChatAvailable(false);
            this.updateChatIcon(false);
            this.updateMessageCount(false);
            if(this.chatView != null)
                this.chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
        }

        // The payment state is asked for only once per screen.
        if(!this.isPaymentPending) {
            this.isPaymentPending = true;
            this.startPaymentCheck();
        }

        this.orderUpdatePending = false;

        // The penalty notice is offered once, on the first update.
        if(!this.isOrderInfoShown) {
            this.isOrderInfoShown = true;
            this.showOrderInfo();
        }
    }

    private void refreshMapState() {
        if(this.orderContentView != null && !this.isCreatingOrder && !SettingsManager.getInstance().isFeatureEnabled())
            this.orderContentView.closeCrewGroup();

        if(this.mapView != null && !this.isCreatingOrder && this.isMapReady) {
            this.mapView.setNeedToUpdateCrews(true);
            this.mapView.fillContainer();
        }

        if(!this.isCrewListRequested)
            this.refreshCrews();
    }

    /**
     * Stops the marker animations before the markers are removed.
     */
    private void resetMapMarkers() {
        if(this.mapView != null) {
            this.mapView.clearAnimations();
            this.mapView.clearMarkers();
        }
    }

    private Completable buildPaymentCompletable() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        OrderManager orderManager = OrderManager.getInstance();
        GpayTransaction transaction = paymentManager.getOptions().getGpayTransaction();
        if(paymentManager.isGpayEnabled() && orderManager.getCurrentOrder() != null
                && !paymentManager.isPaying() && transaction != null)
            return paymentManager.getCardStatusStream().ignoreElement();
        return Completable.complete();
    }

    /**
     * Touch handler of the dark overlay. A down closes the topmost open layer, one layer per
     * touch. Up and cancel perform a click so the overlay still reports clicks. Returning false
     * leaves the event to the view's own handling.
     */
    private boolean onBackTouch(View view, MotionEvent event) {
        if(event == null) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Layers are checked from the top: the accelerations panel, the cancel pager, a
                // draft crew that can still be selected, an edit in progress, a draft crew that
                // returns to its status, and finally the whole sheet collapses.
                if(this.accelerationDetector.getDisplayState().equals((OrderAccelerationsView.DisplayState.VISIBLE))) {
                    this.hideChatPanel();
                }
                else if(this.secondaryPanel.getDisplayState().equals((OrderAccelerationsView.DisplayState.VISIBLE))) {
                    this.setCrewSelectionMode(false);
                }
                else if(this.orderContentView.hasDraftCrew() && this.orderContentView.canSelectCrewState())
                    this.animateToSelection(this.buildAnimationParams(null), null);
                else if(this.orderContentView.isEditing())
                    this.orderContentView.onEditComplete();
                else if(this.orderContentView.hasDraftCrew())
                    this.animateToStatus(this.buildAnimationParams(null), null);
                else this.hideOrderPanel(null);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.overlayView.performClick();
                break;
        }
        return false;
    }

    /**
     * The OK action of the order-creation error dialogs. The crew choice is dropped, the caller is
     * told, and the main screen opens in place of this one.
     */
    private void cancelOrderAndExit() {
        OrderManager.getInstance().setOrderCrew(null);
        this.notifyPrimaryHistoryListener();
        MainActivity.start(this);
        this.finish();
    }

    /**
     * Handler for ORDER_CALCULATION_COMPLETED. An open chat is closed, and the order's cost,
     * requirements, counter, cache and route are reset. The finish screen then replaces this one,
     * and the snackbars and subscriptions are dropped.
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

    /**
     * Opens the accelerations panel halfway. One queue fades the overlay in from transparent,
     * while the other runs ACCELERATE_SEMI_EXPAND, showing the panel at its start and hiding the
     * order views at its end. The runner is handed callback for when it is done.
     */
    private void animateToCrewSelection(DragState dragState, PropertyAnimator.FinishCallback callback) {
        this.accelerationDetector.setDisplayState(OrderAccelerationsView.DisplayState.VISIBLE);
        this.showOverlayView();
        Queue<AnimationStep> alphaStep = this.animatorController.buildAlphaFade(dragState, true, null);
        Queue<AnimationStep> selectStep = this.animatorController
                .createAnimations(dragState, ComplexAnimatorController.Animation.ACCELERATE_SEMI_EXPAND, this::showSearchView, this::hideOrderViews3);
        this.animationQueueRunner.start(selectStep, alphaStep, callback);
    }

    /**
     * Disposes the crew load and clears the field, so the guard in loadCrews lets the next load
     * start.
     */
    private void disposePrelimSubscription() {
        if((this.pollDisposable != null) && !this.pollDisposable.isDisposed()) {
            this.pollDisposable.dispose();
            this.pollDisposable = null;
        }
    }

    private void subscribePayment() {
        Disposable paymentDisposable = this.buildPaymentCompletable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {}, AppLogger.getInstance()::logCaughtError);
        this.disposables.add(paymentDisposable);
    }

    /**
     * Run after the sheet collapses for a picked address: the action button takes the runnable.
     * Any markers type stored while the map was covered is applied now. The ripple and
     * departure-with-crews types keep the map from being moved or long-pressed.
     */
    private void setActionButtonListener(Runnable runnable) {
        this.actionButton.setOnClickListener(v -> {
            if(runnable != null) runnable.run();
        });

        if((this.markersDisplayType != null) && (this.mapView != null)) {
            boolean isInteractionAllowed = !(this.markersDisplayType == MarkersDisplayType.RIPPLE_ANIMATION)
                    && !(this.markersDisplayType == MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);

            this.mapTouchLayer.setMapUserInteractionEnabled(isInteractionAllowed);
            this.mapTouchLayer.setLongPressable(isInteractionAllowed);
            this.mapView.setMarkersDisplayingType(this.markersDisplayType);
            this.mapView.setAddressTypeToSelectByMoving(null);
            this.mapView.fillContainer();
        }
    }

    /**
     * Before the callback runs, the crew group is marked for a refresh, so the order content
     * reloads it.
     */
    private void onDismissClick(Runnable runnable, View view) {
        if(this.orderContentView != null) this.orderContentView.markCrewGroupRefreshPending();
        runnable.run();
    }

    /**
     * Supplies the preliminary-cost request for each polled order; the order itself is not used. A
     * failed request is subscribed again only for network errors.
     */
    private Publisher<OrderPreliminaryInfo> createCrewRequest(Order order) throws Exception {
        return this.getPreliminaryInfo()
                .retry(e -> this.applyCrewInfo(e))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Handler for AUTO_SEARCH_CANCELED. The order's payment caches are cleared and the cancel is
     * submitted. On success the controls are reset and the screen is left; on failure a dialog
     * says the order could not be cancelled.
     */
    private void onCrewNotFound() {
        this.hideOrderInfoViews();
        OrderManager.getInstance().saveCostCache();
        RequirementsManager.getInstance().clearRequirements();
        this.removeOrderCache();
        this.submitOrder(() -> this.cancelOrderControls(), e -> this.handleSubmitError(e));
    }

    /**
     * When the selection animation ends, the crews offered are listed.
     */
    private PropertyAnimator.FinishCallback createAnimationCallback() {
        return this::scheduleOrderUpdate;
    }

    /**
     * Disposes the order polling and clears the field, so refreshOrderSubscriptions builds a new
     * chain next time.
     */
    private void disposePollingSubscription() {
        if((this.pollingSubscription != null) && !this.pollingSubscription.isDisposed()) {
            this.pollingSubscription.dispose();
            this.pollingSubscription = null;
        }
    }

    /**
     * Builds a fresh snapshot of the screen for one animation or touch: the containers the
     * animators move, the saved heights and the order's flags. Several fields name the same
     * container because the animators read them under different roles. The snapshot is not kept,
     * so each caller builds its own.
     */
    private DragState buildAnimationParams(MotionEvent motionEvent) {
        OrderManager orderManager = OrderManager.getInstance();
        Order currentOrder = orderManager.getCurrentOrder();
        OrderModel draft = orderManager.getDraft();
        DragState dragState = new DragState();

        dragState.rootContainer          = this.constraintContainer;
        dragState.bottomContainer        = this.bottomContainer2;
        dragState.sheetContainer         = this.sheetContainer;
        dragState.lowerContainer         = this.bottomContainer2;
        dragState.overlayView            = this.overlayView;
        // The animators size the sheet above the bottom block and fade the overlay with it.
        dragState.topContainer           = this.sheetContainer;
        dragState.parentView             = this.constraintContainer;
        dragState.panelView              = this.sheetContainer;
        dragState.footerView             = this.bottomContainer2;
        dragState.shadowView             = this.overlayView;
        dragState.toggleView             = this.overlayView;
        dragState.motionEvent            = motionEvent;
        dragState.orderContentView       = this.orderContentView;
        dragState.hasOrder               = currentOrder != null;
        // A route exists when the order is final or when the draft already holds one.
        dragState.hasRoute =
                orderManager.isOrderFinal() ||
                        (draft != null &&
                                draft.getRoute() != null);

        // The view faded with the sheet is the open accelerations panel, else the open cancel
        // pager, else whatever view the order content chooses.
        dragState.alphaAnimatedView = (this.accelerationDetector != null && this.accelerationDetector.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE)
                ? this.accelerationDetector
                : (this.secondaryPanel != null && this.secondaryPanel.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE)
                ? this.secondaryPanel
                : this.orderContentView.getViewToAlphaAnimation();
        dragState.fadingView             = dragState.alphaAnimatedView;
        // No order state is passed before there is an order, and none after the crew info has been
        // shown.
        dragState.orderState             = (this.crewListNeedsRefresh || currentOrder == null)
                ? null
                : currentOrder.getState();
        dragState.mainContainerHeight = this.mainContainerHeight;
        dragState.bottomContainerHeight = this.bottomContainerHeight;
        // A collapse returns both blocks to the heights saved before they were expanded.
        dragState.collapsedTopHeight     = this.mainContainerHeight;
        dragState.collapsedBottomHeight  = this.bottomContainerHeight;
        dragState.useSelectionHeight     = orderManager.hasCrewsAvailable();
        dragState.editingCrewGroup       = this.orderContentView.isEditingCrewGroup();
        dragState.crewSelectionAllowed   = this.isCrewSelectionAllowed();
        return dragState;
    }

    /**
     * Touch handler of the draggable container. While a panel or the chat is open, every event is
     * consumed and nothing else happens. Otherwise a down starts a drag, and the first move hands
     * the order content to the drag animator. Later moves are forwarded only while the sheet can
     * grow or shrink in the gesture's direction. Up and cancel give the sheet container back to
     * the animator. The gesture detector sees every event.
     */
    private boolean onMapTouch(View view, MotionEvent event) {
        if(!this.isAllPanelsHidden() || event == null)
            return true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.isBackPressEnabled = true;
                this.bottomSheetAnimator.onTouch(this.buildAnimationParams(event), this);
                break;
            case MotionEvent.ACTION_MOVE:
                if(!this.isSwipeEnabled) {
                    this.isSwipeEnabled = true;
                    this.attachOrderContent(this.orderContentView);
                }

                if(this.isBackPressEnabled && (this.canExpandSheet(true) || this.shouldCollapseContent(true)))
                    this.bottomSheetAnimator.onTouch(this.buildAnimationParams(event), this);
                break;
            case MotionEvent.ACTION_CANCEL:
                this.isBackPressEnabled = true;
                this.isSwipeEnabled     = false;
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

        this.touchDispatcher.dispatch(event);
        return true;
    }

    /**
     * Runs when the client-inside report and the refresh after it complete: the 'client is coming'
     * control is hidden and the order is marked pending.
     */
    private void stopOrderControl() throws Exception {
        if(this.orderControlView != null) {
            this.orderControlView.hideClientComing();
            this.orderControlView.markOrderPending();
        }
    }

    /**
     * Handler for ORDER_CANCELED. It works like the other cancel handlers, but the order is also
     * saved to the cache and its timer stored before the cancel is submitted.
     */
    private void onOrderFailed() {
        this.hideOrderInfoViews();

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

    /**
     * Animates the sheet to the crew-selection position unless it is already there; in that case
     * callback is not called. The map is locked while the sheet moves. resetOrderContentState
     * unlocks it at the end and then calls callback.
     */
    private void animateToSelection(DragState dragState, PropertyAnimator.FinishCallback callback) {
        if(this.orderContentView.getAnimatingState() == BottomSheetState.SELECTION)
            return;

        this.mapTouchLayer.setMapUserInteractionEnabled(false);

        Queue<AnimationStep> alphaSteps = this.animatorController
                .buildAlphaFade(dragState, false, () -> this.onSelectionAnimationDone());

        Queue<AnimationStep> animationSteps = this.animatorController
                .createAnimations(dragState, ComplexAnimatorController.Animation.SELECT);

        this.animationQueueRunner.start(animationSteps, alphaSteps, () -> this.resetOrderContentState(callback));
    }

    /**
     * For online orders, every emission of the order subject asks again for the preliminary cost
     * of the order's details on an IO thread. The result itself is not used here.
     */
    private void subscribeOrderInfo() {
        OrderManager orderManager = OrderManager.getInstance();

        if(orderManager.isOnlineOrder()) {
            Disposable orderInfoSubscription = orderManager.getOrderSubject()
                    .flatMap(o -> orderManager.requestPreliminaryCost(orderManager.getOrderDetails()).toObservable().subscribeOn(Schedulers.io()))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(info -> {}, AppLogger.getInstance()::logCaughtError);
            this.disposables.add(orderInfoSubscription);
        }
    }

    private String getCrewName() {
        Crew selectedCrew = this.findSelectedCrew();
        if(selectedCrew == null) return null;
        return selectedCrew.getName();
    }

    private void resetToHidden() {
        this.attachContentTo(this.sheetContainer, this.orderContentView);
        this.startAutoSearch();
        this.accelerationDetector.setDisplayState(OrderAccelerationsView.DisplayState.HIDDEN);
        this.clearCrewSelection();
        this.isChatAnimating = false;
    }

    /**
     * Filter step of the polling chain: the server clock is synced only while the current order
     * has no payment set.
     */
    private boolean onPreliminaryInfo(OrderPreliminaryInfo preliminaryInfo) throws Exception {
        return this.hasEmptyOrderField();
    }

    /**
     * Handler for CHECKING_CREW_AVAILABILITY_CANCELED. The caches are cleared and the cancel is
     * submitted. Success hides the status and leaves the screen; failure shows the cannot-cancel
     * dialog.
     */
    private void onOrderTimeout() {
        this.hideOrderInfoViews();
        OrderManager.getInstance().saveCostCache();
        RequirementsManager.getInstance().clearRequirements();
        this.removeOrderCache();
        this.submitOrder(() -> this.finishOrderControls(), e -> this.onCrewLoadError(e));
    }

    /**
     * Animates the sheet to the status position unless it is already there; in that case callback
     * is not called. The overlay is faded out only when it is present, and otherwise an empty
     * queue runs beside the STATUS steps. collapseChatInternal sets the status state and then
     * calls callback.
     */
    private void animateToStatus(DragState dragState, PropertyAnimator.FinishCallback callback) {
        if(this.orderContentView.getAnimatingState() == BottomSheetState.STATUS)
            return;

        Queue<AnimationStep> alphaSteps = (this.overlayView.getVisibility() != View.GONE)
                ? this.animatorController.buildAlphaFade(dragState, false, () -> this.onAlphaFadeDone())
                : this.animatorController.createQueue();

        Queue<AnimationStep> animationSteps = this.animatorController
                .createAnimations(dragState, ComplexAnimatorController.Animation.STATUS, () -> this.onStatusShown());

        this.animationQueueRunner.start(animationSteps, alphaSteps, () -> this.onChatCollapsed(callback));
    }

    /**
     * onPause hides the map, so one second after each resume it is made visible again.
     */
    private void scheduleDelayedCheck() {
        Disposable delayCheck = Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showMap, AppLogger.getInstance()::logCaughtError);
        this.disposables.add(delayCheck);
    }

    private void cancelCurrentOrder() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        if(currentOrder != null)
            OrderManager.getInstance().removeOrder(currentOrder.getOrderId());
    }

    private int calculateSheetOffset() {
        int headerHeight = (int) this.getResources().getDimension(R.dimen.header_view_height_small);
        int cornerRadius = (int) this.getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        int controlHeight = this.orderControlView.isAttachedToWindow()
                ? this.orderControlView.getHeight()
                : this.crewListView.getHeight();
        return this.constraintContainer.getMeasuredHeight()
                - headerHeight
                - cornerRadius
                - controlHeight
                + (this.orderContentView.isEditingCrewGroup() ? cornerRadius : 0);
    }

    /**
     * Touch handler of the sheet container. It returns false so the container keeps its normal
     * dispatch. While a panel or the chat is open, events go only to the first visible child.
     * Otherwise each gesture is split between the draggable container, which drags the sheet, and
     * the sheet's children, which scroll and take taps, according to the direction the detector
     * reports.
     */
    private boolean onSheetTouch(View view, MotionEvent event) {
        if(!this.isAllPanelsHidden()) {
            if(event != null) this.dispatchTouchToChildren(event);
            return false;
        }

        if(event == null) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.lastTouchY = event.getRawY();
                this.lastTouchX = event.getRawX();
                this.dispatchTouchToDraggableContainer(event);
                this.dispatchTouchToChildren(event);
                break;

            case MotionEvent.ACTION_MOVE:
                // Nothing is forwarded until the detector has chosen a direction. For a vertical
                // gesture the sheet is dragged while it can grow or shrink. At its limit, the
                // children get the move only when the pager reports scrolling for that direction,
                // and later moves then stop going to the drag. A sideways gesture goes to the
                // children.
                if(this.isScrollStateDetected()) {
                    if(this.isSheetMoving()) {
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
                // The drag always gets the end of the gesture. The children get it when a move
                // already reached them or when the touch was a tap.
                this.dispatchTouchToDraggableContainer(event);

                if(this.sheetTouchStarted || this.isTapNearStart(event.getRawX(), event.getRawY()))
                    this.dispatchTouchToChildren(event);

                // The gesture's state is reset. The value -1 marks that no start point is
                // recorded, which makes isTapNearStart return false.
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

    /**
     * Result of requestOrderCreation, tested in this order. A created order moves to
     * CREW_AVAILABLE. A successful but uncreated response hides the screen and shows the
     * insufficient funds dialog, as a retryable one also does. Errors and data errors show their
     * dialogs. A response with its own message caches the cost, shows the message and sends the
     * order again once it is read.
     */
    private void handleCreateResponse(OrderForCreatingResponse response) {
        this.enableActionButton();
        this.isCreatingOrder = false;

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

    /**
     * Disposes chatSubscription when there is one; onPause and releaseResources call this.
     */
    private void disposeTimerSubscription() {
        if(this.chatSubscription != null) {
            this.chatSubscription.dispose();
            this.chatSubscription = null;
        }
    }

    /**
     * Height that the sheet and the controls cover at the map's bottom, used as the map's padding.
     * Example: crew info of 240 px and controls of 160 px give 400.
     */
    private int getBottomPadding() {
        int contentSize = 0;

        if (orderContentView != null) {
            // Before any edit, a driver-refused order with the sheet expanded counts its whole
            // content, and any other order counts the crew info. With no order, the measured
            // heights of the three containers are summed.
            if (orderContentView.isEditNotStarted()) {
                Order order = OrderManager.getInstance().getCurrentOrder();
                if (order != null) {
                    if (order.getState() != null &&
                        order.getState().equals("driver_refused") &&
                        orderContentView.getAnimatingState() == BottomSheetState.EXPANDED) {
                        contentSize += orderContentView.getMeasuredHeight();
                    } else {
                        contentSize += orderContentView.getCrewInfoHeight();
                    }
                } else {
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

    /**
     * Puts the order content back into the sheet, hides the accelerations panel and shows the
     * order views again. callback runs one second later on the current thread's looper.
     */
    private void hideOrderHistory(OrdersHistoryActivity.Callback callback) {
        bringViewsToFront(sheetContainer, orderContentView);

        accelerationDetector.setDisplayState(OrderAccelerationsView.DisplayState.HIDDEN);

        onPanelsHidden();

        new Handler().postDelayed(() -> {
            if (callback != null) {
                callback.onDone();
            }
        }, 1000);
    }

    /**
     * Handler for CREW_ARRIVED_TO_DEPARTURE_ADDRESS. isNewStatus is computed before anything
     * changes. The sheet goes to status unless a panel, the chat, the details or an edit holds it,
     * and the map and chat follow the crew. The first run vibrates once.
     */
    private void resumeCrewState() {
        OrderManager.getInstance().saveCostCache();
        RequirementsManager.getInstance().reset();

        boolean isNewStatus = previousState != OrderStatus.CREW_AVAILABLE && hasPendingStateChange();

        if (!(orderContentView.getAnimatingState() == BottomSheetState.STATUS
            || orderContentView.getAnimatingState() == BottomSheetState.MAXIMIZED)
            && chatView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE
            && !orderContentView.isShowingDetail()
            && !orderContentView.isEditing()) {
            animateToStatus(buildAnimationParams(null), this::onStatusShown);
        }

        if (orderControlView != null) {
            orderControlView.showAfterAcceptance(isNewStatus);
        }

        restoreMapState();

        // On a state change the layout listeners are added again to measure the new sheet.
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

        // Clearing the flag lets a later CREW_UNAVAILABLE set the crew list up again.
        isCrewListRequested = false;
        if (!crewInitialized) {
            crewInitialized = true;
            onFirstCrewAvailable();
        }
    }

    /**
     * The first call asks the server for the preliminary cost of the order's details. Every later
     * call emits the cached info, or an empty one, so polls after the first do not ask the server
     * again.
     */
    private Flowable<OrderPreliminaryInfo> getPreliminaryInfo() {
        if (firstResume) {
            firstResume = false;
            OrderManager orderManager = OrderManager.getInstance();
            return orderManager.requestPreliminaryCost(orderManager.getOrderDetails()).toFlowable();
        }

        if (OrderManager.getInstance().getCachedPreliminaryInfo() != null) {
            return Flowable.just(OrderManager.getInstance().getCachedPreliminaryInfo());
        } else {
            return Flowable.just(new OrderPreliminaryInfo());
        }
    }

    /**
     * The badge shows the count from getUnreadMessageCount. It vibrates only when the badge was
     * empty and the chat is closed. Example: an empty badge and 2 unread messages vibrate and show
     * 2; a later 3 just shows 3. With no created order or nothing unread, the badge is cleared and
     * made invisible.
     */
    private void updateMessageCount(boolean repeat) {
        int messageCount;

        // The count is assigned inside the condition, so it is read only when a created order
        // exists.
        if (OrderManager.getInstance().hasCreatedOrder() && (messageCount = getUnreadMessageCount(repeat)) > 0) {
            if ((orderControlView.getMsgCount().getText() == null
                || orderControlView.getMsgCount().getText().toString().isEmpty())
                && chatView != null && chatView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE) {
                vibrateShort();
            }
            orderControlView.getMsgCount().setText(String.valueOf(messageCount));
            orderControlView.getMsgCount().setVisibility(TextView.VISIBLE);
        } else {
            orderControlView.getMsgCount().setText(null);
            orderControlView.getMsgCount().setVisibility(TextView.INVISIBLE);
        }
    }

    private void setOverlayTouchListener() {
        overlayView.setOnTouchListener((view, event) -> onOverlayTouch(view, event));
    }

    /**
     * Handler for CREW_AVAILABLE_AND_ASSIGNED. Outside restore mode, the controls become
     * cancelable and the screen returns to the main screen two seconds later. In restore mode the
     * state moves on to awaiting the crew and is dispatched again.
     */
    private void handleOrderReset() {
        if (activityMode != OrderMode.RESTORING_EXISTING_ORDER) {
            if (orderControlView != null) {
                orderControlView.showCancelable();
            }
            OrderManager.getInstance().saveCostCache();
            RequirementsManager.getInstance().reset();

            new Handler().postDelayed(SelectCrewActivity.this::returnToMainScreen, 2000);
        } else {
            setCrewState(OrderStatus.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
            dispatchOrderState();
        }
        isCrewListRequested = false;
    }

    /**
     * The only writer of the state pair. The old current state becomes the previous one, so two
     * calls in a row lose the first state.
     */
    private void setCrewState(OrderStatus state) {
        previousState = currentState;
        currentState = state;
    }

    /**
     * For created orders only, the chat icon with a counter is shown while getUnreadMessageCount
     * is above zero, and the plain icon otherwise.
     */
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

        new Handler().postDelayed(SelectCrewActivity.this::onCrewDetailsHidden, 500);
    }

    /**
     * Error end of the polling chain, after which the chain emits nothing more. A message that
     * parses to 104 clears the order and returns to the main screen. A non-numeric message logs
     * its NumberFormatException first, and the error itself is logged in every case.
     */
    private void handleError(Throwable error) throws Exception {
        if (error.getMessage() != null && !error.getMessage().isEmpty()) {
            try {
                if (Integer.parseInt(error.getMessage()) == 104) {
                    clearOrderData();
                    returnToMainScreen();
                }
            } catch (NumberFormatException e) {
                AppLogger.getInstance().logError(e);
            }
        }

        AppLogger.getInstance().logError(error);
    }

    /**
     * Handler for CREW_AVAILABLE. An order the manager says should finish goes to the finish
     * screen first. Then the selected crew is shared with the repository, crew markers are
     * cleared, the assigned latch is reset, and the controls are narrowed to cancelling while the
     * map shows the departure address.
     */
    private void resetOrderState() {
        if (OrderManager.getInstance().shouldFinishOrder()) {
            onOrderFinished();
        }
        OrderManager orderManager = OrderManager.getInstance();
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

        if (!currentState.equals(previousState)) {
            isCrewSelectionShown = false;
            setupLayoutListeners();
        }

        if (orderContentView != null) {
            orderContentView.fillContainer();
        }
    }

    /**
     * Sum of the measured heights of the sheet, the bottom block and the draggable container.
     */
    private int measureContentHeight()
    {
        return ViewAnimUtils.measureHeight(sheetContainer)
            + ViewAnimUtils.measureHeight(bottomContainer2)
            + ViewAnimUtils.measureHeight(bottomContainer);
    }

    /**
     * The choice is made once, from whether driver info is enabled and crews are available. While
     * it is UNAVAILABLE, each call unpins the containers' top constraints.
     */
    private void initCrewsChoice() {
        if (crewsChoice == CrewsChoice.UNKNOWN) {
            CrewRepository crewRepository = CrewRepository.getInstance();
            boolean hasCrews = crewRepository.isDriverInfoEnabled() && crewRepository.hasAvailableCrews();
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
        bottomSheetAnimator.animateCollapsePanel(buildAnimationParams(null), this::collapseOrderContent);
    }

    /**
     * Runs when the selection animation closes the panels. The order content returns to the sheet,
     * the auto search restarts unless a crew was picked on the map, both panels are hidden and the
     * order views return. When isManual is true, the cancel pager's action runs as well.
     */
    private void hideOrderDetails(boolean isManual) {
        bringViewsToFront(sheetContainer, orderContentView);

        if (!isAutoSearchActive) {
            startAutoSearch();
        }

        OrderAccelerationsView.DisplayState hidden = OrderAccelerationsView.DisplayState.HIDDEN;
        accelerationDetector.setDisplayState(hidden);
        secondaryPanel.setDisplayState(hidden);

        onPanelsHidden();

        isChatAnimating = false;

        if (isManual) {
            OrderAccelerationsView.ActionListener listener = getCancelAction();
            if (listener != null) {
                listener.onAction();
            }
        }
    }

    /**
     * Emits the order id for the polling chain. With no id (-1), no created order, an inactive
     * order or an order already loaded, the id is emitted as it is. Otherwise the order is loaded
     * first and loadOrder's result is emitted.
     */
    private Flowable<Long> getOrderIdObservable() {
        OrderManager orderManager = OrderManager.getInstance();
        long lastOrderId = orderManager.getLastOrderId();

        if (lastOrderId == -1 || !orderManager.hasCreatedOrder() || !isOrderActive() || orderManager.isOrderLoaded()) {
            return Flowable.just(lastOrderId);
        } else {
            return orderManager.loadOrder(lastOrderId).toFlowable();
        }
    }

    /**
     * Adds one-shot layout listeners to the sheet and the bottom block. Each stores its measured
     * height and removes itself. Whichever of them runs once both heights are known sets the map's
     * bottom padding, provided no panel or edit is open.
     */
    private void setupLayoutListeners() {
        isCrewSelectionShown = true;

        if (mapView != null && orderControlView != null && orderContentView != null) {
            // Listener для измерения высоты sheetContainer
            ViewTreeObserver observer = sheetContainer.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        sheetContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // A sheet not yet laid out is measured without constraints to get its
                        // natural height.
                        if (sheetContainer.getMeasuredHeight() == 0) {
                            sheetContainer.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                        }

                        lastPanelHeight = sheetContainer.getMeasuredHeight();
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
                        // A zero height is not stored, so the padding waits for a real layout.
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

    /**
     * On each start, after the next layout, the content's height is passed to the order content as
     * the screen height.
     */
    private void setupContentHeightListener() {
        View contentView = findViewById(android.R.id.content);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int diff = contentView.getHeight();
                if (orderContentView != null) {
                    orderContentView.setScreenHeight(diff);
                }
            }
        });
    }

    private PropertyAnimator.FinishCallback createRunnableAction(Runnable action)
    {
        return () -> runAfterAnimation(action);
    }

    /**
     * The chat is hidden and the order views are made visible with the controls at zero alpha.
     * animateOrderViewsIn then fades both views in over 150 ms.
     */
    private void showOrderViews()
    {
        chatView.setVisibility(View.GONE);
        orderControlView.setAlpha(0);
        orderContentView.setVisibility(View.VISIBLE);
        orderControlView.setVisibility(View.VISIBLE);
        bottomContainer2.setVisibility(View.VISIBLE);
        animateOrderViewsIn();
    }

    /**
     * Runs on each resume. Both views become fully opaque, the controls are brought to the front
     * of the bottom block and the menu may open again. The sheet is set to status unless the
     * client reads the details or edits.
     */
    private void showOrderPanel()
    {
        orderControlView.setAlpha(1);
        orderContentView.setAlpha(1);
        bringViewsToFront(bottomContainer2, orderControlView);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        orderControlView.setVisibility(View.VISIBLE);
        orderContentView.setVisibility(View.VISIBLE);

        menuOpenEnabled = true;
        drawerUnlocked = false;

        if (!(orderContentView.isShowingDetail()) && !(orderContentView.isEditing())) {
            orderContentView.setAnimatingContainerState(BottomSheetState.STATUS);
        }
    }

    /**
     * Result of the route subscription. It marks the messages loaded and redraws the map when the
     * chat is hidden and onMapIdle has asked for a redraw.
     */
    private void onMessagesLoaded(List list) throws Exception {
        NavigationSettings.getInstance().setMessagesLoaded(true);

        if (mapView != null && chatView != null && chatView.getDisplayState() == OrderAccelerationsView.DisplayState.HIDDEN && chatRequested) {
            mapView.fillContainer();
            mapView.refreshMapView();
        }
    }

    /**
     * Handler for CREW_UNAVAILABLE. A pending crew is applied and removed from the list, the
     * controls show the crew as unavailable, and the crew list is reloaded. On entering the state,
     * the sheet animates to selection and then lists the crews, except on the first restore, where
     * the list is shown at once.
     */
    private void onCrewActivityResume()
    {
        isFirstCrewUpdate = false;
        hideOrderInfoViews();

        OrderManager orderManager = OrderManager.getInstance();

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

        if (previousState != OrderStatus.CREW_UNAVAILABLE && currentState == OrderStatus.CREW_UNAVAILABLE) {
            if (initialRestore && activityMode == OrderMode.RESTORING_EXISTING_ORDER) {
                initialRestore = false;
                createAnimationCallback().onFinished();
            } else {
                // The no-crews message is shown before the animation when the sheet may select a
                // crew and none is available.
                if (orderContentView.canSelectCrewState() && !CrewRepository.getInstance().hasAvailableCrews()) {
                    orderContentView.showNoCrewsMessage();
                }
                animateToSelection(buildAnimationParams(null), createAnimationCallback());
            }
        }

        if (OrderManager.getInstance().getPendingCrew() != null
            && orderContentView.getAnimatingState() == BottomSheetState.SELECTION) {
            orderContentView.setupRequirementsView();
        }
    }

    /**
     * The orders counter's background takes the accent colour.
     */
    private void updateRequirementsBackground()
    {
        GradientDrawable drawable = (GradientDrawable) ResourcesCompat.getDrawable(getResources(),
            R.drawable.requirements_count_background, null);
        if (drawable != null) {
            drawable.setColor(ContextCompat.getColor(this, R.color.accent));
            crewCountText.setBackground(drawable);
            crewCountText.postInvalidate();
        }
    }

    /**
     * Maps the server state string to an OrderStatus and dispatches it. calc_completed,
     * pay_type_defined, finished and aborted dispatch only when the state changes, so a repeated
     * poll does not run their handlers twice; those handlers leave the screen or show a dialog.
     * The other states dispatch on every poll. Unknown strings keep the current state.
     */
    private void applyOrderState(Order order) {
        // After an order edit changed the state, the accelerations are reset once.
        if (initialOrderPending) {
            initialOrderPending = false;
            accelerationDetector.resetAccelerated();
            orderControlView.updateAcceleration();
        }

        if (order != null && order.getState() != null) {
            switch (order.getState()) {
                case "new":
                    setCrewState(OrderStatus.NEW);
                    isCreatingOrder = false;
                    dispatchOrderState();
                    break;

                case "calc_completed":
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

                default:
                    break;
            }

            currentState.name();
            AppLogger.getInstance().logDebug(getClass(), currentState.name());
        }
    }

    /**
     * True when the current order's server state is one of Order.getAssignedStates(); false with
     * no order.
     */
    private boolean isOrderActive() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            return Order.getAssignedStates().contains(order.getState());
        } else {
            return false;
        }
    }

    private PropertyAnimator.FinishCallback createCrewAction(Runnable action)
    {
        return () -> setActionButtonListener(action);
    }

    /**
     * Records the expanded state and unpins the containers' top constraints.
     */
    private void expandOrderContent() {
        orderContentView.setAnimatingContainerState(BottomSheetState.EXPANDED);
        updateConstraintLayout();
    }

    private void collapseOrderContent() {
        orderContentView.setAnimatingContainerState(BottomSheetState.COLLAPSED);
        updateConstraintLayout();
    }

    private void refreshOrderControl() {
        if (orderControlView != null) {
            orderControlView.resetAndShow(hasPendingStateChange());
        }
    }

    /**
     * Five seconds after a map touch ends, the map's user-interacted flag is reset. onMapTouch
     * disposes the timer when a new touch starts.
     */
    private void startOrderTimer() {
        interactionDisposable = Completable.timer(5L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::resetMapUserInteraction);
        disposables.add(interactionDisposable);
    }

    /**
     * The orders button is shown only when crew selection may be shown, and the counter shows the
     * number of orders.
     */
    private void updateCrewCounter() {
        actionButtonContainer.setVisibility((canShowCrewSelection()) ? View.VISIBLE : View.GONE);
        crewCountText.setText(String.valueOf(OrderManager.getInstance().getOrdersCount()));
    }

    /**
     * True when the chat, the map chat and the accelerations panel are all closed, which lets
     * touches on the sheet drag it.
     */
    private boolean isAllPanelsHidden() {
        return (firstResumeFlag
                && chatView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE
                && finishOrderView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE
                && accelerationDetector.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE);
    }

    /**
     * Returns 0 when OrderManager says the chat is not visible. Otherwise a nonzero unread count
     * in the chat view wins. With none, hideNow gives 0 and false gives OrderManager's order
     * priority value. Example: chat visible, 0 unread, hideNow false and priority 2 give 2.
     */
    private int getUnreadMessageCount(boolean hideNow) {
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

    /**
     * Handler for IN_QUEUE, separate from the overload that takes a polled order. The order
     * counter, cache and route are reset. The sheet goes to status and then shows the existing
     * order's availability check, the chat follows the order, and the server is asked whether the
     * order is still active.
     */
    private void refreshOrderState() {
        OrderManager.getInstance().resetOrderCounter();
        OrderManager.getInstance().resetOrderCache();
        OrderManager.getInstance().clearOrderRoute();
        if (orderContentView.getAnimatingState() != BottomSheetState.STATUS
                && orderContentView.getAnimatingState() != BottomSheetState.MAXIMIZED
                && chatView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE
                && !orderContentView.isShowingDetail() && !orderContentView.isEditing()) {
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
        // On entering the queue with the sheet collapsed, the sheet animates to selection and the
        // order content is hidden afterwards.
        if (previousState != OrderStatus.IN_QUEUE && currentState == OrderStatus.IN_QUEUE
                && orderContentView.getAnimatingState() == BottomSheetState.COLLAPSED){
            animateToSelection(buildAnimationParams(null), this::hideOrderContent);
        }
    }

    private void showLaunchTypeDialog() {
        LaunchTypeDialog launchTypeDialog = new LaunchTypeDialog();
        launchTypeDialog.setListener(this);
        launchTypeDialog.setCancelable(false);
        launchTypeDialog.show(getSupportFragmentManager(), "LAUNCH_TYPE_DIALOG_TAG");
    }

    /**
     * The orders button counts the crews on the map, taken from settings only while the map shows
     * crews, plus the crews in the list. Example: 3 on the map and a list of 2 show 5; a total of
     * 0 hides the button.
     */
    private void updateAvailableCrewCount(List<AvailableCrew> crewItems) {
        if (canShowCrewSelection()) {
            int mapCrewCount = isMapCrewsVisible() ? AppSettings.getInstance().getVisibleCrewCount() : 0;
            int totalCrewCount = mapCrewCount + (((crewItems)) != null ? crewItems.size() : 0);
            actionButtonContainer.setVisibility(totalCrewCount > 0 ? View.VISIBLE : View.GONE);
            crewCountText.setText(String.valueOf(totalCrewCount));
        } else actionButtonContainer.setVisibility(View.GONE);
    }

    /**
     * True when all the panels exist, none of them is open, and no editor of the order content is
     * active. Only then is the map padding changed.
     */
    private boolean isInteractionIdle() {
        return orderContentView != null
                && chatView != null
                && accelerationDetector != null
                && secondaryPanel != null
                && !orderContentView.isEditing()
                && !orderContentView.isShowingDetail()
                && !orderContentView.isEditingSuggested()
                && !orderContentView.isEditingCrewGroup()
                && !orderContentView.isEditingRequirements()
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

    /**
     * A restricted order waits for the card status; any other order passes true at once.
     */
    private Single<Boolean> loadOrderStateFlag() {
        return OrderManager.getInstance().isOrderRestricted()
                ? PaymentManager.getInstance().getCardStatusStream()
                : Single.just(Boolean.TRUE);
    }

    private void handleOrderStateResult(Boolean isStateValid) throws Exception {
        if (isStateValid == null) showCreateOrderError();
        else if (isStateValid) {
            disposePrelimSubscription();
            toggleTracking();
            updateCrewMarkers();
            dispatchOrderState();
        }
    }

    /**
     * Handler for NEW, run through resetOrderUiWhenIdle. Delayed work is cancelled, the crew
     * choice is cleared and the auto search is shown. An order that falls back to new from an
     * assigned or arrived state means the crew declined, and a dialog says so. Accelerations that
     * were waiting for the state are enabled again.
     */
    private void resetOrderUi() {

        cancelPrimaryDelayedTask();
        resetCrewSelection();
        showAutoSearchOrder();
        if (accelerationDetector != null) accelerationDetector.ensureLoaded();

        crewListNeedsRefresh = false;
        if ((previousState != null) && (previousState.equals(OrderStatus.CREW_AVAILABLE_AND_ASSIGNED)
                || previousState.equals(OrderStatus.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)
                || previousState.equals(OrderStatus.CREW_ARRIVED_TO_DEPARTURE_ADDRESS)))
        showCrewDeclinedDialog();

        if (orderControlView != null) orderControlView.resetAndShow(hasPendingStateChange());

        if (mapView != null && isInteractionIdle())
            mapView.setBottomPadding(getContentHeight());

        if (accelerationDetector != null && accelerationDetector.isListenOrderState()) {
            accelerationDetector.setListenOrderStateUpdate(false);
            accelerationDetector.enableAcceleration();
            accelerationDetector.setCanAccelerate(true);
        }

        if (orderContentView != null) orderContentView.fillContainer();
        if (OrderManager.getInstance().isOrderAssigned()) onOrderAssigned();
    }

    /**
     * Dialog telling the client that the crew declined the order.
     */
    private void showCrewDeclinedDialog(){
        MessageDialog crewDeclinedDialog = new MessageDialog();
        crewDeclinedDialog.setTitle(getString(R.string.dialog_alert_title));
        crewDeclinedDialog.setMessage(getString(R.string.order_state_crew_declined));
        crewDeclinedDialog.setButtonText(getString(R.string.app_ok));
        crewDeclinedDialog
                .showDialog(getSupportFragmentManager(), null, this);
    }

    /**
     * Points the pin at the address being chosen. DEPARTURE uses point 0. ARRIVAL uses 1 for the
     * last point and 2 for an intermediate one. Example: with 3 points, index 2 is the last and
     * gives 1, while index 1 gives 2.
     */
    private void updatePinPoint(AddressSelectionType type, OrderModel model) {
        if (model == null || type == null) {
            return;
        }

        int currentPoint = model.getCurrentPointIndex();
        int lastPoint = model.getPointsCount() - 1;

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

        return order != null && order.getCrew() == null;
    }

    /**
     * Hides the penalty panel with an animation while it is shown, and cancels its timer.
     * isChatVisible stays true, so showPenaltyPanel returns early afterwards.
     */
    private void hideOrderInfoViews() {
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

    /**
     * A device location for the map chat. It is stored as the start location, given to the map
     * chat and shown with the chat markers.
     */
    private void onDeviceLocationChanged(Location location) {
        OrderManager.getInstance().setStartLocation(location);
        if (finishOrderView != null) {
            finishOrderView.onLocationReceived(location);
        }

        if (mapView != null) {
            mapView.setMapVisible(true);
            mapView.setMarkersDisplayingType(MarkersDisplayType.CHAT);
            mapView.fillContainer();
        }
    }

    private void expandOrderSheet() {
        orderContentView.setAnimatingContainerState(BottomSheetState.EXPANDED);
        attachToContainer(sheetContainer, accelerationDetector);
        updateSheetContent();
    }

    /**
     * Does nothing while an edit or a panel is active. Otherwise an open sheet is collapsed first
     * and the reset runs after the collapse.
     */
    private void resetOrderUiWhenIdle() {
        if (orderContentView == null || !isInteractionIdle()) return;
        if (orderContentView.getAnimatingState() != BottomSheetState.COLLAPSED) {
            hideOrderPanel(this::resetOrderUi);
        } else {
            resetOrderUi();
        }
    }

    /**
     * A client in debt gets the refill dialog. Both of its choices tell the caller and drop the
     * crew before they open the funds screen or the main screen. Any other client gets the plain
     * dialog that returns to the main screen. Neither dialog can be dismissed without a choice.
     */
    private void showInsufficientFundsDialog() {
        BaseDialogFragment dialogFragment;
        if (isAccountInDebt()) {
            InsufficientFundsRefillDialog dialog = new InsufficientFundsRefillDialog();
            dialog.setCancelable(false);
            dialog.setListener(new InsufficientFundsRefillDialog.Listener() {
                @Override
                public void onRefillRequested() {
                    notifyPrimaryHistoryListener();
                    OrderManager.getInstance().setOrderCrew(null);
                    FundsFillingActivity.launchWithReturn(
                            SelectCrewActivity.this,
                            SelectCrewActivity.this::notifySecondaryHistoryListener
                    );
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

    /**
     * The bottom block takes the full screen height, and the chat is given the current order.
     */
    private void updateOrderLayoutHeight() {
        int screenHeight = ScreenUtils.getScreenHeight();
        ViewGroup.LayoutParams layoutParams = bottomContainer2.getLayoutParams();
        layoutParams.height = screenHeight;
        bottomContainer2.setLayoutParams(layoutParams);
        bottomContainer2.requestLayout();
        chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
    }

    /**
     * True when the account's bonus info reports a debt.
     */
    private boolean isAccountInDebt() {
        BonusInfo bonusInfo =
                AccountHolder.getInstance().getBonusInfo();
        return (bonusInfo != null && bonusInfo.isDebt());
    }

    private void hideTopViews() {
        headerView.setVisibility(View.GONE);
        actionButtonContainer.setVisibility(View.GONE);
    }

    /**
     * Applies the crew choice to the sheet after an order update; UNKNOWN changes nothing.
     */
    private void applyCrewChoice() {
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

    /**
     * Handler for PAY_TYPE_DEFINED. It works like the ORDER_CALCULATION_COMPLETED handler, but
     * requirements are cleared and the controls are reset for the order's end before the finish
     * screen opens.
     */
    private void cancelOrderFlow() {
        hideOrderInfoViews();
        if (chatView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
            resetToCrewSelection();
        }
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

    /**
     * For the trip states: an open accelerations panel is folded first and callback runs about a
     * second later; otherwise callback runs at once. An assigned order also confirms the crew
     * selection.
     */
    private void openOrderHistoryOrCallback(OrdersHistoryActivity.Callback callback) {
        if (OrderManager.getInstance().isOrderAssigned()) onOrderAssigned();
        if (accelerationDetector != null && accelerationDetector.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE)
            openOrdersHistory(callback);
        else {
            if (callback != null) callback.onDone();
        }
    }

    /**
     * Hides the order's containers and leaves only the overlay, which sits behind the insufficient
     * funds dialog.
     */
    private void hideOrderViews() {
        bottomContainer2.setVisibility(View.GONE);
        sheetContainer.setVisibility(View.GONE);
        contentRootLayout.setVisibility(View.GONE);
        bottomContainer.setVisibility(View.GONE);
        overlayView.setVisibility(View.VISIBLE);
    }

    /**
     * Moves the camera to the device location with animation, but only when the order has details
     * and a location arrived.
     */
    private void updateMapCenter(Location location) {
        if (OrderManager.getInstance().getOrderDetails() != null && location != null) {
            MapGeoPosition center = new MapGeoPosition();
            center.setLatitude(location.getLatitude());
            center.setLongitude(location.getLongitude());
            if (mapView != null) {
                mapView.moveCameraTo(center, true);
            }
        }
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

    /**
     * Vibrates for 250 ms when the device has a vibrator.
     */
    private void vibrateShort() {
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(250);
        }
    }

    /**
     * Clears the hold, payment and card info kept for the current order.
     */
    private void removeOrderCache() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();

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

    /**
     * A driver refusal outside restore mode leaves the sheet at selection; any other case puts it
     * at status.
     */
    private void restoreOrderAnimatingState() {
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

    /**
     * With statuses enabled the repository drops all its crews; otherwise only the available ones
     * are dropped.
     */
    private void toggleTracking() {
        if (CrewRepository.getInstance().isStatusEnabled()) {
            CrewRepository.getInstance().clearCrews();
        } else {
            CrewRepository.getInstance().clearAvailableCrews();
        }
    }

    // Leaves the mode unchanged when no case applies
    private void determineOrderMode() {
        // A pre-order is restored as an existing order. A draft with a crew selection creates a
        // new order when crews are available, or an auto-search order if the price was locked; a
        // locked price alone also gives auto search. The lock is released when it is used.
        // Example: a selection with no crews and no lock leaves the mode null, and onCreate then
        // asks for the launch type.
        OrderManager orderManager = OrderManager.getInstance();
        CrewRepository crewRepository = CrewRepository.getInstance();
        if (orderManager.isPreorder()) {
            activityMode = OrderMode.RESTORING_EXISTING_ORDER;
        } else if (orderManager.getDraft().hasCrewSelection()) {
            if (crewRepository.isDriverInfoEnabled() && crewRepository.hasAvailableCrews()) {
                activityMode = OrderMode.CREATING_NEW_ORDER;
            } else if (orderManager.isPriceLocked()) {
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

    /**
     * Marks the redraw as requested and draws the markers from scratch.
     */
    private void resumeMapDisplay() {
        chatRequested = true;
        if (mapView != null) {
            mapView.clearMarkers();
            mapView.fillContainer();
        }
    }

    /**
     * After the crew-list expansion, the expanded content scrolls to the top and the map and the
     * crew list become interactive.
     */
    private void expandOrderAndEnableMap() {
        orderContentView.setAnimatingContainerState(BottomSheetState.EXPANDED);
        orderContentView.fillContainer();
        orderContentView.scrollToTop();
        isMapLocked = false;
        mapTouchLayer.setMapUserInteractionEnabled(true);
        crewListView.setSwipeEnabled(true);
    }

    /**
     * Handler for TRIP_COMPLETED. The caches are reset and the order content forgets its stage.
     * The finish screen opens, and the caller is told before this screen finishes.
     */
    private void finishOrderFlow() {
        hideOrderInfoViews();
        OrderManager.getInstance().saveCostCache();
        RequirementsManager.getInstance().clear();
        OrderManager.getInstance().resetOrderCounter();
        OrderManager.getInstance().resetOrderCache();
        OrderManager.getInstance().clearOrderRoute();
        disposePrelimSubscription();
        if (orderContentView != null) orderContentView.setOrderState(null);
        FinishOrderActivity.start(this);
        notifyPrimaryHistoryListener();
        finish();
    }

    private void showPaymentTypeChangedDialog() {
        holdConfirmDialog = new ConfirmDialog();
        holdConfirmDialog.setTitle(R.string.select_crew_status_view_payment_type_changed_title);
        holdConfirmDialog.setMessage(R.string.select_crew_status_view_hold_confirm_wait);
        holdConfirmDialog.setButtonText(R.string.select_crew_status_view_hold_confirm_wait_ok_button);
        holdConfirmDialog.setOnButtonClickListener(this::resumeOrderFlow);
        holdConfirmDialog.setCancelable(false);
        holdConfirmDialog.showDialog(getSupportFragmentManager(), null, this);
    }

    private void dismissHoldDialog() {
        if (holdConfirmDialog != null && holdConfirmDialog.isShowing()) {
            holdConfirmDialog.dismiss();
        }
    }

    /**
     * The layout listener is added before the controller exists, but it runs after the next
     * layout. By then the controller has been created, and the header is measured once.
     */
    private void initAnimators() {
        constraintContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                constraintContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                animatorController.updateHeaderHeight(constraintContainer);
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

    /**
     * The chat opens when a push or the static flag asks for it, the chat is available and the
     * order is active. In that case the push is cleared and updateLayoutSizes opens the chat. In
     * any other case an open chat is closed.
     */
    private void checkChatVisibility() {
        if ((shouldOpenChat || PushProvider.getInstance().hasChatNotification())
                && OrderManager.getInstance().isChatVisible()) {
            ChatView chat = chatView;
            if (chat != null
                    && chat.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE
                    && isOrderActive()) {
                PushProvider.getInstance().setChatNotification(null);
                updateLayoutSizes();
                return;
            }
        }
        ChatView chat = chatView;
        if (chat != null && chat.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
            closeChat();
        }
    }

    /**
     * An indefinite snackbar at the top (gravity 48 is Gravity.TOP), with up to seven lines, says
     * the payment type changed; its action dismisses it. Any hold dialog is dismissed first, and
     * the phone vibrates.
     */
    private void showPaymentTypeChangedSnackbar() {
        dismissHoldDialog();
        paymentTypeChangedSnackbar = Snackbar.make(contentRootLayout,
                R.string.select_crew_status_view_payment_type_changed_msg, Snackbar.LENGTH_INDEFINITE);
        paymentTypeChangedSnackbar.setAction(R.string.app_error_dialog_btn,
                view -> onPaymentTypeChangedSnackbarAction(view));
        View snackView = paymentTypeChangedSnackbar.getView();
        TextView messageView = (TextView) snackView.findViewById(R.id.snackbar_text);
        messageView.setMaxLines(7);
        snackView.setBackgroundColor(ContextCompat.getColor(this, R.color.hold_fail_snack_bar_background_color));
        messageView.setTextColor(ContextCompat.getColor(this, R.color.white));
        paymentTypeChangedSnackbar.setActionTextColor(ContextCompat.getColor(this, R.color.white));
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) snackView.getLayoutParams();
        layoutParams.gravity = 48;
        snackView.setLayoutParams(layoutParams);
        paymentTypeChangedSnackbar.show();
        vibrateShort();
    }

    /**
     * Dismisses the hold dialog and both payment snackbars. Disposing the composite ends every
     * subscription it holds.
     */
    private void dismissSnackbars() {
        dismissHoldDialog();
        if (!disposables.isDisposed()) {
            disposables.dispose();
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

    private void onPreliminaryInfoLoaded(OrderPreliminaryInfo info) throws Exception {
        OrderContentView contentView = orderContentView;
        if (contentView != null && contentView.isWaitingForCost()) {
            orderContentView.showCostLoading(false);
            orderContentView.updatePreliminaryCost();
        }
    }

    private void showPagerView() {
        orderContentView.setAnimatingContainerState(BottomSheetState.EXPANDED);
        attachView(sheetContainer, secondaryPanel);
        onPagerAttached();
    }

    /**
     * Runs on each dispatch and on each payment state change, and shows at most one notice per
     * call. A payment type change comes first, then a card authorisation request, then a hold
     * success. The first two appear once, and neither appears for an aborted order or one at its
     * payment stage.
     */
    private void checkPaymentOptions() {
        final OrderManager orderManager = OrderManager.getInstance();
        final Order order = orderManager.getCurrentOrder();
        if (order != null && order.getState() != null) {
            final PaymentOptions paymentOptions = PaymentManager.getInstance().getOptions();
            if (!suppressPaymentNotices && paymentOptions.isPaymentTypeChanged()) {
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

    /**
     * Folds the accelerations panel. ACCELERATE_COLLAPSE shows the order views at its start and
     * hides the panel at its end, while the overlay fades out and is hidden.
     */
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
        View button = centerMarkerView.findViewById(R.id.current_location_button_clickable);
        button.setOnClickListener(view -> onMapButtonClick(view));
        Drawable tintedIcon = BitmapUtils.getTintedDrawable(
                R.drawable.icon_pointer_active, R.color.map_buttons_color
        );
        ((ImageView) findViewById(R.id.current_location_button_image)).setImageDrawable(tintedIcon);
    }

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
     * Runs two seconds after startAutoSearch. With auto pay on and the order's route already
     * saved, the order is treated as cleared and the screen is left. Otherwise the crews offered
     * are listed.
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
        canUpdateState = true;
    }

    /**
     * The overlay is made visible at zero alpha so that an expand can fade it in.
     */
    private void showOverlayView() {
        overlayView.setAlpha(0.0f);
        overlayView.setVisibility(View.VISIBLE);
    }

    /**
     * A long snackbar at the top says the hold on the card succeeded; its action dismisses it.
     */
    private void showHoldSuccessSnackbar() {
        dismissHoldDialog();
        holdSuccessSnackbar = Snackbar.make(contentRootLayout, R.string.success_hold_dialog_msg, Snackbar.LENGTH_LONG);
        holdSuccessSnackbar.setAction(R.string.app_error_dialog_btn,
                view -> onHoldSuccessSnackbarAction(view));
        View snackView = holdSuccessSnackbar.getView();
        TextView messageView = (TextView) snackView.findViewById(R.id.snackbar_text);
        messageView.setMaxLines(7);
        snackView.setBackgroundColor(ContextCompat.getColor(this, R.color.hold_success_snack_bar_background_color));
        messageView.setTextColor(ContextCompat.getColor(this, R.color.white));
        holdSuccessSnackbar.setActionTextColor(ContextCompat.getColor(this, R.color.white));
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) snackView.getLayoutParams();
        layoutParams.gravity = 48;
        snackView.setLayoutParams(layoutParams);
        holdSuccessSnackbar.show();
    }

    /**
     * Collapses the bottom block when it is shown. When it is already gone, callback is not
     * called.
     */
    private void runCollapseBottomBlock(DragState params, PropertyAnimator.FinishCallback callback) {
        if (bottomContainer2.getVisibility() != View.GONE) {
            Queue<AnimationStep> overlayQueue = animatorController.createQueue();
            Queue<AnimationStep> collapseAnim = animatorController.createAnimations(
                    params,
                    ComplexAnimatorController.Animation.COLLAPSE_BOTTOM_BLOCK
            );
            animationQueueRunner.start(collapseAnim, overlayQueue, callback);
        }
    }

    private void createMapChatView() {
        finishOrderView = new MapChatView(this);
        finishOrderView.setListener(this);
    }

    /**
     * The collapsed state is applied before callback runs.
     */
    private void onCollapseFinished(PropertyAnimator.FinishCallback callback) {
        collapseChat();
        if (callback != null) {
            callback.onFinished();
        }
    }

    private void onPreliminaryInfoError(Throwable error) throws Exception {
        AppLogger.getInstance().logCaughtError(error);
        OrderContentView contentView = orderContentView;
        if (contentView != null) {
            contentView.showCostLoading(false);
        }
    }

    private void handlePaymentAuthorization(PaymentAuthorization authorization) {
        if (authorization == null) {
            return;
        }
        String authType = authorization.getType();
        if (authType != null && !TextUtils.isEmpty(authType) && authorization.isRequired()) {
            if (authType.equals("amount")) {
                CardAuthDialog dialog = new CardAuthDialog();
                dialog.setListener(this);
                dialog.setCancelable(false);
                dialog.showDialog(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG", this);
            } else if (authType.equals("web_form") && authorization.getUrl() != null
                    && !TextUtils.isEmpty(authorization.getUrl())) {
                PaymentManager.getInstance().setConfirmationPath(authorization.getUrl());
                PaymentAuthActivity.start(this);
            }
        }
    }

    /**
     * Shows the server's cancel message, or the default text when the message is empty or there is
     * no order. OK leaves the screen through onCancelOrderConfirmed.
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

    /**
     * Folds a panel back into the order. The overlay fades out unless the client edits or reads
     * the details, and the order views are shown as the panel is hidden.
     */
    private void runAnimateCollapseOrder(DragState params, PropertyAnimator.FinishCallback callback) {
        Queue<AnimationStep> fadeOverlay = !orderContentView.isEditing()
                && !orderContentView.isShowingDetail()
                ? animatorController.buildAlphaFade(params, false, () -> hideWaitingView())
                : animatorController.createQueue();
        Queue<AnimationStep> collapseAnim = animatorController.createAnimations(
                params,
                ComplexAnimatorController.Animation.ACCELERATE_COLLAPSE,
                () -> showOrderViews(),
                () -> collapseSearchView()
        );
        animationQueueRunner.start(collapseAnim, fadeOverlay, callback);
    }

    private void createPagerView() {
        secondaryPanel = new SelectCrewPagerView(this);
        secondaryPanel.setViewCloseListener(this);
        secondaryPanel.setListener(this);
    }

    /**
     * Posts updateOrderState two seconds ahead on a new handler. Only the latest handler and
     * runnable are kept for cancelPrimaryDelayedTask.
     */
    private void scheduleStateUpdate() {
        final OrderManager orderManager = OrderManager.getInstance();
        mainHandler = new Handler();
        pendingAction = () -> updateOrderState(orderManager);
        mainHandler.postDelayed(pendingAction, 2000L);
    }

    /**
     * The failure is logged, a toast appears only while the screen is resumed, and the payment is
     * marked failed for the order's id, or for 0 when there is no order.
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
     * Decides how a cancel goes on from its cost. Example: 150.0 shows the penalty dialog. 0.0
     * opens the reasons pager when reasons are enabled, and otherwise applies the cancel status at
     * once.
     */
    private void onCancelCostReceived(double cancelCost) {
        if (cancelCost > 0.0) {
            showCrewDialog(getCanceledStatus());
        } else if (AppConfig.getInstance().isCancelReasonEnabled()) {
            updateCancelState(getCanceledStatus());
        } else {
            confirmCancellation(getCanceledStatus());
        }
    }

    /**
     * Collapses the sheet unless it is already collapsed; in that case callback is not called. The
     * action button is hidden and the map is locked while the sheet moves. collapseChat unlocks
     * the map before callback runs.
     */
    private void hideOrderPanel(PropertyAnimator.FinishCallback callback) {
        if (orderContentView.getAnimatingState() != BottomSheetState.COLLAPSED) {
            actionButton.setVisibility(View.GONE);
            mapTouchLayer.setMapUserInteractionEnabled(false);
            Queue<AnimationStep> overlayQueue = animatorController.buildAlphaFade(
                    buildAnimationParams(null), false, () -> hideOverlayView()
            );
            Queue<AnimationStep> collapseQueue = animatorController.createAnimations(
                    buildAnimationParams(null),
                    ComplexAnimatorController.Animation.COLLAPSE
            );
            animationQueueRunner.start(collapseQueue, overlayQueue, () -> onCollapseFinished(callback));
        }
    }

    /**
     * The crew state is set before dispatch so dispatchOrderState reads the new value.
     */
    private void applyState(OrderStatus status) {
        setCrewState(status);
        dispatchOrderState();
        OrderControlView controlView = orderControlView;
        if (controlView != null) {
            controlView.clearStatus();
        }
    }

    /**
     * While the chat is closed, the orders list replaces this screen and the caller is told.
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
        orderControlView.updateAcceleration();
        showAvailableCrewsList();
    }

    private void showMap() throws Exception {
        BaseMapView map = mapView;
        if (map != null) {
            map.setMapVisible(true);
        }
    }

    /**
     * Central router, run after every state change. Payment notices are checked first. Hold,
     * search, cancel and crew-availability states are handled at once. Trip states go through
     * openOrderHistoryOrCallback, so an open accelerations panel folds first. Terminal states run
     * their step and return. States not named here, such as the two availability checks, do
     * nothing.
     */
    private void dispatchOrderState() {
        if (stateUpdatesPaused) {
            return;
        }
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
                // Each trip state picks the handler that runs after any open accelerations panel
                // has folded.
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
                    // Every state other than the trip ones is handled directly and returns.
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
     * With an order, true when routes and crew calls are off and the order's crew has no phone.
     * Without an order, true when both are off and the repository has no named crew.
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
     * The pin starts hidden and not interactive, in update-order display.
     */
    private void resetPinView() {
        PinView pin = pinView;
        if (pin != null) {
            pin.setDisplayType(PinView.DisplayType.UPDATE_ORDER);
            pinView.setInteractable(false);
            pinView.setVisibility(View.GONE);
        }
    }

    /**
     * Called when the sheet returns to the selection state: crews are shown only if some are
     * available, and then only in the sheet's swipe pager; otherwise crew views are hidden and
     * buttons refreshed.
     */
    private void resetOrderContentState(PropertyAnimator.FinishCallback callback) {
        orderContentView.clearEditState();
        orderContentView.setAnimatingContainerState(BottomSheetState.SELECTION);
        crewListView.setVisibility(View.GONE);
        if (OrderManager.getInstance().hasCrewsAvailable()) {
            orderContentView.showSwipePager();
        } else {
            orderContentView.hideCrewViews();
            orderContentView.resetActionButtons();
        }
        isSheetAnimating = false;
        mapTouchLayer.setMapUserInteractionEnabled(true);
        if (callback != null) {
            callback.onFinished();
        }
    }

    private void reportAcceleration() {
        Bundle bundle = new Bundle();
        bundle.putDouble("value", accelerationDetector.getLastAccelerationValue());
        Analytics.getInstance().logEvent("on_accelerate", bundle);
    }

    /**
     * The dialog is created once; its listener is set on every call, so a confirm applies the
     * pendingState of the latest showing.
     */
    private void showCrewDialog(final OrderStatus pendingState) {
        if (crewDialog == null) {
            crewDialog = new CrewDialog();
        }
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
                // The tap that asked disabled the cancel button: leaving the dialog lets it take taps again.
                orderControlView.enableCancelButton();
            }
        });
        crewDialog.setCancellationInfo(AppConfig.getInstance().getCancellationInfo());
        if (!crewDialog.isShowing() && !crewDialog.isAdded()) {
            // The penalty dialog's showing is reported only when it actually opens.
            crewDialog.showDialog(getSupportFragmentManager(), null, this);
            sendPenaltyDialogShowEvent();
        }
    }

    /**
     * Creates the map through the factory and puts it into the map container; when no map is
     * created, the map steps are skipped. The touch layer reports to this screen, and the first
     * padding is set when no panel is open.
     */
    private void setupMap() {
        BaseMapView createdMap = new MapViewFactory().createMapView(this, this);
        mapView = createdMap;
        if (createdMap != null) {
            addToContainer(R.id.select_crew_activity_map_container, createdMap);
            isMapInitialized = true;
            mapTouchLayer.setListener(this);
            mapTouchLayer.setMapUserInteractionEnabled(true);
            boolean longPressEnabled = NavigationSettings.getInstance().isLongPressEnabled();
            mapTouchLayer.setLongPressable(longPressEnabled);
            mapView.setShouldUseCoordinatesCorrection(true);
            // The pin's address goes into the edited copy of the order, not into a new order.
            mapView.setDisplayType(BaseMapView.DisplayType.UPDATE_ORDER);
            if (isInteractionIdle()) {
                int contentHeight = getContentHeight();
                // Content under 100 px falls back to the map's standard padding. Example: 60 px
                // gives the standard padding, and 420 px gives 420.
                int bottomPadding = contentHeight < 100 ? getDefaultBottomPadding() : contentHeight;
                mapView.setBottomPadding(bottomPadding);
            }
        }
    }

    /**
     * A null activityMode leaves the placeholder unchanged. In both creating modes the draft is read
     * without a null check, and a pre-order takes precedence.
     */
    private void updatePlaceHolder() {
        OrderManager orderManager = OrderManager.getInstance();
        OrderModel draft = orderManager.getDraft();
        Order currentOrder = orderManager.getCurrentOrder();
        if (activityMode == null) {
            return;
        }
        switch (activityMode) {
            case CREATING_NEW_ORDER:
                if (draft.isPreOrder()) {
                    orderContentView.showPlaceholders(OrderContentView.PlaceHoldersType.PRE_ORDER);
                } else {
                    orderContentView.showPlaceholders(OrderContentView.PlaceHoldersType.AUTO_SEARCH);
                }
                break;

            case CREATING_AUTO_SEARCH_ORDER:
                if (draft.isPreOrder()) {
                    orderContentView.showPlaceholders(OrderContentView.PlaceHoldersType.PRE_ORDER);

                } else {
                    orderContentView.showPlaceholders(OrderContentView.PlaceHoldersType.LIST_CHOICE);

                }
                break;
            case RESTORING_EXISTING_ORDER:
                if (currentOrder == null) {
                    return;
                }
                if (currentOrder.getCrew() != null) {
                    orderContentView.showPlaceholders(OrderContentView.PlaceHoldersType.ORDER_STATE);

                } else if (currentOrder.isPreOrder()) {
                    orderContentView.showPlaceholders(OrderContentView.PlaceHoldersType.PRE_ORDER);

                } else if (currentOrder.getState() != null && currentOrder.getState().equals("new")) {
                    orderContentView.showPlaceholders(OrderContentView.PlaceHoldersType.AUTO_SEARCH);

                }
                break;
        }
    }

    /**
     * The toast appears only while the screen is resumed.
     */
    private void notifyCallRequestSent() throws Exception {
        if (isActivityResumed()) {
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
     * Shows the penalty panel once. It is not shown during a sheet drag, while it is already
     * shown, or when it has been shown for this order. Its texts are filled, a tap on its action
     * hides it, and it hides itself after ten seconds.
     */
    private void showPenaltyPanel() {
        if (isOrderCreated || isChatVisible || OrderManager.getInstance().isPenaltyShown()) {
            return;
        }
        etaText.setText(ru.zenrenix.taxophone.R.string.dialog_alert_title);
        priceText.setText(ru.zenrenix.taxophone.R.string.penalty_snackbar_msg);
        distanceText.setText(ru.zenrenix.taxophone.R.string.app_error_dialog_btn);
        distanceText.setOnClickListener(view -> onOrderContentClick(view));
        if (!isChatVisible) {
            isChatVisible = true;
            ViewAnimationHelper.setGoneAnimated(departureInfoView, true, null);
            ViewAnimationHelper.setGoneAnimated(etaText, true, null);
            ViewAnimationHelper.setGoneAnimated(priceText, true, null);
            ViewAnimationHelper.setGoneAnimated(distanceText, true, null);

            OrderManager.getInstance().markPenaltyShown();
            // The panel is hidden again after ten seconds
            delayHandler = new Handler();
            delayedAction = this::hideOrderInfoViews;
            delayHandler.postDelayed(delayedAction, 10000L);
        }
    }

    /**
     * activityMode must be non-null here, since equals is called on it. Any mode other than these
     * three returns before fillContainer.
     */
    private void initOrderViews() {
        orderContentView.setListener(this);
        orderContentView.init();
        updatePlaceHolder();
        // The content view is attached before its order state is set, and fillContainer runs last.
        attachView(sheetContainer, orderContentView);
        if (activityMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            prepareRestoredOrderViews();
            orderContentView.setOrderState(OrderProcessStage.UPDATING_CREATED_ORDER_STATE);
        } else if (activityMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            prepareNewOrderViews();
            orderContentView.setOrderState(OrderProcessStage.ORDER_AUTO_SEARCH);
        } else if (activityMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            prepareNewOrderViews();
            orderContentView.setOrderState(OrderProcessStage.SELECTING_AVAILABLE_CREW);
            if (orderContentView.getAnimatingState().equals(BottomSheetState.EXPANDED)) {
                overlayView.setVisibility(View.VISIBLE);
                overlayView.setAlpha(1f);
            }
            sendScreenOpenEvent();
        } else {
            return;
        }
        orderContentView.fillContainer();

    }

    private void createTouchDetector() {
        // The detector's only override stores the direction it settles on, for the touch handlers
        // to read.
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
     * Result of an order edit sent by onAccelerated. A state change recounts the price if the
     * addresses changed, arms the acceleration reset and redraws, showing the preliminary route
     * when the route changed. A crew change shows the server's message, then fits the requirements
     * to the crew type. Any other result reapplies the crew choice. Afterwards the state is
     * dispatched and polling restarts.
     */
    private void handleOrderUpdate(boolean wasUpdating,
                                   OrderManager orderManager,
                                   OrderModel.Update update) throws Exception {
        if (update.type == OrderModel.ORDER_STATE_CHANGED) {
            if (wasUpdating) {
                orderManager.setPendingOrder(null);
                // The sheet's price is counted again for the changed route, as for changed
                // requirements; it read the preliminary cost of the route before the edit.
                onRequirementsChanged(orderManager.getOrderDetails());
            }
            isAddressSelecting = true;
            initialOrderPending = true;
            accelerationDetector.onOrderChanged();
            accelerationDetector.setListenOrderStateUpdate(true);
            orderContentView.fillContainer();
            if (mapView != null && orderManager.isRouteChanged()) {
                orderManager.clearRouteChanged();
                mapView.showPreliminaryRoute();
            }
        } else if (update.type == OrderModel.CREW_CHANGED) {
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
        dispatchOrderState();
        refreshOrderSubscriptions();
        orderContentView.setOrderUpdatedNow(false);
    }

    private void sendCallEvent() {
        Analytics.getInstance().logEvent("on_call", new Bundle());
    }

    private void showOrderStateDialog(OrderStatus orderState) {
        if (crewListener == null) {
            crewListener = new CrewDialog();
            crewListener.setOnStateChanged(() -> onOrderStateChanged(orderState));
        }
        if (!crewListener.isShowing() && !crewListener.isAdded()) {
            crewListener.showDialog(getSupportFragmentManager(), null, this);
        }
    }

    /**
     * The orders button opens the orders list. It gets a tinted icon and an accent-coloured
     * counter.
     */
    private void initOrdersButton() {
        View ordersHelper = actionButtonContainer.findViewById(ru.zenrenix.taxophone.R.id.orders_clickable);
        ordersHelper.setOnClickListener(view -> onChatBackPressed(view));
        updateRequirementsBackground();
        Drawable drawable = BitmapUtils.getTintedDrawable(ru.zenrenix.taxophone.R.drawable.ic_orders,
                ru.zenrenix.taxophone.R.color.map_buttons_color);
        ImageView agentsImg = actionButtonContainer.findViewById(ru.zenrenix.taxophone.R.id.orders_img);
        agentsImg.setImageDrawable(drawable);
    }

    /**
     * Finds the views and creates the order views. initCrewsChoice runs right after the containers
     * are found because it may change their constraints.
     */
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
        // The menu logo and the orders button are the two buttons at the top of the map.
        headerView = taxiCompanyLogo;
        extraTopButton = actionButtonContainer;
        crewCountText = findViewById(ru.zenrenix.taxophone.R.id.orders_count);
        overlayView = findViewById(ru.zenrenix.taxophone.R.id.transparent_black_background);
        actionButton = findViewById(ru.zenrenix.taxophone.R.id.universal_action_button);
        actionButton.setText(ru.zenrenix.taxophone.R.string.fragment_referral_code_checked_button);
        orderContentView = new OrderContentView(this);
        crewListView = new SelectCrewSwipePagerView(this);
        orderControlView = new OrderControlView(this);
        departureInfoView = findViewById(ru.zenrenix.taxophone.R.id.penalty_background);
        etaText = findViewById(ru.zenrenix.taxophone.R.id.penalty_header);
        priceText = findViewById(ru.zenrenix.taxophone.R.id.penalty_msg);
        distanceText = findViewById(ru.zenrenix.taxophone.R.id.penalty_action);

    }

    /**
     * A failed callback request copies a contact to the clipboard: the crew's name when there is
     * one, otherwise the company phone. Without either, a toast says there is no phone. Other
     * errors are only logged.
     */
    private void handleCrewError(Throwable throwable) throws Exception {
        if (throwable instanceof CallRequestException) {
            String text;
            if (!TextUtils.isEmpty(getCrewName())) {
                text = getCrewName();
                ClipboardHelper.copy(this, text);
            } else if (TextUtils.isEmpty(TaxiCompanyProvider.getInstance().getPhone())) {
                if (isActivityResumed()) {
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
     * secondaryHistoryListener is left as it is, so a handler from an earlier startFromHistoryWithPending call is
     * still held.
     */
    public static void startFromHistory(Context context, OrdersHistoryActivity.Callback orderHandler) {
        // Clears the notification flag and stores the handler weakly before starting the screen.
        Intent intent = new Intent(context, SelectCrewActivity.class);
        isNotification = false;
        primaryHistoryListener = new WeakReference<>(orderHandler);
        context.startActivity(intent);
    }

    /**
     * The listener is always set, but the list is placed in the bottom container only when
     * creating a new order. A tap on a crew chooses it, as the sheet's pager does.
     */
    private void setupCrewListView() {
        crewListView.setListener(this);
        // A tap on the pager first updates the selection, then starts ordering that crew.
        crewListView.setOnViewPagerClickListener(pager -> { onSelectionChanged(); onCrewSelected(); });
        if (activityMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            showInContainer(ru.zenrenix.taxophone.R.id.select_crew_activity_bottom_container, crewListView);
        }

    }

    /**
     * Collapses the sheet once the screen is ready.
     */
    private void scheduleOrderCollapse() {
        runWhenReady(() -> animateOrderCollapse());
    }

    /**
     * A failed order edit: swiping is turned off, the accelerations report the error, the content
     * is marked updated, the crew choice is applied and polling restarts.
     */
    private void handleOrderUpdateError(Throwable throwable) throws Exception {
        orderContentView.setSwipeEnabled(false);
        accelerationDetector.onCancelError(throwable);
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
        // Same as startFromHistory, but it also stores the handler that the funds-filling screen
        // calls back.
        Intent intent = new Intent(context, SelectCrewActivity.class);
        isNotification = false;
        primaryHistoryListener = new WeakReference<>(orderHandler);
        secondaryHistoryListener = new WeakReference<>(pendingHandler);
        context.startActivity(intent);
    }

    /**
     * Restore and auto-search modes put the controls into the bottom block and set their first
     * state without dispatching it. A new order leaves the block to the crew list.
     */
    private void setupOrderControlView() {
        orderControlView.setListener(this);
        if (activityMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            showInContainer(ru.zenrenix.taxophone.R.id.select_crew_activity_bottom_container, orderControlView);
            setCrewState(OrderStatus.RESTORE_EXISTING_ORDER);
            updateOrderControl();
            checkChatVisibility();
        } else if (activityMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            showInContainer(ru.zenrenix.taxophone.R.id.select_crew_activity_bottom_container, orderControlView);
            setCrewState(OrderStatus.AUTO_SEARCH);
            updateOrderControl();
            sendAutoSearchOpenEvent();
        }
    }

    private void scheduleApplyCrewChoice() {
        runWhenReady(() -> updateSelectedCrew());
    }

    private void hideAllViews() {
        orderContentView.setVisibility(View.GONE);
        orderControlView.setVisibility(View.GONE);
        sheetContainer.setVisibility(View.GONE);
        orderControlView.setAlpha(1f);
        orderContentView.setAlpha(1f);
        if (chatView != null) chatView.setDisplayState(OrderAccelerationsView.DisplayState.VISIBLE);
    }

    private void onOrderRequestFailed(Throwable throwable) throws Exception {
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
     * Sets the notification flag. The history handlers are left as they were.
     */
    public static void startFromNotification(Context context) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        isNotification = true;
        context.startActivity(intent);
    }

    /**
     * Opens the current order; orderHandler is the history callback (null from the other screens).
     */
    public static void start(Context context, OrdersHistoryActivity.Callback orderHandler) {
        startFromHistory(context, orderHandler);
    }

    /**
     * Opens the current order a push named.
     */
    public static void startWithPushData(Context context) {
        startFromNotification(context);
    }

    /**
     * Opens the order shared with this client, named by a push.
     */
    public static void startShared(Context context) {
        startFromNotification(context);
    }

    /**
     * With the cards flow on and an order present, the payment is asked for. A result that needs
     * authorisation goes to handlePaymentAuth.
     */
    private void checkPaymentState() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.isCardsFlowEnabled()) {
            return;
        }
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        if (currentOrder == null) {
            return;
        }
        Disposable subscription = paymentManager
                .getDeskPaymentWithCancel(currentOrder, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handlePaymentAuth, this::onPaymentError);
        chatDisposables.add(subscription);
    }

    private void scheduleRestoreState() {
        runWhenReady(() -> restoreAnimatedState());
    }

    private void enableDriverCallButton() throws Exception {
        orderControlView.enableDriverCall();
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
     * pollDisposable keeps a second load from starting while one still runs. It is set when a
     * subscription is made, and later calls return early until that load has ended (completed,
     * failed or disposed). If no source is picked below, it stays null and a later call can try
     * again.
     */
    private void loadCrews() {
        if (pollDisposable != null && !pollDisposable.isDisposed()) {
            return;
        }

        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        Flowable<List<Crew>> crewsObservable = null;
        CrewRepository crewRepository = CrewRepository.getInstance();

        // A crew list is loaded when it is enabled, unless the order is new and has no crew: with
        // an order the crews come with details, without one the available crews are loaded.
        // Otherwise available crews load only while the repository is not busy.
        if (crewRepository.isCrewListEnabled()
                && !isNewOrderWithoutCrew()) {
            if (currentOrder != null) {
                crewsObservable = crewRepository.loadCrewsWithDetails();
            } else {
                crewsObservable = crewRepository.loadAvailableCrews();
            }
        } else if (!crewRepository.isBusy()) {
            crewsObservable = crewRepository.loadAvailableCrews();
        }

        if (crewsObservable != null) {
            Disposable subscription = crewsObservable
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            list -> onListLoaded(list),
                            throwable -> AppLogger.getInstance().logCaughtError(throwable));

            pollDisposable = subscription;
            disposables.add(subscription);
        }
    }

    /**
     * Asks the service to call the client back. Success shows a toast; failure may copy a contact
     * to the clipboard.
     */
    private void completeOrder() {
        Disposable subscription = OrderManager.getInstance()
                .requestCallback()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> notifyCallRequestSent(),
                        this::handleCrewError);
        disposables.add(subscription);
    }

    /**
     * Start of the chat expansion. The chat takes the bottom block and appears 300 ms later, and
     * the block stops taking touches. The drawer is locked closed (mode 1), and the block's params
     * are saved before it fills its parent (-1 is MATCH_PARENT).
     */
    private void prepareChatMode() {
        swapContent(bottomContainer2, chatView);
        chatView.postDelayed(() -> showChatView(), 300L);
        bottomContainer2.setClickable(false);
        bottomContainer2.setFocusable(false);
        drawerLayout.setDrawerLockMode(1);
        menuOpenEnabled = false;
        orderContentView.setAnimatingContainerState(BottomSheetState.MAXIMIZED);
        defaultContainerLayoutParams = bottomContainer2.getLayoutParams();
        bottomContainer2.setLayoutParams(new ConstraintLayout.LayoutParams(-1, -1));
    }

    /**
     * Runs after a submitted cancel. Polling stops, a temporary crew type is flagged for reset,
     * and the content and controls are hidden. The callback runs, and the cancel is reported with
     * the state captured before the request, which is then cleared. A null callback skips
     * everything.
     */
    private void handleCancelRequest(OrderControlView.SimpleCallback cloneListener) throws Exception {
        if (cloneListener != null) {
            disposePollingSubscription();

            CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
            if ((crewType != null) && crewType.isTemporary()) {
                CrewTypeManager.getInstance().setResetRequired(true);
            }
            if (orderContentView != null) {
                orderContentView.clearEditState();
                orderContentView.setVisibility(View.INVISIBLE);
                orderContentView.hideAllContent();
            }
            FrameLayout controlView = orderControlView;
            if (controlView != null) {
                controlView.setVisibility(View.INVISIBLE);
            }
            cloneListener.run();

            sendOrderCancelEvent();
            currentOrderState = null;
        }
    }

    /**
     * Loads the order comment from the intent's URI; intents without data are ignored.
     */
    private void handleIntentUri(Intent intent) {
        if (intent == null) {
            return;
        }
        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        Disposable subscription = OrderManager.getInstance().loadOrderFromUri(data)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        s -> setOrderComment(s),
                        AppLogger.getInstance()::logCaughtError);
        disposables.add(subscription);
    }

    private void sendMovingEvent() {
        Analytics.getInstance().logEvent("on_status_moving_to_source_address", new Bundle());
    }

    /**
     * Builds the polling chain unless one is live. Each order id starts five-second polls, and
     * each polled order updates the screen on the main thread. Then the preliminary cost is
     * fetched and, while the order has no payment, the server clock is synced. An error ends the
     * chain in handleError.
     */
    private void refreshOrderSubscriptions() {
        if (mapView != null && isMapInitialized) {
            mapView.markMapLoaded();
        }
        // A new chain is built only when there is no pollingSubscription yet or its isDisposed() check is
        // true. This keeps repeated calls from stacking parallel chains.
        if (pollingSubscription != null && !pollingSubscription.isDisposed()) {
            return;
        }

        OrderManager orderManager = OrderManager.getInstance();
        ServerClock serverClock = ServerClock.getInstance();

        Disposable subscription = getOrderIdObservable()
                .flatMap(orderId -> loadCrewsForOrder(orderManager, orderId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(order -> refreshOrderState(order))
                .flatMap(order -> createCrewRequest(order))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .filter(info -> onPreliminaryInfo(info))
                .flatMapSingle(info -> serverClock.sync())
                .subscribe(result -> { }, throwable -> handleError(throwable));
        pollingSubscription = subscription;
        disposables.add(subscription);
    }

    /**
     * Ten seconds after creation the driver call button is enabled.
     */
    private void startTimerPolling() {
        Disposable subscription = Completable.timer(10L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> enableDriverCallButton());
        disposables.add(subscription);
    }

    private boolean isAccelerationsVisible() {
        OrderAccelerationsView accelerations = accelerationDetector;
        return accelerations != null && accelerations.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE;
    }

    private void showAccelerations() {
        accelerationDetector.setVisibility(View.VISIBLE);
        accelerationDetector.setAlpha(1f);
    }

    /**
     * Puts the sheet at status with the crew info before onFinished runs.
     */
    private void collapseChatInternal (@Nullable PropertyAnimator.FinishCallback onFinished) {
        orderContentView.clearEditState();
        orderContentView.setAnimatingContainerState(BottomSheetState.STATUS);
        orderContentView.showCrewInfoState();
        isChatAnimating = false;
        if (onFinished != null) {
            onFinished.onFinished();
        }
    }

    private void hideMap() {
        if (mapView != null) mapView.setMapVisible(false);
    }

    /**
     * Reports the cancel with the order state captured before the request, and flushes the
     * analytics at once. With no state, nothing is sent.
     */
    private void sendOrderCancelEvent() {
        if (currentOrderState != null && !currentOrderState.isEmpty()) {
            Bundle params = new Bundle();
            params.putString("order_state", currentOrderState);
            Analytics.getInstance().logEvent("on_order_cancel", params);
            Analytics.getInstance().flush();
        }
    }

    /**
     * The orders count on the button follows the orders stream, which is subscribed again after
     * network errors.
     */
    private void subscribeToOrderState() {
        Disposable disposable;

        disposable = OrderManager.getInstance().loadOrdersObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(this::trackDisposable)
                .subscribe(this::updateAvailableCrewCount,
                        AppLogger.getInstance()::logCaughtError);
        disposables.add(disposable);
    }

    /**
     * Only the first visible child of the sheet gets the event.
     */
    private void dispatchTouchToChildren(@Nullable MotionEvent updatedEvent) {
        View firstChild = null;
        int childCount = sheetContainer.getChildCount();
        if (updatedEvent == null || sheetContainer == null || childCount <= 0) {
            return;
        }
        for (int i = 0; i < childCount; i++) {
            View child = sheetContainer.getChildAt(i);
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
     * Without a screen state, the server state must be new; with one, it must be NEW. In both
     * cases the order must exist and have no crew.
     */
    private boolean isNewOrderWithoutCrew() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        if (currentState == null) {
            return currentOrder != null && currentOrder.getCrew() == null && currentOrder.getState() != null && currentOrder.getState().equals("new");
        } else {
            return currentState.equals(OrderStatus.NEW) && currentOrder != null && currentOrder.getCrew() == null && currentOrder.getState() != null;
        }
    }

    /**
     * The response is not used: the order's state flag is loaded, with one retry.
     */
    private SingleSource<Boolean> prepareOrderCreation(OrderForCreatingResponse response) throws Exception {
        return loadOrderStateFlag()
                .retry(1)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Clears currentOrderState after the error callback, so a later cancel event is not sent.
     */
    private void onOrderActionError(OrderControlView.ErrorListener onError, Throwable error) throws Exception {
        if (onError != null) {

            onError.onError(error);
        }

        currentOrderState = null;
    }

    private void sendOrderEditOpenEvent() {
        Bundle params = new Bundle();
        Analytics.getInstance().logEvent("on_order_edit_open", params);
    }

    /**
     * Subscribes once, for signed-in users with navigation enabled. After the route source
     * completes, the retry delay's result goes to onMessagesLoaded, and the chain is subscribed
     * again after network errors.
     */
    private void subscribeToRouteUpdates() {

        AuthManager manager = AuthManager.getInstance();
        if (!manager.hasAuthToken()) {
            return;
        }

        NavigationSettings routeContainer = NavigationSettings.getInstance();
        if (!routeContainer.isEnabled()) {
            return;
        }

        // Only one route subscription is made while the field holds a value. It is also added to
        // disposables, so it is disposed together with the other subscriptions.
        if (routeSubscription == null) {
            routeSubscription = routeContainer.getRouteSource().ignoreElement().subscribeOn(Schedulers.io())
                    .andThen(routeContainer.getRetryDelay())
                    .retry(this::trackDisposable)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onMessagesLoaded,
                            AppLogger.getInstance()::logCaughtError);
            disposables.add(routeSubscription);
        }
    }

    /**
     * Sends the event to the draggable container, which drives the drag.
     */
    private void dispatchTouchToDraggableContainer(@Nullable MotionEvent updatedEvent) {
        if (updatedEvent != null && bottomContainer != null) {
            bottomContainer.dispatchTouchEvent(updatedEvent);
        }
    }

    /**
     * True for a downward gesture while the sheet is taller than its minimum, which is a crew item
     * when a crew is selected and the info text otherwise. Example: a minimum of 180 px and a
     * height of 400 px moving down give true; at 180 px it is false.
     */
    private boolean shouldCollapseContent(boolean isActionMove) {
        Crew crew = OrderManager.getInstance().getSelectedCrew();
        int minHeight;
        if (crew == null) {
            minHeight = orderContentView.getInfoTextHeight();
        } else {
            minHeight = orderContentView.getItemHeight();
        }
        ViewGroup.LayoutParams layoutParams = sheetContainer.getLayoutParams();
        return (isActionMove || !isApproachingAnimation) && interceptListener == TouchGestureDetector.GestureDirection.DOWN && layoutParams.height > minHeight;
    }

    /**
     * Hides the order content and the bottom block, and restores full opacity for when they
     * return.
     */
    private void hideOrderViews3() {
        orderContentView.setVisibility(View.GONE);
        bottomContainer2.setVisibility(View.GONE);
        orderControlView.setAlpha(1f);
        orderContentView.setAlpha(1f);
    }

    /**
     * Called by the five-second timer, so the map treats later moves as its own again.
     */
    private void resetMapUserInteraction() throws Exception {
        mapView.setUserInteracted(false);
    }

    /**
     * Expands the chat over the sheet unless the sheet is already maximized; in that case
     * onFinished is not called. The overlay fades in unless the client edits or reads the details.
     * CHAT_EXPAND moves the chat into place at its start and shows it at its end.
     */
    private void animateChatExpand(@NonNull DragState dragState, PropertyAnimator.FinishCallback onFinished) {
        Queue<AnimationStep> animationQueue;
        if (orderContentView.getAnimatingState() != BottomSheetState.MAXIMIZED) {
            if (!(orderContentView.isEditing() || orderContentView.isShowingDetail())) {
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

    /**
     * Puts the screen into auto search. The content shows it, the controls take the bottom block
     * and the state is dispatched. The map shows the ripple, or stores it while the map is
     * covered. When an order exists, its state is updated two seconds later.
     */
    private void startAutoSearch() {
        if (orderContentView != null) {
            orderContentView.setOrderState(OrderProcessStage.ORDER_AUTO_SEARCH);
            orderContentView.requestEditReset();
            orderContentView.fillContainer();
        }
        if (orderControlView != null) {
            showInContainer(R.id.select_crew_activity_bottom_container, orderControlView);
            Order order = OrderManager.getInstance().getCurrentOrder();
            // An order with a nonzero id is searched again as an existing order.
            boolean hasExistingOrder = order != null && order.getOrderId() != 0;
            setCrewState(hasExistingOrder ? OrderStatus.AUTO_SEARCH_FOR_EXISTING_ORDER : OrderStatus.AUTO_SEARCH);
            dispatchOrderState();
        }
        if (mapView != null) {
            boolean canStartMap = chatView.getDisplayState() == OrderAccelerationsView.DisplayState.HIDDEN
                    && !this.orderContentView.isSuggestionPending();
            if (canStartMap) {
                mapView.setMarkersDisplayingType(MarkersDisplayType.RIPPLE_ANIMATION);
                mapTouchLayer.setMapUserInteractionEnabled(false);
                mapTouchLayer.setLongPressable(false);
                mapView.fillContainer();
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
        // this.lastTouchX and this.lastTouchY hold the start point, and -1 in either means none was
        // recorded, so the result is false. The parameters are the end point. Example: start (100,
        // 200), end (125, 190) gives deltas 25 and 10, which is a tap. An end x of 130 gives 30,
        // which is not, because the bound is strict.
        boolean isTapped = false;
        if (this.lastTouchY != -1 && this.lastTouchX != -1) {
            float deltaY = Math.abs(this.lastTouchY - lastY);
            float deltaX = Math.abs(this.lastTouchX - lastX);
            if (deltaY < 30 && deltaX < 30) {
                isTapped = true;
            }
        }
        return isTapped;
    }

    /**
     * End of requestOrderCreation: the crew load is stopped, tracked crews are dropped and
     * creation is over.
     */
    private void onCrewAvailabilityRequestDone(Boolean isCrewInRadius) throws Exception {
        disposePrelimSubscription();
        toggleTracking();
        isCreatingOrder = false;
    }

    private void cancelOrderControls() {
        orderControlView.resetOrderState();
        finishOrderAndExit();
    }

    /**
     * Tells the controls whether the state has just changed. Example: CREW_AVAILABLE followed by
     * AWAITING gives true. AWAITING, RESTORE or arrived followed by NEW gives false, as do equal
     * states or a null state.
     */
    private boolean hasPendingStateChange() {
        boolean hasPendingChange = false;
        if (previousState != null && currentState != null) {
            if ((previousState == OrderStatus.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS || previousState == OrderStatus.RESTORE_EXISTING_ORDER) && currentState == OrderStatus.NEW) {
                return false;
            }
        }
        if (previousState != null && currentState != null) {
            if (previousState == OrderStatus.CREW_ARRIVED_TO_DEPARTURE_ADDRESS && currentState == OrderStatus.NEW) {
                return false;
            }
        }
        if (previousState != null && currentState != null) {
            if (!previousState.equals(currentState)) {
                hasPendingChange = true;
            }
        }
        return hasPendingChange;
    }

    private void trackScreenView() {
        Analytics.getInstance().openScreen(this, Screens.SELECT_CREW, getClass(), new Bundle());
    }

    /**
     * Runs after IN_QUEUE brings the sheet to status. The content shows the created order, and the
     * state becomes an availability check without a dispatch. The controls allow only cancelling
     * unless the crew is already assigned, moving, at the place or queued, and the draft can no
     * longer take a crew.
     */
    private void prepareExistingOrderCrewSelection() {
        if (isAutoSearchActive) {
            isAutoSearchActive = false;
        }
        // Устанавливаем состояние создания пользователю
        if (orderContentView != null) {
            orderContentView.setOrderState(OrderProcessStage.UPDATING_CREATED_ORDER_STATE);
            orderContentView.fillContainer();
        }
        if (orderControlView != null) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            boolean hasOrderId = order != null && order.getOrderId() != 0;
            if (hasOrderId) {
                setCrewState(OrderStatus.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);
                if (order.getState() != null && !order.getState().equals("crew_assigned") && !order.getState().equals("moving_to_source_address") && !order.getState().equals("crew_at_place") && !order.getState().equals("in_queue")) {
                    orderControlView.showCancelOnly(hasPendingStateChange());
                }
                if (OrderManager.getInstance().getDraft() != null) {
                    OrderManager.getInstance().getDraft().setCrewSelectable(false);
                }
            } else {
                setCrewState(OrderStatus.CHECKING_CREW_AVAILABILITY);
                orderControlView.showCancelOnly(hasPendingStateChange());
                if (OrderManager.getInstance().getDraft() != null) {
                    OrderManager.getInstance().getDraft().setCrewSelectable(false);
                }
            }
            showDepartureAddressMarkers();
            showInContainer(R.id.select_crew_activity_bottom_container, orderControlView);
        }
        if (mapView != null) mapView.fillContainer();
    }

    private boolean hasCrewAssigned() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null && order.getCrew() != null;
    }

    private void showBottomContainer() {
        bottomContainer2.removeAllViews();
        bottomContainer2.setVisibility(View.VISIBLE);
    }

    private void dismissSecondSnackbar(View v) {
        paymentTypeChangedSnackbar.dismiss();
    }

    private boolean hasEmptyOrderField() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null && order.getPayment() == null;
    }

    private void sendCrewSelectOnMapEvent() {
        Bundle params = new Bundle();
        Analytics.getInstance().logEvent("on_crew_select_on_map", params);
    }

    /**
     * The action-button tap after a crew was picked on the map. It works like
     * prepareExistingOrderCrewSelection, but then asks the server: an existing order checks the
     * payment options, and a new order is created.
     */
    private void onCrewSelectionResumed() {
        isCreatingOrder = true;
        if (isAutoSearchActive) {
            Analytics.getInstance().logScreenRestart();
            sendCrewSelectOnMapEvent();
            isAutoSearchActive = false;
        }
        // Устанавливаем состояние создания пользователю
        if (orderContentView != null) {
            orderContentView.setOrderState(OrderProcessStage.UPDATING_CREATED_ORDER_STATE);
            orderContentView.fillContainer();
        }
        if (orderControlView != null) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            boolean hasOrderId = order != null && order.getOrderId() != 0;
            if (hasOrderId) {
                setCrewState(OrderStatus.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);
                if (order.getState() != null && !order.getState().equals("crew_assigned") && !order.getState().equals("moving_to_source_address") && !order.getState().equals("crew_at_place") && !order.getState().equals("in_queue")) {
                    orderControlView.showCancelOnly(hasPendingStateChange());
                }
                if (OrderManager.getInstance().getDraft() != null) {
                    OrderManager.getInstance().getDraft().setCrewSelectable(false);
                }
                loadOrderStatus();
            } else {
                setCrewState(OrderStatus.CHECKING_CREW_AVAILABILITY);
                orderControlView.showCancelOnly(hasPendingStateChange());
                if (OrderManager.getInstance().getDraft() != null) {
                    OrderManager.getInstance().getDraft().setCrewSelectable(false);
                }
                sendOrderRequest();
            }
            showDepartureAddressMarkers();
            showInContainer(R.id.select_crew_activity_bottom_container, orderControlView);
        }
        if (mapView != null) mapView.fillContainer();
    }

    private boolean isScrollStateDetected() {
        return interceptListener != null && interceptListener != TouchGestureDetector.GestureDirection.NOT_DETECTED;
    }

    /**
     * Creation failed: an error dialog appears, the button is enabled again and creation is over.
     */
    private void onCreateOrderError(Throwable error) throws Exception {
        showCreateOrderError();
        enableActionButton();
        AppLogger.getInstance().logCaughtError(error);
        isCreatingOrder = false;
    }

    private void onOrderStateError(Throwable error) {
        showUnableToCancelOrderDialog();
        AppLogger.getInstance().logCaughtError(error);
    }

    private boolean hasCrewWithData() {
        OrderModel order = OrderManager.getInstance().getDraft();
        return order != null && order.getCrewData() != null;
    }

    private void sendScreenOpenEvent() {
        Bundle params = new Bundle();
        Analytics.getInstance().logEvent("on_select_crew_screen_open", params);
    }

    /**
     * Collapsed sheet: swiping is turned off, the map is unlocked, the gesture is reset and the
     * controls' flap is hidden.
     */
    private void collapseChat() {
        orderContentView.setAnimatingContainerState(BottomSheetState.COLLAPSED);
        orderContentView.showCollapsedState();
        isChatAnimating = false;
        crewListView.setSwipeEnabled(false);
        mapTouchLayer.setMapUserInteractionEnabled(true);
        resetSheetState();
        orderControlView.hideFlap();
    }

    /**
     * Cash orders with any orders, or an enabled crew list, allow the orders button.
     */
    private boolean canShowCrewSelection() {
        return (OrderManager.getInstance().isUsingCash() && OrderManager.getInstance().hasAnyOrders()) || isCrewSelectionForced();
    }

    private void attachBottomContainers() {
        addViewToContainer(bottomContainer2, orderControlView);
    }

    private void dismissFirstSnackbar(View v) {
        holdSuccessSnackbar.dismiss();
    }

    /**
     * Unpins the top of the sheet and of the draggable container, and zeroes the container's top
     * margin, so both are placed by their other constraints. In restore mode the addresses editor
     * opens.
     */
    private void updateConstraintLayout() {
        ConstraintLayout constraintLayout = (ConstraintLayout) constraintContainer;
        ConstraintSet set = new ConstraintSet();
        set.clone(constraintLayout);
        set.clear(R.id.select_crew_activity_main_container, ConstraintSet.TOP);
        set.clear(R.id.draggable_container, ConstraintSet.TOP);
        set.applyTo(constraintLayout);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bottomContainer.getLayoutParams();
        params.topMargin = 0;
        bottomContainer.setLayoutParams(params);
        bottomContainer.requestLayout();
        sheetContainer.requestLayout();
        bottomContainer2.requestLayout();
        if (activityMode == OrderMode.RESTORING_EXISTING_ORDER) {
            if (orderContentView != null) orderContentView.openAddressesEditorState();
        }
    }

    /**
     * Runs the handler once and clears the reference, so it cannot run twice.
     */
    private void notifySecondaryHistoryListener() {
        if (secondaryHistoryListener != null) {
            OrdersHistoryActivity.Callback cb = secondaryHistoryListener.get();
            if (cb != null) {
                cb.onDone();
                secondaryHistoryListener.clear();
            }
        }
    }

    /**
     * True for an upward gesture while the sheet is below the draggable maximum; outside a move it
     * also needs the pager not to be scrolling. Example: a maximum of 1700 px and a height of 900
     * px moving up give true.
     */
    private boolean canExpandSheet(boolean isActionMove) {
        int maxHeight = getMaxDraggableHeight();
        ViewGroup.LayoutParams layoutParams = sheetContainer.getLayoutParams();
        return (isActionMove || !isChatAnimating) && interceptListener == TouchGestureDetector.GestureDirection.UP && layoutParams.height < maxHeight;
    }

    private void hideOverlayView2() {
        overlayView.setVisibility(View.GONE);
    }

    private void finishOrderControls() {
        orderControlView.hideStatusOnly();
        finishOrderAndExit();
    }

    /**
     * Only positive ids are saved as the route key.
     */
    private void storeCurrentOrderId() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null && order.getOrderId() > 0) {
            OrderManager.getInstance().saveRouteKey(String.valueOf(order.getOrderId()));
        }
    }

    /**
     * Opens the news first when some are available, then takes the vibrator and resets the cost
     * holder and the group provider.
     */
    private void initSystemServices() {
        if (PushProvider.getInstance().isNewsAvailable()) {
            NewsActivity.start(this, true, -1, -1, false);
        }
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        OrderManager.getInstance().resetCostHolder();
        VtmGroupProvider.getInstance().reset();
    }

    /**
     * True when the detected direction is vertical.
     */
    private boolean isSheetMoving() {
        return interceptListener != null && (interceptListener == TouchGestureDetector.GestureDirection.DOWN || interceptListener == TouchGestureDetector.GestureDirection.UP);
    }

    private void showCrewPanel() {
        secondaryPanel.setVisibility(View.VISIBLE);
        secondaryPanel.setAlpha(1f);
    }

    private void onOrderContentClick(View target) {
        hideOrderInfoViews();
    }

    /**
     * Removes the pending penalty hide and forgets its handler.
     */
    private void cancelSecondaryDelayedTask() {
        if (delayHandler != null && delayedAction != null) {
            delayHandler.removeCallbacks(delayedAction);
            delayHandler = null;
            delayedAction = null;
        }
    }

    private void notifyPrimaryHistoryListener() {
        if (primaryHistoryListener != null) {
            OrdersHistoryActivity.Callback cb = primaryHistoryListener.get();
            if (cb != null) {
                cb.onDone();
                primaryHistoryListener.clear();
            }
        }
    }

    private void onCrewLoadError(Throwable error) {
        showUnableToCancelOrderDialog();
        AppLogger.getInstance().logCaughtError(error);
    }

    /**
     * Removes the selected crew in place from the repository's list, then drops it from the order.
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
     * Expands the accelerations panel in full. The panel is attached and shown at the start, the
     * order views are hidden at the end, and the overlay fades in.
     */
    private void animateAccelerateExpand(@NonNull DragState dragState, PropertyAnimator.FinishCallback onFinished) {
        accelerationDetector.setDisplayState(OrderAccelerationsView.DisplayState.VISIBLE);
        showOverlayView();
        Queue<AnimationStep> defaultQueue = animatorController.buildAlphaFade(dragState, true, null);
        Queue<AnimationStep> animationQueue = animatorController.createAnimations(dragState,
                ComplexAnimatorController.Animation.ACCELERATE_EXPAND, this::startAccelerateAnimation, this::hideOrderViews3);
        animationQueueRunner.start(animationQueue, defaultQueue, onFinished);
    }

    private void resetOrderViewsAlpha() {
        orderContentView.setVisibility(View.GONE);
        bottomContainer2.setVisibility(View.GONE);
        orderControlView.setAlpha(1f);
        orderContentView.setAlpha(1f);
    }

    /**
     * Result of loadOrderStatus: true leads to CREW_AVAILABLE, false to CREW_UNAVAILABLE, and null
     * to the error dialog.
     */
    private void onCrewAvailabilityResult(Boolean aBoolean) throws Exception {
        if (aBoolean == null) {
            showCreateOrderError();
        } else {
            setCrewState(aBoolean ? OrderStatus.CREW_AVAILABLE : OrderStatus.CREW_UNAVAILABLE);
            dispatchOrderState();
        }
        isCreatingOrder = false;
    }

    private void onOrderStateChanged(OrderStatus orderStatus) {
        onOrderStateConfirmed(orderStatus);
    }

    /**
     * Result of sendOrderRequest. A failure shows the funds, data or generic error. Missing crews
     * lock the route and list the crews through CREW_UNAVAILABLE. A redirect caches the cost and
     * tells the client before leaving. Success unlocks the route and moves to CREW_AVAILABLE.
     */
    private void handleOrderCreationResult(OrderForCreatingResponse orderForCreatingResponse) {
        OrderStatus orderStatus;

        enableActionButton();
        isCreatingOrder = false;

        if (!orderForCreatingResponse.isSuccess()) {
            if (orderForCreatingResponse.isInsufficientFunds()) {
                hideOrderViews();
                hideTopViews();
                showInsufficientFundsDialog();
            } else if (orderForCreatingResponse.isCrewUnavailable() || orderForCreatingResponse.isNoCrewsAvailable()) {
                disposePrelimSubscription();
                OrderManager.getInstance().setRouteLocked(true);
                orderStatus = OrderStatus.CREW_UNAVAILABLE;
                orderContentView.setOrderState(OrderProcessStage.SELECTING_AVAILABLE_CREW);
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
     * Removes the delayed state update and forgets its handler.
     */
    private void cancelPrimaryDelayedTask() {
        if (mainHandler != null && pendingAction != null) {
            mainHandler.removeCallbacks(pendingAction);
            mainHandler = null;
            pendingAction = null;
        }
    }

  /**
   * Slides the bottom block in when it is not visible, clearing and showing it at the start and
   * adding the controls at the end. When it is already visible, listener is not called.
   */
  private void animateSlideIn(final DragState origin, final PropertyAnimator.FinishCallback listener) {
    if (bottomContainer2.getVisibility() != View.VISIBLE) {
      Queue<AnimationStep> queue = animatorController.createQueue();
      Queue<AnimationStep> expandQueue = animatorController.createAnimations(origin,
          ComplexAnimatorController.Animation.EXPAND_BOTTOM_BLOCK, () -> showBottomContainer(), () -> attachBottomContainers());
      animationQueueRunner.start(expandQueue, queue, listener);
    }
  }

  /**
   * Clears the pending and stored order and opens the main screen in place of this one.
   */
  private void returnToMainScreen() {
    OrderManager.getInstance().setPendingOrder(null);
    clearOrderData();
    MainActivity.start(this);
    finish();
  }

  /**
   * Opens a dialog for each road event whose id matches the marker's; a marker id of -1 opens
   * nothing.
   */
  private void showRoadEventDialog(final MapMarkerDescriptor marker) {
    if (marker != null && marker.getRoadEventId() != -1L) {
      List<RoadEvent> events = RoadEventsManager.getInstance().getEvents();
      if (events.isEmpty()) {
        return;
      }
      for (RoadEvent event : events) {
        if (event != null && event.getId() == marker.getRoadEventId()) {
          RoadEventDialog dialog = new RoadEventDialog();
          dialog.setRoadEvent(event);
          dialog.show(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
        }
      }
    }
  }

  /**
   * Asks whether the order is still active; the answer reaches onOrderCheckResult.
   */
  private void requestActiveOrderCheck() {
    isOrderCreated = false;
    Disposable disposable = OrderManager.getInstance().checkActiveOrder().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(result -> onOrderCheckResult(result), e -> AppLogger.getInstance().logCaughtError(e));
    disposables.add(disposable);
  }

  /**
   * Expands the cancel pager. It is shown in the sheet at the start, the order views are hidden at
   * the end, and the overlay fades in.
   */
  private void expandCancelPanel(final DragState origin, final PropertyAnimator.FinishCallback listener) {
    secondaryPanel.setDisplayState(OrderAccelerationsView.DisplayState.VISIBLE);
    prepareForAnimation();
    Queue<AnimationStep> queue = animatorController.buildAlphaFade(origin, true, null);
    Queue<AnimationStep> expandQueue = animatorController.createAnimations(origin,
        ComplexAnimatorController.Animation.CANCEL_EXPAND, () -> onCancelExpandStart(), () -> onCancelExpandEnd());
    animationQueueRunner.start(expandQueue, queue, listener);
  }

  /**
   * Turns the pager's cancel state into the matching screen state; any other state counts as a
   * plain cancel.
   */
  private void onCancelStateAction() {
    switch (secondaryPanel.getCancelState()) {
      case CHECKING_CREW_AVAILABILITY_CANCELED:
          showCrewUnavailable();
          break;
      case AUTO_SEARCH_CANCELED:
          showAutoSearchCanceled();
          break;
      default:
          showOrderCanceled();
    }
  }

  private void onRequestError(final Throwable throwable) throws Exception {
    AppLogger.getInstance().logCaughtError(throwable);
    isCreatingOrder = false;
  }

  private void onListLoaded(final List list) throws Exception {
    refreshCrewList();
  }

  /**
   * The bottom block gets back the height the animator stored in its tag. With no stored height (0
   * or less), it stays as it is.
   */
  private void restoreBottomContainer() {
    final int index;

    index = bottomSheetAnimator.parseTagHeight(bottomContainer2);
    if (index > 0) {
      bottomContainer2.setAlpha(1f);
      orderControlView.setAlpha(1f);
      ViewAnimUtils.setFixedHeight(bottomContainer2, index);
      bottomContainer2.setVisibility(View.VISIBLE);
      orderControlView.setVisibility(View.VISIBLE);
    }
  }

  private void expandOrderContent(final DragState origin, final PropertyAnimator.FinishCallback listener) {
    if (orderContentView.getAnimatingState() != BottomSheetState.EXPANDED) {
      mapTouchLayer.setMapUserInteractionEnabled(false);
      prepareForAnimation();
      Queue<AnimationStep> queue;
      Queue<AnimationStep> animatorSet;
      queue = animatorController.buildAlphaFade(origin, true, null);
      animatorSet = animatorController.createAnimations(origin, ComplexAnimatorController.Animation.EXPAND);
      animationQueueRunner.start(animatorSet, queue, listener);
    }
  }

  private void onAwaitingAtDeparture() {
    setCrewState(OrderStatus.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
    dispatchOrderState();
  }

  /**
   * Shrinks the sheet by the restored block's height. Example: a 900 px sheet and a stored 200 px
   * give 700 px.
   */
  private void adjustSheetContainerHeight() {
    final int idx;
    int sheetContainerHeight;
    idx = bottomSheetAnimator.parseTagHeight(bottomContainer2);
    if (idx > 0) {
      sheetContainerHeight = sheetContainer.getMeasuredHeight();
      if (sheetContainerHeight > 0) {
        ViewAnimUtils.setFixedHeight(sheetContainer, sheetContainerHeight - idx);
      }
    }
  }

  // 40% of the screen height
  private int getMaxSheetHeight() {
    return (int)(ScreenUtils.getScreenHeight() * 0.4);
  }

  private void updateBottomPanel() {
    AppSettings settings;

    settings = AppSettings.getInstance();
    if (settings.isCompactPanelEnabled()) {
      showOrderPanel();
    } else {
      showDefaultPanel();
    }
  }

  private Crew getOrderCrew() {
    Order order;

    order = OrderManager.getInstance().getCurrentOrder();
    if (order == null) {
      return null;
    }
    return order.getCrew();
  }

  private void stopPinAnimation() {
    if (pinView.isAnimating()) {
      pinView.stopAnimation(null);
    }
  }

  private SingleSource afterOrderCreated(final OrderForCreatingResponse orderForCreatingResponse) throws Exception {
    Single<Boolean> check;

    check = loadOrderStateFlag();
    return check.retry(1).subscribeOn(Schedulers.io());
  }

  /**
   * The order is no longer active, so the controls and latches are reset and the screen is left.
   */
  private void onActionCompleted() throws Exception {
    updateControls();
    resetCrewState();
    closeOrderScreen();
  }

  // Error code 104 stops the retries; errors without a code are retried unless they are network errors
  private boolean shouldRetry(final Throwable th) throws Exception {
    String message;

    // Null, empty and non-numeric messages count as having no code. A message of "104" stops
    // retries, while "500" is retried.
    message = th.getMessage();
    if (message == null || th.getMessage().isEmpty() || !message.matches("-?\\d+")) {
      if (isNetworkError(th)) {
        return false;
      } else {
        return true;
      }
    } else {
      if (Integer.parseInt(th.getMessage()) != 104) {
        return true;
      } else {
        return false;
      }
    }
  }

  private void updateForOrderState() {
    Order order;

    if (orderContentView.isHintShown() && AppSettings.getInstance().isHintPinned() == false) {
        orderContentView.hidePlaceholderInfo();
    }
    order = OrderManager.getInstance().getCurrentOrder();
    if (order != null && order.getState() != null) {
      if (order.getState().equals("new")) {
          showOrderPanel();
      } else {
          showCrewPanel();
      }
    }
  }

  private void disableMapInteraction() {
    if (mapView != null) {
        mapTouchLayer.setMapUserInteractionEnabled(false);
      mapTouchLayer.setLongPressable(false);
    }
    isOrderCreated = false;
  }

  /**
   * The pager's cancel action, or null when the pager has no cancel state.
   */
  private OrderAccelerationsView.ActionListener getCancelAction() {
    if (secondaryPanel.getCancelState() != null) {
      return () -> onCancelStateAction();
    } else {
      return null;
    }
  }

  private void clearOrderAndReset() {
    boolean isChatWork;

    hideKeyboard();

    if (chatView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
        closeChat();
    }

    clearOrderViews();
    resetOrderTimers();
    OrderManager.getInstance().clearRoute();
    OrderManager.getInstance().clearCrews();
    OrderManager.getInstance().clearSelectedCrew();
    OrderManager.getInstance().clearOrder();
    OrderManager.getInstance().clearOptions();
    isChatWork = PaymentManager.getInstance().getOptions().isChatEnabled();
    clearMapMarkers();
    if (isChatWork) {
      resetMap();
      updateControls();
      showChatView();
    } else {
      stopOrderPolling();
      resetMap();
      RouteManager.getInstance().reset();
      updateControls();
      orderControlView.resetOrderState();
    }
    OrderManager.getInstance().stopOrderUpdates();
    NotificationsManager.getInstance().clear();
  }

  private void runAfterLayout(final OrdersHistoryActivity.OnLayoutListener callback) {
    if (constraintContainer.getViewTreeObserver().isAlive()) {
      constraintContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
          constraintContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          if (callback != null) {
            callback.onLayout();
          }
        }
      });
    }
  }

  /**
   * Height the sheet takes in onHide. With no order, a selected crew's item, otherwise the info
   * text. For a new order, the info text. Otherwise the state item when a crew is selected, and
   * the selection item when none is.
   */
  private int getContentItemHeight() {
    final Order order;
    final CrewSelection selection;
    String state;

    order = OrderManager.getInstance().getCurrentOrder();
    selection = OrderManager.getInstance().getCrewSelection();
    if (order == null) {
      if (selection != null && selection.getSelectedCrew() != null) {
        return orderContentView.getItemHeightForSelection();
      } else {
        return orderContentView.getInfoTextHeight();
      }
    } else {
      state = order.getState();
      if (state != null && state.equals("new")) {
        return orderContentView.getInfoTextHeight();
      }
      if (OrderManager.getInstance().getSelectedCrew() !=null) {
        return orderContentView.getItemHeightForState();
      } else {
        return orderContentView.getItemHeightForSelection();
      }
    }
  }

  private void onFinishOrderError(final Throwable th) throws Exception {
    AppLogger.getInstance().logCaughtError(th);
    if (isActivityResumed()) {
      Toast.makeText(this, R.string.finish_order_error_msg, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * One poll of the order; the tick is not used. Errors are retried as shouldRetry decides.
   */
  private Publisher pollOrders(final OrderManager manager, final Long tick) throws Exception {
    return manager.observeOrders().retry((Throwable th) -> shouldRetry(th)).subscribeOn(Schedulers.io());
  }

  private void confirmCrewSelection() {
    hideCrewList();
    if (OrderManager.getInstance().getCrewSelection() !=null) {
        OrderManager.getInstance().getCrewSelection().setConfirmed(true);
    }
    orderControlView.setCancelEnabled(isCancelAllowed());
    updateOrderControl();
  }

  /**
   * The order's state as the analytics report it with the next action.
   */
  private String buildOrderStateKey() {
    return getOrderState();
  }

  private String getOrderState() {
    final Order order;

    order = OrderManager.getInstance().getCurrentOrder();
    if (order != null) {
      return order.getState();
    }
    return "";
  }

  /**
   * An order paid with Google Pay creates a transaction first; otherwise the empty one is passed
   * on. The transaction is not handed to createOrderAsync.
   */
  private Single<GpayTransaction> getGpayTransaction() {
    if (OrderManager.getInstance().isGooglePayUsed()) {
      return PaymentManager.getInstance().createGpayTransaction();
    } else {
      return Single.just(GpayTransaction.EMPTY_TRAN);
    }
  }

  /**
   * Shows the action button. A hidden bottom block is restored and the sheet shortened by its
   * height, the pin and the location button hide, and the button runs runnable.
   */
  private void showActionButton(final Runnable runnable) {
    actionButton.setVisibility(View.VISIBLE);
    if (bottomContainer2.getVisibility() == View.GONE) {
      restoreBottomContainer();
      adjustSheetContainerHeight();
    }
    ViewAnimationHelper.setGoneAnimated(pinView, true, () -> stopPinAnimation());
    ViewAnimationHelper.setGoneAnimated(centerMarkerView, true, null);
    if (mapView != null) {
        mapView.refreshPinLayer();
    }
    actionButton.setOnClickListener((final View view) -> {
      if (runnable != null) {
          runnable.run();
      }
    });
  }

  /**
   * Confirms the crew selection, hides the list and refreshes the controls.
   */
  private void markSelectionConfirmed() {
    if (OrderManager.getInstance().getCrewSelection() !=null) {
      OrderManager.getInstance().getCrewSelection().setConfirmed(true);
      onSelectionConfirmed();
    }
  }

  /**
   * Restarts the search on the server, then shows the auto search again.
   */
  @Override
  public void onRestartSearch() {
    Disposable disposable = OrderManager.getInstance().restartSearch().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(() -> onSearchRestarted(), e -> AppLogger.getInstance().logCaughtError(e));
    disposables.add(disposable);
  }

  /**
   * Calls the service phone when one is known.
   */
  public void onCallServiceClicked() {
    final String message;

    message = ContactsManager.getInstance().getServicePhone();

    if (message != null) {
        PhoneUtils.call(this, message);
    }
  }

  /**
   * Acts on a contact choice. The crew contact calls the crew, or asks for a call back when the
   * crew has no phone. The driver and service contacts dial their numbers. Afterwards the crew
   * choice is reset and, for a known order state, the call is reported.
   */
  public void onContactClicked() {
    final Crew crew = OrderManager.getInstance().getSelectedCrew();
    if (orderControlView.isCrewContactSelected() && crew != null) {
      callCrew();
    } else {
      String phone;
      if (orderControlView.isDriverContactSelected()) {
        phone = getCrewPhone();
        PhoneUtils.call(this, phone);
      } else if (orderControlView.isServiceContactSelected()) {
        phone = ContactsManager.getInstance().getServicePhone();
        PhoneUtils.call(this, phone);
      }
    }
    if (orderControlView.isCrewContactSelected()) {
      orderControlView.resetContactSelection();
      hideContactOptions();
    }
    final Order order = OrderManager.getInstance().getCurrentOrder();
    if (order != null) {
      final String state = order.getState();
      if (state != null) {
        if ("new".equals(state)) {
          trackNewOrderContact();
        } else {
          trackActiveOrderContact();
        }
      }
    }
  }

  /**
   * Only buttons that are already visible are shown or hidden, so hidden ones stay hidden.
   */
  public void setTopButtonsShown(final boolean value) {
    if (headerView.getVisibility() == View.VISIBLE) {
        setViewShown(headerView, value);
    }
    if (extraTopButton.getVisibility() == View.VISIBLE) {
        setViewShown(extraTopButton, value);
    }
  }

  /**
   * The sheet reached the top. With an expand pending, the sheet takes the expanded height and
   * shows the crews or the no-crews message, and the panels and the overlay fade in. A created
   * order shows its editable details instead.
   */
  @Override
  public void onShow() {
    if (isExpandPending) {
      isExpandPending = false;
      final boolean isDriverRadio;

      orderContentView.setAnimatingContainerState(BottomSheetState.EXPANDED);
      ViewAnimUtils.setFixedHeight(sheetContainer, getExpandedHeight());
      if (OrderManager.getInstance().hasCrews()) {
        isDriverRadio = bottomSheetAnimator.getState() == ContentDragAnimator.PanelState.BOTTOM;
        if (isDriverRadio) {
            orderContentView.scrollToTop();
        }
        orderContentView.showCrewPager();
        scrollToCrew();
      } else {
          orderContentView.showNoCrewsMessage();
      }
      crewListView.setVisibility(View.GONE);
      if (accelerationDetector.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
        accelerationDetector.animate().alpha(1f).setDuration(150).start();
      } else if (secondaryPanel.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
        secondaryPanel.animate().alpha(1f).setDuration(150).start();
      }
        overlayView.animate().alpha(1f).setDuration(150).start();
    } else if (OrderManager.getInstance().hasCreatedOrder()) {
      // The sheet pulled up over a created order shows its details, from which it is edited: the
      // expanded sheet, which Back takes down to the status (animateToStatus), with the menu button,
      // as when the route list closes back to them.
      orderContentView.setAnimatingContainerState(BottomSheetState.EXPANDED);
      orderContentView.restoreEditingView(true);
      setCloseButtonVisible(false);
    }
      // Moves of the current gesture no longer reach the drag animator.
      isBackPressEnabled = false;
  }

  /**
   * Collapses the sheet, then hides the map.
   */
  public void onHideRequested() {
    final Runnable hideMapRunnable = () -> {
      hideMapScreen();
    };
      collapseAll(buildAnimationParams(null), hideMapRunnable::run);
  }

  /**
   * Shows the crew info, collapsing the sheet to status first when it is elsewhere.
   */
  public void onCrewInfoClicked() {
    crewListNeedsRefresh = true;
    if (orderContentView.getAnimatingState() != BottomSheetState.STATUS
        && orderContentView.getAnimatingState() != BottomSheetState.MAXIMIZED) {
      collapseOrderContent(buildAnimationParams(null), () -> showCrewInfo());
    } else {
        showOrderStatus();
    }
  }

  public void onExpandBottomBlock() {
    animateSlideIn(buildAnimationParams(null), null);
  }

  /**
   * Opens the map for the chat or for the driver's location. The top buttons hide, the map becomes
   * interactive with its zoom saved, and the overlay goes. The map chat then takes the bottom
   * block in the matching mode.
   */
  @Override
  public void onShowMap(final MarkersDisplayType type) {
    setTopButtonsShown(false);
    if (mapView != null) {
        mapTouchLayer.setMapUserInteractionEnabled(true);
        mapView.setShouldUseCoordinatesCorrection(false);
        mapView.setMarkersDisplayingType(type);
        mapView.setMapVisible(false);
        mapView.clearMarkers();
        mapZoom = mapView.getCurrentZoom();
        mapView.fillContainer();
        mapView.refreshPinLayer();
        mapView.setCanGeocodeFromCurrentPosition(true);
        mapView.setCanGeocodeFromMapPosition(true);
    }
    mapTouchLayer.setMapUserInteractionEnabled(true);
    overlayView.setVisibility(View.GONE);
    if (finishOrderView != null) {
      if (type == MarkersDisplayType.CHAT) {
          finishOrderView.setTopBarTitle(R.string.chat_msg_map_header);
          finishOrderView.setWorkMode(MapChatView.WorkMode.CHAT);
          finishOrderView.fillContainer();
      } else if (type == MarkersDisplayType.DRIVER_LOCATION) {
          finishOrderView.setTopBarTitle(R.string.chat_msg_driver_coords_header);
          finishOrderView.setWorkMode(MapChatView.WorkMode.DRIVER_LOCATION);
          finishOrderView.fillContainer();
      }
        showPanel(bottomContainer2, finishOrderView);
        bottomContainer2.setBackground(null);
        finishOrderView.setDisplayState(OrderAccelerationsView.DisplayState.VISIBLE);
    }
  }

  public TabLayout getTabLayout() {
    return tabLayout;
  }

  @Override
  public void onMapInteraction() {

  }

  /**
   * The map's centre becomes the driver location and enables the finish button while Back has not
   * been pressed.
   */
  @Override
  public void onMapPositionChanged(final MapGeoPosition position) {
    if (position != null && position.hasCoordinates()) {
      final Location location = new Location("");
      location.setLatitude(position.getLatitude());
      location.setLongitude(position.getLongitude());
      OrderManager.getInstance().setDriverLocation(location);
      if (finishOrderView != null && isBackPressed == false) {
        finishOrderView.onLocationReceived(location);
        finishOrderView.setFinishButtonEnabled(true);
      }
    }
  }

  /**
   * Loads the price of the current order; the loading state ends either way.
   */
  public void onPriceRequested() {
    final Order order;

    order = OrderManager.getInstance().getCurrentOrder();
    if (order != null) {
        Disposable disposable = PriceManager.getInstance().loadPrice(order.getId()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(price -> onPriceLoaded(price), e -> onPriceError(e));
        disposables.add(disposable);
    }
  }

  @Override
  public void onAddressSearchFinished() {
  }

  /**
   * Collapses the bottom block and the sheet, then opens the route editor.
   */
  public void onEditRouteClicked() {
    hideBottomBlock();
    final Runnable hideMapRunnable = () -> {
        showRouteEditor();
    };
    bottomSheetAnimator.collapseToInfo(buildAnimationParams(null), hideMapRunnable::run);
  }

  /**
   * The window resizes for the keyboard.
   */
  @Override
  public void showBottomButtons() {
    final Window window = getWindow();
    if (window != null) {
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
  }

    /**
     * The payment ready flag is kept across clearState. Restore mode also goes to the main screen.
     */
    @Override
    public void onCancelOrderConfirmed()
    {
        notifyPrimaryHistoryListener();
        boolean ready = PaymentManager.getInstance().isReady();
        AppConfig.getInstance().clearState();
        storeCurrentOrderId();
        if (activityMode.equals(OrderMode.RESTORING_EXISTING_ORDER))
        {
            OrderManager.getInstance().setOrderCrew(null);
            MainActivity.start(this);
        }
        PaymentManager.getInstance().setReady(ready);
        finish();
    }

    public void onOrderInfoChanged()
    {
        updateOrderState();
        updateControls();
    }

    // Offers to create a road event at the long-pressed map point
    @Override
    public void onMapLongPress(MotionEvent event)
    {
        // The touch point becomes a map position for a new road event.
        if (NavigationSettings.getInstance().isRoadEventCreationEnabled())
        {
            MapGeoPosition position = mapView.createPosition(event.getX(), event.getY());
            RoadEventDialog dialog = new RoadEventDialog();
            dialog.setListener(this);
            dialog.setPosition(position);
            dialog.show(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
        }
    }

    @Override
    public void setIndicatorVisible(boolean visible)
    {
        // INVISIBLE keeps the indicator's space in the layout.
        tabLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Saves both heights for the later collapse. The chat then opens directly when the drawer flag
     * is set, or after the expand animation otherwise.
     */
    public void updateLayoutSizes()
    {
        if (chatView != null)
        {
            bottomContainerHeight = bottomContainer2.getHeight();
            mainContainerHeight = sheetContainer.getHeight();
            if (drawerUnlocked)
            {
                updateOrderLayoutHeight();
                showChatView();
            }
            else
            {
                expandContentAnimated(buildAnimationParams(null), () -> showChatView());
            }
        }
    }

    @Override
    public void onPreScreenCrewsShown() {}

    public boolean handleOrderError(Throwable throwable)
    {
        // Delegates to the request error handler of the base class.
        return handleRequestError(throwable);
    }

    public void openOrdersHistory(OrdersHistoryActivity.Callback callback)
    {
        hideContentAnimated(buildAnimationParams(null), () -> showOrdersHistory(callback));
    }

    /**
     * Closes the chat. The overlay returns when no edit has started, the block's params are
     * restored, the order views fade back and the controls return. An assigned order refreshes its
     * badge.
     */
    @Override
    public void closeChat()
    {
        if (orderContentView.isEditNotStarted())
        {
            overlayView.setVisibility(View.VISIBLE);
        }
        bottomContainer2.setLayoutParams(defaultContainerLayoutParams);
        bottomContainer2.requestLayout();
        chatView.setDisplayState(OrderAccelerationsView.DisplayState.HIDDEN);
        showContentAnimated(buildAnimationParams(null), () -> restoreContent());
        if (OrderManager.getInstance().isOrderAssigned())
        {
            updateMessageCount(true);
            updateChatIcon(true);
        }
    }

    /**
     * Sends the order edit when there are changes that may be sent, or when an acceleration was
     * made; the condition reads as (changes and canUpdate) or accelerated. Polling stops until the
     * result, and an acceleration resets the preliminary cost.
     */
    @Override
    public void onAccelerated()
    {
        OrderManager orderManager = OrderManager.getInstance();
        if (orderManager.hasChanges(OrderModel.OrderField.ALL) && orderManager.canUpdate() || isOrderModified())
        {
            boolean addressesChanged = orderManager.hasChanges(OrderModel.OrderField.ADDRESSES);
            orderContentView.setSwipeEnabled(true);
            orderContentView.setOrderUpdatedNow(true);
            disposePollingSubscription();
            if (isOrderModified())
            {
                resetPreliminaryState();
            }
            Disposable disposable = orderManager.requestOrderUpdate()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> handleOrderUpdate(addressesChanged, orderManager, result),
                    error -> handleOrderUpdateError(error));
            disposables.add(disposable);
        }
    }

    /**
     * Shows or hides the action button with its click action. Hiding it also redraws the map and
     * sends any pending order edit.
     */
    @Override
    public void setActionButton(boolean active, Runnable callback)
    {
        actionButton.setVisibility(active ? View.VISIBLE : View.GONE);

        if (callback != null)
        {
            actionButton.setOnClickListener(v -> onDismissClick(callback, v));
        }
        else
        {
            actionButton.setOnClickListener(null);
        }

        if (!active)
        {
            if (mapView != null)
            {
                mapView.fillContainer();
            }
            onAccelerated();
        }
    }

    @Override
    public void onAddressSearchStarted()
    {
        // The button waits until the address is resolved.
        actionButton.setEnabled(false);
    }

    /**
     * Map touch from the touch layer, forwarded to the map container. A down marks the map as
     * touched by the client, disables the map chat's finish button while the chat is visible, and
     * cancels the reset timer; while a suggestion is pending, it also hides the pin for a new
     * geocode. An up starts the timer again.
     */
    @Override
    public void onMapTouch(MotionEvent motionEvent)
    {
        contentRootLayout.dispatchTouchEvent(motionEvent);

        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
        {
            isMapTouching = true;

            if (finishOrderView != null && chatView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE)
            {
                finishOrderView.setFinishButtonEnabled(false);
            }
            Disposable disposable = interactionDisposable;
            if (disposable != null && !disposable.isDisposed())
            {
                interactionDisposable.dispose();
            }

            this.mapView.setUserInteracted(true);

            OrderContentView contentView = this.orderContentView;
            if (contentView != null && contentView.isSuggestionPending())
            {
                if (mapView != null)
                {
                    mapView.setCanGeocodeFromMapPosition(true);
                    PinView pin = pinView;
                    if (pin != null && !pin.isPinHidden())
                    {
                        pinView.setGeocodeInProgress(true);
                        pinView.hidePin(true);
                    }
                }
            }
        }
        else if (motionEvent.getAction() == MotionEvent.ACTION_UP)
        {
            isMapTouching = false;
            startOrderTimer();
        }
    }

    /**
     * Recounts the preliminary cost for editable orders and shows the loading state until the cost
     * arrives.
     */
    @Override
    public void onRequirementsChanged(OrderModel orderRequirements)
    {
        OrderManager orderManager = OrderManager.getInstance();
        if (orderManager.isEditable())
        {
            OrderContentView contentView = this.orderContentView;
            if (contentView != null)
            {
                contentView.showCostLoading(true);
            }
            Disposable disposable = orderManager.requestPreliminaryCost(orderRequirements)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> onPreliminaryInfoLoaded(info),
                    error -> onPreliminaryInfoError(error));
            disposables.add(disposable);
        }
    }

    public void onAccelerationUnavailable() {}

    /**
     * The sheet was dragged back down. After a drag began, the content returns to selection,
     * status or collapsed for its crew, and the sheet takes the height for the order. Open panels
     * close into the sheet, and the overlay, action button and flap go.
     */
    @Override
    public void onHide()
    {
        if (isOrderCreated)
        {
            isOrderCreated = false;
            orderContentView.scrollToTop();
            if (orderContentView.hasDraftCrew())
            {
                if (orderContentView.canSelectCrewState())
                {
                    orderContentView.setAnimatingContainerState(BottomSheetState.SELECTION);
                    orderContentView.showCrewSelection();
                }
                else
                {
                    orderContentView.setAnimatingContainerState(BottomSheetState.STATUS);
                    // Pulled-down details give way to the crew card, as the status animation leaves it.
                    orderContentView.clearEditState();
                    orderContentView.showCrewInfoState();
                    orderContentView.showCrewInfo();
                }
            }
            else
            {
                orderContentView.setAnimatingContainerState(BottomSheetState.COLLAPSED);
                orderContentView.showCollapsedState();
            }
            orderContentView.updatePreliminaryCost();
            orderContentView.fillContainer();
            int newHeight = setupPin();
            if (newHeight > 0)
            {
                ViewAnimUtils.setFixedHeight(sheetContainer, newHeight);
            }
            View overlayBackground = buildAnimationParams(null).overlayView;
            if (overlayBackground != null)
            {
                overlayBackground.animate().alpha(1f).setDuration(150L).start();
            }

            if (accelerationDetector.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE ||
                secondaryPanel.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE)
            {
                ViewAnimUtils.setFixedHeight(bottomContainer2, bottomContainerHeight);
                bottomContainer2.setVisibility(View.VISIBLE);
                orderContentView.setVisibility(View.VISIBLE);

                addChildView(sheetContainer, orderContentView);

                accelerationDetector.setDisplayState(OrderAccelerationsView.DisplayState.HIDDEN);
                secondaryPanel.setDisplayState(OrderAccelerationsView.DisplayState.HIDDEN);
            }

            crewListView.setVisibility(hasCrewWithData() ? View.VISIBLE : View.GONE);
            isChatAnimating = false;

            overlayView.animate()
                .alpha(0f)
                .setDuration(150L)
                .withEndAction(() -> onOverlayHidden())
                .start();

            actionButton.setVisibility(View.GONE);
            // The menu button, hidden as the drag began (onUpdate), shows again.
            setCloseButtonVisible(false);

            orderControlView.hideFlap();

            tabLayout.setVisibility(View.GONE);
            if (bottomContainer.getVisibility() == View.GONE)
            {
                // A draggable container that is gone comes back with the corner radius as its
                // height.
                int defaultCornerRadius = (int) getResources()
                    .getDimension(ru.zenrenix.taxophone.R.dimen.main_screen_default_corner_radius);
                ViewAnimUtils.setFixedHeight(bottomContainer, defaultCornerRadius);
                bottomContainer.setAlpha(1f);
                bottomContainer.setVisibility(View.VISIBLE);
            }
            if (bottomContainer2.getVisibility() == View.GONE)
            {
                showContentContainer();
            }
        }
        isBackPressEnabled = false;
    }

    @Override
    public void onCrewGroupEditorRestored()
    {
        sheetContainer.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        orderContentView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
    }

    /**
     * Connection lost: the chat is told, the no-internet view is shown once, and polling stops.
     */
    @Override
    protected void onInternetLost()
    {
        ChatView chat = chatView;
        if (chat != null)
        {
            chat.setInternetAvailable(false);
        }
        if (!isNoInternetShown())
        {
            showNoInternet();
        }
        disposePollingSubscription();
    }

    /**
     * The pager's scroll state decides whether the sheet intercepts touches.
     */
    @Override
    public void setSheetExpanded(boolean expanded, boolean isInternal)
    {
        isChatAnimating = expanded;
        isMapLocked = isInternal;

        sheetContainer.setInterceptable(isInternal || expanded);
    }

    public void onPanelClosed() {}

    /**
     * Connection back: polling restarts after two seconds, and the chat reloads its messages.
     */
    @Override
    protected void onInternetRestored()
    {
        new Handler().postDelayed(() -> recoverOrderStatus(), 2000L);
        hideNoInternet();
        ChatView chat = chatView;
        if (chat != null)
        {
            chat.setInternetAvailable(true);
            chatView.reloadMessages();
        }
    }

    /**
     * First status shown. The controls return to the bottom block unless a panel, the chat or the
     * drawer flag holds it, and an order with a crew shows its state.
     */
    @Override
    public void onFirstStatusShown()
    {
        if (orderControlView != null)
        {
            boolean secondaryPanelVisible = secondaryPanel.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE;
            boolean chatViewVisible = chatView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE;
            if (!secondaryPanelVisible && !chatViewVisible && !drawerUnlocked)
            {
                attachToContainer(ru.zenrenix.taxophone.R.id.select_crew_activity_bottom_container, orderControlView);
            }
        }

        Order order = OrderManager.getInstance().getCurrentOrder();
        Crew orderedCrew = order != null ? order.getCrew() : null;
        if (orderedCrew != null)
        {
            OrderContentView contentView = this.orderContentView;
            if (contentView != null)
            {
                contentView.setOrderState(OrderProcessStage.UPDATING_CREATED_ORDER_STATE);
                this.orderContentView.fillContainer();
            }
        }
    }

    /**
     * Asks for the cancel cost when cancelling is allowed, remembering the view being edited;
     * otherwise the content is hidden.
     */
    @Override
    public void onCancelOrderRequested()
    {
        if (OrderManager.getInstance().canCancel())
        {
            orderContentView.rememberEditingView();
            showCancelDialog();
        }
        else
        {
            hideOrderContent();
        }
    }

    /**
     * Rejected order: the draft stops are restored and the caller is told. A new order finishes,
     * restore goes back to the main screen, and an auto-search order stays.
     */
    public void onOrderRejected()
    {
        OrderManager.restoreDraftStops();
        AppConfig.getInstance().clearState();
        notifyPrimaryHistoryListener();
        if (!activityMode.equals(OrderMode.CREATING_NEW_ORDER))
        {
            if (!activityMode.equals(OrderMode.RESTORING_EXISTING_ORDER))
            {
                return;
            }
            OrderManager.getInstance().setOrderCrew(null);
            MainActivity.start(this);
        }
        finish();
    }

    /**
     * Cancelled: every mode finishes, and restore goes through the main screen.
     */
    @Override
    public void onCancelled()
    {
        notifyPrimaryHistoryListener();
        AppConfig.getInstance().clearState();

        if (activityMode.equals(OrderMode.CREATING_NEW_ORDER))
        {
            finish();
        }
        else if (activityMode.equals(OrderMode.RESTORING_EXISTING_ORDER))
        {
            OrderManager.getInstance().setOrderCrew(null);
            MainActivity.start(this);
            finish();
        }
        else if (activityMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER))
        {
            finish();
        }
        isAutoSearchActive = false;
    }

    /**
     * Reports that the client is inside, then waits for the refreshed order stream to complete
     * before updating the controls. A failure shows the update error.
     */
    @Override
    public void onClientInside()
    {
        currentOrderState = buildOrderStateKey();
        Disposable disposable = OrderManager.getInstance().sendClientInside()
            .subscribeOn(Schedulers.io())
            .andThen(Completable.defer(() -> createRefreshCompletable()))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(() -> stopOrderControl(),
                throwable -> onClientInsideError(throwable));
        disposables.add(disposable);
    }

    /**
     * Restarts the auto search, collapsing an expanded or selecting sheet first.
     */
    public void hideOrderContent()
    {
        if (orderContentView.getAnimatingState() != BottomSheetState.EXPANDED &&
            orderContentView.getAnimatingState() != BottomSheetState.SELECTION)
        {
            startAutoSearch();
        }
        else
        {
            hideOrderPanel(() -> startAutoSearch());
        }
    }

    /**
     * Confirms the cancel on the server, then runs the callback or the error listener.
     */
    public void confirmCancelOrder(OrderControlView.SimpleCallback callback, OrderControlView.ErrorListener errorListener)
    {
        Disposable disposable = RequestsManager.getInstance().confirmCancel()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(() -> {
                    if (callback != null)
                    {
                        callback.run();
                    }
                },
                throwable -> {
                    if (errorListener != null)
                    {
                        errorListener.onError(throwable);
                    }
                });
        disposables.add(disposable);
    }

    /**
     * A tap becomes a down and an up sent to the map container; the same event object is changed
     * in place.
     */
    @Override
    public void onMapTap(MotionEvent motionEvent)
    {
        motionEvent.setAction(MotionEvent.ACTION_DOWN);
        forwardTouchEvent(motionEvent);
        motionEvent.setAction(MotionEvent.ACTION_UP);
        forwardTouchEvent(motionEvent);
    }

    /**
     * The window pans for the keyboard while suggestions are shown.
     */
    @Override
    public void onSuggestedAddressesShown()
    {
        Window window = getWindow();
        if (window == null)
        {
            return;
        }
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * The controls' flap appears with the divider hidden, or hides with the divider half visible.
     */
    @Override
    public void setExtraButtonVisible(boolean visible)
    {
        if (orderControlView != null)
        {
            if (visible)
            {
                orderControlView.showFlap();
                orderControlView.topDivider.setAlpha(0f);
            }
            else
            {
                orderControlView.hideFlap();
                orderControlView.topDivider.setAlpha(0.5f);
            }
        }
    }

    /**
     * Gives the sheet and the content a white background.
     */
    public void setWhiteBackground()
    {
        sheetContainer.setBackgroundColor(ContextCompat.getColor(this, ru.zenrenix.taxophone.R.color.white));
        orderContentView.setBackgroundColor(ContextCompat.getColor(this, ru.zenrenix.taxophone.R.color.white));
    }

    /**
     * 100 ms after the map settles, the markers are redrawn.
     */
    public void onMapIdle()
    {
        new Handler().postDelayed(() -> resumeMapDisplay(), 100L);
    }

    /**
     * Shows the auto search: ripple markers with the map locked, or the type stored while the map
     * is covered; the content in auto search; and a collapse when the sheet is open without a
     * drag, animation or panel and no crews are free.
     */
    public void showAutoSearchOrder()
    {
        CrewRepository crewRepository = CrewRepository.getInstance();
        if (this.mapView != null)
        {
            if (chatView.getDisplayState() == OrderAccelerationsView.DisplayState.HIDDEN &&
                !orderContentView.isSuggestionPending())
            {
                this.mapView.setMarkersDisplayingType(MarkersDisplayType.RIPPLE_ANIMATION);
                mapTouchLayer.setMapUserInteractionEnabled(false);
                mapTouchLayer.setLongPressable(false);

                if (isInteractionIdle())
                {
                    mapView.setBottomPadding(getContentHeight());
                }

                mapView.fillContainer();
            }
            else
            {
                markersDisplayType = MarkersDisplayType.RIPPLE_ANIMATION;
            }
        }

        if (orderContentView != null)
        {
            orderContentView.setOrderState(OrderProcessStage.ORDER_AUTO_SEARCH);
            orderContentView.fillContainer();
        }

        if (orderContentView != null &&
            orderContentView.getAnimatingState() != BottomSheetState.COLLAPSED &&
            !isSheetDragging &&
            !isSheetAnimating &&
            accelerationDetector.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE &&
            secondaryPanel.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE &&
            (crewRepository.isBusy() || !crewRepository.hasAvailableCrews()))
        {
            collapseOrderContent();
        }
    }

    /**
     * Locks geocoding, hides the pin and the location button, collapses the sheet, and then the
     * action button takes the action.
     */
    public void runWhenCollapsed(Runnable action)
    {
        if (mapView != null)
        {
            mapView.clearAnimations();
            this.mapView.setCanGeocodeFromCurrentPosition(false);
            this.mapView.setCanGeocodeFromMapPosition(false);
        }
        ViewAnimationHelper.setGoneAnimated(pinView, false, null);
        ViewAnimationHelper.setGoneAnimated(centerMarkerView, false, null);
        bottomSheetAnimator.animateCollapsePanel(buildAnimationParams(null), createCrewAction(action));
    }

    /**
     * Order cleared: the route key is saved, the draft stops restored and payment marked ready,
     * then the screen is left according to the mode.
     */
    public void onOrderCleared()
    {
        storeCurrentOrderId();
        Analytics.getInstance().trackOrderCleared();
        OrderManager.restoreDraftStops();
        AppConfig.getInstance().clearState();
        PaymentManager.getInstance().setReady(true);
        if (activityMode.equals(OrderMode.CREATING_NEW_ORDER))
        {
            finish();
        }
        else if (activityMode.equals(OrderMode.RESTORING_EXISTING_ORDER))
        {
            OrderManager.getInstance().setOrderCrew(null);
            notifyPrimaryHistoryListener();
            MainActivity.start(this);
            finish();
        }
        else if (activityMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER))
        {
            finish();
        }
        isAutoSearchActive = false;
    }

    /**
     * Sends the order action with the state captured for analytics, waits for the refreshed stream
     * to complete, then handles success or failure on the main thread.
     */
    public void submitOrder(OrderControlView.SimpleCallback callback, OrderControlView.ErrorListener errorListener)
    {
        currentOrderState = buildOrderStateKey();
        Disposable disposable = OrderManager.getInstance().submitOrder()
            .subscribeOn(Schedulers.io())
            .andThen(Completable.defer(() -> createRefreshCompletable()))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(() -> onOrderActionComplete(callback),
                throwable -> onOrderActionError(errorListener, throwable));
        disposables.add(disposable);
    }

    /**
     * A marker tap on a crew picks that crew, collapses the sheet and shows the action button to
     * order it. The marker id -105 opens the road event dialog when road events exist and their
     * creation is enabled.
     */
    @Override
    public void onMarkerSelected(MapMarkerDescriptor descriptor)
    {
        List<Crew> crewList = CrewRepository.getInstance().getAvailableCrews();
        if (crewList != null && !crewList.isEmpty() && descriptor != null)
        {
            Integer markerId = descriptor.getMarkerId();
            if (markerId != null && descriptor.getMarkerId().intValue() > 0)
            {
                for (Crew crew : crewList)
                {
                    if (crew != null && crew.getId() == markerId.intValue())
                    {
                        orderContentView.setListItemSelected(true);
                        OrderManager.getInstance().setOrderCrew(crew);
                        updateSelectedCrew();
                        orderContentView.refreshCrewInfo();
                        orderContentView.fillContainer();
                        mapView.fillContainer();
                        isAutoSearchActive = true;
                        collapseContent(buildAnimationParams(null), null);
                        Analytics.getInstance().trackCrewSelected();
                        showCrewSelected();
                    }
                }
            }
        }
        if (!NavigationSettings.getInstance().getRoadEvents().isEmpty() && descriptor != null
            && descriptor.getMarkerId() != null && descriptor.getMarkerId().intValue() == -105
            && NavigationSettings.getInstance().isRoadEventCreationEnabled())
        {
            openRoadEvent(descriptor);
        }
    }

    /**
     * Chat messages go through the payment manager's desk record for the order. Without chat, a
     * message, an order or a record, nothing is sent.
     */
    @Override
    public void sendChatMessage(String message)
    {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.getOptions().isChatEnabled())
        {
            return;
        }
        if (message != null && !TextUtils.isEmpty(message))
        {
            Order order = OrderManager.getInstance().getCurrentOrder();
            if (order == null)
            {
                return;
            }
            String deskName = paymentManager.getDeskRecordName(order.getOrderId());
            if (deskName != null && !TextUtils.isEmpty(deskName))
            {
                Disposable disposable = paymentManager.sendMessage(deskName, message)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {},
                        error -> onPaymentError(error));
                chatDisposables.add(disposable);
            }
        }
    }

    /**
     * The ordered crew and the departure go on the map, or the type is stored while the map is
     * covered, and the sheet shows the crew info.
     */
    public void showCrewAssigned()
    {
        disposePrelimSubscription();
        if (mapView != null)
        {
            if (chatView.getDisplayState() == OrderAccelerationsView.DisplayState.HIDDEN &&
                !this.orderContentView.isSuggestionPending())
            {
                mapView.setMarkersDisplayingType(MarkersDisplayType.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                mapTouchLayer.setMapUserInteractionEnabled(true);
                boolean roadEventsEnabled = NavigationSettings.getInstance().isRoadEventCreationEnabled();
                mapTouchLayer.setLongPressable(roadEventsEnabled);
                mapView.fillContainer();
            }
            else
            {
                markersDisplayType = MarkersDisplayType.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
            }
        }
        OrderContentView contentView = this.orderContentView;
        if (contentView != null)
        {
            contentView.fillContainer();
            // Crew info is not shown over the selection state, nor above the pulled-up details.
            if (this.orderContentView.getAnimatingState() != BottomSheetState.SELECTION
                && !this.orderContentView.isShowingDetail())
            {
                this.orderContentView.showCrewInfo();
            }
        }
    }

    /**
     * New chat messages update the badge and the chat.
     */
    @Override
    public void onChatMessagesReceived()
    {
        updateChatBadge();
        ChatView chat = chatView;
        if (chat != null)
        {
            chat.setMessages(OrderManager.getInstance().getChatMessages());
        }
    }

    /**
     * Animates the title, then makes the sheet white.
     */
    public void setMenuTitleVisible(boolean visible)
    {
        DragState animationParams = buildAnimationParams(null);
        animationParams.titleVisible = visible;
        bottomSheetAnimator.animateTitle(animationParams, this::setWhiteBackground);
    }

    /**
     * Opens the finish screen, telling the caller first.
     */
    public void openFinishOrder()
    {
        disposePrelimSubscription();
        OrderContentView contentView = this.orderContentView;
        if (contentView != null)
        {
            contentView.setOrderState(null);
        }

        notifyPrimaryHistoryListener();
        FinishOrderActivity.start(this);
        finish();
    }

    /**
     * Opens the chat with the crew info for an assigned order.
     */
    @Override
    public void onChatOpenRequested()
    {
        if (OrderManager.getInstance().isOrderAssigned())
        {
            ChatView chat = chatView;
            if (chat != null)
            {
                chat.setCrewInfo(OrderManager.getInstance().getCrewInfo());
                updateLayoutSizes();
            }
        }
    }

    /**
     * Leaves the map chat. The map is locked and returns to its saved zoom, the chat takes the
     * bottom block again, and the order location is cleared.
     */
    @Override
    public void onBackRequested() {
        setInteractionEnabled(true);
        if (mapView != null) {
            mapTouchLayer.setMapUserInteractionEnabled(false);
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
            mapView.disposeAddressSubscription();
            mapView.setShouldUseCoordinatesCorrection(true);
            mapView.fillContainer();
            mapView.setZoom(mapZoom);
        }
        bottomContainer2.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        overlayView.setVisibility(View.VISIBLE);
        if (chatView != null) {
            attachChatView(bottomContainer2, chatView);
            finishOrderView.setDisplayState(OrderAccelerationsView.DisplayState.HIDDEN);
        }
        OrderManager.getInstance().setOrderLocation(null);
    }

    @Override
    public void onAddressesListShown() {
        hideBottomContainer();

    }

    /**
     * On pause the keyboard is kept hidden.
     */
    public void setAdjustResizeInput() {
        Window inputWindow = getWindow();
        if (inputWindow != null) {
            inputWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * The departure and the crews go on the locked map, or the type is stored while the map is
     * covered.
     */
    public void showDepartureAddressMarkers() {
        if (mapView != null) {
            if (chatView.getDisplayState() == OrderAccelerationsView.DisplayState.HIDDEN && !orderContentView.isSuggestionPending()) {
                mapView.setMarkersDisplayingType(MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                mapTouchLayer.setMapUserInteractionEnabled(false);
                mapTouchLayer.setLongPressable(false);
                mapView.fillContainer();
            } else {
                markersDisplayType = MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    /**
     * A drag of the sheet began. Example: a 2000 px screen gives a 1500 px threshold, and a 1600
     * px sheet starts at TOP.
     */
    @Override
    public void onUpdate() {
        isOrderCreated = true;
        setWhiteBackground();
        hideTopViews();
        bottomSheetAnimator.attachContentView(sheetContainer);
        orderContentView.hideDetailIfSelectingCrew();
        orderContentView.hideCrewViews();
        // Sheet taller than three quarters of the screen snaps to the top
        bottomSheetAnimator.setState(sheetContainer.getHeight() > (int) (ScreenUtils.getScreenHeight() * 0.75) ? ContentDragAnimator.PanelState.TOP : ContentDragAnimator.PanelState.BOTTOM);
    }

    /**
     * Animates to selection, then closes the panels.
     */
    public void setCrewSelectionMode(boolean appearWithAnimation) {
        animateToSelection(buildAnimationParams(null), () -> hideOrderDetails(appearWithAnimation));
    }

    /**
     * Creates the order after any Google Pay transaction, waits 500 ms, handles the response and
     * then loads the state flag.
     */
    public void requestOrderCreation() {
        disableActionButton();
        disposables.add(getGpayTransaction().flatMap(transaction -> OrderManager.getInstance().createOrderAsync().subscribeOn(Schedulers.io()))
                .delay(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSuccess(this::handleCreateResponse)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(this::prepareOrderCreation)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCrewAvailabilityRequestDone, this::onCreateOrderError));
    }

    /**
     * Leaves the screen according to the mode; auto-search and new orders just finish.
     */
    public void finishOrderAndExit() {
        OrderManager.restoreDraftStops();
        storeCurrentOrderId();
        AppConfig.getInstance().reset();
        if (activityMode.equals(OrderMode.CREATING_NEW_ORDER) || activityMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            finish();
        } else if (activityMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            OrderManager.getInstance().setOrderCrew(null);
            MainActivity.start(this);
            finish();
        }
        notifyPrimaryHistoryListener();
        isAutoSearchActive = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int returnCode, final Intent intent) {
        super.onActivityResult(requestCode, returnCode, intent);
        // Request code 422 returns an intent whose URI carries an order comment.
        if (returnCode == RESULT_OK && requestCode == 422) {
            handleResult(intent);
        }
        // The favourites screen (FavoriteAddressActivity.startForResult) tells whether they changed.
        if (returnCode == RESULT_OK && requestCode == 457 && intent != null && intent.getBooleanExtra("change", false)) {
            orderContentView.refreshSavedAddresses();
        }
    }

    /**
     * Back closes the topmost layer: accelerations, cancel pager, map chat, chat, edit, then
     * details. With nothing open, an order leaves through the base class with the order manager's
     * destroyInstance as its back action; without an order, the draft stops are restored.
     */
    @Override
    public void onBackPressed() {
        final OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();
        if (accelerationDetector.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
            closeCrewSheet();
        } else if (secondaryPanel.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
            setCrewSelectionMode(false);
        } else if (finishOrderView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
            onBackRequested();
        } else if (chatView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
            resetToCrewSelection();
        } else if (orderContentView.isEditing()) {
            orderContentView.onEditComplete();
        } else if (orderContentView.isShowingDetail()) {
            if (order != null && order.getCrew() != null) {
                animateToStatus(buildAnimationParams(null), null);
            } else {
                hideOrderPanel(null);
            }
        } else {
            if (order != null) {
                backPressedAction = orderManager::destroyInstance;
                super.onBackPressed();
            } else {
                OrderManager.restoreDraftStops();
                finish();
            }
        }
    }

    /**
     * The mode is chosen before the layout, and polls and subscriptions start before the views
     * exist. Without a mode, everything is hidden and the launch type is asked for. Otherwise the
     * views are created, the map is set up and the touch handlers are attached.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMode(MenuActivity.MenuMode.SELECT_CREW_ACTIVITY);

        determineOrderMode();
        setupMenu(R.layout.activity_select_crew);

        bindViews();
        initAnimators();

        initTimer();
        subscribeOrderInfo();
        subscribeToOrderState();

        if (activityMode == null) {
            hideAllViews();
            showLaunchTypeDialog();
        } else {
            createSearchView();
            createChatView();
            createSpecialStateView();
            createCrewInfoView();
            initOrdersButton();
            setupMap();
            resetAddressTypeToDeparture();
            schedulePinGeocode();
            checkChatVisibility();
            showReferralWarning();
            resetPinView();
            setupLocationButton();
            setupOrderState();
            setDetailTouchListener();
            setRootTouchListener();
            setOverlayTouchListener();
            initSystemServices();
        }
    }

    @Override
    protected void onDestroy() {
        // Subscriptions are handed to disposables.clear() before the views are released below. Views
        // are set to null so the null checks in the map and chat methods skip them afterwards.
        disposables.clear();
        cancelPrimaryDelayedTask();
        cancelSecondaryDelayedTask();
        if (orderContentView != null) {
            orderContentView.release();
            orderContentView = null;
        }
        if (orderControlView != null) {
            orderControlView.clearListener();
            orderControlView = null;
        }
        if (mapView != null) {
            mapView.releaseSubscriptions();
            mapView.setListener(null);
            mapView = null;
        }
        if (chatView != null) {
            chatView.release();
            chatView = null;
        }
        if (finishOrderView != null) {
            finishOrderView = null;
        }
        // Image cache memory is freed as well.
        com.bumptech.glide.Glide.get(this).clearMemory();
        releaseResources();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        com.bumptech.glide.Glide.get(this).clearMemory();
        System.gc();
        super.onLowMemory();
    }

    @Override
    protected void onNewIntent(Intent data) {
        super.onNewIntent(data);
        // A cancel in progress recreates the screen.
        if (OrderManager.getInstance().isCanceling()) {
            recreate();
        }
        showReferralWarning();
        checkChatVisibility();
    }

    @Override
    protected void onPause() {
        // The map's markers are remembered and the map is hidden.
        refreshMapMarkers();
        hideMap();
        disposeTimerSubscription();
        isPausedState = true;
        setAdjustResizeInput();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With a mode, each resume shows the panel, restores the state and the crew choice, and
        // refreshes the counter.
        if (activityMode != null) {
            showOrderPanel();
            restoreOrderState();
            restoreCrewState();
            updateCrewCounter();
        }
        isPausedState = false;
        scheduleDelayedCheck();
        registerResultListener();
    }

    @Override
    protected void onStart() {
        super.onStart();
        setupContentHeightListener();

    }

    @Override
    protected void onStop() {
        if (mapView != null) {
            mapView.onMapInitialized();
        }
        super.onStop();
    }

    /**
     * Checks the payment options two seconds later; the result decides crew availability.
     */
    public void loadOrderStatus() {
        isCreatingOrder = true;
        isCrewListRequested = false;
        disposables.add(OrderManager.getInstance().checkPaymentOptions().subscribeOn(Schedulers.io())
                .delay(2000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCrewAvailabilityResult, this::onOrderStateError));
    }

    public void enableActionButton() {
        actionButtonContainer.setEnabled(true);
        updateCrewCounter();
    }

    /**
     * Done in the accelerations panel: the panel closes, as Back closes it.
     */
    @Override
    public void onAccelerateRequested() {
        closeCrewSheet();
    }

    /**
     * Opens the accelerations panel when it is closed, saving the heights first; the sheet's
     * height is saved only when no edit or details are open. The panel's own setting picks half or
     * full expansion.
     */
    @Override
    public void onAccelerateRequested2() {
        if (accelerationDetector == null) {
            return;
        }
        if (isNumericAcceleration()) {
            bottomContainerHeight = bottomContainer2.getHeight();
            if (!orderContentView.isEditing() && !orderContentView.isShowingDetail()) {
                mainContainerHeight = sheetContainer.getHeight();
            }
            if (accelerationDetector.isNumericAcceleration()) {
                animateToExpandedOrder(buildAnimationParams(null), this::expandOrderWithAccelerations);
            } else {
                animateAccelerateExpand(buildAnimationParams(null), this::expandOrderSheet);
            }
        }
    }

    /**
     * Like requestOrderCreation, but the result goes to handleOrderCreationResult and the state
     * flag is ignored.
     */
    public void sendOrderRequest() {
        isCreatingOrder = true;
        disableActionButton();
        disposables.add(getGpayTransaction().flatMap(transaction -> OrderManager.getInstance().createOrderAsync().subscribeOn(Schedulers.io()))
                .delay(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(this::handleOrderCreationResult)
                .subscribeOn(Schedulers.io())
                .flatMap(this::prepareOrderCreation)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(sendResponse -> {

                }, this::onCreateOrderError));
    }

    public void disableActionButton() {
        actionButtonContainer.setEnabled(false);
    }

    @Override
    public void onResumeCrewSearch() {
        startCrewSearch();
    }

    @Override
    public void setSwipeEnabled(boolean isEnabled) {
        this.isSwipeEnabled = isEnabled;
    }

    /**
     * The ordered crew and the departure go on the map. A cancel pager closes when search is
     * unavailable, and an order with a crew shows its state.
     */
    public void restoreMapState() {
        disposePrelimSubscription();
        if (mapView != null) {
            if (chatView.getDisplayState() == OrderAccelerationsView.DisplayState.HIDDEN && !orderContentView.isSuggestionPending()) {
                mapTouchLayer.setMapUserInteractionEnabled(true);
                final boolean isLongPressEnabled = NavigationSettings.getInstance().isMapLongPressEnabled();
                mapTouchLayer.setLongPressable(isLongPressEnabled);
                mapView.setMarkersDisplayingType(MarkersDisplayType.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                mapView.fillContainer();
            } else {
                markersDisplayType = MarkersDisplayType.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
            }
        }

        if (secondaryPanel != null
                && secondaryPanel.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE
                && !OrderManager.getInstance().isSearchAvailable()) {
            setCrewSelectionMode(false);
        }
        final Order order = OrderManager.getInstance().getCurrentOrder();
        final Crew crew = order != null ? order.getCrew() : null;
        if (crew != null) {
            if (orderContentView != null) {
                orderContentView.setOrderState(OrderProcessStage.UPDATING_CREATED_ORDER_STATE);
                orderContentView.fillContainer();
            }
        }
    }

    @Override
    public void setActionButtonText(String message) {
        actionButton.setText(message);
    }

    @Override
    public void setMainContainerDraggingState(boolean isDraggable) {
        sheetContainer.setInterceptable(isDraggable);
    }

    public void cancelOrderAndExit2() {
        notifyPrimaryHistoryListener();
        AppConfig.getInstance().reset();
        // The main screen opens only in restore mode.
        if (!activityMode.equals(OrderMode.CREATING_NEW_ORDER) && activityMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            OrderManager.getInstance().setOrderCrew(null);
            MainActivity.start(this);
        }
        finish();
    }


    public void showKey(View view) {
        showSoftKeyboard(view);
    }

    /**
     * Address found: the pin updates and shows, and the preliminary info is asked for once it
     * reappears.
     */
    @Override
    public void onAddressResolved() {
        pinView.setGeocodeInProgress(false);
        pinView.fillContainer();
        actionButton.setEnabled(true);
        if (pinView.isPinHidden()) {
            pinView.showPin(this::showPreliminaryInfo);
        }
    }

    public void exitToMainScreen() {
        notifyPrimaryHistoryListener();
        OrderManager.getInstance().setOrderCrew(null);
        MainActivity.start(this);
        finish();
    }

    public void finishOrderWithCleanup() {
        notifyPrimaryHistoryListener();
        storeCurrentOrderId();
        disposePrelimSubscription();
        Analytics.getInstance().onOrderFinished();
        OrderManager.restoreDraftStops();
        AppConfig.getInstance().reset();
        if (!activityMode.equals(OrderMode.CREATING_NEW_ORDER) && activityMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            OrderManager.getInstance().setOrderCrew(null);
            MainActivity.start(this);
        }
        finish();
        isAutoSearchActive = false;
    }

    /**
     * Geocodes from the device position and centres the camera on it.
     */
    public void enableGeocodeFromCurrentPosition() {
        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(true);
        }
        requestLocation(location -> updateMapCenter(location), true);
    }

    /**
     * The crew and the arrival go on the map, and the padding and crew info are refreshed.
     */
    public void updateMapAfterRestore() {
        disposePrelimSubscription();
        if (!isCrewSelectionShown) {
            setupLayoutListeners();
        }
        if (orderContentView != null) {
            if (secondaryPanel != null && secondaryPanel.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE) {
                setCrewSelectionMode(false);
            }
            orderContentView.refreshCrewInfo();
        }
        if (mapView != null) {
            if (isInteractionIdle()) {
                mapView.setBottomPadding(getContentHeight());
            }
            if (chatView.getDisplayState() == OrderAccelerationsView.DisplayState.HIDDEN && !orderContentView.isSuggestionPending()) {
                mapTouchLayer.setMapUserInteractionEnabled(true);
                final boolean isLongPressEnabled = NavigationSettings.getInstance().isMapLongPressEnabled();
                mapTouchLayer.setLongPressable(isLongPressEnabled);
                mapView.setMarkersDisplayingType(MarkersDisplayType.ORDERED_CREW_AND_ARRIVAL_ADDRESS);
                mapView.fillContainer();
            } else {
                markersDisplayType = MarkersDisplayType.ORDERED_CREW_AND_ARRIVAL_ADDRESS;
            }
        }
    }

    @Override
    public void onTabChanged(CrewSortOrder sortOrder) {
        if (mapView != null) {
            mapView.setSelectedListTab(sortOrder);
            mapView.fillContainer();
        }
    }

    /**
     * Shows the driver's location, or asks for the device location.
     */
    @Override
    public void onLocationRequested() {
        if (finishOrderView.getWorkMode() == MapChatView.WorkMode.DRIVER_LOCATION) {
            if (mapView != null) {
                mapView.setMarkersDisplayingType(MarkersDisplayType.DRIVER_LOCATION);
                mapView.fillContainer();
            }
        } else {
            finishOrderView.setLocationButtonEnabled(false);
            requestLocation(this::onDeviceLocationChanged, true);
        }
    }

    public void requestCrewsUpdate() {
        if (mapView != null) {
            mapView.setNeedToUpdateCrews(true);
        }
    }

    @Override
    public void onCrewSelectionChanged(Crew crew) {
        OrderManager.getInstance().setOrderCrew(crew);
        if (mapView != null) {
            mapView.fillContainer();
        }
    }

    /**
     * Метод открытия редактора
     */
    @Override
    public void openMapSearch(AddressSelectionType addressType, OrderModel currentOrderWorkCopy, Runnable onCompletion) {
        if (mapView != null) {
            // The map's current markers are saved for closeMapSearch.
            markersDisplayType = mapView.getMarkersDisplayingType();
            mapView.setUpdatedOrderWorkCopy(currentOrderWorkCopy);
            mapView.setMarkersDisplayingType(MarkersDisplayType.ORDER_EDIT);
            mapView.setAddressTypeToSelectByMoving(addressType);
            mapView.fillContainer();
        }
        if (mapTouchLayer != null) {
            mapTouchLayer.setMapUserInteractionEnabled(true);
            mapTouchLayer.setLongPressable(true);
        }
        if (pinView != null) {
            pinView.setUpdatedOrderWorkCopy(currentOrderWorkCopy);
            updatePinPoint(addressType, currentOrderWorkCopy);
            pinView.fillContainer();
        }
        ViewAnimationHelper.setGoneAnimated(pinView, true, null);
        // Once the sheet is out, the Done button takes the address under the pin.
        bottomSheetAnimator.animateSlideOut(buildAnimationParams(null), createRunnableAction(() -> setActionButton(true, onCompletion)));
    }

    /**
     * The departure goes on the locked map with the markers hidden.
     */
    public void showDepartureAddressMap() {
        isCrewListRequested = false;
        disposePrelimSubscription();
        if (mapView != null) {
            if (chatView.getDisplayState() == OrderAccelerationsView.DisplayState.HIDDEN && !orderContentView.isSuggestionPending()) {
                mapView.setMarkersDisplayingType(MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                mapTouchLayer.setMapUserInteractionEnabled(false);
                mapTouchLayer.setLongPressable(false);
                mapView.hideMarkers();
                mapView.fillContainer();
            } else {
                markersDisplayType = MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    /**
     * Runs only in CREW_UNAVAILABLE. The first run sets the list up and animates: with crews and
     * no chat the map expands, otherwise the sheet goes to selection. Every run redraws the
     * markers.
     */
    public void showAvailableCrewsList() {
        if (!currentState.equals(OrderStatus.CREW_UNAVAILABLE)) { return; }
        if (orderContentView != null) {
            orderContentView.setOrderState(OrderProcessStage.SELECTING_AVAILABLE_CREW);
            orderContentView.hideDetailIfSelectingCrew();
            if (!isCrewListRequested) {
                isCrewListRequested = true;
                isCreatingOrder = false;
                orderContentView.markCrewEditPending();
                orderContentView.setCurrentTabsState(CrewSortOrder.NEAREST);
                CrewRepository.getInstance().setBusy(false);
                orderContentView.setListItemSelected(false);

                setSwipeEnabled(true);
                if (crewListView != null) {
                    attachContainerView(R.id.select_crew_activity_bottom_container, crewListView);
                }
                final List<Crew> availableCrews = CrewRepository.getInstance().getAvailableCrews();
                if (availableCrews != null && !availableCrews.isEmpty()) {
                        if (!CrewRepository.getInstance().isChatEnabled()) {
                            animateToExpandedMap(buildAnimationParams(null), this::expandOrderAndEnableMap);
                        } else {
                            animateToCrewList(buildAnimationParams(null), this::showTextInfo);
                        }
                } else {
                    animateToCrewList(buildAnimationParams(null), null);
                }
            }
            orderContentView.fillContainer();
        }

        if (mapView != null) {
            if (chatView.getDisplayState() == OrderAccelerationsView.DisplayState.HIDDEN && !orderContentView.isSuggestionPending()) {
                mapView.setMarkersDisplayingType(MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                mapTouchLayer.setMapUserInteractionEnabled(true);
                final boolean isLongPressEnabled = NavigationSettings.getInstance().isMapLongPressEnabled();
                mapTouchLayer.setLongPressable(isLongPressEnabled);
                mapView.fillContainer();
            } else {
                markersDisplayType = MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    /**
     * The animator starts on its own with the next frame.
     */
    public void animateViewScale(View view, boolean isAppear) {
        view.animate().scaleX(isAppear ? 1f : 0f).scaleY(isAppear ? 1f : 0f).setDuration(250);
    }

    /**
     * Opens the cancel pager for an active order, saving the heights first.
     */
    public void updateCancelState(OrderStatus orderStatus) {
        if (secondaryPanel != null && OrderManager.getInstance().isActiveOrderState()) {
            secondaryPanel.setCancelState(orderStatus);
            bottomContainerHeight = bottomContainer2.getHeight();
            mainContainerHeight = sheetContainer.getHeight();
            animateCancelState(buildAnimationParams(null), this::expandOrderSheet);
        }
    }

    // Steps of the order screen that the animations, the order states and the lifecycle call

    /**
     * A failed request for the preliminary cost is asked again only when the connection failed.
     */
    private boolean applyCrewInfo(Throwable error) {
        return isNetworkError(error);
    }

    private boolean canCancelOrder() {
        return OrderManager.getInstance().canCancel();
    }

    private boolean isCancelAllowed() {
        return OrderManager.getInstance().canCancel();
    }

    /**
     * Drops the crew from the order and from the list.
     */
    private void clearCrewSelection() {
        OrderManager.getInstance().setOrderCrew(null);
        if (crewListView != null) {
            crewListView.setSelectedItem(null);
        }
    }

    private Crew findSelectedCrew() {
        return OrderManager.getInstance().getSelectedCrew();
    }

    /**
     * The accelerations panel is the topmost one, so a touch on the overlay closes it first.
     */
    private void hideChatPanel() {
        closeCrewSheet();
    }

    /**
     * Folds the accelerations panel back into the sheet and hides it. Opened over the pulled-up
     * details, it folds down to the order's status, as Back takes the details down (hideOrderPanel).
     */
    private void closeCrewSheet() {
        // From the details the sheet collapses first, with the info-text height saved as the
        // collapsed one.
        if (orderContentView.isShowingDetail()) {
            collapseChat();
            mainContainerHeight = orderContentView.getInfoTextHeight();
        }
        runAccelerateAnimation(buildAnimationParams(null), () -> hideOrderHistory(null));
    }

    private void onAlphaFadeDone() {
        hideOverlayView();
    }

    private void onSelectionAnimationDone() {
        hideOverlayView();
    }

    private void onOverlayHidden() {
        hideOverlayView();
    }

    private void onChatCollapsed(PropertyAnimator.FinishCallback callback) {
        collapseChatInternal(callback);
    }

    private void onCrewAssigned() {
        sendCrewAssignedEvent();
        showCrewAssigned();
    }

    /**
     * The message shown with the creation response has been read: the order is sent again.
     */
    private void onOrderPrepared() {
        requestOrderCreation();
    }

    /**
     * Each new state of the trip is reported once, when the screen first sees it.
     */
    private void onOrderStatusChanged() {
        if (currentState == OrderStatus.MOVING_TO_SOURCE_ADDRESS) {
            sendMovingEvent();
        } else if (currentState == OrderStatus.CREW_ARRIVED_TO_DEPARTURE_ADDRESS) {
            sendStatusAtPlaceEvent();
        } else if (currentState == OrderStatus.CREW_IS_ON_THE_WAY) {
            sendStatusOnWayEvent();
        }
    }

    /**
     * The status animation has ended: the map can be moved again.
     */
    private void onStatusAnimationEnd() {
        isSheetAnimating = false;
        mapTouchLayer.setMapUserInteractionEnabled(true);
    }

    private void onStatusShown() {
        orderContentView.setAnimatingContainerState(BottomSheetState.STATUS);
    }

    /**
     * The crews are asked again and the map draws them anew.
     */
    private void refreshCrews() {
        loadCrews();
        requestCrewsUpdate();
    }

    private void refreshOrderInfo() {
        if (orderContentView != null) {
            orderContentView.refreshCrewInfo();
        }
    }

    /**
     * Back from the chat to the order.
     */
    private void resetToCrewSelection() {
        closeChat();
    }

    /**
     * Enables or disables the driver call button.
     */
    private void setCallAvailable(boolean available) {
        if (orderControlView != null) {
            if (available) {
                orderControlView.enableDriverCall();
            } else {
                orderControlView.disableDriverCall();
            }
        }
    }

    private void setChatAvailable(boolean available) {
        if (orderControlView != null) {
            orderControlView.chatButton.setEnabled(available);
        }
    }

    /**
     * Only an order with a crew shows the crew info.
     */
    private void showCrewInfo() {
        if (orderContentView != null && hasCrewAssigned()) {
            orderContentView.showCrewInfo();
        }
    }

    private void showOrderStatus() {
        orderContentView.setAnimatingContainerState(BottomSheetState.STATUS);
        showCrewInfo();
    }

    /**
     * An alert with one OK button that runs callback.
     */
    private void showErrorWithCallback(String message, Runnable callback) {
        MessageDialog dialog = new MessageDialog();
        dialog.setTitle(getString(R.string.dialog_alert_title));
        dialog.setMessage(message);
        dialog.setSingleButtonText(getString(R.string.app_ok));
        dialog.setSingleButtonListener(callback);
        dialog.showDialog(getSupportFragmentManager(), null, this);
    }

    /**
     * Without a message the callback runs at once.
     */
    private void showUpdateMessage(String message, Runnable callback) {
        if (TextUtils.isEmpty(message)) {
            callback.run();
        } else {
            showErrorWithCallback(message, callback);
        }
    }

    private void showOrder(Order order) {
        applyOrderState(order);
    }

    /**
     * Each state polled: the screen follows the state (and the open accelerations its price), and the chat takes
     * the messages polled with it.
     */
    private void refreshOrderState(Order order) throws Exception {
        onOrderReceived(order);
        if (chatView != null && order.hasCrew()) {
            chatView.reloadMessages();
        }
    }

    /**
     * The order has been created: the crews offered for it are looked for.
     */
    private void showOrderCreated() {
        OrderManager.getInstance().setRouteLocked(false);
        setCrewState(OrderStatus.CREW_AVAILABLE);
        dispatchOrderState();
    }

    /**
     * While the order can still be cancelled the client is told once that cancelling now costs.
     */
    private void showOrderInfo() {
        if (OrderManager.getInstance().canCancel()) {
            showPenaltyPanel();
        }
    }

    private void startPaymentCheck() {
        checkPaymentState();
    }

    /**
     * On the way the map shows the crew and the arrival address.
     */
    private void updateMapForTrip() {
        updateMapAfterRestore();
    }

    private void updateOrderState() {
        scheduleStateUpdate();
    }

    private void collapseOrderContent(DragState dragState, PropertyAnimator.FinishCallback callback) {
        animateToStatus(dragState, callback);
    }

    private void animateCancelState(DragState dragState, PropertyAnimator.FinishCallback callback) {
        expandCancelPanel(dragState, callback);
    }

    /**
     * Fades both views in over 150 ms.
     */
    private void animateOrderViewsIn() {
        orderControlView.animate().alpha(1f).setDuration(150).start();
        orderContentView.animate().alpha(1f).setDuration(150).start();
    }

    private void animateToCrewList(DragState dragState, PropertyAnimator.FinishCallback callback) {
        animateToSelection(dragState, callback);
    }

    private void animateToExpandedMap(DragState dragState, PropertyAnimator.FinishCallback callback) {
        expandOrderContent(dragState, callback);
    }

    /**
     * A numeric acceleration needs only half of the screen for its input.
     */
    private void animateToExpandedOrder(DragState dragState, PropertyAnimator.FinishCallback callback) {
        animateToCrewSelection(dragState, callback);
    }

    private void collapseAll(DragState dragState, PropertyAnimator.FinishCallback callback) {
        hideOrderPanel(callback);
    }

    /**
     * Runs COLLAPSE without an overlay fade.
     */
    private void collapseContent(DragState dragState, PropertyAnimator.FinishCallback callback) {
        Queue<AnimationStep> collapseQueue = animatorController.createAnimations(dragState,
                ComplexAnimatorController.Animation.COLLAPSE);
        animationQueueRunner.start(collapseQueue, animatorController.createQueue(), callback);
    }

    private void expandContentAnimated(DragState dragState, PropertyAnimator.FinishCallback callback) {
        animateChatExpand(dragState, callback);
    }

    /**
     * The chat takes the bottom block once the order content has faded out.
     */
    private void startChatExpandAnimation() {
        prepareChatMode();
    }

    private void endChatExpandAnimation() {
        showChatViewNow();
    }

    private void hideContentAnimated(DragState dragState, PropertyAnimator.FinishCallback callback) {
        runAccelerateAnimation(dragState, callback);
    }

    private void showContentAnimated(DragState dragState, PropertyAnimator.FinishCallback callback) {
        runAnimateCollapseOrder(dragState, callback);
    }

    private void showOrdersHistory(OrdersHistoryActivity.Callback callback) {
        hideOrderHistory(callback);
    }

    /**
     * After the chat has closed the order controls take the bottom block again and the menu can
     * be opened.
     */
    private void restoreContent() {
        swapContent(bottomContainer2, orderControlView);
        bottomContainer2.setClickable(true);
        bottomContainer2.setFocusable(true);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        menuOpenEnabled = true;
        orderContentView.setAnimatingContainerState(BottomSheetState.STATUS);
    }

    private void startAccelerateAnimation() {
        attachToContainer(sheetContainer, accelerationDetector);
        showAccelerations();
    }

    private void onCancelExpandStart() {
        showPagerView();
    }

    private void onCancelExpandEnd() {
        showCrewPanel();
        hideOrderViews3();
    }

    /**
     * An expanding panel fades the overlay in from transparent.
     */
    private void prepareForAnimation() {
        showOverlayView();
    }

    private void onPagerAttached() {
        showCrewPanel();
    }

    /**
     * The panels are gone: the order content and its controls are shown again over the free map.
     */
    private void onPanelsHidden() {
        ViewAnimUtils.setWrapContentHeight(bottomContainer2);
        showOrderViews();
        hideOverlayView();
        mapTouchLayer.setMapUserInteractionEnabled(true);
    }

    private void hideBottomBlock() {
        runCollapseBottomBlock(buildAnimationParams(null), null);
    }

    private void showRouteEditor() {
        sendOrderEditOpenEvent();
        orderContentView.onAddressClick();
    }

    private void hideContactOptions() {
        if (orderControlView != null) {
            orderControlView.hideFlap();
        }
    }

    private void hideCrewList() {
        if (crewListView != null) {
            crewListView.setVisibility(View.GONE);
        }
    }

    private void hideMapScreen() {
        hideMap();
    }

    /**
     * The driver's phone is dialled when there is one; otherwise the service is asked to call
     * the client back.
     */
    private void callCrew() {
        String phone = getCrewPhone();
        if (!TextUtils.isEmpty(phone)) {
            sendDriverCallEvent();
            PhoneUtils.call(this, phone);
        } else {
            completeOrder();
        }
    }

    private String getCrewPhone() {
        Crew crew = getOrderCrew();
        return crew != null ? crew.getPhone() : null;
    }

    private void checkOrderState() {
        requestActiveOrderCheck();
    }

    /**
     * An order no longer in progress on the server ends this screen.
     */
    private void onOrderCheckResult(Boolean inProgress) throws Exception {
        // Only a true answer keeps the screen open.
        isOrderCreated = Boolean.TRUE.equals(inProgress);
        if (!isOrderCreated) {
            onActionCompleted();
        }
    }

    private void clearCrewMarkers() {
        if (mapView != null) {
            mapView.clearMarkers();
        }
    }

    private void clearMapMarkers() {
        resetMapMarkers();
    }

    private void clearOrderData() {
        OrderManager.getInstance().clearOrderData();
    }

    private void clearOrderViews() {
        if (orderContentView != null) {
            orderContentView.setOrderState(null);
        }
        resetOrderViewsAlpha();
    }

    private void closeOrderScreen() {
        finishOrderWithCleanup();
    }

    private void confirmCancellation(OrderStatus status) {
        applyState(status);
    }

    private void createCrewInfoView() {
        createMapChatView();
    }

    private void createSpecialStateView() {
        createPagerView();
    }

    /**
     * After an action on the order its state is asked again.
     */
    private Completable createRefreshCompletable() {
        return OrderManager.getInstance().observeOrders().ignoreElements();
    }

    private int getDefaultBottomPadding() {
        return BaseMapView.standardMapPadding;
    }

    /**
     * The sheet can be dragged up to the small header under the status bar.
     */
    private int getMaxDraggableHeight() {
        return ScreenUtils.getScreenHeight() - ScreenUtils.getStatusBarHeight()
                - (int) getResources().getDimension(R.dimen.header_view_height_small);
    }

    private int getExpandedHeight() {
        return getMaxDraggableHeight() - bottomContainer2.getHeight();
    }

    private void handleCalculatedCost(Double cost) {
        OrderContentView contentView = orderContentView;
        if (contentView != null) {
            contentView.showCostLoading(false);
            contentView.updatePreliminaryCost();
        }
    }

    /**
     * A payment that waits for the client asks for the amount held on the card or opens the
     * bank's page.
     */
    private void handlePaymentAuth(PaymentResult result) {
        if (result == null || !result.isAuthRequired()) {
            return;
        }
        authTransactionId = result.getTransactionId();
        if ("amount".equals(result.getAuthType())) {
            showCardAuthRequest();
        } else if ("web_form".equals(result.getAuthType()) && !TextUtils.isEmpty(result.getAuthUrl())) {
            PaymentManager.getInstance().setConfirmationPath(result.getAuthUrl());
            PaymentAuthActivity.start(this);
        }
    }

    private void showCardAuthRequest() {
        CardAuthDialog dialog = new CardAuthDialog();
        dialog.setListener(this);
        dialog.setCancelable(false);
        dialog.showDialog(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG", this);
    }

    /**
     * The order went to another taxi service: the client is told so and this order is left.
     */
    private void handleRedirect(String redirectId, Runnable onDone) {
        AppLogger.getInstance().logDebug(getClass(), "order redirected: " + redirectId);
        showErrorWithCallback(getString(R.string.available_crews_status_create_order_error_message), onDone);
    }

    private void handleResult(Intent intent) {
        handleIntentUri(intent);
    }

    private void initTimer() {
        startTimerPolling();
    }

    private boolean isCrewSelectionForced() {
        return CrewRepository.getInstance().isCrewListEnabled();
    }

    private boolean isMapCrewsVisible() {
        return mapView != null
                && mapView.getMarkersDisplayingType() == MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
    }

    /**
     * The accelerations panel opens only while it is not open already.
     */
    private boolean isNumericAcceleration() {
        return accelerationDetector.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE;
    }

    private boolean isOrderModified() {
        return accelerationDetector != null && accelerationDetector.isAccelerated();
    }

    private void resetPreliminaryState() {
        OrderManager.getInstance().resetCostHolder();
        accelerationDetector.resetAccelerated();
    }

    /**
     * The order's state is asked every five seconds for as long as the chain lives.
     */
    @SuppressWarnings("unchecked")
    private Flowable<Order> loadCrewsForOrder(OrderManager manager, Long orderId) {
        // Example: the first poll runs at 0 s, then at 5 s, 10 s and so on. concatMap runs the
        // polls one after another, and onBackpressureDrop discards ticks the chain has not asked
        // for.
        return Flowable.interval(0, 5, TimeUnit.SECONDS)
                .onBackpressureDrop()
                .concatMap(tick -> (Publisher<Order>) pollOrders(manager, tick));
    }

    /**
     * Auto search of a new order: the order is created and the service looks for the crew. The
     * state is not set again here, so this never leads back to startAutoSearch.
     */
    private void onAutoSearch() {
        showAutoSearchOrder();
        updateOrderControl();
        // An order is created only when none is being created and none exists yet.
        if (!isCreatingOrder && !OrderManager.getInstance().hasCreatedOrder()) {
            sendOrderRequest();
        }
    }

    /**
     * The order exists and the service looks for its crew; the polling tells when one is found.
     */
    private void onAutoSearchForExistingOrder() {
        showAutoSearchOrder();
        updateOrderControl();
    }

    private void onChatBackPressed(View view) {
        onOrdersButtonClick(view);
    }

    private void onClientInsideError(Throwable throwable) {
        AppLogger.getInstance().logCaughtError(throwable);
        showUpdateOrderError();
    }

    private void onCrewDetailsHidden() {
        scheduleOrderCollapse();
    }

    private void onFirstCrewAvailable() {
        vibrateShort();
    }

    private void onHoldSuccessSnackbarAction(View view) {
        dismissFirstSnackbar(view);
    }

    private void onPaymentTypeChangedSnackbarAction(View view) {
        dismissSecondSnackbar(view);
    }

    /**
     * Handler for MOVING_TO_SOURCE_ADDRESS: the controls move to their after-crew state and the
     * crew status is shown.
     */
    private void onMovingToSource() {
        if (orderControlView != null) {
            orderControlView.showAfterCrew(hasPendingStateChange());
        }
        showCrewStatus();
        chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
    }

    /**
     * The crew on the map and in the sheet; the sheet takes the crew's status, unless the chat fills
     * the screen or the client reads or edits the order's details.
     */
    private void showCrewStatus() {
        restoreMapState();
        showCrewAssigned();
        if (chatView.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE
                && orderContentView.getAnimatingState() != BottomSheetState.MAXIMIZED
                && !orderContentView.isShowingDetail() && !orderContentView.isEditing()) {
            animateToStatus(buildAnimationParams(null), this::onStatusShown);
        }
    }

    /**
     * The crew is on its way to the client: the order content turns from the search to the crew.
     */
    private void refreshScreenState() {
        showCrewStatus();
        if (orderControlView != null) {
            orderControlView.showAfterAcceptance(hasPendingStateChange());
        }
        updateChatIcon(false);
        updateMessageCount(false);
        if (chatView != null) {
            chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
        }
    }

    private void onOrderAborted() {
        showOrderCancelledWarning();
    }

    private void onOrderAssigned() {
        markSelectionConfirmed();
    }

    private void onSelectionConfirmed() {
        hideCrewList();
        updateOrderControl();
    }

    private void onOrderFinished() {
        finishOrderFlow();
    }

    private void onOrderStateConfirmed(OrderStatus status) {
        applyState(status);
    }

    /**
     * Overlay touches close the top layer.
     */
    private boolean onOverlayTouch(View view, MotionEvent event) {
        return onBackTouch(view, event);
    }

    private void onPriceLoaded(Double price) throws Exception {
        onCostCalculated(price);
    }

    private void onPriceError(Throwable throwable) throws Exception {
        onOrderRequestFailed(throwable);
    }

    private void onSearchRestarted() {
        startAutoSearch();
    }

    private void startCrewSearch() {
        refreshOrderSubscriptions();
    }

    private void onOrderActionComplete(OrderControlView.SimpleCallback callback) throws Exception {
        handleCancelRequest(callback);
    }

    private void handleSubmitError(Throwable throwable) {
        onCancelFailed(throwable);
    }

    private void openRoadEvent(MapMarkerDescriptor descriptor) {
        showRoadEventDialog(descriptor);
    }

    private void prepareNewOrderViews() {
        showDepartureAddressMarkers();
    }

    private void prepareRestoredOrderViews() {
        if (hasCrewAssigned()) {
            restoreMapState();
        } else {
            showDepartureAddressMarkers();
        }
    }

    /**
     * After the connection is back the order's state is asked again.
     */
    private void recoverOrderStatus() {
        refreshOrderSubscriptions();
    }

    private void refreshCrewList() {
        if (crewListView != null) {
            crewListView.setItems(CrewRepository.getInstance().getAvailableCrews());
        }
        if (mapView != null) {
            mapView.fillContainer();
        }
    }

    /**
     * The markers shown when the screen goes away are shown again when it comes back.
     */
    private void refreshMapMarkers() {
        if (mapView != null) {
            markersDisplayType = mapView.getMarkersDisplayingType();
        }
    }

    /**
     * Payment changes reported while the screen is shown are checked at once.
     */
    private void registerResultListener() {
        // Subscribes only while no live subscription exists.
        if (statusDisposable == null || statusDisposable.isDisposed()) {
            statusDisposable = PaymentManager.getInstance().getStateSubject()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(changed -> checkPaymentOptions(), AppLogger.getInstance()::logCaughtError);
            disposables.add(statusDisposable);
        }
    }

    /**
     * The chat-side subscriptions, the timer and the polling end, and the route subscription
     * reference is dropped.
     */
    private void releaseResources() {
        chatDisposables.clear();
        disposeTimerSubscription();
        disposePollingSubscription();
        routeSubscription = null;
    }

    private void resetAddressTypeToDeparture() {
        updatePinPoint(AddressSelectionType.DEPARTURE, OrderManager.getInstance().getOrderDetails());
    }

    private void resetCrewSelection() {
        clearCrewSelection();
    }

    private void resetCrewState() {
        isCrewAssigned = false;
        isCrewListRequested = false;
        crewListNeedsRefresh = false;
    }

    private void resetMap() {
        if (mapView != null) {
            mapView.setMarkersDisplayingType(null);
            mapView.fillContainer();
        }
    }

    /**
     * Cancels both delayed tasks and the timer subscription.
     */
    private void resetOrderTimers() {
        cancelPrimaryDelayedTask();
        cancelSecondaryDelayedTask();
        disposeTimerSubscription();
    }

    /**
     * The next gesture on the sheet starts from no direction.
     */
    private void resetSheetState() {
        interceptListener = TouchGestureDetector.GestureDirection.NOT_DETECTED;
        isSheetDragging = false;
        sheetTouchStarted = false;
    }

    /**
     * On the first resume the sheet is laid out for the order; on every resume the order's state
     * is followed again.
     */
    private void restoreOrderState() {
        if (!isOrderRestored) {
            isOrderRestored = true;
            scheduleRestoreState();
        }
        refreshOrderSubscriptions();
        subscribeToRouteUpdates();
    }

    private void restoreCrewState() {
        scheduleApplyCrewChoice();
    }

    private void updateSelectedCrew() {
        Crew crew = OrderManager.getInstance().getSelectedCrew();
        if (crewListView != null && crew != null) {
            crewListView.setSelectedItem(crew);
        }
    }

    private void resumeOrderFlow() {
        dismissHoldDialog();
    }

    private void runAfterAnimation(Runnable action) {
        isSheetAnimating = false;
        if (action != null) {
            action.run();
        }
    }

    /**
     * The selection animation has ended: the crews offered are listed.
     */
    private void scheduleOrderUpdate() {
        showAvailableCrewsList();
    }

    private void schedulePinGeocode() {
        runWhenReady(() -> {
            if (pinView != null) {
                pinView.fillContainer();
            }
        });
    }

    private void scrollToCrew() {
        updateSelectedCrew();
    }

    /**
     * The bottom block's clickability follows the flag.
     */
    private void setInteractionEnabled(boolean enabled) {
        isInteractionEnabled = enabled;
        bottomContainer2.setClickable(enabled);
        bottomContainer2.setFocusable(enabled);
    }

    private void setOrderComment(String comment) {
        OrderModel orderModel = OrderManager.getInstance().getOrderDetails();
        if (orderModel != null) {
            orderModel.setComment(comment);
        }
    }

    /**
     * The touch detector, the order content, the crew list and the order controls are set up for
     * the mode the screen was opened in.
     */
    private void setupOrderState() {
        createTouchDetector();
        initOrderViews();
        setupCrewListView();
        setupOrderControlView();
    }

    /**
     * The sheet's height for the order as it stands.
     */
    private int setupPin() {
        return getContentItemHeight();
    }

    private void showAutoSearchCanceled() {
        applyState(OrderStatus.AUTO_SEARCH_CANCELED);
    }

    private void showCrewUnavailable() {
        applyState(OrderStatus.CHECKING_CREW_AVAILABILITY_CANCELED);
    }

    private void showOrderCanceled() {
        applyState(OrderStatus.ORDER_CANCELED);
    }

    /**
     * The server tells what cancelling costs now; onCancelCostReceived decides how to go on.
     */
    private void showCancelDialog() {
        disposables.add(OrderManager.getInstance().requestCancelCost()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCancelCostReceived, this::onCancelFailed));
    }

    private void showContentContainer() {
        restoreBottomContainer();
        bottomContainer2.setVisibility(View.VISIBLE);
    }

    /**
     * A crew picked on the map is ordered with the action button.
     */
    private void showCrewSelected() {
        showActionButton(this::onCrewSelectionResumed);
    }

    private void showCrewSelection() {
        showAvailableCrewsList();
    }

    private void showDefaultPanel() {
        showOrderViews();
    }

    private void showPreliminaryInfo() {
        OrderModel orderModel = OrderManager.getInstance().getOrderDetails();
        if (orderModel != null) {
            onRequirementsChanged(orderModel);
        }
    }

    private void stopOrderPolling() {
        disposePollingSubscription();
    }

    private boolean trackDisposable(Throwable throwable) {
        return isNetworkError(throwable);
    }

    private void trackActiveOrderContact() {
        sendCallEvent();
    }

    private void trackNewOrderContact() {
        sendDriverCallEvent();
    }

    private void updateChatBadge() {
        updateChatIcon(false);
        updateMessageCount(false);
    }

    private void updateControls() {
        if (orderControlView != null) {
            orderControlView.clearStatus();
        }
        updateCrewCounter();
    }

    private void updateCrewList() {
        loadCrews();
    }

    private void updateCrewMarkers() {
        if (mapView != null) {
            mapView.setNeedToUpdateCrews(true);
            mapView.fillContainer();
        }
    }

    private void updateOrderControl() {
        if (orderControlView != null) {
            orderControlView.showWithCancel(hasPendingStateChange());
        }
    }

    private void updateSheetContent() {
        ViewAnimUtils.setFixedHeight(sheetContainer, getExpandedHeight());
        updateConstraintLayout();
    }

    // Views put into the screen's containers

    private void swapContent(ViewGroup container, View view) {
        attachView(container, view);
    }

    private void attachChatView(ViewGroup container, View view) {
        attachView(container, view);
    }

    private void attachContainerView(int containerId, View view) {
        attachView(containerId, view);
    }

    private void attachContentTo(ViewGroup container, View view) {
        attachView(container, view);
    }

    /**
     * The content is what the drag animator moves while the sheet is dragged.
     */
    private void attachOrderContent(OrderContentView contentView) {
        bottomSheetAnimator.attachContentView(contentView);
    }

    // OrderContentView.OrderContentListener

    @Override
    public void onCrewSelected() {
        onCrewSelectionResumed();
    }

    /**
     * The bottom block gives way to an editor (false) and comes back when it closes (true).
     */
    @Override
    public void setPanelState(boolean changeState, boolean animate) {
        if (changeState) {
            if (animate) {
                animateSlideIn(buildAnimationParams(null), null);
            } else {
                bottomContainer2.setVisibility(View.VISIBLE);
            }
        } else {
            if (animate) {
                runCollapseBottomBlock(buildAnimationParams(null), null);
            } else {
                hideBottomContainer();
            }
        }
    }

    @Override
    public void onDetailClickEnabledChanged(boolean isEdited) {
        sheetContainer.setInterceptable(isEdited);
    }

    @Override
    public void onCrewGroupEditorShown() {
        setIndicatorVisible(true);
    }

    /**
     * While an editor has its own close button the menu button is hidden.
     */
    @Override
    public void setCloseButtonVisible(boolean show) {
        headerView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * The map goes back to the markers it showed before the search, and the sheet slides in.
     */
    @Override
    public void closeMapSearch(Runnable onClick) {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(null);
            if (markersDisplayType != null) {
                mapView.setMarkersDisplayingType(markersDisplayType);
            }
            mapView.fillContainer();
        }
        ViewAnimationHelper.setGoneAnimated(pinView, false, null);
        bottomSheetAnimator.animateSlideIn(buildAnimationParams(null), createRunnableAction(onClick));
    }

    // OrderControlView.OrderControlListener

    @Override
    public void onDriverCallClick() {
        callCrew();
    }

    /**
     * At the place the driver is told that the client is coming out.
     */
    @Override
    public void onClientIsComing() {
        onClientInside();
    }

    // SelectCrewPagerView.PagerListener

    @Override
    public void onTabSelected(Integer index) {
        // The index must name a sort order.
        if (index != null && index >= 0 && index < CrewSortOrder.values().length) {
            onTabChanged(CrewSortOrder.values()[index]);
        }
    }

    @Override
    public void onScrollChanged(boolean isScrollEnabled, boolean isAtStart) {
        setSheetExpanded(isScrollEnabled, isAtStart);
    }

    @Override
    public void onRefreshRequested() {
        refreshCrews();
    }

    // SelectCrewSwipePagerView.SwipeListener

    @Override
    public void onSelectionChanged() {
        onCrewSelectionChanged(crewListView.getSelectedItem());
    }

    // CardAuthDialog.Listener

    /**
     * The amount the bank held on the card is sent to confirm the payment.
     */
    @Override
    public void onAuthAmountEntered(String amount) {
        Disposable disposable = PaymentManager.getInstance().confirmAuthAmount(authTransactionId, amount)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handlePaymentAuth, this::onPaymentError);
        chatDisposables.add(disposable);
    }

    // DialogView.DialogViewListener

    @Override
    public void onCopyClicked() {
        String phone = ContactsManager.getInstance().getServicePhone();
        if (!TextUtils.isEmpty(phone)) {
            ClipboardHelper.copy(this, phone);
        }
    }

    @Override
    public void onCloseClicked() {
        // Every DialogView fragment is dismissed.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogView) {
                ((DialogView) fragment).dismiss();
            }
        }
    }

    // RoadEventDialog.RoadEventListener

    /**
     * A road event was reported: the events on the map are drawn anew.
     */
    @Override
    public void onResumeOrders() {
        NavigationSettings.getInstance().setRouteRebuildRequested(true);
        if (mapView != null) {
            mapView.fillContainer();
        }
    }

    // MapChatView.MapChatListener

    /**
     * The point chosen on the map goes to the driver as its coordinates, then the map closes.
     */
    @Override
    public void onFinishRequested() {
        Location location = OrderManager.getInstance().getChatLocation();
        if (location != null) {
            // Locale.US keeps a dot as the decimal separator. Example: 10.5 and 20.25 give
            // "10.500000, 20.250000".
            sendChatMessage(String.format(Locale.US, "%.6f, %.6f", location.getLatitude(), location.getLongitude()));
        }
        onBackRequested();
    }
}
