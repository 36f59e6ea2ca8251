package ru.zenrenix.taxophone.view.view.main_menu;

import android.view.View;
import android.view.ViewGroup;

import java.util.Queue;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.fragments.dialogs.PhoneToDialDialog;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.utils.animation_utils.steps.AnimationStep;
import ru.zenrenix.taxophone.utils.animation_utils.steps.StepsRunner;
import ru.zenrenix.taxophone.utils.animation_utils.transitions.PanelTransitionAnimator;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.base.CrewTypesPagerView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.TouchGestureDetector;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.mapmodel.MarkersDisplayType;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderFlowStep;
import ru.zenrenix.taxophone.view.view.special_transport.AddingSpecialTransportView;
import ru.zenrenix.taxophone.view.view.special_transport.OrdersListView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportAttrsView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportDateView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportRequestView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportTimeView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportWorkTypesView;

/**
 * Главный контейнер основного меню, отвечающий за анимацию и переходы.
 *
 * Выполняет следующие функции:
 * <p>
 * <ul>
 *     <li>Реализует перетаскивание нижнего меню пальцем</li>
 *     <li>Управляет анимированными переходами и предустановленными экранами при заказе</li>
 * </ul>
 * <p/>
 */
public class MainMenuView extends BaseViewContainerLayout implements AddressesView.AddressesViewListener,
        MainMenuTabsView.Listener, CrewGroupSelectorView.CrewGroupSelectorListener,
        PaymentOptionsMenuView.PaymentOptionsMenuListener, MenuRequirementsTabsView.Listener,
        SuggestedAddressesView.SelectionListener, SpecialTransportRequestView.SpecialTransportRequestListener,
        SpecialTransportDateView.Listener, SpecialTransportWorkTypesView.Listener, CrewTypesPagerView.CrewPagerListener,
        OrderPagerView.Listener, MenuSelectRequirementsListView.RequirementsListener, MenuSelectPreOrderView.PreOrderListener,
        PaymentMenuView.TabActionListener, MenuRequirementAdditionalView.Listener, MenuCommentView.CommentListener,
        MenuTrackListView.TrackListListener, PhoneToDialDialog.PhoneToDialDialogListener,
        PhoneToDialView.PhoneListener, OrdersListView.OrdersListListener, CrewDetailView.CrewDetailListener,
        SpecialTransportAttrsView.Listener, SpecialTransportTimeView.Listener,
        SelectCrewMenuView.SelectCrewListener, MenuBonusView.BonusListener, CodeInputView.CodeInputListener,
        MainMenuController, MenuPreScreenView.Listener, MenuComboAddressesView.Listener, EntranceCommentView.EntranceCommentListener {
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private OrderPagerView pagerView;
    private PaymentMenuView crewTypesView;
    private MenuRequirementAdditionalView requirementAdditionalView;
    private MenuCommentView commentView;
    private PhoneToDialView phoneToDialView;
    private MenuTrackListView trackListView;
    private CodeInputView codeInputView;
    private MenuBonusView bonusView;
    private MenuPreScreenView preScreenView;
    private MenuComboAddressesView comboAddressesView;
    private EntranceCommentView entranceCommentView;
    private MainMenuDragAnimator dragAnimator;
    private PanelTransitionAnimator animationQueueFactory;
    private StepsRunner queueAnimator;
    private MenuStateActions menuStateActions;
    private ScreenActions queueActions;
    private MainMenuTransitions layoutHelper;
    private MainMenuListener listener;
    private OrderFlowStep displayingType;
    private boolean isAnimating;
    private boolean isDragging;
    private OrderFlowStep lastDisplayingType;
    private ViewGroup mainViewContainer;
    private boolean isCrewDetailPending;
    private ViewGroup addressContainer;
    private TouchGestureDetector.GestureDirection gestureDirection;
    private ViewGroup bottomContainer;
    private boolean addFromTrackPending;
    private InterceptableFrameLayout mainContainer;
    private ViewGroup bottomContainer2;
    private MainMenuTabsView bottomView;
    private SelectCrewMenuView crewView;
    private CrewGroupSelectorView crewTypesView2;
    private CrewDetailView crewDetailView;
    private float dragOffset;
    private SpecialTransportRequestView specialTransportRequestView;
    private boolean drawerView;
    private SpecialTransportDateView specialTransportDateView;
    private boolean isFrameVisible;
    private SpecialTransportWorkTypesView workTypesView;
    private boolean isMenuLocked;
    private OrdersListView ordersListView;
    private AddingSpecialTransportView addingSpecialTransportView;
    private SpecialTransportTimeView specialTransportTimeView;
    private SpecialTransportAttrsView specialTransportAttrsView;
    private final g.c.f0.a<Integer> heightSubject = g.c.f0.a.i0();
    /**
     * Starts at -1, which no measured view height can be, so an unset value can be told apart from
     * a real height of 0.
     */
    private int bottomViewHeight = -1;
    private int crewTypesViewHeight = -1;
    private boolean animationEnabled = true;
    private boolean isEnabled = true;
    private boolean draggingLeft = false;

    /**
     * Управляет состояниями экрана и действиями шагов анимации.
     */
    private class MenuStateActions {

        /**
         * Скрывает выбор групп экипажей и показывает дополнительную группу
         */
        private void hideCrewGroupSelector() {
            crewTypesView2.setVisibility(View.GONE);
            // Only the four listed previous steps make the additional group visible. From any
            // other step crewTypesView2 is still hidden, and the group's visibility is left as it
            // was.
            if (animationQueueFactory.isAdditionalGroupEnabled() && (lastDisplayingType == OrderFlowStep.ADDING_COMMENT
                    || lastDisplayingType == OrderFlowStep.ADDING_PHONE
                    || lastDisplayingType == OrderFlowStep.CODE_INPUT
                    || lastDisplayingType == OrderFlowStep.BONUS_SELECT)) {
                // The height is collapsed before the group is made visible, so it becomes visible
                // at the collapsed height.
                ViewAnimUtils.collapseHeight(bottomView.getAdditionalGroup());
                bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
            }
        }

        /**
         * Narrower than hideCrewGroupSelector: it covers only the comment and phone steps, and the
         * group is made visible at its current height without collapsing.
         */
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
            // When the additional group should not show, only the pre-screen container is shown.
            // The three branches below depend on the step being left.
            if (animationQueueFactory.shouldShowAdditionalGroup()) {
                if (lastDisplayingType == OrderFlowStep.ADDING_COMMENT ||
                        lastDisplayingType == OrderFlowStep.ADDING_PHONE) {
                    // Collapsed, then made visible. animateCrewTypesView restores wrap-content
                    // height for the same two steps.
                    ViewAnimUtils.collapseHeight(crewTypesView);
                    crewTypesView.setVisibility(View.VISIBLE);
                } else if (lastDisplayingType == OrderFlowStep.SELECTING_CREW_TYPE) {
                    // INVISIBLE keeps the view's layout space, unlike GONE. The bottom container
                    // is collapsed instead, and animateCrewTypesView later puts the view back into
                    // its container.
                    crewTypesView.setVisibility(View.INVISIBLE);
                    ViewAnimUtils.collapseHeight(bottomContainer);
                } else {
                    // The view is placed into its container while invisible. animateCrewTypesView
                    // makes it visible through the posted showCrewTypesView.
                    crewTypesView.setVisibility(View.INVISIBLE);
                    replaceContainerView(R.id.crew_types_view_container, crewTypesView);
                }
            }

            showPreScreenContainer();
        }

        /**
         * Показывает типы экипажей
         */
        private void showCrewTypesView() {
            crewTypesView.setVisibility(View.VISIBLE);
            crewTypesView.fillContainer();
        }

        /**
         * Анимирует изменение списка экипажей
         */
        private void animateCrewTypesView() {
            if (animationQueueFactory.shouldShowAdditionalGroup()) {
                // The runnable is posted, so showCrewTypesView runs later on the UI thread, after
                // this method returns. The replaceContainerView call in the SELECTING_CREW_TYPE
                // branch below therefore runs before the view is made visible and filled.
                crewTypesView.post(this::showCrewTypesView);

                if (lastDisplayingType == OrderFlowStep.ADDING_COMMENT ||
                        lastDisplayingType == OrderFlowStep.ADDING_PHONE) {
                    ViewAnimUtils.setWrapContentHeight(crewTypesView);
                } else if (lastDisplayingType == OrderFlowStep.SELECTING_CREW_TYPE) {
                    bottomView.setTabsVisible(false);
                    replaceContainerView(R.id.crew_types_view_container, crewTypesView);
                }
            } else {
                // With no additional group the crew types container is emptied, and crewTypesView
                // keeps whatever visibility it had.
                clearContainer(R.id.crew_types_view_container);
            }
        }

        /**
         * True only when the tariff is visible, promo is enabled, and the step being left is
         * payment options, requirements or pre-order time. Any other previous step gives false.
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

            // When trackListView is already in the main container, nothing below runs. The
            // background, pre-screen and keyboard steps above still run on every call.
            if (!containsView(R.id.main_view_container, trackListView)) {
                if (getNeedToUseAnimation()) {
                    ViewAnimUtils.setWrapContentHeight(bottomContainer2);
                    Queue<AnimationStep> containerTransitions = animationQueueFactory
                            .getTransitions(OrderFlowStep.EDITING_ALL_ADDRESS,
                                    this::stopBottomViewAnimation,
                                    this::showBottomViewAndHideMain,
                                    this::hideBottomViewForSuggested);

                    Queue<AnimationStep> containerVisibilityTransitions;

                    // The address state is reset and a new alpha set is built only when coming
                    // from NOTHING_SELECTED. From any other step the factory's current transitions
                    // are reused.
                    if (lastDisplayingType == OrderFlowStep.NOTHING_SELECTED) {
                        resetAddressState();
                        containerVisibilityTransitions = animationQueueFactory
                                .buildAlphaTransitions(true, null);
                    } else {
                        containerVisibilityTransitions = animationQueueFactory
                                .getCurrentTransitions();
                    }

                    queueAnimator.start(containerTransitions, containerVisibilityTransitions,
                            queueActions.createUpdateAction());
                } else {
                    if (bottomContainer2.getVisibility() != View.VISIBLE) {
                        bottomContainer2.setVisibility(View.VISIBLE);
                    }

                    View oldView = mainContainer.getChildAt(0);

                    // ViewGroup.getChildAt returns null when the container has no children. An
                    // empty main container then skips the alpha reset, and null is passed on as
                    // the old view.
                    if (oldView != null) {
                        oldView.setAlpha(0f);
                    }

                    // Both the previous child and bottomView start fully transparent (alpha 0)
                    // before they are handed to animateShowButtons. onEditingAllAddressShown is
                    // passed as its finishing callback.
                    bottomView.setAlpha(0f);
                    dragAnimator.animateShowButtons(bottomView, oldView, this::onEditingAllAddressShown);

                    // On this path the analytics event is logged when the animation is started,
                    // not when it finishes.
                    Analytics.getInstance().logAddressesEditingShown();
                }
            }
        }

        /**
         * Приостанавливает анимацию верхней панели
         */
        private void stopBottomViewAnimation() {
            // Does nothing when the tariff is hidden.
            if (OrderManager.getInstance().isTariffVisible()) {
                bottomView.refreshTariff();
            }
        }

        /**
         * Останавливает анимацию скрытия нижней панели
         */
        private void resetBottomViewAnimation() {
            // The additional group is shown only when the tariff is visible and the group is
            // enabled. Otherwise only the tariff refresh happens, or nothing at all.
            if (OrderManager.getInstance().isTariffVisible()) {
                bottomView.refreshTariff();
                if (animationQueueFactory.isAdditionalGroupEnabled()) {
                    bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Показывает нижнюю панель и очищает главный контейнер.
         */
        private void showBottomViewAndHideMain() {
            // Same steps as restoreBottomView, except the two containers are cleared in the
            // opposite order.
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
            // The bottom panel is put back only after a selection from suggestions. From other
            // steps the bottom container is left untouched.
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
            setMainContainerDraggingState(false);
            replaceContainerView(R.id.main_view_container, trackListView);
            replaceContainerView(R.id.bottom_view_container, bottomView);
            // isAnimating is cleared last, after both views sit in their containers.
            isAnimating = false;
        }

        /**
         * Скрывает нижнюю панель при отсутствии типа экипажа.
         */
        private void hideBottomViewIfNotTransport() {
            // The bottom container is kept whenever a crew type exists.
            if (!animationQueueFactory.hasCrewType()) {
                clearContainer(R.id.bottom_view_container);
            }
        }

        /**
         * Показывает список адресов маршрута.
         */
        private void showAddressesView() {
            // The combo view is made non-focusable right after insertion. The panel is then pinned
            // at the bottom and the drag state reset before the listener is told.
            replaceContainerView(R.id.main_view_container, comboAddressesView);
            comboAddressesView.setFocusable(false);
            dragAnimator.setPositionState(BaseDragAnimator.PanelPosition.BOTTOM_POSITION);
            resetDragState();

            // Both callbacks are skipped when no listener is set. onDone always comes before
            // onBottomChanged.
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
            // Unlike the other steps, this refreshes the tariff without checking whether it is
            // visible.
            bottomView.refreshTariff();
            bottomView.setTabsVisible(true);
        }
    }

    /**
     * Обрабатывает переходы экранов специального транспорта и дополнительных параметров.
     */
    private class MenuTransitionActions {

        /**
         * Empties the main container, then shows the additional group fully opaque and hides the
         * tabs.
         */
        private void showSpecialTransportWorkTime() {
            clearContainer(R.id.main_view_container);
            bottomView.setAdditionalGroupShown(true);
            // Alpha is forced to 1 so the group is opaque whatever alpha it was left at.
            bottomView.getAdditionalGroup().setAlpha(1.0F);
            bottomView.setTabsVisible(false);
        }

        /**
         * Same steps and order as showSpecialTransportOptionsFinish. Passed as the finishing
         * callback of the entrance comment transition.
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

            // There is no queued animation here. The view is swapped in at once, the panel is
            // pinned at the top, and mainContainer becomes the dragged content. Once the view is
            // shown, repeated calls change nothing.
            if (!containsView(R.id.main_view_container, ordersListView)) {
                replaceContainerView(R.id.main_view_container, ordersListView);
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

            if (!containsView(R.id.main_view_container, specialTransportTimeView) &&
                    getNeedToUseAnimation()) {
                setWhiteBackground();
                showPreScreenContainer();

                hideKeyboard(MainMenuView.this);

                Queue<AnimationStep> containerVisibilityTransitions = animationQueueFactory
                        .getCurrentTransitions();

                Queue<AnimationStep> containerTransitions = animationQueueFactory
                        .getTransitions(OrderFlowStep.SELECTING_SPECIAL_TRANSPORT_WORK_TIME,
                                this::startWorkTimeSelection,
                                this::showMainContainerOnly,
                                this::hideAdditionalGroupAlpha2);

                queueAnimator.start(containerTransitions, containerVisibilityTransitions,
                        layoutHelper.getVisibleTransitions());
            }
        }

        /**
         * Показывает выбор видов работ специального транспорта.
         */
        private void showWorkTypesView() {
            setWhiteBackground();
            showPreScreenContainer();

            // Same immediate swap as the orders list: no animation queue, the panel is pinned at
            // the top, and mainContainer is attached for dragging.
            if (!containsView(R.id.main_view_container, workTypesView)) {
                replaceContainerView(R.id.main_view_container, workTypesView);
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

            if (!containsView(R.id.main_view_container, specialTransportDateView)) {
                if (getNeedToUseAnimation()) {
                    Queue<AnimationStep> containerVisibilityTransitions = animationQueueFactory
                            .getCurrentTransitions();

                    Queue<AnimationStep> containerTransitions = animationQueueFactory
                            .getTransitions(OrderFlowStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT,
                                    this::showAdditionalGroupInBottom,
                                    this::showSpecialTransportWorkTime);

                    queueAnimator.start(containerTransitions, containerVisibilityTransitions,
                            layoutHelper.getBonusTransitions());
                } else {
                    // With animation off the view is placed directly, and the additional group
                    // steps of the animated path are skipped.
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

            // Unlike the request view, this screen always resets the address state and builds new
            // alpha transitions, whatever the previous step was.
            if (!containsView(R.id.main_view_container, entranceCommentView) && getNeedToUseAnimation()) {
                resetAddressState();
                Queue<AnimationStep> containerVisibilityTransitions = animationQueueFactory
                        .buildAlphaTransitions(true, null);

                // No start action is given for this transition; only the finishing callback is
                // passed.
                Queue<AnimationStep> containerTransitions = animationQueueFactory
                        .getTransitions(OrderFlowStep.ADDING_ENTRANCE, null, this::showEntranceCommentFinish);

                queueAnimator.start(containerTransitions, containerVisibilityTransitions,
                        queueActions.createTrackAction());
            }
        }

        /**
         * Показывает ввод комментария
         */
        private void showCommentView() {
            setWhiteBackground();
            showPreScreenContainer();

            // Same immediate swap as the orders list; a repeated call with the comment view
            // already shown changes nothing.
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

            if (!containsView(R.id.main_view_container, specialTransportRequestView)) {
                if (getNeedToUseAnimation()) {
                    Queue<AnimationStep> containerVisibilityTransitions;

                    // Coming from NOTHING_SELECTED or either address-selection step, the address
                    // state is reset and a new alpha set is built. Any other previous step reuses
                    // the factory's current transitions.
                    if (lastDisplayingType != OrderFlowStep.NOTHING_SELECTED &&
                            lastDisplayingType != OrderFlowStep.SELECTING_DEPARTURE_ADDRESS &&
                            lastDisplayingType != OrderFlowStep.SELECTING_ARRIVAL_ADDRESS) {
                        containerVisibilityTransitions = animationQueueFactory.getCurrentTransitions();
                    } else {
                        resetAddressState();
                        containerVisibilityTransitions = animationQueueFactory.buildAlphaTransitions(true, null);
                    }

                    Queue<AnimationStep> containerTransitions = animationQueueFactory
                            .getTransitions(OrderFlowStep.SELECTING_SPECIAL_TRANSPORT_OPTIONS, null,
                                    this::showSpecialTransportOptionsFinish);

                    queueAnimator.start(containerTransitions, containerVisibilityTransitions,
                            layoutHelper.getPreOrderTransitions());
                } else {
                    // This non-animated path turns animation back on. Only this one display skips
                    // the queue; the next call, with the view absent, takes the animated branch.
                    replaceContainerView(R.id.main_view_container, specialTransportRequestView);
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

            if (!containsView(R.id.main_view_container, addingSpecialTransportView)) {
                if (getNeedToUseAnimation()) {
                    Queue<AnimationStep> containerVisibilityTransitions = animationQueueFactory
                            .getCurrentTransitions();

                    Queue<AnimationStep> containerTransitions = animationQueueFactory
                            .getTransitions(OrderFlowStep.ADDING_SPECIAL_TRANSPORT,
                                    this::startAddingSpecialTransport,
                                    this::showMainAndHideHeader,
                                    this::hideAdditionalGroupAlpha);

                    queueAnimator.start(containerTransitions, containerVisibilityTransitions,
                            layoutHelper.getMainScreenTransitions());
                } else {
                    replaceContainerView(R.id.main_view_container, addingSpecialTransportView);
                }
            }
        }

        /**
         * Finishing callback of the special transport options transition. It leaves the bottom
         * panel visible with its tabs and empties both the main and crew types containers.
         */
        private void showSpecialTransportOptionsFinish() {
            bottomView.setVisibility(View.VISIBLE);
            bottomView.setTabsVisible(true);
            bottomView.getAdditionalGroup().setVisibility(View.GONE);
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        /**
         * Start action of the adding transition: it only refreshes the tariff, without a
         * visibility check.
         */
        private void startAddingSpecialTransport() {
            bottomView.refreshTariff();
        }

        /**
         * Empties the main container and hides the header in one step of the adding transition.
         */
        private void showMainAndHideHeader() {
            clearContainer(R.id.main_view_container);
            hideHeader();
        }

        /**
         * Marks the additional group as not shown and removes it from layout with GONE.
         */
        private void hideAdditionalGroupAlpha() {
            bottomView.setAdditionalGroupShown(false);
            bottomView.getAdditionalGroup().setVisibility(View.GONE);
        }

        /**
         * Start action of the work time transition: it only refreshes the tariff, without a
         * visibility check.
         */
        private void startWorkTimeSelection() {
            bottomView.refreshTariff();
        }

        /**
         * Очищает главный контейнер.
         */
        private void showMainContainerOnly() {
            clearContainer(R.id.main_view_container);
        }

        /**
         * Same steps as hideAdditionalGroupAlpha, used by the work time transition.
         */
        private void hideAdditionalGroupAlpha2() {
            bottomView.setAdditionalGroupShown(false);
            bottomView.getAdditionalGroup().setVisibility(View.GONE);
        }

        /**
         * Показывает дополнительную группу нижней панели
         */
        private void showAdditionalGroupInBottom() {
            // The group is collapsed and bottomContainer2 is set to wrap content before the group
            // becomes visible, so it appears at the collapsed height.
            ViewAnimUtils.collapseHeight(bottomView.getAdditionalGroup());
            ViewAnimUtils.setWrapContentHeight(bottomContainer2);
            bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Интерфейс-слушатель событий, происходящих в {@link MainMenuView}.
     */
    public interface MainMenuListener {
        void onPanelOpened();

        void onEditingStarted();

        void onDataChanged(MarkersDisplayType type);

        void onDone();

        void onClear();

        void onBottomChanged();

        void onHide();

        void onCancelled();

        void onDetailShown(MainMenuTabsView bottomView);

        void onLayoutReady();

        void onCleared();

        void onDismissed();

        void onDetailHidden(MainMenuTabsView bottomView);

        void onSpecialTransportRequestMade();

        void onAddressSelected();

        void onEnabledChanged(boolean enabled);

        void onArrivalSuggested();

        void onCrewTypeSelected();

        void onFormFilled();

        void onDetailsRequested();

        void onAddressEditingDone();

        void onReset();

        void onOrderCleared();

        void onAddressChanged(AddressSelectionType type, String address);

        void onAddressTypeSelected(AddressSelectionType type);

        void onClosed();

        void animateTabs(View phoneToDial, View comments, View bonusRequirement, View[] visibleViews, int items, int width, PropertyAnimator.FinishCallback finishCallback);

        void onAddingEntranceStarted();

        void onHeightChanged(int measuredHeight);

        void animateButtons(View newView, View oldView, View hiddenView, View[] visibleViews, int visibleViewsHeight, PropertyAnimator.FinishCallback finishCallback);

        void onDisplayingTypeChanged(OrderFlowStep displayingType);

        void onCrewTypeChanged();

        void onCrewGroupShown();
    }
}
