/*
 * Shows the user's bundle history and, for a tapped bundle, its orders in a detail layout with a
 * draggable info panel. loadBundles syncs and then fetches the list from AppSettings into the
 * recycler. selectBundleAt loads default values through ServerClock, then the bundle's orders, and
 * onBundleLoaded switches displayType from LIST to DETAIL. In the detail layout, touches on the
 * top and middle containers pass through a TouchGestureDetector and a PanelDragAnimator.
 * displayMode (NONE, STATE, ATTRS) picks the StatusAnimator queues run by StepsRunner and decides
 * what back does. Every Rx subscription goes into one CompositeDisposable, which is cleared in
 * onDestroy.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.core.analytics.screens.Screens;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.domain.time.ServerClock;
import ru.zenrenix.taxophone.core.time.model.DefaultValues;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.fragments.dialogs.EmptyOrdersDialog;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.bundles.ClientAssignedOrderBundleInfo;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationStateFactory;
import ru.zenrenix.taxophone.utils.animation_utils.DragViews;
import ru.zenrenix.taxophone.utils.animation_utils.PanelDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.utils.animation_utils.status.StatusAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.steps.StepsRunner;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity2;
import ru.zenrenix.taxophone.view.adapters.BundlesAdapter;
import ru.zenrenix.taxophone.view.adapters.ListDisplayMode;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.TouchGestureDetector;
import ru.zenrenix.taxophone.view.view.createorder.MapViewFactory;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.special_transport.OrdersListView;
import ru.zenrenix.taxophone.view.view.mapmodel.MarkerColor;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderScreenState;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportBottomView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportCrewInfoView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportInfoView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportListener;

/**
 * Serves as its own listener for map touches, bottom-panel actions, info-view attribute clicks,
 * crew order selection, the orders list and panel show/hide events, so every callback works on the
 * fields below.
 */
public class BundlesHistoryActivity
        extends BaseActivity2
        implements MapViewTouchableLayer.MapTouchListener,
        SpecialTransportBottomView.ActionListener,
        SpecialTransportInfoView.OrderAttrsListener,
        SpecialTransportCrewInfoView.OrderSelectionListener,
        OrdersListView.OrdersListListener,
        SpecialTransportListener {

    /**
     * LIST shows the recycler of bundles and DETAIL shows one loaded bundle. handleBackPress uses
     * DETAIL to return to the list and LIST to leave the screen.
     */
    @Keep
    private enum DisplayType {
        LIST,
        DETAIL
    }

    /**
     * Root passed to StatusAnimator, to the drag tracker as the container, and to the fade
     * transitions.
     */
    private ViewGroup rootView;
    /**
     * Wraps the panel the user drags. It is hidden until a bundle's orders load, and the bottom
     * containers forward their touch events into it.
     */
    private ViewGroup draggableContainer;
    /**
     * Holds topInfoView, except in ATTRS mode, where showAttrsView clears it.
     */
    private InterceptableFrameLayout topContainer;
    /**
     * Holds middleDetailView, ordersListView or nothing, depending on the display mode and on
     * onShow and onHide.
     */
    private InterceptableFrameLayout middleContainer;

    private ViewGroup bottomContainer;
    /**
     * Dim overlay shown while the middle panel is expanded. A click on it acts like back only
     * while it is visible.
     */
    private View blackBackground;
    /**
     * Covers the screen while a bundle's details load and is hidden again on success or error.
     */
    private View whiteBackground;

    private MapViewTouchableLayer mapTouchableLayer;
    private TopBarView topBarView;
    private TextView emptyTextView;

    @Nullable
    private BaseMapView mapView;

    @Nullable
    private RecyclerView recyclerView;

    @Nullable
    private BundlesAdapter bundlesAdapter;

    @Nullable
    private SpecialTransportCrewInfoView topInfoView;

    @Nullable
    private SpecialTransportInfoView middleDetailView;

    @Nullable
    private OrdersListView ordersListView;

    @Nullable
    private List<SpecialTransportOrder> orders;

    // За первый клик ставим true, на последующие - false до окончания загрузки
    private boolean bundleRequestIdle = true;
    /**
     * Set true by DOWN, UP or CANCEL in onTopTouch and cleared by onShow and onHide. MOVE events
     * are forwarded to the tracker only while it is true.
     */
    private boolean touchInProgress;
    /**
     * Set by onUpdate and consumed by whichever of onShow or onHide runs next, so each update
     * triggers one expand or collapse.
     */
    private boolean middlePending;

    /**
     * Every Rx subscription on this screen is added here so that onDestroy can dispose all of them
     * at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Holds the pending delayed map-show timer so that onPause can cancel just that one.
     */
    @Nullable
    private Disposable mapShowDisposable;

    @Nullable
    private SpecialTransportBottomView bottomView;

    /**
     * Starts as LIST. onBundleLoaded sets DETAIL when a bundle has orders, and showBundleList sets
     * LIST again.
     */
    @NonNull
    private DisplayType displayType = DisplayType.LIST;

    /**
     * Null until the detector first reports a direction, and reset to NOT_DETECTED when a
     * bottom-container touch ends. While it is null or NOT_DETECTED, every touch event is still
     * fed to the detector.
     */
    @Nullable
    private TouchGestureDetector.GestureDirection gestureState;

    /**
     * NONE and STATE allow panel touches and ATTRS blocks them. It also chooses the branch taken
     * in handleBackPress.
     */
    @NonNull
    private BundlesStatusActivity.DisplayMode displayMode = BundlesStatusActivity.DisplayMode.NONE;

    @Nullable
    private StatusAnimator stateAnimator;

    @Nullable
    private StepsRunner animationChain;

    @Nullable
    private TouchGestureDetector gestureDetector;

    @Nullable
    private PanelDragAnimator touchTracker;

    /**
     * Filled from bottomView's measured height. bottomHeight comes from topInfoView's.
     * updateMapPadding uses only their sum.
     */
    private int topHeight;
    private int bottomHeight;

    public static void start(@NonNull final Context context) {
        final Intent intent = new Intent(context, BundlesHistoryActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        // The view steps that follow depend on this order: bindViews creates bottomView and
        // topInfoView before addLayoutListeners observes them, and the gesture detector exists
        // before the touch listeners that feed it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bundles_history);
        bindViews();
        addLayoutListeners();
        initMap();
        setupTopBar();
        initRecycler();
        loadBundles();
        setupBottomListener();
        setupBlackBackgroundClick();
        setupGestureDetector();
        // The layout listener registered here reads stateAnimator. That works because the field is
        // assigned later in the same method and the listener fires only after layout.
        setupLayout();
        setupDraggableTouch();
        setupTouchListener(topContainer);
        setupTouchListener(middleContainer);
    }

    private void initRecycler() {
        // Reached after bindViews, so recyclerView is already bound. A click on a row passes its
        // adapter position to selectBundleAt.
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        bundlesAdapter = new BundlesAdapter();
        bundlesAdapter.setOnItemClickListener(BundlesHistoryActivity.this::selectBundleAt);
        recyclerView.setAdapter(bundlesAdapter);
    }

    private void initMap() {
        final MapViewFactory factory = new MapViewFactory();
        // The factory may return null. In that case no map is put into the container and every
        // later map call is skipped by its null check.
        mapView = factory.create(this, null);
        if (mapView != null) {
            putViewInContainer(R.id.map_container, mapView);
        }
        // This activity receives the layer's map touches through onMapTouch.
        mapTouchableLayer.setListener(this);
        mapTouchableLayer.setMapUserInteractionEnabled(true);
        if (mapView != null) {
            // Coordinate correction is turned on once here for the lifetime of the map view.
            mapView.setShouldUseCoordinatesCorrection(true);
        }
    }

    private void setupBottomListener() {
        bottomView.setListener(this);
    }

    private void setupBlackBackgroundClick() {
        blackBackground.setOnClickListener(this::onBlackBackgroundClick);
    }

    // Запоминаем направление жеста, как только оно определено
    private void setupGestureDetector() {
        gestureDetector = new TouchGestureDetector(this) {
            @Override
            public void onDirectionDetected(TouchGestureDetector.GestureDirection direction) {
                // Stored as soon as it is detected. Once it holds UP or DOWN, the touch handlers
                // stop feeding the detector until the direction is reset.
                gestureState = direction;
            }
        };
    }

    private void setupLayout() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on the first call so the header height is taken once, from the first
                // complete layout of the root.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                stateAnimator.updateHeaderHeight(rootView);
            }
        });

        stateAnimator = new StatusAnimator(rootView);
        animationChain = new StepsRunner();
        touchTracker = new PanelDragAnimator();
    }

    private void setupDraggableTouch() {
        draggableContainer.setOnTouchListener(BundlesHistoryActivity.this::onTopTouch);
    }

    private void setupTouchListener(@NonNull final ViewGroup container) {
        // Each container gets its own lambda so that onBottomTouch knows whose first child should
        // receive the event.
        container.setOnTouchListener((v, event) -> onBottomTouch(container, v, event));
    }

    /**
     * Touch listener of the draggable container; dispatchToDraggable also routes the bottom
     * containers' events here. DOWN, UP and CANCEL go to the drag tracker and set touchInProgress.
     * MOVE drags only once a vertical direction is detected: always for UP, and for DOWN only
     * while the middle container is taller than the tracker's minimum height.
     */
    private boolean onTopTouch(@NonNull final View v, @Nullable final MotionEvent event) {
        // Events arriving in ATTRS mode are ignored but still consumed, because the method returns
        // true either way.
        if ((event != null) && isTouchAllowed()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touchInProgress = true;
                    final DragViews views = buildTouchTargets(event);
                    touchTracker.onDragTouch(views, this);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if(touchInProgress) {
                        final boolean draggingUp = gestureState == TouchGestureDetector.GestureDirection.UP;
                        // Dragging down needs room to shrink. For example, if the tracker's small
                        // margin is 80 px and the middle container is 80 px tall, a downward move
                        // is dropped.
                        final boolean draggingDown = gestureState == TouchGestureDetector.GestureDirection.DOWN && middleContainer.getHeight() > touchTracker.getSmallMargin();
                        if (draggingUp || draggingDown) {
                            final DragViews moveViews = buildTouchTargets(event);
                            // Each move builds a fresh DragViews so the tracker receives the
                            // current event together with the same set of views.
                            touchTracker.onDragTouch(moveViews, BundlesHistoryActivity.this);
                        }
                    }

                    break;
            }

            // The detector keeps receiving events until it settles on a direction. After that, the
            // stored direction decides the routing.
            if (gestureState == null || gestureState == TouchGestureDetector.GestureDirection.NOT_DETECTED) {
                gestureDetector.handleTouchEvent(event);
            }
        }

        return true;
    }

    /**
     * Splits bottom-container touches between the container's own child and the draggable panel,
     * depending on whether a vertical drag has been detected.
     */
    private boolean onBottomTouch(
            @NonNull final ViewGroup container, @NonNull final View v, @Nullable final MotionEvent event) {
        if ((event != null) && isTouchAllowed()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // DOWN goes to both targets, so both the panel tracker and the child see the
                    // start of the gesture.
                    dispatchToDraggable(event);
                    dispatchToChild(container, event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A horizontal or undecided move stays with the child, for example a pager
                    // swipe. Once the direction is UP or DOWN, the moves go to the panel instead.
                    if (!isMiddleDragging()) {
                        dispatchToChild(container, event);
                    } else {
                        dispatchToDraggable(event);
                    }

                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The end of a gesture is sent to both targets so neither is left waiting for
                    // an UP. The direction is then cleared so the next gesture is detected again.
                    container.performClick();
                    dispatchToDraggable(event);
                    dispatchToChild(container, event);
                    gestureState = TouchGestureDetector.GestureDirection.NOT_DETECTED;
                    break;
            }

            if (gestureState == null || gestureState == TouchGestureDetector.GestureDirection.NOT_DETECTED) {
                gestureDetector.handleTouchEvent(event);
            }
        }

        // Returning false lets the container's own onTouchEvent run after this listener.
        return false;
    }

    private void dispatchToDraggable(@Nullable final MotionEvent event) {
        if (event != null) {
            draggableContainer.dispatchTouchEvent(event);
        }
    }

    private void dispatchToChild(@NonNull final ViewGroup container, @Nullable final MotionEvent event) {
        // Only the first child receives forwarded events, so each container is expected to hold a
        // single content view.
        if (event != null && container.getChildCount() > 0) {
            final View child = container.getChildAt(0);
            if (child != null) {
                child.dispatchTouchEvent(event);
            }
        }
    }

    /**
     * Only ATTRS is excluded, so panel dragging is disabled while the attributes layout is
     * showing.
     */
    private boolean isTouchAllowed() {
        return (displayMode == BundlesStatusActivity.DisplayMode.STATE) || (displayMode == BundlesStatusActivity.DisplayMode.NONE);
    }

    private boolean isMiddleDragging() {
        return (gestureState != null)
                && ((gestureState == TouchGestureDetector.GestureDirection.DOWN) || (gestureState == TouchGestureDetector.GestureDirection.UP));
    }

    @NonNull
    private DragViews buildTouchTargets(@NonNull final MotionEvent event) {
        // Assigns each layout piece its role for the drag tracker: the root is the container, the
        // draggable wrapper the toolbar, and the top, middle and bottom containers the header,
        // drag view and footer, with the dim overlay as the shadow.
        DragViews views = AnimationStateFactory.createEmptyHelper();
        views.container = rootView;
        views.toolbar = draggableContainer;
        views.headerView = topContainer;
        views.dragView = middleContainer;
        views.footerView = bottomContainer;
        views.shadowView = blackBackground;
        views.touchEvent = event;
        return views;
    }

    private void scheduleMapShow() {
        // The timer runs on the io scheduler and reveals the map on the main thread one second
        // after resume. Errors are only logged.
        Disposable d = Completable
                .timer(1000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showMapAfterDelay, AppLogger.getInstance()::logCaughtError);
        disposables.add(d);
        // Also kept in its own field so that onPause can cancel only this timer without touching
        // the data loads.
        mapShowDisposable = d;
    }

    private void showMapAfterDelay() throws Exception {
        if (mapView != null) {
            mapView.setMapVisible(true);
        }
    }

    private void hideMap() {
        if (mapView != null) {
            mapView.setMapVisible(false);
        }
    }

    private void bindViews() {
        rootView = findViewById(R.id.root);

        topContainer = findViewById(R.id.top_container);
        // Both containers are made interceptable here, before their touch listeners are installed
        // in onCreate.
        topContainer.setInterceptable(true);

        middleContainer = findViewById(R.id.middle_container);
        middleContainer.setInterceptable(true);

        bottomContainer = findViewById(R.id.bottom_container);
        topBarView = findViewById(R.id.top_bar_view);
        recyclerView = findViewById(R.id.recycler);

        mapTouchableLayer = findViewById(R.id.map_touchable_layer);

        // The bottom panel is built in code in HISTORY mode and replaces whatever the layout
        // placed in the bottom container.
        bottomView = new SpecialTransportBottomView(this);
        bottomView.setDisplayType(SpecialTransportBottomView.DisplayType.HISTORY);
        replaceContainerView(bottomContainer, bottomView);

        blackBackground = findViewById(R.id.transparent_black_background);
        blackBackground.setVisibility(View.GONE);

        whiteBackground = findViewById(R.id.transparent_white_background);
        whiteBackground.setVisibility(View.GONE);

        draggableContainer = findViewById(R.id.draggable_container);
        draggableContainer.setVisibility(View.GONE);

        // topInfoView starts inside the top container. middleDetailView and ordersListView are
        // created but attached only later, by showMiddleDetail, onShow or showOrdersInMiddle.
        topInfoView = new SpecialTransportCrewInfoView(this);
        topInfoView.setListener(BundlesHistoryActivity.this);
        replaceContainerView(topContainer, topInfoView);

        middleDetailView = new SpecialTransportInfoView(this);
        middleDetailView.setListener(BundlesHistoryActivity.this);

        emptyTextView = findViewById(R.id.history_empty);
        emptyTextView.setText(R.string.bundles_history_empty);

        ordersListView = new OrdersListView(this);

        ordersListView.setDisplayMode(ListDisplayMode.Mode.HISTORY);
        ordersListView.setListener(BundlesHistoryActivity.this);
    }

    private void setupTopBar() {
        if (topBarView != null) {
            topBarView.setTitle(getString(R.string.bundles_history_menu_title));
            topBarView.setClickListener(this::onTopBarBack);
            topBarView.setBackButtonVisibility(true, false);
            topBarView.setShouldShowTitle(true);
            topBarView.setBackgroundType(MarkerColor.WHITE);
            topBarView.setBackBackgroundType(MarkerColor.WHITE);
            topBarView.applyLargeTitleStyle();
            // Applied after all the style settings so that the bar is filled with the final
            // configuration.
            topBarView.fillContainer();
        }
    }

    private void onBlackBackgroundClick(@NonNull final View view) {
        if (blackBackground.getVisibility() == View.VISIBLE) {
            handleBackPress();
        }
    }

    private void onTopBarBack(@NonNull final View view) {
       handleBackPress();
    }

    private void loadBundles() {
        setProgressVisible(true);
        AppSettings settings = AppSettings.getInstance();
        // Runs syncBundles first and, once it emits, fetchBundles. The sync result itself is not
        // used, and the fetched list goes to onBundlesLoaded. Either error hides the progress
        // through onBundlesError.
        Disposable disposable = settings
                .syncBundles()
                .subscribeOn(Schedulers.io())
                .flatMap(bundles -> settings.fetchBundles().subscribeOn(Schedulers.io()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onBundlesLoaded, this::onBundlesError);
        disposables.add(disposable);
    }

    /**
     * Resolves a recycler position against AppSettings' bundle history and starts the two-step
     * detail load.
     */
    private void selectBundleAt(int index) {
        final List<ClientAssignedOrderBundleInfo> bundles = AppSettings.getInstance().getBundleHistory();
        // The idle flag drops taps while a load is running, and the bounds check drops stale
        // positions. For example, with 3 bundles, index 3 or a second tap during a load does
        // nothing.
        if (bundleRequestIdle && (bundles != null) && !bundles.isEmpty() && (index >= 0) && (index < bundles.size())) {
            bundleRequestIdle = false;
            whiteBackground.setVisibility(View.VISIBLE);
            setProgressVisible(true);

            ClientAssignedOrderBundleInfo bundle = bundles.get(index);
            // The default values are loaded first. Only their success matters, because
            // onBundleDetailsLoaded ignores the value and goes on to fetch the bundle's orders.
            Disposable disposable = ServerClock.getInstance()
                    .loadDefaultValues(bundle)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            defaultValues -> onBundleDetailsLoaded(bundle, defaultValues),
                            this::showCancelError);
            disposables.add(disposable);
        }
    }

    private void onBundleDetailsLoaded(@NonNull final ClientAssignedOrderBundleInfo bundle,
                                       final DefaultValues defaultValues) throws Exception {
        loadBundleDetails(bundle);
    }

    private void loadBundleDetails(@NonNull final ClientAssignedOrderBundleInfo bundle) {
        final AppSettings settings = AppSettings.getInstance();
        // storeOrders runs in map, before the switch to the main thread, so the current order is
        // already set in AppSettings when onBundleLoaded reads it.
        Disposable disposable = settings.fetchBundleOrders(bundle.getId())
                .subscribeOn(Schedulers.io())
                .map(lastOrders -> storeOrders(lastOrders))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        lastOrders -> onBundleLoaded(settings, bundle, lastOrders),
                        this::showCancelError);
        disposables.add(disposable);
    }

    private void showBundleList() {
        topBarView.setVisibility(View.VISIBLE);

        // Reads the history from AppSettings, not from the list passed to onBundlesLoaded, so the
        // adapter shows whatever AppSettings holds.
        bundlesAdapter.setItems(AppSettings.getInstance().getBundleHistory());
        bundlesAdapter.refresh();

        recyclerView.setVisibility(View.VISIBLE);

        displayType = DisplayType.LIST;

        // Hiding the draggable panel is what removes the detail layout when returning to the list.
        draggableContainer.setVisibility(View.GONE);
    }

    private void setEmptyVisible(boolean visible) {
        emptyTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Receives the last orders loaded for a selected order, attaches them to the current order if
     * there is one, and refreshes the map.
     */
    private void onOrdersUpdated(@NonNull final ArrayList orders) throws Exception {
        final SpecialTransportOrder order = AppSettings.getInstance().getCurrentOrder();
        if (order != null) {
            order.setOrders(orders);
        }

        refreshMapState();
    }

    private void showOrdersInMiddle() {
        replaceContainerView(middleContainer, ordersListView);
        // The draggable child is made INVISIBLE rather than GONE, so it keeps its space while the
        // orders list fills the middle.
        setDraggableVisible(false);
    }

    /**
     * Swaps the bundle list for the crew pager with a fade. It reads orders.get(0), so callers
     * must pass a non-empty list, which onBundleLoaded checks.
     */
    private void showOrders(final List<SpecialTransportOrder> orders) {
        final String activeStatus;

        animateLayoutChange();
        recyclerView.setVisibility(View.GONE);
        topBarView.setVisibility(View.GONE);

        topInfoView.setOrders(orders);
        topInfoView.bindPager();
        topInfoView.setVisibility(View.VISIBLE);
        // The pager indicator appears only when there is more than one order to page through.
        topInfoView.showIndicatorAnimated(orders.size() > 1);
        activeStatus = orders.get(0).getStatus();
        topInfoView.setStatusText(SpecialTransportOrder.getStatusText(activeStatus));
    }

    private void refreshMapState() {
        if (mapView != null) {
            mapView.fillContainer();
        }
    }

    private void hideBottomView() {
        ViewAnimUtils.fadeOut(bottomView);
    }

    /**
     * Unwinds one level at a time. From ATTRS, back goes to STATE through onClose. From STATE it
     * animates to NONE. In NONE with DETAIL it returns to the list. Only in NONE with LIST does it
     * leave the screen.
     */
    private void handleBackPress() {
        if (displayMode == BundlesStatusActivity.DisplayMode.STATE) {
            transitionToState();
        } else if (displayMode == BundlesStatusActivity.DisplayMode.ATTRS) {
            // onClose sets STATE, so leaving the attributes layout lands in the state layout, not
            // in the list.
            onClose();
        } else if (displayType == DisplayType.DETAIL) {
            if (mapView != null) {
                // The selected bundle's markers are cleared before the list is shown again.
                mapView.clearMarkers();
            }

            animateLayoutChange();
            showBundleList();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shared error handler for both bundle loads and order loads. It re-arms bundleRequestIdle and
     * removes the white overlay, so the user can tap another bundle after a failure.
     */
    private void showCancelError(@NonNull Throwable throwable) {
        setProgressVisible(false);
        AppLogger.getInstance().logCaughtError(throwable);
        Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
        bundleRequestIdle = true;
        whiteBackground.setVisibility(View.GONE);
    }

    private void setProgressVisible(boolean visible) {
        View progressBar = findViewById(R.id.download_progress);
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void updateMapPadding() {
        // Waits until both one-shot measurements have arrived. For example, 200 and 300 px with a
        // 24 px status bar give a bottom padding of 524 px.
        if (topHeight != 0 && bottomHeight != 0) {
            final int totalPadding = topHeight + bottomHeight + ViewAnimUtils.getStatusBarHeight();
            mapView.setBottomPadding(totalPadding);
        }
    }

    private void showEmptyOrdersDialog() {
        EmptyOrdersDialog dialog = new EmptyOrdersDialog();
        dialog.show(getSupportFragmentManager(),
                "EMPTY_ORDERS_BUNDLE_DIALOG_TAG", this);

    }

    private void addLayoutListeners() {
        bottomView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        bottomView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // measure(0, 0) passes UNSPECIFIED specs, so the height taken is the
                        // view's natural content height, not its laid-out size.
                        bottomView.measure(0, 0);
                        topHeight = bottomView.getMeasuredHeight();
                        // Both listeners call this, so the padding is applied by whichever
                        // measurement comes second.
                        updateMapPadding();
                    }
                });

        topInfoView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        topInfoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        topInfoView.measure(0, 0);
                        bottomHeight = topInfoView.getMeasuredHeight();
                        updateMapPadding();
                    }
                });

    }

    private void setDisplayMode2(@NonNull BundlesStatusActivity.DisplayMode mode) {
        displayMode = mode;
    }

    @Nullable
    private SpecialTransportOrder findOrderById(final long orderId) {
        // Linear search over the loaded orders. The first order with a matching id wins, and an
        // empty list or no match gives null.
        SpecialTransportOrder order = null;
        if ((orders != null) && !orders.isEmpty()) {
            for (final SpecialTransportOrder iteratedOrder : orders) {
                if ((iteratedOrder != null) && (iteratedOrder.getId() == orderId)) {
                    order = iteratedOrder;
                    break;
                }
            }
        }

        return order;
    }

    private void loadOrderDetails(long id) {
        // The loaded last orders go to onOrdersUpdated, and failures share the bundle error
        // handler.
        Disposable disposable = OrderManager.getInstance()
                .loadLastOrders(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(BundlesHistoryActivity.this::onOrdersUpdated, BundlesHistoryActivity.this::showCancelError);
        disposables.add(disposable);
    }

    private void transitionToState() {
        // One queue fades the dim overlay and hides it. The other animates the layout to NONE and
        // clears the middle container. The chain then finishes with resetDisplayMode.
        final Queue queue0 = stateAnimator.fadeBackground(false, this::hideBlackBackground);
        final Queue queue1 = stateAnimator.buildQueue(BundlesStatusActivity.DisplayMode.NONE, null, this::showMiddleView);
        animationChain.start(queue1, queue0, this::resetDisplayMode);
    }

    private void hideBlackBackground() {
        blackBackground.setVisibility(View.GONE);
    }

    private void showMiddleDetail() {
        replaceContainerView(middleContainer, middleDetailView);
        // Unlike showOrdersInMiddle, this makes the draggable child visible again.
        setDraggableVisible(true);
    }

    private void showMiddleView() {
        clearContainer(middleContainer);
    }

    /**
     * Restores the state layout after ATTRS: topInfoView back in the top container, both info
     * views fully opaque, and the bottom panel back in HISTORY mode.
     */
    private void prepareTopView() {
        replaceContainerView(topContainer, topInfoView);
        middleDetailView.setAlpha(1.0f);
        topInfoView.setAlpha(1.0f);
        bottomView.setDisplayType(SpecialTransportBottomView.DisplayType.HISTORY);
        bottomView.fillContainer();
        middleDetailView.fillContainer();
        topInfoView.fillContainer();

        ViewAnimUtils.fadeIn(topContainer);
    }

    private void resetDisplayMode() {
        displayMode = BundlesStatusActivity.DisplayMode.NONE;
    }

    private void setDraggableVisible(boolean visible) {
        ViewGroup container = draggableContainer;
        // Only the first child is toggled, and INVISIBLE keeps its layout space.
        View target = container.getChildAt(0);
        if (target != null) {
            target.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void onBundlesLoaded(@Nullable final List bundles) throws Exception {
        setProgressVisible(false);
        showBundleList();
        // The empty label follows the fetched list, and a null list counts as empty.
        setEmptyVisible(bundles == null || bundles.isEmpty());
    }

    private void onBlackFadeEnd() {
        blackBackground.setVisibility(View.GONE);
    }

    private void onBundlesError(@NonNull final Throwable throwable) throws Exception {
        setProgressVisible(false);
        showCancelError(throwable);
    }

    // ===================== Хелперы основной логики =====================

    private List<SpecialTransportOrder> storeOrders(final List<SpecialTransportOrder> orders) throws IOException {
        // Only the first order becomes the current order. Its last orders are fetched
        // synchronously from OrderManager before it is stored in AppSettings, and the list is
        // returned unchanged.
        if ((orders != null) && !orders.isEmpty()) {
            final SpecialTransportOrder order = orders.get(0);
            if (order != null) {
                order.setOrders(OrderManager.getInstance().getLastOrders(order.getId()));
                AppSettings.getInstance().setCurrentOrder(order);
            }
        }

        return orders;
    }

    private void onBundleLoaded(@NonNull final AppSettings settings,
                                @NonNull final ClientAssignedOrderBundleInfo bundle,
                                @Nullable final List<SpecialTransportOrder> orders) throws Exception {
        setProgressVisible(false);
        this.orders = orders;
        // The bundle is stored as current even when it has no orders.
        settings.setCurrentBundle(bundle);
        refreshMapState();

        // With no orders, the screen stays on the list and shows the empty-orders dialog. With
        // orders, it switches to DETAIL and reveals the draggable panel.
        if ((orders != null) && !orders.isEmpty()) {
            showOrders(orders);
            showBundleById(bundle.getId());
            displayType = DisplayType.DETAIL;
            draggableContainer.setVisibility(View.VISIBLE);
        } else {
            showEmptyOrdersDialog();
        }

        // Reset on both branches, so a bundle with no orders does not block further taps.
        bundleRequestIdle = true;
        whiteBackground.setVisibility(View.GONE);
    }

    private void showBundleById(final long bundleId) {
        final AppSettings settings = AppSettings.getInstance();
        final List<ClientAssignedOrderBundleInfo> bundles = settings.getBundleHistory();
        if ((bundles != null) && !bundles.isEmpty()) {
            for (ClientAssignedOrderBundleInfo bundle : bundles) {
                if ((bundle != null) && (bundle.getId() == bundleId)) {
                    // Matches by id in the stored history and binds the detail view to that bundle
                    // and to the current order set by storeOrders.
                    middleDetailView.setCurrentBundle(new OrderBundle(bundle));
                    middleDetailView.setSpecialTransportOrder(settings.getCurrentOrder());
                    middleDetailView.fillContainer();
                    middleDetailView.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
    }

    @Override
    public void onMapTouch(@NonNull MotionEvent event) {
        // Map touches are forwarded to the map container only while the orders list is not on
        // screen.
        final FrameLayout ordersList = ordersListView;
        if ((ordersList == null) || !ordersList.isShown()) {
            final ViewGroup containerView = findViewById(R.id.map_container);
            containerView.dispatchTouchEvent(event);
        }
    }

    @Override
    public void onMapTap(@NonNull final MotionEvent event) {

    }

    @Override
    public void onMapLongPress(@NonNull final MotionEvent event) {

    }

    @Override
    public void onItemSelected(@Nullable OrderScreenState state) {

    }

    @Override
    public void onAttrsClick() {
        // The mode is set before the animation starts, so isTouchAllowed blocks panel drags during
        // the change.
        setDisplayMode2(BundlesStatusActivity.DisplayMode.ATTRS);
        final Queue queue0 = stateAnimator.createQueue();
        // The bottom view fades out first, then showAttrsView clears the top container and
        // switches the bottom panel to ATTRS. The chain ends by putting the orders list into the
        // middle container.
        final Queue queue1 = stateAnimator.buildQueue(BundlesStatusActivity.DisplayMode.ATTRS, this::hideBottomView, this::showAttrsView);
        animationChain.start(queue1, queue0, this::showOrdersInMiddle);
    }

    private void showAttrsView() {
        clearContainer(topContainer);
        bottomView.setDisplayType(SpecialTransportBottomView.DisplayType.ATTRS);
        bottomView.fillContainer();
        ordersListView.setAlpha(1.0f);
    }

    @Override
    public void onUpdate() {
        // Clears the middle container and marks an expand or collapse as pending. The next onShow
        // or onHide fills it again or hides it.
        middlePending = true;
        middleContainer.setVisibility(View.VISIBLE);
        touchTracker.attachContentView(middleContainer);
        clearContainer(middleContainer);
    }

    @Override
    public void onClose() {
        // Returns to STATE: prepareTopView runs inside the animation, and the detail view returns
        // to the middle container when the chain ends.
        setDisplayMode2(BundlesStatusActivity.DisplayMode.STATE);
        final Queue queue0 = stateAnimator.createQueue();
        final Queue queue1 = stateAnimator.buildQueue(BundlesStatusActivity.DisplayMode.STATE, null, this::prepareTopView);
        animationChain.start(queue1, queue0, this::showMiddleDetail);
    }

    @Override
    public void onCancel() {
        handleBackPress();
    }

    @Override
    public void onOrderSelected(long id) {
        // The previous order's markers are cleared even when the id is not found among the loaded
        // orders.
        if (mapView != null) {
            mapView.clearMarkers();
        }

        final List<SpecialTransportOrder> orders = this.orders;
        if ((orders != null) && !orders.isEmpty()) {
            final SpecialTransportOrder selectedOrder = findOrderById(id);
            if (selectedOrder != null) {
                // Starts the async load of the order's last orders, then updates the status text
                // and detail view at once with the data already held.
                loadOrderDetails(id);
                topInfoView.setStatusText(SpecialTransportOrder.getStatusText(selectedOrder.getStatus()));
                if (middleDetailView != null) {
                    middleDetailView.setSpecialTransportOrder(selectedOrder);
                    middleDetailView.fillContainer();
                }
            }
        }
    }

    private void animateLayoutChange() {
        Transition transition = new androidx.transition.Fade();
        // Views whose visibility changes right after this call fade over 250 ms.
        transition.setDuration(250);
        TransitionManager.beginDelayedTransition(rootView, transition);
    }

    private void openScreen() {
        Analytics.getInstance().trackScreen(this, Screens.BUNDLES_HISTORY, getClass(), new Bundle());
    }

    @Override
    public void onShow() {
        // Включаем black background
        if (middlePending) {
            middlePending = false;
            middleContainer.setVisibility(View.VISIBLE);
            // After onUpdate cleared the container, the detail view is added again before the
            // container is expanded to full height.
            if (middleContainer != null && middleContainer.getChildAt(0) == null) {
                addContainerView(middleContainer, middleDetailView);
            }
            touchTracker.expandViewToFullHeight(middleContainer);
            touchTracker.attachContentView(middleContainer);

            if (blackBackground.getVisibility() != View.VISIBLE) {
                blackBackground.setVisibility(View.VISIBLE);
            }
            // The content view may still be partly transparent from an earlier animation, so it is
            // made fully opaque.
            if (touchTracker.getContentView() != null && touchTracker.getContentView().getAlpha() < 1.0f) {
                touchTracker.getContentView().setAlpha(1.0f);
            }
            if (blackBackground.getAlpha() < 1.0f) {
                // Fades the overlay in over 150 ms, and the mode becomes STATE so that back
                // collapses the panel.
                blackBackground.animate().alpha(1.0f).setDuration(150).start();
            }

            middleDetailView.fillContainer();
            setDisplayMode2(BundlesStatusActivity.DisplayMode.STATE);
        }
        // Reset even when nothing was pending, so the next touch must start with DOWN before moves
        // are tracked.
        touchInProgress = false;
    }

    @Override
    public void onHide() {
        if (middlePending) {
            middlePending = false;
            middleContainer.setVisibility(View.GONE);
            // Collapsing empties the middle container and restores the tracker's default height
            // for it.
            middleContainer.removeAllViews();
            touchTracker.resetViewHeight(middleContainer);
            touchTracker.attachContentView(middleContainer);

            // topInfoView is put back only if it is not already in the top container.
            if (topContainer.indexOfChild(topInfoView) == -1) {
                topInfoView.setVisibility(View.VISIBLE);
                topInfoView.setAlpha(1.0f);
                addContainerView(topContainer, topInfoView);
            }

            if (touchTracker.getContentView() != null && touchTracker.getContentView().getAlpha() < 1.0f) {
                touchTracker.getContentView().setAlpha(1.0f);
            }

            if (blackBackground.getAlpha() > 0f) {
                // The overlay stays visible until its 150 ms fade-out ends, and only then does
                // onBlackFadeEnd hide it.
                blackBackground.animate().alpha(0f).setDuration(150).withEndAction(this::onBlackFadeEnd).start();
            }

            bottomView.fillContainer();
            middleDetailView.fillContainer();
            // Back to NONE, so back presses once again return to the list.
            setDisplayMode2(BundlesStatusActivity.DisplayMode.NONE);
        }
        touchInProgress = false;
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    @Override
    protected void onConnectionLost() {
        // Both handlers check the current state first, so the no-connection view is not shown or
        // hidden twice.
        if(!isNoConnectionShown()) {
            showNoConnection();
        }

    }

    @Override
    protected void onConnectionRestored() {
        if(isNoConnectionShown()) {
            hideNoConnection();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        registerConnectionObserver();
        // A new one-second map-show timer starts on every resume, and onPause cancels it.
        scheduleMapShow();
        openScreen();
    }

    @Override
    protected void onPause() {
        if (mapShowDisposable != null) {
            // CompositeDisposable.remove also disposes the timer, so a pause within the delay
            // keeps the map from appearing.
            disposables.remove(mapShowDisposable);
            mapShowDisposable = null;
        }
        hideMap();
        unregisterConnectionObserver();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (!disposables.isDisposed()) {
            // clear disposes every pending load and timer, so none of their callbacks can reach
            // the views after destroy.
            disposables.clear();
        }

        if (mapView != null) {
            mapView.releaseSubscriptions();
            // The listener is detached and the field nulled, so later null checks skip the map.
            mapView.setListener(null);
            mapView = null;
        }

        com.bumptech.glide.Glide.get(this).clearMemory();
        // Clears the shared settings state, such as the current bundle and current order, as the
        // screen goes away.
        AppSettings.getInstance().clear();
        super.onDestroy();
    }
}
