package ru.zenrenix.taxophone.view.activities;

import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import g.c.w.b;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.lang.ref.WeakReference;
import java.util.List;

import ru.zenrenix.taxophone.domain.analytics.Analytics;
import ru.zenrenix.taxophone.domain.config.AppConfig;
import ru.zenrenix.taxophone.crews.cache.CrewRepository;
import ru.zenrenix.taxophone.domain.navigation.NavigationSettings;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.domain.requests.RequestsManager;
import ru.zenrenix.taxophone.fragments.dialogs.CancelOrderDialog;
import ru.zenrenix.taxophone.fragments.dialogs.CardAuthDialog;
import ru.zenrenix.taxophone.fragments.dialogs.ConfirmDialog;
import ru.zenrenix.taxophone.fragments.dialogs.ConfirmOrderDialog;
import ru.zenrenix.taxophone.fragments.dialogs.DialogView;
import ru.zenrenix.taxophone.fragments.dialogs.LaunchTypeDialog;
import ru.zenrenix.taxophone.fragments.dialogs.RoadEventDialog;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.utils.animation_utils.ContentDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.DragState;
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
import ru.zenrenix.taxophone.view.view.mapmodel.MapGeoPosition;
import ru.zenrenix.taxophone.view.view.mapmodel.MapMarkerDescriptor;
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

public class SelectCrewActivity extends OrderCheckActivity
    implements CrewListView.CrewListListener,
    OrderContentView.OrderContentListener,
    BaseMapView.MapListener,
    MapViewTouchableLayer.MapTouchListener,
    OrderControlView.OrderControlListener,
    OrderAccelerationsView.AccelerationCompletedListener,
    SecondaryPanelView.PanelCallback,
    SecondaryPanelView.PanelListener,
    CardAuthDialog.CardAuthListener,
    LaunchTypeDialog.LaunchTypeListener,
    RoadEventDialog.RoadEventListener,
    DialogView.DialogViewListener,
    CancelOrderDialog.CancelListener,
    ConfirmOrderDialog.ConfirmListener,
    ChatView.ChatViewListener,
    MapChatView.MapChatListener,
    SpecialTransportListener
{
    /**
     * Static, so the value is shared by every instance of this activity.
     */
    private static boolean drawerUnlocked;
    /**
     * Held weakly, so this static field does not keep the history callback or its owner alive.
     */
    private static WeakReference<OrdersHistoryActivity.Callback> ordersHistoryListenerRef;
    private PinView pinView;
    private View centerMarkerView;
    private TabLayout tabLayout;
    private ViewGroup contentRootLayout;
    private boolean isOrderCreated;
    private OrderMode activityMode;
    private ViewGroup.LayoutParams defaultContainerLayoutParams;
    private boolean detailsInitialized;
    private int bottomContainerHeight;
    private int mainContainerHeight;
    private b interactionDisposable;
    private b pollDisposable;
    private b pollingSubscription;
    private boolean isAutoSearchActive;
    private int lastPanelHeight;
    private boolean isCrewAssigned;
    private boolean isCrewSelectionShown;
    private OrderStatus currentState;
    private OrderStatus previousState;
    private ConfirmDialog holdConfirmDialog;
    /**
     * Marker mode waiting to be applied once the chat is hidden and the sheet stops animating.
     */
    private MarkersDisplayType markersDisplayType;
    private boolean isAddressSelecting;
    private boolean isCrewSelected;
    private Runnable delayRunnable;
    private ViewGroup bottomContainer;
    private Handler delayHandler;
    private InterceptableFrameLayout sheetContainer;
    private Runnable pendingAction;
    private ViewGroup contentContainer;
    private boolean isMapTouching;
    private OrderContentView orderContentView;
    private boolean isSwipeEnabled;
    private CrewListView crewListView;
    private OrderControlView orderControlView;
    private boolean isCrewListRequested;
    private OrderAccelerationsView accelerationDetector;
    private SecondaryPanelView secondaryPanel;
    private String currentOrderState;
    private ChatView chatView;
    private MapChatView finishOrderView;
    private TouchGestureDetector.Listener interceptListener;
    private BaseMapView mapView;
    private MapViewTouchableLayer mapTouchLayer;
    private boolean isChatShown;
    private View overlayView;
    private ContentDragAnimator bottomSheetAnimator;
    private View actionButtonContainer;
    private Button actionButton;
    /**
     * Subscriptions for order requests; chat sends go into chatDisposables.
     */
    private final g.c.w.a disposables = new g.c.w.a();
    private final g.c.w.a chatDisposables = new g.c.w.a();
    private boolean isBackPressEnabled = true;
    private boolean isChatAnimating = false;
    private boolean isMapLocked = false;

    @Override
    public void onCancelOrderConfirmed()
    {
        notifyPrimaryHistoryListener();
        boolean ready = PaymentManager.getInstance().isReady();
        AppConfig.getInstance().clearState();
        storeCurrentOrderId();
        // The payment ready flag is read before clearState() and written back afterwards, so this
        // cancel keeps it unchanged whatever happens in between.
        if (activityMode.equals(OrderMode.RESTORING_EXISTING_ORDER))
        {
            OrderManager.getInstance().setOrderCrew(null);
            MainActivity.start(this);
        }
        PaymentManager.getInstance().setReady(ready);
        finish();
    }

    @Override
    public void onOrderInfoChanged()
    {
        updateOrderState();
        updateControls();
    }

    // Offers to create a road event at the long-pressed map point
    @Override
    public void onMapLongPress(MotionEvent event)
    {
        if (NavigationSettings.getInstance().isRoadEventCreationEnabled())
        {
            MapGeoPosition position = mapView.getGeoPosition(event.getX(), event.getY());
            RoadEventDialog dialog = new RoadEventDialog();
            dialog.setListener(this);
            dialog.setPosition(position);
            dialog.show(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
        }
    }

    @Override
    public void setNavigationEnabled(boolean visible)
    {
        tabLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void updateLayoutSizes()
    {
        if (chatView != null)
        {
            // Heights are captured before the chat is shown, so they describe the layout without
            // it.
            bottomContainerHeight = contentContainer.getHeight();
            mainContainerHeight = sheetContainer.getHeight();
            // With the drawer unlocked the content is already laid out, so only the height is
            // updated; otherwise the content expands first and the chat opens when that animation
            // ends.
            if (drawerUnlocked)
            {
                updateOrderLayoutHeight();
                showChat();
            }
            else
            {
                expandContentAnimated(buildAnimationParams(null), () -> showChat());
            }
        }
    }

    @Override
    public void onEmptyUpdate() {}

    @Override
    public boolean handleOrderError(Throwable throwable)
    {
        return handleRequestError(throwable);
    }

    public void openOrdersHistory(OrdersHistoryActivity.Callback callback)
    {
        hideContentAnimated(buildAnimationParams(null), () -> showOrdersHistory(callback));
    }

    @Override
    public void closeChat()
    {
        if (!orderContentView.isOverlayDisabled())
        {
            overlayView.setVisibility(View.VISIBLE);
        }
        // Restores the layout params saved in defaultContainerLayoutParams, undoing any size set
        // while the chat was open.
        contentContainer.setLayoutParams(defaultContainerLayoutParams);
        contentContainer.requestLayout();
        chatView.setDisplayState(OrderAccelerationsView.DisplayState.HIDDEN);
        showContentAnimated(buildAnimationParams(null), () -> restoreContent());
        // Message count and chat icon are refreshed only for an assigned order.
        if (OrderManager.getInstance().isOrderAssigned())
        {
            updateMessageCount(true);
            updateChatIcon(true);
        }
    }

    @Override
    public void onAccelerated()
    {
        OrderManager orderManager = OrderManager.getInstance();
        // This groups as (changes in ALL and canUpdate) or isOrderModified(), so a modified order
        // is sent even when canUpdate() is false.
        if (orderManager.hasChanges(OrderModel.OrderField.ALL) && orderManager.canUpdate() || isOrderModified())
        {
            // Read before any state is reset or the request is sent, so the result handler sees
            // whether addresses had changed at send time.
            boolean addressesChanged = orderManager.hasChanges(OrderModel.OrderField.ADDRESSES);
            orderContentView.setLoading(true);
            orderContentView.setOrderUpdatedNow(true);
            // Polling stays stopped while the update request is pending.
            disposePollingSubscription();
            if (isOrderModified())
            {
                resetPreliminaryState();
            }
            b disposable = orderManager.requestOrderUpdate()
                .z(g.c.e0.a.b())
                .r(AndroidSchedulers.mainThread())
                .x(result -> onPreliminaryReceived(addressesChanged, orderManager, result),
                    error -> onPreliminaryError(error));
            disposables.b(disposable);
        }
    }

    @Override
    public void setEditMode(boolean active, Runnable callback)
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

        // Leaving edit mode refreshes the map and sends any pending order changes through
        // onAccelerated().
        if (!active)
        {
            BaseMapView mapView = this.mapView;
            if (mapView != null)
            {
                mapView.refresh();
            }
            onAccelerated();
        }
    }

    @Override
    public void onGeocodeStart()
    {
        actionButton.setEnabled(false);
    }

    @Override
    public void dispatchUserTouch(MotionEvent motionEvent)
    {
        contentRootLayout.dispatchTouchEvent(motionEvent);

        // Only DOWN and UP change state here; every other action, such as MOVE, is only forwarded
        // to the content root.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
        {
            isMapTouching = true;

            if (finishOrderView != null && chatView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE)
            {
                finishOrderView.setFinishButtonEnabled(false);
            }
            b disposable = interactionDisposable;
            // A pending interaction subscription is disposed on every touch-down, and only if it
            // is not already disposed.
            if (disposable != null && !disposable.h())
            {
                interactionDisposable.k();
            }

            this.mapView.setUserInteracted(true);

            OrderContentView contentView = this.orderContentView;
            if (contentView != null && contentView.isAddressEditing())
            {
                BaseMapView mapView = this.mapView;
                if (mapView != null)
                {
                    mapView.setCanGeocodeFromMapPosition(true);
                    PinView pin = pinView;
                    // The pin is raised once per gesture; a pin that is already raised is left
                    // alone, so the geocode flag is not set twice.
                    if (pin != null && !pin.isRaised())
                    {
                        pinView.setGeocodeInProgress(true);
                        pinView.raise(true);
                    }
                }
            }
        }
        else if (motionEvent.getAction() == MotionEvent.ACTION_UP)
        {
            isMapTouching = false;
            // Releasing the map restarts the order timer.
            startOrderTimer();
        }
    }

    @Override
    public void onRequirementsUpdated(OrderModel orderRequirements)
    {
        OrderManager orderManager = OrderManager.getInstance();
        // Cost is requested only for an editable order; a null content view skips the loading
        // indicator but still sends the request.
        if (orderManager.isEditable())
        {
            OrderContentView contentView = this.orderContentView;
            if (contentView != null)
            {
                contentView.setCostLoading(true);
            }
            b disposable = orderManager.requestPreliminaryCost(orderRequirements)
                .z(g.c.e0.a.b())
                .r(AndroidSchedulers.mainThread())
                .x(info -> applyPreliminaryInfo(info),
                    error -> handlePreliminaryError(error));
            disposables.b(disposable);
        }
    }

    @Override
    public void onAccelerationUnavailable() {}

    @Override
    public void onHide()
    {
        // The flag is cleared first, so this setup runs once per created order; back press is
        // disabled on every call.
        if (isOrderCreated)
        {
            isOrderCreated = false;
            orderContentView.resetScroll();
            if (orderContentView.hasOrder())
            {
                if (orderContentView.isSelecting())
                {
                    orderContentView.setAnimatingContainerState(BottomSheetState.SELECTION);
                    orderContentView.showSelection();
                }
                else
                {
                    orderContentView.setAnimatingContainerState(BottomSheetState.STATUS);
                    orderContentView.showStatus();
                }
            }
            else
            {
                orderContentView.setAnimatingContainerState(BottomSheetState.COLLAPSED);
                orderContentView.collapse();
            }
            orderContentView.updateHeader();
            orderContentView.refresh();
            // A height of zero or less leaves the sheet height unchanged.
            int newHeight = setupPin();
            if (newHeight > 0)
            {
                ViewAnimUtils.setFixedHeight(sheetContainer, newHeight);
            }
            View overlayBackground = buildAnimationParams(null).overlay;
            if (overlayBackground != null)
            {
                overlayBackground.animate().alpha(1f).setDuration(150L).start();
            }

            // If an acceleration or secondary panel is open, the content is put back into the
            // sheet at its saved height before both panels are hidden.
            if (accelerationDetector.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE ||
                secondaryPanel.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE)
            {
                ViewAnimUtils.setFixedHeight(contentContainer, bottomContainerHeight);
                contentContainer.setVisibility(View.VISIBLE);
                orderContentView.setVisibility(View.VISIBLE);

                addChildView(sheetContainer, orderContentView);

                accelerationDetector.setDisplayState(OrderAccelerationsView.DisplayState.HIDDEN);
                secondaryPanel.setDisplayState(OrderAccelerationsView.DisplayState.HIDDEN);
            }

            crewListView.setCrewsAvailable(hasCrewWithData());
            isChatAnimating = false;

            overlayView.animate()
                .alpha(0f)
                .setDuration(150L)
                .withEndAction(() -> onOverlayHidden())
                .start();

            actionButton.setVisibility(View.GONE);

            orderControlView.showDefaultButtons();

            tabLayout.setVisibility(View.GONE);
            // A hidden bottom container comes back with a height equal to the default corner
            // radius.
            if (bottomContainer.getVisibility() == View.GONE)
            {
                int defaultCornerRadius = (int) getResources()
                    .getDimension(ru.zenrenix.taxophone.R.dimen.main_screen_default_corner_radius);
                ViewAnimUtils.setFixedHeight(bottomContainer, defaultCornerRadius);
                bottomContainer.setAlpha(1f);
                bottomContainer.setVisibility(View.VISIBLE);
            }
            if (contentContainer.getVisibility() == View.GONE)
            {
                showContentContainer();
            }
        }
        isBackPressEnabled = false;
    }

    @Override
    public void onDetailRestored()
    {
        sheetContainer.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        orderContentView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
    }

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

    @Override
    public void setSheetExpanded(boolean expanded, boolean isInternal)
    {
        isChatAnimating = expanded;
        isMapLocked = isInternal;

        // The sheet intercepts touches while it is expanded or the map is locked internally.
        sheetContainer.setInterceptable(isInternal || expanded);
    }

    @Override
    public void onPanelClosed() {}

    @Override
    protected void onInternetRestored()
    {
        // Status recovery runs 2000 ms later, while the no-internet view is hidden at once.
        new Handler().postDelayed(() -> recoverOrderStatus(), 2000L);
        hideNoInternet();
        ChatView chat = chatView;
        if (chat != null)
        {
            chat.setInternetAvailable(true);
            chatView.reloadMessages();
        }
    }

    @Override
    public void onFirstStatusShown()
    {
        if (orderControlView != null)
        {
            boolean secondaryPanelVisible = secondaryPanel.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE;
            boolean chatViewVisible = chatView.getDisplayState() == OrderAccelerationsView.DisplayState.VISIBLE;
            // The control view goes into the bottom container only when neither panel nor chat is
            // visible and the drawer is locked.
            if (!secondaryPanelVisible && !chatViewVisible && !drawerUnlocked)
            {
                attachToContainer(ru.zenrenix.taxophone.R.id.select_crew_activity_bottom_container, orderControlView);
            }
        }

        Order order = OrderManager.getInstance().getCurrentOrder();
        Crew orderedCrew = order != null ? order.getCrew() : null;
        // Only an order that already has a crew is moved to the updating state.
        if (orderedCrew != null)
        {
            OrderContentView contentView = this.orderContentView;
            if (contentView != null)
            {
                contentView.setOrderState(OrderProcessStage.UPDATING_CREATED_ORDER_STATE);
                this.orderContentView.refresh();
            }
        }
    }

    @Override
    public void onCancelOrderClick()
    {
        // When cancelling is not allowed, the content is hidden and auto search starts.
        if (OrderManager.getInstance().canCancel())
        {
            orderContentView.prepareCancel();
            showCancelDialog();
        }
        else
        {
            hideOrderContent();
        }
    }

    @Override
    public void onOrderRejected()
    {
        // Draft stops are restored before clearState(), the same order used in onOrderCleared().
        OrderManager.restoreDraftStops();
        AppConfig.getInstance().clearState();
        notifyPrimaryHistoryListener();
        // Only the creating and restoring modes leave the screen; in any other mode this returns
        // after clearing state, and the activity stays open.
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

    @Override
    public void onCancelled()
    {
        notifyPrimaryHistoryListener();
        AppConfig.getInstance().clearState();

        // Modes other than these three clear state but keep the activity open; isAutoSearchActive
        // is reset in every case.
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

    @Override
    public void onClientInside()
    {
        // The state key is taken before the request is sent, so it reflects the order as it was
        // when the action began.
        currentOrderState = buildOrderStateKey();
        b disposable = OrderManager.getInstance().sendClientInside()
            .B(g.c.e0.a.b())
            .d(g.c.b.h(() -> createRefreshCompletable()))
            .s(AndroidSchedulers.mainThread())
            .B(g.c.e0.a.b())
            .z(() -> onClientInsideComplete(),
                throwable -> onClientInsideError(throwable));
        disposables.b(disposable);
    }

    @Override
    public void hideOrderContent()
    {
        // When the sheet is expanded or in selection, it is hidden first and auto search starts
        // from the completion callback; otherwise auto search starts at once.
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

    @Override
    public void confirmCancelOrder(OrderControlView.SimpleCallback callback, OrderControlView.ErrorListener errorListener)
    {
        b disposable = RequestsManager.getInstance().confirmCancel()
            .B(g.c.e0.a.b())
            .s(AndroidSchedulers.mainThread())
            .z(() -> {
                    // Both callbacks may be null; a null one is skipped.
                    if (callback != null)
                    {
                        callback.onSuccess();
                    }
                },
                throwable -> {
                    if (errorListener != null)
                    {
                        errorListener.onError(throwable);
                    }
                });
        disposables.b(disposable);
    }

    @Override
    public void simulateTouchTap(MotionEvent motionEvent)
    {
        // The caller's event object is changed in place and is left with ACTION_UP after the call.
        motionEvent.setAction(MotionEvent.ACTION_DOWN);
        forwardTouchEvent(motionEvent);
        motionEvent.setAction(MotionEvent.ACTION_UP);
        forwardTouchEvent(motionEvent);
    }

    @Override
    public void onEditShown()
    {
        Window window = getWindow();
        // The window may be null here; the soft input mode is then left unchanged.
        if (window == null)
        {
            return;
        }
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void setFooterVisible(boolean visible)
    {
        if (orderControlView != null)
        {
            // The divider is fully hidden while the accept button is shown and drawn at half
            // opacity with the default buttons.
            if (visible)
            {
                orderControlView.showAcceptButton();
                orderControlView.topDivider.setAlpha(0f);
            }
            else
            {
                orderControlView.showDefaultButtons();
                orderControlView.topDivider.setAlpha(0.5f);
            }
        }
    }

    public void setWhiteBackground()
    {
        sheetContainer.setBackgroundColor(ContextCompat.getColor(this, ru.zenrenix.taxophone.R.color.white));
        orderContentView.setBackgroundColor(ContextCompat.getColor(this, ru.zenrenix.taxophone.R.color.white));
    }

    @Override
    public void onMapIdle()
    {
        // Map display resumes 100 ms after the camera goes idle.
        new Handler().postDelayed(() -> resumeMapDisplay(), 100L);
    }

    public void showAutoSearchOrder()
    {
        CrewRepository crewRepository = CrewRepository.getInstance();
        if (this.mapView != null)
        {
            if (chatView.getDisplayState() == OrderAccelerationsView.DisplayState.HIDDEN &&
                !orderContentView.isAnimating())
            {
                this.mapView.setMarkersDisplayingType(MarkersDisplayType.RIPPLE_ANIMATION);
                mapTouchLayer.setMapUserInteractionEnabled(false);
                mapTouchLayer.setLongPressable(false);

                // Map bottom padding follows the content height only while there is no user
                // interaction.
                if (isInteractionIdle())
                {
                    mapView.setBottomPadding(getContentHeight());
                }

                mapView.refresh();
            }
            else
            {
                // While the chat is visible or the sheet is animating, the marker mode is stored
                // and not applied, so the map keeps its current markers for now.
                markersDisplayType = MarkersDisplayType.RIPPLE_ANIMATION;
            }
        }

        if (orderContentView != null)
        {
            orderContentView.setOrderState(OrderProcessStage.ORDER_AUTO_SEARCH);
            orderContentView.refresh();
        }

        if (orderContentView != null &&
            orderContentView.getAnimatingState() != BottomSheetState.COLLAPSED &&
            !orderContentView.isDragging() &&
            !orderContentView.isSettling() &&
            accelerationDetector.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE &&
            secondaryPanel.getDisplayState() != OrderAccelerationsView.DisplayState.VISIBLE &&
            (!crewRepository.isSearchFinished() || !crewRepository.hasCrews()))
        {
            collapseOrderContent();
        }
    }

    @Override
    public void runWhenCollapsed(Runnable action)
    {
        BaseMapView mapView = this.mapView;
        if (mapView != null)
        {
            // The camera is stopped and geocoding from both sources is turned off before the sheet
            // collapses.
            mapView.stopCameraAnimation();
            this.mapView.setCanGeocodeFromCurrentPosition(false);
            this.mapView.setCanGeocodeFromMapPosition(false);
        }
        ViewAnimationHelper.setVisibleAnimated(pinView, false, null);
        ViewAnimationHelper.setVisibleAnimated(centerMarkerView, false, null);
        bottomSheetAnimator.animateCollapse(buildAnimationParams(null), createCrewAction(action));
    }

    public void onOrderCleared()
    {
        storeCurrentOrderId();
        Analytics.getInstance().trackOrderCleared();
        OrderManager.restoreDraftStops();
        AppConfig.getInstance().clearState();
        // Unlike a confirmed cancel, clearing always leaves payment marked ready, whatever it was
        // before.
        PaymentManager.getInstance().setReady(true);
        if (activityMode.equals(OrderMode.CREATING_NEW_ORDER))
        {
            finish();
        }
        else if (activityMode.equals(OrderMode.RESTORING_EXISTING_ORDER))
        {
            OrderManager.getInstance().setOrderCrew(null);
            // In this method the history listener is notified only when restoring an existing
            // order.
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

    @Override
    public void submitOrder(OrderControlView.SimpleCallback callback, OrderControlView.ErrorListener errorListener)
    {
        // The state key is taken before submitting, in the same way as in onClientInside().
        currentOrderState = buildOrderStateKey();
        b disposable = OrderManager.getInstance().submitOrder()
            .B(g.c.e0.a.b())
            .d(g.c.b.h(() -> createRefreshCompletable()))
            .s(AndroidSchedulers.mainThread())
            .B(g.c.e0.a.b())
            .z(() -> onOrderActionComplete(callback),
                throwable -> onOrderActionError(errorListener, throwable));
        disposables.b(disposable);
    }

    @Override
    public void onCrewMarkerSelected(MapMarkerDescriptor descriptor)
    {
        List<Crew> crewList = CrewRepository.getInstance().getAvailableCrews();
        // A null or empty crew list, or a null descriptor, skips crew selection and leaves the
        // current crew as it is.
        if (crewList != null && !crewList.isEmpty() && descriptor != null)
        {
            Integer markerId = descriptor.getMarkerId();
            // Marker ids of zero or below are never matched against crews.
            if (markerId != null && descriptor.getMarkerId().intValue() > 0)
            {
                // The loop does not stop at the first match; every crew with this id goes through
                // the whole selection sequence.
                for (Crew crew : crewList)
                {
                    if (crew != null && crew.getId() == markerId.intValue())
                    {
                        orderContentView.setListItemSelected(true);
                        OrderManager.getInstance().setOrderCrew(crew);
                        crewListView.updateSelection();
                        orderContentView.updateSelectedCrew();
                        orderContentView.refresh();
                        mapView.refresh();
                        isAutoSearchActive = true;
                        collapseContent(buildAnimationParams(null), null);
                        Analytics.getInstance().trackCrewSelected();
                        showCrewSelected();
                    }
                }
            }
        }
        // This check runs whether or not a crew matched above, so one marker can both select a
        // crew and open a road event.
        if (!NavigationSettings.getInstance().getRoadEvents().isEmpty() && descriptor != null
            && descriptor.getMarkerId().intValue() == -105
            && NavigationSettings.getInstance().isRoadEventCreationEnabled())
        {
            openRoadEvent(descriptor);
        }
    }

    @Override
    public void sendChatMessage(String message)
    {
        PaymentManager paymentManager = PaymentManager.getInstance();
        // The message is dropped without notice when chat is disabled, the text is null or empty,
        // there is no current order, or the order has no desk record name.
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
                b disposable = paymentManager.sendMessage(deskName, message)
                    .z(g.c.e0.a.b())
                    .r(AndroidSchedulers.mainThread())
                    .x(result -> {},
                        error -> handlePaymentError(error));
                // Chat sends are held in chatDisposables, apart from the order subscriptions in
                // disposables.
                chatDisposables.b(disposable);
            }
        }
    }

    public void showCrewAssigned()
    {
        disposePrelimSubscription();
        if (mapView != null)
        {
            if (chatView.getDisplayState() == OrderAccelerationsView.DisplayState.HIDDEN &&
                !this.orderContentView.isAnimating())
            {
                mapView.setMarkersDisplayingType(MarkersDisplayType.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                mapTouchLayer.setMapUserInteractionEnabled(true);
                boolean roadEventsEnabled = NavigationSettings.getInstance().isRoadEventCreationEnabled();
                // Long press on the map is allowed only when road event creation is enabled.
                mapTouchLayer.setLongPressable(roadEventsEnabled);
                mapView.refresh();
            }
            else
            {
                // Deferred the same way as in showAutoSearchOrder() while the chat is shown or the
                // sheet animates.
                markersDisplayType = MarkersDisplayType.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
            }
        }
        OrderContentView contentView = this.orderContentView;
        if (contentView != null)
        {
            contentView.refresh();
            // Crew info is not shown over the selection state.
            if (this.orderContentView.getAnimatingState() != BottomSheetState.SELECTION)
            {
                this.orderContentView.showCrewInfo();
            }
        }
    }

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

    @Override
    public void setMenuTitleVisible(boolean visible)
    {
        DragState animationParams = buildAnimationParams(null);
        animationParams.titleVisible = visible;
        bottomSheetAnimator.animateTitle(animationParams, this::setWhiteBackground);
    }

    public void openFinishOrder()
    {
        // The order state is cleared and history listeners are notified before the finish screen
        // starts and this activity closes.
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

    @Override
    public void onChatOpenRequested()
    {
        // The chat opens only for an assigned order whose chat view exists.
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
}
