package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import java.util.concurrent.TimeUnit;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.core.crew.CrewTypeManager;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.fragments.dialogs.CityOfferDialog;
import ru.zenrenix.taxophone.fragments.dialogs.PhoneToDialDialog;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.utils.animation_utils.steps.StepsRunner;
import ru.zenrenix.taxophone.utils.animation_utils.transitions.PanelTransitionAnimator;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.base.CrewTypesPagerView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.TouchGestureDetector;
import ru.zenrenix.taxophone.view.view.special_transport.AddingSpecialTransportView;
import ru.zenrenix.taxophone.view.view.special_transport.DepartureView;
import ru.zenrenix.taxophone.view.view.special_transport.OrdersListView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportOptionsView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportRequestView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportTimeView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportWorkTypesView;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.mapmodel.MarkersDisplayType;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderFlowStep;

/**
 * Представление стартового экрана
 */
public class MainMenuView extends BaseViewContainerLayout implements MainMenuAddressesView.AddressesViewListener,
        MainMenuTabsView.Listener, CrewGroupSelectorView.CrewGroupSelectorListener, PaymentOptionsMenuView.PaymentOptionsMenuListener,
        MenuRequirementsTabsView.Listener, SuggestedAddressesView.SelectionListener, SpecialTransportRequestView.SpecialTransportRequestListener,
        DepartureView.DepartureListener, SpecialTransportWorkTypesView.Listener, CrewTypesPagerView.CrewPagerListener, WorkModeView.WorkModeListener,
        MenuSelectRequirementsListView.RequirementsListener, MenuSelectPreOrderView.PreOrderListener, PaymentMenuView.TabActionListener, MenuRequirementAdditionalView.Listener,
        MenuCommentView.CommentListener, MenuTrackListView.TrackListListener, PhoneToDialDialog.PhoneToDialDialogListener,
        PhoneToDialView.PhoneListener, OrdersListView.OrdersListListener, CrewDetailView.CrewDetailListener,
        SpecialTransportTimeView.Listener, SpecialTransportOptionsView.Listener, SelectCrewMenuView.SelectCrewListener, MenuBonusView.BonusListener,
        CodeInputView.CodeInputListener, MainMenuActions, MenuPreScreenView.Listener,
        MenuComboAddressesView.Listener, EntranceCommentView.EntranceCommentListener {

    public interface MainMenuListener {
        void onDataChanged(MarkersDisplayType type);

        void onDetailShown(MainMenuTabsView tabsView);

        void onDetailHidden(MainMenuTabsView tabsView);

        void onMapSearchShown();

        void onAddressChanged(AddressSelectionType type, String cityId);

        void onAddressSelected(AddressSelectionType type);

        void onAddressPicked();

        void onClear();

        void onReset();

        void onDismissed();

        void onAddressEditingDone();

        void onDetailsRequested();

        void onOrderCleared();

        void onCrewTypeChanged();

        void onArrivalSuggested();

        void onClosed();

        void onCancelled();

        void onCleared();

        void onHide();

        void onFormFilled();

        void onPanelOpened();

        void onAddressSelected();

        void onDisplayingTypeChanged(OrderFlowStep mDisplayingType);

        void onEditingStarted();

        void onEnabledChanged(boolean enabled);

        void onCrewGroupShown();

        void onHeightChanged(int height);

        void onCrewTypeSelected();

        void onLayoutReady();

        void animateButtons(View oldButton, View newButton, View floatButton, View[] views, int direction,
                            PropertyAnimator.FinishCallback finishAnimationCallback);

        void animateTabs(final View tabsContainer, View oldTabsView, View newTabsView, final View[] tabsList, int newTabsViewWidth, int oldTabsViewWidth,
                         PropertyAnimator.FinishCallback finishAnimationCallback);

        void onBottomChanged();

        void onAddingEntranceStarted();
    }

    private final g.c.w.a disposables = new g.c.w.a();
    private final g.c.f0.a<Integer> heightSubject = g.c.f0.a.i0();

    private boolean isScrollable = true;
    private boolean animationEnabled = true;
    private boolean isDragging;
    private boolean isFrameVisible;
    private boolean isTransparentBackground;
    private boolean isDefaultBackground;
    private boolean isEnabled = true;
    private boolean isDraggingEnabled;
    private boolean draggingLeft = false;
    private boolean draggingRight = false;
    private boolean addFromTrackPending;
    private boolean isCrewDetailPending;
    private boolean isAnimating;
    private boolean crewGroupDetailShown;
    private boolean moveNotified;
    private boolean isDefaultBackground2 = true;
    private boolean dragStarted;

    // Data

    private int detailViewHeight = -1;
    private int bottomViewHeight = -1;
    private int crewTypesViewHeight = -1;
    private float dragOffset;
    private float startX;

    // Gestures

    private TouchGestureDetector contentView;
    private TouchGestureDetector.GestureDirection animationCallback;

    // Layout

    private ViewGroup mainViewContainer;
    private InterceptableFrameLayout mainContainer;

    // Main group

    private CodeInputView codeInputView;
    private boolean isAddressEditing;
    private MainMenuTabsView bottomView;
    private MainMenuAddressesView crewSelectView;
    private TabLayout tabLayout;
    private MenuBonusView bonusView;
    private CrewDetailView crewDetailView;
    private CrewGroupSelectorView crewTypesView2;
    private PaymentMenuView crewTypesView;
    private MenuPreScreenView preScreenView;
    private EntranceCommentView driverOfferView;
    private MenuRequirementAdditionalView preOrderView;
    private MenuCommentView commentView;
    private MenuTrackListView trackListView;
    private PhoneToDialView phoneToDialView;
    private MenuComboAddressesView comboAddressesView;
    private SelectCrewMenuView crewView;
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private WorkModeView pagerView;

    // Special transport group

    private AddingSpecialTransportView addingSpecialTransportView;
    private SpecialTransportRequestView addressSelectView;
    private DepartureView departureView;
    private OrdersListView addressesView;
    private SpecialTransportTimeView orderView;
    private SpecialTransportWorkTypesView addressListView;
    private SpecialTransportOptionsView specialTransportOptionsView;

    // Helpers

    private TouchHandler layoutHelper;
    private MainMenuDragAnimator dragAnimator;
    private PanelTransitionAnimator animationQueueFactory;
    private StepsRunner queueAnimator;
    private MenuStateActions menuStateActions;
    private MenuTransitionActions specialTransportView;
    private ScreenActions queueActions;
    private CrewSelectActions fadeAnimator;
    private MainMenuListener listener;

    // State

    private ViewGroup bottomContainer2;
    private ViewGroup addressContainer;
    private ViewGroup bottomContainer;
    private ViewGroup topContainer;
    private OrderFlowStep lastDisplayingType;
    private OrderFlowStep savedDisplayingType;
    private OrderFlowStep displayingType;

    // Setup

    public MainMenuView(Context context) {
        super(context);
        init();
    }

    /**
     * A missing draft counts as no active order.
     */
    private boolean isOrderActive() {
        Order currentOrder = OrderManager.getInstance().getDraft();
        if (currentOrder == null) {
            return false;
        }
        return currentOrder.isActive();
    }

    /**
     * The tag holds the measured height of crewTypesView2. It is set only once, while still null,
     * and updateCrewTypesVisibility relies on that null check.
     */
    private void initCrewTypesTag() {
        if (crewTypesView2.getTag() == null) {
            setViewTag(ViewAnimUtils.measureHeight(crewTypesView2), crewTypesView2);
        }
    }

    private void onBottomViewClick(View v) {
        if (addressesView != null) {
            addressesView.onBottomButtonClick();
        }
    }

    private void resetToNothingSelected() {
        setDisplayingType(OrderFlowStep.NOTHING_SELECTED);
        setTabsAndButtonDisplayingType(OrderFlowStep.NOTHING_SELECTED);
    }

    /**
     * Expansion is allowed only for an upward gesture while the container is still below the
     * maximum screen height. Outside an ongoing drag, draggingLeft also blocks it.
     */
    private boolean isTrackListExpandable(boolean isDragging) {
        int maxHeight = calculateMainScreenHeight(getViewToShow() instanceof MenuTrackListView);
        ViewGroup.LayoutParams params = mainContainer.getLayoutParams();
        return (isDragging || !draggingLeft) && animationCallback == TouchGestureDetector.GestureDirection.UP && params.height < maxHeight;
    }

    /**
     * The current step is kept in lastDisplayingType before switching. An active order goes
     * straight to editing all addresses.
     */
    private void startSelectingDeparture() {
        lastDisplayingType = displayingType;
        boolean isActive = isOrderActive();
        setDisplayingType(isActive ? OrderFlowStep.EDITING_ALL_ADDRESS : OrderFlowStep.SELECTING_DEPARTURE_FROM_SUGGESTED);
    }

    /**
     * Only vertical gestures count as sliding. NOT_DETECTED and null do not.
     */
    private boolean isSliding() {
        return animationCallback != null && (animationCallback == TouchGestureDetector.GestureDirection.DOWN || animationCallback == TouchGestureDetector.GestureDirection.UP);
    }

    private void showMainScreenCrews() {
        showMainScreen2();
        if (listener != null) {
            listener.onDataChanged(MarkersDisplayType.MAIN_SCREEN_CREWS);
            listener.onHide();
        }
    }

    /**
     * A visible tariff takes priority and selects FAST. Otherwise coordinate tracking selects
     * FULL, and with neither the current mode is left unchanged.
     */
    private void updateWorkMode() {
        WorkModeView workModeView;
        WorkModeView.WorkMode mode;
        if (OrderManager.getInstance().isTariffVisible()) {
            workModeView = pagerView;
            mode = WorkModeView.WorkMode.FAST;
        } else {
            if (!OrderManager.getInstance().isCoordinateTracking()) {
                return;
            }
            workModeView = pagerView;
            mode = WorkModeView.WorkMode.FULL;
        }
        workModeView.setWorkMode(mode);
    }

    /**
     * Always returns true, so the container consumes every event. In special-transport steps, or
     * when the event is null, nothing is dragged and contentView is not fed.
     */
    private boolean onPreScreenTouch(View view, MotionEvent event) {
        if (!isNotSpecialTransportState() || event == null) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                isEnabled = true;

                // A press starts a drag except when the last gesture went DOWN while the
                // pre-screen is shown. MOVE and UP repeat the same check.
                if (animationCallback != TouchGestureDetector.GestureDirection.DOWN
                        || displayingType != OrderFlowStep.PRE_SCREEN) {
                    dragAnimator.handleTouch(createAnimationParams(event), this);
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // onFormFilled fires once per gesture. moveNotified is cleared on UP or CANCEL so
                // the next gesture can fire it again.
                if (listener != null && !moveNotified) {
                    moveNotified = true;
                    listener.onFormFilled();
                }

                if (isEnabled && (animationCallback != TouchGestureDetector.GestureDirection.DOWN
                        || displayingType != OrderFlowStep.PRE_SCREEN)) {

                    // Passing true lets the expand check ignore draggingLeft, since a drag is
                    // already under way here.
                    if (isTrackListExpandable(true) || isPanelCollapsible(true)) {
                        dragAnimator.handleTouch(createAnimationParams(event), this);
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                isEnabled = true;
                moveNotified = false;
                // The drag is released before the final event reaches handleTouch, so the animator
                // settles from the released state.
                dragAnimator.releaseDrag(mainContainer);

                if (animationCallback != TouchGestureDetector.GestureDirection.DOWN
                        || displayingType != OrderFlowStep.PRE_SCREEN) {
                    dragAnimator.handleTouch(createAnimationParams(event), this);
                }
                break;
            }
        }

        contentView.onTouchEvent(event);

        return true;
    }

    /**
     * Animation is turned off before the containers are rearranged. Wrap-content heights let the
     * top and bottom containers collapse once their views are removed.
     */
    private void showEditingAllAddress() {
        setDisplayingType(OrderFlowStep.EDITING_ALL_ADDRESS);
        setNeedToUseAnimation(false);

        ViewAnimUtils.setWrapContentHeight(bottomContainer2);
        ViewAnimUtils.setWrapContentHeight(topContainer);

        if (containsView(R.id.crew_types_view_container, crewTypesView2)) {
            clearContainer(R.id.crew_types_view_container);
        }

        if (containsView(R.id.bottom_view_container, bottomView)) {
            clearContainer(R.id.bottom_view_container);
        }

        dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.TOP_POSITION);

        comboAddressesView.setFocusable(true);
        fillContainer();

        if (listener != null) {
            listener.onAddressEditingDone();
            listener.onEditingStarted();
        }
    }

    /**
     * Always returns false, so the view's own touch handling still runs after this listener.
     */
    private boolean onTrackListTouch(View view, MotionEvent event) {
        if (!isNotSpecialTransportState() || event == null) {
            if (event != null) {
                dispatchTouchToChild(event);
            }
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Raw start coordinates of the gesture. They are reset to -1 on UP or CANCEL,
                // meaning no gesture in progress.
                dragOffset = event.getRawY();
                startX = event.getRawX();
                dispatchTouchToContainer(event);
                dispatchTouchToChild(event);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (!canHandleDrag()) {
                    break;
                }

                // During a vertical slide that can resize the panel, the panel moves and the child
                // gets nothing. If the panel cannot resize, the child gets the move only when
                // draggingLeft allows an upward gesture or draggingRight allows a downward one.
                if (isSliding()) {
                    if (isTrackListExpandable(false) || isPanelCollapsible(false)) {
                        // crewGroupDetailShown makes setDefaultBackground run at most once per
                        // gesture while the crew group pager is the current view.
                        if (!crewGroupDetailShown && dragAnimator.getCurrentView() instanceof CrewGroupDetailInfoPagerView) {
                            crewGroupDetailShown = true;
                            setDefaultBackground();
                        }

                        // Once isDragging is set, later moves no longer reach the container. This
                        // holds until the gesture ends.
                        if (!isDragging) {
                            dispatchTouchToContainer(event);
                        }
                        break;
                    } else if ((animationCallback != TouchGestureDetector.GestureDirection.UP || !draggingLeft)
                            && (animationCallback != TouchGestureDetector.GestureDirection.DOWN || !draggingRight)) {
                        break;
                    } else {
                        isDragging = true;
                    }
                }

                dispatchTouchToChild(event);
                dragStarted = true;
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                dispatchTouchToContainer(event);

                // The child sees the release only if it already received a drag or the gesture
                // counts as a tap. Otherwise a pressed child could react to a slide meant for the
                // panel.
                if (dragStarted || isTap(event.getRawY(), event.getRawX())) {
                    dispatchTouchToChild(event);
                }

                // All per-gesture state is cleared only after both dispatches, so the checks above
                // still see the values from this gesture.
                animationCallback = TouchGestureDetector.GestureDirection.NOT_DETECTED;
                crewGroupDetailShown = false;
                dragStarted = false;
                dragOffset = -1;
                startX = -1;
                isDragging = false;
                break;
            }
        }

        contentView.onTouchEvent(event);

        return false;
    }

    private void setViewTag(int tag, View view) {
        if (view != null) {
            view.setTag(tag);
        }
    }

    /**
     * Focus is set only while the address view is attached to a window.
     */
    private void restoreMainPosition() {
        dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.MAIN_POSITION);

        if (comboAddressesView.isAttachedToWindow()) {
            comboAddressesView.setFocusable(true);
        }

        if (listener != null) {
            listener.onAddressEditingDone();
            listener.onEditingStarted();
        }

        draggingLeft = false;
    }

    /**
     * A spec of 0 is an UNSPECIFIED measure spec, so this yields the view's natural height
     * regardless of its parent.
     */
    private void measureCrewTypesView() {
        crewTypesView2.measure(0, 0);
        crewTypesViewHeight = crewTypesView2.getMeasuredHeight();
        onHeightsMeasured();
    }

    private void showPreScreenContainer() {
        if (bottomContainer.getVisibility() != VISIBLE) {
            bottomContainer.setVisibility(VISIBLE);
        }
    }

    private void refreshCrewTypes() {
        crewTypesView2.refresh();
    }

    /**
     * The dialog is shown only when the context is a BaseActivity; otherwise nothing happens.
     */
    private void showCityOfferDialog(int cityId) {
        Context context = getContext();
        if (context instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) context;
            CityOfferDialog dialog = new CityOfferDialog();
            dialog.setCityId(cityId);
            dialog.show(activity.getSupportFragmentManager(), "CITY_OFFER_DIALOG_TAG", activity);
        }
    }

    /**
     * The container is replaced only when it is empty or its first child is a different view. A
     * null view is ignored.
     */
    private void showMainView(View view) {
        if (view != null) {
            if (mainContainer.getChildCount() == 0) {
                replaceContainerView(R.id.main_view_container, view);
            } else if (mainContainer.getChildAt(0) != view) {
                replaceContainerView(R.id.main_view_container, view);
            }
        }
    }

    private void measureDetailView() {
        crewSelectView.measure(0, 0);
        detailViewHeight = crewSelectView.getMeasuredHeight();
        onHeightsMeasured();
    }

    /**
     * Adding the payment row to the crew types container shrinks the main container by the row's
     * height, and removing it grows it back, so the total stays the same. Example: a main height
     * of 800 with a 120 px row becomes 680 when the row is shown.
     */
    private void toggleCrewTypesView() {
        ViewGroup.LayoutParams params;
        int newHeight;

        if (crewTypesView.shouldBeShown() && !containsView(R.id.crew_types_view_container, crewTypesView)) {
            replaceContainerView(R.id.crew_types_view_container, crewTypesView);

            // The original height of crewTypesView2 is used. A value of 0 means it is unknown, and
            // crewTypesView is measured instead.
            int height = crewTypesView2.getViewOriginalHeight();
            if (height == 0) {
                height = ViewAnimUtils.measureHeight(crewTypesView);
            }

            params = mainContainer.getLayoutParams();
            newHeight = params.height - height;
        } else if (!crewTypesView.shouldBeShown() && containsView(R.id.crew_types_view_container, crewTypesView)) {
            int height = crewTypesView2.getViewOriginalHeight();
            if (height == 0) {
                height = ViewAnimUtils.measureHeight(crewTypesView);
            }

            clearContainer(R.id.crew_types_view_container);

            params = mainContainer.getLayoutParams();
            newHeight = params.height + height;
        } else {
            // Nothing changes when the row's presence already matches shouldBeShown().
            return;
        }

        params.height = newHeight;
        mainContainer.setLayoutParams(params);
        mainContainer.requestLayout();
    }

    private void setDetailViewHeight(int height) {
        detailViewHeight = height;
        onHeightsMeasured();
    }

    /**
     * All subscriptions go into the same disposables holder as the one in scheduleDebouncedUpdate.
     */
    private void setupDragHelpers() {
        OrderSubscriptions subscriptions = new OrderSubscriptions(disposables);
        subscriptions.bindWorkMode(pagerView);
        subscriptions.bindWorkModeSelection(pagerView);
        subscriptions.bindWorkModeVisibility(pagerView);
        subscriptions.bindViews(pagerView, bottomView, crewTypesView2, crewTypesView);
    }

    private void setupPreScreenTouch() {
        bottomContainer.setOnTouchListener((view, event) -> onPreScreenTouch(view, event));
    }

    private void measureBottomOfferView() {
        bottomView.measure(0, 0);
        bottomViewHeight = ViewAnimUtils.measureHeight(bottomView);
        onHeightsMeasured();
    }

    /**
     * After 1000 ms onDebounceTimeout sets animationEnabled back to true. Errors go to AppLogger.
     */
    private void scheduleDebouncedUpdate() {
        g.c.w.b disposable = g.c.b.C(1000L, TimeUnit.MILLISECONDS)
                .B(g.c.e0.a.b())
                .s(io.reactivex.android.b.a.a())
                .z(() -> onDebounceTimeout(), AppLogger.getInstance()::logCaughtError);

        disposables.b(disposable);
    }

    private void setupTrackListTouch() {
        mainContainer.setOnTouchListener((view, event) -> onTrackListTouch(view, event));
    }

    /**
     * The panel is moved to the bottom and the main view container is hidden. Both the tracked
     * event and the named event are logged.
     */
    private void hideMapSearchTab() {
        comboAddressesView.setFocusable(false);

        dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.BOTTOM_POSITION);

        onPanelMovedDown();

        mainViewContainer.setVisibility(GONE);

        if (listener != null) {
            listener.onMapSearchShown();
            listener.onFormFilled();
        }

        Analytics.getInstance().trackMapSearchOpened();

        Analytics.getInstance().logEvent("on_map_search_tab_select", new Bundle());
    }

    /**
     * Measurement is posted so each view is measured after its pending layout work on the UI
     * thread. onHeightsMeasured runs once per view, three times in all, possibly before every
     * height is set.
     */
    private void postMeasurements() {
        crewTypesView2.post(() -> measureCrewTypesView());
        crewSelectView.post(() -> measureDetailView());
        bottomView.post(() -> measureBottomOfferView());
    }

    // Refresh

    private void refreshAllChildViews() {
        if (crewSelectView != null) {
            crewSelectView.refresh();
        }

        if (bottomView != null) {
            bottomView.refresh();
        }

        if (crewTypesView2 != null) {
            crewTypesView2.refresh();
        }

        if (pagerView != null) {
            pagerView.refresh();
        }

        if (crewTypesView != null) {
            crewTypesView.refresh();
        }

        if (trackListView != null && trackListView.isShown()) {
            trackListView.refresh();
        }

        if (comboAddressesView != null) {
            comboAddressesView.refresh();
            comboAddressesView.refreshSavedAddresses(false);
        }

        if (preScreenView != null && displayingType == OrderFlowStep.PRE_SCREEN) {
            preScreenView.refresh();
        }
    }

    // Mode

    private boolean isNotSpecialTransportState() {
        return displayingType != OrderFlowStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT
                && displayingType != OrderFlowStep.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT
                && displayingType != OrderFlowStep.SELECTING_SPECIAL_TRANSPORT_WORK_TIME
                && displayingType != OrderFlowStep.ADDING_SPECIAL_TRANSPORT
                && displayingType != OrderFlowStep.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE
                && displayingType != OrderFlowStep.SELECTING_SPECIAL_TRANSPORT_ATTRS;
    }

    // Address selection

    private void showArrivalAddressSelection() {
        clearContainer(R.id.main_view_container);

        if (!containsView(R.id.main_view_container, comboAddressesView)) {
            comboAddressesView.focusAddressInput();
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
            replaceContainerView(R.id.main_view_container, comboAddressesView);
        }

        mainViewContainer.setVisibility(VISIBLE);
        preScreenView.setAlpha(1);

        setDisplayingType(OrderFlowStep.SELECTING_ARRIVAL_FROM_SUGGESTED);
        setTabsAndButtonDisplayingType(OrderFlowStep.NOTHING_SELECTED);

        dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.TOP_POSITION);

        Analytics.getInstance().logEvent("on_pre_screen_where_click", new Bundle());
        Analytics.getInstance().trackArrivalSelectionOpened();

        comboAddressesView.setFocusable(true);

        if (listener != null) {
            listener.onAddressEditingDone();
        }

        setNeedToUseAnimation(true);
    }

    private void hideAddressEditor() {
        comboAddressesView.setFocusable(false);
        dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.BOTTOM_POSITION);
        dragAnimator.releaseDrag(mainContainer);
    }

    // Click handlers

    private void onRouteViewClick(View view) {
        if (crewDetailView != null) {
            crewDetailView.onRouteButtonClick();
        }
    }

    /**
     * The saved step is used once and then cleared. The drag animator's pre-screen state is
     * restored only when returning to PRE_SCREEN.
     */
    private void restoreDisplayingType() {
        setDisplayingType(savedDisplayingType);
        comboAddressesView.setFocusable(false);
        dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.MAIN_POSITION);
        dragAnimator.releaseDrag(mainContainer);
        savedDisplayingType = null;

        if (displayingType == OrderFlowStep.PRE_SCREEN) {
            dragAnimator.setState(BaseDragAnimator.State.PRE_SCREEN);
        }
    }

    /**
     * A destination can be used only when the order is synced, destinations are not disabled in
     * settings and the main crew type is not a company. A null main crew type counts as not a
     * company.
     */
    private void updatePreScreenDisplayType() {
        CrewType mainCrewType = CrewTypeManager.getInstance().getMainCrewType();
        boolean isCompany = mainCrewType != null && mainCrewType.isCompany();
        MenuPreScreenView.DisplayType type;

        if (OrderManager.getInstance().isOrderSynced() && !AppSettings.getInstance().isDestinationDisabled() && !isCompany) {
            type = MenuPreScreenView.DisplayType.CAN_USE_DESTINATION;
        } else {
            type = MenuPreScreenView.DisplayType.NOT_USE_DESTINATION;
        }

        preScreenView.setDisplayType(type);
    }

    /**
     * On the pre-screen, crewTypesView2 is inserted and then removed right away while its tag is
     * unset, leaving the container empty. On other steps it is added only for NOTHING_SELECTED,
     * when crew types are visible and no animation is requested. When they are not visible, the
     * whole top container is emptied and wrapped.
     */
    private void updateCrewTypesVisibility() {
        if (displayingType == OrderFlowStep.PRE_SCREEN) {
            if (crewTypesView2.getTag() == null) {
                replaceContainerView(R.id.crew_types_view_container, crewTypesView2);
                clearContainer(R.id.crew_types_view_container);
            }
        } else {
            if (!containsView(R.id.crew_types_view_container, crewTypesView2) && animationQueueFactory.isCrewTypeVisible() && !getNeedToUseAnimation() && displayingType == OrderFlowStep.NOTHING_SELECTED) {
                replaceContainerView(R.id.crew_types_view_container, crewTypesView2);
            } else if (!animationQueueFactory.isCrewTypeVisible()) {
                topContainer.removeAllViews();
                ViewAnimUtils.setWrapContentHeight(topContainer);
            }
        }
    }

    private void onDetailViewClick(View view) {
        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.onDetailButtonClick();
        }
    }

    private void onDebounceTimeout() throws Exception {
        animationEnabled = true;
    }
}
