package ru.zenrenix.taxophone.view.activities;
import android.location.Location;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.material.tabs.TabLayout;

import g.c.t;
import g.c.w.b;
import io.reactivex.android.schedulers.AndroidSchedulers;
import java.util.List;
import java.util.Queue;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.fragments.dialogs.CancelDialog;
import ru.zenrenix.taxophone.fragments.dialogs.CommentDialog;
import ru.zenrenix.taxophone.fragments.dialogs.CrewDialog;
import ru.zenrenix.taxophone.fragments.dialogs.HoldConfirmDialog;
import ru.zenrenix.taxophone.fragments.dialogs.PaymentDialog;
import ru.zenrenix.taxophone.fragments.dialogs.RatingDialog;
import ru.zenrenix.taxophone.fragments.dialogs.RoadEventDialog;
import ru.zenrenix.taxophone.fragments.dialogs.RouteDialog;
import ru.zenrenix.taxophone.fragments.dialogs.TipsDialog;
import ru.zenrenix.taxophone.managers.contacts.ContactsManager;
import ru.zenrenix.taxophone.managers.errors.ErrorReporter;
import ru.zenrenix.taxophone.managers.notifications.NotificationsManager;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.managers.price.PriceManager;
import ru.zenrenix.taxophone.managers.road_events.RoadEventsManager;
import ru.zenrenix.taxophone.managers.road_events.models.RoadEvent;
import ru.zenrenix.taxophone.managers.route.RouteManager;
import ru.zenrenix.taxophone.managers.settings.AppSettings;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CrewSelection;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.utils.PhoneUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallback;
import ru.zenrenix.taxophone.utils.animation_utils.SheetAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.TouchPoint;
import ru.zenrenix.taxophone.utils.animation_utils.ViewHeightUtils;
import ru.zenrenix.taxophone.utils.animation_utils.VisibilityAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.utils.animation_utils.queue.core.AnimationSequencer;
import ru.zenrenix.taxophone.utils.animation_utils.steps.AnimationStep;
import ru.zenrenix.taxophone.view.view.PanelView;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.models.ContentState;
import ru.zenrenix.taxophone.view.view.models.MapMarker;
import ru.zenrenix.taxophone.view.view.models.MapPosition;
import ru.zenrenix.taxophone.view.view.models.MarkersDisplayingType;
import ru.zenrenix.taxophone.view.view.models.OrderStage;
import ru.zenrenix.taxophone.view.view.select_crew.CancelPanelView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewListView;
import ru.zenrenix.taxophone.view.view.select_crew.MapPanelView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportStateListener;

public class SelectCrewActivity extends BaseActivity implements CrewListView.Listener, OrderContentView.Listener,
    BaseMapView.Listener, MapViewTouchableLayer.Listener, OrderControlView.Listener, PanelView.DisplayListener,
    CancelPanelView.Listener, CancelPanelView.ActionListener, CancelDialog.Listener, RouteDialog.Listener,
    TipsDialog.Listener, PaymentDialog.Listener, RatingDialog.Listener, CommentDialog.Listener, ChatView.Listener,
    MapPanelView.Listener, SpecialTransportStateListener {
  private final g.c.w.a disposables = new g.c.w.a();
  private Vibrator vibrator;
  private OrderControlView orderControlView;
  private View extraTopButton;
  private CrewListView crewListView;
  private TabLayout tabLayout;
  private ViewGroup constraintContainer;
  private CrewDialog crewListener;
  private BaseMapView mapView;
  private TextView etaText;
  private OrderContentView orderContentView;
  private HoldConfirmDialog holdConfirmDialog;
  private PanelView accelerationDetector;
  private CancelPanelView secondaryPanel;
  private ChatView chatView;
  private MapPanelView finishOrderView;
  private View overlayView;
  private InterceptableFrameLayout sheetContainer;
  private ViewGroup bottomContainer2;
  private Button actionButton;
  private PinView pinView;
  private View centerMarkerView;

  private MapViewTouchableLayer mapTouchLayer;

  private OrderStage previousState;
  private OrderStage currentState;
  private ComplexAnimatorController animatorController;
  private AnimationSequencer animationQueueRunner;
  private SheetAnimator sheetAnimator;
  private ViewGroup.LayoutParams defaultContainerLayoutParams;
  private int bottomContainerHeight;
  private MarkersDisplayingType markersDisplayingType;

  private float mapZoom;
  private boolean detailsInitialized;
  private boolean isDefaultLayoutSet;
  private boolean isCrewListRequested;
  private boolean isCrewAssigned;
  private boolean isCrewSelectionShown;
  private boolean isOrderCreated;
  private boolean isCreatingOrder;
  private boolean crewListNeedsRefresh;
  private boolean isExpandPending;
  private boolean isBackPressed;
  private boolean isRequestInProgress;
  private b pollDisposable;
  private b statusDisposable;

  private boolean isPaymentPending;

  private boolean isBackPressEnabled = true, initialRestore = true;

  /**
   * Runs only while bottomContainer2 is not VISIBLE. When it is already visible, nothing animates
   * and the listener is never called.
   */
  private void animateSlideIn(final TouchPoint origin, final AnimationCallback.OnComplete listener) {
    if (bottomContainer2.getVisibility() != View.VISIBLE) {
      Queue<AnimationStep> queue = animatorController.createEmptyQueue();
      Queue<AnimationStep> expandQueue = animatorController.createAnimationQueue(origin,
          ComplexAnimatorController.Animation.EXPAND_BOTTOM_BLOCK, () -> showBottomContainer(), () -> attachBottomContainers());
      animationQueueRunner.run(expandQueue, queue, listener);
    }
  }

  /**
   * The pending order is cleared before the order data and before MainActivity starts. finish()
   * comes last, so this screen is not left on the back stack behind the main screen.
   */
  private void returnToMainScreen() {
    OrderManager.getInstance().setPendingOrder(null);
    clearOrderData();
    MainActivity.start(this);
    finish();
  }

  private void showRoadEventDialog(final MapMarker marker) {
    // -1 marks a marker with no road event. The loop does not stop at the first match, so every
    // event with that id opens its own dialog.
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

  private void requestActiveOrderCheck() {
    // Reset before the check is sent, so onOrderCheckResult starts from a cleared flag.
    isOrderCreated = false;
    b disposable = OrderManager.getInstance().checkActiveOrder().z(g.c.e0.a.b()).r(AndroidSchedulers.mainThread())
        .x(result -> onOrderCheckResult(result), e -> ErrorReporter.getInstance().report(e));
    disposables.b(disposable);
  }

  private void expandCancelPanel(final TouchPoint origin, final AnimationCallback.OnComplete listener) {
    // The panel is marked VISIBLE before the animation starts. This lets onOrderUpdated and
    // onContentExpanded treat it as shown while it is still expanding.
    secondaryPanel.setDisplayState(PanelView.DisplayState.VISIBLE);
    prepareForAnimation();
    Queue<AnimationStep> queue = animatorController.createCollapseQueue(origin, true, null);
    Queue<AnimationStep> expandQueue = animatorController.createAnimationQueue(origin,
        ComplexAnimatorController.Animation.CANCEL_EXPAND, () -> onCancelExpandStart(), () -> onCancelExpandEnd());
    animationQueueRunner.run(expandQueue, queue, listener);
  }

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
    ErrorReporter.getInstance().report(throwable);
    isRequestInProgress = false;
  }

  private void onListLoaded(final List list) throws Exception {
    refreshCrewList();
  }

  private void restoreBottomContainer() {
    final int index;

    // A content height of 0 or less leaves the container as it is. Alpha is forced to 1 on both
    // views so a restored container is never left transparent.
    index = sheetAnimator.getContentHeight(bottomContainer2);
    if (index > 0) {
      bottomContainer2.setAlpha(1f);
      orderControlView.setAlpha(1f);
      ViewHeightUtils.setHeight(bottomContainer2, index);
      bottomContainer2.setVisibility(View.VISIBLE);
      orderControlView.setVisibility(View.VISIBLE);
    }
  }

  private void expandOrderContent(final TouchPoint origin, final AnimationCallback.OnComplete listener) {
    if (orderContentView.getAnimatingState() != ContentState.EXPANDED) {
      mapTouchLayer.setMapUserInteractionEnabled(false);
      prepareForAnimation();
      Queue<AnimationStep> queue;
      Queue<AnimationStep> animatorSet;
      queue = animatorController.createCollapseQueue(origin, true, null);
      animatorSet = animatorController.createSimpleAnimationQueue(origin, ComplexAnimatorController.Animation.EXPAND);
      animationQueueRunner.run(animatorSet, queue, listener);
    }
  }

  private void onAwaitingAtDeparture() {
    setOrderStage(OrderStage.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
    notifyStageChanged();
  }

  private void adjustSheetContainerHeight() {
    final int idx;
    int sheetContainerHeight;
    // Shrinks the sheet by the bottom content height, for example a measured 1200 px sheet with
    // 300 px of content becomes 900 px. Nothing changes unless both heights are positive.
    idx = sheetAnimator.getContentHeight(bottomContainer2);
    if (idx > 0) {
      sheetContainerHeight = sheetContainer.getMeasuredHeight();
      if (sheetContainerHeight > 0) {
        ViewHeightUtils.setHeight(sheetContainer, sheetContainerHeight - idx);
      }
    }
  }

  // 40% of the screen height
  private int getMaxSheetHeight() {
    // The cast truncates, so 1921 px × 0.4 = 768.4 gives 768.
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

  private void resetPinView() {
    if (pinView.isAnimating()) {
      pinView.stopAnimation(null);
    }
  }

  private g.c.v afterOrderCreated(final OrderForCreatingResponse orderForCreatingResponse) throws Exception {
    t<Boolean> check;

    check = checkPaymentReady();
    // The creation response is not used here. What follows depends only on the payment readiness
    // check.
    return check.v().z(g.c.e0.a.b());
  }

  private void onActionCompleted() throws Exception {
    updateControls();
    resetCrewState();
    closeOrderScreen();
  }

  // Error code 104 stops the retries; errors without a code are retried unless they are network errors
  private boolean shouldRetry(final Throwable th) throws Exception {
    String message;

    // Null and empty messages both count as having no code. A message of "104" stops retries,
    // while "500" is retried.
    message = th.getMessage();
    if (message == null || th.getMessage().isEmpty()) {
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

  private void onOrderUpdated() {
    stopSearchTimer();
    OrderManager.getInstance().stopOrderUpdates();
    NotificationsManager.getInstance().clear();
    // isCrewAssigned latches. Once an update finds a crew assigned, later updates no longer read
    // the order for it, and showCrewAssigned runs once.
    if (isCrewAssigned == false) {
      final Order order = OrderManager.getInstance().getCurrentOrder();
      if (order != null && (isCrewAssigned = order.isCrewAssigned()) == true) {
          orderContentView.showCrewAssigned();
      }
    }
    // The stage is compared twice. The block below may set MOVING_TO_SOURCE_ADDRESS, and the
    // second comparison picks up that change.
    if (currentState.equals(previousState) == false) {
      onOrderStageChanged();
    }
    if (orderControlView != null) {
      orderControlView.refreshState();
    }
    // The flag is set before onCrewAssigned runs, so the call happens at most once while the flag
    // stays true. onCrewInfoClicked also sets it, which skips this call.
    if (crewListNeedsRefresh == false) {
      crewListNeedsRefresh = true;
      onCrewAssigned();
    }
    updateCrewMarker();
    // This is a one-time move to MOVING_TO_SOURCE_ADDRESS. It is skipped when the crew has already
    // arrived.
    if (isCrewListRequested == false && OrderManager.getInstance().isCrewArrived() == false) {
      isCrewListRequested = true;
      setOrderStage(OrderStage.MOVING_TO_SOURCE_ADDRESS);
      notifyStageChanged();
    }
    if (currentState.equals(previousState) == false) {
      isCrewSelectionShown = false;
      updateStageViews();
    }
    if (OrderManager.getInstance().hasCreatedOrder()) {
      setCancelButtonVisible(false);
      setSearchProgressVisible(false);
      if (chatView != null) {
        chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
      }
    }
    isOrderCreated = false;
    // The payment check starts on the first update only. Later updates skip it while
    // isPaymentPending stays true.
    if (!isPaymentPending) {
      isPaymentPending = true;
      startPaymentCheck();
    }
    // An open cancel panel is closed on every update.
    if (secondaryPanel != null &&  secondaryPanel.getDisplayState() == PanelView.DisplayState.VISIBLE) {
        setSecondaryPanelShown(false);
    }
    // The content collapses to the status view only when no cancel, chat or map panel is visible,
    // the content is neither expanding nor collapsing, and it is not already STATUS or MAXIMIZED.
    if (orderContentView.getAnimatingState() != ContentState.STATUS
        && secondaryPanel.getDisplayState() != PanelView.DisplayState.VISIBLE
        && chatView.getDisplayState() != PanelView.DisplayState.VISIBLE
        && finishOrderView.getDisplayState() != PanelView.DisplayState.VISIBLE
        && orderContentView.isExpanding() == false
        && orderContentView.isCollapsing() == false
        && orderContentView.getAnimatingState() != ContentState.STATUS
        && orderContentView.getAnimatingState() != ContentState.MAXIMIZED) {
      collapseOrderContent(getTouchPoint(null), () -> showOrderStatus());
    }
  }

  private void updateForOrderState() {
    Order order;

    // A pinned hint stays on screen.
    if (orderContentView.isHintShown() && AppSettings.getInstance().isHintPinned() == false) {
        orderContentView.hideHint();
    }
    order = OrderManager.getInstance().getCurrentOrder();
    // A null order or state leaves the panels unchanged. "new" shows the order panel and any other
    // state shows the crew panel.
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

  private PanelView.OnCancelListener getCancelAction() {
    if (secondaryPanel.getCancelState() != null) {
      return () -> onCancelStateAction();
    } else {
      return null;
    }
  }

  private void resetOrderState() {
    boolean isChatWork;

    hideKeyboard();

    // The chat is hidden before the order views are cleared.
    if (chatView.getDisplayState() == PanelView.DisplayState.VISIBLE) {
        hideChat();
    }

    clearOrderViews();
    resetOrderTimers();
    OrderManager.getInstance().clearRoute();
    OrderManager.getInstance().clearCrews();
    OrderManager.getInstance().clearSelectedCrew();
    OrderManager.getInstance().clearOrder();
    OrderManager.getInstance().clearOptions();
    // The chat setting is read after the order is cleared. With chat enabled, polling and the
    // route manager are kept and the chat is shown. Without it, polling stops and the route is
    // reset.
    isChatWork = PaymentManager.getInstance().getServerSettings().isChatEnabled();
    clearMapMarkers();
    if (isChatWork) {
      resetMap();
      updateControls();
      showChat();
    } else {
      stopOrderPolling();
      resetMap();
      RouteManager.getInstance().reset();
      updateControls();
      orderControlView.resetState();
    }
    OrderManager.getInstance().stopOrderUpdates();
    NotificationsManager.getInstance().clear();
  }

  private void runAfterLayout(final OrdersHistoryActivity.OnLayoutListener callback) {
    // The callback never runs if the observer is no longer alive.
    if (constraintContainer.getViewTreeObserver().isAlive()) {
      constraintContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
          // The listener removes itself on its first call, so the callback runs after one layout
          // pass only.
          constraintContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          if (callback != null) {
            callback.onLayout();
          }
        }
      });
    }
  }

  private int getContentItemHeight() {
    final Order order;
    final CrewSelection selection;
    String state;

    order = OrderManager.getInstance().getCurrentOrder();
    selection = OrderManager.getInstance().getCrewSelection();
    // Without an order, a selected crew gives the selection item height and otherwise the info
    // text height. With an order, "new" gives the info text height, a selected crew gives the
    // state item height, and otherwise the selection height is used.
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
    ErrorReporter.getInstance().report(th);
    if (isScreenActive()) {
      Toast.makeText(this, R.string.finish_order_error_msg, Toast.LENGTH_SHORT).show();
    }
  }

  private k.c.a pollOrders(final OrderManager manager, final Long tick) throws Exception {
    // tick is not used. Each failure is passed to shouldRetry.
    return manager.observeOrders().e0((Throwable th) -> shouldRetry(th)).l0(g.c.e0.a.b());
  }

  private void confirmCrewSelection() {
    hideCrewList();
    if (OrderManager.getInstance().getCrewSelection() !=null) {
        OrderManager.getInstance().getCrewSelection().setConfirmed(true);
    }
    orderControlView.setCancelEnabled(isCancelAllowed());
    updateOrderControl();
  }

  private String getOrderState() {
    final Order order;

    // Returns "" when there is no order, and whatever getState holds, including null, when there
    // is one.
    order = OrderManager.getInstance().getCurrentOrder();
    if (order != null) {
      return order.getState();
    }
    return "";
  }

  private t<GpayTransaction> getGpayTransaction() {
    if (OrderManager.getInstance().isGooglePayUsed()) {
      return PaymentManager.getInstance().createGpayTransaction();
    } else {
      // Without Google Pay, callers still get a value: GpayTransaction.EMPTY_TRAN.
      return t.p(GpayTransaction.EMPTY_TRAN);
    }
  }

  private void showActionButton(final Runnable runnable) {
    actionButton.setVisibility(View.VISIBLE);
    // The container is restored first because adjustSheetContainerHeight subtracts its content
    // height.
    if (bottomContainer2.getVisibility() == View.GONE) {
      restoreBottomContainer();
      adjustSheetContainerHeight();
    }
    VisibilityAnimator.animateVisibility(pinView, true, () -> resetPinView());
    VisibilityAnimator.animateVisibility(centerMarkerView, true, null);
    if (mapView != null) {
        mapView.updateCenterMarker();
    }
    // Each call replaces the previous click handler. A null runnable makes the button do nothing.
    actionButton.setOnClickListener((final View view) -> {
      if (runnable != null) {
          runnable.run();
      }
    });
  }

  private void onCreateOrderError(final Throwable th) throws Exception {
    showCreateOrderError();
    isRequestInProgress = false;
    ErrorReporter.getInstance().report(th);
  }

  private void markSelectionConfirmed() {
    if (OrderManager.getInstance().getCrewSelection() !=null) {
      OrderManager.getInstance().getCrewSelection().setConfirmed(true);
      onSelectionConfirmed();
    }
  }

  @Override
  public void onRestartSearch() {
    b disposable = OrderManager.getInstance().restartSearch().B(g.c.e0.a.b()).s(AndroidSchedulers.mainThread())
        .z(() -> onSearchRestarted(), e -> ErrorReporter.getInstance().report(e));
    disposables.b(disposable);
  }

  @Override
  public void onCallServiceClicked() {
    final String message;

    message = ContactsManager.getInstance().getServicePhone();

    if (message != null) {
        PhoneUtils.call(this, message);
    }
  }

  @Override
  public void onContactClicked() {
    final Crew crew = OrderManager.getInstance().getSelectedCrew();
    // Crew contact with no selected crew falls through to the driver and service checks.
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
    // Only a crew contact selection is reset and hides the contact options.
    if (orderControlView.isCrewContactSelected()) {
      orderControlView.resetContactSelection();
      hideContactOptions();
    }
    final Order order = OrderManager.getInstance().getCurrentOrder();
    if (order != null) {
      final String state = order.getState();
      if (state != null) {
        // Tracking is split by order state. A null order or state tracks nothing.
        if ("new".equals(state)) {
          trackNewOrderContact();
        } else {
          trackActiveOrderContact();
        }
      }
    }
  }

  public void setTopButtonsShown(final boolean value) {
    if (topButton.getVisibility() == View.VISIBLE) {
        setViewShown(topButton, value);
    }
    if (extraTopButton.getVisibility() == View.VISIBLE) {
        setViewShown(extraTopButton, value);
    }
  }

  @Override
  public void onContentExpanded() {
    // Work runs only for an expand that was requested. Back press is disabled even when none was
    // pending.
    if (isExpandPending) {
      isExpandPending = false;
      final boolean isDriverRadio;

      orderContentView.setAnimatingContainerState(ContentState.EXPANDED);
      ViewHeightUtils.setHeight(sheetContainer, getExpandedHeight());
      if (OrderManager.getInstance().hasCrews()) {
        // A sheet moving BOTTOM scrolls the list to its first item before the crews are shown.
        isDriverRadio = sheetAnimator.getDirection() == SheetAnimator.Direction.BOTTOM;
        if (isDriverRadio) {
            orderContentView.scrollToTop();
        }
        orderContentView.showCrewList(isDriverRadio);
        scrollToCrew();
      } else {
          orderContentView.showEmptyState();
      }
      crewListView.setExpanded(false);
      // Only one panel is faded in, with the actions panel taking precedence over the cancel
      // panel. The overlay fades in either way, over 150 ms.
      if (accelerationDetector.getDisplayState() == PanelView.DisplayState.VISIBLE) {
        accelerationDetector.animate().alpha(1f).setDuration(150).start();
      } else if (secondaryPanel.getDisplayState() == PanelView.DisplayState.VISIBLE) {
        secondaryPanel.animate().alpha(1f).setDuration(150).start();
      }
        overlayView.animate().alpha(1f).setDuration(150).start();
    }
      isBackPressEnabled = false;
  }

  @Override
  public void onHideRequested() {
    final Runnable hideMapRunnable = () -> {
      hideMapScreen();
    };
      collapseAll(getTouchPoint(null), hideMapRunnable::run);
  }

  @Override
  public void onCrewInfoClicked() {
    crewListNeedsRefresh = true;
    if (orderContentView.getAnimatingState() != ContentState.STATUS
        && orderContentView.getAnimatingState() != ContentState.MAXIMIZED) {
      collapseOrderContent(getTouchPoint(null), () -> showCrewInfo());
    } else {
        showOrderStatus();
    }
  }

  @Override
  public void onExpandBottomBlock() {
    animateSlideIn(getTouchPoint(null), null);
  }

  @Override
  public void onShowMap(final MarkersDisplayingType type) {
    setTopButtonsShown(false);
    if (mapView != null) {
        mapTouchLayer.setMapUserInteractionEnabled(true);
        mapView.setShouldUseCoordinatesCorrection(false);
        mapView.setMarkersDisplayingType(type);
        mapView.setMapVisible(false);
        mapView.clearMarkers();
        // The zoom is saved before the driver marker is shown.
        mapZoom = mapView.getCurrentZoom();
        mapView.showDriverMarker();
        mapView.updateCenterMarker();
        mapView.setCanGeocodeFromCurrentPosition(true);
        mapView.setCanGeocodeFromMapPosition(true);
    }
    // Map interaction is enabled here again, also when mapView is null.
    mapTouchLayer.setMapUserInteractionEnabled(true);
    overlayView.setVisibility(View.GONE);
    if (finishOrderView != null) {
      // Types other than CHAT and DRIVER_LOCATION keep the panel's current title and mode but
      // still show it.
      if (type == MarkersDisplayingType.CHAT) {
          finishOrderView.setTopBarTitle(R.string.chat_msg_map_header);
          finishOrderView.setWorkMode(MapPanelView.WorkMode.CHAT);
          finishOrderView.refresh();
      } else if (type == MarkersDisplayingType.DRIVER_LOCATION) {
          finishOrderView.setTopBarTitle(R.string.chat_msg_driver_coords_header);
          finishOrderView.setWorkMode(MapPanelView.WorkMode.DRIVER_LOCATION);
          finishOrderView.refresh();
      }
        showPanel(bottomContainer2, finishOrderView);
        bottomContainer2.setBackground(null);
        finishOrderView.setDisplayState(PanelView.DisplayState.VISIBLE);
    }
  }

  public TabLayout getTabLayout() {
    return tabLayout;
  }

  @Override
  public void onMapMoveStarted() {

  }

  @Override
  public void onMapPositionChanged(final MapPosition position) {
    // Positions that are null or invalid are ignored.
    if (position != null && position.isValid()) {
      // The Location is built only to carry coordinates, so its provider name is empty.
      final Location location = new Location("");
      location.setLatitude(position.getLatitude());
      location.setLongitude(position.getLongitude());
      OrderManager.getInstance().setDriverLocation(location);
      // After back is pressed the driver location is still stored, but the panel and finish button
      // are no longer updated.
      if (finishOrderView != null && isBackPressed == false) {
        finishOrderView.showLocation(location);
        finishOrderView.setFinishButtonEnabled(true);
      }
    }
  }

  @Override
  public void onPriceRequested() {
    final Order order;

    order = OrderManager.getInstance().getCurrentOrder();
    if (order != null) {
        b disposable = PriceManager.getInstance().loadPrice(order.getId()).z(g.c.e0.a.b()).r(AndroidSchedulers.mainThread())
        .x(price -> onPriceLoaded(price), e -> onPriceError(e));
        disposables.b(disposable);
    }
  }

  @Override
  public void onMapMoveFinished() {
  }

  @Override
  public void onEditRouteClicked() {
    // The bottom block is hidden before the sheet collapses. The route editor is handed to
    // collapse as its runnable.
    hideBottomBlock();
    final Runnable hideMapRunnable = () -> {
        showRouteEditor();
    };
    sheetAnimator.collapse(getTouchPoint(null), hideMapRunnable);
  }

  @Override
  public void enableAdjustResize() {
    final Window window = getWindow();
    if (window != null) {
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
  }
}
