package ru.zenrenix.taxophone.view.view.main_menu;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.fragments.dialogs.PhoneToDialDialog;
import ru.zenrenix.taxophone.managers.analytics.Analytics;
import ru.zenrenix.taxophone.managers.crew_types.CrewTypeManager;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.managers.requirements.RequirementsManager;
import ru.zenrenix.taxophone.managers.settings.AppSettings;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationState;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationStateFactory;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.utils.animation_utils.transitions.PanelTransitionAnimator;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.base.CrewTypesPagerView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.TouchGestureDetector;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressTarget;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderFlowStep;
import ru.zenrenix.taxophone.view.view.special_transport.OrdersListView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportAttrsView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportCommentView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportRequestView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportTimeView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportWorkTypesView;

public class MainMenuView extends BaseViewContainerLayout implements MainMenuAddressesView.AddressesViewListener,
        MainMenuTabsView.Listener, CrewGroupSelectorView.CrewGroupSelectorListener, PaymentOptionsMenuView.PaymentOptionsMenuListener,
        MenuRequirementsTabsView.Listener, SuggestedAddressesView.SelectionListener, SpecialTransportRequestView.SpecialTransportRequestListener,
        SpecialTransportAttrsView.AttrsListener, SpecialTransportWorkTypesView.Listener, CrewTypesPagerView.CrewPagerListener,
        OrderPagerView.OrderPagerListener, MenuSelectRequirementsListView.RequirementsListener, MenuSelectPreOrderView.PreOrderListener,
        PaymentMenuView.TabActionListener, MenuRequirementAdditionalView.Listener, MenuCommentView.CommentListener,
        MenuTrackListView.TrackListListener, PhoneToDialDialog.PhoneToDialDialogListener, PhoneToDialView.PhoneListener,
        OrdersListView.OrdersListListener, CrewGroupDetailView.CrewGroupDetailListener, SpecialTransportCommentView.Listener,
        SpecialTransportTimeView.Listener, SelectCrewMenuView.SelectCrewListener, MenuBonusView.BonusListener, CodeInputView.CodeInputListener,
        MainMenuListener, MenuPreScreenView.Listener, MenuComboAddressesView.Listener, EntranceCommentView.EntranceCommentListener {

    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private OrderPagerView orderPagerView;
    private PaymentMenuView paymentMenuView;
    private MenuRequirementAdditionalView menuRequirementAdditionalView;
    private MenuCommentView menuCommentView;
    private PhoneToDialView menuPhoneToDialView;
    private MenuTrackListView menuTrackListView;
    private CodeInputView codeInputView;
    private MenuBonusView menuBonusView;
    private MenuPreScreenView preScreenView;
    private MenuComboAddressesView menuComboAddressesView;
    private TouchGestureDetector contentView;
    private PanelTransitionAnimator animationQueueFactory;
    private MenuStateActions stateActions;
    private MenuTransitionActions specialTransportView;
    private MainMenuViewListener listener;
    private OrderFlowStep displayingType;
    private boolean drawerView;
    private boolean addFromTrackPending;
    private ViewGroup mainViewContainer;
    private boolean isAnimating;
    private ViewGroup bottomContainer;
    private ViewGroup touchContainer;
    private InterceptableFrameLayout mainContainer;
    private ViewGroup topContainer;
    private ViewGroup bottomContainer2;
    private MainMenuAddressesView crewSelectView;
    private MainMenuTabsView bottomView;
    private SelectCrewMenuView selectCrewMenuView;
    private CrewGroupSelectorView crewTypesView;
    private CrewGroupDetailView crewGroupDetail;
    private boolean isFrameVisible;
    private boolean isTransparentBackground;
    private SpecialTransportTimeView specialTransportWorkTimeView;
    private SpecialTransportCommentView menuCommentBottomSheet;
    private final g.c.f0.a<Integer> heightSubject = g.c.f0.a.i0();
    private int crewTypesViewHeight = -1;
    private boolean animationEnabled = true;
    private boolean isDefaultBackground = true;

    public interface MainMenuViewListener {
        void onMenuCollapsed();

        void onCrewTypesRequested();

        void onAddressSelectionRequested(AddressSelectionType selectionType);

        void onCommentRequested();

        void onPhoneRequested();

        void onPreOrderRequested();

        void onPaymentRequested();

        void onRequirementsRequested();

        void onTabsViewAttached(MainMenuTabsView tabsView);

        void onOrderRequested();

        void onBonusRequested();

        void onPartnerRequested();

        void onTabsViewDetached(MainMenuTabsView tabsView);

        void onAddressEditingDone();

        void onMenuExpanded();

        void onEnabledChanged(boolean enabled);

        void onSpecialTransportRequested();

        void onCrewSelectionRequested();

        void onCodeInputRequested();

        void onEntranceRequested();

        void onTrackListRequested();

        void onPreScreenShown();

        void onBackRequested();

        void onAddressTextChanged(AddressTarget addressTarget, String text);

        void onAddressCleared(AddressTarget addressTarget);

        void onOrderCreateRequested();

        void animateExpand(View fromView, View toView, View anchorView, View[] fadingViews, int startHeight,
                           int endHeight, PropertyAnimator.Callback callback);

        void onMapRequested();

        void onHeightChanged(int height);

        void animateCollapse(View fromView, View toView, View anchorView, View[] fadingViews, int targetHeight,
                             PropertyAnimator.Callback callback);

        void onDisplayingTypeChanged(OrderFlowStep orderFlowStep);

        void onDetailsRequested();

        void onFramePartnerRequested();
    }

    /**
     * Runs for every step change; nothing happens while no step is set.
     */
    private void applyDisplayingType() {
        // The switch below would throw on a null enum, so a null step has to return here.
        if (displayingType == null) {
            return;
        }
        AppLogger.getInstance().debug(MainMenuView.class, displayingType.name());
        if (listener != null) {
            // The height is reported before the step's view is swapped in, so it is the value
            // getMenuHeight gives at this moment.
            listener.onHeightChanged(getMenuHeight());
        }

        if (crewTypesView != null) {
            // Partial selection is switched off on every step change.
            crewTypesView.setPartialSelectable(false);
        }
        // Set before the switch, and true only when the crew group detail view is attached to a
        // window and VISIBLE.
        isAnimating = crewGroupDetail != null && crewGroupDetail.isAttachedToWindow() && crewGroupDetail.getVisibility() == VISIBLE;
        switch (displayingType) {
            case NOTHING_SELECTED:
                stateActions.restoreMainView();
                break;
            case SELECTING_ARRIVAL_ADDRESS:
            case SELECTING_DEPARTURE_ADDRESS:
                stateActions.collapseToMain();
                break;
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                stateActions.showMainAddresses();
                break;
            case SELECTING_CREW_TYPE:
                stateActions.showCrewDetailOrPager();
                break;
            case ADDING_ENTRANCE:
                // When entrances are disabled, this step shows the track list instead.
                if (AppSettings.getInstance().isEntranceEnabled()) {
                    specialTransportView.showAddingEntrance();
                } else {
                    stateActions.showTrackList();
                }
                break;
            case ADDING_COMMENT:
                stateActions.showAddressView(OrderFlowStep.ADDING_COMMENT, menuCommentView);
                break;
            case ADDING_PHONE:
                stateActions.showAddressView(OrderFlowStep.ADDING_PHONE, menuPhoneToDialView);
                break;
            case SELECTING_REQUIREMENTS:
                stateActions.showPagerPage(OrderFlowStep.SELECTING_REQUIREMENTS, orderPagerView.getPagerAdapter().requirementsIndex);
                break;
            case SELECTING_PRE_ORDER_TIME:
                stateActions.showPagerPage(OrderFlowStep.SELECTING_PRE_ORDER_TIME, orderPagerView.getPagerAdapter().preOrderIndex);
                break;
            case SELECTING_PAYMENT_OPTIONS:
                // The payment index is chosen by getPaymentPagerIndex, not read straight from the
                // adapter.
                stateActions.showPagerPage(OrderFlowStep.SELECTING_PAYMENT_OPTIONS, getPaymentPagerIndex());
                break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                specialTransportView.showPreOrderPreScreen();
                break;
            case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                specialTransportView.showOrderView();
                break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                specialTransportView.showSpecialTransportWorkTimeView();
                break;
            case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                specialTransportView.showPreOrderView();
                break;
            case ADDING_SPECIAL_TRANSPORT:
                specialTransportView.showAddingSpecialTransport();
                break;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                specialTransportView.showSpecialTransportSelection();
                break;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                specialTransportView.showCommentView();
                break;
            case EDITING_ALL_ADDRESS:
                stateActions.showEditingAllAddress();
                break;
            case PARTNER:
                stateActions.showPartnerView();
                break;
            case SELECTING_CREW:
                stateActions.showCrewView();
                break;
            case CODE_INPUT:
                stateActions.showBonusView(OrderFlowStep.CODE_INPUT, codeInputView);
                break;
            case BONUS_SELECT:
                stateActions.showBonusView(OrderFlowStep.BONUS_SELECT, menuBonusView);
                break;
            case PRE_SCREEN:
                stateActions.showPreScreen();
                break;
            case FRAME_PARTNER:
                stateActions.showFrameView();
                break;
        }
    }

    private void updatePagerVisibility() {
        // A null step leaves the pager visibility unchanged.
        if (displayingType != null) {
            int visibility;
            switch (displayingType) {
                case SELECTING_CREW_TYPE:
                    // INVISIBLE keeps the pager's layout space; every other step uses GONE, which
                    // gives the space up.
                    visibility = OrderManager.getInstance().isTariffVisible() ? View.VISIBLE : View.INVISIBLE;
                    break;
                default:
                    visibility = View.GONE;
            }
            setPagerVisibility(visibility);
        }
    }

    private void handleWorkTimeClick(View view) {
        if (specialTransportWorkTimeView != null) {
            specialTransportWorkTimeView.tryOpenTransportSelection();
        }
    }

    private void showBottomView() {
        if (displayingType == OrderFlowStep.PRE_SCREEN) {
            // A null tag means the bottom view's height has not been stored yet.
            if (bottomView.getTag() == null) {
                // On the pre-screen the view is put in and the container is cleared again at once,
                // so the bottom view is not left showing.
                replaceContainerView(R.id.bottom_view_container, bottomView);
                clearContainer(R.id.bottom_view_container);
            }
        } else if (!containsView(R.id.bottom_view_container, bottomView) && !getNeedToUseAnimation()) {
            if (displayingType == OrderFlowStep.NOTHING_SELECTED) {
                replaceContainerView(R.id.bottom_view_container, bottomView);
            }
        }
    }

    /**
     * The three background flags are mutually exclusive; each setter acts only when its own flag
     * is off, so repeated calls do nothing. The default flag starts as true.
     */
    private void setDefaultBackground() {
        if (!isDefaultBackground) {
            isDefaultBackground = true;
            isTransparentBackground = false;
            isFrameVisible = false;
            mainContainer.setBackgroundResource(R.drawable.crew_group_detail_info_background);
        }
    }

    private void handleCommentClick(View view) {
        if (menuRequirementAdditionalView != null) {
            menuRequirementAdditionalView.performAction();
        }
    }

    private void setTransparentBackground() {
        if (!isTransparentBackground) {
            isTransparentBackground = true;
            isDefaultBackground = false;
            isFrameVisible = false;
            mainContainer.setBackgroundColor(androidx.core.a.a.d(getContext(), android.R.color.transparent));
        }
    }

    private void showCrewTypesView() {
        // Runs only when crew types may be shown, the view is not in its container yet, and its
        // height has not been tagged.
        if (animationQueueFactory.isCrewTypeVisible() && !containsView(R.id.crew_types_view_container, crewTypesView)) {
            if (crewTypesView.getTag() == null) {
                updateCrewTypesVisibility();
                ViewTreeObserver viewTreeObserver = crewTypesView.getViewTreeObserver();

                // A dead observer cannot take listeners, so the height is then left untagged.
                if (!viewTreeObserver.isAlive()) {
                    return;
                }
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed on the first callback, so the height is measured and tagged only
                        // once.
                        crewTypesView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int height = ViewAnimUtils.measureHeight(crewTypesView);
                        setViewTag(height, crewTypesView);
                        // On the pre-screen the view is attached only to be measured, then
                        // removed.
                        if (displayingType == OrderFlowStep.PRE_SCREEN) {
                            clearContainer(R.id.crew_types_view_container);
                        }
                    }
                });
            }
        }
    }

    private void setWhiteBackground() {
        if (!isFrameVisible) {
            isFrameVisible = true;
            isDefaultBackground = false;
            isTransparentBackground = false;
            mainContainer.setBackgroundColor(androidx.core.a.a.d(getContext(), R.color.white));
        }
    }

    private void showBottomViewAnimated() {
        // Same flow as showCrewTypesView: attach, measure once on the first global layout, store
        // the height as the tag, and clear it again on the pre-screen.
        if (!containsView(R.id.bottom_view_container, bottomView)) {
            if (bottomView.getTag() == null) {
                showBottomView();
                ViewTreeObserver viewTreeObserver = bottomView.getViewTreeObserver();

                if (!viewTreeObserver.isAlive()) {
                    return;
                }
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        bottomView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int height = ViewAnimUtils.measureHeight(bottomView);
                        setViewTag(height, bottomView);
                        if (displayingType == OrderFlowStep.PRE_SCREEN) {
                            clearContainer(R.id.bottom_view_container);
                        }
                    }
                });
            }
        }
    }

    private void onTrackListClick(View view) {
        if (menuTrackListView != null) {
            menuTrackListView.resetTrackList();
            Analytics.getInstance().logTrackListOpened();
        }
    }

    private boolean hasRequirementsOrOptions() {
        CrewType type = CrewTypeManager.getInstance().getSelectedType();
        boolean isCommentVisible = OrderManager.getInstance().isCommentEnabled();
        boolean isNonCity = OrderManager.getInstance().isNonCityOrder();
        List<Requirement> arrayList = RequirementsManager.getInstance().getRequirementsByType(type);

        // The comment option or a non-city order is enough on its own; a null or empty requirement
        // list counts as none.
        return isCommentVisible || isNonCity || (arrayList != null && !arrayList.isEmpty());
    }

    private void dispatchToMainContainerChild(MotionEvent event) {
        // Only the first child gets the event; a null event or an empty container is ignored.
        if (event != null && mainContainer.getChildCount() > 0) {
            View child = mainContainer.getChildAt(0);
            if (child != null) {
                child.dispatchTouchEvent(event);
            }
        }
    }

    private boolean isCrewGroupDetailMode() {
        return OrderManager.getInstance().isCoordinateTracking() && CrewTypeManager.getInstance().hasGroupDetails();
    }

    private void dispatchToTouchContainer(MotionEvent event) {
        if (event != null) {
            touchContainer.dispatchTouchEvent(event);
        }
    }

    private void onTrackListUpdated(View view) {
        if (menuTrackListView != null) {
            menuTrackListView.resetTrackList();
        }
    }

    private void showMainScreen2() {
        // The step is set first, so the checks below already see NOTHING_SELECTED.
        setDisplayingType(OrderFlowStep.NOTHING_SELECTED);
        if (!containsView(R.id.bottom_view_container, bottomView)) {
            replaceContainerView(R.id.bottom_view_container, bottomView);
            ViewAnimUtils.setWrapContentHeight(bottomContainer2);
        }
        if (animationQueueFactory.isCrewTypeVisible()) {
            if (!containsView(R.id.crew_types_view_container, crewTypesView)) {
                // The top container is set to wrap content before the crew types view goes in; the
                // bottom container is set after its view.
                ViewAnimUtils.setWrapContentHeight(topContainer);
                replaceContainerView(R.id.crew_types_view_container, crewTypesView);
            }
        } else {
            clearContainer(R.id.crew_types_view_container);
        }
        // The main container is emptied first, so crewSelectView is the only view left in it.
        clearContainer(R.id.main_view_container);
        if (!containsView(R.id.main_view_container, crewSelectView)) {
            replaceContainerView(R.id.main_view_container, crewSelectView);
        }
        preScreenView.setAlpha(1);
        if (OrderManager.getInstance().isTariffVisible() && OrderManager.getInstance().isCrewTypeShown()) {
            // The buttons are hidden in the same case where calculateContentHeight subtracts their
            // height.
            bottomView.setButtonsVisible(false);
        }
        fillContainer();
        if (listener != null) {
            listener.onAddressEditingDone();
        }
        // onAddressEditingDone is sent before the panel reset, and the menu is reported as enabled
        // only at the end.
        resetPanelState();
        if (listener != null) {
            listener.onEnabledChanged(true);
        }
    }

    private void onPartnerClick(View view) {
        if (menuCommentBottomSheet != null) {
            menuCommentBottomSheet.clearInput();
        }
    }

    private View.OnClickListener createClickListener(OrderFlowStep orderFlowStep) {
        // A null step gives no click listener.
        if (orderFlowStep == null) {
            return null;
        }
        CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
        OrderManager orderManager = OrderManager.getInstance();
        switch (orderFlowStep) {
            case SELECTING_CREW_TYPE:
                // A route click is used only with coordinate tracking and no crew types; otherwise
                // a detail click.
                return orderManager.isCoordinateTracking() && !crewTypeManager.hasCrewTypes()
                        ? this::onRouteViewClick
                        : this::onDetailViewClick;
            case SELECTING_REQUIREMENTS:
            case SELECTING_PAYMENT_OPTIONS:
            case SELECTING_PRE_ORDER_TIME:
                return this::onRequirementsClick;
            case ADDING_PHONE:
            case ADDING_COMMENT:
                return this::handleCommentClick;
            case SELECTING_DEPARTURE_ADDRESS:
                // prepareAddressSelection runs when the listener is built, not when it is clicked.
                prepareAddressSelection();
                return this::onTrackListUpdated;
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                return this::onSuggestedAddressClick;
            case SELECTING_ARRIVAL_ADDRESS:
                // This step prepares address selection but gets no listener, since it falls
                // through to return null.
                prepareAddressSelection();
                break;
            case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                return this::onSpecialTransportOptionsClick;
            case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                return this::onBottomViewClick;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                return this::onAvailableTransportClick;
            case ADDING_SPECIAL_TRANSPORT:
                return this::onAddingTransportClick;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                return this::onWorkTypeClick;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                return this::onSpecialTransportCommentClick;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                return this::handleWorkTimeClick;
            case EDITING_ALL_ADDRESS:
                prepareAddressSelection();
                return this::onTrackListClick;
            case PARTNER:
                return this::onPartnerClick;
            case SELECTING_CREW:
                return this::onCrewClick;
            case CODE_INPUT:
                return this::onCodeInputClick;
            case BONUS_SELECT:
                return this::onBonusClick;
            case ADDING_ENTRANCE:
                return this::onEntranceClick;
        }
        // Steps not listed, such as NOTHING_SELECTED, PRE_SCREEN and FRAME_PARTNER, get no click
        // listener.
        return null;
    }

    private AnimationState createAnimationParams(MotionEvent touchEvent) {
        AnimationState animationState;
        // An active order starts from the hidden state, and any other case from the visible one;
        // the views set below are assigned after the factory call.
        if (isOrderActive()) {
            animationState = AnimationStateFactory.createHiddenState(displayingType);
        } else {
            animationState = AnimationStateFactory.createVisibleState(displayingType);
        }

        animationState.contentView = preScreenView;
        animationState.primaryView = crewTypesView;
        animationState.secondaryView = bottomView;
        animationState.touchEvent = touchEvent;

        return animationState;
    }

    private void onCrewClick(View view) {
        if (selectCrewMenuView != null) {
            selectCrewMenuView.handleBack();
        }
    }

    // Height left for content below the small header; optionally excludes the bottom container
    private int calculateContentHeight(boolean excludeBottom) {
        OrderManager orderManager = OrderManager.getInstance();
        int headerHeight = (int) getResources().getDimension(R.dimen.header_view_height_small);
        int cornerRadius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        // Measured heights are 0 until the views have been laid out.
        int containerHeight = mainViewContainer.getMeasuredHeight();
        int bottomHeight = bottomContainer2.getMeasuredHeight();
        if (orderManager.isTariffVisible() && orderManager.isCrewTypeShown()) {
            // The buttons row does not count when tariffs are visible and the crew type is shown.
            bottomHeight -= bottomView.getButtonsViewHeight();
        }
        // For example, a 1000 px container, a 56 px header and a 16 px corner give 928. With
        // excludeBottom, a 200 px bottom with 80 px of buttons removed leaves 120, so 808 remains.
        // If tariffs are visible, the screen corner radius (16) is also subtracted, giving 792.
        int height = containerHeight - headerHeight - cornerRadius;
        if (excludeBottom) {
            height -= bottomHeight;
            if (orderManager.isTariffVisible()) {
                height -= (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
            }
        }
        return height;
    }

    private BaseViewContainerLayout getCrewGroupDetailView() {
        // The detail view is used only when coordinate tracking is on and group details exist;
        // otherwise the pager is used.
        if (isCrewGroupDetailMode()) {
            return crewGroupDetail;
        }
        return crewGroupDetailPager;
    }

    private int getMainContainerHeight() {
        OrderManager orderManager = OrderManager.getInstance();
        // This is 120 dp when card payment is blocked, otherwise 60 dp, converted to pixels.
        int dp = orderManager.isCardPaymentBlocked() ? 120 : 60;
        return ScreenUtils.dpToPx(dp);
    }

    private int getMenuExpandedHeight() {
        int statusBarHeight = ScreenUtils.getStatusBarHeight();
        int smallHeaderHeight = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.header_view_height_small);
        // For example, a 2400 px screen with a 72 px status bar and a 168 px small header gives
        // 2160.
        int menuExpandedHeight = ScreenUtils.getScreenHeight() - statusBarHeight - smallHeaderHeight;
        return menuExpandedHeight;
    }

    private int getPaymentPagerIndex() {
        if (OrderManager.getInstance().isCoordinateTracking()) {
            if (RequirementsManager.getInstance().hasAnyRequirement()) {
                // Without coordinate tracking, or when any requirement exists, the payment page
                // has its own index.
                return orderPagerView.getPagerAdapter().paymentIndex;
            } else {
                // With coordinate tracking and no requirements, payment is shown at the
                // requirements index.
                return orderPagerView.getPagerAdapter().requirementsIndex;
            }
        } else {
            return orderPagerView.getPagerAdapter().paymentIndex;
        }
    }

    private Bundle getRequirementsEventBundle() {
        CrewType type = CrewTypeManager.getInstance().getSelectedType();
        List<Requirement> requirements = RequirementsManager.getInstance().getSelectedRequirements(type, true, true);
        Bundle bundle = new Bundle();
        // The value is the string "true" or "false"; a null or empty list gives "false".
        bundle.putString("requirements_selected", requirements != null && !requirements.isEmpty() ? "true" : "false");
        return bundle;
    }

    private int getTargetMainScreenHeight() {
        int mainContainerHeight = getMainContainerHeight();
        // The result is the fixed base height, plus the crew types height when that view exists,
        // plus the bottom view height. For example, with 180 + 150 + 200 it is 530; without crew
        // types it is 380.
        return (animationQueueFactory.hasCrewTypesView()
                ? mainContainerHeight + ViewAnimUtils.measureHeight(crewTypesView)
                : mainContainerHeight) + ViewAnimUtils.measureHeight(bottomView);
    }

    private View getViewToShow() {
        // While an order is active the track list is shown instead of the combined address view.
        if (isOrderActive()) {
            return menuTrackListView;
        }
        return menuComboAddressesView;
    }

    private void hideTouchContainer() {
        // Only a VISIBLE container is changed; an INVISIBLE one stays INVISIBLE.
        if (touchContainer.getVisibility() == View.VISIBLE) {
            touchContainer.setVisibility(View.GONE);
        }
    }

    private void onCodeInputClick(View view) {
        if (codeInputView != null) {
            codeInputView.resetCode();
        }
        // The tabs are refreshed even when there is no code input view to reset.
        if (bottomView != null) {
            bottomView.updateTabs();
        }
    }
}
