/*
 * Runs the bottom panel of the main screen as a state machine over OrderFlowStep. Callbacks from
 * child views and from the drag animator set the step with setDisplayingType, which keeps the
 * previous step in lastDisplayingType. They then call fillContainer, which dispatches on the step
 * to put one child into main_view_container and to restore the crew types and bottom rows. When
 * animation is wanted, the step methods run two queues from animationQueueFactory through
 * queueAnimator. A finish action then swaps the view in and re-attaches mainContainer to
 * dragAnimator. Touches go to dragAnimator, the touch container or the current child, by the swipe
 * direction contentView records.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.address.OrderEvent;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.domain.address.AddressSearch;
import ru.zenrenix.taxophone.domain.data.checks.Checks;
import ru.zenrenix.taxophone.domain.items.ItemsManager;
import ru.zenrenix.taxophone.domain.refresh.RefreshManager;
import ru.zenrenix.taxophone.domain.state.StateManager;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.fragments.dialogs.CityOfferDialog;
import ru.zenrenix.taxophone.fragments.dialogs.PhoneToDialDialog;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportItem;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationState;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationStateFactory;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.utils.animation_utils.steps.AnimationStep;
import ru.zenrenix.taxophone.utils.animation_utils.steps.StepsRunner;
import ru.zenrenix.taxophone.utils.animation_utils.transitions.PanelTransitionAnimator;
import ru.zenrenix.taxophone.view.activities.AddCardActivity;
import ru.zenrenix.taxophone.view.activities.FavoriteAddressActivity;
import ru.zenrenix.taxophone.view.activities.OrdersActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.adapters.ListDisplayMode;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.base.CrewTypesPagerView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.TouchGestureDetector;
import ru.zenrenix.taxophone.view.view.special_transport.AddingSpecialTransportView;
import ru.zenrenix.taxophone.view.view.special_transport.BottomSheetView;
import ru.zenrenix.taxophone.view.view.special_transport.DepartureView;
import ru.zenrenix.taxophone.view.view.special_transport.OrdersListView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportAttrsView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportCommentView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportDateView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportOptionsView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportRequestView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportSelectionView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportTimeView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportWorkTypesView;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressTarget;
import ru.zenrenix.taxophone.view.view.mapmodel.MarkersDisplayType;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderFlowStep;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderScreenState;

/**
 * Представление стартового экрана
 * <p>
 * Вью основного меню
 * <p>
 * Главный контейнер основного меню, отвечающий за анимацию и переходы.
 *
 * Выполняет следующие функции:
 * <p>
 * <ul>
 *     <li>Реализует перетаскивание нижнего меню пальцем</li>
 *     <li>Управляет анимированными переходами и предустановленными экранами при заказе</li>
 * </ul>
 * <p/>
 * Bottom panel of the main screen. It implements the listener interfaces of its child views, so
 * each child reports back here and this class moves between OrderFlowStep values and swaps views
 * in the containers.
 * <p>
 * Hosts the order menu and receives callbacks from its nested views. The current OrderFlowStep
 * decides what fillContainer shows, and most changes end with a refill.
 * <p>
 * Bottom panel of the main screen. It swaps its content according to the current order flow step,
 * moves between panel positions through a drag animator, and passes events from its child views on
 * to a single MainMenuListener.
 * <p>
 * Hosts the main menu bottom panel and listens to its child views. Each screen switch puts one
 * child into main_view_container and then re-attaches mainContainer to the drag animator.
 * <p>
 * Moves the main menu between its screens and builds the transition queues that run for each move.
 */
public class MainMenuView extends BaseViewContainerLayout implements MainMenuAddressesView.AddressesViewListener,
        MainMenuTabsView.Listener, CrewGroupSelectorView.CrewGroupSelectorListener, PaymentOptionsMenuView.PaymentOptionsMenuListener,
        MenuRequirementsTabsView.Listener, SuggestedAddressesView.SelectionListener, SpecialTransportRequestView.SpecialTransportRequestListener,
        DepartureView.DepartureListener, SpecialTransportWorkTypesView.Listener, CrewTypesPagerView.CrewPagerListener, MenuPagerView.Listener,
        MenuSelectRequirementsListView.RequirementsListener, MenuSelectPreOrderView.PreOrderListener, PaymentMenuView.TabActionListener, MenuRequirementAdditionalView.Listener,
        MenuCommentView.CommentListener, MenuTrackListView.TrackListListener, PhoneToDialDialog.PhoneToDialDialogListener,
        PhoneToDialView.PhoneListener, OrdersListView.OrdersListListener, CrewDetailView.CrewDetailListener,
        SpecialTransportTimeView.Listener, SpecialTransportOptionsView.Listener, SelectCrewMenuView.SelectCrewListener, MenuBonusView.BonusListener,
        CodeInputView.CodeInputListener, MainMenuActions, MenuPreScreenView.Listener,
        MenuComboAddressesView.Listener, EntranceCommentView.EntranceCommentListener, MainMenuDragAnimator.MainMenuListener {

    /**
     * Callbacks to the screen that hosts this panel; the listener may be null, and every call is
     * guarded.
     * <p>
     * Callbacks to the host of this panel, for step changes, address editing, height changes and
     * button and tab animations.
     * <p>
     * Интерфейс-слушатель событий, происходящих в {@link MainMenuView}.
     */
    public interface MainMenuListener {
        /**
         * Called by showMainScreenCrews with MAIN_SCREEN_CREWS once the panel has moved from the
         * pre-screen to the main crews screen.
         */
        void onDataChanged(MarkersDisplayType type);

        /**
         * Forwarded from onShowDetailsRequested, always with the tabs row bottomView as argument;
         * onDetailHidden is its counterpart, sent from onBottomDetailHidden.
         */
        void onDetailShown(MainMenuTabsView tabsView);

        void onDetailHidden(MainMenuTabsView tabsView);

        /**
         * Raised when the panel hands the map to the user: after hideMapSearchTab collapses it,
         * from onSearchClicked, and after each onSearchQuery refill.
         */
        void onMapSearchShown();

        /**
         * Reached through the public onAddressChanged(AddressSelectionType, String), which passes
         * its address text through unchanged as the second argument.
         */
        void onAddressChanged(AddressSelectionType type, String cityId);

        /**
         * Sent by onSelectionChanged(type, fromSuggestions) after the new step has been applied
         * and the container refilled.
         */
        void onAddressSelected(AddressSelectionType type);

        /**
         * Срабатывает, когда юзер выбирает адрес прибытия при заказе машины
         */
        void onAddressPicked();

        /**
         * Sent by onCrewSelected after the chosen crew is stored on the draft and the panel has
         * gone back to NOTHING_SELECTED.
         */
        void onClear();

        /**
         * Sent last by onReset, after the crew type, requirement and pager selections have been
         * cleared.
         */
        void onReset();

        void onDismissed();

        /**
         * Called whenever address editing ends or changes mode, for example by showMainScreen2,
         * restoreMainLayout and the editing-all-address paths; several callers follow it with
         * onEditingStarted.
         */
        void onAddressEditingDone();

        void onDetailsRequested();

        /**
         * Raised by onAddStopRequested, onOrderCleared and onClearRequested; onClearRequested
         * clears the draft route before sending it.
         */
        void onOrderCleared();

        void onCrewTypeChanged();

        /**
         * Sent by onAddressesRequested after the arrival suggestions step has been filled in.
         */
        void onArrivalSuggested();

        void onClosed();

        void onCancelled();

        void onCleared();

        /**
         * The most common closing call: finishSelection, onNothingSelected, showMainScreen and
         * others send it after refilling the container.
         */
        void onHide();

        /**
         * Sent on the first ACTION_MOVE of each gesture on the draggable container, which
         * moveNotified guards, and when hideMapSearchTab runs.
         */
        void onFormFilled();

        /**
         * Sent by handleBackPressed when Back moves from a map address step to its suggestions
         * step.
         */
        void onPanelOpened();

        /**
         * Срабатывает, когда юзер выбирает адрес отправления при заказе машины
         */
        void onAddressSelected();

        /**
         * Sent by setDisplayingType on every step change, before any refill, so the host sees the
         * new step even when the caller never calls fillContainer.
         */
        void onDisplayingTypeChanged(OrderFlowStep mDisplayingType);

        void onEditingStarted();

        /**
         * Receives true from showMainScreen2 once the main screen is rebuilt, and false from
         * onPreScreenSwitch before the pre-screen transition starts.
         */
        void onEnabledChanged(boolean enabled);

        void onCrewGroupShown();

        /**
         * Reported with getMenuHeight by applyDisplayingType at the start of each refill, and
         * again by the one-shot layout listener that observeMenuHeight adds.
         */
        void onHeightChanged(int height);

        void onCrewTypeSelected();

        void onLayoutReady();

        /**
         * animateButtons and animateTabs arrive here straight from the MainMenuView methods of the
         * same names; with a null listener no animation runs and the finish callback is never
         * called.
         */
        void animateButtons(View oldButton, View newButton, View floatButton, View[] views, int direction,
                            PropertyAnimator.FinishCallback finishAnimationCallback);

        void animateTabs(final View tabsContainer, View oldTabsView, View newTabsView, final View[] tabsList, int newTabsViewWidth, int oldTabsViewWidth,
                         PropertyAnimator.FinishCallback finishAnimationCallback);

        /**
         * Sent by resetBottomView at the end of collapseMenu's transition, and by
         * showAddressesView after the collapse to the map.
         */
        void onBottomChanged();

        /**
         * Sent by onEntranceRequested once the entrance step has been filled.
         */
        void onAddingEntranceStarted();

        void onAddressesRequested();

        void onRegisterTrafficJamView();

        void onUnregisterTrafficJamView();

        /**
         * Sent by onPaymentChanged before the crew group row is refilled.
         */
        void onPaymentChanged();

        /**
         * Sent by showAddressesView once the combo addresses view is in place with the panel at
         * the bottom position.
         */
        void onDone();

        /**
         * Sent by createSpecialTransportOrder.
         */
        void onSpecialTransportRequestMade();

        void onAddressTypeSelected(AddressSelectionType type);

        /**
         * createOrder forwards here; continueOrderFlow and onPartnerConfirmed reach it when
         * nothing is left to choose.
         */
        void onOrderCreateRequested();
    }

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
                           int endHeight, PropertyAnimator.FinishCallback callback);

        void onMapRequested();

        void onHeightChanged(int height);

        void animateCollapse(View fromView, View toView, View anchorView, View[] fadingViews, int targetHeight,
                             PropertyAnimator.FinishCallback callback);

        void onDisplayingTypeChanged(OrderFlowStep orderFlowStep);

        void onDetailsRequested();

        void onFramePartnerRequested();
    }

    /**
     * Holds the debounce timer and the four refresh subscriptions made by setupDragHelpers;
     * release clears it, which disposes them but leaves the container able to take new ones.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * emitHeight pushes the combined panel height here; as a BehaviorSubject it hands the latest
     * value to each new subscriber of getHeightMeasureSubject.
     */
    private final BehaviorSubject<Integer> heightSubject = BehaviorSubject.create();

    /**
     * Set by setSelectableByUser; while false, onCrewTypeDoubleClicked returns before opening the
     * crew type details.
     */
    private boolean isScrollable = true;
    /**
     * closeAddressesEdit clears it and onDebounceTimeout sets it back one second later, so the
     * close event is logged at most once in each one-second window.
     */
    private boolean animationEnabled = true;
    /**
     * True once a track-list gesture has passed its drag check. showDriverOffer reads it to focus
     * the entrance field later and then clears it; ACTION_UP clears it too.
     */
    private boolean isDragging;
    private boolean isFrameVisible;
    private boolean isTransparentBackground;
    private boolean isDefaultBackground = true;
    /**
     * Gate for forwarding pre-screen ACTION_MOVE events to dragAnimator: showPreScreenState clears
     * it, and the next ACTION_DOWN or ACTION_UP sets it again.
     */
    private boolean isEnabled = true;
    /**
     * Set by setNeedToMeasureView; onCrewTypeSelectionDone switches to SELECTING_CREW_TYPE only
     * while it is true.
     */
    private boolean isDraggingEnabled;
    /**
     * Both flags are set by the child through onScrollChanged and reset on most screen switches;
     * upward expansion checks draggingLeft and downward expansion checks draggingRight.
     */
    private boolean draggingLeft = false;
    private boolean draggingRight = false;
    /**
     * Set by onStopAddFromTrack and enableReturnToTrack, cleared by clearAddressEditingState. It
     * selects the expand branch of toggleSidePanel and lets selections not made from suggestions
     * return to EDITING_ALL_ADDRESS.
     */
    private boolean addFromTrackPending;
    private boolean isCrewDetailPending;
    /**
     * True when crewDetailView was attached and visible at the last applyDisplayingType;
     * animateToMainState, restoreMainLayout and onEditingAllAddressShown clear it.
     */
    private boolean isAnimating;
    /**
     * Makes the switch to the default background happen once per gesture when the drag content is
     * the crew group detail pager; reset on ACTION_UP.
     */
    private boolean crewGroupDetailShown;
    /**
     * Keeps onFormFilled to one call per pre-screen gesture; reset on ACTION_UP or ACTION_CANCEL.
     */
    private boolean moveNotified;
    private boolean isDefaultBackground2 = true;
    /**
     * Set once a track-list ACTION_MOVE has reached the child, so the final ACTION_UP goes to the
     * child as well, however far the finger moved.
     */
    private boolean dragStarted;
    private boolean drawerView;
    private boolean addressShowSearch;
    private boolean addressViewShown;
    private boolean resetAnimation;
    private boolean isDragEnabled;
    private boolean isLaidOut;
    private boolean isInitialized;
    private boolean menuActive;
    private boolean isMenuLocked;
    /**
     * fillContainer reads and clears this before it calls refreshAllChildViews, so each setting
     * triggers at most one refresh.
     */
    private boolean hasPendingUpdate;
    /**
     * Cleared by ScreenActions.showTrackList once the track list is in the main container.
     */
    private boolean trackListPending;
    private boolean fastBottomEnabled;

    // Data

    private int detailViewHeight = -1;
    /**
     * Together with detailViewHeight above, these are row heights in pixels, with -1 meaning not
     * measured yet; emitHeight stays silent until the rows it needs have been measured.
     */
    private int bottomViewHeight = -1;
    private int crewTypesViewHeight = -1;
    private int savedPosition = -1;
    private int savedTopPosition = -1;
    private int savedBottomPosition = -1;
    /**
     * Raw Y of the ACTION_DOWN on the main container, and -1 between gestures; isNearTouchStart
     * compares the lift position against it and against startX.
     */
    private float dragOffset;
    private float startX;

    // Gestures

    private TouchGestureDetector contentView;
    /**
     * Direction of the current gesture, written by the detector's onDirectionDetected; it is null
     * before the first detection, and the track list handler resets it to NOT_DETECTED on
     * ACTION_UP, which hasDetectedDirection also treats as unknown.
     */
    private TouchGestureDetector.GestureDirection animationCallback;

    // Layout

    private ViewGroup mainViewContainer;
    /**
     * The main_view_container. The code treats its child at index 0 as the current screen, resizes
     * it through its layout params and toggles its touch interception with
     * setMainContainerDraggingState.
     */
    private InterceptableFrameLayout mainContainer;

    // Main group

    private CodeInputView codeInputView;
    private boolean isAddressEditing;
    /**
     * Tabs and footer row kept in bottom_view_container; once tagged, its tag carries its measured
     * height, and resetMenuState clears the tag to force a new measurement.
     */
    private MainMenuTabsView bottomView;
    private MainMenuAddressesView crewSelectView;
    private TabLayout tabLayout;
    private MenuBonusView bonusView;
    private CrewDetailView crewDetailView;
    /**
     * Row in crew_types_view_container; like bottomView, its tag caches a measured height, set by
     * initCrewTypesTag or by the layout listener in showCrewTypesView.
     */
    private CrewGroupSelectorView crewTypesView2;
    /**
     * Also placed into crew_types_view_container on some pager steps, in place of crewTypesView2;
     * see toggleCrewTypesView and updateCrewTypesView.
     */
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
    /**
     * Pages for requirements, payment options and pre-order time; their indices come from the
     * adapter fields startPageIndex, currentPage and extraPages.
     */
    private MenuPagerView pagerView;

    // Special transport group

    private AddingSpecialTransportView addingSpecialTransportView;
    private SpecialTransportRequestView addressSelectView;
    private DepartureView departureView;
    private OrdersListView addressesView;
    private SpecialTransportTimeView orderView;
    private SpecialTransportWorkTypesView addressListView;
    private SpecialTransportOptionsView specialTransportOptionsView;
    private SpecialTransportCommentView menuCommentBottomSheet;
    private SpecialTransportSelectionView specialTransportSelectionView;
    private SpecialTransportDateView specialTransportDateView;
    private SpecialTransportAttrsView specialTransportAttrsView;
    private BottomSheetView bottomSheetView;

    // Helpers

    private MainMenuTransitions layoutHelper;
    private MainMenuDragAnimator dragAnimator;
    /**
     * Builds the step and alpha transition queues; it holds bottomView, crewTypesView and
     * crewTypesView2 and answers whether the crew type row and the additional group should be
     * shown. It and the helpers below are assigned at the end of initViews.
     */
    private PanelTransitionAnimator animationQueueFactory;
    /**
     * Runs a step queue, then an alpha queue, then a finish callback, in the order the step
     * methods pass them.
     */
    private StepsRunner queueAnimator;
    private MenuStateActions menuStateActions;
    private MenuTransitionActions specialTransportView;
    private ScreenActions queueActions;
    private CrewSelectActions fadeAnimator;
    /**
     * The single host listener; every call to it is guarded by a null check, and setListener may
     * replace it at any time.
     */
    private MainMenuListener listener;

    // State

    private ViewGroup bottomContainer2;
    /**
     * top_view_container, which starts hidden. It is the backdrop that alpha transitions fade in,
     * and it carries the per-step click action from createClickListener.
     */
    private ViewGroup addressContainer;
    /**
     * touch_container receives the track-list ACTION_DOWN and ACTION_UP, and the moves that are
     * not given to the child.
     */
    private ViewGroup touchContainer;
    /**
     * draggable_container. It owns the pre-screen touch listener and is made invisible in special
     * transport steps; its child 0 is what hideHeader hides.
     */
    private ViewGroup bottomContainer;
    /**
     * crew_types_view_container, the parent of either crewTypesView2 or crewTypesView.
     */
    private ViewGroup topContainer;
    /**
     * Written by setDisplayingType with the step shown just before the latest change.
     * <p>
     * The previous step, consulted by showMainAddresses and clearBottomSheet to choose how to
     * leave it.
     */
    private OrderFlowStep lastDisplayingType;
    /**
     * Step saved by collapseMenu; restoreDisplayingType restores it at the end of expandMenu and
     * then clears it.
     */
    private OrderFlowStep savedDisplayingType;
    /**
     * Current step. It is null until the first setDisplayingType, and applyDisplayingType does
     * nothing while it is null.
     */
    private OrderFlowStep displayingType;

    // Setup

    public MainMenuView(Context context) {
        super(context);
        // Every child view and helper is built here, so the listener methods can run as soon as
        // the panel exists.
        initViews();
    }

    /**
     * True only for a draft that exists and reports itself created; a missing draft counts as no
     * active order.
     */
    private boolean isOrderActive() {
        OrderModel currentOrder = OrderManager.getInstance().getDraft();
        if (currentOrder == null) {
            return false;
        }
        return currentOrder.isCreated();
    }

    private void initCrewTypesTag() {
        // Measures only when no height is cached yet; resetMenuState clears the tag, so the next
        // call measures again.
        if (crewTypesView2.getTag() == null) {
            setViewTag(ViewAnimUtils.measureHeight(crewTypesView2), crewTypesView2);
        }
    }

    /**
     * Click action for the address container in SELECTING_SPECIAL_TRANSPORT_ATTRS.
     */
    private void onBottomViewClick(View v) {
        if (addressesView != null) {
            addressesView.onBottomButtonClick();
        }
    }

    /**
     * Changes only the step and the tab state; the views already in the containers stay until the
     * next fillContainer.
     */
    private void resetToNothingSelected() {
        setDisplayingType(OrderFlowStep.NOTHING_SELECTED);
        setTabsAndButtonDisplayingType(OrderFlowStep.NOTHING_SELECTED);
    }

    /**
     * True for an upward swipe while mainContainer is still shorter than the content height; for
     * example, a height of 400 against a limit of 900 allows it. Outside a drag, a draggingLeft
     * reported by the child vetoes it.
     */
    private boolean isTrackListExpandable(boolean isDragging) {
        // The limit leaves out the bottom row only when the screen in use is the track list, which
        // is the case while an order is active.
        int maxHeight = calculateContentHeight(getViewToShow() instanceof MenuTrackListView);
        ViewGroup.LayoutParams params = mainContainer.getLayoutParams();
        return (isDragging || !draggingLeft) && animationCallback == TouchGestureDetector.GestureDirection.UP && params.height < maxHeight;
    }

    /**
     * A created order edits all addresses at once; a new order starts with the departure
     * suggestions.
     */
    private void startSelectingDeparture() {
        lastDisplayingType = displayingType;
        boolean isActive = isOrderActive();
        setDisplayingType(isActive ? OrderFlowStep.EDITING_ALL_ADDRESS : OrderFlowStep.SELECTING_DEPARTURE_FROM_SUGGESTED);
    }

    /**
     * Only vertical directions count as sliding the panel; horizontal ones leave the event to the
     * child.
     */
    private boolean isSliding() {
        return animationCallback != null && (animationCallback == TouchGestureDetector.GestureDirection.DOWN || animationCallback == TouchGestureDetector.GestureDirection.UP);
    }

    /**
     * Finish callback of the MAIN_SCREEN transitions started from the pre-screen.
     */
    private void showMainScreenCrews() {
        showMainScreen2();
        if (listener != null) {
            listener.onDataChanged(MarkersDisplayType.MAIN_SCREEN_CREWS);
            listener.onHide();
        }
    }

    /**
     * FAST when tariffs are visible, FULL when only coordinate tracking is on, and no change
     * otherwise. It needs pagerView, so initRequirementsView calls it after creating the pager.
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
     * Listener of the draggable container. It always returns true, so the container keeps
     * receiving the whole gesture; in special transport steps, or for a null event, it consumes
     * the event and does nothing else.
     */
    private boolean onPreScreenTouch(View view, MotionEvent event) {
        if (!isNotSpecialTransportState() || event == null) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                isEnabled = true;

                // On the pre-screen a downward swipe is not passed on, so the panel is not dragged
                // below its pre-screen position.
                if (animationCallback != TouchGestureDetector.GestureDirection.DOWN
                        || displayingType != OrderFlowStep.PRE_SCREEN) {
                    // createAnimationParams builds a fresh state for each event, carrying the
                    // event and the three row views.
                    dragAnimator.handleTouch(createAnimationParams(event), this);
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // onFormFilled fires once per gesture, on its first move.
                if (listener != null && !moveNotified) {
                    moveNotified = true;
                    listener.onFormFilled();
                }

                if (isEnabled && (animationCallback != TouchGestureDetector.GestureDirection.DOWN
                        || displayingType != OrderFlowStep.PRE_SCREEN)) {

                    // Passing true makes both checks ignore the child's dragging flags, so only
                    // the swipe direction and the container height decide.
                    if (isTrackListExpandable(true) || shouldExpandDown(true)) {
                        dragAnimator.handleTouch(createAnimationParams(event), this);
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                isEnabled = true;
                moveNotified = false;
                // The current content is attached before the final event reaches handleTouch, so
                // the animator settles with the view now in the container.
                dragAnimator.attachContentView(mainContainer);

                if (animationCallback != TouchGestureDetector.GestureDirection.DOWN
                        || displayingType != OrderFlowStep.PRE_SCREEN) {
                    dragAnimator.handleTouch(createAnimationParams(event), this);
                }
                break;
            }
        }

        // The detector sees every event after the switch, so a direction found on one move applies
        // from the next event.
        contentView.onTouchEvent(event);

        return true;
    }

    /**
     * Finish callback of toggleSidePanel's EXPANDED transition. Animation is switched off so that
     * the EDITING_ALL_ADDRESS case in fillContainer takes its direct path, and the crew type and
     * bottom rows are removed first.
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

        // TOP_POSITION is set before fillContainer, so the refill runs with the panel already
        // expanded.
        dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.TOP_POSITION);

        comboAddressesView.setFocusable(true);
        fillContainer();

        if (listener != null) {
            listener.onAddressEditingDone();
            listener.onEditingStarted();
        }
    }

    /**
     * Listener of mainContainer. It returns false, so the container's own handling goes on, and it
     * forwards events by hand to the touch container and to the current child.
     */
    private boolean onTrackListTouch(View view, MotionEvent event) {
        if (!isNotSpecialTransportState() || event == null) {
            // In special transport steps events go straight to the child, without direction
            // tracking.
            if (event != null) {
                dispatchToMainContainerChild(event);
            }
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // The start point is kept so isNearTouchStart can test the lift position.
                dragOffset = event.getRawY();
                startX = event.getRawX();
                dispatchToTouchContainer(event);
                dispatchToMainContainerChild(event);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Until the detector knows the direction, moves reach neither the child nor the
                // touch container.
                if (!hasDetectedDirection()) {
                    break;
                }

                if (isSliding()) {
                    // While the panel can still grow or shrink in the swipe direction, the move
                    // belongs to the panel: the child does not get it, and the touch container
                    // gets it only while isDragging is unset.
                    if (isTrackListExpandable(false) || shouldExpandDown(false)) {
                        if (!crewGroupDetailShown && dragAnimator.getContentView() instanceof CrewGroupDetailInfoPagerView) {
                            crewGroupDetailShown = true;
                            setDefaultBackground();
                        }

                        if (!isDragging) {
                            dispatchToTouchContainer(event);
                        }
                        break;
                    } else if ((animationCallback != TouchGestureDetector.GestureDirection.UP || !draggingLeft)
                            && (animationCallback != TouchGestureDetector.GestureDirection.DOWN || !draggingRight)) {
                        break;
                    } else {
                        isDragging = true;
                    }
                }

                // Horizontal moves always reach the child.
                dispatchToMainContainerChild(event);
                dragStarted = true;
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                dispatchToTouchContainer(event);

                // The child gets the lift if it has already received moves, or if the finger
                // stayed within 30 px of the start, which makes the gesture a tap.
                if (dragStarted || isNearTouchStart(event.getRawX(), event.getRawY())) {
                    dispatchToMainContainerChild(event);
                }

                // All gesture state returns to its idle values, with -1 for the start coordinates.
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

    /**
     * Null views are skipped; the tag stores an Integer height.
     */
    private void setViewTag(int tag, View view) {
        if (view != null) {
            view.setTag(tag);
        }
    }

    /**
     * Finish callback of toggleSidePanel's MAIN_SCREEN transition; the combo view regains focus
     * only if it is still attached.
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
     * measure(0, 0) passes UNSPECIFIED specs, so the row reports its natural height.
     */
    private void measureCrewTypesView() {
        crewTypesView2.measure(0, 0);
        crewTypesViewHeight = crewTypesView2.getMeasuredHeight();
        emitHeight();
    }

    /**
     * Makes the draggable container visible again when an earlier step hid it.
     */
    private void showPreScreenContainer() {
        if (bottomContainer.getVisibility() != VISIBLE) {
            bottomContainer.setVisibility(VISIBLE);
        }
    }

    private void refreshCrewTypes() {
        crewTypesView2.fillContainer();
    }

    /**
     * Receives the error resource id from hasPendingBack as its city id. Only a BaseActivity host
     * can show the dialog; with any other context nothing is shown.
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
     * A null view is ignored, and the swap happens only when the container is empty or its first
     * child is a different view.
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
        emitHeight();
    }

    /**
     * Keeps the panel height in step with the payment row: adding the row shrinks mainContainer by
     * the row height, and removing it grows it back. With a height of 800 and a 120 px row, adding
     * gives 680 and removing gives 920; the result is written as a fixed height.
     */
    private void toggleCrewTypesView() {
        ViewGroup.LayoutParams params;
        int newHeight;

        if (crewTypesView.hasAtLeastTwoFeatures() && !containsView(R.id.crew_types_view_container, crewTypesView)) {
            replaceContainerView(R.id.crew_types_view_container, crewTypesView);

            // The cached original height of crewTypesView2 is used, and a value of zero falls back
            // to measuring crewTypesView itself.
            int height = crewTypesView2.getViewOriginalHeight();
            if (height == 0) {
                height = ViewAnimUtils.measureHeight(crewTypesView);
            }

            params = mainContainer.getLayoutParams();
            newHeight = params.height - height;
        } else if (!crewTypesView.hasAtLeastTwoFeatures() && containsView(R.id.crew_types_view_container, crewTypesView)) {
            int height = crewTypesView2.getViewOriginalHeight();
            if (height == 0) {
                height = ViewAnimUtils.measureHeight(crewTypesView);
            }

            clearContainer(R.id.crew_types_view_container);

            params = mainContainer.getLayoutParams();
            newHeight = params.height + height;
        } else {
            // Nothing changes when the row's presence already matches hasAtLeastTwoFeatures().
            return;
        }

        params.height = newHeight;
        mainContainer.setLayoutParams(params);
        mainContainer.requestLayout();
    }

    /**
     * Called from the post in onHeightChanged with the sheet height.
     */
    private void setDetailViewHeight(int height) {
        detailViewHeight = height;
        emitHeight();
    }

    /**
     * The subscriptions keep the view instances passed here and live in disposables until release.
     */
    private void setupDragHelpers() {
        ViewRefresher subscriptions = new ViewRefresher(disposables);
        subscriptions.refreshPagerOnLoaded(pagerView);
        subscriptions.refreshPagerOnUpdated(pagerView);
        subscriptions.refreshPagerOnItems(pagerView);
        subscriptions.refreshViewsOnRefresh(pagerView, bottomView, crewTypesView2, crewTypesView);
    }

    private void setupPreScreenTouch() {
        bottomContainer.setOnTouchListener((view, event) -> onPreScreenTouch(view, event));
    }

    /**
     * Unlike the other two measurements, this one stores ViewAnimUtils.measureHeight rather than
     * getMeasuredHeight.
     */
    private void measureBottomOfferView() {
        bottomView.measure(0, 0);
        bottomViewHeight = ViewAnimUtils.measureHeight(bottomView);
        emitHeight();
    }

    /**
     * A one-second timer that sets animationEnabled again on the main thread; errors go to the
     * logger, and the disposable joins disposables so that release cancels it.
     */
    private void scheduleDebouncedUpdate() {
        Disposable disposable = Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> onDebounceTimeout(), AppLogger.getInstance()::logCaughtError);

        disposables.add(disposable);
    }

    private void setupTrackListTouch() {
        mainContainer.setOnTouchListener((view, event) -> onTrackListTouch(view, event));
    }

    /**
     * Finish callback of onBackClick's COLLAPSE transition: the panel goes to the bottom, the
     * keyboard closes, the whole menu container is hidden and the map search is announced.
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
     * thread. emitHeight runs once per view, three times in all, possibly before every
     * height is set.
     */
    private void postMeasurements() {
        crewTypesView2.post(() -> measureCrewTypesView());
        crewSelectView.post(() -> measureDetailView());
        bottomView.post(() -> measureBottomOfferView());
    }

    // Refresh

    private void refreshAllChildViews() {
        // Runs from fillContainer when hasPendingUpdate was set. Every view is null-checked; the
        // track list is refilled only while shown, and the pre-screen only on PRE_SCREEN.
        if (crewSelectView != null) {
            crewSelectView.fillContainer();
        }

        if (bottomView != null) {
            bottomView.refresh();
        }

        if (crewTypesView2 != null) {
            crewTypesView2.fillContainer();
        }

        if (pagerView != null) {
            pagerView.refresh();
        }

        if (crewTypesView != null) {
            crewTypesView.fillContainer();
        }

        if (trackListView != null && trackListView.isShown()) {
            trackListView.fillContainer();
        }

        if (comboAddressesView != null) {
            comboAddressesView.fillContainer();
            comboAddressesView.refreshSavedAddresses(false);
        }

        if (preScreenView != null && displayingType == OrderFlowStep.PRE_SCREEN) {
            preScreenView.fillContainer();
        }
    }

    // Mode

    private boolean isNotSpecialTransportState() {
        // True outside the six special transport steps listed. SELECTING_SPECIAL_TRANSPORT_OPTIONS
        // is not among them, so that step keeps the drag handle and the touch handling.
        return displayingType != OrderFlowStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT
                && displayingType != OrderFlowStep.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT
                && displayingType != OrderFlowStep.SELECTING_SPECIAL_TRANSPORT_WORK_TIME
                && displayingType != OrderFlowStep.ADDING_SPECIAL_TRANSPORT
                && displayingType != OrderFlowStep.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE
                && displayingType != OrderFlowStep.SELECTING_SPECIAL_TRANSPORT_ATTRS;
    }

    // Address selection

    private void showArrivalAddressSelection() {
        // The container is emptied first, so the check below always passes and the combo view
        // comes back in arrival mode with its input focused.
        clearContainer(R.id.main_view_container);

        if (!containsView(R.id.main_view_container, comboAddressesView)) {
            comboAddressesView.focusAddressInput();
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
            replaceContainerView(R.id.main_view_container, comboAddressesView);
        }

        mainViewContainer.setVisibility(VISIBLE);
        preScreenView.setAlpha(1);

        // setDisplayingType runs without fillContainer; the content was already placed by hand
        // above.
        setDisplayingType(OrderFlowStep.SELECTING_ARRIVAL_FROM_SUGGESTED);
        setTabsAndButtonDisplayingType(OrderFlowStep.NOTHING_SELECTED);

        dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.TOP_POSITION);

        Analytics.getInstance().logEvent("on_pre_screen_where_click", new Bundle());
        Analytics.getInstance().trackArrivalSelectionOpened();

        comboAddressesView.setFocusable(true);

        if (listener != null) {
            listener.onAddressEditingDone();
        }

        // Animation is turned on only at the end, for the next refill.
        setNeedToUseAnimation(true);
    }

    /**
     * Called when a drag begins: the combo view loses focus and the animator is re-attached with
     * the panel at the bottom.
     */
    private void hideAddressEditor() {
        comboAddressesView.setFocusable(false);
        dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.BOTTOM_POSITION);
        dragAnimator.attachContentView(mainContainer);
    }

    // Click handlers

    private void onRouteViewClick(View view) {
        // Click action for the address container in SELECTING_CREW_TYPE when coordinate tracking
        // has no crew types.
        if (crewDetailView != null) {
            crewDetailView.onRouteButtonClick();
        }
    }

    /**
     * Finish callback of expandMenu. If collapseMenu never saved a step, the step becomes null and
     * applyDisplayingType then skips its work.
     */
    private void restoreDisplayingType() {
        setDisplayingType(savedDisplayingType);
        comboAddressesView.setFocusable(false);
        dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.MAIN_POSITION);
        dragAnimator.attachContentView(mainContainer);
        savedDisplayingType = null;

        // The animator state is set only for the pre-screen; other steps keep the state of the
        // finished transition.
        if (displayingType == OrderFlowStep.PRE_SCREEN) {
            dragAnimator.setState(BaseDragAnimator.State.PRE_SCREEN);
        }
    }

    /**
     * Destination entry is offered only when the order is synced, destinations are enabled and the
     * main crew type is not a company one; a missing main crew type counts as not a company one.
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
     * On PRE_SCREEN, an untagged row is put into its container and removed again at once.
     * Elsewhere the row is attached only on NOTHING_SELECTED with no animation pending, and its
     * container is emptied when the factory says the row is hidden.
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

    /**
     * Click action for the address container in SELECTING_CREW_TYPE, except in the
     * tracking-without-crew-types case.
     */
    private void onDetailViewClick(View view) {
        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.onDetailButtonClick();
        }
    }

    /**
     * The throws clause matches the Rx Action that the timer calls.
     */
    private void onDebounceTimeout() throws Exception {
        animationEnabled = true;
    }

    /**
     * Dispatches the current step to MenuStateActions or MenuTransitionActions, which place the
     * step's view either directly or through a transition queue. The height report comes first,
     * while the views are still in their old places.
     */
    private void applyDisplayingType() {
        if (displayingType == null) {
            return;
        }
        AppLogger.getInstance().debug(MainMenuView.class, displayingType.name());
        if (listener != null) {
            listener.onHeightChanged(getMenuHeight());
        }

        if (crewTypesView2 != null) {
            // Partial selection of the crew group row is switched off on every refill.
            crewTypesView2.setPartialSelectable(false);
        }
        // isAnimating records whether the crew detail screen was showing at the moment the new
        // step is applied.
        isAnimating = crewDetailView != null && crewDetailView.isAttachedToWindow() && crewDetailView.getVisibility() == VISIBLE;
        switch (displayingType) {
            case NOTHING_SELECTED:
                menuStateActions.restoreMainView();
                break;
            case SELECTING_ARRIVAL_ADDRESS:
            case SELECTING_DEPARTURE_ADDRESS:
                menuStateActions.collapseToMain();
                break;
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                menuStateActions.showMainAddresses();
                break;
            case SELECTING_CREW_TYPE:
                menuStateActions.showCrewDetailOrPager();
                break;
            case ADDING_ENTRANCE:
                // With entrance entry disabled, the step goes through
                // MenuStateActions.showTrackList, which also ends with driverOfferView in place.
                if (AppSettings.getInstance().isEntranceEnabled()) {
                    specialTransportView.showEntranceCommentView();
                } else {
                    menuStateActions.showTrackList();
                }
                break;
            case ADDING_COMMENT:
                menuStateActions.showAddressView(OrderFlowStep.ADDING_COMMENT, commentView);
                break;
            case ADDING_PHONE:
                menuStateActions.showAddressView(OrderFlowStep.ADDING_PHONE, phoneToDialView);
                break;
            case SELECTING_REQUIREMENTS:
                // The three pager steps differ only in the adapter index they open; payment
                // options take getPaymentPagerIndex.
                menuStateActions.showPagerPage(OrderFlowStep.SELECTING_REQUIREMENTS, pagerView.getPagerAdapter().startPageIndex);
                break;
            case SELECTING_PRE_ORDER_TIME:
                menuStateActions.showPagerPage(OrderFlowStep.SELECTING_PRE_ORDER_TIME, pagerView.getPagerAdapter().extraPages);
                break;
            case SELECTING_PAYMENT_OPTIONS:
                menuStateActions.showPagerPage(OrderFlowStep.SELECTING_PAYMENT_OPTIONS, getPaymentPagerIndex());
                break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                specialTransportView.showWorkTypesView();
                break;
            case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                specialTransportView.showOrdersListView();
                break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                specialTransportView.showSpecialTransportWorkTimeView();
                break;
            case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                specialTransportView.showSpecialTransportRequestView();
                break;
            case ADDING_SPECIAL_TRANSPORT:
                specialTransportView.showAddingSpecialTransport();
                break;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                specialTransportView.showSpecialTransportDateView();
                break;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                specialTransportView.showCommentView();
                break;
            case EDITING_ALL_ADDRESS:
                menuStateActions.showEditingAllAddress();
                break;
            case PARTNER:
                menuStateActions.showPartnerView();
                break;
            case SELECTING_CREW:
                menuStateActions.showCrewView();
                break;
            case CODE_INPUT:
                menuStateActions.showBonusView(OrderFlowStep.CODE_INPUT, codeInputView);
                break;
            case BONUS_SELECT:
                menuStateActions.showBonusView(OrderFlowStep.BONUS_SELECT, bonusView);
                break;
            case PRE_SCREEN:
                menuStateActions.showPreScreen();
                break;
            case FRAME_PARTNER:
                menuStateActions.showFrameView();
                break;
        }
    }

    /**
     * The pager indicator shows only on the crew type step with tariffs visible; INVISIBLE keeps
     * its space when tariffs are hidden, and every other step removes it. A null step leaves it as
     * it is.
     */
    private void updatePagerVisibility() {
        if (displayingType != null) {
            int visibility;
            switch (displayingType) {
                case SELECTING_CREW_TYPE:
                    visibility = OrderManager.getInstance().isTariffVisible() ? View.VISIBLE : View.INVISIBLE;
                    break;
                default:
                    visibility = View.GONE;
            }
            setPagerVisibility(visibility);
        }
    }

    private void handleWorkTimeClick(View view) {
        if (orderView != null) {
            orderView.tryOpenTransportSelection();
        }
    }

    /**
     * Mirror of updateCrewTypesVisibility for bottomView: on PRE_SCREEN an untagged row is
     * attached and removed at once; otherwise the row is attached only on NOTHING_SELECTED with no
     * animation pending.
     */
    private void showBottomView() {
        if (displayingType == OrderFlowStep.PRE_SCREEN) {
            if (bottomView.getTag() == null) {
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
     * Each of the three background setters leaves exactly one flag true and skips the resource
     * call when its own flag is already set. Since isDefaultBackground starts true, this method
     * does nothing until another background has been applied.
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
        if (preOrderView != null) {
            preOrderView.performAction();
        }
    }

    private void setTransparentBackground() {
        if (!isTransparentBackground) {
            isTransparentBackground = true;
            isDefaultBackground = false;
            isFrameVisible = false;
            mainContainer.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        }
    }

    /**
     * Once the row has been laid out, the one-shot listener stores its height as the tag and, on
     * the pre-screen, takes the row out again. A dead observer ends the call without adding a
     * listener.
     */
    private void showCrewTypesView() {
        if (animationQueueFactory.isCrewTypeVisible() && !containsView(R.id.crew_types_view_container, crewTypesView2)) {
            if (crewTypesView2.getTag() == null) {
                updateCrewTypesVisibility();
                ViewTreeObserver viewTreeObserver = crewTypesView2.getViewTreeObserver();

                if (!viewTreeObserver.isAlive()) {
                    return;
                }
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        crewTypesView2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int height = ViewAnimUtils.measureHeight(crewTypesView2);
                        setViewTag(height, crewTypesView2);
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
            mainContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        }
    }

    /**
     * Same pattern as showCrewTypesView, for bottomView in bottom_view_container.
     */
    private void showBottomViewAnimated() {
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

    /**
     * Click action for the address container in EDITING_ALL_ADDRESS; the list is refilled and its
     * opening logged.
     */
    private void onTrackListClick(View view) {
        if (trackListView != null) {
            trackListView.fillContainer();
            Analytics.getInstance().logTrackListOpened();
        }
    }

    /**
     * True when a comment can be entered, the order is out of town, or the selected type has at
     * least one requirement.
     */
    private boolean hasRequirementsOrOptions() {
        CrewType type = CrewTypeManager.getInstance().getSelectedType();
        boolean isCommentVisible = OrderManager.getInstance().isCommentEnabled();
        boolean isNonCity = OrderManager.getInstance().isNonCityOrder();
        List<Requirement> arrayList = RequirementsManager.getInstance().getRequirementsByType(type);

        return isCommentVisible || isNonCity || (arrayList != null && !arrayList.isEmpty());
    }

    /**
     * Only the first child gets the event; an empty container drops it.
     */
    private void dispatchToMainContainerChild(MotionEvent event) {
        if (event != null && mainContainer.getChildCount() > 0) {
            View child = mainContainer.getChildAt(0);
            if (child != null) {
                child.dispatchTouchEvent(event);
            }
        }
    }

    /**
     * In this mode the crew type step shows crewDetailView; otherwise it shows
     * crewGroupDetailPager.
     */
    private boolean isCrewGroupDetailMode() {
        return OrderManager.getInstance().isCoordinateTracking() && CrewTypeManager.getInstance().hasGroupDetails();
    }

    private void dispatchToTouchContainer(MotionEvent event) {
        if (event != null) {
            touchContainer.dispatchTouchEvent(event);
        }
    }

    private void onTrackListUpdated(View view) {
        if (trackListView != null) {
            trackListView.fillContainer();
        }
    }

    /**
     * Rebuilds the main screen by hand: the bottom row, the crew type row when the factory allows
     * it, and crewSelectView in an emptied main container. It then runs one refill and resets the
     * panel to MAIN_POSITION.
     */
    private void showMainScreen2() {
        setDisplayingType(OrderFlowStep.NOTHING_SELECTED);
        if (!containsView(R.id.bottom_view_container, bottomView)) {
            replaceContainerView(R.id.bottom_view_container, bottomView);
            ViewAnimUtils.setWrapContentHeight(bottomContainer2);
        }
        if (animationQueueFactory.isCrewTypeVisible()) {
            if (!containsView(R.id.crew_types_view_container, crewTypesView2)) {
                ViewAnimUtils.setWrapContentHeight(topContainer);
                replaceContainerView(R.id.crew_types_view_container, crewTypesView2);
            }
        } else {
            clearContainer(R.id.crew_types_view_container);
        }
        clearContainer(R.id.main_view_container);
        if (!containsView(R.id.main_view_container, crewSelectView)) {
            replaceContainerView(R.id.main_view_container, crewSelectView);
        }
        preScreenView.setAlpha(1);
        if (OrderManager.getInstance().isTariffVisible() && OrderManager.getInstance().isCrewTypeShown()) {
            // With tariffs visible and a crew type shown, the additional group is hidden before
            // the refill.
            bottomView.setAdditionalGroupShown(false);
        }
        fillContainer();
        if (listener != null) {
            listener.onAddressEditingDone();
        }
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

    /**
     * Builds the address container's click action for a step. SELECTING_DEPARTURE_ADDRESS,
     * SELECTING_ARRIVAL_ADDRESS and EDITING_ALL_ADDRESS also close the keyboard while the action
     * is built. Steps not listed, and SELECTING_ARRIVAL_ADDRESS, get null, which leaves the
     * container with no click listener.
     */
    private View.OnClickListener createClickListener(OrderFlowStep orderFlowStep) {
        if (orderFlowStep == null) {
            return null;
        }
        CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
        OrderManager orderManager = OrderManager.getInstance();
        switch (orderFlowStep) {
            case SELECTING_CREW_TYPE:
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
                prepareAddressSelection();
                return this::onTrackListUpdated;
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                return this::onAddressSelectionDone;
            case SELECTING_ARRIVAL_ADDRESS:
                prepareAddressSelection();
                break;
            case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                return this::onRequestViewClick;
            case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                return this::onBottomViewClick;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                return this::onDepartureViewClick;
            case ADDING_SPECIAL_TRANSPORT:
                return this::onAddingTransportClick;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                return this::onWorkTypesClick;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                return this::onCommentBackClick;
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
                return this::onBonusBackClick;
            case ADDING_ENTRANCE:
                return this::onDriverOfferClick;
        }
        return null;
    }

    /**
     * A created order starts from the hidden state for the step, and a new one from the visible
     * state. The pre-screen is the content, and crewTypesView2 fills both the primary and the
     * secondary slots.
     */
    private AnimationState createAnimationParams(MotionEvent touchEvent) {
        AnimationState animationState;
        if (isOrderActive()) {
            animationState = AnimationStateFactory.createHiddenState(displayingType);
        } else {
            animationState = AnimationStateFactory.createVisibleState(displayingType);
        }

        animationState.contentView = preScreenView;
        animationState.primaryView = crewTypesView2;
        animationState.secondaryView = crewTypesView2;
        animationState.tertiaryView = bottomView;
        animationState.touchEvent = touchEvent;

        return animationState;
    }

    /**
     * Click action for the address container in SELECTING_CREW.
     */
    private void onCrewClick(View view) {
        if (crewView != null) {
            crewView.handleBack();
        }
    }

    // Height left for content below the small header; optionally excludes the bottom container
    private int calculateContentHeight(boolean excludeBottom) {
        OrderManager orderManager = OrderManager.getInstance();
        int headerHeight = (int) getResources().getDimension(R.dimen.header_view_height_small);
        int cornerRadius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        int containerHeight = mainViewContainer.getMeasuredHeight();
        int bottomHeight = bottomContainer2.getMeasuredHeight();
        if (orderManager.isTariffVisible() && orderManager.isCrewTypeShown()) {
            // With tariffs and a crew type shown, the buttons part of the tabs row does not count
            // toward the bottom height.
            bottomHeight -= bottomView.getButtonsViewHeight();
        }
        // For example, a 1600 px container, a 120 px header and a 24 px radius give 1456; with a
        // 300 px bottom row left out this becomes 1156, less the screen corner radius when tariffs
        // are visible.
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
        if (isCrewGroupDetailMode()) {
            return crewDetailView;
        }
        return crewGroupDetailPager;
    }

    /**
     * The main screen's base height is 120 dp when card payment is blocked and 60 dp otherwise.
     */
    private int getMainContainerHeight() {
        OrderManager orderManager = OrderManager.getInstance();
        int dp = orderManager.isCardPaymentBlocked() ? 120 : 60;
        return ScreenUtils.dpToPx(dp);
    }

    /**
     * Screen height less the status bar and the small header, for example 2000 - 60 - 150 = 1790
     * px; onHeightChanged passes it to dragAnimator as the expanded height.
     */
    private int getMenuExpandedHeight() {
        int statusBarHeight = ScreenUtils.getStatusBarHeight();
        int smallHeaderHeight = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.header_view_height_small);
        int menuExpandedHeight = ScreenUtils.getScreenHeight() - statusBarHeight - smallHeaderHeight;
        return menuExpandedHeight;
    }

    /**
     * Coordinate tracking with no requirement at all opens the start page; every other case opens
     * the adapter's current page.
     */
    private int getPaymentPagerIndex() {
        if (OrderManager.getInstance().isCoordinateTracking()) {
            if (RequirementsManager.getInstance().hasAnyRequirement()) {
                return pagerView.getPagerAdapter().currentPage;
            } else {
                return pagerView.getPagerAdapter().startPageIndex;
            }
        } else {
            return pagerView.getPagerAdapter().currentPage;
        }
    }

    private Bundle getRequirementsEventBundle() {
        CrewType type = CrewTypeManager.getInstance().getSelectedType();
        List<Requirement> requirements = RequirementsManager.getInstance().getSelectedRequirements(type, true, true);
        Bundle bundle = new Bundle();
        // The flag is sent as the string true or false, according to the requirements selected for
        // the current type.
        bundle.putString("requirements_selected", requirements != null && !requirements.isEmpty() ? "true" : "false");
        return bundle;
    }

    /**
     * The base height, plus the crew types row when the factory has one, plus the bottom row; for
     * example 180 + 240 + 300 = 720 px.
     */
    private int getTargetMainScreenHeight() {
        int mainContainerHeight = getMainContainerHeight();
        return (animationQueueFactory.hasCrewType()
                ? mainContainerHeight + ViewAnimUtils.measureHeight(crewTypesView2)
                : mainContainerHeight) + ViewAnimUtils.measureHeight(bottomView);
    }

    /**
     * The screen the panel expands into: the track list for a created order and the combo
     * addresses otherwise.
     */
    private View getViewToShow() {
        if (isOrderActive()) {
            return trackListView;
        }
        return comboAddressesView;
    }

    private void hideTouchContainer() {
        if (touchContainer.getVisibility() == View.VISIBLE) {
            touchContainer.setVisibility(View.GONE);
        }
    }

    private void onCodeInputClick(View view) {
        if (codeInputView != null) {
            codeInputView.resetCode();
        }
        if (bottomView != null) {
            bottomView.refresh();
        }
    }

    /**
     * Inflates the layout first so the container lookups succeed, then builds every child view
     * with this panel as its listener. Only after that does it wire the animator, touch handling,
     * subscriptions, measurements and helpers, which all refer to those views.
     */
    private void initViews() {
        Context context = getContext();
        LayoutInflater.from(context).inflate(R.layout.layout_main_activity_menu_view, this, true);

        preScreenView = new MenuPreScreenView(context);
        // The pre-screen display type is decided here from the current order and settings, and
        // again on every fillContainer.
        preScreenView.refreshAddresses();
        preScreenView.setListener(this);
        updatePreScreenDisplayType();
        bottomContainer = (ViewGroup) findViewById(R.id.draggable_container);
        tabLayout = findViewById(R.id.indicator);
        mainViewContainer = findViewById(R.id.all_menu_container);
        mainContainer = findViewById(R.id.main_view_container);
        // Interception starts on; setMainContainerDraggingState changes it for each screen.
        mainContainer.setInterceptable(true);
        bottomContainer2 = findViewById(R.id.bottom_view_container);
        addressContainer = findViewById(R.id.top_view_container);
        touchContainer = findViewById(R.id.touch_container);
        // The address container starts hidden; resetAddressContainer or showBackground shows it
        // when a transition needs the backdrop.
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

        // pagerView and crewTypesView are created here, before bottomView; setupDragHelpers and
        // initAnimationHelpers below need all three.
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
        addressesView.setDisplayMode(ListDisplayMode.Mode.PARAMS);
        addressesView.setListener(this);

        addingSpecialTransportView = new AddingSpecialTransportView(context);
        addingSpecialTransportView.setListener(this);
        addingSpecialTransportView.setIndicator(tabLayout);
        addingSpecialTransportView.fillContainer();
        orderView = new SpecialTransportTimeView(context);
        orderView.setListener(this);
        specialTransportDateView = new SpecialTransportDateView(context);
        specialTransportDateView.setListener(this);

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

        // dragAnimator must exist before the touch listeners can deliver events, and the helpers
        // come last because they capture the views built above.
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
                // registered first. The listener removes itself, so updateHeaderHeight runs only
                // once, with mainViewContainer already laid out.
                animationQueueFactory.updateHeaderHeight(mainViewContainer);
            }
        });
        // The factory holds the three rows created in initViews, so it has to be built after them.
        animationQueueFactory = new PanelTransitionAnimator(mainViewContainer, bottomView, crewTypesView, crewTypesView2);
        queueAnimator = new StepsRunner();
        menuStateActions = new MenuStateActions();
        specialTransportView = new MenuTransitionActions();
    }

    private void onBonusBackClick(View view) {
        if (bonusView != null) {
            bonusView.handleBackPressed();
        }
        if (bottomView != null) {
            bottomView.refresh();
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

    /**
     * Leaves the container visible but fully transparent, ready for an alpha transition to fade it
     * in.
     */
    private void resetAddressContainer() {
        addressContainer.setVisibility(View.GONE);
        addressContainer.setAlpha(0);
        addressContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The pager starts out non-scrollable; onRefresh allows scrolling and onPaymentSelected turns
     * it off again.
     */
    private void initRequirementsView() {
        pagerView = new MenuPagerView(getContext());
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
        MenuPagerView requirementsView = pagerView;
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
                animationCallback = direction;
            }
        };
    }

    /**
     * Each refill adds one listener, which removes itself after the next layout and then reports
     * getMenuHeight.
     */
    private void observeMenuHeight() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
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
     * All three heights go back to unmeasured, so emitHeight stays silent until the posted
     * measurements arrive.
     */
    private void resetHeights() {
        detailViewHeight = -1;
        bottomViewHeight = -1;
        crewTypesViewHeight = -1;
        postMeasurements();
    }

    /**
     * True for a downward swipe while mainContainer is taller than the animator's default bottom
     * inset; for example, 500 px against 200 px allows it. Without the flag, a draggingRight from
     * the child vetoes it.
     */
    private boolean shouldExpandDown(boolean animate) {
        int dragMinValue = dragAnimator.getDefaultBottomInset();
        ViewGroup.LayoutParams layoutParams = mainContainer.getLayoutParams();
        return (animate || !draggingRight) && animationCallback == TouchGestureDetector.GestureDirection.DOWN && layoutParams.height > dragMinValue;
    }

    /**
     * NONE counts as departure; any type not listed returns without changing the step.
     */
    private void applySelectionType(AddressSelectionType type) {
        OrderFlowStep nextStep;
        switch (type) {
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
        // Example: a start at (100, 500) and a lift at (120, 520) differ by 20 on each axis and
        // count as a tap; a lift at (100, 540) differs by 40 and does not. With no recorded start
        // the answer is false.
        if (dragOffset != -1 && startX != -1) {
            float yOffset = Math.abs(dragOffset - y);
            float xOffset = Math.abs(startX - x);
            return yOffset < 30 && xOffset < 30;
        }

        return false;
    }

    private void onRequestViewClick(View view) {
        if (addressSelectView != null) {
            addressSelectView.handleIncompleteInput();
        }
    }

    /**
     * The comment text is saved into the order before leaving. The flow then goes to the special
     * transport request when that feature is on, and to the requirements otherwise.
     */
    private void openRequirementsSelection() {
        OrderManager.getInstance().setComment(commentView.getOrderComment());
        boolean showSpecialTransport = AppSettings.getInstance().isSpecialTransportEnabled();
        onItemSelected(showSpecialTransport ? OrderScreenState.SELECTING_SPECIAL_TRANSPORT_REQUEST : OrderScreenState.SELECTING_REQUIREMENTS);
    }

    private void resetDisplayingType() {
        setDisplayingType(OrderFlowStep.NOTHING_SELECTED);
    }

    /**
     * The flag is passed on as excludeBottom, so true leaves room for the bottom row.
     */
    private void setMainContainerTargetHeight(boolean animate) {
        int newTargetHeight = calculateContentHeight(animate);
        ViewGroup.LayoutParams params = mainContainer.getLayoutParams();
        params.height = newTargetHeight;

        mainContainer.setLayoutParams(params);
        mainContainer.requestLayout();
    }

    // Меняем адреса, в зависимости от состояния
    private void setSelectedAddressType(OrderFlowStep displayingType) {
        if (displayingType == null) {
            return;
        }
        // Other steps leave the address target of crewSelectView unchanged.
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

    /**
     * Maps a flow step to the tab row's screen state. Special transport options map to
     * SELECTING_SPECIAL_TRANSPORT_REQUEST and attributes to SELECTING_WORK_ATTRS; steps with no
     * tab state, such as PRE_SCREEN or the address steps, fall to NOTHING_SELECTED.
     */
    private void setTabsAndButtonDisplayingType(OrderFlowStep displayingType) {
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

    /**
     * Both null and NOT_DETECTED mean that no direction is known yet.
     */
    private boolean hasDetectedDirection() {
        return animationCallback != null && animationCallback != TouchGestureDetector.GestureDirection.NOT_DETECTED;
    }

    private void onDepartureViewClick(View view) {
        if (departureView != null) {
            departureView.handleBack();
        }
    }

    /**
     * Example: calls at 0 ms and at 500 ms log the close event once; a call at 1200 ms, after the
     * timer has fired, logs it again.
     */
    private void closeAddressesEdit() {
        if (animationEnabled) {
            animationEnabled = false;
            scheduleDebouncedUpdate();
            Analytics.getInstance().logEvent("on_addresses_edit_close", new Bundle());
        }
    }

    /**
     * Combines the measured rows and the corner radius into one height. On the pre-screen only the
     * detail height counts; elsewhere the detail and bottom heights are needed, plus the crew
     * types row when the factory shows it. Example: 400 + 200 + 150 + 24 = 774, or 624 without the
     * row.
     */
    private void emitHeight() {
        int cornerRadius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        if (displayingType == OrderFlowStep.PRE_SCREEN) {
            if (detailViewHeight != -1) {
                heightSubject.onNext(detailViewHeight + cornerRadius);
            }
        } else if (detailViewHeight != -1 && bottomViewHeight != -1 && (!animationQueueFactory.isCrewTypeVisible() || crewTypesViewHeight != -1)) {
            heightSubject.onNext(detailViewHeight + bottomViewHeight + (animationQueueFactory.isCrewTypeVisible() ? crewTypesViewHeight : 0) + cornerRadius);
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

    /**
     * Requirements or options log the requirements event with its bundle; when there are none, the
     * pre-order event is logged only if location is enabled.
     */
    private void sendRequirementsOpenEvent() {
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
        if (bottomView.getTag() == null) {
            setViewTag(ViewAnimUtils.measureHeight(bottomView), bottomView);
        }
    }

    private void onWorkTypesClick(View view) {
        if (addressListView != null) {
            addressListView.tryOpenRequestSelection();
        }
    }

    /**
     * Reads back the selection type that setDisplayingType stored in SavedAddressesProvider; any
     * other type leaves the step unchanged.
     */
    private void syncDisplayingTypeWithSavedAddress() {
        AddressSelectionType addressType = SavedAddressesProvider.getInstance().getListener();
        if (addressType == AddressSelectionType.DEPARTURE) {
            setDisplayingType(OrderFlowStep.SELECTING_DEPARTURE_ADDRESS);
        } else if (addressType == AddressSelectionType.ARRIVAL) {
            setDisplayingType(OrderFlowStep.SELECTING_ARRIVAL_ADDRESS);
        }
    }

    /**
     * Handles a change of the selected crew type or group. The step before the reset is kept
     * because clearAddressSelection sets NOTHING_SELECTED; the special transport screens open only
     * when the user was not picking an address on the map.
     */
    @Override
    public void onSelectionChanged() {
        OrderFlowStep stepBeforeClear = displayingType;
        hideAdditionalGroupAndCrewTypes();
        clearAddressSelection();

        if (bottomView != null) {
            bottomView.setUseAnimation(true);
            bottomView.refresh();
        }

        if (crewSelectView != null) {
            crewSelectView.refreshDepartureAddress();
        }

        if (listener != null) {
            listener.onAddressSelected();
        }

        if (pagerView != null) {
            pagerView.onHide();
        }

        final AppSettings appSettings = AppSettings.getInstance();
        final OrderManager orderManager = OrderManager.getInstance();
        final CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();

        if (appSettings.isSpecialTransportEnabled()) {
            addressSelectView.refreshRequest();
            if (stepBeforeClear != OrderFlowStep.SELECTING_DEPARTURE_ADDRESS &&
                    stepBeforeClear != OrderFlowStep.SELECTING_ARRIVAL_ADDRESS) {
                // openSpecialTransportSelection returns early when that step is already set, so
                // the second check below cannot open it twice.
                openSpecialTransportSelection();
            }
        }
        CrewType crewType = crewTypeManager.getSelectedCrewType();
        if (crewType != null && (crewType.isSpecialService() || crewType.isSpecialTransport())) {
            if (stepBeforeClear != OrderFlowStep.SELECTING_DEPARTURE_ADDRESS &&
                    stepBeforeClear != OrderFlowStep.SELECTING_ARRIVAL_ADDRESS) {
                openSpecialTransportSelection();
            }
        }

        if (bottomSheetView != null && crewType != null && crewType.isSpecialTransport()) {
            bottomSheetView.setCrewType(crewType);
        }

        if (crewDetailView != null) {
            if ((crewType != null && !(crewType.isSpecialTransport() || crewType.isSpecialService()))
                    || (crewType != null && crewType.isGroup())) {
                // From here on crewType may hold the super group, so the special transport checks
                // below look at that value.
                crewType = crewTypeManager.getSuperGroup(crewType);
                crewDetailView.setSuperGroup(crewType);
                // In a tabbed menu without special transport, a super group that has crew types
                // moves straight to the crew type step.
                if (orderManager.isTabbedMenu() && !appSettings.isSpecialTransportEnabled()
                        && (crewType != null && !crewTypeManager.getGroupCrewTypes(crewType).isEmpty())) {
                    setScreenState(OrderScreenState.SELECTING_CREW_TYPE);
                }
            }
        }

        if (crewView != null) {
            crewView.setSelectable(false);
            crewView.reloadCrews();
        }

        if (bottomSheetView != null && crewType != null && crewType.isSpecialTransport()) {
            bottomSheetView.setCrewType(crewType);
            if (crewSelectView != null) {
                crewSelectView.refreshLayoutState();
            }
            // Special transport leaves here, so the animation flag stays as it was and the drag
            // handle's visibility is not updated.
            return;
        }

        if (crewSelectView != null) {
            crewSelectView.refreshLayoutState();
        }

        setNeedToUseAnimation(true);
        // The drag handle is made invisible in special transport steps.
        bottomContainer.getChildAt(0).setVisibility(isNotSpecialTransportState() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Refills without changing the step, after resetting the row heights to wrap content.
     */
    @Override
    public void showMainScreen() {
        menuStateActions.hideOverlays();
        setNeedToUseAnimation(true);
        fillContainer();

        if (listener != null) {
            listener.onHide();
        }
    }

    /**
     * Collapses the panel; hideMapSearchTab runs when the transition finishes.
     */
    @Override
    public void onBackClick() {
        dragAnimator.setState(BaseDragAnimator.State.COLLAPSE);
        dragAnimator.startTransition(this::hideMapSearchTab);
    }

    public boolean isMenuActive() {
        return menuActive;
    }

    @Override
    public void onBackClick2() {
        setDisplayingType(OrderFlowStep.CODE_INPUT);
        fillContainer();
    }

    /**
     * Payment tab toggle for the tabbed menu. Opening sets the page, tabs and step without a
     * refill; a second press returns to NOTHING_SELECTED and refills.
     */
    @Override
    public void notifyOrderChanged() {
        if (OrderManager.getInstance().isTabbedMenu() && pagerView != null) {
            if (displayingType != OrderFlowStep.SELECTING_PAYMENT_OPTIONS) {
                pagerView.setSelectedPage(pagerView.getPagerAdapter().currentPage);
                setTabsAndButtonDisplayingType(OrderFlowStep.SELECTING_PAYMENT_OPTIONS);
                setDisplayingType(OrderFlowStep.SELECTING_PAYMENT_OPTIONS);
            } else {
                setTabsAndButtonDisplayingType(OrderFlowStep.NOTHING_SELECTED);
                setDisplayingType(OrderFlowStep.NOTHING_SELECTED);
                fillContainer();
            }
        }
    }

    @Override
    public void onShowDetailsRequested() {
        if (listener != null) {
            listener.onDetailShown(bottomView);
        }
    }

    @Override
    public void onAddressesRequested() {
        setNeedToUseAnimation(true);
        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }
        setDisplayingType(OrderFlowStep.SELECTING_ARRIVAL_FROM_SUGGESTED);
        fillContainer();

        if (listener != null) listener.onArrivalSuggested();
    }

    @Override
    public void onDone() {
        resetToNothingSelected();
    }

    @Override
    public void onDataChanged() {
        setDisplayingType(OrderFlowStep.ADDING_PHONE);
        fillContainer();
    }

    /**
     * Compares the position against currentPage, startPageIndex and extraPages in that order, so
     * if two indices are equal the first match wins. No branch refills the container; only the
     * step, the tab selection and main container interception change.
     */
    @Override
    public void onTabSelected(int pos) {
        if (pos == pagerView.getPagerAdapter().currentPage) {
            setTabsAndButtonDisplayingType(OrderFlowStep.SELECTING_PAYMENT_OPTIONS);
            setDisplayingType(OrderFlowStep.SELECTING_PAYMENT_OPTIONS);
            sendPaymentOptionsOpenEvent();
            if (crewTypesView != null) crewTypesView.setSelectedTab(1);

            // Payment options let mainContainer intercept drags; requirements stop it only when
            // there are none, and pre-order time always stops it.
            setMainContainerDraggingState(true);
        } else if (pos == pagerView.getPagerAdapter().startPageIndex) {
            setTabsAndButtonDisplayingType(OrderFlowStep.SELECTING_REQUIREMENTS);
            setDisplayingType(OrderFlowStep.SELECTING_REQUIREMENTS);
            sendRequirementsOpenEvent();
            if (crewTypesView != null) crewTypesView.setSelectedTab(0);
            if (!RequirementsManager.getInstance().hasRequirements()) {
                setMainContainerDraggingState(false);
            }
        } else if (pos == pagerView.getPagerAdapter().extraPages) {
            // The pre-order page is acted on only in the tabbed menu.
            if (OrderManager.getInstance().isTabbedMenu()) {
                setTabsAndButtonDisplayingType(OrderFlowStep.SELECTING_PRE_ORDER_TIME);
                setDisplayingType(OrderFlowStep.SELECTING_PRE_ORDER_TIME);
                if (crewTypesView != null) crewTypesView.setSelectedTab(2);

                setMainContainerDraggingState(false);
                sendPreOrderOpenEvent();
            }
        }

        bottomView.refresh();
    }

    public void markTabsChanged() {
        isCrewDetailPending = true;
    }

    @Override
    public void onDismiss() {
        setScreenState(OrderScreenState.SELECTING_PAYMENT_OPTIONS);
    }

    @Override
    public void setAddressesSelectable(boolean enable) {
        crewTypesView2.setSelectable(enable);
    }

    @Override
    public void onCloseRequested() {
        closeMenu();
    }

    public void refreshPreOrderView() {
        departureView.refresh();
    }

    @Override
    public void onFavoriteAddRequested() {
        // Both add-favourite buttons of the panel open the form of a new favourite straight away.
        FavoriteAddressActivity.startNew(getContext());
    }

    @Override
    public void onRequirementsRefresh() {
        if (bottomView != null) bottomView.refresh();
        if (crewTypesView != null) crewTypesView.fillContainer();
        if (listener != null) listener.onCrewGroupShown();
    }

    /**
     * Runs when the drag animator reports the panel expanded, and acts only during address
     * editing. Mid-flow steps just fade their views back in; idle steps end editing and rebuild
     * the expanded layout around the track list or the combo addresses.
     */
    @Override
    public void animateToMainState() {
        if (isAddressEditing) {
            View viewFromHiddenView = getViewToShow();
            if (displayingType != OrderFlowStep.NOTHING_SELECTED && displayingType != OrderFlowStep.PRE_SCREEN) {
                if (displayingType == OrderFlowStep.SELECTING_CREW_TYPE) {
                    setDefaultBackground();
                    // The default background shows for the first 500 ms of the fade, and then the
                    // transparent one is set through a handler on the current thread.
                    new Handler().postDelayed(this::setTransparentBackground, 500);
                    crewGroupDetailPager.animate().alpha(1f).setDuration(150).start();
                    bottomView.animate().alpha(1f).setDuration(150).start();
                } else {
                    addressContainer.animate().alpha(1f).setDuration(150).start();

                    View mainViewChild = mainContainer.getChildAt(0);
                    if (mainViewChild != null && mainViewChild.getAlpha() < 1) {
                        mainViewChild.animate().alpha(1f).setDuration(150).start();
                    }
                    if (bottomView.getAlpha() < 1) {
                        bottomView.animate().alpha(1f).setDuration(150).start();
                    }

                    View mapSearchViewChild = topContainer.getChildAt(0);
                    if (displayingType == OrderFlowStep.SELECTING_CREW &&
                            mapSearchViewChild != null && mapSearchViewChild.getVisibility() == View.VISIBLE) {
                        if (mapSearchViewChild.getAlpha() < 1) {
                            mapSearchViewChild.animate().alpha(1f).setDuration(150).start();
                        }
                    }

                }
            } else {
                // Editing ends here: heights are reset and the hidden screen comes back, unless
                // the panel is already at the top, where the current child only fades back in.
                isAddressEditing = false;

                ViewAnimUtils.setWrapContentHeight(topContainer);
                ViewAnimUtils.setWrapContentHeight(bottomContainer2);

                if (dragAnimator.getPositionState() != BaseDragAnimator.PanelPosition.TOP_POSITION) {
                    showMainView(viewFromHiddenView);
                } else {
                    View currentView = mainContainer.getChildAt(0);
                    if (currentView != null) {
                        currentView.animate().alpha(1f).setDuration(150).start();
                    }
                }

                setMainContainerTargetHeight((viewFromHiddenView instanceof MenuTrackListView));
                clearContainer(R.id.crew_types_view_container);

                bottomView.getAdditionalGroup().setVisibility(View.GONE);
                // The combo view works without the bottom row; the track list keeps the row in
                // editing mode and turns off drag interception.
                if (viewFromHiddenView instanceof MenuComboAddressesView) {
                    clearContainer(R.id.bottom_view_container);
                    setTabsAndButtonDisplayingType(OrderFlowStep.NOTHING_SELECTED);
                } else {
                    setTabsAndButtonDisplayingType(OrderFlowStep.EDITING_ALL_ADDRESS);
                    bottomView.setEditingMode(true);
                    setMainContainerDraggingState(false);
                }
                bottomView.refresh();
                crewTypesView2.setAlpha(1f);
                bottomView.setAlpha(1f);
                addressContainer.animate().alpha(1f).setDuration(150).start();

                if (listener != null) listener.onAddressEditingDone();

                menuStateActions.resetBottomViewAnimation();
                dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.TOP_POSITION);

                animationQueueFactory.setState(displayingType);
                setNeedToUseAnimation(true);

                draggingLeft = false;
                draggingRight = false;
            }
        }
        // Cleared whether or not editing was active.
        isAnimating = false;
    }

    @Override
    public void onRefreshSubviews() {
        if (OrderManager.getInstance().isTabbedMenu()) {
            if (pagerView != null) pagerView.onHide();
            if (crewTypesView != null) crewTypesView.fillContainer();
        }
    }

    public void showSpecialTransport() {
        if (AppSettings.getInstance().isSpecialTransportEnabled()) {
            if (displayingType != OrderFlowStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT) {
                setDisplayingType(OrderFlowStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                fillContainer();
            }
        }
    }

    /**
     * Runs when the drag animator reports the panel collapsed during address editing. It makes the
     * open editors finish without their finish events and rebuilds the main layout around the crew
     * selection screen.
     */
    @Override
    public void restoreMainLayout() {
        if (isAddressEditing) {
            isAddressEditing = false;

            if (comboAddressesView != null) {
                // Finish events are off during the forced finish, so the view does not call back
                // into this panel.
                comboAddressesView.setCanSendFinishViewEvent(false);
                comboAddressesView.finishAddressSelection();
                comboAddressesView.setCanSendFinishViewEvent(true);
            }

            if (driverOfferView != null) {
                driverOfferView.setCanSendFinishViewEvent(false);
                driverOfferView.onEditorDone();
                driverOfferView.setCanSendFinishViewEvent(true);
            }

            if (AddressSearch.getInstance().isActive()) {
                OrderManager.getInstance().clearSearchAddress();
            }
            if (OrderManager.getInstance().hasAdditionalGroup()) {
                bottomView.setEditingMode(false);
            }
            clearAddressEditingState();

            // This path goes through clearAddressSelection, so lastDisplayingType now holds the
            // step the collapse started from, and the checks below use it.
            onSwipeCompleted();

            ViewAnimUtils.setWrapContentHeight(this.mainContainer);
            ViewAnimUtils.setWrapContentHeight(this.topContainer);
            ViewAnimUtils.setWrapContentHeight(this.bottomContainer2);

            this.crewTypesView2.clearSelection();
            // The crew type list is refilled 250 ms later, after the selection has been cleared.
            this.crewTypesView2.postDelayed(this::refreshCrewTypes, 250L);

            addressContainer.removeAllViews();
            addressContainer.setVisibility(GONE);

            tabLayout.setVisibility(GONE);

            if (bottomContainer2.getVisibility() != VISIBLE) {
                bottomContainer2.setVisibility(VISIBLE);
            }
            crewSelectView.animate().alpha(1f).setDuration(150).start();
            bottomView.animate().alpha(1f).setDuration(150).start();
            addressContainer.animate().alpha(0f).setDuration(150).start();

            if (animationQueueFactory.hasCrewType()) {
                crewTypesView2.animate().alpha(1f).setDuration(150).start();

                int crewTypesViewMeasuredHeight = ViewAnimUtils.measureHeight(crewTypesView2);
                int crewTypesViewHeight = crewTypesView2.getViewOriginalHeight();
                // The larger of the fresh and the original height is fixed; for example, 140 and
                // 160 px give 160.
                ViewAnimUtils.setFixedHeight(crewTypesView2, Math.max(crewTypesViewMeasuredHeight, crewTypesViewHeight));
            }

            if (OrderManager.getInstance().hasAdditionalGroup() && OrderManager.getInstance().isAdditionalGroupVisible()) {
                // The additional group is made visible again only after one of these previous
                // steps; after other steps it keeps its visibility and is only faded in.
                if (lastDisplayingType == OrderFlowStep.SELECTING_CREW_TYPE
                        || lastDisplayingType == OrderFlowStep.EDITING_ALL_ADDRESS
                        || lastDisplayingType == OrderFlowStep.SELECTING_ARRIVAL_FROM_SUGGESTED
                        || lastDisplayingType == OrderFlowStep.SELECTING_DEPARTURE_FROM_SUGGESTED
                        || lastDisplayingType == OrderFlowStep.SELECTING_ARRIVAL_ADDRESS
                        || lastDisplayingType == OrderFlowStep.SELECTING_DEPARTURE_ADDRESS
                        || lastDisplayingType == OrderFlowStep.BONUS_SELECT
                        || lastDisplayingType == OrderFlowStep.CODE_INPUT
                        || lastDisplayingType == OrderFlowStep.ADDING_ENTRANCE
                        || lastDisplayingType == OrderFlowStep.ADDING_COMMENT
                        || lastDisplayingType == OrderFlowStep.ADDING_PHONE) {
                    bottomView.getAdditionalGroup().setVisibility(VISIBLE);
                }
                bottomView.getAdditionalGroup().animate().alpha(1f).setDuration(150).start();
                int additionalGroupViewMeasuredHeight = ViewAnimUtils.measureHeight(bottomView.getAdditionalGroup());
                ViewAnimUtils.setFixedHeight(bottomView.getAdditionalGroup(), additionalGroupViewMeasuredHeight);

                bottomView.getBottomSeparator().setTag(null);
                bottomView.setEditingMode(false);
            }

            if (OrderManager.getInstance().isTabbedMenu()) {
                // Coming back from a pager step in the tabbed menu restores the separator at the
                // height of the screen corner radius.
                if (lastDisplayingType == OrderFlowStep.SELECTING_REQUIREMENTS
                        || lastDisplayingType == OrderFlowStep.SELECTING_PAYMENT_OPTIONS
                        || lastDisplayingType == OrderFlowStep.SELECTING_PRE_ORDER_TIME) {
                    bottomView.getBottomSeparator().setAlpha(1);
                    bottomView.getBottomSeparator().setVisibility(VISIBLE);
                    int bottomSeparatorViewHeight = (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
                    ViewAnimUtils.setFixedHeight(bottomView.getBottomSeparator(), bottomSeparatorViewHeight);
                }
            }

            if (animationQueueFactory.hasCrewType() && !containsView(R.id.crew_types_view_container, crewTypesView2)) {
                replaceContainerView(R.id.crew_types_view_container, crewTypesView2);
            }

            if (!animationQueueFactory.hasCrewType() && OrderManager.getInstance().isTabbedMenu()) {
                topContainer.removeAllViews();
            }

            if (!containsView(R.id.bottom_view_container, bottomView)) {
                replaceContainerView(R.id.bottom_view_container, bottomView);
            }

            bottomContainer.setVisibility(VISIBLE);
            crewTypesView2.setVisibility(VISIBLE);
            bottomView.setVisibility(VISIBLE);

            dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.MAIN_POSITION);
            bottomView.refresh();

            // crewSelectView goes back into the main container when the animator reports the main
            // position.
            if (dragAnimator.getPositionState() == BaseDragAnimator.PanelPosition.MAIN_POSITION) {
                showMainView(crewSelectView);
            }

            setMainContainerDraggingState(true);

            animationQueueFactory.setState(displayingType);

            if (listener != null) {
                listener.onHide();
                listener.onAddressEditingDone();
            }

            draggingLeft = false;
            draggingRight = false;
        }
        isAnimating = false;
    }

    /**
     * Address views are reset before the step changes. The STOP display type is applied after
     * fillContainer has run.
     */
    @Override
    public void onAddStopRequested() {
        resetAddressViews();
        setDisplayingType(OrderFlowStep.SELECTING_ARRIVAL_FROM_SUGGESTED);
        fillContainer();

        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.STOP);
        }
        if (listener != null) {
            listener.onOrderCleared();
        }
    }

    /**
     * Only while measuring is enabled does the step switch to SELECTING_CREW_TYPE; otherwise the
     * current step is refilled.
     */
    @Override
    public void onCrewTypeSelectionDone() {
        menuStateActions.hideOverlays();
        if (isDraggingEnabled) {
            setDisplayingType(OrderFlowStep.SELECTING_CREW_TYPE);
        }
        fillContainer();

        if (listener != null) {
            listener.onHide();
        }
    }

    @Override
    public void setSelectableByUser(boolean selectable) {
        this.isScrollable = selectable;
    }

    @Override
    public void toggleMenuState() {
        if (driverOfferView != null) {
            if (driverOfferView.isExpanded()) {
                driverOfferView.collapse();
            } else {
                driverOfferView.expand();
            }
        }
    }

    @Override
    public void refreshSpecialTransportCrew() {
        if (bottomSheetView != null) bottomSheetView.refresh();
    }

    /**
     * Skipped when the entrance step is already showing, so repeated focus requests do not rebuild
     * it.
     */
    @Override
    public void onPrepareFocus() {
        if (displayingType != OrderFlowStep.ADDING_ENTRANCE) {
            setDisplayingType(OrderFlowStep.ADDING_ENTRANCE);
            setNeedToUseAnimation(true);
            fillContainer();
        }
    }

    @Override
    public void onSlideDone() {}

    @Override
    public void onPaymentChanged() {
        if (listener != null) {
            listener.onPaymentChanged();
        }
        if (crewTypesView2 != null) {
            crewTypesView2.fillContainer();
        }
    }

    public void refreshTabsState() {
        if (bottomView != null) {
            bottomView.refresh();
        }
    }

    @Override
    public void refreshCommentView() {
        commentView.fillContainer();
    }

    /**
     * The departure address is refreshed only for an available selected type.
     */
    @Override
    public void applyCrewType() {
        if (listener != null) {
            listener.onAddressSelected();
        }
        if (bottomSheetView != null) {
            CrewType selectedType = CrewTypeManager.getInstance().getSelectedType();
            if (selectedType != null && selectedType.isAvailable()) {
                bottomSheetView.setCrewType(selectedType);
                if (crewSelectView != null) {
                    crewSelectView.refreshDepartureAddress();
                }
            }
        }
    }

    @Override
    public void onReturnToTrack() {
        setDisplayingType(OrderFlowStep.EDITING_ALL_ADDRESS);
        fillContainer();
    }

    @Override
    public void onOrderCleared() {
        if (listener != null) {
            listener.onOrderCleared();
        }
    }

    /**
     * Drops the selected stop, returns to NOTHING_SELECTED and refills with animation.
     */
    @Override
    public void finishSelection() {
        clearAddressSelection();
        setNeedToUseAnimation(true);
        fillContainer();

        if (listener != null) {
            listener.onHide();
        }
    }

    public void refreshSelectCrewMenu() {
        if (crewView != null) {
            crewView.fillContainer();
        }
    }

    public void refreshPagerTabs() {
        bottomView.refresh();
    }

    public void scrollPagerToStart() {
        if (pagerView != null) {
            pagerView.scrollToStart();
        }
    }

    public void refreshPagerState() {
        if (pagerView != null) {
            pagerView.refreshState();
        }
    }

    /** A card was bound from the payment card: it follows the server's cards until they have the new one. */
    public void startAddingCard() {
        if (pagerView != null && pagerView.getPagerAdapter() != null) {
            // Only payment option pages are told; other pages are skipped.
            for (BaseCardView page : pagerView.getPagerAdapter().getPages()) {
                if (page instanceof PaymentOptionsMenuView) ((PaymentOptionsMenuView) page).startAddingCard();
            }
        }
    }

    @Override
    public void refreshTabs() {
        if (crewTypesView != null) {
            crewTypesView.fillContainer();
        }
    }

    /**
     * Pre-order time tab toggle, active only in coordinate tracking. The first press opens the
     * page without a refill and stops drag interception; a second press refills NOTHING_SELECTED.
     */
    @Override
    public void onPreOrderTimeTabClick() {
        if (OrderManager.getInstance().isCoordinateTracking()) {
            if (pagerView != null) {
                if (displayingType != OrderFlowStep.SELECTING_PRE_ORDER_TIME) {
                    pagerView.setSelectedPage(pagerView.getPagerAdapter().extraPages);
                    setTabsAndButtonDisplayingType(OrderFlowStep.SELECTING_PRE_ORDER_TIME);
                    setDisplayingType(OrderFlowStep.SELECTING_PRE_ORDER_TIME);
                    setMainContainerDraggingState(false);
                } else {
                    setTabsAndButtonDisplayingType(OrderFlowStep.NOTHING_SELECTED);
                    setDisplayingType(OrderFlowStep.NOTHING_SELECTED);
                    fillContainer();
                }
            }
        }
    }

    @Override
    public void onAddCardClick() {
        // MainActivity hears the result (AddCardActivity.REQUEST_CODE) and calls startAddingCard.
        AddCardActivity.start((Activity) getContext());
    }

    @Override
    public void onAddPaymentClick() {
        if (crewTypesView != null) {
            crewTypesView.fillContainer();
        }

        if (bottomView != null) {
            bottomView.fillContainer();
        }
    }

    public void refreshCommentTab() {
        commentView.clearComment();
    }

    public void updatePagerTabs() {
        pagerView.updateTabs();
    }

    /**
     * Expands the panel; onMenuExpanded then starts departure selection.
     */
    @Override
    public void onDepartureSelected() {
        MainMenuDragAnimator animator = dragAnimator;
        animator.setState(BaseDragAnimator.State.EXPANDED);
        animator.startTransition(() -> onMenuExpanded());
    }

    @Override
    public void onSearchClicked() {
        if (listener != null) {
            listener.onMapSearchShown();
        }
    }

    public void resetDisplay() {
        setScreenState(OrderScreenState.NOTHING_SELECTED);
    }

    /**
     * Requirements tab toggle, the same as the pre-order one except that drag interception is left
     * as it is.
     */
    @Override
    public void onRequirementsTabClick() {
        if (OrderManager.getInstance().isCoordinateTracking()) {
            if (pagerView != null) {
                if (displayingType != OrderFlowStep.SELECTING_REQUIREMENTS) {
                    pagerView.setSelectedPage(pagerView.getPagerAdapter().startPageIndex);
                    setTabsAndButtonDisplayingType(OrderFlowStep.SELECTING_REQUIREMENTS);
                    setDisplayingType(OrderFlowStep.SELECTING_REQUIREMENTS);
                } else {
                    setTabsAndButtonDisplayingType(OrderFlowStep.NOTHING_SELECTED);
                    setDisplayingType(OrderFlowStep.NOTHING_SELECTED);
                    fillContainer();
                }
            }
        }
    }

    /**
     * Starts adding a stop from the track list. The draft is used without a null check, so a draft
     * must exist.
     */
    @Override
    public void onStopAddFromTrack() {
        addFromTrackPending = true;
        OrderManager.getInstance().getDraft().setSelectedStop(null);
        int stopCount = OrderManager.getInstance().getDraft().getStopCount();
        // The selected stop index is one less than the stop count, e.g. 3 stops give 2. With no stops it
        // becomes -1.
        OrderManager.getInstance().setSelectedStopIndex(stopCount - 1);
        // refreshStopsView puts the combo view in STOP mode for the index just stored.
        refreshStopsView();

        Analytics.getInstance().sendPendingEvents();
        Analytics.getInstance().logEvent("on_stop_add_from_track", new Bundle());
    }

    @Override
    public boolean isEntranceRequired() {
        return displayingType == OrderFlowStep.ADDING_ENTRANCE;
    }

    @Override
    public void onPaymentDataChanged() {
        if (bottomView != null) {
            bottomView.fillContainer();
        }
        if (crewTypesView != null) {
            crewTypesView.fillContainer();
        }
    }

    @Override
    public void onRefresh() {
        pagerView.setScrollable(true);
    }

    @Override
    public void onArrivalRequested() {
        setDisplayingType(OrderFlowStep.EDITING_ALL_ADDRESS);

        setNeedToUseAnimation(true);
        setTabsAndButtonDisplayingType(OrderFlowStep.EDITING_ALL_ADDRESS);

        fillContainer();
    }

    @Override
    public void onShow() {
        if (listener != null) {
            listener.onCancelled();
        }
    }

    /**
     * Only the idle step and the map address steps pass the flag on to crewSelectView; other steps
     * ignore it.
     */
    public void setOrderSelectionEnabled(boolean selectionEnabled) {
        if (crewSelectView != null) {
            if (displayingType == OrderFlowStep.NOTHING_SELECTED || displayingType == OrderFlowStep.SELECTING_DEPARTURE_ADDRESS || displayingType == OrderFlowStep.SELECTING_ARRIVAL_ADDRESS) {
                crewSelectView.setSelectionEnabled(selectionEnabled);
            }
        }
    }

    /**
     * Ignored when there is no crew or no listener. A new draft id is made before the crew is
     * stored, and the return to NOTHING_SELECTED goes through onNothingSelected.
     */
    @Override
    public void onCrewSelected(Crew crew) {
        if (crew != null && listener != null) {
            OrderManager.getInstance().generateDraftId();
            OrderManager.getInstance().setSearchEnabled(true);
            OrderManager.getInstance().getDraft().setSelectedCrew(crew);

            setScreenState(OrderScreenState.NOTHING_SELECTED);

            listener.onClear();
        }
    }

    /**
     * The child reports whether it is at a scroll edge; interception stays on while either flag is
     * set.
     */
    @Override
    public void onScrollChanged(boolean draggingLeft, boolean draggingRight) {
        this.draggingLeft = draggingLeft;
        this.draggingRight = draggingRight;

        setMainContainerDraggingState(draggingRight || draggingLeft);
    }

    @Override
    public void onEntranceRequested() {
        setNeedToUseAnimation(true);
        setDisplayingType(OrderFlowStep.ADDING_ENTRANCE);
        setTabsAndButtonDisplayingType(OrderFlowStep.ADDING_ENTRANCE);
        fillContainer();

        if (listener != null) {
            listener.onAddingEntranceStarted();
        }
    }

    @Override
    public void onMenuClosed() {}

    /**
     * While a stop is being added from the track list, a selection not made from suggestions
     * returns to EDITING_ALL_ADDRESS; suggestions follow the usual mapping, with animation.
     */
    @Override
    public void onSelectionChanged(AddressSelectionType selectionType, boolean fromSuggestions) {
        if (addFromTrackPending) {
            if (!fromSuggestions) {
                setDisplayingType(OrderFlowStep.EDITING_ALL_ADDRESS);
                setTabsAndButtonDisplayingType(OrderFlowStep.EDITING_ALL_ADDRESS);
            } else {
                applySelectionType(selectionType);
                setNeedToUseAnimation(true);
            }
        } else {
            applySelectionType(selectionType);
        }

        fillContainer();

        if (listener != null) {
            listener.onAddressSelected(selectionType);
        }
    }

    // Each nested view gets a chance to consume the back press
    public boolean handleBackPressed() {
        // The map address steps go back to their suggestions step first. After that the child
        // views are asked in a fixed order, and the first one that consumes Back ends the search.
        if (displayingType == OrderFlowStep.SELECTING_ARRIVAL_ADDRESS) {
            setDisplayingType(OrderFlowStep.SELECTING_ARRIVAL_FROM_SUGGESTED);
            refreshSuggestedAddresses();

            if (listener != null) {
                listener.onPanelOpened();
            }

            return true;
        } else if (displayingType == OrderFlowStep.SELECTING_DEPARTURE_ADDRESS) {
            setDisplayingType(OrderFlowStep.SELECTING_DEPARTURE_FROM_SUGGESTED);
            refreshSuggestedAddresses();

            if (listener != null) {
                listener.onPanelOpened();
            }

            return true;
        }

        if (crewDetailView != null && crewDetailView.handleBack()) {
            return true;
        }

        if (crewGroupDetailPager != null && crewGroupDetailPager.handleBack()) {
            return true;
        }

        if (addressSelectView != null && addressSelectView.handleIncompleteInput()) {
            return true;
        }

        if (specialTransportSelectionView != null && specialTransportSelectionView.handleBack()) {
            return true;
        }

        if (specialTransportDateView != null && specialTransportDateView.handleBack()) {
            return true;
        }

        if (addingSpecialTransportView != null && addingSpecialTransportView.handleBack()) {
            return true;
        }

        if (orderView != null && orderView.tryOpenTransportSelection()) {
            return true;
        }

        if (addressListView != null && addressListView.tryOpenRequestSelection()) {
            return true;
        }

        if (pagerView != null && pagerView.handleBack()) {
            return true;
        }

        if (preOrderView != null && preOrderView.performAction()) {
            return true;
        }

        if (trackListView != null && trackListView.handleBackPressed()) {
            Analytics.getInstance().trackBackPressed();
            return true;
        }

        if (bottomSheetView != null && bottomSheetView.handleBack()) {
            return true;
        }

        // commentView.handleBack runs whenever this check is reached, but Back counts as consumed
        // only when auto order and comment entry are both enabled.
        if (commentView != null && commentView.handleBack() && AppSettings.getInstance().isAutoOrderEnabled() && OrderManager.getInstance().isCommentEnabled()) {
            return true;
        }

        if (addressesView != null && addressesView.handleBack()) {
            return true;
        }

        if (crewView != null && crewView.handleBack()) {
            return true;
        }

        if (codeInputView != null && codeInputView.handleBack()) {
            return true;
        }

        if (bonusView != null && bonusView.handleBackPressed()) {
            return true;
        }

        // The combo view is asked last but one; if it finishes a selection, the next refill
        // animates.
        if (comboAddressesView != null && comboAddressesView.finishAddressSelection()) {
            setNeedToUseAnimation(true);
            return true;
        }

        // False means no screen took the press; closeCurrentScreen turns that into a return to
        // NOTHING_SELECTED.
        return driverOfferView != null && driverOfferView.handleBack();
    }

    /**
     * Maps a screen state from a child to a flow step. Animation is on by default. Most cases
     * refill and return; the break cases share the final refill with useAnimation, which only the
     * special transport request can turn off.
     */
    @Override
    public void setScreenState(OrderScreenState screenState) {
        boolean useAnimation = true;
        setNeedToUseAnimation(true);

        switch (screenState) {
            case NOTHING_SELECTED:
                onNothingSelected();
                return;
            case SELECTING_PAYMENT_OPTIONS:
                setDisplayingType(OrderFlowStep.SELECTING_PAYMENT_OPTIONS);
                fillContainer();
                crewTypesView.setSelectedTab(1);
                selectPaymentTab();
                return;
            case SELECTING_REQUIREMENTS:
                // The keyboard closes before the requirements page is shown.
                hideKeyboard(this);
                setDisplayingType(OrderFlowStep.SELECTING_REQUIREMENTS);
                pagerView.selectRequirementsPage();
                fillContainer();
                crewTypesView.setSelectedTab(0);
                return;
            case SELECTING_CREW_TYPE:
                setDisplayingType(OrderFlowStep.SELECTING_CREW_TYPE);
                fillContainer();
                return;
            case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                setDisplayingType(OrderFlowStep.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
                // no animation after the work type, work time and comment screens
                if (lastDisplayingType == OrderFlowStep.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE || lastDisplayingType == OrderFlowStep.SELECTING_SPECIAL_TRANSPORT_WORK_TIME || lastDisplayingType == OrderFlowStep.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT) {
                    useAnimation = false;
                }
                break;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                setDisplayingType(OrderFlowStep.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
                setNeedToUseAnimation(false);
                fillContainer();
                return;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                setDisplayingType(OrderFlowStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                break;
            case ADDING_SPECIAL_TRANSPORT:
                setDisplayingType(OrderFlowStep.ADDING_SPECIAL_TRANSPORT);
                break;
            case SELECTING_WORK_TYPE:
                setDisplayingType(OrderFlowStep.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE);
                setNeedToUseAnimation(false);
                fillContainer();
                return;
            case SELECTING_WORK_ATTRS:
                setDisplayingType(OrderFlowStep.SELECTING_SPECIAL_TRANSPORT_ATTRS);
                setNeedToUseAnimation(false);
                fillContainer();
                return;
            case SELECTING_WORK_TIME:
                setDisplayingType(OrderFlowStep.SELECTING_SPECIAL_TRANSPORT_WORK_TIME);
                break;
            case SELECTING_PRE_ORDER_TIME:
                setDisplayingType(OrderFlowStep.SELECTING_PRE_ORDER_TIME);
                pagerView.prepareForOrder();

                int page;

                // Whatever page is chosen here, setSelectedPage(1) below runs last when the pager
                // exists, so page 1 is the one left selected.
                if (OrderManager.getInstance().isCoordinateTracking() && pagerView != null) {
                    page = pagerView.getPagerAdapter().extraPages;
                    pagerView.setSelectedPage(page);
                } else if (OrderManager.getInstance().isTariffVisible()
                        && pagerView != null) {
                    page = pagerView.getPagerAdapter().startPageIndex;
                    pagerView.setSelectedPage(page);
                }

                if (pagerView != null) {
                    pagerView.setSelectedPage(1);
                }

                fillContainer();
                crewTypesView.setSelectedTab(2);
                return;
            case PARTNER:
                setDisplayingType(OrderFlowStep.PARTNER);
                fillContainer();
                return;
            case FRAME_PARTNER:
                setDisplayingType(OrderFlowStep.FRAME_PARTNER);
                fillContainer();
                return;
            case CODE_INPUT:
            // Code input and bonus selection both land on the payment options step.
            case BONUS_SELECT:
                setDisplayingType(OrderFlowStep.SELECTING_PAYMENT_OPTIONS);
                fillContainer();
                return;
            default:
                return;
        }
        setNeedToUseAnimation(useAnimation);
        fillContainer();
    }

    /**
     * Releases the child subscriptions and clears disposables; clear disposes them, but the
     * container can still take new ones.
     */
    public void release() {
        if (bottomView != null) {
            bottomView.releaseSubscriptions();
        }

        if (pagerView != null) {
            pagerView.clearPages();
        }

        if (crewTypesView2 != null) {
            crewTypesView2.disposeSubscriptions();
        }

        disposables.clear();
    }

    @Override
    public void onDetailsLoadRequested() {
        if (listener != null) {
            listener.onDetailsRequested();
        }
    }

    public void setOrderDraggingState(boolean isDraggingEnabled) {
        bottomView.setDragEnabled(isDraggingEnabled);
    }

    public void refreshCrewGroups() {
        if (crewTypesView2 != null) {
            crewTypesView2.fillContainer();
        }
    }

    /**
     * Drops the stop selection, refills for NOTHING_SELECTED and asks the host to hide.
     */
    @Override
    public void onNothingSelected() {
        clearAddressSelection();
        fillContainer();

        if (listener != null) {
            listener.onHide();
        }
    }

    /**
     * The refill sequence: address views, then the step's view through applyDisplayingType, then
     * the drag handle, the bottom rows and a height report after layout. Before inflation it does
     * nothing.
     */
    @Override
    public void fillContainer() {
        if (isInflated()) {
            if (bottomView != null) {
                // Dragging of the tabs row is switched back on at every refill.
                bottomView.setDragEnabled(true);
            }
            updateAddressViews();
            updateMenuViews();
            updateSpecialTransportViews();
            updateBottomViews();
            updateContainerHeight();
            if (hasPendingUpdate) {
                hasPendingUpdate = false;
                runPendingUpdate();
            }
        }
    }

    public void showComboAddresses() {
        if (comboAddressesView != null) {
            comboAddressesView.refreshSavedAddresses(true);
        }
    }

    @Override
    public void onPaymentSelected() {
        pagerView.setScrollable(false);
    }

    /**
     * Resets after a page change. Views are reset and the panel returns to NOTHING_SELECTED
     * through onNothingSelected; then it is set to the main position, with the drag handle shown
     * outside special transport steps.
     */
    @Override
    public void onPageReset() {
        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.resetView();
        }

        if (crewSelectView != null) {
            crewSelectView.adjustAddressesHeight();
        }

        if (listener != null) {
            listener.onAddressSelected();
        }

        onNothingSelected();

        if (AppSettings.getInstance().isAutoOrderEnabled()) {
            addressSelectView.clearSelection();
        }

        prepareForMainScreen();

        setNeedToUseAnimation(true);

        bottomContainer.getChildAt(0).setVisibility(isNotSpecialTransportState() ? View.VISIBLE : View.INVISIBLE);
        bottomContainer.setVisibility(!isNotSpecialTransportState() ? View.INVISIBLE : View.VISIBLE);
    }

    public void refreshPhoneToDial() {
        if (phoneToDialView != null) {
            phoneToDialView.refresh();
        }
    }

    @Override
    public void onAddressPicked() {
        if (listener != null) {
            listener.onAddressPicked();
        }
    }

    // True when the request has no error; otherwise the error message is shown
    @Override
    public boolean hasPendingBack() {
        int errorResId = addressSelectView.getErrorMessageResId();
        if (errorResId != -1) {
            showCityOfferDialog(errorResId);
        }
        return errorResId == -1;
    }

    /**
     * Ignored while the user may not select; otherwise it opens the crew type step for the
     * double-clicked type, with animation.
     */
    @Override
    public void onCrewTypeDoubleClicked(CrewType selectedCrewType) {
        if (!isScrollable) {
            return;
        }
        crewGroupDetailPager.setSelectedCrewType(selectedCrewType);
        setDisplayingType(OrderFlowStep.SELECTING_CREW_TYPE);
        setNeedToUseAnimation(true);
        fillContainer();
        Analytics.getInstance().logCrewTypeDetailsOpened();
    }

    /**
     * With a stop pending from the track list, the panel expands with the current screen faded out
     * and ends in showEditingAllAddress. Otherwise it refills NOTHING_SELECTED without animation
     * and returns to the main screen.
     */
    public void toggleSidePanel() {
        MainMenuDragAnimator animator = this.dragAnimator;
        BaseDragAnimator.State nextState;

        PropertyAnimator.FinishCallback cb;

        if (this.addFromTrackPending) {
            this.addressContainer.setVisibility(View.VISIBLE);

            View topChild = this.mainContainer.getChildAt(0);
            if (topChild != null) {
                topChild.setAlpha(0.0f);
            }
            this.bottomView.setAlpha(0.0f);

            nextState = BaseDragAnimator.State.EXPANDED;
            cb = this::showEditingAllAddress;
        } else {
            this.addressContainer.setVisibility(View.GONE);
            this.setDisplayingType(OrderFlowStep.NOTHING_SELECTED);

            ViewAnimUtils.setWrapContentHeight(this.mainContainer);
            ViewAnimUtils.setWrapContentHeight(this.bottomContainer2);
            ViewAnimUtils.setWrapContentHeight(this.topContainer);

            this.setNeedToUseAnimation(false);
            this.fillContainer();

            nextState = BaseDragAnimator.State.MAIN_SCREEN;
            cb = this::restoreMainPosition;
        }

        animator.setState(nextState);
        animator.startTransition(cb);
    }

    /**
     * Sums the heights from the last layout pass, whereas getMenuHeight measures the same four
     * views afresh.
     */
    public int getChildViewsHeight() {
        int height = 0;
        if (crewSelectView != null) {
            height += crewSelectView.getMeasuredHeight();
        }
        if (bottomView != null) {
            height += bottomView.getMeasuredHeight();
        }
        if (crewTypesView2 != null) {
            height += crewTypesView2.getMeasuredHeight();
        }
        if (bottomContainer != null) {
            height += bottomContainer.getMeasuredHeight();
        }
        return height;
    }

    public int getCrewTypeViewHeight() {
        if (crewTypesView2 != null) {
            return crewTypesView2.getViewOriginalHeight();
        }
        return 0;
    }

    public OrderFlowStep getDisplayingType() {
        return displayingType;
    }

    public BehaviorSubject<Integer> getHeightMeasureSubject() {
        return heightSubject;
    }

    /**
     * Measures each row with ViewAnimUtils.measureHeight, skipping null ones.
     */
    public int getMenuHeight() {
        int measure = 0;
        if (crewSelectView != null) {
            measure += ViewAnimUtils.measureHeight(crewSelectView);
        }
        if (bottomView != null) {
            measure += ViewAnimUtils.measureHeight(bottomView);
        }
        if (crewTypesView2 != null) {
            measure += ViewAnimUtils.measureHeight(crewTypesView2);
        }
        if (bottomContainer != null) {
            measure += ViewAnimUtils.measureHeight(bottomContainer);
        }
        return measure;
    }

    public View getMenuTabsAndButtonView() {
        return bottomView;
    }

    public MainMenuTabsView getTabsAndButtonView() {
        return bottomView;
    }

    @Override
    public void resetTabs() {
        bottomView.resetTabs();
    }

    /**
     * The route is dropped after the refill, and only when a draft exists.
     */
    @Override
    public void onClearRequested() {
        clearAddressSelection();
        setNeedToUseAnimation(true);
        fillContainer();
        if (OrderManager.getInstance().getDraft() != null) {
            OrderManager.getInstance().getDraft().setRoute(null);
        }
        if (listener != null) {
            listener.onOrderCleared();
        }
    }

    /**
     * The search query is cleared before the requirements open.
     */
    @Override
    public void onRequirementsSelected() {
        OrderManager.getInstance().setSearchQuery(null);
        setScreenState(OrderScreenState.SELECTING_REQUIREMENTS);
    }

    /**
     * A null event is ignored. SELECT_DEPARTURE and SELECT_ARRIVAL open the matching suggestion
     * step. Any other event stores its value as the selected stop index and opens stop address selection.
     */
    public void handleOrderEvent(OrderEvent event) {
        if(event == null) return;
        if (event == OrderEvent.SELECT_DEPARTURE) {
            onDepartureSuggested();
            return;
        }
        if (event == OrderEvent.SELECT_ARRIVAL) {
            onArrivalFromSuggested();
            return;
        }
        OrderManager.getInstance().setSelectedStopIndex(event.getValue());
        showStopAddressSelection();

    }

    @Override
    public void onArrivalFromSuggested() {
        setNeedToUseAnimation(true);
        setDisplayingType(OrderFlowStep.SELECTING_ARRIVAL_FROM_SUGGESTED);
        fillContainer();
        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }
        if (listener != null) {
            listener.onAddressPicked();
        }
    }

    /**
     * Idle means nothing selected, or the pre-screen.
     */
    @Override
    public boolean isIdleState() {
        return (displayingType == OrderFlowStep.NOTHING_SELECTED || displayingType == OrderFlowStep.PRE_SCREEN);
    }

    /**
     * The detail pager is reset only outside the crew type step and outside compact mode.
     */
    public void refreshMainContent() {
        if (crewGroupDetailPager != null && (displayingType != OrderFlowStep.SELECTING_CREW_TYPE) && !AppSettings.getInstance().isCompactMode()) {
            crewGroupDetailPager.resetPages();
            crewGroupDetailPager.fillContainer();
        }
        if (crewTypesView2 != null) {
            crewTypesView2.fillContainer();
        }
        if (bottomView != null) {
            bottomView.refresh();
        }
        if (crewTypesView2 != null) {
            crewTypesView2.refreshCrewList();
        }
    }

    @Override
    public void onHide() {
        if (listener != null) {
            listener.onHide();
        }
    }

    @Override
    public void setFooterEnabled(boolean enabled) {
        if (bottomView != null) {
            bottomView.setFooterButtonState(enabled);
        }
    }

    public void refreshAddressesLayout() {
        if (crewSelectView != null) {
            crewSelectView.refreshLayoutState();
        }
    }

    /**
     * Clears the crew type and requirement selections and resets the pager to its start page. In
     * super group mode it also re-checks the payment row before telling the host.
     */
    @Override
    public void onReset() {
        CrewTypeManager.getInstance().reset();
        RequirementsManager.getInstance().clearSelection();
        RequirementsManager.getInstance().setSelectedRequirement(null);
        if (pagerView != null) {
            pagerView.resetPages();
            pagerView.fillContainer();
            pagerView.setSelectedPage(pagerView.getPagerAdapter().startPageIndex);
        }
        if (OrderManager.getInstance().isSuperGroupMode()) {
            toggleCrewTypesView();
            if (crewTypesView != null) {
                crewTypesView.fillContainer();
            }
        }
        if (listener != null) {
            listener.onReset();
        }
    }

    /**
     * Rebuilds the menu for the current group, and does nothing when no group is selected. Cached
     * height tags are cleared so the rows are measured again, and the step goes to
     * NOTHING_SELECTED without animation.
     */
    public void resetMenuState() {
        if (VtmGroupProvider.getInstance().getSelectedGroup() == null)
            return;
        OrderManager orderManager = OrderManager.getInstance();
        CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
        updateWorkMode();
        if (pagerView != null) {
            pagerView.resetPages();
            pagerView.fillContainer();
        }
        if (crewTypesView2 != null) {
            crewTypesView2.fillContainer();
            crewTypesView2.setTag(null);
        }
        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.resetPages();
            crewGroupDetailPager.fillContainer();
        }
        if (bottomView != null) {
            ViewAnimUtils.setWrapContentHeight(bottomView);
            bottomView.setTag(null);
        }
        if (bottomContainer2 != null) {
            ViewAnimUtils.setWrapContentHeight(bottomContainer2);
        }
        // With additional options, the group is shown and the separator hidden when the factory
        // asks for the group; without options the separator is shown.
        if (orderManager.hasAdditionalOptions()) {
            if (animationQueueFactory.shouldShowAdditionalGroup()) {
                bottomView.getAdditionalGroup().setVisibility(VISIBLE);
                bottomView.getBottomSeparator().setVisibility(View.GONE);
            }
        } else {
            bottomView.getBottomSeparator().setVisibility(View.VISIBLE);
        }
        if (crewDetailView != null && orderManager.isSuperGroupMode()) {
            crewDetailView.setSuperGroup(null);
        }
        if (comboAddressesView != null) {
            comboAddressesView.refreshSavedAddresses(false);
        }
        if (mainContainer != null) {
            mainContainer.setTag(null);
        }
        // With no crew types at all, the row's container is emptied; with crew types and an empty
        // container, a new selector is built and attached.
        if (!crewTypeManager.isCrewTypeEnabled(orderManager.isSuperGroupMode()) && !crewTypeManager.hasCrewTypes()) {
            ViewAnimUtils.setWrapContentHeight(topContainer);
            topContainer.removeAllViews();
        } else {
            if (topContainer.getChildCount() == 0) {
                ViewAnimUtils.setWrapContentHeight(topContainer);
                topContainer = (ViewGroup)findViewById(R.id.crew_types_view_container);
                crewTypesView2 = new CrewGroupSelectorView(getContext());
                crewTypesView2.setListener(this);
                crewTypesView2.fillContainer();
                replaceContainerView(R.id.crew_types_view_container, crewTypesView2);
            }
        }

        setDisplayingType(OrderFlowStep.NOTHING_SELECTED);
        initCrewTypesTag();
        restoreCrewTypesLayout();
        setNeedToUseAnimation(false);
        menuStateActions.refreshBottomView();
        fillContainer();
    }

    /**
     * An empty number clears the query, and an invalid one shows a non-cancelable error dialog and
     * stays on the screen; a valid one is stored. Both accepted cases go on to the requirements.
     */
    @Override
    public void onPhoneClick() {
        final String phoneNumber = phoneToDialView.getPhoneNumber();
        if (TextUtils.isEmpty(phoneNumber)) {
            OrderManager.getInstance().setSearchQuery(null);
        } else if (!AuthManager.getInstance().isPhoneNumberValid(phoneNumber)) {
            if (getContext() instanceof AppCompatActivity) {
                AppCompatActivity activity = (AppCompatActivity) getContext();
                PhoneToDialDialog phoneToDialDialog = new PhoneToDialDialog();
                phoneToDialDialog.setCancelable(false);
                phoneToDialDialog.setListener(this);
                phoneToDialDialog.show(activity.getSupportFragmentManager(), "PHONE_TO_DIAL_ERROR_DIALOG_TAG");
            }
            return;
        } else {
            OrderManager.getInstance().setSearchQuery(phoneNumber);
        }
        setScreenState(OrderScreenState.SELECTING_REQUIREMENTS);
    }

    public void showSelectCrew() {
        setDisplayingType(OrderFlowStep.SELECTING_CREW);
        fillContainer();
    }

    public void onAddressChanged(AddressSelectionType type, String address) {
        if (listener != null) {
            listener.onAddressChanged(type, address);
        }
    }

    @Override
    public void onDrawerOpened() {
        drawerView = true;
    }

    @Override
    public void refreshExtras() {
        if (addingSpecialTransportView != null) {
            addingSpecialTransportView.refreshExtras();
        }
    }

    /**
     * Runs when the animator reports the pre-screen position. During address editing it restores
     * the pre-screen and drops the rows. isEnabled is cleared in every case, so pre-screen moves
     * wait for the next touch.
     */
    @Override
    public void showPreScreenState() {
        if (isAddressEditing) {
            isAddressEditing = false;
            dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.PRE_POSITION);
            ViewAnimUtils.setWrapContentHeight(mainContainer);
            if (!containsView(R.id.main_view_container, preScreenView)) {
                replaceContainerView(R.id.main_view_container, preScreenView);
                preScreenView.setVisibility(VISIBLE);
            }
            if (preScreenView.getAlpha() != 1) {
                preScreenView.animate().alpha(1).setDuration(150).start();
            }
            if (containsView(R.id.bottom_view_container, bottomView)) {
                clearContainer(R.id.bottom_view_container);
            }
            if (containsView(R.id.crew_types_view_container, crewTypesView2)) {
                clearContainer(R.id.crew_types_view_container);
            }
            dragAnimator.setState(BaseDragAnimator.State.PRE_SCREEN);
        }
        isEnabled = false;
    }

    /**
     * Saves the step for expandMenu, stops any running animation and collapses, ending in
     * resetBottomView.
     */
    public void collapseMenu() {
        savedDisplayingType = displayingType;
        dragAnimator.cancelAnimations();
        dragAnimator.setState(BaseDragAnimator.State.COLLAPSE);
        dragAnimator.startTransition(this::resetBottomView);
    }

    /**
     * Runs when a drag begins; the combo view switches to departure only when the panel is at the
     * bottom position, the main position or none.
     */
    @Override
    public void onAddressEditStarted() {
        isAddressEditing = true;
        if (dragAnimator.getPositionState() == BaseDragAnimator.PanelPosition.BOTTOM_POSITION
                || dragAnimator.getPositionState() == BaseDragAnimator.PanelPosition.MAIN_POSITION
                || dragAnimator.getPositionState() == BaseDragAnimator.PanelPosition.NONE) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        }
        hideAddressEditor();
    }

    @Override
    public void onBottomDetailHidden() {
        if (listener != null) {
            listener.onDetailHidden(bottomView);
        }
    }

    /**
     * Stops any running animation, expands the panel and restores the step saved by collapseMenu.
     */
    public void expandMenu() {
        dragAnimator.cancelAnimations();
        dragAnimator.setState(BaseDragAnimator.State.EXPANDED);
        dragAnimator.startTransition(this::restoreDisplayingType);
    }

    @Override
    public void onDepartureSuggested() {
        setNeedToUseAnimation(true);
        setDisplayingType(OrderFlowStep.SELECTING_DEPARTURE_FROM_SUGGESTED);
        fillContainer();
        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        }
        if (listener != null) {
            listener.onAddressSelected();
        }
    }

    @Override
    public void onPaymentClicked() {
        setScreenState(OrderScreenState.SELECTING_PAYMENT_OPTIONS);
    }

    @Override
    public void animateTabs(View tabs, View button, View bonus, View[] side,
                            int orderType, int orderStyle, PropertyAnimator.FinishCallback callback) {
        if (listener != null) {
            listener.animateTabs(tabs, button, bonus, side, orderType, orderStyle, callback);
        }
    }

    @Override
    public void enableReturnToTrack() {
        addFromTrackPending = true;
        comboAddressesView.setReturnToTrack(true);
    }

    @Override
    public void showCommentInput() {
        setDisplayingType(OrderFlowStep.ADDING_COMMENT);
        fillContainer();
    }

    /**
     * The picked address becomes the draft's departure when both exist, and then the panel moves
     * to the main crews screen.
     */
    @Override
    public void onAddressSelected(AddressBeforeCreating routeAddress, boolean isCategory) {
        OrderModel draft = OrderManager.getInstance().getDraft();
        if (draft != null && routeAddress != null) {
            draft.setDeparture(routeAddress);
        }
        if (isCategory) {
            Analytics.getInstance().logPreScreenCategoryClick();
        }
        Analytics.getInstance().logEvent("on_pre_screen_template_click", new Bundle());
        dragAnimator.setState(BaseDragAnimator.State.MAIN_SCREEN);
        dragAnimator.startTransition(this::showMainScreenCrews);
        addressContainer.setVisibility(GONE);
    }

    @Override
    public void onPanelShown(boolean shown) {}

    public boolean isAddressEditing() {
        return isAddressEditing;
    }

    /**
     * Records the previous step, tells SavedAddressesProvider which address the map picks, updates
     * the address target and the tab row, re-creates the container's click action and notifies the
     * listener. It never refills, so callers follow it with fillContainer when the view has to
     * change.
     */
    public void setDisplayingType(OrderFlowStep displayingType) {
        this.lastDisplayingType = this.displayingType;
        this.displayingType = displayingType;
        if (displayingType == OrderFlowStep.SELECTING_ARRIVAL_ADDRESS) {
            SavedAddressesProvider.getInstance().setListener(AddressSelectionType.ARRIVAL);
        } else if (displayingType == OrderFlowStep.SELECTING_DEPARTURE_ADDRESS) {
            SavedAddressesProvider.getInstance().setListener(AddressSelectionType.DEPARTURE);
        }
        setSelectedAddressType(displayingType);
        setTabsAndButtonDisplayingType(displayingType);
        if (addressContainer != null) {
            addressContainer.setOnClickListener(createClickListener(this.displayingType));
        }
        if (listener != null) {
            listener.onDisplayingTypeChanged(displayingType);
        }
    }

    public void setListener(MainMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void setMainContainerDraggingState(boolean dragging) {
        mainContainer.setInterceptable(dragging);
    }

    /**
     * Sets isDraggingEnabled, which onCrewTypeSelectionDone reads.
     */
    public void setNeedToMeasureView(boolean isDraggingEnabled) {
        this.isDraggingEnabled = isDraggingEnabled;
    }

    @Override
    public void setPagerState(boolean state) {
        pagerView.setScrollable(state);
    }

    public void setPagerVisibility(int visibility) {
        if (tabLayout != null) {
            tabLayout.setVisibility(visibility);
        }
    }

    public void setScreenHeight(int height) {
        if (comboAddressesView != null) {
            comboAddressesView.setScreenHeight(height);
        }
    }

    public void setSuggestedAddressClicked(boolean isClicked) {
        drawerView = isClicked;
    }

    @Override
    public void onComboClosed() {
        setDisplayingType(OrderFlowStep.NOTHING_SELECTED);
        if (listener != null) {
            listener.onCrewTypeSelected();
        }
    }

    /**
     * Tells the host that the panel is disabled, then moves to the main crews screen.
     */
    @Override
    public void onPreScreenSwitch() {
        if (listener != null) {
            listener.onEnabledChanged(false);
        }
        dragAnimator.setState(BaseDragAnimator.State.MAIN_SCREEN);
        dragAnimator.startTransition(this::showMainScreenCrews);
        Analytics.getInstance().logEvent("on_pre_screen_switch", new Bundle());
    }

    public boolean isPreScreenActive() {
        return (OrderManager.getInstance().isPreScreenEnabled() && displayingType == OrderFlowStep.PRE_SCREEN);
    }

    @Override
    public void onContinueClicked() {
        continueOrderFlow();
    }

    /**
     * True when neither the pre-screen nor a map address selection is active.
     */
    public boolean isInTrackMode() {
        return !isPreScreenActive() && !isSelectingAddress();
    }

    @Override
    public void animateButtons(View button, View tabs, View bonus, View[] side,
                               int type, PropertyAnimator.FinishCallback callback) {
        if (listener != null) {
            listener.animateButtons(button, tabs, bonus, side, type, callback);
        }
    }

    @Override
    public void refreshContent() {
        orderView.refreshContent();
    }

    public boolean isTopPosition() {
        return dragAnimator.getPositionState() == BaseDragAnimator.PanelPosition.TOP_POSITION;
    }

    @Override
    public void onBonusRequested() {
        setDisplayingType(OrderFlowStep.BONUS_SELECT);
        fillContainer();
    }

    public boolean isSelectingOption() {
        return displayingType == OrderFlowStep.SELECTING_ARRIVAL_FROM_SUGGESTED ||
                displayingType == OrderFlowStep.SELECTING_DEPARTURE_FROM_SUGGESTED ||
                displayingType == OrderFlowStep.SELECTING_CREW_TYPE ||
                displayingType == OrderFlowStep.SELECTING_REQUIREMENTS ||
                displayingType == OrderFlowStep.SELECTING_PAYMENT_OPTIONS;
    }

	@Override
	public void setSpecialTransport(final SpecialTransportItem item) {
		orderView.setTransportItem(item);
	}

	@Override
	public void onInit() {}

	/**
	 * Updates the animator's main and expanded heights on every call. With a listener, the sheet
	 * height becomes the detail height after a post; on the pre-screen it is also cached as the
	 * main container's tag.
	 */
	@Override
	public void onHeightChanged(final int sheetHeight) {
		dragAnimator.setMainScreenHeight(getTargetMainScreenHeight());
		dragAnimator.setExpandedHeight(getMenuExpandedHeight());
		if (listener != null) {
			if (displayingType == OrderFlowStep.PRE_SCREEN) {
				setViewTag(sheetHeight, mainContainer);
			}

			preScreenView.post(() -> setDetailViewHeight(sheetHeight));
		}
	}

	/**
	 * The panel at the bottom position counts as selecting an address too.
	 */
	public boolean isSelectingAddress() {
		return displayingType == OrderFlowStep.SELECTING_ARRIVAL_ADDRESS ||
			displayingType == OrderFlowStep.SELECTING_DEPARTURE_ADDRESS ||
			dragAnimator.getPositionState() == BaseDragAnimator.PanelPosition.BOTTOM_POSITION;
	}

	@Override
	public void onHidden() {}

	public boolean isAddressSelectionStep() {
		return displayingType == OrderFlowStep.SELECTING_DEPARTURE_ADDRESS ||
			displayingType == OrderFlowStep.SELECTING_ARRIVAL_ADDRESS;
	}

    // Steps without a view of their own

    /**
     * The selected address row is dropped and the panel goes back to NOTHING_SELECTED; the caller
     * refills the container.
     */
    private void clearAddressSelection() {
        // -1 means that no stop is selected.
        OrderManager.getInstance().setSelectedStopIndex(-1);
        resetDisplayingType();
    }

    /**
     * Ends a stop edit from the track list and stops the combo view from taking focus.
     */
    private void clearAddressEditingState() {
        addFromTrackPending = false;
        comboAddressesView.setReturnToTrack(false);
        comboAddressesView.setFocusable(false);
    }

    private void resetAddressViews() {
        crewSelectView.fillContainer();
        comboAddressesView.refreshSavedAddresses(false);
    }

    /**
     * The additional group of the tabs is hidden until the tabs show the crew types again; the
     * crew types row itself is faded and collapsed by the transition that runs this.
     */
    private void hideAdditionalGroupAndCrewTypes() {
        bottomView.getAdditionalGroup().setVisibility(View.GONE);
    }

    /**
     * Unlike showSpecialTransport, this does not depend on the special transport setting, so
     * special crew types can open the selection too.
     */
    private void openSpecialTransportSelection() {
        if (displayingType != OrderFlowStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT) {
            setDisplayingType(OrderFlowStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            setNeedToUseAnimation(true);
            fillContainer();
        }
    }

    private void closeMenu() {
        setScreenState(OrderScreenState.NOTHING_SELECTED);
    }

    private void selectPaymentTab() {
        pagerView.setSelectedPage(getPaymentPagerIndex());
    }

    /**
     * The combo view is put into stop mode and filled for the stop stored as the selected stop index.
     */
    private void refreshStopsView() {
        comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.STOP);
        comboAddressesView.fillContainer();
    }

    /**
     * The STOP mode is applied after the refill, so the refill's own settings do not replace it.
     */
    private void showStopAddressSelection() {
        setNeedToUseAnimation(true);
        setDisplayingType(OrderFlowStep.SELECTING_ARRIVAL_FROM_SUGGESTED);
        fillContainer();
        refreshStopsView();
    }

    private void refreshSuggestedAddresses() {
        showComboAddresses();
        setNeedToUseAnimation(true);
        fillContainer();
    }

    /**
     * Resets the row heights and puts the panel back at the main position.
     */
    private void prepareForMainScreen() {
        menuStateActions.hideOverlays();
        dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.MAIN_POSITION);
        dragAnimator.attachContentView(mainContainer);
    }

    /**
     * The same order as the footer button: requirements, then payment, then pre-order time, and
     * with nothing left to choose the order is created.
     */
    private void continueOrderFlow() {
        if (RequirementsManager.getInstance().hasRequirements()) {
            setScreenState(OrderScreenState.SELECTING_REQUIREMENTS);
        } else if (PaymentManager.getInstance().isNotCalcMode()) {
            setScreenState(OrderScreenState.SELECTING_PAYMENT_OPTIONS);
        } else if (OrderManager.getInstance().isPreOrder()) {
            setScreenState(OrderScreenState.SELECTING_PRE_ORDER_TIME);
        } else {
            createOrder();
        }
    }

    /**
     * Finish callback of collapseMenu.
     */
    private void resetBottomView() {
        bottomView.resetTabs();
        if (listener != null) {
            listener.onBottomChanged();
        }
    }

    private void restoreCrewTypesLayout() {
        ViewAnimUtils.setWrapContentHeight(topContainer);
        crewTypesView2.updateRootHeight();
    }

    // Panel

    /**
     * The panel went down to the map, so the keyboard is closed.
     */
    private void onPanelMovedDown() {
        hideKeyboard(this);
    }

    /**
     * Used by showMainScreen2 after the refill.
     */
    private void resetPanelState() {
        dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.MAIN_POSITION);
        dragAnimator.attachContentView(mainContainer);
        draggingLeft = false;
        draggingRight = false;
    }

    private void resetDragState() {
        isDragging = false;
        draggingLeft = false;
        draggingRight = false;
    }

    /**
     * Addresses are picked on the map, so the keyboard of the address input is closed.
     */
    private void prepareAddressSelection() {
        hideKeyboard(this);
    }

    /**
     * Runs when the expand started from the pre-screen's departure row has finished.
     */
    private void onMenuExpanded() {
        startSelectingDeparture();
        comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        fillContainer();
    }

    /**
     * The pager indicator belongs to the crew type details only.
     */
    private void hideAddressesView() {
        setPagerVisibility(View.GONE);
    }

    /**
     * The drag handle is hidden while a special transport is added.
     */
    private void hideHeader() {
        bottomContainer.getChildAt(0).setVisibility(View.INVISIBLE);
    }

    /**
     * True when the previous step was the entrance one.
     */
    private boolean isAddingEntrance() {
        return lastDisplayingType == OrderFlowStep.ADDING_ENTRANCE;
    }

    // fillContainer

    private boolean isInflated() {
        // mainContainer is looked up during initViews, so this is false only before inflation.
        return mainContainer != null;
    }

    private void updateAddressViews() {
        updatePreScreenDisplayType();
        crewSelectView.fillContainer();
    }

    /**
     * The pager indicator is hidden first; the crew type step shows it again itself.
     */
    private void updateMenuViews() {
        updatePagerVisibility();
        applyDisplayingType();
    }

    /**
     * The drag handle takes no part in the special transport steps.
     */
    private void updateSpecialTransportViews() {
        bottomContainer.setVisibility(isNotSpecialTransportState() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Crew types row first, then the bottom row, then a refresh of the tabs.
     */
    private void updateBottomViews() {
        updateCrewTypesVisibility();
        showBottomView();
        bottomView.refresh();
    }

    private void updateContainerHeight() {
        observeMenuHeight();
    }

    private void runPendingUpdate() {
        refreshAllChildViews();
    }

    // MainMenuDragAnimator.MainMenuListener

    @Override
    public void onPrePosition() {
        // Animator callback for the pre-screen position.
        showPreScreenState();
    }

    @Override
    public void onCollapsed() {
        // Animator callback for a finished collapse.
        restoreMainLayout();
    }

    @Override
    public void onDragStarted() {
        // Animator callback for the start of a drag.
        onAddressEditStarted();
    }

    @Override
    public void onExpanded() {
        // Animator callback for a finished expansion.
        animateToMainState();
    }

    // MainMenuTabsView.Listener

    /**
     * Editing all addresses ends on the main screen.
     */
    @Override
    public void onAllAddressesEdited() {
        // closeAddressesEdit only logs and debounces; setScreenState makes the step change.
        closeAddressesEdit();
        setScreenState(OrderScreenState.NOTHING_SELECTED);
    }

    /**
     * Puts the crew types row back when allowed and marks the additional group as shown.
     */
    @Override
    public void onShowCrewTypes() {
        updateCrewTypesVisibility();
        bottomView.setAdditionalGroupShown(true);
    }

    @Override
    public void onBonusSelected() {
        setScreenState(OrderScreenState.SELECTING_PAYMENT_OPTIONS);
    }

    @Override
    public void setCrewTypesSelectionEnabled(boolean enabled) {
        crewTypesView2.setSelectable(enabled);
    }

    /**
     * The open screen takes the press as a back press; if none does, the main screen is shown.
     */
    @Override
    public void closeCurrentScreen() {
        if (!handleBackPressed()) {
            setScreenState(OrderScreenState.NOTHING_SELECTED);
        }
    }

    /**
     * A new draft is made before the order is requested.
     */
    @Override
    public void onPartnerConfirmed() {
        OrderManager.getInstance().generateDraft();
        createOrder();
    }

    @Override
    public void createOrder() {
        if (listener != null) {
            listener.onOrderCreateRequested();
        }
    }

    @Override
    public void createSpecialTransportOrder() {
        if (listener != null) {
            listener.onSpecialTransportRequestMade();
        }
    }

    /**
     * The unpaid order is in the list of orders, where it can be paid.
     */
    @Override
    public void showUnpaidOrderWarning() {
        OrdersActivity.start(getContext());
    }

    @Override
    public void openMyOrders() {
        OrdersActivity.start(getContext());
    }

    @Override
    public void showScreen(OrderScreenState screenState) {
        setScreenState(screenState);
    }

    @Override
    public void onCrewTypeSelected() {
        onCrewTypeSelectionDone();
    }

    @Override
    public boolean canContinue() {
        // May show the error dialog as a side effect before answering.
        return hasPendingBack();
    }

    @Override
    public void onPhoneEntered() {
        onPhoneClick();
    }

    @Override
    public void onAddSpecialTransport() {
        refreshExtras();
    }

    @Override
    public void onShowPreliminaryCrew() {
        showSelectCrew();
    }

    @Override
    public void onCodeEntered() {
        setScreenState(OrderScreenState.SELECTING_PAYMENT_OPTIONS);
    }

    @Override
    public void onCommentEntered() {
        openRequirementsSelection();
    }

    @Override
    public void onSetNewTime() {
        addressSelectView.refreshBundleTime();
    }

    // Listeners of the child views

    /**
     * A tapped arrival row opens its address for editing.
     */
    @Override
    public void onAddressesClosed() {
        onArrivalFromSuggested();
    }

    @Override
    public boolean isArrivalVisible() {
        return !AppSettings.getInstance().isDestinationDisabled();
    }

    @Override
    public void onDepartureRequested() {
        startSelectingDeparture();
        setNeedToUseAnimation(true);
        comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        fillContainer();
    }

    /**
     * The height change of the address rows is animated by the host.
     */
    @Override
    public void onExpandAddresses(View arrivalAddresses, View addressesContainer, View departureAddress, View[] stopAddresses,
                                  int oldCollapsedHeight, int newCollapsedHeight, PropertyAnimator.FinishCallback animationCallback) {
        // The arguments pass through by position, so oldCollapsedHeight lands in the listener's
        // newTabsViewWidth slot and newCollapsedHeight in its oldTabsViewWidth slot.
        animateTabs(arrivalAddresses, addressesContainer, departureAddress, stopAddresses, oldCollapsedHeight, newCollapsedHeight,
                animationCallback);
    }

    @Override
    public void onCollapseAddresses(View arrivalAddress, View addressesContainer, View departureAddress,
                                    View[] dividers, int collapsedHeight, PropertyAnimator.FinishCallback finishCallback) {
        // Passed by position to the listener's animateButtons, with collapsedHeight in its
        // direction slot.
        animateButtons(arrivalAddress, addressesContainer, departureAddress, dividers, collapsedHeight, finishCallback);
    }

    /**
     * A stop was deleted, so the route views are drawn again.
     */
    @Override
    public void onAddressesCancelled() {
        crewSelectView.fillContainer();
        bottomView.refresh();
    }

    @Override
    public void onInitialized() {
        // Caches the row height if needed and reports a new combined height.
        initCrewTypesTag();
        measureCrewTypesView();
    }

    /**
     * Another client type was chosen, and the crew types are loaded for it.
     */
    @Override
    public void onUpdate() {
        onPaymentChanged();
    }

    @Override
    public void onExtra() {
        onBonusRequested();
    }

    @Override
    public void onPaymentOptionsReady() {
        // The footer progress flag passed to setFooterProgress is true when the options are ready
        // and false while they load.
        bottomView.setFooterProgress(true);
    }

    @Override
    public void onPaymentOptionsLoading() {
        bottomView.setFooterProgress(false);
    }

    @Override
    public void onClose() {
        onNothingSelected();
    }

    /**
     * From the requirements this opens the comment; on the comment screen it saves the comment and
     * goes back to the requirements.
     */
    @Override
    public void onCommentClick() {
        if (displayingType == OrderFlowStep.ADDING_COMMENT) {
            openRequirementsSelection();
        } else {
            showCommentInput();
        }
    }

    @Override
    public void onNonCityClick() {
        onDataChanged();
    }

    @Override
    public void onRequirementsUpdated() {
        onRequirementsRefresh();
    }

    @Override
    public void onSearchQuery(AddressSelectionType selectionType, String query) {
        // An empty query (an empty stop dropped on Back) keeps the suggestions step, whose return
        // puts the footer back.
        if (!TextUtils.isEmpty(query)) {
            applySelectionType(selectionType);
        }
        fillContainer();
        if (listener != null) {
            listener.onMapSearchShown();
        }
    }

    @Override
    public void onAddressChanged() {
        crewSelectView.fillContainer();
        bottomView.refresh();
        if (listener != null) {
            listener.onAddressPicked();
        }
    }

    @Override
    public void onItemSelected(OrderScreenState screenState) {
        setScreenState(screenState);
    }

    /**
     * Editing ended in a child view: its step is closed and the main screen is shown.
     */
    @Override
    public void onSwipeCompleted() {
        finishSelection();
    }

    @Override
    public void onPreOrderCancelled() {
        bottomView.refresh();
        crewTypesView.fillContainer();
    }

    @Override
    public void onPaymentTabClick() {
        notifyOrderChanged();
    }

    @Override
    public void refreshList() {
        trackListView.fillContainer();
    }

    /**
     * A point picked in the track list is edited, and the list is shown again afterwards.
     */
    @Override
    public void resetSelection() {
        enableReturnToTrack();
    }

    @Override
    public void onAddAddressClicked() {
        // As the arrival row's "+": an empty point is appended and chosen, so the next address fills it.
        OrderManager.getInstance().getOrder().addAddress(null);
        // The new empty point is the last one, so its index is the count minus one; with 3
        // addresses after adding, index 2 is selected.
        OrderManager.getInstance().setSelectedStopIndex(OrderManager.getInstance().getOrder().getAddressCount() - 1);
        onAddStopRequested();
    }

    @Override
    public void onStopSelected() {
        showStopAddressSelection();
    }

    @Override
    public void onStopCleared() {
        onArrivalFromSuggested();
    }

    @Override
    public void onOrderChangedByUser() {
        crewSelectView.fillContainer();
        bottomView.refresh();
        if (listener != null) {
            listener.onAddressPicked();
        }
    }

    @Override
    public void onDialogHidden() {
        phoneToDialView.refresh();
    }

    @Override
    public void onPhoneConfirmed() {
        onPhoneClick();
    }

    /**
     * An empty number orders the car for the user's own phone.
     */
    @Override
    public void onUseOwnPhoneClick() {
        phoneToDialView.resetPhone();
        onPhoneClick();
    }

    @Override
    public void onBackRequested() {
        onNothingSelected();
    }

    @Override
    public void onBonusChanged() {
        // The bonuses chosen are capped by the draft's price for the selected crew type.
        OrderManager orderManager = OrderManager.getInstance();
        // Without preliminary info the cost is 0.
        PaymentManager.getInstance().getOptions().setCost(orderManager.getPreliminaryInfo() != null
                ? orderManager.getPreliminaryInfo().getCost(CrewTypeManager.getInstance().getSelectedCrewType()).getCost() : 0);
        PaymentManager.getInstance().clampAmount();
        bottomView.updateBonusFooterText();
    }

    @Override
    public void onMainScreenSelected() {
        onPreScreenSwitch();
    }

	/**
	 * Finish callbacks for the special transport screens. Each puts its view into
	 * main_view_container, sets TOP_POSITION and re-attaches mainContainer to dragAnimator, so
	 * dragging follows the new content.
	 */
	private class MainMenuTransitions {
		/**
		 * Used by showAddingSpecialTransport; the callback puts addingSpecialTransportView in
		 * place.
		 */
		private PropertyAnimator.FinishCallback createMainScreenAction() {
			return this::showCrewTypesScreen;
		}

		/**
		 * Returns the callback that shows departureView.
		 */
		private PropertyAnimator.FinishCallback createTariffAction() {
			return this::showPreScreen;
		}

		/**
		 * Used by showSpecialTransportRequestView for addressSelectView.
		 */
		private PropertyAnimator.FinishCallback createBonusAction() {
			return this::showAddressScreen;
		}

		/**
		 * Used by showSpecialTransportWorkTimeView for orderView.
		 */
		private PropertyAnimator.FinishCallback createDriverAction() {
			return this::showTransportScreen;
		}

		private void showCrewTypesScreen() {
			replaceContainerView(R.id.main_view_container, addingSpecialTransportView);
			setWhiteBackground();

			List<CrewType> filteredCrewTypes = CrewTypeManager.getInstance().getCrewTypes(false);

			// The pager is only useful when there is more than one crew type to switch between
			setPagerVisibility((filteredCrewTypes == null || filteredCrewTypes.size() <= 1) ? View.GONE : View.VISIBLE);

			dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.TOP_POSITION);
			dragAnimator.attachContentView(mainContainer);
		}

		/**
		 * departureView is shown on a transparent background, with no pager indicator.
		 */
		private void showPreScreen() {
			replaceContainerView(R.id.main_view_container, departureView);
			setTransparentBackground();

			setPagerVisibility(View.GONE);
			dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.TOP_POSITION);
			dragAnimator.attachContentView(mainContainer);
		}

		private void showAddressScreen() {
			replaceContainerView(R.id.main_view_container, addressSelectView);

			dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.TOP_POSITION);
			dragAnimator.attachContentView(mainContainer);
		}

		private void showTransportScreen() {
			replaceContainerView(R.id.main_view_container, orderView);

			dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.TOP_POSITION);
			dragAnimator.attachContentView(mainContainer);
		}
	}

	/**
	 * Finish callbacks for crew selection and, in coordinate tracking, for the pager screens.
	 */
	private class CrewSelectActions {
		private PropertyAnimator.FinishCallback createCrewSelectAction() {
			return this::showCrewSelect;
		}

		private PropertyAnimator.FinishCallback createRequirementsAction(final OrderFlowStep orderStep, int requirementItem) {
			return () -> showRequirements(requirementItem, orderStep);
		}

		/**
		 * Restores crewSelectView; a panel left at the bottom stays there, and any other position
		 * becomes the main one.
		 */
		private void showCrewSelect() {
			hideKeyboard(MainMenuView.this);

			if (dragAnimator.getPositionState() != BaseDragAnimator.PanelPosition.BOTTOM_POSITION) {
				dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.MAIN_POSITION);
			}

			dragAnimator.attachContentView(mainContainer);

			replaceContainerView(R.id.main_view_container, crewSelectView);

			if (animationQueueFactory.isCrewTypeVisible()) {
				replaceContainerView(R.id.crew_types_view_container, crewTypesView2);
			}

			draggingLeft = false;
			draggingRight = false;
		}

		/**
		 * The coordinate tracking variant: unlike ScreenActions.showRequirementsWithPage, it keeps
		 * the crew types row and refills crewTypesView.
		 */
		private void showRequirements(int requirementItem, OrderFlowStep orderStep) {
			replaceContainerView(R.id.main_view_container, pagerView);

			pagerView.setSelectedPage(requirementItem);
			ViewAnimUtils.setWrapContentHeight(topContainer);
			crewTypesView.fillContainer();

			dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.TOP_POSITION);
			dragAnimator.attachContentView(mainContainer);

			// Only requirements and payment options are logged here; pre-order time is logged by
			// its own callers.
			if (orderStep == OrderFlowStep.SELECTING_REQUIREMENTS) {
				sendRequirementsOpenEvent();
			} else if (orderStep == OrderFlowStep.SELECTING_PAYMENT_OPTIONS) {
				sendPaymentOptionsOpenEvent();
			}
		}
	}

	/**
	 * Finish callbacks that place one screen in main_view_container and re-attach mainContainer to
	 * dragAnimator; most also set TOP_POSITION.
	 */
	private class ScreenActions {
		private void showPreOrderPreScreenAction() {
			replaceContainerView(R.id.main_view_container, preOrderView);

			dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.TOP_POSITION);
			dragAnimator.attachContentView(mainContainer);
		}

		private void showComboAddresses() {
			replaceContainerView(R.id.main_view_container, comboAddressesView);
			dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.TOP_POSITION);
			dragAnimator.attachContentView(mainContainer);
		}

		private void showSelectCrew() {
			replaceContainerView(R.id.main_view_container, crewView);

			Analytics.getInstance().logEvent("on_main_select_crew_screen_open", new Bundle());

			dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.TOP_POSITION);
			dragAnimator.attachContentView(mainContainer);
		}

		/**
		 * Picks crewDetailView or crewGroupDetailPager by mode and gives each its own background.
		 */
		private void showCrewDetail() {
			hideKeyboard(MainMenuView.this);
			final BaseViewContainerLayout detailView = getCrewGroupDetailView();
			replaceContainerView(R.id.main_view_container, detailView);

			if (detailView instanceof CrewDetailView) {
				setDefaultBackground();
			} else if (detailView instanceof CrewGroupDetailInfoPagerView) {
				setWhiteBackground();
			}

			if (dragAnimator.getPositionState() != BaseDragAnimator.PanelPosition.BOTTOM_POSITION) {
				dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.MAIN_POSITION);
			}

			dragAnimator.attachContentView(mainContainer);
		}

		/**
		 * Finish callback of the return to the main screen; the step transitions have already
		 * placed the view itself.
		 */
		private void resetToMain() {
			hideKeyboard(MainMenuView.this);

			if (dragAnimator.getPositionState() != BaseDragAnimator.PanelPosition.BOTTOM_POSITION) {
				dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.MAIN_POSITION);
			}

			dragAnimator.attachContentView(mainContainer);

			if (listener != null) {
				listener.onCrewTypeChanged();
			}

			draggingLeft = false;
			draggingRight = false;
		}

		/**
		 * The tariff variant: the crew types row is emptied while the pager shows.
		 */
		private void showRequirementsWithPage(int requirementItem, OrderFlowStep orderStep) {
			replaceContainerView(R.id.main_view_container, pagerView);

			pagerView.setSelectedPage(requirementItem);
			clearContainer(R.id.crew_types_view_container);
			ViewAnimUtils.setWrapContentHeight(topContainer);

			dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.TOP_POSITION);
			dragAnimator.attachContentView(mainContainer);

			if (orderStep == OrderFlowStep.SELECTING_REQUIREMENTS) {
				sendRequirementsOpenEvent();
			} else if (orderStep == OrderFlowStep.SELECTING_PAYMENT_OPTIONS) {
				sendPaymentOptionsOpenEvent();
			}
		}

		/**
		 * The bottom sheet view turns off dragging of the main container. The driver offer and track
		 * list screens below do the same.
		 */
		private void showDriverScreen() {
			replaceContainerView(R.id.main_view_container, bottomSheetView);

			dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.TOP_POSITION);
			dragAnimator.attachContentView(mainContainer);
			setMainContainerDraggingState(false);
		}

		private PropertyAnimator.FinishCallback createUpdateAction() {
			return () -> showDriverOffer();
		}

		private PropertyAnimator.FinishCallback createTrackAction() {
			return () -> showTrackList();
		}

		private PropertyAnimator.FinishCallback createViewAction(View view) {
			return () -> showView(view);
		}

		private PropertyAnimator.FinishCallback createPaymentAction() {
			return () -> showPreOrderPreScreenAction();
		}

		private PropertyAnimator.FinishCallback createComboAction() {
			return () -> showComboAddresses();
		}

		private PropertyAnimator.FinishCallback createSelectCrewAction() {
			return this::showSelectCrew;
		}

		private PropertyAnimator.FinishCallback createCrewDetailAction() {
			return this::showCrewDetail;
		}

		private PropertyAnimator.FinishCallback createResetAction() {
			return () -> resetToMain();
		}

		private PropertyAnimator.FinishCallback createRequirementsWithPageAction(OrderFlowStep orderStep, int requirementItem) {
			return () -> showRequirementsWithPage(requirementItem, orderStep);
		}

		private PropertyAnimator.FinishCallback createDriverAction() {
			return () -> showDriverScreen();
		}

		/**
		 * The entrance screen takes no drag interception. A drag that led here focuses the
		 * entrance field later, and isDragging is cleared afterwards.
		 */
		private void showDriverOffer() {
			replaceContainerView(R.id.main_view_container, driverOfferView);
			replaceContainerView(R.id.main_view_container, driverOfferView);

			dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.TOP_POSITION);
			dragAnimator.attachContentView(mainContainer);
			setMainContainerDraggingState(false);

			if (isDragging) {
				driverOfferView.focusEntranceViewLater();
			}

			bottomView.fillContainer();
			isDragging = false;
		}

		/**
		 * Refills the list before it shows, hides the pager indicator and stops interception.
		 */
		private void showTrackList() {
			replaceContainerView(R.id.main_view_container, trackListView);

			trackListView.fillContainer();
			setPagerVisibility(View.GONE);

			Analytics.getInstance().logTrackListOpened();

			dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.TOP_POSITION);
			dragAnimator.attachContentView(mainContainer);
			setMainContainerDraggingState(false);
			trackListPending = false;
		}

		/**
		 * Generic callback used by showBonusView for either the bonus view or the code input view.
		 */
		private void showView(final View view) {
			replaceContainerView(R.id.main_view_container, view);

			dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.TOP_POSITION);
			dragAnimator.attachContentView(mainContainer);
		}
	}

	/**
	 * Refreshes menu views after their data sources emit, keeping the subscriptions in the given container.
	 */
	private static class ViewRefresher {
		final CompositeDisposable disposables;

		public ViewRefresher(CompositeDisposable disposables) {
			this.disposables = disposables;
		}

		/**
		 * Refreshes the pager when the loaded flag emits true; false values are filtered out.
		 */
		private void refreshPagerOnLoaded(MenuPagerView pager) {
			Disposable disposable = StateManager.getInstance().observeLoaded().filter(value -> value).observeOn(AndroidSchedulers.mainThread()).subscribe(value -> {
				if (pager != null) {
					pager.refreshPages();
				}
			}, throwable -> AppLogger.getInstance().logError(throwable));
			// Errors are logged, and under Rx rules an error ends that subscription for good.
			disposables.add(disposable);
		}

		/**
		 * The same for the updated flag.
		 */
		private void refreshPagerOnUpdated(MenuPagerView pager) {
			Disposable disposable = StateManager.getInstance().observeUpdated().filter(value -> value).observeOn(AndroidSchedulers.mainThread()).subscribe(value -> {
				if (pager != null) {
					pager.refreshPages();
				}
			}, throwable -> AppLogger.getInstance().logError(throwable));
			disposables.add(disposable);
		}

		/**
		 * Refreshes the pager for each non-empty items list.
		 */
		private void refreshPagerOnItems(MenuPagerView pager) {
			Disposable disposable = ItemsManager.getInstance().observeItems().filter(Checks::isNotEmpty)
				.observeOn(AndroidSchedulers.mainThread()).subscribe(items -> {
				if (pager != null) {
					pager.refreshPages();
				}
			}, throwable -> AppLogger.getInstance().logError(throwable));
			disposables.add(disposable);
		}

		/**
		 * ignoreElements keeps only termination, so the four views are refreshed once, when the
		 * refresh stream completes, and not on each item.
		 */
		private void refreshViewsOnRefresh(MenuPagerView pager, MainMenuTabsView tabsView, CrewGroupSelectorView crewGroupSelector, PaymentMenuView paymentMenu) {
			Disposable disposable = RefreshManager.getInstance().refresh().ignoreElements().observeOn(AndroidSchedulers.mainThread()).subscribe(() -> {
				if (pager != null) {
					pager.refreshPages();
				}
				if (tabsView != null) {
					tabsView.fillContainer();
				}
				if (crewGroupSelector != null) {
					crewGroupSelector.fillContainer();
				}
				if (paymentMenu != null) {
					paymentMenu.fillContainer();
				}
			}, throwable -> AppLogger.getInstance().logError(throwable));
			disposables.add(disposable);
		}
	}

    /**
     * Per-screen actions for the main menu. Each public-facing step checks whether its target view
     * is already in the main container, then either swaps views directly or starts a transition
     * queue through queueAnimator. In every start call here, the step transitions come first, the
     * alpha or default queue second, and the finish action last.
     *
     * Управляет состояниями экрана и действиями шагов анимации.
     */
    private class MenuStateActions {
		/**
		 * End of the first transition in showMainAddresses: the backdrop becomes fully visible.
		 */
		private void showBackground() {
			addressContainer.setVisibility(View.VISIBLE);
			addressContainer.setAlpha(1f);
		}

		private void hideAdditionalGroup() {
			bottomView.getAdditionalGroup().setVisibility(View.GONE);
		}

		/**
		 * Step action of the crew type transition; a pre-order resets the tabs first.
		 */
		private void showBottomView() {
			if (OrderManager.getInstance().isPreOrder()) {
				bottomView.resetTabs();
			}

			// Attached hidden so that the following transition can fade it in
			if (!containsView(R.id.bottom_view_container, bottomView)) {
				replaceContainerView(R.id.bottom_view_container, bottomView);
				bottomView.setAlpha(0.0f);
				bottomView.setVisibility(View.GONE);
			}
		}

		private void hidePreOrderView() {
			crewTypesView.setVisibility(View.GONE);
		}

		/**
		 * Step action of the crew type transition: empties the crew types row and shows bottomView
		 * without its additional group.
		 */
		private void showCrewTypesView() {
			clearContainer(R.id.crew_types_view_container);
			ViewAnimUtils.setWrapContentHeight(topContainer);
			ViewAnimUtils.setWrapContentHeight(bottomContainer2);

			bottomView.setVisibility(View.VISIBLE);

			bottomView.getAdditionalGroup().setVisibility(View.GONE);
		}

		/**
		 * Called by resetMenuState before its final refill.
		 */
		private void refreshBottomView() {
			bottomView.resetTabs();
			bottomView.setTabsEnabled(true);
		}

		/**
		 * Ends the crew type alpha queue; in group detail mode the indicator stays hidden.
		 */
		private void showPagerIfIdle() {
			if (!isCrewGroupDetailMode()) {
				setPagerVisibility(View.VISIBLE);
			}
		}

		private void collapseAdditionalGroup() {
			bottomView.getAdditionalGroup().setVisibility(View.GONE);
		}

		/**
		 * Step action of the new-design return: empties the main container and hides the
		 * indicator.
		 */
		private void clearBottomPanel() {
			mainContainer.removeAllViews();

			ViewAnimUtils.setWrapContentHeight(topContainer);
			ViewAnimUtils.setWrapContentHeight(bottomContainer2);

			hideAddressesView();
		}

		private void hidePreOrderViewAfterClear() {
			crewTypesView.setVisibility(View.GONE);
		}

		/**
		 * Puts the main screen back together: crewSelectView, the crew types row when allowed, and
		 * bottomView.
		 */
		private void showCrewSelectView() {
			crewTypesView2.setVisibility(View.VISIBLE);
			bottomView.setVisibility(View.VISIBLE);

			replaceContainerView(R.id.main_view_container, crewSelectView);
			if (animationQueueFactory.isCrewTypeVisible()) {
				replaceContainerView(R.id.crew_types_view_container, crewTypesView2);
			}

			if (!containsView(R.id.bottom_view_container, bottomView)) {
				replaceContainerView(R.id.bottom_view_container, bottomView);
			}
		}

		/**
		 * Step action for crew selection: both rows are attached fully transparent, so the alpha
		 * queue can fade them in.
		 */
		private void prepareCrewTypesView() {
			crewTypesView2.setAlpha(0.0f);
			if (!containsView(R.id.crew_types_view_container, crewTypesView2)) {
				replaceContainerView(R.id.crew_types_view_container, crewTypesView2);
			}

			bottomView.setAlpha(0.0f);
			if (!containsView(R.id.bottom_view_container, bottomView)) {
				replaceContainerView(R.id.bottom_view_container, bottomView);
			}
		}

		private void hideBackground() {
			addressContainer.setVisibility(View.GONE);
		}

		/**
		 * For the map address steps. Nothing happens if the panel is already at the bottom or the
		 * combo view is shown; otherwise the panel collapses and ends in showAddressesView.
		 */
		private void collapseToMain() {
			if (dragAnimator.getPositionState() != BaseDragAnimator.PanelPosition.BOTTOM_POSITION) {
				setTransparentBackground();
				hideAddressesView();

				hideKeyboard(MainMenuView.this);

				if (!containsView(R.id.main_view_container, comboAddressesView)) {
					MainMenuDragAnimator animator = dragAnimator;

					animator.setState(BaseDragAnimator.State.COLLAPSE);
					animator.startTransition(() -> showAddressesView());
				}
			}
		}

		/**
		 * Suggestion steps: the rows are removed and the backdrop shown before the combo view
		 * arrives. From NOTHING_SELECTED the backdrop fades in; from other steps the second queue
		 * is empty.
		 */
		private void showMainAddresses() {
			setTransparentBackground();
			hideAddressesView();

			dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.MAIN_POSITION);

			if (!containsView(R.id.main_view_container, comboAddressesView)) {
				if (getNeedToUseAnimation()) {
					Queue<AnimationStep> step1Animation = animationQueueFactory.getTransitions(OrderFlowStep.SELECTING_ARRIVAL_FROM_SUGGESTED, () -> hideCrewTypesAndBottomViewsAlt(),
						() -> showBackground());

					Queue<AnimationStep> step2Animation;
					if (lastDisplayingType == OrderFlowStep.NOTHING_SELECTED) {
						specialTransportView.hideAdditionalGroupAlpha();
						step2Animation = animationQueueFactory.buildAlphaTransitions(true, null);
					} else {
						step2Animation = animationQueueFactory.createQueue();
					}

					queueAnimator.start(step1Animation,
						step2Animation, queueActions.createComboAction());

				} else {
					replaceContainerView(R.id.main_view_container, comboAddressesView);
				}
			}
		}

		/**
		 * Step action of the tariff return: clears the main container and restores the additional
		 * group when the factory wants it.
		 */
		private void clearBottomSheet() {
			mainContainer.removeAllViews();
			ViewAnimUtils.setWrapContentHeight(topContainer);
			ViewAnimUtils.setWrapContentHeight(bottomContainer2);

			if (lastDisplayingType == OrderFlowStep.SELECTING_CREW_TYPE) {
				hideAddressesView();
			}

			if (animationQueueFactory.shouldShowAdditionalGroup()) {
				bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Shows crewDetailView or crewGroupDetailPager. If it is already shown and no crew types
		 * remain to show, nothing else changes.
		 */
		private void showCrewDetailOrPager() {
			refreshTabs();

			OrderManager orderManager = OrderManager.getInstance();
			CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();

			if (containsView(R.id.main_view_container, getCrewGroupDetailView())) {
				if (!crewTypeManager.hasCrewTypesToShow()) {
					return;
				}

			} else {
				if (getNeedToUseAnimation()) {
					specialTransportView.hideAdditionalGroupAlpha();

					Queue<AnimationStep> step1Animation = animationQueueFactory
						.getTransitions(OrderFlowStep.SELECTING_CREW_TYPE, () -> showBottomView(), () -> showCrewTypesView());

					Queue<AnimationStep> step2Animation = animationQueueFactory
						.buildAlphaTransitions(true, () -> showPagerIfIdle());

					// The animated path returns before the indicator line below; showPagerIfIdle
					// decides about the indicator at the end of the queue.
					queueAnimator.start(step1Animation,
						step2Animation, queueActions.createCrewDetailAction());

					return;
				} else {
					replaceContainerView(R.id.main_view_container, getCrewGroupDetailView());
					if (orderManager.isCoordinateTracking() && !crewTypeManager.hasCrewTypesToShow()) {
						setPagerVisibility(View.GONE);
						return;
					}
				}

			}

			setPagerVisibility(View.VISIBLE);
		}

        /**
         * Returns to NOTHING_SELECTED. When crewSelectView is missing, it animates by design mode:
         * new design, tariffs hidden, or tariffs visible, each with its own step actions. Without
         * animation it swaps the views directly and caches the row heights.
         */
        private void restoreMainView() {
            MainMenuView.this.setWhiteBackground();
            MainMenuView menu = MainMenuView.this;
            menu.hideKeyboard(menu);
            MainMenuView.this.setMainContainerDraggingState(true);
            MainMenuView mainMenu = MainMenuView.this;
            if (!mainMenu.containsView(R.id.main_view_container, mainMenu.crewSelectView)) {
                if (MainMenuView.this.getNeedToUseAnimation()) {
                    Queue queue;
                    PanelTransitionAnimator animator;
                    PropertyAnimator.FinishCallback finishCallback;
                    Queue<AnimationStep> alphaQueue;
                    if (AppSettings.getInstance().isNewDesignEnabled()) {
                        MainMenuView.this.crewTypesView2.updateRootHeight();
                        MainMenuView.this.crewTypesView2.setVisibility(View.GONE);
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
                            // PARTNER; after the suggestion steps or FRAME_PARTNER, bottomView is
                            // re-attached hidden regardless.
                            if (MainMenuView.this.lastDisplayingType == OrderFlowStep.SELECTING_ARRIVAL_FROM_SUGGESTED
                                    || MainMenuView.this.lastDisplayingType
                                    == OrderFlowStep.SELECTING_DEPARTURE_FROM_SUGGESTED
                                    || MainMenuView.this.lastDisplayingType == OrderFlowStep.FRAME_PARTNER
                                    || MainMenuView.this.lastDisplayingType == OrderFlowStep.PARTNER
                                    && !MainMenuView.this.animationQueueFactory.hasCrewType()) {
                                MainMenuView.this.bottomView.setVisibility(View.GONE);
                                MainMenuView menuRef = MainMenuView.this;
                                menuRef.replaceContainerView(R.id.bottom_view_container, menuRef.bottomView);
                            }
                            Queue<AnimationStep> bottomQueue = MainMenuView.this.animationQueueFactory.buildAlphaTransitions(false,
                                    () -> hideBottomSuggest());
                            Queue<AnimationStep> stepQueue = MainMenuView.this.animationQueueFactory.getTransitions(OrderFlowStep.NOTHING_SELECTED,
                                    () -> hideCrewTypeView(), () -> restoreCrewView(), () -> hideOverlays());
                            // The step queue goes first here, then the alpha queue, then
                            // CrewSelectActions.showCrewSelect.
                            MainMenuView.this.queueAnimator.start(stepQueue, bottomQueue, MainMenuView.this.fadeAnimator.createCrewSelectAction());
                        }
                    } else {
                        // The separator is hidden, unless the panel is leaving the entrance step,
                        // whenever the additional group is enabled.
                        if (MainMenuView.this.lastDisplayingType != OrderFlowStep.ADDING_ENTRANCE && MainMenuView.this.animationQueueFactory.isAdditionalGroupEnabled()) {
                            MainMenuView.this.bottomView.setBottomSeparatorVisible(false);
                        }
                        if (MainMenuView.this.lastDisplayingType != OrderFlowStep.SELECTING_ARRIVAL_FROM_SUGGESTED
                                && MainMenuView.this.lastDisplayingType
                                != OrderFlowStep.SELECTING_DEPARTURE_FROM_SUGGESTED) {
                            if (MainMenuView.this.lastDisplayingType == OrderFlowStep.SELECTING_CREW_TYPE) {
                                MainMenuView.this.bottomView.getAdditionalGroup().setVisibility(View.GONE);
                            }
                        } else {
                            MainMenuView.this.bottomView.setVisibility(View.GONE);
                            MainMenuView menuRef = MainMenuView.this;
                            menuRef.replaceContainerView(R.id.bottom_view_container, menuRef.bottomView);
                        }
                        MainMenuView.this.crewTypesView2.updateRootHeight();
                        MainMenuView.this.crewTypesView2.setVisibility(View.GONE);
                        if (MainMenuView.this.animationQueueFactory.isCrewTypeVisible()) {
                            MainMenuView menuRef = MainMenuView.this;
                            menuRef.replaceContainerView(R.id.crew_types_view_container, menuRef.crewTypesView2);
                        }
                        OrderFlowStep currentStep = MainMenuView.this.lastDisplayingType;
                        OrderFlowStep allAddress = OrderFlowStep.EDITING_ALL_ADDRESS;
                        // When leaving the all-address editor, the factory is told so that the
                        // transitions start from that state.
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
                        MainMenuView.this.bottomView.setBottomSeparatorVisible(false);
                    }
                    MainMenuView menuForBottom = MainMenuView.this;
                    menuForBottom.setViewTag(ViewAnimUtils.measureHeight(menuForBottom.bottomView), MainMenuView.this.bottomView);
                    MainMenuView menuForCrew = MainMenuView.this;
                    menuForCrew.setViewTag(ViewAnimUtils.measureHeight(menuForCrew.crewTypesView2), MainMenuView.this.crewTypesView2);
                    // Without animation the factory jumps straight to NOTHING_SELECTED, so later
                    // transitions start from there.
                    MainMenuView.this.animationQueueFactory.setState(OrderFlowStep.NOTHING_SELECTED);
                }
                // Reached on both paths: returning to the main screen ends any return-to-track
                // mode.
                MainMenuView.this.comboAddressesView.setReturnToTrack(false);
            }
            if (AppSettings.getInstance().isNewDesignEnabled()) {
                // getVisibility() != 0 means not VISIBLE, since VISIBLE is 0.
                if (MainMenuView.this.bottomView.getBottomSeparator().getVisibility() != 0) {
                    MainMenuView.this.bottomView.setBottomSeparatorVisible(true);
                }
                // An unmeasured separator is fixed at the screen corner radius height, and its
                // alpha is then restored.
                if (MainMenuView.this.bottomView.getBottomSeparator().getMeasuredHeight() == 0) {
                    int cornerRadius = (int) MainMenuView.this.getResources().getDimension(R.dimen.screen_default_corner_radius);
                    ViewAnimUtils.setFixedHeight(MainMenuView.this.bottomView.getBottomSeparator(), cornerRadius);
                }
                if (MainMenuView.this.bottomView.getBottomSeparator().getAlpha() != 1.0f) {
                    MainMenuView.this.bottomView.getBottomSeparator().setAlpha(1.0f);
                }
                MainMenuView.this.draggingLeft = false;
                MainMenuView.this.draggingRight = false;
            }
        }

        private void showBottomAndMain() {
            MainMenuView.this.crewTypesView2.setVisibility(View.VISIBLE);
            MainMenuView.this.bottomView.setVisibility(View.VISIBLE);
            MainMenuView menu = MainMenuView.this;
            menu.replaceContainerView(R.id.main_view_container, menu.crewSelectView);
            if (MainMenuView.this.animationQueueFactory.isAdditionalGroupEnabled() && MainMenuView.this.bottomView.getAdditionalGroup().getAlpha() < 1.0f) {
                MainMenuView.this.bottomView.getAdditionalGroup().setAlpha(1.0f);
            }
            if (MainMenuView.this.animationQueueFactory.isCrewTypeVisible()) {
                MainMenuView mainMenu = MainMenuView.this;
                mainMenu.replaceContainerView(R.id.crew_types_view_container, mainMenu.crewTypesView2);
            }
        }

        /**
         * Opens a pager step. Coming from the crew type step, the draggable container keeps its
         * visibility. If the pager is already shown only the page changes; otherwise the pager
         * arrives animated, through the tariff or the tracking variant, or directly.
         */
        private void showPagerPage(OrderFlowStep step, int page) {
            MainMenuView.this.setWhiteBackground();
            if (MainMenuView.this.lastDisplayingType != OrderFlowStep.SELECTING_CREW_TYPE) {
                MainMenuView.this.showPreScreenContainer();
            }
            MainMenuView menu = MainMenuView.this;
            if (!menu.containsView(R.id.main_view_container, menu.pagerView)) {
                if (MainMenuView.this.getNeedToUseAnimation()) {
                    OrderFlowStep currentStep = MainMenuView.this.lastDisplayingType;
                    OrderFlowStep nothingSelected = OrderFlowStep.NOTHING_SELECTED;
                    Queue<AnimationStep> queue;
                    // From NOTHING_SELECTED the backdrop fades in and the factory is reset to that
                    // state; from other steps the second queue is empty.
                    if (currentStep == nothingSelected) {
                        MainMenuView.this.resetAddressContainer();
                        queue = MainMenuView.this.animationQueueFactory.buildAlphaTransitions(true, null);
                        MainMenuView.this.animationQueueFactory.setState(nothingSelected);
                    } else {
                        queue = MainMenuView.this.animationQueueFactory.createQueue();
                    }
                    Queue stepQueue;
                    StepsRunner runner;
                    PropertyAnimator.FinishCallback finishCallback;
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
                // With no requirements, drag interception stays off on the pager.
                if (!RequirementsManager.getInstance().hasRequirements()) {
                    MainMenuView.this.setMainContainerDraggingState(false);
                }
            } else if (MainMenuView.this.pagerView != null) {
                MainMenuView.this.pagerView.setSelectedPage(page);
            }
        }

        /**
         * Shows the pre-screen directly: the indicator is hidden, the keyboard closed and the
         * PRE_SCREEN state and position set, and then both rows are attached long enough to be
         * measured.
         */
        private void showPreScreen() {
            MainMenuView.this.tabLayout.setVisibility(View.GONE);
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
            MainMenuView.this.addressContainer.setVisibility(View.GONE);
        }

        /**
         * The entrance step when entrance entry is off, ending with driverOfferView through
         * createUpdateAction. No transition runs without animation or when that view is already
         * shown.
         */
        private void showTrackList() {
            MainMenuView.this.setWhiteBackground();
            MainMenuView.this.showPreScreenContainer();
            MainMenuView menu = MainMenuView.this;
            menu.hideKeyboard(menu);
            MainMenuView mainMenu = MainMenuView.this;
            if (!mainMenu.containsView(R.id.main_view_container, mainMenu.driverOfferView) && MainMenuView.this.getNeedToUseAnimation()) {
                Queue<AnimationStep> queue;
                Queue alphaQueue;
                // When coming back to this step there is no fade; otherwise the backdrop fades in
                // and the step queue ends by updating the footer.
                if (isAddingEntrance()) {
                    ViewAnimUtils.setWrapContentHeight(MainMenuView.this.bottomContainer2);
                    if (OrderManager.getInstance().isTariffVisible() && MainMenuView.this.animationQueueFactory.isAdditionalGroupEnabled()) {
                        MainMenuView.this.bottomView.prepareForOverlay();
                    }
                    queue = MainMenuView.this.animationQueueFactory.createQueue();
                    alphaQueue = MainMenuView.this.animationQueueFactory.getTransitions(OrderFlowStep.ADDING_ENTRANCE, null, () -> hideMainAndCrewTypesViews());
                } else {
                    MainMenuView.this.resetAddressContainer();
                    ViewAnimUtils.setWrapContentHeight(MainMenuView.this.bottomContainer2);
                    if (OrderManager.getInstance().isTariffVisible() && MainMenuView.this.animationQueueFactory.isAdditionalGroupEnabled()) {
                        MainMenuView.this.bottomView.prepareForOverlay();
                    }
                    queue = MainMenuView.this.animationQueueFactory.buildAlphaTransitions(true, null);
                    alphaQueue = MainMenuView.this.animationQueueFactory.getTransitions(OrderFlowStep.ADDING_ENTRANCE, () -> hideMainAndCrewTypesViews(),
                            () -> resetBottomViewAnimation());
                }
                // The variable named alphaQueue holds the step transitions and goes first.
                MainMenuView.this.queueAnimator.start(alphaQueue, queue, MainMenuView.this.queueActions.createUpdateAction());
            }
        }

        /**
         * Frame partner screen, which ends with bottomSheetView through createDriverAction; the
         * backdrop fades only when arriving from the idle step or a map address step.
         */
        private void showFrameView() {
            MainMenuView.this.setWhiteBackground();
            MainMenuView.this.hideTouchContainer();
            MainMenuView menu = MainMenuView.this;
            if (!menu.containsView(R.id.main_view_container, menu.bottomSheetView)) {
                if (MainMenuView.this.getNeedToUseAnimation()) {
                    Queue<AnimationStep> queue;
                    if (MainMenuView.this.lastDisplayingType != OrderFlowStep.NOTHING_SELECTED
                            && MainMenuView.this.lastDisplayingType != OrderFlowStep.SELECTING_DEPARTURE_ADDRESS
                            && MainMenuView.this.lastDisplayingType != OrderFlowStep.SELECTING_ARRIVAL_ADDRESS) {
                        queue = MainMenuView.this.animationQueueFactory.createQueue();
                    } else {
                        MainMenuView.this.resetAddressContainer();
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
            MainMenuView.this.addressContainer.setVisibility(View.GONE);
        }

        /**
         * Partner screen: the same as showFrameView, except that the bottom row goes only when the
         * factory has no crew type.
         */
        private void showPartnerView() {
            MainMenuView.this.setWhiteBackground();
            MainMenuView.this.hideTouchContainer();
            MainMenuView menu = MainMenuView.this;
            if (!menu.containsView(R.id.main_view_container, menu.bottomSheetView)) {
                if (MainMenuView.this.getNeedToUseAnimation()) {
                    Queue<AnimationStep> queue;
                    if (MainMenuView.this.lastDisplayingType != OrderFlowStep.NOTHING_SELECTED
                            && MainMenuView.this.lastDisplayingType != OrderFlowStep.SELECTING_DEPARTURE_ADDRESS
                            && MainMenuView.this.lastDisplayingType != OrderFlowStep.SELECTING_ARRIVAL_ADDRESS) {
                        queue = MainMenuView.this.animationQueueFactory.createQueue();
                    } else {
                        MainMenuView.this.resetAddressContainer();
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
         * Code input and bonus selection; the presence check is made against bonusView for both
         * steps. With tariffs hidden, the transition runs only in coordinate tracking with the
         * additional group enabled; otherwise nothing changes.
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
                        queue = MainMenuView.this.animationQueueFactory.getTransitions(step, () -> hideAdditionalGroup(), () -> hidePreOrderViewAfterClear());
                        alphaQueue = MainMenuView.this.animationQueueFactory.createQueue();
                    } else {
                        if (!OrderManager.getInstance().isCoordinateTracking() || !MainMenuView.this.animationQueueFactory.isAdditionalGroupEnabled()) {
                            return;
                        }
                        alphaQueue = MainMenuView.this.animationQueueFactory.createQueue();
                        queue = MainMenuView.this.animationQueueFactory.getTransitions(step, null, () -> hideBottomViewForSuggested());
                    }
                    MainMenuView.this.queueAnimator.start(queue, alphaQueue, MainMenuView.this.queueActions.createViewAction(view));
                } else {
                    MainMenuView.this.replaceContainerView(R.id.main_view_container, view);
                }
            }
        }

        /**
         * Step action back to the main screen: from the crew type or partner steps the draggable
         * container is shown, and from the pager steps the separator comes back.
         */
        private void hideCrewTypeView() {
            MainMenuView.this.mainContainer.removeAllViews();
            ViewAnimUtils.setWrapContentHeight(MainMenuView.this.bottomContainer2);
            if (MainMenuView.this.lastDisplayingType != OrderFlowStep.SELECTING_CREW_TYPE
                    && MainMenuView.this.lastDisplayingType != OrderFlowStep.PARTNER
                    && MainMenuView.this.lastDisplayingType != OrderFlowStep.FRAME_PARTNER) {
                if (MainMenuView.this.lastDisplayingType == OrderFlowStep.SELECTING_REQUIREMENTS
                        || MainMenuView.this.lastDisplayingType == OrderFlowStep.SELECTING_PAYMENT_OPTIONS
                        || MainMenuView.this.lastDisplayingType == OrderFlowStep.SELECTING_PRE_ORDER_TIME) {
                    MainMenuView.this.bottomView.setBottomSeparatorVisible(true);
                }
            } else {
                MainMenuView.this.showPreScreenContainer();
            }
        }

        /**
         * Comment and phone entry share preOrderView, which first takes the step's view as its
         * additional view, so the content changes even when preOrderView is already shown.
         */
        private void showAddressView(OrderFlowStep step, View view) {
            MainMenuView.this.setWhiteBackground();
            MainMenuView.this.showPreScreenContainer();
            MainMenuView.this.preOrderView.setAdditionalView(view);
            MainMenuView menu = MainMenuView.this;
            if (!menu.containsView(R.id.main_view_container, menu.preOrderView)) {
                if (MainMenuView.this.getNeedToUseAnimation()) {
                    Queue queue;
                    Queue<AnimationStep> alphaQueue;
                    if (OrderManager.getInstance().isTariffVisible()) {
                        ViewAnimUtils.setWrapContentHeight(MainMenuView.this.bottomContainer2);
                        queue = MainMenuView.this.animationQueueFactory.getTransitions(step, () -> hideAdditionalGroup(), () -> collapseAdditionalGroup());
                        alphaQueue = MainMenuView.this.animationQueueFactory.createQueue();
                    } else {
                        if (!OrderManager.getInstance().isCoordinateTracking() || !MainMenuView.this.animationQueueFactory.isAdditionalGroupEnabled()) {
                            return;
                        }
                        alphaQueue = MainMenuView.this.animationQueueFactory.createQueue();
                        queue = MainMenuView.this.animationQueueFactory.getTransitions(step, null, () -> hidePreOrderView());
                    }
                    MainMenuView.this.queueAnimator.start(queue, alphaQueue, MainMenuView.this.queueActions.createPaymentAction());
                } else {
                    MainMenuView mainMenu = MainMenuView.this;
                    mainMenu.replaceContainerView(R.id.main_view_container, mainMenu.preOrderView);
                }
            }
        }

        /**
         * Crew selection always animates, whatever needToUseAnimation says.
         */
        private void showCrewView() {
            MainMenuView.this.setWhiteBackground();
            MainMenuView.this.showPreScreenContainer();
            MainMenuView menu = MainMenuView.this;
            if (!menu.containsView(R.id.main_view_container, menu.crewView)) {
                MainMenuView.this.resetAddressContainer();
                ViewAnimUtils.setWrapContentHeight(MainMenuView.this.bottomContainer2);
                MainMenuView.this.bottomView.prepareForOverlay();
                Queue<AnimationStep> queue = MainMenuView.this.animationQueueFactory.buildAlphaTransitions(true, null);
                Queue<AnimationStep> stepQueue = MainMenuView.this.animationQueueFactory.getTransitions(OrderFlowStep.SELECTING_CREW,
                        () -> prepareCrewTypesView());
                MainMenuView.this.queueAnimator.start(stepQueue, queue, MainMenuView.this.queueActions.createSelectCrewAction());
            }
        }

        /**
         * Main screen step action in coordinate tracking; the rows follow the factory's visibility
         * answers.
         */
        private void restoreCrewView() {
            if (MainMenuView.this.animationQueueFactory.isCrewTypeVisible()) {
                MainMenuView.this.crewTypesView2.setVisibility(View.VISIBLE);
            }
            MainMenuView.this.bottomView.setVisibility(View.VISIBLE);
            MainMenuView menu = MainMenuView.this;
            menu.replaceContainerView(R.id.main_view_container, menu.crewSelectView);
            if (MainMenuView.this.animationQueueFactory.isCrewTypeVisible()) {
                MainMenuView mainMenu = MainMenuView.this;
                mainMenu.replaceContainerView(R.id.crew_types_view_container, mainMenu.crewTypesView2);
            } else {
                MainMenuView.this.clearContainer(R.id.crew_types_view_container);
            }
            if (MainMenuView.this.animationQueueFactory.isSeparatorVisible()) {
                MainMenuView.this.bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
            }
        }

        /**
         * Only resets the row heights to wrap content.
         */
        private void hideOverlays() {
            ViewAnimUtils.setWrapContentHeight(MainMenuView.this.topContainer);
            ViewAnimUtils.setWrapContentHeight(MainMenuView.this.bottomContainer2);
        }

        /**
         * Скрывает выбор групп экипажей и показывает дополнительную группу
         */
        private void hideCrewGroupSelector() {
            crewTypesView2.setVisibility(View.GONE);
            // The additional group comes back collapsed only after the comment, phone, code or
            // bonus steps.
            if (animationQueueFactory.isAdditionalGroupEnabled() && (lastDisplayingType == OrderFlowStep.ADDING_COMMENT
                    || lastDisplayingType == OrderFlowStep.ADDING_PHONE
                    || lastDisplayingType == OrderFlowStep.CODE_INPUT
                    || lastDisplayingType == OrderFlowStep.BONUS_SELECT)) {
                ViewAnimUtils.collapseHeight(bottomView.getAdditionalGroup());
                bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
            }
        }

        private void showAdditionalGroupForComment() {
            if (animationQueueFactory.isAdditionalGroupEnabled() && (lastDisplayingType == OrderFlowStep.ADDING_COMMENT
                    || lastDisplayingType == OrderFlowStep.ADDING_PHONE)) {
                bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
            }
        }

        /**
         * Действие с перемещением списка типов экипажей
         */
        private void updateCrewTypesView() {
            // Three cases by previous step: after comment or phone, crewTypesView starts collapsed
            // and visible; after crew types, it is hidden and the bottom container collapses;
            // otherwise it is attached invisible.
            if (animationQueueFactory.shouldShowAdditionalGroup()) {
                if (lastDisplayingType == OrderFlowStep.ADDING_COMMENT ||
                        lastDisplayingType == OrderFlowStep.ADDING_PHONE) {
                    ViewAnimUtils.collapseHeight(crewTypesView);
                    crewTypesView.setVisibility(View.VISIBLE);
                } else if (lastDisplayingType == OrderFlowStep.SELECTING_CREW_TYPE) {
                    crewTypesView.setVisibility(View.INVISIBLE);
                    ViewAnimUtils.collapseHeight(bottomContainer2);
                } else {
                    // The view is placed into its container while invisible. animateCrewTypesView
                    // makes it visible through the posted showPaymentMenuView.
                    crewTypesView.setVisibility(View.INVISIBLE);
                    replaceContainerView(R.id.crew_types_view_container, crewTypesView);
                }
            }

            showPreScreenContainer();
        }

        /**
         * Показывает типы экипажей
         */
        private void showPaymentMenuView() {
            crewTypesView.setVisibility(View.VISIBLE);
            crewTypesView.fillContainer();
        }

        /**
         * Анимирует изменение списка экипажей
         */
        private void animateCrewTypesView() {
            if (animationQueueFactory.shouldShowAdditionalGroup()) {
                // The runnable is posted, so showPaymentMenuView runs later on the UI thread, after
                // this method returns. The replaceContainerView call in the SELECTING_CREW_TYPE
                // branch below therefore runs before the view is made visible and filled.
                crewTypesView.post(this::showPaymentMenuView);

                if (lastDisplayingType == OrderFlowStep.ADDING_COMMENT ||
                        lastDisplayingType == OrderFlowStep.ADDING_PHONE) {
                    ViewAnimUtils.setWrapContentHeight(crewTypesView);
                } else if (lastDisplayingType == OrderFlowStep.SELECTING_CREW_TYPE) {
                    bottomView.setTabsVisible(false);
                    replaceContainerView(R.id.crew_types_view_container, crewTypesView);
                }
            } else {
                clearContainer(R.id.crew_types_view_container);
            }
        }

        /**
         * True with tariffs and promo enabled when the panel is leaving a pager step.
         */
        private boolean isCrewTypeSelectionAllowed() {
            return OrderManager.getInstance().isTariffVisible() && OrderManager.getInstance().isPromoEnabled()
                    && (lastDisplayingType == OrderFlowStep.SELECTING_PAYMENT_OPTIONS
                    || lastDisplayingType == OrderFlowStep.SELECTING_REQUIREMENTS
                    || lastDisplayingType == OrderFlowStep.SELECTING_PRE_ORDER_TIME);
        }

        /**
         * Скрывает главный вид и контейнер типов и групп экипажей
         */
        private void hideMainAndCrewTypesViews() {
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        /**
         * Показывает экран редактирования всех адресов
         */
        private void showEditingAllAddress() {
            setWhiteBackground();
            showPreScreenContainer();

            hideKeyboard(MainMenuView.this);

            // Animated: the step queue updates the footer, clears the rows and restores bottomView
            // after suggestions, and ScreenActions.showTrackList places the list. Direct: the
            // current child and bottomView are made transparent, and animateShowButtons ends in
            // onEditingAllAddressShown.
            if (!containsView(R.id.main_view_container, trackListView)) {
                if (getNeedToUseAnimation()) {
                    ViewAnimUtils.setWrapContentHeight(bottomContainer2);
                    Queue<AnimationStep> containerTransitions = animationQueueFactory
                            .getTransitions(OrderFlowStep.EDITING_ALL_ADDRESS,
                                    this::stopBottomViewAnimation,
                                    this::showBottomViewAndHideMain,
                                    this::hideBottomViewForSuggested);

                    Queue<AnimationStep> containerVisibilityTransitions;

                    // From NOTHING_SELECTED the backdrop fades in; otherwise the second queue is
                    // empty.
                    if (lastDisplayingType == OrderFlowStep.NOTHING_SELECTED) {
                        resetAddressContainer();
                        containerVisibilityTransitions = animationQueueFactory
                                .buildAlphaTransitions(true, null);
                    } else {
                        containerVisibilityTransitions = animationQueueFactory
                                .createQueue();
                    }

                    queueAnimator.start(containerTransitions, containerVisibilityTransitions,
                            queueActions.createTrackAction());
                } else {
                    if (bottomContainer2.getVisibility() != View.VISIBLE) {
                        bottomContainer2.setVisibility(View.VISIBLE);
                    }

                    View oldView = mainContainer.getChildAt(0);

                    if (oldView != null) {
                        oldView.setAlpha(0f);
                    }

                    bottomView.setAlpha(0f);
                    dragAnimator.animateShowButtons(bottomView, oldView, this::onEditingAllAddressShown);

                    Analytics.getInstance().logAddressesEditingShown();
                }
            }
        }

        /**
         * Приостанавливает анимацию верхней панели
         */
        private void stopBottomViewAnimation() {
            if (OrderManager.getInstance().isTariffVisible()) {
                bottomView.updateFooterText();
            }
        }

        /**
         * Останавливает анимацию скрытия нижней панели
         */
        private void resetBottomViewAnimation() {
            if (OrderManager.getInstance().isTariffVisible()) {
                bottomView.updateFooterText();
                if (animationQueueFactory.isAdditionalGroupEnabled()) {
                    bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Показывает нижнюю панель и очищает главный контейнер.
         */
        private void showBottomViewAndHideMain() {
            bottomView.setVisibility(View.VISIBLE);
            bottomView.setTabsVisible(true);
            bottomView.getAdditionalGroup().setVisibility(View.GONE);
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.main_view_container);
        }

        /**
         * Вернуть состояние закрытой нижней панели.
         */
        private void restoreBottomView() {
            bottomView.setVisibility(View.VISIBLE);
            bottomView.setTabsVisible(true);
            bottomView.getAdditionalGroup().setVisibility(View.GONE);
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        /**
         * Возвращает нижнюю панель после выбора из подсказок.
         */
        private void hideBottomViewForSuggested() {
            if (lastDisplayingType == OrderFlowStep.SELECTING_ARRIVAL_FROM_SUGGESTED ||
                    lastDisplayingType == OrderFlowStep.SELECTING_DEPARTURE_FROM_SUGGESTED) {
                replaceContainerView(R.id.bottom_view_container, bottomView);
            }
        }

        /**
         * Действие для скрытия групп тарифов и экипажей
         */
        private void hideCrewTypesAndBottomViews() {
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);
        }

        /**
         * Завершает показ экрана редактирования адресов без анимации очереди
         */
        private void onEditingAllAddressShown() {
            // Ends the direct path: interception off, the track list and the bottom row in place,
            // and isAnimating cleared.
            setMainContainerDraggingState(false);
            replaceContainerView(R.id.main_view_container, trackListView);
            replaceContainerView(R.id.bottom_view_container, bottomView);
            isAnimating = false;
        }

        /**
         * Скрывает нижнюю панель при отсутствии типа экипажа.
         */
        private void hideBottomViewIfNotTransport() {
            if (!animationQueueFactory.hasCrewType()) {
                clearContainer(R.id.bottom_view_container);
            }
        }

        /**
         * Показывает список адресов маршрута.
         */
        private void showAddressesView() {
            // Ends the collapse to the map: the combo view is shown without focus at the bottom
            // position, and the drag flags are reset.
            replaceContainerView(R.id.main_view_container, comboAddressesView);
            comboAddressesView.setFocusable(false);
            dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.BOTTOM_POSITION);
            resetDragState();

            if (listener != null) {
                listener.onDone();
                listener.onBottomChanged();
            }
        }

        /**
         * Скрывает тарифы экипажей
         */
        private void hideCrewTypesView() {
            clearContainer(R.id.crew_types_view_container);
        }

        /**
         * Удаляет список типов и групп экипажей
         */
        private void hideCrewTypesAndBottomViewsAlt() {
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);
        }

        /**
         * Сбрасывает состояние основного окна
         */
        private void resetBottomViewState() {
            bottomView.updateFooterText();
            bottomView.setTabsVisible(true);
        }
    }

    /**
     * Обрабатывает переходы экранов специального транспорта и дополнительных параметров.
     */
    private class MenuTransitionActions {

        /**
         * Step action for the available transport screen: the main container is emptied and the
         * additional group shown at full alpha, without tabs.
         */
        private void showSpecialTransportWorkTime() {
            clearContainer(R.id.main_view_container);
            bottomView.setAdditionalGroupShown(true);
            bottomView.getAdditionalGroup().setAlpha(1.0F);
            bottomView.setTabsVisible(false);
        }

        /**
         * Step action that ends the entrance transition.
         */
        private void showEntranceCommentFinish() {
            bottomView.setVisibility(View.VISIBLE);
            bottomView.setTabsVisible(true);
            bottomView.getAdditionalGroup().setVisibility(View.GONE);
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        /**
         * Показывает список заказов.
         */
        private void showOrdersListView() {
            setWhiteBackground();
            showPreScreenContainer();

            // A direct swap, with no animation.
            if (!containsView(R.id.main_view_container, addressesView)) {
                replaceContainerView(R.id.main_view_container, addressesView);
                dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.TOP_POSITION);
                dragAnimator.attachContentView(mainContainer);
            }
        }

        /**
         * Показывает выбор времени работы специального транспорта.
         */
        private void showSpecialTransportWorkTimeView() {
            setWhiteBackground();
            showPreScreenContainer();

            // Only the animated case changes the screen; the repeated background and container
            // calls below do nothing, because their state is already set.
            if (!containsView(R.id.main_view_container, orderView) &&
                    getNeedToUseAnimation()) {
                setWhiteBackground();
                showPreScreenContainer();

                hideKeyboard(MainMenuView.this);

                Queue<AnimationStep> containerVisibilityTransitions = animationQueueFactory
                        .createQueue();

                Queue<AnimationStep> containerTransitions = animationQueueFactory
                        .getTransitions(OrderFlowStep.SELECTING_SPECIAL_TRANSPORT_WORK_TIME,
                                this::startWorkTimeSelection,
                                this::showMainContainerOnly,
                                this::hideAdditionalGroupAlpha2);

                queueAnimator.start(containerTransitions, containerVisibilityTransitions,
                        layoutHelper.createDriverAction());
            }
        }

        /**
         * Показывает выбор видов работ специального транспорта.
         */
        private void showWorkTypesView() {
            setWhiteBackground();
            showPreScreenContainer();

            if (!containsView(R.id.main_view_container, addressListView)) {
                replaceContainerView(R.id.main_view_container, addressListView);
                dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.TOP_POSITION);
                dragAnimator.attachContentView(mainContainer);
            }
        }

        /**
         * Показывает выбор доступного специального транспорта.
         */
        private void showSpecialTransportDateView() {
            setWhiteBackground();
            showPreScreenContainer();

            hideKeyboard(MainMenuView.this);

            // Animated: the step queue shows the additional group and then clears the main
            // container, and the inline finish puts specialTransportDateView in place.
            if (!containsView(R.id.main_view_container, specialTransportDateView)) {
                if (getNeedToUseAnimation()) {
                    Queue<AnimationStep> containerVisibilityTransitions = animationQueueFactory
                            .createQueue();

                    Queue<AnimationStep> containerTransitions = animationQueueFactory
                            .getTransitions(OrderFlowStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT,
                                    this::showAdditionalGroupInBottom,
                                    this::showSpecialTransportWorkTime);

                    queueAnimator.start(containerTransitions, containerVisibilityTransitions,
                            () -> replaceContainerView(R.id.main_view_container, specialTransportDateView));
                } else {
                    replaceContainerView(R.id.main_view_container, specialTransportDateView);
                }
            }
        }

        /**
         * Показывает ввод подъезда.
         */
        private void showEntranceCommentView() {
            setWhiteBackground();
            showPreScreenContainer();

            hideKeyboard(MainMenuView.this);

            // Animated only: the backdrop fades in and createUpdateAction places driverOfferView.
            if (!containsView(R.id.main_view_container, driverOfferView) && getNeedToUseAnimation()) {
                resetAddressContainer();
                Queue<AnimationStep> containerVisibilityTransitions = animationQueueFactory
                        .buildAlphaTransitions(true, null);

                Queue<AnimationStep> containerTransitions = animationQueueFactory
                        .getTransitions(OrderFlowStep.ADDING_ENTRANCE, null, this::showEntranceCommentFinish);

                queueAnimator.start(containerTransitions, containerVisibilityTransitions,
                        queueActions.createUpdateAction());
            }
        }

        /**
         * Показывает ввод комментария
         */
        private void showCommentView() {
            setWhiteBackground();
            showPreScreenContainer();

            if (!containsView(R.id.main_view_container, commentView)) {
                replaceContainerView(R.id.main_view_container, commentView);
                dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.TOP_POSITION);
                dragAnimator.attachContentView(mainContainer);
            }
        }

        /**
         * Показывает запрос специального транспорта.
         */
        private void showSpecialTransportRequestView() {
            setWhiteBackground();
            showPreScreenContainer();

            hideKeyboard(MainMenuView.this);

            // The backdrop fades only when arriving from the idle step or a map address step; the
            // direct swap turns animation back on for the next refill.
            if (!containsView(R.id.main_view_container, addressSelectView)) {
                if (getNeedToUseAnimation()) {
                    Queue<AnimationStep> containerVisibilityTransitions;

                    if (lastDisplayingType != OrderFlowStep.NOTHING_SELECTED &&
                            lastDisplayingType != OrderFlowStep.SELECTING_DEPARTURE_ADDRESS &&
                            lastDisplayingType != OrderFlowStep.SELECTING_ARRIVAL_ADDRESS) {
                        containerVisibilityTransitions = animationQueueFactory.createQueue();
                    } else {
                        resetAddressContainer();
                        containerVisibilityTransitions = animationQueueFactory.buildAlphaTransitions(true, null);
                    }

                    Queue<AnimationStep> containerTransitions = animationQueueFactory
                            .getTransitions(OrderFlowStep.SELECTING_SPECIAL_TRANSPORT_OPTIONS, null,
                                    this::showSpecialTransportOptionsFinish);

                    queueAnimator.start(containerTransitions, containerVisibilityTransitions,
                            layoutHelper.createBonusAction());
                } else {
                    replaceContainerView(R.id.main_view_container, addressSelectView);
                    setNeedToUseAnimation(true);
                }
            }
        }

        /**
         * Открывает режим добавления специального транспорта
         */
        private void showAddingSpecialTransport() {
            setWhiteBackground();
            showPreScreenContainer();

            hideKeyboard(MainMenuView.this);

            // The adding screen clears the main container and hides the drag handle before
            // MainMenuTransitions places addingSpecialTransportView.
            if (!containsView(R.id.main_view_container, addingSpecialTransportView)) {
                if (getNeedToUseAnimation()) {
                    Queue<AnimationStep> containerVisibilityTransitions = animationQueueFactory
                            .createQueue();

                    Queue<AnimationStep> containerTransitions = animationQueueFactory
                            .getTransitions(OrderFlowStep.ADDING_SPECIAL_TRANSPORT,
                                    this::startAddingSpecialTransport,
                                    this::showMainAndHideHeader,
                                    this::hideAdditionalGroupAlpha);

                    queueAnimator.start(containerTransitions, containerVisibilityTransitions,
                            layoutHelper.createMainScreenAction());
                } else {
                    replaceContainerView(R.id.main_view_container, addingSpecialTransportView);
                }
            }
        }

        private void showSpecialTransportOptionsFinish() {
            bottomView.setVisibility(View.VISIBLE);
            bottomView.setTabsVisible(true);
            bottomView.getAdditionalGroup().setVisibility(View.GONE);
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        private void startAddingSpecialTransport() {
            bottomView.updateFooterText();
        }

        private void showMainAndHideHeader() {
            clearContainer(R.id.main_view_container);
            hideHeader();
        }

        /**
         * hideAdditionalGroupAlpha and hideAdditionalGroupAlpha2 do the same thing: mark the group
         * as not shown and hide it.
         */
        private void hideAdditionalGroupAlpha() {
            bottomView.setAdditionalGroupShown(false);
            bottomView.getAdditionalGroup().setVisibility(View.GONE);
        }

        private void startWorkTimeSelection() {
            bottomView.updateFooterText();
        }

        /**
         * Очищает главный контейнер.
         */
        private void showMainContainerOnly() {
            clearContainer(R.id.main_view_container);
        }

        private void hideAdditionalGroupAlpha2() {
            bottomView.setAdditionalGroupShown(false);
            bottomView.getAdditionalGroup().setVisibility(View.GONE);
        }

        /**
         * Показывает дополнительную группу нижней панели
         */
        private void showAdditionalGroupInBottom() {
            // The group's height is collapsed before it is made visible, and the bottom container
            // goes back to wrap content.
            ViewAnimUtils.collapseHeight(bottomView.getAdditionalGroup());
            ViewAnimUtils.setWrapContentHeight(bottomContainer2);
            bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
        }
    }
}
