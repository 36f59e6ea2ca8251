package ru.zenrenix.taxophone.view.activities;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.Keep;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.domain.analytics.Analytics;
import ru.zenrenix.taxophone.domain.config.AppConfig;
import ru.zenrenix.taxophone.crews.cache.CrewRepository;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.domain.settings.NavigationSettings;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.ui.dialogs.CancelOrderDialog;
import ru.zenrenix.taxophone.ui.dialogs.CardAuthDialog;
import ru.zenrenix.taxophone.ui.dialogs.DialogView;
import ru.zenrenix.taxophone.ui.dialogs.LaunchTypeDialog;
import ru.zenrenix.taxophone.ui.dialogs.OrderCreationDialog;
import ru.zenrenix.taxophone.ui.dialogs.ReferralWarningDialog;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ContentDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.activities.order_mode.OrderMode;
import ru.zenrenix.taxophone.view.view.OrderAccelerationsView;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.mapmodel.CrewSortOrder;
import ru.zenrenix.taxophone.view.view.mapmodel.MarkersDisplayType;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderProcessStage;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderStatus;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewListView;
import ru.zenrenix.taxophone.view.view.select_crew.MapChatView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;
import ru.zenrenix.taxophone.view.view.select_crew.SecondaryPanelView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportListener;

/**
 * Активити выбора экипажа
 */

public class SelectCrewActivity extends BaseCrewActivity implements CrewListView.Listener, OrderAccelerationsView.Listener, DialogView.Listener, CardAuthDialog.Listener, LaunchTypeDialog.Listener, BaseMapView.MapListener, OrderContentView.Listener, OrderControlView.OrderControlListener, MapViewTouchableLayer.MapTouchListener, SecondaryPanelView.Callback, CancelOrderDialog.Listener, ReferralWarningDialog.Listener, SecondaryPanelView.Listener, ChatView.ChatViewListener, MapChatView.MapChatListener, SpecialTransportListener,
        OrderCreationDialog.Listener {

    /** Способ запуска активити */
    private OrderMode activityMode;

    private boolean isAutoSearchActive;

    /**
     * Makes sure the one-time crew list setup in showAvailableCrewsList runs only once per
     * request.
     */
    private boolean isCrewListRequested;

    /** Последнее полученное состояние обрабатываемого заказа */
    private OrderStatus currentState;

    /**
     * Holds the subscriptions started by this activity. onDestroy calls e() on it.
     */
    private final g.c.w.a disposables = new g.c.w.a();

    private BaseMapView mapView;
    private MapViewTouchableLayer mapTouchLayer;

    /** Главный контейнер данной активити */
    private InterceptableFrameLayout sheetContainer;
    private OrderContentView orderContentView;
    private ChatView chatView;
    private ViewGroup bottomContainer2;
    private MapChatView finishOrderView;
    private OrderControlView orderControlView;
    private SecondaryPanelView secondaryPanel;
    private CrewListView crewListView;

    private OrderAccelerationsView accelerationDetector;

    private boolean isInteractionEnabled = true;

    private boolean isCrewSelectionShown;
    private boolean isSwipeEnabled = true;

    private ComplexAnimatorController animatorController;
    private PinView pinView;
    private View overlayView;

    private boolean isOrderCreated;
    private boolean isPausedState;

    private boolean isBackPressEnabled = true;

    /**
     * Heights captured before the accelerate and cancel animations.
     */
    private int bottomContainerHeight;
    private int mainContainerHeight;
    private boolean isAfterUnlockResume;

    private View actionButtonContainer;
    private Button actionButton;
    private Vibrator vibrator;

    private ContentDragAnimator bottomSheetAnimator;

    private boolean isCreatingOrder;
    /**
     * Marker type waiting to be shown while chat or a suggestion blocks map changes.
     */
    private MarkersDisplayType markersDisplayType;
    private boolean initialRestoreDone;
    /**
     * Zoom that onBackRequested restores.
     */
    private float mapZoom;
    private boolean isAddressSelecting;
    private boolean isAfterExpand;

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
            // The map returns to the zoom kept in mapZoom, and the order location is cleared at
            // the end of this method.
            mapView.setZoom(mapZoom);
        }
        bottomContainer2.setBackgroundColor(androidx.core.a.a.d(this, R.color.white));
        overlayView.setVisibility(View.VISIBLE);
        if (chatView != null) {
            // The chat is reattached to the bottom container only if it still exists, and then the
            // finish view is hidden.
            attachChatView(bottomContainer2, chatView);
            finishOrderView.setDisplayState(OrderAccelerationsView.DisplayState.HIDDEN);
        }
        OrderManager.getInstance().setOrderLocation(null);
    }

    @Override
    public void onAddressesShown() {
        animateToCrewSelection(buildAnimationParams(null), this::hideBottomContainer);

    }

    public void setAdjustResizeInput() {
        Window inputWindow = getWindow();
        if (inputWindow != null) {
            inputWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    public void showDepartureAddressMarkers() {
        if (mapView != null) {
            // While chat is visible or a suggestion is pending, the map is left as is and the
            // wanted type is only stored in markersDisplayType. chatView must be non-null whenever
            // mapView is.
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

    @Override
    public void onUpdate() {
        isOrderCreated = true;
        setWhiteBackground();
        hideTopViews();
        bottomSheetAnimator.attachContentView(sheetContainer);
        orderContentView.hideDetailForCrewSelection();
        orderContentView.hideSwipeAndCrewInfo();
        // Sheet taller than three quarters of the screen snaps to the top
        bottomSheetAnimator.setState(sheetContainer.getHeight() > (int) (ScreenUtils.getScreenHeight() * 0.75) ? ContentDragAnimator.PanelState.TOP : ContentDragAnimator.PanelState.BOTTOM);
    }

    @Override
    public void setCrewSelectionMode(boolean appearWithAnimation) {
        animateToSelection(buildAnimationParams(null), () -> hideOrderDetails(appearWithAnimation));
    }

    public void requestOrderCreation() {
        disableActionButton();
        // The action button is disabled first. Success goes to onCrewAvailabilityRequestDone and
        // errors to onCreateOrderError.
        disposables.b(requestGpayTransaction().l(transaction -> OrderManager.getInstance().createOrderAsync().z(g.c.e0.a.b()))
                .e(500, TimeUnit.MILLISECONDS)
                .r(io.reactivex.android.b.a.a())
                .z(g.c.e0.a.b())
                .h(this::handleCreateResponse)
                .r(io.reactivex.android.b.a.a())
                .l(this::prepareOrderCreation)
                .z(g.c.e0.a.b())
                .r(io.reactivex.android.b.a.a())
                .x(this::onCrewAvailabilityRequestDone, this::onCreateOrderError));
    }

    public void finishOrderAndExit() {
        OrderManager.restoreDraftStops();
        storeCurrentOrderId();
        AppConfig.getInstance().reset();
        // Only the two creating modes and the restoring mode finish the screen. The listener
        // notification and the auto search reset run in every mode.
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
        // Only an OK result with request code 422 reaches handleResult. Other codes and cancelled
        // results go only to the superclass.
        if (returnCode == RESULT_OK && requestCode == 422) {
            handleResult(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled by the first visible layer in this order: acceleration sheet, secondary
        // panel, finish view, chat, active edit, detail mode, and only then leaving the screen.
        // Reordering the branches changes which layer a press closes.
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
        } else if (orderContentView.isAnyEditActive()) {
            orderContentView.onEditComplete();
        } else if (orderContentView.isDetailMode()) {
            if (order != null && order.getCrew() != null) {
                animateToStatus(buildAnimationParams(null), null);
            } else {
                hideOrderPanel(null);
            }
        } else {
            if (order != null) {
                // The destroy action is set before super.onBackPressed() so the base activity runs
                // it for an existing order. Without an order, draft stops are restored and the
                // screen closes directly.
                backPressedAction = orderManager::destroyInstance;
                super.onBackPressed();
            } else {
                OrderManager.restoreDraftStops();
                finish();
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMode(MenuActivity.MainMode.SELECT_CREW_ACTIVITY);

        // Must run before the null check below, which decides between the launch dialog and the
        // full screen setup.
        determineOrderMode();
        setupMenu(R.layout.activity_select_crew);

        initViews();
        initAnimators();

        initTimer();
        subscribeOrderInfo();
        subscribeToOrderState();

        // With no mode, only the launch type dialog is shown and the map, chat and panels are
        // never created. onResume skips panel restore in the same case.
        if (activityMode == null) {
            hideAllPanels();
            showLaunchTypeDialog();
        } else {
            createSearchView();
            createChatView();
            createSpecialStateView();
            createCrewInfoView();
            setupOrdersButton();
            setupMap();
            resetAddressTypeToDeparture();
            schedulePinGeocode();
            checkPendingNotification();
            showReferralWarning();
            resetPinView();
            setupLocationButton();
            setupOrderState();
            setDetailTouchListener();
            setRootTouchListener();
            setTouchOverlayListener();
            initSystemServices();
        }
    }

    @Override
    protected void onDestroy() {
        // Subscriptions are handed to disposables.e() before the views are released below. Views
        // are set to null so the null checks in the map and chat methods skip them afterwards.
        disposables.e();
        cancelPrimaryDelayedTask();
        cancelSecondaryDelayedTask();
        if (orderContentView != null) {
            orderContentView.releaseViews();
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
        com.bumptech.glide.b.d(this).c();
        releaseResources();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        com.bumptech.glide.b.d(this).c();
        System.gc();
        super.onLowMemory();
    }

    @Override
    protected void onNewIntent(Intent data) {
        super.onNewIntent(data);
        // A canceling order recreates the screen. The referral warning and chat check still run on
        // this instance.
        if (OrderManager.getInstance().isCanceling()) {
            recreate();
        }
        showReferralWarning();
        checkChatVisibility();
    }

    @Override
    protected void onPause() {
        refreshMapMarkers();
        hideMap();
        disposeTimerSubscription();
        // Set before super.onPause(), and cleared in onResume only after the panels are restored.
        isPausedState = true;
        // Keeps the soft keyboard hidden when this window next gets focus.
        setAdjustResizeInput();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (activityMode != null) {
            showOrderPanel2();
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

    public void loadOrderStatus() {
        isCreatingOrder = true;
        // Clearing the flag lets the next showAvailableCrewsList rebuild the crew list from
        // scratch.
        isCrewListRequested = false;
        disposables.b(OrderManager.getInstance().checkPaymentOptions().z(g.c.e0.a.b())
                .r(io.reactivex.android.b.a.a())
                .e(2000, TimeUnit.MILLISECONDS)
                .x(this::onCrewAvailabilityResult, this::onOrderStatusError));
    }

    public void enableActionButton() {
        actionButtonContainer.setEnabled(true);
        updateCrewCounter();
    }

    @Override
    public void onAccelerateRequested2() {
        if (accelerationDetector == null) {
            return;
        }
        if (isNumericAcceleration()) {
            // Heights are captured before the animation starts. The main container height is only
            // taken outside edit and detail modes, so in those modes the earlier value stays.
            bottomContainerHeight = bottomContainer2.getHeight();
            if (!orderContentView.isInEditMode() && !orderContentView.isDetailMode()) {
                mainContainerHeight = sheetContainer.getHeight();
            }
            if (accelerationDetector.isNumericAcceleration()) {
                animateToExpandedOrder(buildAnimationParams(null), this::expandOrderContent2);
            } else {
                animateAccelerateExpand(buildAnimationParams(null), this::expandOrderSheet);
            }
        }
    }

    public void sendOrderRequest() {
        // Marks creation in progress and disables the button before the request. The success
        // consumer is empty, so the result is used only inside the chain steps.
        isCreatingOrder = true;
        disableActionButton();
        disposables.b(requestGpayTransaction().l(transaction -> OrderManager.getInstance().createOrderAsync().z(g.c.e0.a.b()))
                .e(500, TimeUnit.MILLISECONDS)
                .r(io.reactivex.android.b.a.a())
                .h(this::handleOrderCreationResult)
                .z(g.c.e0.a.b())
                .l(this::buildOrderRequest)
                .r(io.reactivex.android.b.a.a())
                .x(sendResponse -> {

                }, this::onSendOrderError));
    }

    public void disableActionButton() {
        actionButtonContainer.setEnabled(false);
    }

    @Override
    public void onResumeCrewSearch() {
        startCrewSearch();
    }

    @Override
    public void setCrewListEnabled(boolean isEnabled) {
        this.isSwipeEnabled = isEnabled;
    }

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

        // Goes back to crew selection when the secondary panel is open but search is no longer
        // available.
        if (secondaryPanel != null
                && secondaryPanel.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE
                && !OrderManager.getInstance().isSearchAvailable()) {
            setCrewSelectionMode(false);
        }
        final Order order = OrderManager.getInstance().getCurrentOrder();
        final Crew crew = order != null ? order.getCrew() : null;
        // With an assigned crew, the content switches to the created-order update stage.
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
        // The crew is cleared and MainActivity reopened only for RESTORING_EXISTING_ORDER. Every
        // mode finishes, and activityMode must be non-null.
        if (!activityMode.equals(OrderMode.CREATING_NEW_ORDER) && activityMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            OrderManager.getInstance().setOrderCrew(null);
            MainActivity.start(this);
        }
        finish();
    }


    public void showKey(View view) {
        showSoftKeyboard(view);
    }

    @Override
    public void onMapMoved() {
        pinView.setGeocodeInProgress(false);
        actionButton.setEnabled(true);
        // The pin is shown again only if hidden, and preliminary info is loaded once it appears.
        if (pinView.isPinHidden()) {
            pinView.showPin(this::showPreliminaryInfo);
        }
    }

    public void exitToMainScreen() {
        notifyPrimaryHistoryListener();
        // Unlike the other exit paths, this always clears the crew and reopens MainActivity,
        // whatever the mode.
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
        // Same mode rule as cancelOrderAndExit2. The analytics event and the draft stop restore
        // run before finish in every mode.
        if (!activityMode.equals(OrderMode.CREATING_NEW_ORDER) && activityMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            OrderManager.getInstance().setOrderCrew(null);
            MainActivity.start(this);
        }
        finish();
        isAutoSearchActive = false;
    }

    public void enableGeocodeFromCurrentPosition() {
        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(true);
        }
        // Location is requested even when there is no map view.
        requestLocation(location -> updateMapCenter(location), true);
    }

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
            // Bottom padding follows the content height only while no interaction is in progress.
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

    @Override
    public void onLocationRequested() {
        // In driver location mode, the driver marker is shown. Otherwise the button stays disabled
        // until the device location arrives.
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

    public void openFinishOrder2() {
        disposePrelimSubscription();
        if (orderContentView != null) {
            orderContentView.setOrderState(null);
        }
        notifyPrimaryHistoryListener();
        FinishOrderActivity.start(this);
        finish();
    }

    @Override
    public void onCrewSelected(Crew crew) {
        OrderManager.getInstance().setOrderCrew(crew);
        if (mapView != null) {
            mapView.fillContainer();
        }
    }

    /**
     * Метод открытия редактора
     */
    @Override
    public void openEditor(AddressSelectionType addressType, OrderModel currentOrderWorkCopy, Runnable onCompletion) {
        if (mapView != null) {
            // The current marker type is kept in markersDisplayType before the map switches to
            // ORDER_EDIT.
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
        bottomSheetAnimator.animateSlideOut(buildAnimationParams(null), createRunnableAction(onCompletion));
    }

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

    public void showAvailableCrewsList() {
        // Does nothing unless the last state is CREW_UNAVAILABLE. currentState must be set before
        // this is called, because equals is called on it.
        if (!currentState.equals(OrderStatus.CREW_UNAVAILABLE)) { return; }
        if (orderContentView != null) {
            orderContentView.setOrderState(OrderProcessStage.SELECTING_AVAILABLE_CREW);
            orderContentView.prepareCrewSelection();
            // The one-time list setup runs only once until loadOrderStatus or
            // showDepartureAddressMap clears the flag. Later calls only refresh the content and
            // the map.
            if (!isCrewListRequested) {
                isCrewListRequested = true;
                isCreatingOrder = false;
                orderContentView.markCrewEditPending();
                orderContentView.setCurrentTabsState(CrewSortOrder.NEAREST);
                CrewRepository.getInstance().setBusy(false);
                orderContentView.setListItemSelected(false);

                setCrewListEnabled(true);
                if (crewListView != null) {
                    attachContainerView(R.id.select_crew_activity_bottom_container, crewListView);
                }
                final List<Crew> availableCrews = CrewRepository.getInstance().getAvailableCrews();
                // A null or empty list opens the crew list with no follow-up action. Otherwise the
                // chat setting picks between the expanded map and the text info.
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

    public void animateViewScale(View view, boolean isAppear) {
        // Scales to 1 to appear or to 0 to vanish, over 250 ms.
        view.animate().scaleX(isAppear ? 1f : 0f).scaleY(isAppear ? 1f : 0f).setDuration(250);
    }

    public void updateCancelState(OrderStatus orderStatus) {
        if (secondaryPanel != null && OrderManager.getInstance().isActiveOrderState()) {
            secondaryPanel.setCancelState(orderStatus);
            // Heights are taken just before the cancel animation. This runs only when the panel
            // exists and the order is in an active state.
            bottomContainerHeight = bottomContainer2.getHeight();
            mainContainerHeight = sheetContainer.getHeight();
            animateCancelState(buildAnimationParams(null), this::expandOrderContent3);
        }
    }

    @Keep
    private enum CrewsChoice { AVAILABLE, UNAVAILABLE, UNKNOWN }

}
