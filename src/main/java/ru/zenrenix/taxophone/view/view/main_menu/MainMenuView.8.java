package ru.zenrenix.taxophone.view.view.main_menu;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import java.util.Queue;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.data.requirements.RequirementsManager;
import ru.zenrenix.taxophone.data.settings.AppSettings;
import ru.zenrenix.taxophone.ui.dialogs.PhoneToDialDialog;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.utils.animation_utils.transitions.PanelTransitionAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.steps.AnimationStep;
import ru.zenrenix.taxophone.utils.animation_utils.steps.StepsRunner;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.base.CrewTypesPagerView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.TouchGestureDetector;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderFlowStep;
import ru.zenrenix.taxophone.view.view.special_transport.OrdersListView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportBottomSheetView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportDepartureView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportRequestView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportTimeView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportWorkTypesView;

// Moves the main menu between its screens and builds the transition queues that run for each move.
public class MainMenuView extends BaseViewContainerLayout implements MainMenuAddressesView.AddressesViewListener,
        MainMenuTabsView.Listener, CrewGroupSelectorView.CrewGroupSelectorListener,
        PaymentMenuView.PaymentOptionsMenuListener, MenuSelectionView.SelectionListener, MainMenuPanelView.Listener,
        SpecialTransportRequestView.SpecialTransportRequestListener, SpecialTransportDepartureView.Listener,
        SpecialTransportWorkTypesView.Listener, CrewTypesPagerView.CrewPagerListener, PagerView.PagerListener,
        MenuSelectRequirementsListView.RequirementsListener, MenuSelectPreOrderView.PreOrderListener,
        SuggestedAddressesView.TabActionListener, MenuRequirementAdditionalView.Listener,
        MenuCommentView.CommentListener, MenuTrackListView.TrackListListener,
        PhoneToDialDialog.PhoneToDialDialogListener, PhoneToDialView.PhoneListener,
        OrdersListView.OrdersListListener, CrewDetailView.CrewDetailListener,
        SpecialTransportBottomSheetView.BottomSheetListener, SpecialTransportTimeView.Listener,
        SelectCrewMenuView.SelectCrewListener, MenuBonusView.BonusListener, MenuExtrasView.Listener,
        MainMenuContract, MenuPreScreenView.Listener, MenuComboAddressesView.Listener,
        EntranceCommentView.EntranceCommentListener {
    private PagerView pagerView;
    private SuggestedAddressesView suggestedView;
    private MenuRequirementAdditionalView preOrderView;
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
    private ScreenActions queueActions;
    private CrewSelectActions fadeAnimator;
    private MainMenuTransitions layoutHelper;
    private MainMenuListener listener;
    private boolean isAnimating;
    private boolean isAddressEditing;
    private OrderFlowStep lastDisplayingType;
    private boolean isCrewDetailPending;
    private ViewGroup addressContainer;
    private TouchGestureDetector.GestureDirection animationCallback;
    private boolean isFrameVisible;
    private InterceptableFrameLayout mainContainer;
    private ViewGroup topContainer;
    private ViewGroup bottomContainer2;
    private MainMenuAddressesView crewSelectView;
    private MainMenuTabsView bottomView;
    private SelectCrewMenuView crewView;
    private CrewGroupSelectorView crewTypesView2;
    private CrewDetailView crewDetailView;
    private float dragOffset;
    private SpecialTransportRequestView addressSelectView;
    private SpecialTransportDepartureView departureView;
    private boolean addFromTrackPending;
    private boolean fastBottomEnabled;
    private OrdersListView addressesView;
    private SpecialTransportTimeView orderView;
    private SpecialTransportBottomSheetView bottomSheetView;
    private final g.c.f0.a<Integer> heightSubject = g.c.f0.a.i0();
    private int bottomViewHeight = -1;
    private int crewTypesViewHeight = -1;
    private boolean animationEnabled = true;
    private boolean isEnabled = true;
    private boolean draggingLeft = false;
    private boolean draggingRight = false;

    /**
     * Per-screen actions for the main menu. Each public-facing step checks whether its target view
     * is already in the main container, then either swaps views directly or starts a transition
     * queue through queueAnimator. In every start call here, the step transitions come first, the
     * alpha or default queue second, and the finish action last.
     */
    private class MenuStateActions {

        private void restoreMainView() {
            MainMenuView.this.setWhiteBackground();
            MainMenuView menu = MainMenuView.this;
            menu.hideKeyboard(menu);
            MainMenuView.this.setMainContainerDraggingState(true);
            MainMenuView mainMenu = MainMenuView.this;
            // When the crew select view is already shown, all transition work is skipped. The
            // new-design separator and drag-flag reset at the end still run.
            if (!mainMenu.containsView(R.id.main_view_container, mainMenu.crewSelectView)) {
                if (MainMenuView.this.getNeedToUseAnimation()) {
                    Queue queue;
                    PanelTransitionAnimator animator;
                    PropertyAnimator.FinishCallback finishCallback;
                    Queue<AnimationStep> alphaQueue;
                    if (AppSettings.getInstance().isNewDesignEnabled()) {
                        MainMenuView.this.crewTypesView2.updateRootHeight();
                        // The crew types view is put back GONE so it does not show before the
                        // transition finishes. showBottomAndMain makes it VISIBLE again.
                        MainMenuView.this.crewTypesView2.setVisibility(8);
                        if (MainMenuView.this.animationQueueFactory.isCrewTypeVisible()) {
                            MainMenuView menuRef = MainMenuView.this;
                            menuRef.replaceContainerView(R.id.crew_types_view_container, menuRef.crewTypesView2);
                        }
                        queue = MainMenuView.this.animationQueueFactory.getTransitions(OrderFlowStep.NOTHING_SELECTED, () -> clearBottomPanel(),
                                () -> showCrewSelectView());
                        animator = MainMenuView.this.animationQueueFactory;
                        finishCallback = () -> hideBackground();
                        alphaQueue = animator.buildAlphaTransitions(false, finishCallback);
                        MainMenuView.this.queueAnimator.start(queue, alphaQueue, MainMenuView.this.queueActions.createResetAction());
                    } else if (!OrderManager.getInstance().isTariffVisible()) {
                        if (OrderManager.getInstance().isCoordinateTracking()) {
                            // && binds tighter than ||, so the hasCrewType check applies only to
                            // PARTNER. The two suggested-address steps and FRAME_PARTNER always
                            // take this branch.
                            if (MainMenuView.this.lastDisplayingType == OrderFlowStep.SELECTING_ARRIVAL_FROM_SUGGESTED
                                    || MainMenuView.this.lastDisplayingType
                                    == OrderFlowStep.SELECTING_DEPARTURE_FROM_SUGGESTED
                                    || MainMenuView.this.lastDisplayingType == OrderFlowStep.FRAME_PARTNER
                                    || MainMenuView.this.lastDisplayingType == OrderFlowStep.PARTNER
                                    && !MainMenuView.this.animationQueueFactory.hasCrewType()) {
                                MainMenuView.this.bottomView.setVisibility(8);
                                MainMenuView menuRef = MainMenuView.this;
                                menuRef.replaceContainerView(R.id.bottom_view_container, menuRef.bottomView);
                            }
                            Queue<AnimationStep> bottomQueue = MainMenuView.this.animationQueueFactory.buildAlphaTransitions(false,
                                    () -> hideBottomSuggest());
                            Queue<AnimationStep> stepQueue = MainMenuView.this.animationQueueFactory.getTransitions(OrderFlowStep.NOTHING_SELECTED,
                                    () -> hideCrewTypeView(), () -> restoreCrewView(), () -> hideOverlays());
                            MainMenuView.this.queueAnimator.start(stepQueue, bottomQueue, MainMenuView.this.fadeAnimator.createCrewSelectAction());
                        }
                    } else {
                        // The bottom group stays visible only when returning from ADDING_ENTRANCE
                        // or when the additional group is disabled.
                        if (MainMenuView.this.lastDisplayingType != OrderFlowStep.ADDING_ENTRANCE && MainMenuView.this.animationQueueFactory.isAdditionalGroupEnabled()) {
                            MainMenuView.this.bottomView.setBottomGroupVisible(false);
                        }
                        // After a suggested-address step the bottom view is re-attached while
                        // GONE. Only a crew-type step hides just its additional group.
                        if (MainMenuView.this.lastDisplayingType != OrderFlowStep.SELECTING_ARRIVAL_FROM_SUGGESTED
                                && MainMenuView.this.lastDisplayingType
                                != OrderFlowStep.SELECTING_DEPARTURE_FROM_SUGGESTED) {
                            if (MainMenuView.this.lastDisplayingType == OrderFlowStep.SELECTING_CREW_TYPE) {
                                MainMenuView.this.bottomView.getAdditionalGroup().setVisibility(8);
                            }
                        } else {
                            MainMenuView.this.bottomView.setVisibility(8);
                            MainMenuView menuRef = MainMenuView.this;
                            menuRef.replaceContainerView(R.id.bottom_view_container, menuRef.bottomView);
                        }
                        MainMenuView.this.crewTypesView2.updateRootHeight();
                        MainMenuView.this.crewTypesView2.setVisibility(8);
                        if (MainMenuView.this.animationQueueFactory.isCrewTypeVisible()) {
                            MainMenuView menuRef = MainMenuView.this;
                            menuRef.replaceContainerView(R.id.crew_types_view_container, menuRef.crewTypesView2);
                        }
                        OrderFlowStep currentStep = MainMenuView.this.lastDisplayingType;
                        // Coming from EDITING_ALL_ADDRESS, the factory state is set to that step
                        // first. getTransitions then builds the way back to NOTHING_SELECTED from
                        // it rather than from whatever state the factory last held.
                        OrderFlowStep allAddress = OrderFlowStep.EDITING_ALL_ADDRESS;
                        if (currentStep == allAddress) {
                            MainMenuView.this.animationQueueFactory.setState(allAddress);
                        }
                        queue = MainMenuView.this.animationQueueFactory.getTransitions(OrderFlowStep.NOTHING_SELECTED, () -> clearBottomSheet(),
                                () -> showBottomAndMain());
                        animator = MainMenuView.this.animationQueueFactory;
                        finishCallback = () -> hideSuggestContainer();
                        alphaQueue = animator.buildAlphaTransitions(false, finishCallback);
                        MainMenuView.this.queueAnimator.start(queue, alphaQueue, MainMenuView.this.queueActions.createResetAction());
                    }
                } else {
                    MainMenuView.this.crewTypesView2.updateRootHeight();
                    MainMenuView menuRef = MainMenuView.this;
                    menuRef.replaceContainerView(R.id.main_view_container, menuRef.crewSelectView);
                    MainMenuView menuBottom = MainMenuView.this;
                    menuBottom.replaceContainerView(R.id.bottom_view_container, menuBottom.bottomView);
                    if (OrderManager.getInstance().isTariffVisible() && MainMenuView.this.animationQueueFactory.isAdditionalGroupEnabled()) {
                        MainMenuView.this.bottomView.setBottomGroupVisible(false);
                    }
                    MainMenuView menuForBottom = MainMenuView.this;
                    // Without animation, the current measured heights of the bottom and crew types
                    // views are stored on them via setViewTag, so later transitions start from
                    // these values.
                    menuForBottom.setViewTag(ViewAnimUtils.measureHeight(menuForBottom.bottomView), MainMenuView.this.bottomView);
                    MainMenuView menuForCrew = MainMenuView.this;
                    menuForCrew.setViewTag(ViewAnimUtils.measureHeight(menuForCrew.crewTypesView2), MainMenuView.this.crewTypesView2);
                    MainMenuView.this.animationQueueFactory.setState(OrderFlowStep.NOTHING_SELECTED);
                }
                // Runs on both the animated and non-animated paths, but only when the crew select
                // view was not already shown.
                MainMenuView.this.comboAddressesView.setReturnToTrack(false);
            }
            if (AppSettings.getInstance().isNewDesignEnabled()) {
                // A visibility other than 0 means the separator is hidden or gone, so the bottom
                // group is shown again.
                if (MainMenuView.this.bottomView.getBottomSeparator().getVisibility() != 0) {
                    MainMenuView.this.bottomView.setBottomGroupVisible(true);
                }
                // A zero measured height means a transition collapsed the separator. It is given
                // the corner-radius height back, truncated from the float pixel value; for
                // example, 16.5 becomes 16.
                if (MainMenuView.this.bottomView.getBottomSeparator().getMeasuredHeight() == 0) {
                    int cornerRadius = (int) MainMenuView.this.getResources().getDimension(R.dimen.screen_default_corner_radius);
                    ViewAnimUtils.setFixedHeight(MainMenuView.this.bottomView.getBottomSeparator(), cornerRadius);
                }
                if (MainMenuView.this.bottomView.getBottomSeparator().getAlpha() != 1.0f) {
                    MainMenuView.this.bottomView.getBottomSeparator().setAlpha(1.0f);
                }
                // The drag direction flags are cleared only in the new design. The old design
                // leaves them as they were.
                MainMenuView.this.draggingLeft = false;
                MainMenuView.this.draggingRight = false;
            }
        }

        private void showBottomAndMain() {
            MainMenuView.this.crewTypesView2.setVisibility(0);
            MainMenuView.this.bottomView.setVisibility(0);
            MainMenuView menu = MainMenuView.this;
            menu.replaceContainerView(R.id.main_view_container, menu.crewSelectView);
            // A transition may have left the additional group faded, so its alpha is forced back
            // to 1 before it is shown.
            if (MainMenuView.this.animationQueueFactory.isAdditionalGroupEnabled() && MainMenuView.this.bottomView.getAdditionalGroup().getAlpha() < 1.0f) {
                MainMenuView.this.bottomView.getAdditionalGroup().setAlpha(1.0f);
            }
            if (MainMenuView.this.animationQueueFactory.isCrewTypeVisible()) {
                MainMenuView mainMenu = MainMenuView.this;
                mainMenu.replaceContainerView(R.id.crew_types_view_container, mainMenu.crewTypesView2);
            }
        }

        /**
         * Shows the requirements pager at the given page. If the pager is already shown, it only
         * switches page and starts no transition.
         */
        private void showPagerPage(OrderFlowStep step, int page) {
            MainMenuView.this.setWhiteBackground();
            // The pre-screen container is left alone when coming from crew type selection.
            if (MainMenuView.this.lastDisplayingType != OrderFlowStep.SELECTING_CREW_TYPE) {
                MainMenuView.this.showPreScreenContainer();
            }
            MainMenuView menu = MainMenuView.this;
            if (!menu.containsView(R.id.main_view_container, menu.pagerView)) {
                if (MainMenuView.this.getNeedToUseAnimation()) {
                    OrderFlowStep currentStep = MainMenuView.this.lastDisplayingType;
                    OrderFlowStep nothingSelected = OrderFlowStep.NOTHING_SELECTED;
                    Queue<AnimationStep> queue;
                    // From NOTHING_SELECTED the transition state is reset and the panel fades in,
                    // and the factory state is set back to NOTHING_SELECTED. From any other step
                    // the default transitions are used.
                    if (currentStep == nothingSelected) {
                        MainMenuView.this.resetTransitionState();
                        queue = MainMenuView.this.animationQueueFactory.buildAlphaTransitions(true, null);
                        MainMenuView.this.animationQueueFactory.setState(nothingSelected);
                    } else {
                        queue = MainMenuView.this.animationQueueFactory.getDefaultTransitions();
                    }
                    Queue stepQueue;
                    StepsRunner runner;
                    PropertyAnimator.FinishCallback finishCallback;
                    // When tariffs are hidden and coordinate tracking is off, no queue starts and
                    // the pager is not attached.
                    if (OrderManager.getInstance().isTariffVisible()) {
                        stepQueue = MainMenuView.this.animationQueueFactory.getTransitions(step, () -> hideAdditionalGroupAndCrewTypes(), () -> showAdditionalGroupForComment());
                        runner = MainMenuView.this.queueAnimator;
                        finishCallback = MainMenuView.this.queueActions.createRequirementsWithPageAction(step, page);
                        runner.start(stepQueue, queue, finishCallback);
                    } else if (OrderManager.getInstance().isCoordinateTracking()) {
                        stepQueue = MainMenuView.this.animationQueueFactory.getTransitions(step, () -> updateCrewTypesView(), () -> animateCrewTypesView());
                        runner = MainMenuView.this.queueAnimator;
                        finishCallback = MainMenuView.this.fadeAnimator.createRequirementsAction(step, page);
                        runner.start(stepQueue, queue, finishCallback);
                    }
                } else {
                    MainMenuView menuRef = MainMenuView.this;
                    menuRef.replaceContainerView(R.id.main_view_container, menuRef.pagerView);
                }
                // Dragging is turned off whenever there are no requirements, whether or not a
                // transition ran.
                if (!RequirementsManager.getInstance().hasRequirements()) {
                    MainMenuView.this.setMainContainerDraggingState(false);
                }
            } else if (MainMenuView.this.pagerView != null) {
                MainMenuView.this.pagerView.setSelectedPage(page);
            }
        }

        /**
         * The drag state must be PRE_SCREEN before the view swap. The panel position is set only
         * after the pre-screen view is attached.
         */
        private void showPreScreen() {
            MainMenuView.this.tabLayout.setVisibility(8);
            MainMenuView menu = MainMenuView.this;
            menu.hideKeyboard(menu);
            MainMenuView.this.dragAnimator.setState(BaseDragAnimator.State.PRE_SCREEN);
            MainMenuView mainMenu = MainMenuView.this;
            mainMenu.replaceContainerView(R.id.main_view_container, mainMenu.preScreenView);
            MainMenuView.this.dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.PRE_POSITION);
            MainMenuView.this.showBottomViewAnimated();
            MainMenuView.this.showCrewTypesView();
        }

        private void hideSuggestContainer() {
            MainMenuView.this.addressContainer.setVisibility(8);
        }

        private void showTrackList() {
            MainMenuView.this.setWhiteBackground();
            MainMenuView.this.showPreScreenContainer();
            MainMenuView menu = MainMenuView.this;
            menu.hideKeyboard(menu);
            MainMenuView mainMenu = MainMenuView.this;
            // Nothing happens when the entrance view is already shown or animation is off. Unlike
            // the other steps, there is no direct swap fallback here.
            if (!mainMenu.containsView(R.id.main_view_container, mainMenu.driverOfferView) && MainMenuView.this.getNeedToUseAnimation()) {
                Queue<AnimationStep> queue;
                Queue alphaQueue;
                // While adding an entrance, the default transitions are used as they stand.
                // Otherwise the transition state is reset first and the panel fades in.
                if (isAddingEntrance()) {
                    // The bottom container returns to wrap-content so the transition measures it
                    // from its natural height.
                    ViewAnimUtils.setWrapContentHeight(MainMenuView.this.bottomContainer2);
                    if (OrderManager.getInstance().isTariffVisible() && MainMenuView.this.animationQueueFactory.isAdditionalGroupEnabled()) {
                        MainMenuView.this.bottomView.prepareForOverlay();
                    }
                    queue = MainMenuView.this.animationQueueFactory.getDefaultTransitions();
                    alphaQueue = MainMenuView.this.animationQueueFactory.getTransitions(OrderFlowStep.ADDING_ENTRANCE, null, () -> hideMainAndCrewTypesViews());
                } else {
                    MainMenuView.this.resetTransitionState();
                    ViewAnimUtils.setWrapContentHeight(MainMenuView.this.bottomContainer2);
                    if (OrderManager.getInstance().isTariffVisible() && MainMenuView.this.animationQueueFactory.isAdditionalGroupEnabled()) {
                        MainMenuView.this.bottomView.prepareForOverlay();
                    }
                    queue = MainMenuView.this.animationQueueFactory.buildAlphaTransitions(true, null);
                    alphaQueue = MainMenuView.this.animationQueueFactory.getTransitions(OrderFlowStep.ADDING_ENTRANCE, () -> prepareEntranceTransition(),
                            () -> resetBottomViewAnimation());
                }
                MainMenuView.this.queueAnimator.start(alphaQueue, queue, MainMenuView.this.queueActions.createUpdateAction());
            }
        }

        private void showFrameView() {
            MainMenuView.this.setWhiteBackground();
            MainMenuView.this.hideTouchContainer();
            MainMenuView menu = MainMenuView.this;
            if (!menu.containsView(R.id.main_view_container, menu.bottomSheetView)) {
                if (MainMenuView.this.getNeedToUseAnimation()) {
                    Queue<AnimationStep> queue;
                    // Only from NOTHING_SELECTED or an address-selection step is the state reset
                    // and the panel faded in. Every other step uses the default transitions.
                    if (MainMenuView.this.lastDisplayingType != OrderFlowStep.NOTHING_SELECTED
                            && MainMenuView.this.lastDisplayingType != OrderFlowStep.SELECTING_DEPARTURE_ADDRESS
                            && MainMenuView.this.lastDisplayingType != OrderFlowStep.SELECTING_ARRIVAL_ADDRESS) {
                        queue = MainMenuView.this.animationQueueFactory.getDefaultTransitions();
                    } else {
                        MainMenuView.this.resetTransitionState();
                        queue = MainMenuView.this.animationQueueFactory.buildAlphaTransitions(true, null);
                    }
                    Queue<AnimationStep> alphaQueue = MainMenuView.this.animationQueueFactory.getTransitions(OrderFlowStep.FRAME_PARTNER,
                            null, () -> hideCrewTypesAndBottomViews());
                    MainMenuView.this.queueAnimator.start(alphaQueue, queue, MainMenuView.this.queueActions.createDriverAction());
                } else {
                    MainMenuView mainMenu = MainMenuView.this;
                    mainMenu.replaceContainerView(R.id.main_view_container, mainMenu.bottomSheetView);
                }
            }
        }

        private void hideBottomSuggest() {
            MainMenuView.this.addressContainer.setVisibility(8);
        }

        private void showPartnerView() {
            MainMenuView.this.setWhiteBackground();
            MainMenuView.this.hideTouchContainer();
            MainMenuView menu = MainMenuView.this;
            if (!menu.containsView(R.id.main_view_container, menu.bottomSheetView)) {
                if (MainMenuView.this.getNeedToUseAnimation()) {
                    Queue<AnimationStep> queue;
                    // Uses the same reset rule as showFrameView. The partner step runs its own
                    // callbacks but shares the driver finish action.
                    if (MainMenuView.this.lastDisplayingType != OrderFlowStep.NOTHING_SELECTED
                            && MainMenuView.this.lastDisplayingType != OrderFlowStep.SELECTING_DEPARTURE_ADDRESS
                            && MainMenuView.this.lastDisplayingType != OrderFlowStep.SELECTING_ARRIVAL_ADDRESS) {
                        queue = MainMenuView.this.animationQueueFactory.getDefaultTransitions();
                    } else {
                        MainMenuView.this.resetTransitionState();
                        queue = MainMenuView.this.animationQueueFactory.buildAlphaTransitions(true, null);
                    }
                    Queue<AnimationStep> alphaQueue = MainMenuView.this.animationQueueFactory.getTransitions(OrderFlowStep.PARTNER,
                            () -> hideBottomViewIfNotTransport(), () -> hideCrewTypesView());
                    MainMenuView.this.queueAnimator.start(alphaQueue, queue, MainMenuView.this.queueActions.createDriverAction());
                } else {
                    MainMenuView mainMenu = MainMenuView.this;
                    mainMenu.replaceContainerView(R.id.main_view_container, mainMenu.bottomSheetView);
                }
            }
        }

        /**
         * The view passed in is attached by the finish action or by the direct swap, but the
         * already-shown check uses bonusView.
         */
        private void showBonusView(OrderFlowStep step, View view) {
            MainMenuView.this.setWhiteBackground();
            MainMenuView.this.showPreScreenContainer();
            MainMenuView menu = MainMenuView.this;
            if (!menu.containsView(R.id.main_view_container, menu.bonusView)) {
                if (MainMenuView.this.getNeedToUseAnimation()) {
                    Queue queue;
                    Queue<AnimationStep> alphaQueue;
                    if (OrderManager.getInstance().isTariffVisible()) {
                        ViewAnimUtils.setWrapContentHeight(MainMenuView.this.bottomContainer2);
                        queue = MainMenuView.this.animationQueueFactory.getTransitions(step, () -> prepareBonusView(), () -> finishBonusTransition());
                        alphaQueue = MainMenuView.this.animationQueueFactory.getDefaultTransitions();
                    } else {
                        // Without tariffs, this step animates only with coordinate tracking and
                        // the additional group enabled. Otherwise it returns without showing
                        // anything.
                        if (!OrderManager.getInstance().isCoordinateTracking() || !MainMenuView.this.animationQueueFactory.isAdditionalGroupEnabled()) {
                            return;
                        }
                        alphaQueue = MainMenuView.this.animationQueueFactory.getDefaultTransitions();
                        queue = MainMenuView.this.animationQueueFactory.getTransitions(step, null, () -> hideBottomViewForSuggested());
                    }
                    MainMenuView.this.queueAnimator.start(queue, alphaQueue, MainMenuView.this.queueActions.createViewAction(view));
                } else {
                    MainMenuView.this.replaceContainerView(R.id.main_view_container, view);
                }
            }
        }

        /**
         * Empties the main container before the next view is attached.
         */
        private void hideCrewTypeView() {
            MainMenuView.this.mainContainer.removeAllViews();
            ViewAnimUtils.setWrapContentHeight(MainMenuView.this.bottomContainer2);
            // After crew type or partner steps, the pre-screen container comes back. After
            // requirements, payment or pre-order steps, the bottom group comes back instead.
            if (MainMenuView.this.lastDisplayingType != OrderFlowStep.SELECTING_CREW_TYPE
                    && MainMenuView.this.lastDisplayingType != OrderFlowStep.PARTNER
                    && MainMenuView.this.lastDisplayingType != OrderFlowStep.FRAME_PARTNER) {
                if (MainMenuView.this.lastDisplayingType == OrderFlowStep.SELECTING_REQUIREMENTS
                        || MainMenuView.this.lastDisplayingType == OrderFlowStep.SELECTING_PAYMENT_OPTIONS
                        || MainMenuView.this.lastDisplayingType == OrderFlowStep.SELECTING_PRE_ORDER_TIME) {
                    MainMenuView.this.bottomView.setBottomGroupVisible(true);
                }
            } else {
                MainMenuView.this.showPreScreenContainer();
            }
        }

        private void showAddressView(OrderFlowStep step, View view) {
            MainMenuView.this.setWhiteBackground();
            MainMenuView.this.showPreScreenContainer();
            // The additional view is set on preOrderView before the containment check, so it is
            // updated even when preOrderView is already shown.
            MainMenuView.this.preOrderView.setAdditionalView(view);
            MainMenuView menu = MainMenuView.this;
            if (!menu.containsView(R.id.main_view_container, menu.preOrderView)) {
                if (MainMenuView.this.getNeedToUseAnimation()) {
                    Queue queue;
                    Queue<AnimationStep> alphaQueue;
                    if (OrderManager.getInstance().isTariffVisible()) {
                        ViewAnimUtils.setWrapContentHeight(MainMenuView.this.bottomContainer2);
                        queue = MainMenuView.this.animationQueueFactory.getTransitions(step, () -> hideAdditionalGroup(), () -> collapseAdditionalGroup());
                        alphaQueue = MainMenuView.this.animationQueueFactory.getDefaultTransitions();
                    } else {
                        // The same early return as in showBonusView. The pre-order view is not
                        // attached in that case.
                        if (!OrderManager.getInstance().isCoordinateTracking() || !MainMenuView.this.animationQueueFactory.isAdditionalGroupEnabled()) {
                            return;
                        }
                        alphaQueue = MainMenuView.this.animationQueueFactory.getDefaultTransitions();
                        queue = MainMenuView.this.animationQueueFactory.getTransitions(step, null, () -> hidePreOrderView());
                    }
                    MainMenuView.this.queueAnimator.start(queue, alphaQueue, MainMenuView.this.queueActions.createRequirementsAction());
                } else {
                    MainMenuView mainMenu = MainMenuView.this;
                    mainMenu.replaceContainerView(R.id.main_view_container, mainMenu.preOrderView);
                }
            }
        }

        /**
         * Always animates, ignoring getNeedToUseAnimation. Unlike showTrackList, it prepares the
         * bottom view for the overlay regardless of tariff settings.
         */
        private void showCrewView() {
            MainMenuView.this.setWhiteBackground();
            MainMenuView.this.showPreScreenContainer();
            MainMenuView menu = MainMenuView.this;
            if (!menu.containsView(R.id.main_view_container, menu.crewView)) {
                MainMenuView.this.resetTransitionState();
                ViewAnimUtils.setWrapContentHeight(MainMenuView.this.bottomContainer2);
                MainMenuView.this.bottomView.prepareForOverlay();
                Queue<AnimationStep> queue = MainMenuView.this.animationQueueFactory.buildAlphaTransitions(true, null);
                Queue<AnimationStep> stepQueue = MainMenuView.this.animationQueueFactory.getTransitions(OrderFlowStep.SELECTING_CREW,
                        () -> prepareCrewTypesView());
                MainMenuView.this.queueAnimator.start(stepQueue, queue, MainMenuView.this.queueActions.createSelectCrewAction());
            }
        }

        private void restoreCrewView() {
            // The crew types view is shown and attached only when the factory reports it visible.
            // Otherwise its container is emptied so no stale view remains.
            if (MainMenuView.this.animationQueueFactory.isCrewTypeVisible()) {
                MainMenuView.this.crewTypesView2.setVisibility(0);
            }
            MainMenuView.this.bottomView.setVisibility(0);
            MainMenuView menu = MainMenuView.this;
            menu.replaceContainerView(R.id.main_view_container, menu.crewSelectView);
            if (MainMenuView.this.animationQueueFactory.isCrewTypeVisible()) {
                MainMenuView mainMenu = MainMenuView.this;
                mainMenu.replaceContainerView(R.id.crew_types_view_container, mainMenu.crewTypesView2);
            } else {
                MainMenuView.this.clearContainer(R.id.crew_types_view_container);
            }
            // The additional group follows the separator's visibility as reported by the factory.
            if (MainMenuView.this.animationQueueFactory.isSeparatorVisible()) {
                MainMenuView.this.bottomView.getAdditionalGroup().setVisibility(0);
            }
        }

        /**
         * Both containers return to wrap-content, dropping any fixed heights a transition set.
         */
        private void hideOverlays() {
            ViewAnimUtils.setWrapContentHeight(MainMenuView.this.topContainer);
            ViewAnimUtils.setWrapContentHeight(MainMenuView.this.bottomContainer2);
        }
    }
}
