package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.domain.analytics.Analytics;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.domain.settings.AppSettings;
import ru.zenrenix.taxophone.fragments.dialogs.PhoneToDialDialog;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.utils.animation_utils.steps.StepsRunner;
import ru.zenrenix.taxophone.utils.animation_utils.transitions.PanelTransitionAnimator;
import ru.zenrenix.taxophone.view.adapters.ListDisplayMode;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.base.CrewTypesPagerView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.TouchGestureDetector;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressTarget;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderFlowStep;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderScreenState;
import ru.zenrenix.taxophone.view.view.special_transport.AddingSpecialTransportView;
import ru.zenrenix.taxophone.view.view.special_transport.BottomSheetView;
import ru.zenrenix.taxophone.view.view.special_transport.DepartureView;
import ru.zenrenix.taxophone.view.view.special_transport.OrdersListView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportRequestView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportTimeView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportWorkTypesView;

/**
 * Вью основного меню
 */
public class MainMenuView extends BaseViewContainerLayout implements MainMenuAddressesView.Listener,
        MainMenuTabsView.Listener,
        CrewGroupSelectorView.CrewGroupSelectorListener,
        PaymentOptionsMenuView.PaymentOptionsMenuListener,
        MenuRequirementsTabsView.Listener,
        SuggestedAddressesView.SelectionListener,
        SpecialTransportRequestView.SpecialTransportRequestListener,
        DepartureView.DepartureListener,
        SpecialTransportWorkTypesView.Listener,
        CrewTypesPagerView.CrewPagerListener,
        RequirementsMenuView.Listener,
        MenuSelectRequirementsListView.RequirementsListener,
        MenuSelectPreOrderView.PreOrderListener,
        PaymentMenuView.TabActionListener,
        MenuRequirementAdditionalView.Listener,
        MenuCommentView.CommentListener,
        MenuTrackListView.TrackListListener,
        PhoneToDialDialog.PhoneToDialDialogListener,
        PhoneToDialView.PhoneListener,
        OrdersListView.OrdersListListener,
        CrewDetailView.CrewDetailListener,
        BottomSheetView.Listener,
        SpecialTransportTimeView.Listener,
        SelectCrewMenuView.SelectCrewListener,
        MenuBonusView.BonusListener,
        CodeInputView.CodeInputListener, MainMenuContract, MenuPreScreenView.Listener, MenuComboAddressesView.Listener, EntranceCommentView.EntranceCommentListener {

    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private RequirementsMenuView pagerView;
    private PaymentMenuView crewTypesView;
    private MenuRequirementAdditionalView preOrderView;
    private MenuCommentView commentView;
    private PhoneToDialView phoneToDialView;
    private MenuTrackListView trackListView;
    private CodeInputView codeInputView;
    private MenuBonusView bonusView;
    private MenuPreScreenView preScreenView;
    private TabLayout tabLayout;
    private MenuComboAddressesView comboAddressesView;
    private EntranceCommentView driverOfferView;
    private TouchGestureDetector contentView;
    private MainMenuDragAnimator dragAnimator;
    private PanelTransitionAnimator animationQueueFactory;
    private StepsRunner queueAnimator;
    private MenuStateActions stateActions;
    private MenuTransitionActions specialTransportView;
    private ScreenActions queueActions;
    private CrewSelectActions fadeAnimator;
    private MainMenuTransitions layoutHelper;
    private MainMenuListener listener;
    private OrderFlowStep displayingType;
    private boolean addFromTrackPending;
    private boolean addressShowSearch;
    private ViewGroup mainViewContainer;
    private boolean addressViewShown;
    private ViewGroup addressContainer;
    private TouchGestureDetector.GestureDirection animationCallback;
    private ViewGroup bottomContainer;
    private InterceptableFrameLayout mainContainer;
    private ViewGroup topContainer;
    private ViewGroup bottomContainer2;
    private MainMenuAddressesView crewSelectView;
    private MainMenuTabsView bottomView;
    private SelectCrewMenuView crewView;
    private CrewGroupSelectorView crewTypesView2;
    private float touchDownY;
    private CrewDetailView crewDetailView;
    private float touchDownX;
    private SpecialTransportRequestView addressSelectView;
    private boolean resetAnimation;
    private DepartureView departureView;
    private SpecialTransportWorkTypesView addressListView;
    private OrdersListView addressesView;
    private AddingSpecialTransportView addingSpecialTransportView;
    private SpecialTransportTimeView orderView;
    private BottomSheetView bottomSheetView;
    private final g.c.f0.a<Integer> heightSubject = g.c.f0.a.i0();
    /**
     * -1 means "not measured yet". emitHeight waits until the heights it needs are no longer -1.
     */
    private int detailViewHeight = -1;
    private int bottomViewHeight = -1;
    private int crewTypesViewHeight = -1;
    private boolean animationEnabled = true;
    private boolean draggingRight = false;

    private void initViews() {
        Context context = getContext();
        LayoutInflater.from(context).inflate(R.layout.layout_main_activity_menu_view, this, true);

        preScreenView = new MenuPreScreenView(context);
        preScreenView.refreshAddresses();
        preScreenView.setListener(this);
        updatePreScreenDisplayType();
        bottomContainer = (ViewGroup) findViewById(R.id.draggable_container);
        tabLayout = findViewById(R.id.indicator);
        mainViewContainer = findViewById(R.id.all_menu_container);
        mainContainer = findViewById(R.id.main_view_container);
        mainContainer.setInterceptable(true);
        bottomContainer2 = findViewById(R.id.bottom_view_container);
        addressContainer = findViewById(R.id.top_view_container);
        // The address container starts hidden and is shown only when address editing needs it.
        addressContainer.setVisibility(View.GONE);

        comboAddressesView = new MenuComboAddressesView(context);
        comboAddressesView.setWorkMode(MenuComboAddressesView.WorkMode.USUAL);
        comboAddressesView.setListener(this);
        comboAddressesView.refreshSavedAddresses(false);
        comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);

        driverOfferView = new EntranceCommentView(context);
        driverOfferView.setListener(this);

        crewSelectView = new MainMenuAddressesView(context);
        crewSelectView.setListener(this);

        topContainer = (ViewGroup) findViewById(R.id.crew_types_view_container);

        crewTypesView2 = new CrewGroupSelectorView(context);
        crewTypesView2.setListener(this);
        crewTypesView2.fillContainer();

        crewGroupDetailPager = new CrewGroupDetailInfoPagerView(context);
        crewGroupDetailPager.setListener(this);
        crewGroupDetailPager.setIndicator(tabLayout);
        crewGroupDetailPager.fillContainer();

        crewDetailView = new CrewDetailView(context);
        crewDetailView.setListener(this);

        bottomSheetView = new BottomSheetView(context);
        bottomSheetView.setListener(this);

        initRequirementsView();
        initPaymentView();

        bottomView = new MainMenuTabsView(context);
        bottomView.setListener(this);

        crewView = new SelectCrewMenuView(context);
        crewView.setListener(this);

        addressSelectView = new SpecialTransportRequestView(context);
        addressSelectView.setListener(this);

        departureView = new DepartureView(context);
        departureView.setListener(this);

        addressListView = new SpecialTransportWorkTypesView(context);
        addressListView.setListener(this);

        addressesView = new OrdersListView(context);
        addressesView.setDisplayMode(ListDisplayMode.Type.PARAMS);
        addressesView.setListener(this);

        addingSpecialTransportView = new AddingSpecialTransportView(context);
        addingSpecialTransportView.setListener(this);
        addingSpecialTransportView.setIndicator(tabLayout);
        addingSpecialTransportView.fillContainer();
        orderView = new SpecialTransportTimeView(context);
        orderView.setListener(this);

        preOrderView = new MenuRequirementAdditionalView(context);
        preOrderView.setListener(this);

        commentView = new MenuCommentView(context);
        commentView.setListener(this);

        trackListView = new MenuTrackListView(context);
        trackListView.setDisplayType(MenuTrackListView.DisplayType.UNCREATED_ORDER);
        trackListView.setListener(this);

        phoneToDialView = new PhoneToDialView(context);
        phoneToDialView.setListener(this);

        codeInputView = new CodeInputView(context);
        codeInputView.setListener(this);

        bonusView = new MenuBonusView(context);
        bonusView.setDisplayMode(MenuBonusView.DisplayMode.UNCREATED_ORDER);
        bonusView.setListener(this);

        // The helpers run after every child view exists, because they take those views as
        // arguments. initStateActions comes last.
        initDragAnimator();
        initTouchDetector();
        setupDragHelpers();
        postMeasurements();
        setupTrackListTouch();
        setupPreScreenTouch();
        initAnimationHelpers();
        initStateActions();
    }

    private void initAnimationHelpers() {
        mainViewContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mainViewContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // This runs on a later layout pass, after the constructor below has assigned
                // animationQueueFactory, so the field is not null here even though the listener is
                // registered first. The listener removes itself, so setupInitialState runs only
                // once, with mainViewContainer already laid out.
                animationQueueFactory.setupInitialState(mainViewContainer);
            }
        });
        // bottomView, crewTypesView and crewTypesView2 must already exist when this runs.
        // initViews calls initPaymentView and creates bottomView and crewTypesView2 before it
        // calls initAnimationHelpers, so keep that order.
        animationQueueFactory = new PanelTransitionAnimator(mainViewContainer, bottomView, crewTypesView, crewTypesView2);
        queueAnimator = new StepsRunner();
        stateActions = new MenuStateActions();
        specialTransportView = new MenuTransitionActions();
    }

    private void onBonusBackClick(View view) {
        if (bonusView != null) {
            // Back is handled before the tabs refresh, so bottomView reflects the state left after
            // leaving the bonus screen.
            bonusView.handleBackPressed();
        }
        if (bottomView != null) {
            bottomView.refreshState();
        }
    }

    private void initStateActions() {
        queueActions = new ScreenActions();
        fadeAnimator = new CrewSelectActions();
        layoutHelper = new MainMenuTransitions();
    }

    private void initPaymentView() {
        crewTypesView = new PaymentMenuView(getContext());
        crewTypesView.setListener(this);
    }

    private void onDriverOfferClick(View view) {
        if (driverOfferView != null) {
            driverOfferView.validateEntrance();
        }
    }

    /**
     * Инициализация аниматора меню
     */
    private void initDragAnimator() {
        dragAnimator = new MainMenuDragAnimator(this);
    }

    private void resetAddressContainer() {
        // The container ends up VISIBLE with alpha 0. It takes part in layout but draws nothing
        // until its alpha is raised.
        addressContainer.setVisibility(View.GONE);
        addressContainer.setAlpha(0);
        addressContainer.setVisibility(View.VISIBLE);
    }

    private void initRequirementsView() {
        pagerView = new RequirementsMenuView(getContext());
        updateWorkMode();
        pagerView.setListener(this);
        pagerView.setPaymentOptionsListener(this);
        pagerView.setRequirementsListListener(this);
        pagerView.setRequirementsPreOrderListener(this);
        pagerView.setRequirementsListener(this);
        pagerView.setPreOrderListener(this);
        pagerView.setScrollable(false);
        pagerView.fillContainer();
    }

    private void onRequirementsClick(View view) {
        RequirementsMenuView requirementsView = pagerView;
        if (requirementsView != null) {
            requirementsView.handleBack();
        }
    }

    /**
     * Инициализация детектора жестов, запоминающего направление свайпа.
     */
    private void initTouchDetector() {
        contentView = new TouchGestureDetector(getContext()) {
            @Override
            public void onDirectionDetected(TouchGestureDetector.GestureDirection direction) {
                // Only the latest direction is kept. shouldExpandDown and hasDetectedDirection
                // read this field.
                animationCallback = direction;
            }
        };
    }

    private void observeMenuHeight() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // One-shot: only the height after the next layout pass is reported. If no listener
                // is set at that moment, this report is lost.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (listener != null) {
                    listener.onHeightChanged(getMenuHeight());
                }
            }
        });
    }

    private void onAddressSelectionDone(View view) {
        if (comboAddressesView != null) {
            comboAddressesView.finishAddressSelection();
        }
    }

    /**
     * All three heights go back to "not measured", so emitHeight stays silent until
     * postMeasurements fills them again. A stale height is never mixed with a new one.
     */
    private void resetHeights() {
        detailViewHeight = -1;
        bottomViewHeight = -1;
        crewTypesViewHeight = -1;
        postMeasurements();
    }

    private boolean shouldExpandDown(boolean animate) {
        int dragMinValue = dragAnimator.getDefaultBottomInset();
        ViewGroup.LayoutParams layoutParams = mainContainer.getLayoutParams();
        // True only if the last detected gesture was DOWN and the container is taller than the
        // default bottom inset. During a drag (draggingRight set), the animate flag must also be
        // set. A null or NOT_DETECTED direction always gives false.
        return (animate || !draggingRight) && animationCallback == TouchGestureDetector.GestureDirection.DOWN && layoutParams.height > dragMinValue;
    }

    private void applySelectionType(AddressSelectionType type) {
        OrderFlowStep nextStep;
        switch (type) {
            // NONE is treated as departure selection. Any type not listed returns without changing
            // the displaying type.
            case NONE:
            case DEPARTURE:
            case DEPARTURE_ENTRANCE_IN_FOCUS:
                nextStep = OrderFlowStep.SELECTING_DEPARTURE_ADDRESS;
                break;
            case ARRIVAL:
                nextStep = OrderFlowStep.SELECTING_ARRIVAL_ADDRESS;
                break;
            default:
                return;
        }
        setDisplayingType(nextStep);
    }

    // Касание считается неподвижным, если точка сместилась меньше чем на 30 по обеим осям
    private boolean isNearTouchStart(float x, float y) {
        // -1 in either recorded coordinate means no touch start is stored, and the touch is then
        // treated as not near. The comparison is strict. With the start at (100, 200), a point at
        // (120, 225) is near, while (130, 200) is not, because 30 is not less than 30.
        if (touchDownY != -1 && touchDownX != -1) {
            float yOffset = Math.abs(touchDownY - y);
            float xOffset = Math.abs(touchDownX - x);
            return yOffset < 30 && xOffset < 30;
        }

        return false;
    }

    private void onRequestViewClick(View view) {
        if (addressSelectView != null) {
            addressSelectView.handleIncompleteInput();
        }
    }

    private void openRequirementsSelection() {
        // The typed comment is copied into OrderManager before the screen changes, so it is kept
        // when commentView is no longer shown.
        OrderManager.getInstance().setComment(commentView.getOrderComment());
        boolean showSpecialTransport = AppSettings.getInstance().isSpecialTransportEnabled();
        // With special transport enabled, the special-transport request screen opens instead of
        // the usual requirements screen.
        onItemSelected(showSpecialTransport ? OrderScreenState.SELECTING_SPECIAL_TRANSPORT_REQUEST : OrderScreenState.SELECTING_REQUIREMENTS);
    }

    private void resetDisplayingType() {
        setDisplayingType(OrderFlowStep.NOTHING_SELECTED);
    }

    private void setMainContainerTargetHeight(boolean animate) {
        int newTargetHeight = calculateMainScreenHeight(animate);
        ViewGroup.LayoutParams params = mainContainer.getLayoutParams();
        params.height = newTargetHeight;

        // setLayoutParams is called with the changed params object so the new height is applied,
        // and requestLayout asks for a layout pass.
        mainContainer.setLayoutParams(params);
        mainContainer.requestLayout();
    }

    // Меняем адреса, в зависимости от состояния
    private void setSelectedAddressType(OrderFlowStep displayingType) {
        // A null step, and any step not listed below, leaves the address view's target unchanged.
        if (displayingType == null) {
            return;
        }
        switch (displayingType) {
            case SELECTING_ARRIVAL_ADDRESS:
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
                crewSelectView.setDisplayingType(AddressTarget.SELECTING_ARRIVAL_ADDRESS);
                break;
            case SELECTING_DEPARTURE_ADDRESS:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
            case NOTHING_SELECTED:
                crewSelectView.setDisplayingType(AddressTarget.SELECTING_DEPARTURE_ADDRESS);
                break;
        }
    }

    private void setTabsAndButtonDisplayingType(OrderFlowStep displayingType) {
        // null returns before the switch, so it never reaches the default branch. Any other step
        // not listed resets the tabs to NOTHING_SELECTED.
        if (displayingType == null) {
            return;
        }
        switch (displayingType) {
            case SELECTING_CREW_TYPE:
                bottomView.setDisplayingType(OrderScreenState.SELECTING_CREW_TYPE);
                break;
            case SELECTING_REQUIREMENTS:
                bottomView.setDisplayingType(OrderScreenState.SELECTING_REQUIREMENTS);
                break;
            // Several step names differ from the tab state they map to, for example the options
            // step maps to the request state and the attrs step maps to the work attrs state.
            // Check this mapping when adding steps.
            case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                bottomView.setDisplayingType(OrderScreenState.SELECTING_SPECIAL_TRANSPORT_REQUEST);
                break;
            case SELECTING_CREW:
                bottomView.setDisplayingType(OrderScreenState.SELECTING_CREW);
                break;
            case SELECTING_PAYMENT_OPTIONS:
                bottomView.setDisplayingType(OrderScreenState.SELECTING_PAYMENT_OPTIONS);
                break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                bottomView.setDisplayingType(OrderScreenState.SELECTING_WORK_TIME);
                break;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                bottomView.setDisplayingType(OrderScreenState.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
                break;
            case ADDING_COMMENT:
                bottomView.setDisplayingType(OrderScreenState.ADDING_COMMENT);
                break;
            case EDITING_ALL_ADDRESS:
                bottomView.setDisplayingType(OrderScreenState.EDITING_ALL_ADDRESS);
                break;
            case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                bottomView.setDisplayingType(OrderScreenState.SELECTING_WORK_ATTRS);
                break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                bottomView.setDisplayingType(OrderScreenState.SELECTING_WORK_TYPE);
                break;
            case PARTNER:
                bottomView.setDisplayingType(OrderScreenState.PARTNER);
                break;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                bottomView.setDisplayingType(OrderScreenState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                break;
            case ADDING_SPECIAL_TRANSPORT:
                bottomView.setDisplayingType(OrderScreenState.ADDING_SPECIAL_TRANSPORT);
                break;
            case ADDING_PHONE:
                bottomView.setDisplayingType(OrderScreenState.ADDING_PHONE);
                break;
            case CODE_INPUT:
                bottomView.setDisplayingType(OrderScreenState.CODE_INPUT);
                break;
            case BONUS_SELECT:
                bottomView.setDisplayingType(OrderScreenState.BONUS_SELECT);
                break;
            case ADDING_ENTRANCE:
                bottomView.setDisplayingType(OrderScreenState.ADDING_ENTRANCE);
                break;
            case SELECTING_PRE_ORDER_TIME:
                bottomView.setDisplayingType(OrderScreenState.SELECTING_PRE_ORDER_TIME);
                break;
            case NOTHING_SELECTED:
            default:
                bottomView.setDisplayingType(OrderScreenState.NOTHING_SELECTED);
                break;
        }
    }

    private boolean hasDetectedDirection() {
        // A null value, left before any gesture is detected, counts as no direction, the same as
        // NOT_DETECTED.
        return animationCallback != null && animationCallback != TouchGestureDetector.GestureDirection.NOT_DETECTED;
    }

    private void onDepartureViewClick(View view) {
        if (departureView != null) {
            departureView.handleBack();
        }
    }

    private void closeAddressesEdit() {
        // animationEnabled works as a one-shot guard. After the first call, later calls do
        // nothing, with no update and no analytics event, until the flag is set back to true.
        if (animationEnabled) {
            animationEnabled = false;
            scheduleDebouncedUpdate();
            Analytics.getInstance().logEvent("on_addresses_edit_close", new Bundle());
        }
    }

    private void emitHeight() {
        // getDimension returns pixels as a float, and the cast truncates toward zero.
        int cornerRadius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        // The pre-screen shows only the detail part, so its height is detailViewHeight plus the
        // corner radius. Example: 400 + 16 = 416. Nothing is emitted until that height is
        // measured.
        if (displayingType == OrderFlowStep.PRE_SCREEN) {
            if (detailViewHeight != -1) {
                heightSubject.c(detailViewHeight + cornerRadius);
            }
        } else if (detailViewHeight != -1 && bottomViewHeight != -1 && (!animationQueueFactory.isCrewTypeVisible() || crewTypesViewHeight != -1)) {
            heightSubject.c(detailViewHeight + bottomViewHeight + crewTypesViewHeight + cornerRadius);
        }
    }

    private void onAddingTransportClick(View view) {
        if (addingSpecialTransportView != null) {
            addingSpecialTransportView.handleBack();
        }
    }

    private void sendPaymentOptionsOpenEvent() {
        Analytics.getInstance().logEvent("on_payment_options_open", new Bundle());
    }

    private void sendRequirementsOpenEvent() {
        // The requirements event wins when requirements or options exist. Otherwise the pre-order
        // event is logged under the same location condition as sendPreOrderOpenEvent. If neither
        // condition holds, nothing is logged.
        if (hasRequirementsOrOptions()) {
            Analytics.getInstance().logEvent("on_requirements_open", getRequirementsEventBundle());
        } else if (OrderManager.getInstance().isLocationEnabled()) {
            Analytics.getInstance().logEvent("on_pre_order_open", new Bundle());
        }
    }

    private void onCommentBackClick(View view) {
        if (commentView != null) {
            commentView.handleBack();
        }
    }

    private void sendPreOrderOpenEvent() {
        if (OrderManager.getInstance().isLocationEnabled()) {
            Analytics.getInstance().logEvent("on_pre_order_open", new Bundle());
        }
    }

    private void tagBottomView() {
        // The bottom view is measured and tagged only while it has no tag. Later calls keep the
        // first measured height.
        if (bottomView.getTag() == null) {
            setViewTag(ViewAnimUtils.measureHeight(bottomView), bottomView);
        }
    }

    private void onWorkTypesClick(View view) {
        if (addressListView != null) {
            addressListView.handleBack();
        }
    }

    private void syncDisplayingTypeWithSavedAddress() {
        AddressSelectionType addressType = SavedAddressesProvider.getInstance().getSelectedAddressType();
        // Unlike applySelectionType, NONE and every other type leave the displaying type unchanged
        // here.
        if (addressType == AddressSelectionType.DEPARTURE) {
            setDisplayingType(OrderFlowStep.SELECTING_DEPARTURE_ADDRESS);
        } else if (addressType == AddressSelectionType.ARRIVAL) {
            setDisplayingType(OrderFlowStep.SELECTING_ARRIVAL_ADDRESS);
        }
    }
}
