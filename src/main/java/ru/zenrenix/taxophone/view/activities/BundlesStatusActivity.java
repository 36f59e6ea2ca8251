/*
 * Drives the screen that tracks one bundle of special-transport orders: a map, a pager of orders
 * in the top panel, a draggable middle panel and a bottom action bar, all redrawn from state held
 * in AppSettings. onCreate binds the views and starts subscribeBundles, a reactive chain that
 * loads, syncs and reloads orders and then redraws through refreshDisplay and updateBundleView;
 * updateBundleView also decides when to show the canceled or finished dialog. Touches on the top,
 * middle and draggable containers pass through onContainerTouch and onDraggableTouch to a
 * PanelDragAnimator, and the onUpdate, onShow and onHide callbacks switch displayMode between
 * NONE, STATE and ATTRS. Most background work goes into one CompositeDisposable that is cleared in
 * onDestroy, while the bundle-cancel subscription is held on its own and replaced on each
 * subscribeBundleCancel call.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.core.analytics.screens.Screens;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.managers.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.core.location.LocationPreferences;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.core.navigation.NavigationSettings;
import ru.zenrenix.taxophone.core.navigation.road_events.RoadEvent;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.domain.push.PushProvider;
import ru.zenrenix.taxophone.domain.time.ServerClock;
import ru.zenrenix.taxophone.core.time.model.DefaultValues;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.fragments.dialogs.BundleCanceledDialog;
import ru.zenrenix.taxophone.fragments.dialogs.BundleFinishedDialog;
import ru.zenrenix.taxophone.fragments.dialogs.CancelBundleConfirmationDialog;
import ru.zenrenix.taxophone.fragments.dialogs.CancelBundleErrorDialog;
import ru.zenrenix.taxophone.fragments.dialogs.RoadEventDialog;
import ru.zenrenix.taxophone.fragments.dialogs.TransportNotAvailableDialog;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.ClipboardHelper;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationStateFactory;
import ru.zenrenix.taxophone.utils.animation_utils.DragViews;
import ru.zenrenix.taxophone.utils.animation_utils.PanelDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.utils.animation_utils.status.StatusAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.steps.StepsRunner;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.adapters.ListDisplayMode;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.TouchGestureDetector;
import ru.zenrenix.taxophone.view.view.createorder.CreateOrderMapPresenter;
import ru.zenrenix.taxophone.view.view.mapmodel.MapGeoPosition;
import ru.zenrenix.taxophone.view.view.mapmodel.MapMarkerDescriptor;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderScreenState;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.special_transport.OrdersListView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportBottomView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportCrewInfoView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportCrewPlaceholderView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportInfoView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportListener;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportPlaceholderView;

/**
 * Implements the listener interfaces of the map, the touch layer, the panels and the dialogs, so
 * each of them reports back to this one activity; several of the map callbacks are left empty.
 */
public class BundlesStatusActivity extends TaxiActivity
        implements MapViewTouchableLayer.MapTouchListener,
        BaseMapView.MapListener,
        SpecialTransportCrewInfoView.OrderSelectionListener,
        SpecialTransportBottomView.ActionListener,
        CancelBundleConfirmationDialog.CancelBundleConfirmationListener,
        SpecialTransportInfoView.OrderAttrsListener,
        BundleFinishedDialog.BundleFinishedListener,
        RoadEventDialog.RoadEventCreationListener,
        TransportNotAvailableDialog.TransportNotAvailableListener,
        OrdersListView.OrdersListListener,
        SpecialTransportListener {

    /**
     * Static checks on the current order and the company phone, used by onCallDriverClick and
     * onCallError to choose between asking the server for a call and copying a phone number to the
     * clipboard.
     */
    public static class CallHelper{
        private static boolean canRequestCall(){
            // A call request needs both edit permission from OrderManager and a crew on the
            // current order; when either is missing, the click falls back to copying a number.
            return OrderManager.getInstance().isEditAllowed() && getCurrentCrew() != null;
        }

        public static boolean hasCompanyPhone(){
            // TextUtils.isEmpty treats both null and "" as no phone.
            return ! TextUtils.isEmpty(TaxiCompanyProvider.getInstance().getPhone());
        }

        public static boolean hasDriverPhone(){
            return ! TextUtils.isEmpty(getDriverPhone());
        }

        /**
         * Null when there is no current order; otherwise the order's crew, which may itself be
         * null.
         */
        private static Crew getCurrentCrew(){
            SpecialTransportOrder currentOrder = AppSettings.getInstance().getCurrentOrder();
            return currentOrder == null ? null : currentOrder.getCrew();
        }

        /**
         * Null passes through from getCurrentCrew, which is why callers test the result with
         * TextUtils.isEmpty.
         */
        private static String getDriverPhone(){
            Crew crew = getCurrentCrew();
            return crew == null ? null : crew.getDriverPhone();
        }
    }

    /**
     * Which content the middle panel holds: STATE is the bundle info view, ATTRS is the status
     * list and NONE is the collapsed panel.
     */
    @Keep
    public enum DisplayMode{
        STATE,
        ATTRS,
        NONE
    }

    /**
     * Holds the timers, the call and cancel requests and the bundle polling chain. It is cleared
     * in onDestroy and also whenever the canceled or finished dialog is shown, which stops all of
     * them at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Starts collapsed. isDisplayModeInteractive and refreshDisplay treat STATE and NONE alike,
     * and block dragging and view restoring while ATTRS is shown.
     */
    private DisplayMode displayMode = DisplayMode.NONE;
    private InterceptableFrameLayout topContainer;
    private InterceptableFrameLayout middleContainer;
    /**
     * Set by onUpdate and consumed by the next onShow or onHide, so those two only rebuild the
     * panels after an update has started.
     */
    private boolean transitionPending;
    private ViewGroup allContainer;
    private ViewGroup draggableContainer;
    private ViewGroup bottomContainer;
    private MapViewTouchableLayer mapTouchLayer;
    private BaseMapView mapFragment;
    private View transparentBackground;
    private View ordersButton;
    private TextView ordersCountText;
    private SpecialTransportInfoView bundleView;
    private SpecialTransportCrewInfoView ordersView;
    private SpecialTransportBottomView bottomView;
    private SpecialTransportPlaceholderView bottomViewContent;
    private SpecialTransportCrewPlaceholderView topPanelContent;
    private OrdersListView statusView;
    /**
     * Together with bundleFinishedShown, this makes each end dialog appear at most once per
     * activity instance; both flags are reset in onDestroy.
     */
    private boolean bundleCanceledShown;
    private boolean bundleFinishedShown;
    /**
     * The latest 5-second timer started after a map touch-up; a new ACTION_DOWN disposes it, so
     * the interaction flag is not cleared while the user is still touching.
     */
    private Disposable touchTimerSubscription;
    private TouchGestureDetector touchDetector;
    /**
     * Set on DOWN, UP or CANCEL in onDraggableTouch; only while it is true do MOVE events reach
     * the animator. onShow and onHide clear it.
     */
    private boolean touchInProgress;
    private PanelDragAnimator animationHelper;
    /**
     * Direction reported by touchDetector. While it is null or NOT_DETECTED the detector keeps
     * being fed events; onContainerTouch resets it to NOT_DETECTED on UP or CANCEL.
     */
    private TouchGestureDetector.GestureDirection touchState;
    /**
     * Not added to disposables; it is replaced in subscribeBundleCancel and disposed in
     * onBundleFinished, onBundleError and onDestroy.
     */
    private Disposable bundlesCancelSubscription;
    /**
     * Also added to disposables, but kept in a field so restoreBundleFromIntent and
     * onCancelBundleResult can stop just this chain.
     */
    private Disposable bundleSubscription;
    private StatusAnimator transitionManager;
    private StepsRunner transitionRunner;
    /**
     * Null means no road-event load is running; subscribeOrders starts one only while it is null,
     * and cancelOrdersTimer disposes it and sets it back to null.
     */
    private Disposable ordersSubscription;

    /**
     * Order id from a push, to select once the orders have reloaded; 0 means none, and
     * restoreOrders resets it to 0 after a match.
     */
    private long pendingOrderId;
    /**
     * Set when a push switches the bundle, so the next refreshDisplay calls restoreOrders instead
     * of restoreViews, once.
     */
    private boolean pendingOrdersRefresh;

    /**
     * Packs the layout containers and the current event into DragViews for PanelDragAnimator; it
     * is built anew for each event so the animator always sees the latest one.
     */
    private DragViews createTouchParams(MotionEvent event) {
        DragViews params = AnimationStateFactory.createEmptyHelper();
        params.container = allContainer;
        params.toolbar = draggableContainer;
        params.headerView = topContainer;
        params.dragView = middleContainer;
        params.footerView = bottomContainer;
        params.shadowView = transparentBackground;
        params.touchEvent = event;
        return params;
    }

    /**
     * Active orders from OrderManager plus bundle orders from AppSettings, shown on the orders
     * button; for example 2 active and 3 bundle orders give a badge of 5.
     */
    private int getOrdersCount(){
        return OrderManager.getInstance().getActiveOrdersCount() + AppSettings.getInstance().getBundleOrdersCount();
    }

    /**
     * The intent carries no extras; the bundle to show is read from AppSettings and PushProvider.
     */
    public static void start(Context context){
        Intent intent = new Intent(context, BundlesStatusActivity.class);
        context.startActivity(intent);
    }

    /**
    * Сброс состояния назначения и текущего заказа.
    * */
    private void resetBundleSession(){
        // Clears the bundle, the draft order, crew types, the pre-order and the stored location,
        // and marks a reset as required.
        AppSettings.getInstance().resetCurrentBundle();
        AppSettings.getInstance().clearDraftOrder();
        CrewTypeManager.getInstance().reset();
        AppSettings.getInstance().setResetRequired(true);
        OrderManager.getInstance().resetPreOrder();
        LocationPreferences.getInstance().clear();
        LocationPreferences.getInstance().setLastLocation(null);
        // Reloading bundles here means onBundleFinished runs once the load succeeds and moves the
        // user to MainActivity.
        subscribeBundleCancel();
    }

    private void hideBottomView(){
        ViewAnimUtils.fadeOut(bottomView);
    }

    /**
     * Reads the ids from PushProvider rather than from the intent. Both must be non-empty, and
     * they are cleared at once so the same push is not handled twice.
     */
    private void restoreBundleFromIntent(){
        PushProvider push = PushProvider.getInstance();
        AppSettings settings = AppSettings.getInstance();
        String orderGuid = push.getOrderGuid();
        String bundleGuid = push.getBundleGuid();
        if(bundleGuid == null || bundleGuid.isEmpty() || orderGuid == null || orderGuid.isEmpty()){
            return;
        }
        // Clearing happens before parsing, so a malformed push is dropped rather than retried.
        push.setOrderGuid(null);
        push.setBundleGuid(null);
        // -1 marks a failed parse; if either Long.parseLong throws, the error is logged and the
        // check below returns.
        long orderId = -1;
        long bundleId = -1;
        try{
            orderId = Long.parseLong(orderGuid);
            bundleId = Long.parseLong(bundleGuid);
            // Set only when both ids parsed; for example "42" and "7" give orderId 42 and bundleId
            // 7.
            pendingOrderId = orderId;
        }catch (NumberFormatException ex){
            AppLogger.getInstance().logCaughtError(ex);
        }

        if(orderId == -1 || bundleId == -1){
            return;
        }

        // Same bundle: only the pager page changes, and only when another order is current.
        long currentBundleId = settings.getCurrentBundleId();
        if(currentBundleId == bundleId){
            SpecialTransportOrder currentOrder = settings.getCurrentOrder();
            if(currentOrder != null && currentOrder.getId() != orderId){
                ordersView.selectOrderPage(orderId);
            }
        }else {
            // Different bundle: the stored bundles are searched by id, and if none matches nothing
            // changes.
            Map<OrderBundle, List<SpecialTransportOrder>> bundles = settings.getBundles();
            if(bundles == null || bundles.isEmpty()){
                return;
            }
            for(OrderBundle bundle: bundles.keySet()){
                if(bundle != null && bundle.getId() == bundleId){
                    // On a match the old polling chain is stopped, the switch is flagged and
                    // polling restarts; its first emission calls refreshDisplay, which then runs
                    // restoreOrders and selects pendingOrderId.
                    if(bundleSubscription != null){
                        bundleSubscription.dispose();
                        bundleSubscription = null;
                    }
                    pendingOrdersRefresh = true;
                    settings.setCurrentBundleId(bundle.getId());
                    settings.setCurrentBundle(bundle);
                    subscribeBundles();
                    break;
                }
            }
        }
    }

    /**
     * The global layout listener removes itself first, so updateHeaderHeight runs once, after the
     * first layout has measured allContainer. The helpers are created right after it is registered
     * and before it fires, so transitionManager is already set when it runs.
     */
    private void setupLayoutListener(){
        allContainer.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        allContainer.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                        transitionManager.updateHeaderHeight(allContainer);
                    }
                });
        transitionManager = new StatusAnimator(allContainer);
        transitionRunner = new StepsRunner();
        animationHelper = new PanelDragAnimator();
    }

    /**
     * The list shown in the middle panel in ATTRS mode, drawn in STATUS display mode.
     */
    private void initStatusView(){
        statusView = new OrdersListView(this);
        statusView.setDisplayMode(ListDisplayMode.Mode.STATUS);
        statusView.setListener(this);
    }

    /**
     * Checks the two end states in order. If no order remains uncanceled and the bundle is
     * inactive, the canceled dialog opens; otherwise, if every order is completed, the bundle is
     * inactive and cancel was not pressed, the finished dialog opens. An empty order list passes
     * the first check, so it leads to the canceled dialog.
     */
    private void updateBottomState(){
        AppSettings settings = AppSettings.getInstance();
        if(allOrdersReady() && ! settings.getCurrentBundle().isActive() && ! bundleCanceledShown) {
            showOrdersPanels();
            showBundleCanceledDialog();
            // Clearing the composite stops polling, timers and pending requests once an end dialog
            // is up.
            disposables.clear();
        }else if(allOrdersCancellable() && ! settings.getCurrentBundle().isActive()
                && ! bottomView.isCancelClicked() && ! bundleFinishedShown) {
            showOrdersPanels();
            showBundleFinishedDialog();
            disposables.clear();
        }
    }

    private void setupCallDriverClick(){
        if(bottomView != null) {
            // Guarded because the bottom view is created lazily in restoreViews and nulled in
            // onDestroy.
            bottomView.setCallDriverClickHandler(this::onCallDriverClick);
        }
    }

    /**
     * Used as the finish callback of animateTo, so the pager is refilled only after the panel has
     * collapsed.
     */
    private void refreshOrdersList(){
        ordersView.fillContainer();
    }

    /**
     * The presenter may return null, but the touch layer is still wired so touches reach
     * onMapTouch. Long press is enabled only when road events are enabled, which is what lets
     * onMapLongPress open the creation dialog.
     */
    private void initMapFragment(){
        CreateOrderMapPresenter presenter = new CreateOrderMapPresenter();
        mapFragment = presenter.createMapView(this, this);

        if(mapFragment != null) {
            addToContainer(R.id.map_container, mapFragment);
        }

        mapTouchLayer.setListener(this);
        mapTouchLayer.setMapUserInteractionEnabled(true);
        boolean ignoreLongPress = NavigationSettings.getInstance().isRoadEventsEnabled();
        mapTouchLayer.setLongPressable(ignoreLongPress);

        if(mapFragment != null) {
            mapFragment.setShouldUseCoordinatesCorrection(true);
        }
    }

    private void showStatusInMiddle(){
        showInContainer(middleContainer, statusView);
    }

    /**
     * The icon is tinted with the map button color, and a tap opens OrdersActivity and closes this
     * screen.
     */
    private void initOrdersButton(){
        int iconColor = R.color.map_buttons_color;
        Drawable drawable = BitmapUtils.getTintedDrawable(R.drawable.ic_orders, iconColor);
        ImageView image = findViewById(R.id.orders_img);
        image.setImageDrawable(drawable);

        findViewById(R.id.orders_clickable).setOnClickListener(this::openOrders);
    }

    /**
     * onBackgroundClick ignores clicks unless the background is visible.
     */
    private void setupBackgroundClick(){
        transparentBackground.setOnClickListener(this::onBackgroundClick);
    }

    /**
     * Placeholders fill the top and bottom containers until restoreViews swaps in the real views,
     * and showOrdersPanels puts them back when an end dialog opens.
     */
    private void initPanels(){
        topPanelContent = new SpecialTransportCrewPlaceholderView(this);
        bottomViewContent = new SpecialTransportPlaceholderView(this);
    }

    /**
     * Runs from the touch timer, 5 seconds after the last map touch-up; it throws Exception to fit
     * the RxJava Action signature.
     */
    private void clearUserInteraction() throws Exception {
        mapFragment.setUserInteracted(false);
    }

    /**
     * Creates the action bar in ORDER mode and renders it at once; the placeholder is given the
     * same display type.
     */
    private void initBottomView(){
        bottomView = new SpecialTransportBottomView(this);
        bottomView.setDisplayType(SpecialTransportBottomView.DisplayType.ORDER);
        bottomViewContent.setDisplayType(SpecialTransportBottomView.DisplayType.ORDER);
        bottomView.setListener(this);
        bottomView.fillContainer();
    }

    /**
     * The orders are set before bindPager, so the pager is built from the current list.
     */
    private void initOrdersView(){
        ordersView = new SpecialTransportCrewInfoView(this);
        ordersView.setListener(this);
        ordersView.setOrders(AppSettings.getInstance().getOrders());
        ordersView.bindPager();
    }

    private void initBundleView(){
        bundleView = new SpecialTransportInfoView(this);
        bundleView.setListener(this);
    }

    /**
     * Last step of subscribeBundles: null default values are ignored, otherwise only the bundle
     * info view is redrawn.
     */
    private void onOrderEventReceived(DefaultValues defaultValues) throws Exception {
        if(defaultValues == null){
            return;
        }

        if(bundleView != null){
            bundleView.fillContainer();
        }
    }

    /**
     * The anonymous subclass stores the detected direction in touchState, which isSwipeActive and
     * the MOVE branch of onDraggableTouch read.
     */
    private void initTouchDetector(){
        touchDetector = new TouchGestureDetector(this) {
            @Override
            public void onDirectionDetected(TouchGestureDetector.GestureDirection direction) {
                touchState = direction;
            }
        };
    }

    /**
     * Every findViewById here depends on the layout set by setupMenu, which onCreate calls first;
     * the later init steps rely on these fields.
     */
    private void bindViews(){
        allContainer = findViewById(R.id.all_container);
        topContainer = findViewById(R.id.top_container);
        topContainer.setInterceptable(true);
        middleContainer = findViewById(R.id.middle_container);
        middleContainer.setInterceptable(true);
        draggableContainer = findViewById(R.id.draggable_container);
        bottomContainer = findViewById(R.id.bottom_container);
        ordersCountText = findViewById(R.id.orders_count);
        ordersButton = findViewById(R.id.orders_button);
        mapTouchLayer = findViewById(R.id.map_touchable_layer);
        transparentBackground = findViewById(R.id.transparent_black_background);
    }

    /**
     * Creates the views lazily and swaps them in only when they are not already the first child,
     * so calling it on every poll emission adds nothing twice. The top panel keeps its content
     * while ATTRS is shown.
     */
    private void restoreViews(){
        if(bottomView == null){
            initBottomView();
            setupCallDriverClick();
        }
        if(bottomContainer != null && ! (bottomContainer.getChildAt(0) instanceof SpecialTransportBottomView)) {
            setContainerView(R.id.bottom_container, bottomView);
        }
        if(ordersView == null){
            initOrdersView();
        }
        if(topContainer != null && displayMode != DisplayMode.ATTRS && ! (topContainer.getChildAt(0) instanceof SpecialTransportCrewInfoView)) {
            setContainerView(R.id.top_container, ordersView);
        }
        if(bundleView == null){
            initBundleView();
        }
    }

    /**
     * True when the list is empty or every non-null order is canceled; nulls are skipped. For
     * example [canceled, null] gives true, while [canceled, active] gives false.
     */
    private boolean allOrdersReady(){
        List<SpecialTransportOrder> orders = AppSettings.getInstance().getOrders();
        if(orders.isEmpty()){
            return true;
        } else {
            for (SpecialTransportOrder order : orders) {
                if (order != null && ! order.isCanceled()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * The map argument is ignored; the display is re-read from AppSettings.
     */
    private void onOrdersMapUpdated(Map<OrderBundle,
            List<SpecialTransportOrder>> bundles) throws Exception {
        refreshDisplay();
    }

    /**
     * Same pattern as allOrdersReady but on isClosed; it chooses close or cancel text for the
     * button and decides whether onCancel asks for confirmation.
     */
    private boolean allOrdersClosed(){
        List<SpecialTransportOrder> orders = AppSettings.getInstance().getOrders();

        if(orders.isEmpty()){
            return true;
        } else {
            for (SpecialTransportOrder order : orders) {
                if (order != null && ! order.isClosed()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * True when the list is empty or every non-null order is completed; updateBottomState uses it
     * to show the finished dialog.
     */
    private boolean allOrdersCancellable(){
        List<SpecialTransportOrder> orders = AppSettings.getInstance().getOrders();

        if(orders.isEmpty()){
            return true;
        } else {
            for (SpecialTransportOrder order : orders) {
                if (order != null && ! order.isCompleted()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Only vertical directions count, so a horizontal or undetected gesture sends MOVE events to
     * the container's child instead.
     */
    private boolean isSwipeActive(){
        return touchState != null && (touchState == TouchGestureDetector.GestureDirection.DOWN
                || touchState == TouchGestureDetector.GestureDirection.UP);
    }

    /**
     * Result of the road-event load; the list itself is unused, and the map redraws with the
     * loaded events.
     */
    private void onBundlesLoaded(List<?> bundles) throws Exception {
        NavigationSettings.getInstance()
                .setRoadEventsLoaded(true);
        if(mapFragment != null) {
            mapFragment.fillContainer();
        }
    }

    private void showMapVisible() throws Exception {
        if(mapFragment != null) {
            mapFragment.setMapVisible(true);
        }
    }

    /**
     * Здесь обрабатывается только рестайлинг при тянии контейнера.
     * @return всегда {@code true}: событие уже обработано нами
     * */
    private boolean onDraggableTouch(View view, MotionEvent event){
        // A null event is still reported as handled.
        if(event == null){
            return true;
        }

        // While ATTRS is shown, drags are swallowed without moving the panel.
        if(! isDisplayModeInteractive()){
            return true;
        }

        switch (event.getAction()){
            case MotionEvent.ACTION_MOVE:
                if(touchInProgress){
                    // Because && binds tighter than ||, UP always reaches the animator, while DOWN
                    // does so only while the middle panel is taller than the animator's small
                    // margin; for example, height 40 against a margin of 60 drops a downward move.
                    if(touchState == TouchGestureDetector.GestureDirection.UP
                            || touchState == TouchGestureDetector.GestureDirection.DOWN
                            && middleContainer.getHeight() > animationHelper.getSmallMargin()){
                        animationHelper.onDragTouch(createTouchParams(event), this);
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Set even on UP and CANCEL; onShow and onHide clear it when the animator settles.
                touchInProgress = true;
                animationHelper.onDragTouch(createTouchParams(event), this);
                break;
            default:
                //nothing
        }

        // The detector is fed only until it reports a direction, so the first recognized direction
        // holds until onContainerTouch resets it.
        if(touchState == null || touchState == TouchGestureDetector.GestureDirection.NOT_DETECTED) {
            touchDetector.handleTouch(event);
        }

        return true;
    }

    /**
     * Success of the load started in subscribeBundleCancel: the subscription is disposed,
     * MainActivity is opened and this screen finishes. The map is ignored.
     */
    private void onBundleFinished(Map<OrderBundle, List<SpecialTransportOrder>> map) throws Exception {
        bundlesCancelSubscription.dispose();
        MainActivity.start(this);
        this.finish();
    }

    /**
     * Здесь обрабатывается орабатывание нажатий контейнеров {@link InterceptableFrameLayout}
     */
    private boolean onContainerTouch(ViewGroup container, View touchedView, MotionEvent event){
        // Returning false lets the container's own touch handling run as well.
        if(event == null){
            return false;
        }

        if(! isDisplayModeInteractive()){
            return false;
        }

        switch (event.getAction()){
            // A vertical swipe moves the panel only; any other move goes to the content.
            case MotionEvent.ACTION_MOVE:
                if(isSwipeActive()){
                    dispatchDraggableTouch(event);
                }else{
                    dispatchToChild(container, event);
                }
                break;
            // On DOWN the direction is still unknown, so both the panel and the content receive
            // the event.
            case MotionEvent.ACTION_DOWN:
                dispatchDraggableTouch(event);
                dispatchToChild(container, event);
                break;
            case MotionEvent.ACTION_UP:
            // The click is reported before forwarding, and the direction is reset so the next
            // gesture is detected afresh.
            case MotionEvent.ACTION_CANCEL:
                container.performClick();
                dispatchDraggableTouch(event);
                dispatchToChild(container, event);
                touchState = TouchGestureDetector.GestureDirection.NOT_DETECTED;
                break;
            default:
                //nothing
        }

        if(touchState == null || touchState == TouchGestureDetector.GestureDirection.NOT_DETECTED) {
            touchDetector.handleTouch(event);
        }

        return false;
    }

    /**
     * Re-dispatches the same event object to draggableContainer, so onDraggableTouch also sees
     * gestures that start on the top or middle panel.
     */
    private void dispatchDraggableTouch(MotionEvent event){
        if(event != null) {
            draggableContainer.dispatchTouchEvent(event);
        }
    }

    /**
     * Only the first child receives the event.
     */
    private void dispatchToChild(ViewGroup parent, MotionEvent event){
        if(event != null && parent.getChildCount() > 0) {
            View view = parent.getChildAt(0);
            if (view != null) {
                view.dispatchTouchEvent(event);
            }
        }
    }

    /**
     * Same exit as onBundleFinished, but the error is logged first.
     */
    private void onBundleError(Throwable throwable) throws Exception {
        bundlesCancelSubscription.dispose();
        AppLogger.getInstance().logCaughtError(throwable);
        MainActivity.start(this);
        this.finish();
    }

    private void showOrdersInMiddle(){
        showInContainer(middleContainer, bundleView);
    }

    private void hideBackground(){
        transparentBackground.setVisibility(View.GONE);
    }

    private void hideMap(){
        if(mapFragment != null) {
            mapFragment.setMapVisible(false);
        }
    }

    /**
     * Shows the error dialog under a fixed tag and logs the cause.
     */
    private void showCancelError(Throwable throwable){
        new CancelBundleErrorDialog().show(getSupportFragmentManager(), "CANCEL_BUNDLE_ERROR_DIALOG_TAG");
        AppLogger.getInstance().logCaughtError(throwable);
    }

    private void clearMiddleContainer(){
        clearContainer(middleContainer);
    }

    /**
     * The result lists orders still active after the cancel request. A non-empty list counts as
     * failure, and a new IOException is made only so there is something to log.
     */
    private void onCancelBundleResult(List<SpecialTransportOrder> result){
        if(! result.isEmpty()){
            showCancelError(new IOException());
        }else{
            // On success the current order is marked "aborted" locally and redrawn, polling stops,
            // and resetBundleSession resubscribes so onBundleFinished leads to MainActivity.
            SpecialTransportOrder currentOrder = AppSettings.getInstance().getCurrentOrder();
            if(currentOrder != null){
                currentOrder.setState("aborted");
            }
            updateBundleView();

            if(bundleSubscription != null) {
                bundleSubscription.dispose();
                bundleSubscription = null;
            }

            resetBundleSession();
        }
    }

    private void showRoadEventDialog(MapMarkerDescriptor descriptor){
        // A timestamp of -1 means the marker carries no event to match.
        if(descriptor == null || descriptor.getUpdateTimestamp() == -1){
            return;
        }

        long timestamp = descriptor.getUpdateTimestamp();
        List<RoadEvent> events = NavigationSettings.getInstance()
                .getRoadEvents();

        if (events.isEmpty()) {
            return;
        }

        // Events are matched by update timestamp, and every match opens its own dialog.
        for (RoadEvent e : events) {
            if (e != null && e.getUpdateTimestamp() == timestamp) {
                RoadEventDialog dialog = new RoadEventDialog();
                dialog.setRoadEvent(e);
                dialog.showSafely(
                        getSupportFragmentManager(),
                        "ROAD_EVENT_VIEW_DIALOG_TAG",
                        this
                );
            }
        }
    }

    /**
     * Each collapse ends in NONE; the callback is optional.
     */
    private void onTransitionFinished(PropertyAnimator.FinishCallback callback){
        displayMode = DisplayMode.NONE;
        if(callback != null) {
            callback.onFinished();
        }
    }

    /**
     * Main redraw. With no current order, the first order of the current bundle is picked; then,
     * with a bundle, every panel is refilled and the end states are checked, while with no bundle
     * the finished dialog opens once.
     */
    private void updateBundleView(){
        AppSettings settings = AppSettings.getInstance();

        SpecialTransportOrder currentOrder = settings.getCurrentOrder();
        if(currentOrder == null){
            OrderBundle currentBundle = settings.getCurrentBundle();
            // The lookup uses OrderBundle as the map key, so it depends on its equals and
            // hashCode.
            List<SpecialTransportOrder> orders = settings.getBundles().get(currentBundle);

            if(orders != null && ! orders.isEmpty()) {
                currentOrder = orders.get(0);
                settings.setCurrentOrder(currentOrder);
            }
        }

        OrderBundle bundle = settings.getCurrentBundle();
        if(bundle != null){
            List<SpecialTransportOrder> orders = settings.getBundles().get(bundle);
            // One or zero orders count as single, so the page indicator appears only from two
            // orders up; for example 3 orders show it.
            boolean singleBundle = true;
            if(orders != null && orders.size() > 1){
                singleBundle = false;
            }

            bundleView.setCurrentBundle(settings.getCurrentBundle());
            bundleView.setSpecialTransportOrder(currentOrder);
            bundleView.fillContainer();

            if(mapFragment != null){
                mapFragment.fillContainer();
            }

            // Compared before setOrders replaces the list; when the count changed, the cached
            // panel height is reset and the pager refills after a collapse animation rather than
            // at once.
            boolean refresh = ordersView.hasOrdersSizeChanged(settings.getOrders());

            if(refresh) {
                animationHelper.resetCachedHeight();
            }

            ordersView.setOrders(settings.getOrders());

            // With no order the status area turns multi-line without an indicator, and a NEW
            // bundle shows the status text for a null state.
            if(currentOrder == null){
                AppLogger.getInstance().debug(getClass(), "currentOrder == null");
                ordersView.setSingleLine(false);
                ordersView.showIndicatorAnimated(false);
                if(settings.getCurrentBundle().getState() == OrderBundle.State.NEW) {
                    ordersView.setStatusText(SpecialTransportOrder.getStatusText(null));
                }

                updateBottomState();

                bottomView.setCancelButtonText(R.string.special_transport_cancel_bundle);
            }else{
                updateBottomState();
                final String state = currentOrder.getState();
                // An empty state returns right after updateBottomState, leaving the pager and
                // button text as they were.
                if(TextUtils.isEmpty(state)){
                    return;
                }
                AppLogger.getInstance().debug(getClass(), state);
                ordersView.setSingleLine(true);
                ordersView.showIndicatorAnimated(! singleBundle);
                ordersView.setStatusText(SpecialTransportOrder.getStatusText(state));

                if(! refresh){
                    ordersView.fillContainer();
                }else {
                    animateTo(this::refreshOrdersList);
                }

                // Close text when every order is closed, cancel text otherwise.
                if(allOrdersClosed()){
                    bottomView.setCancelButtonText(R.string.special_transport_close_bundle);
                }else{
                    bottomView.setCancelButtonText(R.string.special_transport_cancel_bundle);
                }
            }

        }else if (! bundleFinishedShown){
            bundleFinishedShown = true;
            showOrdersPanels();
            showBundleFinishedDialog();
            disposables.clear();
        }
    }

    private boolean isDisplayModeInteractive(){
        return displayMode == DisplayMode.STATE || displayMode == DisplayMode.NONE;
    }

    /**
     * In ATTRS mode the views are not restored, but updateBundleView always runs. The pending
     * refresh flag is one-shot.
     */
    private void refreshDisplay(){
        if(displayMode == DisplayMode.STATE || displayMode == DisplayMode.NONE){
            if(pendingOrdersRefresh) {
                pendingOrdersRefresh = false;
                restoreOrders();
            }else {
                restoreViews();
            }
        }
        updateBundleView();
    }

    /**
     * Throws Exception to fit the RxJava Action signature; success callback of requestCallDriver.
     */
    private void showCallRequestSent() throws Exception {
        Toast.makeText(this,
                R.string.select_crew_activity_call_request_send,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends an empty extras bundle; it runs on each onResume.
     */
    private void logScreenOpen(){
        Bundle extra = new Bundle();
        Analytics.getInstance().logScreenView(this, Screens.BUNDLES_STATUS, getClass(), extra);
    }

    private void enableDriverCall(){
        bottomView.setDriverCallEnableState(true);
    }

    /**
     * The flag is set before showing, and the dialog cannot be dismissed by back or outside taps.
     */
    private void showBundleCanceledDialog(){
        bundleCanceledShown = true;
        final BundleCanceledDialog dialog = new BundleCanceledDialog();
        dialog.setListener(this);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "BUNDLE_CANCELED_DIALOG_TAG");
    }

    /**
     * If the request fails, the driver's phone, or else the company phone, is copied to the
     * clipboard and the call button is enabled again; the error is logged in every case.
     */
    private void onCallError(Throwable throwable) throws Exception {
        if(! TextUtils.isEmpty(CallHelper.getDriverPhone())) {
            String number = CallHelper.getDriverPhone();
            ClipboardHelper.copy(this, number);
            enableDriverCall();
        }else if(! TextUtils.isEmpty(TaxiCompanyProvider.getInstance().getPhone())){
            final String number = TaxiCompanyProvider.getInstance().getPhone();
            ClipboardHelper.copy(this, number);
            enableDriverCall();
        }
        AppLogger.getInstance().logCaughtError(throwable);
    }

    /**
     * The request runs on the io scheduler; the toast or fallback runs on the main thread.
     */
    private void requestCallDriver(){
        Disposable d = AppSettings.getInstance().requestDriverCall()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showCallRequestSent, this::onCallError);
        disposables.add(d);
    }

    private void onBackgroundClick(View view){
        if(transparentBackground.getVisibility() != View.VISIBLE){
            return;
        }
        handleBack();
    }

    /**
     * STATE collapses the panel and ATTRS returns to STATE through onClose. In NONE, a cleanup of
     * the draft and pre-order is assigned to the inherited backPressedAction before the inherited
     * back handling runs.
     */
    private void handleBack(){
        if(displayMode == DisplayMode.STATE){
            animateTo(null);
        }else if(displayMode == DisplayMode.ATTRS){
            onClose();
        }else {
            backPressedAction = () -> {
                AppSettings.getInstance().clearDraftOrder();
                OrderManager.getInstance().resetPreOrder();
            };
            super.onBackPressed();
        }
    }

    /**
     * The map container is looked up on each call and receives the raw event.
     */
    private void dispatchToMap(MotionEvent event){
        findViewById(R.id.map_container)
                .dispatchTouchEvent(event);
    }

    /**
     * Swaps the placeholders back into the top and bottom containers.
     */
    private void showOrdersPanels(){
        showInContainer(bottomContainer, bottomViewContent);
        showInContainer(topContainer, topPanelContent);
    }

    /**
     * Finishes this screen so it does not stay under the orders list.
     */
    private void openOrders(View view){
        OrdersActivity.start(this);
        finish();
    }

    private void setupDraggableTouch(){
        draggableContainer.setOnTouchListener(this::onDraggableTouch);
    }

    private void changeDisplayMode(DisplayMode mode){
        displayMode = mode;
    }

    private void setupContainerTouch(ViewGroup container){
        // The lambda captures the container so onContainerTouch knows which panel was touched.
        container.setOnTouchListener((view, event) -> onContainerTouch(container, view, event));
    }

    private void hideBackgroundView() {
        transparentBackground.setVisibility(View.GONE);
    }

    /**
     * Stored both in the field and in the composite, so onMapTouch can cancel just this timer
     * while onDestroy still stops it.
     */
    private void scheduleTouchTimer(){
        Disposable d = touchTimerSubscription = Completable.timer(5L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::clearUserInteraction);
        disposables.add(d);
    }

    /**
     * Loads orders, syncs them with retries through handleRequestError, then reloads bundles. Each
     * map goes to onOrdersMapUpdated on the main thread; while a current request exists the chain
     * stops there, otherwise it loads the server default values and passes them to
     * onOrderEventReceived. Errors are only logged.
     */
    private void subscribeBundles(){
        final AppSettings settings = AppSettings.getInstance();
        bundleSubscription = settings.loadOrders()
                .toFlowable()
                .subscribeOn(Schedulers.io())
                .flatMap(orders -> settings.syncOrders())
                .subscribeOn(Schedulers.io())
                .retryWhen(throwable -> handleRequestError(throwable))
                .flatMap(orders -> settings.loadBundles()
                        .toFlowable()
                        .subscribeOn(Schedulers.io()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onOrdersMapUpdated)
                .filter(map -> settings.getCurrentRequest() == null)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMapSingle(map -> ServerClock.getInstance().loadDefaultValues())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrderEventReceived, AppLogger.getInstance()::logCaughtError);

        // Kept both in the composite and in the field.
        disposables.add(bundleSubscription);
    }

    /**
     * Nothing starts without an auth token or with road events disabled, and only one load runs at
     * a time.
     */
    private void subscribeOrders(){
        if(! AuthManager.getInstance().hasAuthToken()){
            return;
        }

        NavigationSettings settings = NavigationSettings.getInstance();

        if(! settings.isRoadEventsEnabled()){
            return;
        }

        if(ordersSubscription == null){
            // The loader's completable runs first, then the load transformer supplies the list
            // passed to onBundlesLoaded.
            ordersSubscription = settings.getRoadEventsLoader()
                    .load()
                    .subscribeOn(Schedulers.io())
                    .andThen(settings.getLoadTransformer())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onBundlesLoaded, AppLogger.getInstance()::logCaughtError);
        }
    }

    /**
     * Hides markers and stops geocoding while the screen is paused.
     */
    private void pauseMap(){
        if(mapFragment != null) {
            mapFragment.hideMarkers();
            mapFragment.disposeGeocodeSubscription();
        }
    }

    /**
     * Runs the background fade queue and the collapse queue toward NONE, which clears the middle
     * panel; displayMode becomes NONE only when the runner finishes.
     */
    private void animateTo(PropertyAnimator.FinishCallback callback){
        Queue stateCallback = transitionManager.fadeBackground(false, this::hideBackground);
        Queue tagsList = transitionManager.buildQueue(DisplayMode.NONE, null, this::clearMiddleContainer);
        transitionRunner.start(tagsList,
                stateCallback,
                () -> onTransitionFinished(callback)
        );
    }

    /**
     * Карта отображается с задержкой после открытия экрана.
     * */
    private void scheduleMapVisible(){
        // Because onPause hides the map, this runs on every resume and shows the map again after
        // 1000 ms.
        Disposable d = Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showMapVisible, AppLogger.getInstance()::logCaughtError);
        disposables.add(d);
    }

    /**
     * The call button comes back after 10 seconds.
     */
    private void scheduleDriverCallEnable(){
        Disposable d = Completable.timer(10L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::enableDriverCall);
        disposables.add(d);
    }

    /**
     * With a call allowed, a request is sent; otherwise the driver's phone, or else the company
     * phone, is copied.
     */
    private void onCallDriverClick(View view){
        if(CallHelper.canRequestCall()){
            requestCallDriver();
        }else{
            if(CallHelper.hasDriverPhone()) {
                final String number = CallHelper.getDriverPhone();
                ClipboardHelper.copy(this, number);
            }else if(CallHelper.hasCompanyPhone()){
                final String number = TaxiCompanyProvider.getInstance().getPhone();
                ClipboardHelper.copy(this, number);
            }
        }

        // Only the request path disables the button, for the 10 seconds set in
        // scheduleDriverCallEnable.
        if(CallHelper.canRequestCall()) {
            // повторный запрос звонка доступен только через некоторое время
            bottomView.setDriverCallEnableState(false);
            scheduleDriverCallEnable();
        }
    }

    /**
     * Setting the field back to null lets subscribeOrders start a new load.
     */
    private void cancelOrdersTimer(){
        if(ordersSubscription != null){
            ordersSubscription.dispose();
            ordersSubscription = null;
        }
    }

    /**
     * Rebuilds the bottom bar and the pager, then picks the current order: the pushed
     * pendingOrderId when one is set, otherwise the bundle's first order. A pushed id not found in
     * the bundle stays pending and the current order is left unchanged.
     */
    private void restoreOrders(){
        AppSettings settings = AppSettings.getInstance();
        bottomView.setDisplayType(SpecialTransportBottomView.DisplayType.ORDER);
        bottomViewContent.setDisplayType(SpecialTransportBottomView.DisplayType.ORDER);
        bottomView.fillContainer();

        ordersView.setOrders(settings.getOrders());
        ordersView.bindPager();

        OrderBundle currentBundle = settings.getCurrentBundle();
        List<SpecialTransportOrder> orders = settings.getBundles().get(currentBundle);

        if(orders != null && ! orders.isEmpty()){
            if(pendingOrderId != 0){
                for(SpecialTransportOrder order: orders){
                    if(order != null && order.getId() == pendingOrderId){
                        settings.setCurrentOrder(order);
                        ordersView.setSingleLine(true);
                        ordersView.setStatusText(SpecialTransportOrder.getStatusText(order.getState()));
                        ordersView.selectOrderPage(pendingOrderId);
                        pendingOrderId = 0;
                        break;
                    }
                }
            }else{
                settings.setCurrentOrder(orders.get(0));
                ordersView.setSingleLine(true);
                ordersView.setStatusText(SpecialTransportOrder.getStatusText(orders.get(0).getState()));
            }
        }

        bundleView.setCurrentBundle(settings.getCurrentBundle());
        bundleView.fillContainer();
    }

    /**
     * Returns the top panel to the order pager, with the content views at full opacity and
     * refilled, and fades the top panel in.
     */
    private void showOrdersState(){
        showInContainer(topContainer, ordersView);
        bundleView.setAlpha(1);
        ordersView.setAlpha(1);
        bottomView.setDisplayType(SpecialTransportBottomView.DisplayType.ORDER);
        bottomView.fillContainer();
        bundleView.fillContainer();
        ordersView.fillContainer();

        ViewAnimUtils.fadeIn(topContainer);
    }

    /**
     * Empties the top panel and switches the bottom bar to ATTRS mode.
     */
    private void showAttrsState(){
        clearContainer(topContainer);
        bottomView.setDisplayType(SpecialTransportBottomView.DisplayType.ATTRS);
        bottomView.fillContainer();
        statusView.setAlpha(1);
    }

    /**
     * Shown instead of the screen when there is no bundle history; the listener is this activity.
     */
    private void showTransportUnavailable(){
        TransportNotAvailableDialog dialog = new TransportNotAvailableDialog();
        dialog.setListener(this);
        dialog.showSafely(getSupportFragmentManager(), "TRANSPORT_NOT_AVAILABLE_DIALOG_TAG", this);
    }

    /**
     * The flag is set before showing, and the dialog cannot be dismissed by back or outside taps.
     */
    private void showBundleFinishedDialog(){
        bundleFinishedShown = true;
        final BundleFinishedDialog dialog = new BundleFinishedDialog();
        dialog.setListener(this);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "BUNDLE_FINISHED_DIALOG_TAG");
    }

    @Override
    public void onMapTouch(MotionEvent event) {
        // Map touches are forwarded only while the panel is in STATE or NONE. DOWN cancels a
        // pending reset and marks the map as interacted; UP schedules the reset 5 seconds later.
        if(displayMode == DisplayMode.STATE || displayMode == DisplayMode.NONE) {
            dispatchToMap(event);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (touchTimerSubscription != null && ! touchTimerSubscription.isDisposed()) {
                    touchTimerSubscription.dispose();
                }
                mapFragment.setUserInteracted(true);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                scheduleTouchTimer();
            }
        }
    }

    @Override
    public void onMapTap(MotionEvent event) {
        // нажатие передаётся карте как пара событий DOWN/UP
        event.setAction(MotionEvent.ACTION_DOWN);
        dispatchToMap(event);
        event.setAction(MotionEvent.ACTION_UP);
        dispatchToMap(event);
    }

    @Override
    protected void onBecameVisible() {
        // Guarded so updates start only once.
        if(!isUpdatesStarted()) startUpdates();
    }

    @Override
    protected void onBecameHidden() {
        if(isUpdatesStarted()) stopUpdates();
    }

    /**
     * This and the following empty callbacks are not used on this screen.
     */
    @Override
    public void onAddressSearchStarted() {

    }

    @Override
    public void onAddressSearchFinished() {

    }

    @Override
    public void onMapPositionChanged(MapGeoPosition position) {

    }

    @Override
    public void onMapInteraction() {

    }

    @Override
    public void onMarkerSelected(MapMarkerDescriptor descriptor) {
        // -105 — маркер дорожного события
        if(descriptor != null && descriptor.getMarkerId() != null && descriptor.getMarkerId().intValue() == -105 && NavigationSettings.getInstance().isRoadEventsEnabled()){
           showRoadEventDialog(descriptor);
        }
    }

    @Override
    public void onItemSelected(OrderScreenState state) {

    }

    @Override
    public void onPreScreenCrewsShown() {

    }

    @Override
    public void onMapLongPress(MotionEvent event) {
        // Converts the press point on screen to map coordinates and opens the road-event creation
        // dialog there.
        if(NavigationSettings.getInstance().isRoadEventsEnabled()){
            MapGeoPosition coordinate = mapFragment.createPosition(event.getX(), event.getY());
            RoadEventDialog dialog = new RoadEventDialog();
            dialog.setListener(this);
            dialog.setPosition(coordinate);
            dialog.showSafely(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
        }
    }

    @Override
    public void onMapIdle() {

    }

    @Override
    public void onAddressResolved() {

    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onCreate(Bundle savedInstance){
        // Without bundle history only the unavailable dialog is shown and nothing else is set up.
        super.onCreate(savedInstance);

        if(!hasBundlesHistory()){
            showTransportUnavailable();
            return;
        }

        setMode(MenuActivity.MenuMode.SELECT_CREW_ACTIVITY);
        setupMenu(R.layout.activity_special_transport_status);
        bindViews();
        initMapFragment();
        initOrdersButton();
        // Polling starts before the remaining setup, but its results arrive through the main
        // thread scheduler after onCreate returns, when the views already exist.
        subscribeBundles();
        initStatusView();
        setupBackgroundClick();
        setupDraggableTouch();
        setupContainerTouch(topContainer);
        setupContainerTouch(middleContainer);
        initTouchDetector();
        initPanels();
        showOrdersPanels();
        setupLayoutListener();

        VtmGroupProvider.getInstance().refresh();
    }

    @Override
    protected void onResume(){
        // Each resume refreshes the order count, restarts road events, schedules the map to show
        // and logs the screen.
        super.onResume();

        onScreenResumed();
        updateOrdersCount();
        subscribeOrders();
        scheduleMapVisible();
        logScreenOpen();
    }

    @Override
    protected void onPause(){
        // The map is hidden and road events stop, while bundle polling in the composite keeps
        // running.
        pauseMap();
        hideMap();
        cancelOrdersTimer();

        onScreenPaused();
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);

        if(!hasBundlesHistory()){
            showTransportUnavailable();
            return;
        }

        // A new push may point to another order or bundle of the open screen.
        restoreBundleFromIntent();
    }

    @Override
    protected void onDestroy(){
        // Stops all composite work; the cancel subscription is disposed on its own. The flags are
        // reset and Glide's memory cache is cleared.
        disposables.clear();
        if(bundlesCancelSubscription != null) {
            bundlesCancelSubscription.dispose();
        }
        if(mapFragment != null) {
            mapFragment.releaseSubscriptions();
            mapFragment.setListener(null);
        }
        mapFragment = null;
        bottomView = null;
        bundleView = null;
        ordersView = null;
        bundleCanceledShown = false;
        bundleFinishedShown = false;
        com.bumptech.glide.Glide.get(this).clearMemory();
        super.onDestroy();
    }

    @Override
    public void onAttrsClick() {
        // The mode is set before the transition starts, so drags are already blocked. The bottom
        // bar fades, the ATTRS state is applied, and the status list goes into the middle panel at
        // the end.
        changeDisplayMode(DisplayMode.ATTRS);
        Queue tagsList = transitionManager.createQueue();
        Queue stateCallback = transitionManager.buildQueue(DisplayMode.ATTRS, this::hideBottomView, this::showAttrsState);
        transitionRunner.start(stateCallback,
                tagsList,
                this::showStatusInMiddle
        );
    }

    @Override
    public void onClose() {
        // Reverse of onAttrsClick: the mode goes to STATE, the pager returns, and the bundle info
        // fills the middle panel at the end.
        changeDisplayMode(DisplayMode.STATE);
        Queue tagsList = transitionManager.createQueue();
        Queue stateCallback = transitionManager.buildQueue(DisplayMode.STATE, null, this::showOrdersState);
        transitionRunner.start(stateCallback,
                tagsList,
                this::showOrdersInMiddle
        );
    }

    @Override
    public void onCancel() {
        OrderBundle currentBundle = AppSettings.getInstance().getCurrentBundle();
        // Asks for confirmation while some order is not closed or the bundle is still active;
        // otherwise the session is reset at once.
        if(! allOrdersClosed() || (currentBundle != null && currentBundle.isActive())) {
            CancelBundleConfirmationDialog dialog = new CancelBundleConfirmationDialog();
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), "CANCEL_BUNDLE_CONFIRMATION_DIALOG_TAG");
        }else{
            resetBundleSession();
        }
    }

    @Override
    public void onResumeOrders() {
        // Restarts the road-event load from scratch.
        cancelOrdersTimer();
        subscribeOrders();
    }

    @Override
    public void onUpdate() {
        // Marks a transition so the next onShow or onHide rebuilds the panels, and starts with an
        // empty middle panel attached to the animator.
        transitionPending = true;
        middleContainer.setVisibility(View.VISIBLE);
        animationHelper.attachContentView(middleContainer);
        clearContainer(middleContainer);
    }

    @Override
    public void onShow() {
        // On expansion the bundle info is added if the panel is empty, the panel grows to full
        // height, the dark background fades in over 150 ms and the mode becomes STATE.
        if(transitionPending){
            transitionPending = false;
            middleContainer.setVisibility(View.VISIBLE);
            if(middleContainer != null && middleContainer.getChildAt(0) == null){
                appendToContainer(middleContainer, bundleView);
            }
            animationHelper.expandViewToFullHeight(middleContainer);
            animationHelper.attachContentView(middleContainer);
            if(transparentBackground.getVisibility() != View.VISIBLE){
                transparentBackground.setVisibility(View.VISIBLE);
            }
            if(animationHelper.getContentView() != null && animationHelper.getContentView().getAlpha() < 1){
                animationHelper.getContentView().setAlpha(1.0F);
            }
            if(transparentBackground.getAlpha() < 1f){
                transparentBackground.animate()
                        .alpha(1f)
                        .setDuration(150L)
                        .start();
            }
            bundleView.fillContainer();
            changeDisplayMode(DisplayMode.STATE);
        }
        touchInProgress = false;
    }

    @Override
    public void onHide() {
        // On collapse the middle panel is emptied and reset, the pager is put back in the top
        // panel if missing, the background fades out over 150 ms and then hides, and the mode
        // becomes NONE.
        if(transitionPending) {
            transitionPending = false;
            middleContainer.setVisibility(View.GONE);
            middleContainer.removeAllViews();
            animationHelper.resetViewHeight(middleContainer);
            animationHelper.attachContentView(middleContainer);

            if(topContainer.indexOfChild(ordersView) == -1) {
                ordersView.setVisibility(View.VISIBLE);
                ordersView.setAlpha(1.0F);
                appendToContainer(topContainer, ordersView);
            }
            if(animationHelper.getContentView()!= null && animationHelper.getContentView().getAlpha() < 1){
                animationHelper.getContentView().setAlpha(1F);
            }
            if(transparentBackground.getAlpha() > 0f) {
                transparentBackground.animate()
                        .alpha(0f)
                        .setDuration(150L)
                        .withEndAction(this::hideBackgroundView)
                        .start();
            }
            bottomView.setDisplayType(SpecialTransportBottomView.DisplayType.ORDER);
            bottomView.fillContainer();
            bundleView.fillContainer();
            changeDisplayMode(DisplayMode.NONE);
        }
        touchInProgress = false;
    }

    @Override
    public void onOrderSelected(long orderId) {
        // Linear search by id; with no match nothing changes, otherwise the order becomes current
        // and the map and bundle info are redrawn.
        List<SpecialTransportOrder> orders = AppSettings.getInstance().getOrders();

        for(SpecialTransportOrder order: orders){
            if(order != null && order.getId() == orderId){
                AppSettings.getInstance().setCurrentOrder(order);
                ordersView.setSingleLine(true);
                ordersView.setStatusText(SpecialTransportOrder.getStatusText(order.getState()));

                if(mapFragment != null) {
                    mapFragment.fillContainer();
                }

                if(bundleView != null){
                    bundleView.setSpecialTransportOrder(order);
                    bundleView.fillContainer();
                }
            }
        }
    }

    @Override
    public void onCancelBundle() {
        // Dialog callback; the reset resubscribes so onBundleFinished leads to MainActivity.
        resetBundleSession();
    }

    @Override
    public void onBundleUpdated() {
        subscribeBundleCancel();
    }

    @Override
    public void onBundlesRefresh() {
        final AppSettings settings = AppSettings.getInstance();

        // A false result ends the chain with no callback; true loads the bundle's active orders,
        // which onCancelBundleResult then checks.
        Disposable d = settings.cancelCurrentBundle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(cancelled -> cancelled)
                .flatMap(cancelled -> settings.loadActiveOrders(settings.getCurrentBundleId())
                        .toMaybe()
                        .subscribeOn(Schedulers.io()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCancelBundleResult, this::showCancelError);

        disposables.add(d);
    }

    private void updateOrdersCount(){
        // Hides the button and clears the badge when the count is zero.
        if(getOrdersCount() > 0){
            if(ordersButton != null) {
                ordersButton.setVisibility(View.VISIBLE);
            }
            if(ordersCountText != null) {
                ordersCountText.setText(String.valueOf(getOrdersCount()));
            }
        }else{
            if(ordersButton != null) {
                ordersButton.setVisibility(View.GONE);
            }
            if(ordersCountText != null) {
                ordersCountText.setText(null);
            }
        }
    }

    /**
     * The previous subscription is disposed on every call, so only the latest one is kept.
     */
    private void subscribeBundleCancel(){
        if(bundlesCancelSubscription != null){
            bundlesCancelSubscription.dispose();
        }
        // Success goes to onBundleFinished and failure to onBundleError, and both leave for
        // MainActivity.
        bundlesCancelSubscription = AppSettings.getInstance().loadBundles()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onBundleFinished, this::onBundleError);
    }
}
