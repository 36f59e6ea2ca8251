/*
 * Builds queues of AnimationStep objects, each a list of PropertyAnimator alpha or height changes
 * plus a callback, that fade and resize a stack of panel containers when the order flow moves from
 * one OrderFlowStep to another. getTransitions picks one of three dispatch tables from app-wide
 * mode flags. Each table switches on the target state, and often on currentState (the state being
 * left), to choose a builder in one of three inner classes. Those inner classes read the outer
 * views, sizes and currentState directly, and some delegate to one another. Each table stores the
 * target in currentState only after building, so builders always see the previous state. Most
 * queues hold a fade-out step, a resize step and often a fade-in step, in the order they are
 * offered.
 */
package ru.zenrenix.taxophone.utils.animation_utils.transitions;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimator.FinishCallback;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.utils.animation_utils.steps.AnimationStep;
import ru.zenrenix.taxophone.utils.animation_utils.steps.StepsBase;
import ru.zenrenix.taxophone.view.view.main_menu.CrewGroupSelectorView;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuTabsView;
import ru.zenrenix.taxophone.view.view.main_menu.PaymentMenuView;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderFlowStep;

import static ru.zenrenix.taxophone.view.view.mapmodel.OrderFlowStep.*;

/**
 * currentState is the only mutable field. Every dispatch through getTransitions overwrites it, and
 * setState replaces it without animating. Calls must therefore follow the order in which the UI
 * really changes state, or later builders size views from the wrong starting state.
 */
public class PanelTransitionAnimator extends StepsBase {
    private final ViewGroup topViewContainer;
    private final ViewGroup mainViewContainer;
    private final ViewGroup crewTypesViewContainer;
    private final ViewGroup bottomViewContainer;
    /**
     * Supplies the additional group, bottom separator and buttons height that most builders
     * animate. getBottomPanelHeight returns 0 when it is null.
     */
    private final MainMenuTabsView bottomMenuView;
    /**
     * Distinct from the first child of crewTypesViewContainer. Inside MainTransitions the bare
     * name crewTypeView resolves to this field, except in buildMainInputReturnTransitions, which
     * declares a local of the same name.
     */
    private final PaymentMenuView crewTypeView;
    /**
     * Animated by height between 0 and the main_screen_default_corner_radius dimension, and by
     * alpha, with fixed start values, so it must already be at the other end before those steps
     * play.
     */
    private final View draggableContainer;
    /**
     * Read only in buildCrewSelectTransitions, where its height competes with the crew-type
     * container's for the space reserved below the main panel.
     */
    private final CrewGroupSelectorView sideMenuView;
    /**
     * Non-static inner helpers, so they read this object's containers and currentState directly.
     * MainTransitions reuses two OrderTransitions builders, and SpecialTransportTransitions reuses
     * two MainTransitions builders.
     */
    private final OrderTransitions orderTransitions;
    private final MainTransitions mainTransitions;
    private final SpecialTransportTransitions specialTransportTransitions;
    /**
     * Starts at NOTHING_SELECTED, so the first legacy or new-table move into an options state or
     * an address-editing state takes the "from nothing" branch.
     */
    private OrderFlowStep currentState = NOTHING_SELECTED;

    public PanelTransitionAnimator(ViewGroup containerView, MainMenuTabsView bottomMenuView,
                                   PaymentMenuView crewTypeView, CrewGroupSelectorView sideMenuView) {
        // All five views are looked up inside containerView, and findViewById returns null for an
        // absent id. The layout passed in must therefore contain all five ids for the builders
        // that touch them.
        draggableContainer = containerView.findViewById(R.id.draggable_container);
        topViewContainer = containerView.findViewById(R.id.top_view_container);
        mainViewContainer = containerView.findViewById(R.id.main_view_container);
        crewTypesViewContainer = containerView.findViewById(R.id.crew_types_view_container);
        bottomViewContainer = containerView.findViewById(R.id.bottom_view_container);
        this.bottomMenuView = bottomMenuView;
        this.crewTypeView = crewTypeView;
        this.sideMenuView = sideMenuView;
        this.orderTransitions = new OrderTransitions();
        this.mainTransitions = new MainTransitions();
        this.specialTransportTransitions = new SpecialTransportTransitions();
    }

    /**
     * Dispatch table used when the tariff is visible. It picks a builder from the target state,
     * and for options and address-editing targets also from the state being left. It returns null
     * in three cases: options targets reached from anything but NOTHING_SELECTED or an input
     * state, address-editing targets reached from anything but NOTHING_SELECTED, suggestions or
     * options, and PRE_SCREEN. Unlisted targets get an empty queue.
     */
    private Queue<AnimationStep> buildLegacyTransitions(OrderFlowStep newState, FinishCallback... callbacks) {
        // Wraps the varargs array in a fixed-size list and then an unmodifiable view, so no
        // builder can add, remove or replace callbacks. With no callbacks passed, the list is
        // empty.
        final List<FinishCallback> callbackList = Collections.unmodifiableList(Arrays.asList(callbacks));
        Queue<AnimationStep> transitionSteps;
        switch (newState) {
            case NOTHING_SELECTED:
                transitionSteps = orderTransitions.buildNothingSelectedTransitions(callbackList);
                break;
            case SELECTING_CREW:
                transitionSteps = orderTransitions.buildCrewSelectTransitions(callbackList);
                break;
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
                transitionSteps = orderTransitions.buildSuggestedOrderTransitions(callbackList);
                break;
            case SELECTING_CREW_TYPE:
                transitionSteps = orderTransitions.buildCrewTypeTransitions(callbackList);
                break;
            case SELECTING_REQUIREMENTS:
            case SELECTING_PAYMENT_OPTIONS:
            case SELECTING_PRE_ORDER_TIME:
                // currentState still holds the previous step here, because it is overwritten only
                // after the switch. For example, NOTHING_SELECTED to SELECTING_PAYMENT_OPTIONS
                // gets the payment-from-nothing queue, while ADDING_PHONE to the same target gets
                // the payment-from-input queue.
                if (currentState == NOTHING_SELECTED) {
                    transitionSteps = orderTransitions.buildPaymentNothingTransitions(callbackList);
                } else if (currentState == ADDING_COMMENT || currentState == ADDING_PHONE ||
                        currentState == CODE_INPUT || currentState == BONUS_SELECT) {
                    transitionSteps = orderTransitions.buildPaymentInputTransitions(callbackList);
                } else {
                    transitionSteps = null;
                }
                break;
            case ADDING_COMMENT:
            case ADDING_PHONE:
            case CODE_INPUT:
            case BONUS_SELECT:
                // All four input targets share one queue, whatever state they come from.
                transitionSteps = orderTransitions.buildInputStateTransitions(callbackList);
                break;
            case ADDING_ENTRANCE:
            case EDITING_ALL_ADDRESS:
                if (currentState == NOTHING_SELECTED) {
                    transitionSteps = orderTransitions.buildEditNothingTransitions(callbackList);
                } else if (currentState == SELECTING_ARRIVAL_FROM_SUGGESTED || currentState ==
                        SELECTING_DEPARTURE_FROM_SUGGESTED) {
                    transitionSteps = orderTransitions.buildEditAddressTransitions(callbackList);
                } else if (currentState == SELECTING_REQUIREMENTS || currentState ==
                        SELECTING_PAYMENT_OPTIONS || currentState == SELECTING_PRE_ORDER_TIME) {
                    transitionSteps = orderTransitions.buildStepOptionsTransitions(callbackList);
                } else {
                    transitionSteps = null;
                }
                break;
            case PRE_SCREEN:
                // PRE_SCREEN yields null rather than an empty queue, yet currentState still
                // becomes PRE_SCREEN, so the next dispatch treats it as the state being left.
                transitionSteps = null;
                break;
            default:
                // Any other target animates nothing but still moves currentState. That changes the
                // branches taken by later dispatches and by the visibility queries.
                transitionSteps = new LinkedList<>();
                break;
        }
        // Assigned after building, so every builder above read the state being left. Moving this
        // before the switch would make the source-state checks compare against the target.
        currentState = newState;
        return transitionSteps;
    }

    /**
     * Dispatch table used when coordinate tracking is on and the tariff is hidden, since
     * getTransitions checks the tariff first. It follows the legacy table's shape but draws on
     * MainTransitions and adds PARTNER, FRAME_PARTNER and NOTHING_SELECTED targets. Unmatched
     * source states give null; unlisted targets give an empty queue.
     */
    private Queue<AnimationStep> buildNewTransitions(OrderFlowStep newState,
                                                     FinishCallback... callbacks) {
        final List<FinishCallback> callbackList = Collections.unmodifiableList(Arrays.asList(callbacks));
        Queue<AnimationStep> transitionSteps;
        switch (newState) {
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                transitionSteps = mainTransitions.buildMainSuggestedTransitions(callbackList);
                break;
            case SELECTING_REQUIREMENTS:
            case SELECTING_PAYMENT_OPTIONS:
            case SELECTING_PRE_ORDER_TIME:
                // With the additional group disabled, the options targets get an empty queue, so
                // nothing moves. With it enabled, the source state chooses between returning from
                // nothing, from an input state or from crew-type selection. Any other source
                // returns null.
                if (isAdditionalGroupEnabled()) {
                    if (currentState == NOTHING_SELECTED) {
                        transitionSteps = mainTransitions.buildMainEditReturnTransitions(callbackList);
                    } else if (currentState == ADDING_COMMENT || currentState == ADDING_PHONE ||
                            currentState == CODE_INPUT || currentState == BONUS_SELECT) {
                        transitionSteps = mainTransitions.buildMainInputReturnTransitions(callbackList);
                    } else if (currentState == SELECTING_CREW_TYPE) {
                        transitionSteps = mainTransitions.buildMainCrewReturnTransitions(callbackList);
                    } else {
                        transitionSteps = null;
                    }
                } else {
                    transitionSteps = new LinkedList<>();
                }
                break;
            case SELECTING_CREW_TYPE:
                // Crew-type selection is animated only from NOTHING_SELECTED, which reuses the
                // legacy crew-type queue, or from FRAME_PARTNER. Other sources return null.
                if (currentState == NOTHING_SELECTED) {
                    transitionSteps = mainTransitions.buildMainCrewTypeTransitions(callbackList);
                } else if (currentState == FRAME_PARTNER) {
                    transitionSteps = mainTransitions.buildMainFramePartnerCrewTransitions(callbackList);
                } else {
                    transitionSteps = null;
                }
                break;
            case ADDING_COMMENT:
            case ADDING_PHONE:
            case CODE_INPUT:
            case BONUS_SELECT:
                transitionSteps = mainTransitions.buildMainInputTransitions(callbackList);
                break;
            case ADDING_ENTRANCE:
            case EDITING_ALL_ADDRESS:
                if (currentState == NOTHING_SELECTED) {
                    transitionSteps = mainTransitions.buildMainEditNothingTransitions(callbackList);
                } else if (currentState == SELECTING_ARRIVAL_FROM_SUGGESTED ||
                        currentState == SELECTING_DEPARTURE_FROM_SUGGESTED) {
                    transitionSteps = mainTransitions.buildMainEditSuggestedTransitions(callbackList);
                } else {
                    transitionSteps = null;
                }
                break;
            case PARTNER:
                transitionSteps = mainTransitions.buildMainPartnerTransitions(callbackList);
                break;
            case FRAME_PARTNER:
                transitionSteps = mainTransitions.buildMainFramePartnerTransitions(callbackList);
                break;
            case NOTHING_SELECTED:
                // Collapses to the resting layout from any source; the builder itself branches on
                // currentState.
                transitionSteps = mainTransitions.buildMainNothingTransitions(callbackList);
                break;
            default:
                transitionSteps = new LinkedList<>();
                break;
        }
        currentState = newState;
        return transitionSteps;
    }

    /**
     * Dispatch table used whenever special-transport mode is on. It switches on the ordinal of the
     * target step, so inserting, removing or reordering OrderFlowStep constants silently changes
     * which builder each step gets.
     */
    private Queue<AnimationStep> buildOrdinalTransitions(OrderFlowStep newState,
                                                         FinishCallback... callbacks) {
        final List<FinishCallback> callbackList = Collections.unmodifiableList(Arrays.asList(callbacks));
        Queue<AnimationStep> transitionSteps;
        // dispatches on the position of the step within OrderFlowStep
        switch (newState.ordinal()) {
            // Ordinals 2 and 4 reuse the MainTransitions suggestion queue, and ordinal 24 reuses
            // its collapse queue.
            case 2:
            case 4:
                transitionSteps = specialTransportTransitions.buildSpecialSuggestedTransitions(callbackList);
                break;
            case 24:
                transitionSteps = specialTransportTransitions.buildSpecialMainNothingTransitions(callbackList);
                break;
            // Ordinals 10 and 25 share the expand queue, which branches internally on whether
            // SELECTING_AVAILABLE_SPECIAL_TRANSPORT is the state being left.
            case 10:
            case 25:
                transitionSteps = specialTransportTransitions.buildSpecialExpandTransitions(callbackList);
                break;
            case 11:
                transitionSteps = specialTransportTransitions.buildSpecialShowGroupTransitions(callbackList);
                break;
            case 12:
                // Ordinal 12 returns null while still updating currentState; unlisted ordinals get
                // an empty queue.
                transitionSteps = null;
                break;
            case 13:
                transitionSteps = specialTransportTransitions.buildSpecialHideGroupTransitions(callbackList);
                break;
            case 14:
                transitionSteps = specialTransportTransitions.buildSpecialHideDraggableTransitions(callbackList);
                break;
            default:
                transitionSteps = new LinkedList<>();
                break;
        }
        currentState = newState;
        return transitionSteps;
    }

    /**
     * Height the bottom container is taken to have in the current state. In the three options
     * states it is the bottom menu's ViewAnimUtils.measureHeight; in crew-type selection it is the
     * footer height. It is 0 otherwise, or when bottomMenuView or currentState is null. Callers
     * read it before currentState is replaced, so it describes the state being left.
     */
    private int getBottomPanelHeight() {
        if (bottomMenuView != null && currentState != null) {
            switch (currentState) {
                case SELECTING_PAYMENT_OPTIONS:
                case SELECTING_REQUIREMENTS:
                case SELECTING_PRE_ORDER_TIME:
                    return ViewAnimUtils.measureHeight(bottomMenuView);
                case SELECTING_CREW_TYPE:
                    return getFooterHeight();
            }
        }
        return 0;
    }

    private int getFooterHeight() {
        // Each dimension is cast to int before adding, so fractions are dropped three times. For
        // example, 16.5 + 12.5 + 48.5 pixels gives 16 + 12 + 48 = 76, not the 77 a single cast of
        // the sum would give.
        return (int) resources.getDimension(R.dimen.normal_margin) +
                (int) resources.getDimension(R.dimen.screen_default_corner_radius) +
                (int) resources.getDimension(R.dimen.footer_button_main_screen_height);
    }

    private int getCollapsedHeight() {
        // The resting main-panel height is 120 dp when card payment is blocked and 60 dp
        // otherwise, converted by ScreenUtils.dpToPx. The flag is read on every call, so a change
        // to it alters the next collapse target.
        int additionalOffset = OrderManager.getInstance().isCardPaymentBlocked() ? 120 : 60;
        return ScreenUtils.dpToPx(additionalOffset);
    }

    /**
     * Public entry point. The mode checks run in order: special-transport mode wins over a visible
     * tariff, which wins over coordinate tracking. When none applies, an empty queue is returned
     * and currentState is not updated, so the next call still compares against the older state.
     * The legacy, new and ordinal tables can each return null.
     */
    public Queue<AnimationStep> getTransitions(OrderFlowStep newState, FinishCallback... callbacks) {
        if (AppSettings.getInstance().isSpecialTransportMode()) {
            return buildOrdinalTransitions(newState, callbacks);
        } else if (OrderManager.getInstance().isTariffVisible()) {
            return buildLegacyTransitions(newState, callbacks);
        } else if (OrderManager.getInstance().isCoordinateTracking()) {
            return buildNewTransitions(newState, callbacks);
        }
        return new LinkedList<>();
    }

    /**
     * Builds a single step that fades topViewContainer in (toExpand) or out, with duration 400. It
     * neither reads nor changes currentState.
     */
    public Queue<AnimationStep> buildAlphaTransitions(boolean toExpand, FinishCallback finishCallback) {
        final Queue<AnimationStep> transitionSteps = new LinkedList<>();
        final List<PropertyAnimator> animators = new ArrayList<>();
        // When the container is already at the target end (alpha at least 1 for expanding, at most
        // 0 for collapsing), the conditional adds null instead of an animator, so the list holds
        // one null element. Otherwise the animator starts from the fixed value 0 or 1, not from
        // the current alpha.
        animators.add(toExpand ? topViewContainer.getAlpha() < 1 ? ViewAnimUtils.createPropertyAnimator(topViewContainer,
                ViewAnimUtils.AnimatedProperty.ALPHA,
                0, 1, 400) : null : (topViewContainer.getAlpha() > 0 ? ViewAnimUtils.createPropertyAnimator(topViewContainer,
                ViewAnimUtils.AnimatedProperty.ALPHA,
                1, 0, 400) : null));

        transitionSteps.offer(new AnimationStep(animators, finishCallback));
        return transitionSteps;
    }

    public boolean isCrewTypeVisible() {
        // Asks CrewTypeManager whether crew types show, passing the coordinate-tracking flag as
        // its map argument. Builders call this repeatedly, and each call re-reads both managers.
        boolean isMapEnabled = OrderManager.getInstance().isCoordinateTracking();
        return CrewTypeManager.getInstance().isCrewTypesVisible(isMapEnabled);
    }

    public boolean isSeparatorVisible() {
        // True only with the tariff visible, the additional group enabled and a current state
        // other than the two suggestion states, payment options and requirements.
        // SELECTING_PRE_ORDER_TIME is not excluded, so the separator counts as visible there.
        if (OrderManager.getInstance().isTariffVisible()) {
            if (currentState != SELECTING_ARRIVAL_FROM_SUGGESTED &&
                    currentState != SELECTING_DEPARTURE_FROM_SUGGESTED &&
                    currentState != SELECTING_PAYMENT_OPTIONS &&
                    currentState != SELECTING_REQUIREMENTS &&
                    isAdditionalGroupEnabled()) {
                return true;
            }
        }

        return false;
    }

    public boolean isHeaderVisible() {
        // Requires visible crew types, then any one of these: tariff visible; coordinate tracking
        // in crew-type, departure-address, either suggestion or payment-options state;
        // requirements, pre-order time, address editing, PARTNER, FRAME_PARTNER or crew selection
        // in any mode; tracking with location disabled and not-calc mode off; or special-transport
        // mode. For example, with the tariff hidden and tracking off, SELECTING_REQUIREMENTS still
        // gives true.
        if (isCrewTypeVisible() && (OrderManager.getInstance().isTariffVisible() ||
                (OrderManager.getInstance().isCoordinateTracking() &&
                        (currentState == SELECTING_CREW_TYPE ||
                                currentState == SELECTING_DEPARTURE_ADDRESS ||
                                currentState == SELECTING_DEPARTURE_FROM_SUGGESTED ||
                                currentState == SELECTING_ARRIVAL_FROM_SUGGESTED ||
                                currentState == SELECTING_PAYMENT_OPTIONS)) || currentState == SELECTING_REQUIREMENTS ||
                currentState == SELECTING_PRE_ORDER_TIME || currentState == EDITING_ALL_ADDRESS || currentState == PARTNER ||
                currentState == FRAME_PARTNER || currentState == SELECTING_CREW ||
                (OrderManager.getInstance().isCoordinateTracking() &&
                        (!OrderManager.getInstance().isLocationEnabled() && !PaymentManager.getInstance().isNotCalcMode()))
                || AppSettings.getInstance().isSpecialTransportMode())) {
            return true;
        }

        return false;
    }

    public boolean shouldShowAdditionalGroup() {
        // Counts five independent order and payment flags and needs at least two, and only under
        // coordinate tracking. For example, location enabled plus comments enabled gives 2, so the
        // result is true when tracking. A single flag, or any count with tracking off, gives
        // false.
        int additionalOptions = 0;
        additionalOptions += (OrderManager.getInstance().isLocationEnabled() ? 1 : 0);
        additionalOptions += (PaymentManager.getInstance().isNotCalcMode() ? 1 : 0);
        additionalOptions += (OrderManager.getInstance().isNonCityOrder() ? 1 : 0);
        additionalOptions += (OrderManager.getInstance().isCommentEnabled() ? 1 : 0);
        additionalOptions += (RequirementsManager.getInstance().hasRequirements() ? 1 : 0);

        return OrderManager.getInstance().isCoordinateTracking() && additionalOptions >= 2;
    }

    public boolean isAdditionalGroupEnabled() {
        // Follows OrderManager's crew-type-shown flag, not the group view itself. Builders use it
        // to decide whether to fade or resize the additional group.
        return OrderManager.getInstance().isCrewTypeShown();
    }

    public void setState(OrderFlowStep state) {
        // Replaces the state without building animations. The next getTransitions call and every
        // builder compare against this value, so it has to match what is on screen.
        this.currentState = state;
    }

    public boolean hasCrewType() {
        // True only when a crew type is selected and both its details object and its details text
        // exist; TextUtils.isEmpty treats null and an empty string alike. The partner builders use
        // it to keep or drop the footer.
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        return crewType != null && crewType.getDetails() != null && !TextUtils.isEmpty(crewType.getDetailsText());
    }

    /**
     * Builders for special-transport mode, reached only through buildOrdinalTransitions. Two
     * delegate to MainTransitions; the rest resize the main panel against the additional group,
     * the separator and the draggable container.
     */
    private class SpecialTransportTransitions {

        private Queue<AnimationStep> buildSpecialMainNothingTransitions(List<FinishCallback> callbacks) {
            // Delegates to the collapse queue shared with the new table. That builder checks
            // isSpecialTransportMode itself to regrow the crew-type container.
            return mainTransitions.buildMainNothingTransitions(callbacks);
        }

        /**
         * Three steps: fade out the main, crew-type and bottom contents, resize, then fade the
         * main content, bottom menu and separator back in.
         */
        private Queue<AnimationStep> buildSpecialExpandTransitions(List<FinishCallback> callbacks) {
            final Queue<AnimationStep> transitionSteps = new LinkedList<>();

            List<PropertyAnimator> animatorsFirstStep = new ArrayList<>();
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(bottomMenuView,
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            // Leaving SELECTING_AVAILABLE_SPECIAL_TRANSPORT also fades and later collapses the
            // additional group. The same condition drives the height target and the collapse
            // below, so the three checks must change together.
            if (currentState == SELECTING_AVAILABLE_SPECIAL_TRANSPORT) {
                animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(bottomMenuView.getAdditionalGroup(),
                        ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            }
            // Every step in every builder gets getStep(callbacks, n), where n is its position in
            // the queue starting at 0. Adding or removing a step therefore shifts the index later
            // steps use.
            transitionSteps.offer(new AnimationStep(animatorsFirstStep, getStep(callbacks, 0)));

            List<PropertyAnimator> animatorsSecondStep = new ArrayList<>();
            View separator = bottomMenuView.getBottomSeparator();
            int separatorHeight = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            // The target is headerHeight minus baseOffset and the bottom container. Only when
            // leaving SELECTING_AVAILABLE_SPECIAL_TRANSPORT is the separator subtracted and the
            // group height added back. With header 1000, offset 100, bottom 200, separator 24 and
            // group 150: 1000 - 100 - 200 - 24 + 150 = 826, otherwise 700. All heights are read
            // now, at build time, not when the step plays.
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer,
                    ViewAnimUtils.AnimatedProperty.HEIGHT,
                    mainViewContainer.getMeasuredHeight(),
                    headerHeight - baseOffset - bottomViewContainer.getMeasuredHeight()
                            - (currentState == SELECTING_AVAILABLE_SPECIAL_TRANSPORT ? separatorHeight : 0)
                            + (currentState == SELECTING_AVAILABLE_SPECIAL_TRANSPORT
                            ? bottomMenuView.getAdditionalGroup().getMeasuredHeight() : 0),
                    150));
            if (currentState == SELECTING_AVAILABLE_SPECIAL_TRANSPORT) {
                animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(bottomMenuView.getAdditionalGroup(),
                        ViewAnimUtils.AnimatedProperty.HEIGHT,
                        bottomMenuView.getAdditionalGroup().getMeasuredHeight(), 0, 150));
                animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                        ViewAnimUtils.AnimatedProperty.HEIGHT, 0, separatorHeight, 150));
            }
            // The crew-type container shrinks from its measured height to 0 only when crew types
            // are visible; otherwise it keeps its size.
            if (isCrewTypeVisible()) {
                animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer,
                        ViewAnimUtils.AnimatedProperty.HEIGHT, crewTypesViewContainer.getMeasuredHeight(), 0, 150));
            }
            transitionSteps.offer(new AnimationStep(animatorsSecondStep, getStep(callbacks, 1)));

            // The third step fades in the main content, bottom menu and separator, but not the
            // crew-type content faded out in step one.
            List<PropertyAnimator> animatorsThirdStep = new ArrayList<>();
            animatorsThirdStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 150));
            animatorsThirdStep.add(ViewAnimUtils.createPropertyAnimator(bottomMenuView,
                    ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 150));
            animatorsThirdStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                    ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 150));
            transitionSteps.offer(new AnimationStep(animatorsThirdStep, getStep(callbacks, 2)));

            return transitionSteps;
        }

        private Queue<AnimationStep> buildSpecialSuggestedTransitions(List<FinishCallback> callbacks) {
            // Delegates unchanged, so special and new modes animate suggestion states identically.
            return mainTransitions.buildMainSuggestedTransitions(callbacks);
        }

        /**
         * Removes the additional group and the draggable handle. The main panel absorbs the
         * group's height plus the corner radius, less the small margin and the separator. With
         * main 600, group 150, corner 16, margin 8 and separator 24, the target is 600 + 150 + 16
         * - 8 - 24 = 734.
         */
        public Queue<AnimationStep> buildSpecialHideDraggableTransitions(List<FinishCallback> callbacks) {
            final Queue<AnimationStep> transitionSteps = new LinkedList<>();
            View separator = bottomMenuView.getBottomSeparator();
            int separatorHeight = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            int cornerRadius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);

            List<PropertyAnimator> animatorsFirstStep = new ArrayList<>();
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(bottomMenuView.getAdditionalGroup(),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            transitionSteps.offer(new AnimationStep(animatorsFirstStep, getStep(callbacks, 0)));

            List<PropertyAnimator> animatorsSecondStep = new ArrayList<>();
            // Adds to the current measured height rather than setting an absolute target, so the
            // result depends on the layout at build time.
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer,
                    ViewAnimUtils.AnimatedProperty.HEIGHT,
                    mainViewContainer.getMeasuredHeight(),
                    mainViewContainer.getMeasuredHeight() + bottomMenuView.getAdditionalGroup().getMeasuredHeight()
                            + cornerRadius - (int) resources.getDimension(R.dimen.small_margin) - separatorHeight,
                    150));
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(bottomMenuView.getAdditionalGroup(),
                    ViewAnimUtils.AnimatedProperty.HEIGHT,
                    bottomMenuView.getAdditionalGroup().getMeasuredHeight(), 0, 150));
            // Animated from exactly the corner radius to 0 and faded out, so the handle must be at
            // that height and fully opaque beforehand. buildSpecialShowGroupTransitions grows it
            // back only when leaving ADDING_SPECIAL_TRANSPORT.
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(draggableContainer,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, cornerRadius, 0, 150));
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(draggableContainer,
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, 0, separatorHeight, 150));
            transitionSteps.offer(new AnimationStep(animatorsSecondStep, getStep(callbacks, 1)));

            List<PropertyAnimator> animatorsThirdStep = new ArrayList<>();
            animatorsThirdStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                    ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 150));
            transitionSteps.offer(new AnimationStep(animatorsThirdStep, getStep(callbacks, 2)));

            return transitionSteps;
        }

        /**
         * Two steps: fade out the main content and separator, then grow the additional group to
         * its ViewAnimUtils.measureHeight while the main panel gives up that height and the
         * separator collapses to 0. No step in this queue fades those views back in.
         */
        public Queue<AnimationStep> buildSpecialShowGroupTransitions(List<FinishCallback> callbacks) {
            final Queue<AnimationStep> transitionSteps = new LinkedList<>();
            List<PropertyAnimator> animatorsFirstStep = new ArrayList<>();
            View separator = bottomMenuView.getBottomSeparator();
            int cornerRadius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            transitionSteps.offer(new AnimationStep(animatorsFirstStep, getStep(callbacks, 0)));

            List<PropertyAnimator> animatorsSecondStep = new ArrayList<>();
            int separatorHeight = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            int smallMargin = (int) resources.getDimension(R.dimen.small_margin);
            int mainHeight = mainViewContainer.getMeasuredHeight();
            int mainHeightWithSeparator = mainViewContainer.getMeasuredHeight() + separatorHeight;
            // The target is the main height plus the separator, minus the group's height; when
            // leaving ADDING_SPECIAL_TRANSPORT it also subtracts the corner radius and adds the
            // small margin. With main 734, separator 24, group 150, corner 16 and margin 8, that
            // state gives 734 + 24 - 16 + 8 - 150 = 600, the reverse of the hide-draggable
            // example. Other sources give 608.
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, mainHeight,
                    mainHeightWithSeparator - (currentState == ADDING_SPECIAL_TRANSPORT ? cornerRadius : 0)
                            + (currentState != ADDING_SPECIAL_TRANSPORT ? 0 : smallMargin)
                            - ViewAnimUtils.measureHeight(bottomMenuView.getAdditionalGroup()),
                    150));
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(bottomMenuView.getAdditionalGroup(),
                    ViewAnimUtils.AnimatedProperty.HEIGHT, 0,
                    ViewAnimUtils.measureHeight(bottomMenuView.getAdditionalGroup()), 150));
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, separatorHeight, 0, 150));
            // Only when leaving ADDING_SPECIAL_TRANSPORT does the draggable container grow from 0
            // to the corner radius and fade in, matching the corner term above.
            if (currentState == ADDING_SPECIAL_TRANSPORT) {
                animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(draggableContainer,
                        ViewAnimUtils.AnimatedProperty.HEIGHT, 0, cornerRadius, 150));
                animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(draggableContainer,
                        ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 150));
            }
            transitionSteps.offer(new AnimationStep(animatorsSecondStep, getStep(callbacks, 1)));

            return transitionSteps;
        }

        /**
         * Works like the hide-draggable queue but leaves the draggable container alone, so the
         * main panel gains only the group height minus the separator. With main 600, group 150 and
         * separator 24, the target is 726.
         */
        public Queue<AnimationStep> buildSpecialHideGroupTransitions(List<FinishCallback> callbacks) {
            final Queue<AnimationStep> transitionSteps = new LinkedList<>();
            View separator = bottomMenuView.getBottomSeparator();
            int separatorHeight = (int) resources.getDimension(R.dimen.screen_default_corner_radius);

            List<PropertyAnimator> animatorsFirstStep = new ArrayList<>();
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(bottomMenuView.getAdditionalGroup(),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            transitionSteps.offer(new AnimationStep(animatorsFirstStep, getStep(callbacks, 0)));

            List<PropertyAnimator> animatorsSecondStep = new ArrayList<>();
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer,
                    ViewAnimUtils.AnimatedProperty.HEIGHT,
                    mainViewContainer.getMeasuredHeight(),
                    mainViewContainer.getMeasuredHeight() + bottomMenuView.getAdditionalGroup().getMeasuredHeight()
                            - separatorHeight,
                    150));
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(bottomMenuView.getAdditionalGroup(),
                    ViewAnimUtils.AnimatedProperty.HEIGHT,
                    bottomMenuView.getAdditionalGroup().getMeasuredHeight(), 0, 150));
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, 0, separatorHeight, 150));
            transitionSteps.offer(new AnimationStep(animatorsSecondStep, getStep(callbacks, 1)));

            List<PropertyAnimator> animatorsThirdStep = new ArrayList<>();
            animatorsThirdStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                    ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 150));
            transitionSteps.offer(new AnimationStep(animatorsThirdStep, getStep(callbacks, 2)));

            return transitionSteps;
        }
    }

    /**
     * Builders for the legacy table, used when the tariff is visible. MainTransitions also reuses
     * the crew-type and edit-address queues from here.
     */
    private class OrderTransitions {

        /**
         * Used when returning to an options state from an input state. It fades out the main
         * content and separator, then grows the additional group from 0 to the buttons height and
         * collapses the separator, while the main panel shrinks to make room.
         */
        private Queue<AnimationStep> buildPaymentInputTransitions(List<FinishCallback> callbacks) {
            final Queue<AnimationStep> transitionSteps = new LinkedList<>();
            View additionalGroup = bottomMenuView.getAdditionalGroup();
            int buttonsViewHeight = bottomMenuView.getButtonsViewHeight();
            View separator = bottomMenuView.getBottomSeparator();
            int separatorHeight = (int) resources.getDimension(R.dimen.screen_default_corner_radius);

            List<PropertyAnimator> animatorsFirstStep = new ArrayList<>();
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            transitionSteps.offer(new AnimationStep(animatorsFirstStep, getStep(callbacks, 0)));

            List<PropertyAnimator> animatorsSecondStep = new ArrayList<>();
            // headerHeight minus baseOffset, the bottom container and the buttons height, plus the
            // separator that is collapsing. With 1000, 100, 200, 120 and 24: 1000 - 100 - 200 -
            // 120 + 24 = 604.
            int mainHeight = headerHeight - baseOffset - bottomViewContainer.getMeasuredHeight() - buttonsViewHeight
                    + separatorHeight;
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, mainViewContainer.getMeasuredHeight(), mainHeight, 150));
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(additionalGroup,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, 0, buttonsViewHeight, 150));
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, separatorHeight, 0, 150));
            transitionSteps.offer(new AnimationStep(animatorsSecondStep, getStep(callbacks, 1)));

            // The group fades in as a third step only when the state being left is one of the four
            // input states; otherwise the queue ends after two steps.
            if (currentState != ADDING_COMMENT && currentState != ADDING_PHONE && currentState != CODE_INPUT
                    && currentState != BONUS_SELECT) {
                return transitionSteps;
            }
            List<PropertyAnimator> animatorsThirdStep = new ArrayList<>();
            animatorsThirdStep.add(ViewAnimUtils.createPropertyAnimator(additionalGroup,
                    ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 150));
            transitionSteps.offer(new AnimationStep(animatorsThirdStep, getStep(callbacks, 2)));

            return transitionSteps;
        }

        /**
         * Used when moving from NOTHING_SELECTED to an options state. It fades the main content,
         * plus the crew-type content if crew types are visible, then collapses the crew-type
         * container and retargets the main panel. No fade-in step follows.
         */
        private Queue<AnimationStep> buildPaymentNothingTransitions(List<FinishCallback> callbacks) {
            final Queue<AnimationStep> transitionSteps = new LinkedList<>();

            List<PropertyAnimator> animatorsFirstStep = new ArrayList<>();
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            if (isCrewTypeVisible()) {
                animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer.getChildAt(0),
                        ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            }
            transitionSteps.offer(new AnimationStep(animatorsFirstStep, getStep(callbacks, 0)));

            int cornerRadius = (int) TaxophoneApplication.instance().getResources()
                    .getDimension(R.dimen.main_screen_default_corner_radius);
            int microMargin = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.micro_margin);
            List<PropertyAnimator> animatorsSecondStep = new ArrayList<>();
            // With crew types visible, the main panel fills the header space less the crew-type
            // container and the corner radius, plus the micro margin. Otherwise it subtracts the
            // bottom container instead. Example: 1000 - 100 - 180 - 16 + 4 = 708 with crew types,
            // and 1000 - 100 - 200 = 700 without.
            int mainHeight = headerHeight - baseOffset
                    - (isCrewTypeVisible() ? crewTypesViewContainer : bottomViewContainer).getMeasuredHeight()
                    - (!isCrewTypeVisible() ? 0 : cornerRadius) + (!isCrewTypeVisible() ? 0 : microMargin);
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, mainViewContainer.getMeasuredHeight(), mainHeight, 150));
            if (isCrewTypeVisible()) {
                animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer,
                        ViewAnimUtils.AnimatedProperty.HEIGHT, crewTypesViewContainer.getMeasuredHeight(), 0, 150));
            }
            transitionSteps.offer(new AnimationStep(animatorsSecondStep, getStep(callbacks, 1)));

            return transitionSteps;
        }

        /**
         * Collapses to the resting layout from the state being left. The main panel goes to
         * getCollapsedHeight, and the crew-type header grows back when isHeaderVisible. The bottom
         * area is either grown or refilled with the additional group, depending on the source
         * state.
         */
        private Queue<AnimationStep> buildNothingSelectedTransitions(List<FinishCallback> callbacks) {
            final Queue<AnimationStep> transitionSteps = new LinkedList<>();
            View separator = bottomMenuView.getBottomSeparator();
            int separatorHeight = (int) resources.getDimension(R.dimen.screen_default_corner_radius);

            List<PropertyAnimator> animatorsFirstStep = new ArrayList<>();
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            // Only when leaving crew-type selection or address editing are the header content and
            // bottom menu faded out here and back in at the end. They are therefore hidden while
            // their containers change.
            if (currentState == SELECTING_CREW_TYPE || currentState == EDITING_ALL_ADDRESS
                    || currentState == ADDING_ENTRANCE) {
                if (isHeaderVisible()) {
                    animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer.getChildAt(0),
                            ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
                }
                animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(bottomMenuView,
                        ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            }
            // The separator fades out and back in only when the additional group is disabled. With
            // the group enabled, it is instead collapsed by height in the branch below, when that
            // branch runs.
            if (!isAdditionalGroupEnabled()) {
                animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                        ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            }
            transitionSteps.offer(new AnimationStep(animatorsFirstStep, getStep(callbacks, 0)));

            List<PropertyAnimator> animatorsSecondStep = new ArrayList<>();
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, mainViewContainer.getMeasuredHeight(),
                    getCollapsedHeight(), 150));
            // isHeaderVisible is evaluated while currentState is still the old state, so whether
            // the header returns depends on the state being left. The container grows from 0 to
            // its child's ViewAnimUtils.measureHeight.
            if (isHeaderVisible()) {
                animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer,
                        ViewAnimUtils.AnimatedProperty.HEIGHT, 0,
                        ViewAnimUtils.measureHeight(crewTypesViewContainer.getChildAt(0)), 150));
            }
            // Leaving any state other than crew-type selection, address editing, crew selection or
            // the two suggestion states grows the bottom container. It goes from
            // getBottomPanelHeight to the larger of the menu's measured and laid-out height, and
            // only if that is larger. Leaving SELECTING_PAYMENT_OPTIONS starts from the menu's
            // measured height, so it moves only if the laid-out height exceeds that. Leaving an
            // input state starts from 0.
            if (currentState != SELECTING_CREW_TYPE && currentState != EDITING_ALL_ADDRESS
                    && currentState != ADDING_ENTRANCE && currentState != SELECTING_CREW
                    && currentState != SELECTING_DEPARTURE_FROM_SUGGESTED
                    && currentState != SELECTING_ARRIVAL_FROM_SUGGESTED) {
                int oldHeight = getBottomPanelHeight();
                int newHeight = Math.max(ViewAnimUtils.measureHeight(bottomMenuView), bottomMenuView.getHeight());
                if (oldHeight < newHeight) {
                    animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(bottomViewContainer,
                            ViewAnimUtils.AnimatedProperty.HEIGHT, oldHeight, newHeight, 150));
                }
            } else if (isAdditionalGroupEnabled()) {
                // With the group enabled, leaving one of the excluded states refills the
                // additional group to the buttons height and collapses the separator. With it
                // disabled, nothing is added for the bottom area.
                animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(bottomMenuView.getAdditionalGroup(),
                        ViewAnimUtils.AnimatedProperty.HEIGHT, 0, bottomMenuView.getButtonsViewHeight(), 150));
                animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                        ViewAnimUtils.AnimatedProperty.HEIGHT, separatorHeight, 0, 150));
            }
            transitionSteps.offer(new AnimationStep(animatorsSecondStep, getStep(callbacks, 1)));

            // The fade-in uses duration 300 for the header and menu but 150 for the separator. The
            // step is offered only if something was added, so the queue has two or three steps.
            List<PropertyAnimator> animatorsThirdStep = new ArrayList<>();
            if (currentState == SELECTING_CREW_TYPE || currentState == EDITING_ALL_ADDRESS
                    || currentState == ADDING_ENTRANCE) {
                if (isHeaderVisible()) {
                    animatorsThirdStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer.getChildAt(0),
                            ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 300));
                }
                animatorsThirdStep.add(ViewAnimUtils.createPropertyAnimator(bottomMenuView,
                        ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 300));
            }
            // The additional group fades back in only when leaving crew selection with the group
            // enabled.
            if (currentState == SELECTING_CREW && isAdditionalGroupEnabled()) {
                animatorsThirdStep.add(ViewAnimUtils.createPropertyAnimator(bottomMenuView.getAdditionalGroup(),
                        ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 300));
            }
            if (!isAdditionalGroupEnabled()) {
                animatorsThirdStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                        ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 150));
            }
            if (!animatorsThirdStep.isEmpty()) {
                transitionSteps.offer(new AnimationStep(animatorsThirdStep, getStep(callbacks, 2)));
            }

            return transitionSteps;
        }

        /**
         * Used when entering an input state. It fades out the main content and additional group,
         * then gives the group's buttons height to the main panel, less the separator, and fades
         * the separator in. With main 600, buttons 120 and separator 24, the target is 696, the
         * opposite change to buildPaymentInputTransitions.
         */
        private Queue<AnimationStep> buildInputStateTransitions(List<FinishCallback> callbacks) {
            final Queue<AnimationStep> transitionSteps = new LinkedList<>();
            View additionalGroup = bottomMenuView.getAdditionalGroup();
            int buttonsViewHeight = bottomMenuView.getButtonsViewHeight();
            View separator = bottomMenuView.getBottomSeparator();
            int separatorHeight = (int) resources.getDimension(R.dimen.screen_default_corner_radius);

            List<PropertyAnimator> animatorsFirstStep = new ArrayList<>();
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(additionalGroup,
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            transitionSteps.offer(new AnimationStep(animatorsFirstStep, getStep(callbacks, 0)));

            List<PropertyAnimator> animatorsSecondStep = new ArrayList<>();
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, mainViewContainer.getMeasuredHeight(),
                    mainViewContainer.getMeasuredHeight() + buttonsViewHeight - separatorHeight, 150));
            // The group shrinks from buttonsViewHeight, not from its measured height, so it must
            // be at that height when the input state begins.
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(additionalGroup,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, buttonsViewHeight, 0, 150));
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, 0, separatorHeight, 150));
            transitionSteps.offer(new AnimationStep(animatorsSecondStep, getStep(callbacks, 1)));

            List<PropertyAnimator> animatorsThirdStep = new ArrayList<>();
            animatorsThirdStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                    ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 150));
            transitionSteps.offer(new AnimationStep(animatorsThirdStep, getStep(callbacks, 2)));

            return transitionSteps;
        }

        /**
         * Used when entering crew-type selection; the new table also reuses it when coming from
         * NOTHING_SELECTED. It fades main and crew-type content, plus the additional group when
         * the tariff is visible. It collapses the crew-type container if visible. With the tariff
         * visible it also swaps the group's height for the separator and fades the separator in as
         * a third step.
         */
        private Queue<AnimationStep> buildCrewTypeTransitions(List<FinishCallback> callbacks) {
            final Queue<AnimationStep> transitionSteps = new LinkedList<>();

            List<PropertyAnimator> animatorsFirstStep = new ArrayList<>();
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            if (OrderManager.getInstance().isTariffVisible()) {
                animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(bottomMenuView.getAdditionalGroup(),
                        ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            }
            transitionSteps.offer(new AnimationStep(animatorsFirstStep, getStep(callbacks, 0)));

            // The group's height counts only when the tariff is visible. Otherwise it is 0 and the
            // group is not collapsed.
            View additionalGroup = bottomMenuView.getAdditionalGroup();
            int additionalGroupHeight;
            if (OrderManager.getInstance().isTariffVisible()) {
                additionalGroupHeight = bottomMenuView.getAdditionalGroup().getMeasuredHeight();
            } else {
                additionalGroupHeight = 0;
            }
            View separator = bottomMenuView.getBottomSeparator();
            int separatorHeight = (int) resources.getDimension(R.dimen.screen_default_corner_radius);

            List<PropertyAnimator> animatorsSecondStep = new ArrayList<>();
            // The bracket is subtracted, so the bottom container is removed while the group height
            // (when enabled) and the separator are added back. The separator is skipped only when
            // tracking is off and the group enabled. With header 1000, offset 100, bottom 200,
            // group 150 and separator 24: 1000 - 100 - (200 - 150 - 24) = 874.
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, mainViewContainer.getMeasuredHeight(),
                    headerHeight - baseOffset - (bottomViewContainer.getMeasuredHeight()
                            - (isAdditionalGroupEnabled() ? additionalGroupHeight : 0)
                            - (!OrderManager.getInstance().isCoordinateTracking() && isAdditionalGroupEnabled()
                            ? 0 : separatorHeight)),
                    150));
            if (isCrewTypeVisible()) {
                animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer,
                        ViewAnimUtils.AnimatedProperty.HEIGHT, crewTypesViewContainer.getMeasuredHeight(), 0, 150));
            }
            if (OrderManager.getInstance().isTariffVisible()) {
                animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(additionalGroup,
                        ViewAnimUtils.AnimatedProperty.HEIGHT, additionalGroupHeight, 0, 150));
                animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                        ViewAnimUtils.AnimatedProperty.HEIGHT, 0, separatorHeight, 150));
            }
            transitionSteps.offer(new AnimationStep(animatorsSecondStep, getStep(callbacks, 1)));

            if (OrderManager.getInstance().isTariffVisible()) {
                List<PropertyAnimator> animatorsThirdStep = new ArrayList<>();
                animatorsThirdStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                        ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 150));
                transitionSteps.offer(new AnimationStep(animatorsThirdStep, getStep(callbacks, 2)));
            }

            return transitionSteps;
        }

        /**
         * Used when entering a suggestion state. It fades out main, crew-type and bottom content,
         * then gives the main panel the whole header space, headerHeight minus baseOffset, by
         * collapsing both the crew-type and bottom containers to 0. There is no fade-in step.
         */
        private Queue<AnimationStep> buildSuggestedOrderTransitions(List<FinishCallback> callbacks) {
            final Queue<AnimationStep> transitionSteps = new LinkedList<>();

            List<PropertyAnimator> animatorsFirstStep = new ArrayList<>();
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(bottomMenuView,
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            transitionSteps.offer(new AnimationStep(animatorsFirstStep, getStep(callbacks, 0)));

            List<PropertyAnimator> animatorsSecondStep = new ArrayList<>();
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, mainViewContainer.getMeasuredHeight(),
                    headerHeight - baseOffset, 150));
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, crewTypesViewContainer.getMeasuredHeight(), 0, 150));
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(bottomViewContainer,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, bottomViewContainer.getMeasuredHeight(), 0, 150));
            transitionSteps.offer(new AnimationStep(animatorsSecondStep, getStep(callbacks, 1)));

            return transitionSteps;
        }

        /**
         * Used when moving from a suggestion state to address editing; the new table reuses it
         * too. The footer area (normal margin plus footer button plus separator) is taken from the
         * main panel and given to the bottom container.
         */
        private Queue<AnimationStep> buildEditAddressTransitions(List<FinishCallback> callbacks) {
            final Queue<AnimationStep> transitionSteps = new LinkedList<>();

            List<PropertyAnimator> animatorsFirstStep = new ArrayList<>();
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            transitionSteps.offer(new AnimationStep(animatorsFirstStep, getStep(callbacks, 0)));

            List<PropertyAnimator> animatorsSecondStep = new ArrayList<>();
            View separator = bottomMenuView.getBottomSeparator();
            int normalMargin = (int) resources.getDimension(R.dimen.normal_margin);
            int separatorHeight = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            int footerButtonHeight = (int) resources.getDimension(R.dimen.footer_button_main_screen_height);
            // With margin 16, footer button 48 and separator 24, the transfer is 88. A 900-high
            // main panel goes to 812 while the bottom container grows from 0 to 88, so it must
            // start collapsed.
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, mainViewContainer.getMeasuredHeight(),
                    mainViewContainer.getMeasuredHeight() - normalMargin - footerButtonHeight - separatorHeight, 150));
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, 0, separatorHeight, 150));
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(bottomViewContainer,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, 0, normalMargin + footerButtonHeight + separatorHeight, 150));
            transitionSteps.offer(new AnimationStep(animatorsSecondStep, getStep(callbacks, 1)));

            List<PropertyAnimator> animatorsThirdStep = new ArrayList<>();
            animatorsThirdStep.add(ViewAnimUtils.createPropertyAnimator(bottomMenuView,
                    ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 150));
            animatorsThirdStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                    ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 150));
            transitionSteps.offer(new AnimationStep(animatorsThirdStep, getStep(callbacks, 2)));

            return transitionSteps;
        }

        /**
         * Used when moving from NOTHING_SELECTED to address editing. It fades main, crew-type and
         * bottom content, resizes, then fades the main content, bottom menu and separator back in,
         * but not the crew-type content.
         */
        private Queue<AnimationStep> buildEditNothingTransitions(List<FinishCallback> callbacks) {
            final Queue<AnimationStep> transitionSteps = new LinkedList<>();

            List<PropertyAnimator> animatorsFirstStep = new ArrayList<>();
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(bottomMenuView,
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            transitionSteps.offer(new AnimationStep(animatorsFirstStep, getStep(callbacks, 0)));

            List<PropertyAnimator> animatorsSecondStep = new ArrayList<>();
            View additionalGroup = bottomMenuView.getAdditionalGroup();
            // The larger of the group's measured height and the buttons height, so a group already
            // collapsed to 0 still yields the buttons height.
            int additionalGroupHeight = Math.max(additionalGroup.getMeasuredHeight(),
                    bottomMenuView.getButtonsViewHeight());
            View separator = bottomMenuView.getBottomSeparator();
            int separatorHeight = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            // Three cases. With the group enabled, the separator is subtracted and the group
            // height added. With the group disabled and the tariff visible, the separator is
            // subtracted and added, netting 0. With both off, the separator is added. Header 1000,
            // offset 100, bottom 200, separator 24 and group 150 give 1000 - 100 - 200 - 24 + 150
            // = 826 in the enabled case.
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, mainViewContainer.getMeasuredHeight(),
                    headerHeight - baseOffset - bottomViewContainer.getMeasuredHeight()
                            - (!OrderManager.getInstance().isTariffVisible() && !isAdditionalGroupEnabled()
                            ? 0 : separatorHeight)
                            + (isAdditionalGroupEnabled() ? additionalGroupHeight : separatorHeight),
                    150));
            if (isAdditionalGroupEnabled()) {
                animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(additionalGroup,
                        ViewAnimUtils.AnimatedProperty.HEIGHT, additionalGroupHeight, 0, 150));
            }
            if (isCrewTypeVisible()) {
                animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer,
                        ViewAnimUtils.AnimatedProperty.HEIGHT, crewTypesViewContainer.getMeasuredHeight(), 0, 150));
            }
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, 0, separatorHeight, 150));
            transitionSteps.offer(new AnimationStep(animatorsSecondStep, getStep(callbacks, 1)));

            List<PropertyAnimator> animatorsThirdStep = new ArrayList<>();
            animatorsThirdStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 150));
            animatorsThirdStep.add(ViewAnimUtils.createPropertyAnimator(bottomMenuView,
                    ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 150));
            animatorsThirdStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                    ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 150));
            transitionSteps.offer(new AnimationStep(animatorsThirdStep, getStep(callbacks, 2)));

            return transitionSteps;
        }

        /**
         * Used when entering crew selection. It hides the additional group and, if visible, the
         * crew-type content. It reserves the footer plus the taller of the crew-type container and
         * the side menu below the main panel, then fades the crew-type content, bottom content and
         * separator in.
         */
        public Queue<AnimationStep> buildCrewSelectTransitions(List<FinishCallback> callbacks) {
            final Queue<AnimationStep> transitionSteps = new LinkedList<>();
            View additionalGroup = bottomMenuView.getAdditionalGroup();
            int buttonsViewHeight = bottomMenuView.getButtonsViewHeight();
            View separator = bottomMenuView.getBottomSeparator();
            int separatorHeight = (int) resources.getDimension(R.dimen.screen_default_corner_radius);

            List<PropertyAnimator> animatorsFirstStep = new ArrayList<>();
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            if (isAdditionalGroupEnabled()) {
                animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(additionalGroup,
                        ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            }
            if (isCrewTypeVisible()) {
                animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer.getChildAt(0),
                        ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            }
            transitionSteps.offer(new AnimationStep(animatorsFirstStep, getStep(callbacks, 0)));

            List<PropertyAnimator> animatorsSecondStep = new ArrayList<>();
            // With header 1000, offset 100, footer 76, crew container 180 and side menu 220, the
            // target is 1000 - 100 - 76 - 220 = 604.
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, mainViewContainer.getMeasuredHeight(),
                    headerHeight - baseOffset - getFooterHeight()
                            - Math.max(crewTypesViewContainer.getMeasuredHeight(),
                            ViewAnimUtils.measureHeight(sideMenuView)),
                    150));
            // The group collapses from buttonsViewHeight in every case, even when the group is
            // disabled and was not faded in the first step.
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(additionalGroup,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, buttonsViewHeight, 0, 150));
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, 0, separatorHeight, 150));
            transitionSteps.offer(new AnimationStep(animatorsSecondStep, getStep(callbacks, 1)));

            List<PropertyAnimator> animatorsThirdStep = new ArrayList<>();
            if (isCrewTypeVisible()) {
                animatorsThirdStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer.getChildAt(0),
                        ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 150));
            }
            animatorsThirdStep.add(ViewAnimUtils.createPropertyAnimator(bottomViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 150));
            animatorsThirdStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                    ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 150));
            transitionSteps.offer(new AnimationStep(animatorsThirdStep, getStep(callbacks, 2)));

            return transitionSteps;
        }

        /**
         * Used when moving from an options state to address editing. The main panel is set to the
         * header space less the footer, the group collapses when enabled, and the separator grows
         * to full height and fades in.
         */
        public Queue<AnimationStep> buildStepOptionsTransitions(List<FinishCallback> callbacks) {
            final Queue<AnimationStep> transitionSteps = new LinkedList<>();
            View additionalGroup = bottomMenuView.getAdditionalGroup();
            int buttonsViewHeight = bottomMenuView.getButtonsViewHeight();
            View separator = bottomMenuView.getBottomSeparator();
            int separatorHeight = (int) resources.getDimension(R.dimen.screen_default_corner_radius);

            List<PropertyAnimator> animatorsFirstStep = new ArrayList<>();
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            if (isAdditionalGroupEnabled()) {
                animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(additionalGroup,
                        ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            }
            transitionSteps.offer(new AnimationStep(animatorsFirstStep, getStep(callbacks, 0)));

            List<PropertyAnimator> animatorsSecondStep = new ArrayList<>();
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, mainViewContainer.getMeasuredHeight(),
                    headerHeight - baseOffset - getFooterHeight(), 150));
            if (isAdditionalGroupEnabled()) {
                animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(additionalGroup,
                        ViewAnimUtils.AnimatedProperty.HEIGHT, buttonsViewHeight, 0, 150));
            }
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, 0, separatorHeight, 150));
            transitionSteps.offer(new AnimationStep(animatorsSecondStep, getStep(callbacks, 1)));

            List<PropertyAnimator> animatorsThirdStep = new ArrayList<>();
            animatorsThirdStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                    ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 150));
            transitionSteps.offer(new AnimationStep(animatorsThirdStep, getStep(callbacks, 2)));

            return transitionSteps;
        }
    }

    /**
     * Builders for the new table used with coordinate tracking. The duration 15 * 10 seen in
     * several of them equals the 150 used elsewhere.
     */
    private class MainTransitions {

        /**
         * Used when returning to an options state from an input state. The crew-type container and
         * its child grow from 0 to the child's measured height, while the main panel gives up that
         * height and regains the separator's. With main 600, crew type 180 and separator 24: 600 -
         * 180 + 24 = 444.
         */
        private Queue<AnimationStep> buildMainInputReturnTransitions(List<FinishCallback> callbacks) {
            final Queue<AnimationStep> transitionSteps = new LinkedList<>();
            View separator = bottomMenuView.getBottomSeparator();
            int separatorHeight = (int) resources.getDimension(R.dimen.screen_default_corner_radius);

            List<PropertyAnimator> animatorsFirstStep = new ArrayList<>();
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 15 * 10));
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 15 * 10));
            // This local shadows the crewTypeView field for the rest of this method.
            View crewTypeView = crewTypesViewContainer.getChildAt(0);

            if (crewTypeView != null) {
                animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(crewTypeView,
                        ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 15 * 10));
            }
            transitionSteps.offer(new AnimationStep(animatorsFirstStep, getStep(callbacks, 0)));

            List<PropertyAnimator> animatorsSecondStep = new ArrayList<>();
            // The same measured height is the target for both the container and its child, so the
            // child is sized explicitly too.
            int crewTypeHeight = ViewAnimUtils.measureHeight(crewTypesViewContainer.getChildAt(0));
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, 0, crewTypeHeight, 15 * 10));
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.HEIGHT, 0, crewTypeHeight, 15 * 10));
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, separatorHeight, 0, 15 * 10));
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer,
                    ViewAnimUtils.AnimatedProperty.HEIGHT,
                    mainViewContainer.getMeasuredHeight(),
                    mainViewContainer.getMeasuredHeight() - crewTypeHeight + separatorHeight,
                    15 * 10));

            transitionSteps.offer(new AnimationStep(animatorsSecondStep, getStep(callbacks, 1)));

            List<PropertyAnimator> animatorsThirdStep = new ArrayList<>();
            animatorsThirdStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 15 * 10));
            transitionSteps.offer(new AnimationStep(animatorsThirdStep, getStep(callbacks, 2)));

            return transitionSteps;
        }

        /**
         * Used when returning to an options state from NOTHING_SELECTED with the additional group
         * enabled. The crew-type content fades and its container collapses only when crew types
         * are visible and shouldShowAdditionalGroup is false. The bottom container loses the
         * separator's height. The crew-type content fades in as a third step only when
         * shouldShowAdditionalGroup is true.
         */
        private Queue<AnimationStep> buildMainEditReturnTransitions(List<FinishCallback> callbacks) {
            final Queue<AnimationStep> transitionSteps = new LinkedList<>();
            View separator = bottomMenuView.getBottomSeparator();
            int separatorHeight = (int) resources.getDimension(R.dimen.screen_default_corner_radius);

            List<PropertyAnimator> animatorsFirstStep = new ArrayList<>();
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 15 * 10));
            if (!shouldShowAdditionalGroup() && isCrewTypeVisible()) {
                animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer.getChildAt(0),
                        ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 15 * 10));
            }
            if (isAdditionalGroupEnabled()) {
                animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                        ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 15 * 10));
            }

            transitionSteps.offer(new AnimationStep(animatorsFirstStep, getStep(callbacks, 0)));

            List<PropertyAnimator> animatorsSecondStep = new ArrayList<>();

            // The subtracted term is the crew-type container's height when crew types are visible;
            // otherwise, when the group is enabled, it is the measured height of the crewTypeView
            // field, the payment menu, not the container child. The added term cancels it when the
            // container collapses. With header 1000, offset 100, margin 8, crew 180, bottom 200
            // and separator 24: 1000 - 100 + 8 - 180 - 200 + 24 = 552 when
            // shouldShowAdditionalGroup is true, 732 when false.
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer,
                    ViewAnimUtils.AnimatedProperty.HEIGHT,
                    mainViewContainer.getMeasuredHeight(),
                    headerHeight - baseOffset + (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.small_margin) -
                            (isCrewTypeVisible() ? crewTypesViewContainer.getMeasuredHeight() : isAdditionalGroupEnabled() ? ViewAnimUtils.measureHeight(crewTypeView) : 0) + (!shouldShowAdditionalGroup() && isCrewTypeVisible() ? crewTypesViewContainer.getMeasuredHeight() : 0) -
                            bottomViewContainer.getMeasuredHeight() + separatorHeight,
                    15 * 10));

            if (!shouldShowAdditionalGroup() && isCrewTypeVisible()) {
                animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer,
                        ViewAnimUtils.AnimatedProperty.HEIGHT, crewTypesViewContainer.getMeasuredHeight(), 0,
                        15 * 10));
            }

            if (isAdditionalGroupEnabled()) {
                animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                        ViewAnimUtils.AnimatedProperty.HEIGHT, separatorHeight, 0, 15 * 10));
            }

            // Shrinks the bottom container by exactly the separator height, starting from its
            // ViewAnimUtils.measureHeight rather than getMeasuredHeight.
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(bottomViewContainer,
                    ViewAnimUtils.AnimatedProperty.HEIGHT,
                    ViewAnimUtils.measureHeight(bottomViewContainer),
                    ViewAnimUtils.measureHeight(bottomViewContainer) - separatorHeight,
                    15 * 10));

            transitionSteps.offer(new AnimationStep(animatorsSecondStep, getStep(callbacks, 1)));

            List<PropertyAnimator> animatorsThirdStep = new ArrayList<>();
            if (shouldShowAdditionalGroup()) {
                animatorsThirdStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer.getChildAt(0),
                        ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 15 * 10));
                transitionSteps.offer(new AnimationStep(animatorsThirdStep, getStep(callbacks, 2)));
            }

            return transitionSteps;
        }

        /**
         * Used when returning to an options state from crew-type selection. It fades the main
         * content, collapses the separator, grows the draggable container from 0 to the corner
         * radius, optionally grows the crew-type container, and fades in the crewTypeView field.
         */
        private Queue<AnimationStep> buildMainCrewReturnTransitions(List<FinishCallback> callbacks) {
            final Queue<AnimationStep> transitionSteps = new LinkedList<>();
            int separatorHeight = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            View separator = bottomMenuView.getBottomSeparator();

            List<PropertyAnimator> animatorsFirstStep = new ArrayList<>();
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            transitionSteps.offer(new AnimationStep(animatorsFirstStep, getStep(callbacks, 0)));

            int cornerRadius = (int) TaxophoneApplication.instance().getResources()
                    .getDimension(R.dimen.main_screen_default_corner_radius);
            List<PropertyAnimator> animatorsSecondStep = new ArrayList<>();
            // crewTypeView resolves to the outer PaymentMenuView field, so the crew-type container
            // grows to the payment menu's height, not its own child's.
            int crewTypeHeight = ViewAnimUtils.measureHeight(crewTypeView);
            if (shouldShowAdditionalGroup()) {
                animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer,
                        ViewAnimUtils.AnimatedProperty.HEIGHT, 0, crewTypeHeight, 150));
            }
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, separatorHeight, 0, 150));
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(draggableContainer,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, 0, cornerRadius, 150));
            // The main panel pays for the draggable corner and, when the crew-type container
            // grows, for its height, and it regains the separator. With main 600, crew 180, corner
            // 16 and separator 24: 600 - 180 - 16 + 24 = 428, or 608 when
            // shouldShowAdditionalGroup is false.
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, mainViewContainer.getMeasuredHeight(),
                    mainViewContainer.getMeasuredHeight() - (!shouldShowAdditionalGroup() ? 0 : crewTypeHeight)
                            - cornerRadius + separatorHeight,
                    150));
            transitionSteps.offer(new AnimationStep(animatorsSecondStep, getStep(callbacks, 1)));

            List<PropertyAnimator> animatorsThirdStep = new ArrayList<>();
            animatorsThirdStep.add(ViewAnimUtils.createPropertyAnimator(crewTypeView,
                    ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 150));
            transitionSteps.offer(new AnimationStep(animatorsThirdStep, getStep(callbacks, 2)));

            return transitionSteps;
        }

        /**
         * Collapses to the resting layout for the new and special-transport tables. The fades
         * depend on the group and the state being left, and the main panel goes to
         * getCollapsedHeight. Bottom, crew-type and separator heights adjust to the source state,
         * and a third fade-in step is added unless the source state needs none.
         */
        public Queue<AnimationStep> buildMainNothingTransitions(List<FinishCallback> callbacks) {
            final Queue<AnimationStep> transitionSteps = new LinkedList<>();
            View separator = bottomMenuView.getBottomSeparator();
            int separatorHeight = (int) resources.getDimension(R.dimen.screen_default_corner_radius);

            List<PropertyAnimator> animatorsFirstStep = new ArrayList<>();
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 15 * 10));
            // With the group enabled, the crew-type content fades out, plus the separator when
            // leaving an options state.
            if (isAdditionalGroupEnabled()) {
                animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer.getChildAt(0),
                        ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 15 * 10));
                if (currentState == SELECTING_REQUIREMENTS || currentState == SELECTING_PAYMENT_OPTIONS || currentState == SELECTING_PRE_ORDER_TIME) {
                    animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                            ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 15 * 10));
                }
            }

            // hasCrewType is read at build time. Leaving FRAME_PARTNER with no crew type also
            // hides the bottom menu, which is faded back in below.
            if (currentState == FRAME_PARTNER && !hasCrewType()) {
                animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(bottomMenuView,
                        ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 15 * 10));
            }

            transitionSteps.offer(new AnimationStep(animatorsFirstStep, getStep(callbacks, 0)));

            List<PropertyAnimator> animatorsSecondStep = new ArrayList<>();

            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer,
                    ViewAnimUtils.AnimatedProperty.HEIGHT,
                    mainViewContainer.getMeasuredHeight(),
                    getCollapsedHeight(),
                    15 * 10));

            // getBottomPanelHeight returns 0 for the suggestion, PARTNER and FRAME_PARTNER states,
            // so oldHeight is always 0 here. The bottom container grows from 0 whenever the menu
            // measures above 0.
            if (currentState == SELECTING_ARRIVAL_FROM_SUGGESTED
                    || currentState == SELECTING_DEPARTURE_FROM_SUGGESTED
                    || currentState == FRAME_PARTNER
                    || (currentState == PARTNER && !hasCrewType())) {
                int oldHeight = getBottomPanelHeight();
                int newHeight = ViewAnimUtils.measureHeight(bottomMenuView);
                if (oldHeight < newHeight) {
                    animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(bottomViewContainer,
                            ViewAnimUtils.AnimatedProperty.HEIGHT, oldHeight, newHeight, 15 * 10));
                }
            } else if (!isCrewTypeVisible() && (currentState == SELECTING_REQUIREMENTS ||
                    currentState == SELECTING_PAYMENT_OPTIONS || currentState == SELECTING_PRE_ORDER_TIME)) {
                // Leaving an options state while crew types are hidden collapses the crew-type
                // container to 0.
                animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer,
                        ViewAnimUtils.AnimatedProperty.HEIGHT, crewTypesViewContainer.getMeasuredHeight(), 0, 15 * 10));
            }

            // Leaving an options state restores the separator from 0 to full height, and the third
            // step fades it back in.
            if (currentState == SELECTING_REQUIREMENTS || currentState == SELECTING_PAYMENT_OPTIONS ||
                    currentState == SELECTING_PRE_ORDER_TIME) {
                animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                        ViewAnimUtils.AnimatedProperty.HEIGHT, 0, separatorHeight, 15 * 10));
            }

            // In special-transport mode with crew types visible, the crew-type container grows
            // back to its child's height; the branch above runs only with crew types hidden, so
            // the two never combine.
            if (AppSettings.getInstance().isSpecialTransportMode() && isCrewTypeVisible()) {
                animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer,
                        ViewAnimUtils.AnimatedProperty.HEIGHT, 0, ViewAnimUtils.measureHeight(crewTypesViewContainer.getChildAt(0)), 15 * 10));
            }

            transitionSteps.offer(new AnimationStep(animatorsSecondStep, getStep(callbacks, 1)));

            final List<PropertyAnimator> animatorsThirdStep = new ArrayList<>();
            // Most sources end with two steps. Crew-type selection, address editing, FRAME_PARTNER
            // and PARTNER without a crew type are the exception, and options states get only the
            // separator fade-in. The exceptions fade in the header (when isHeaderVisible), the
            // bottom menu and, in the partner cases, the menu's first child, all with duration
            // 300.
            if (currentState != SELECTING_CREW_TYPE && currentState != EDITING_ALL_ADDRESS
                    && currentState != ADDING_ENTRANCE && currentState != FRAME_PARTNER
                    && (currentState != PARTNER || hasCrewType())) {
                if (currentState != SELECTING_REQUIREMENTS && currentState != SELECTING_PAYMENT_OPTIONS
                        && currentState != SELECTING_PRE_ORDER_TIME) {
                    return transitionSteps;
                }
                animatorsThirdStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                        ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 300));
            } else {
                if (isHeaderVisible()) {
                    animatorsThirdStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer.getChildAt(0),
                            ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 300));
                }
                animatorsThirdStep.add(ViewAnimUtils.createPropertyAnimator(bottomMenuView,
                        ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 300));
                // && binds tighter than ||, so this reads as FRAME_PARTNER, or PARTNER without a
                // crew type.
                if (currentState == FRAME_PARTNER || currentState == PARTNER && !hasCrewType()) {
                    animatorsThirdStep.add(ViewAnimUtils.createPropertyAnimator(bottomMenuView.getChildAt(0),
                            ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 300));
                }
            }
            transitionSteps.offer(new AnimationStep(animatorsThirdStep, getStep(callbacks, 2)));

            return transitionSteps;
        }

        /**
         * Used when entering PARTNER. It fades main content, crew-type content if visible and,
         * without a crew type, the bottom content. The main panel then grows and the crew-type and
         * bottom containers collapse. No fade-in step follows.
         */
        public Queue<AnimationStep> buildMainPartnerTransitions(List<FinishCallback> callbacks) {
            final Queue<AnimationStep> transitionSteps = new LinkedList<>();

            List<PropertyAnimator> animatorsFirstStep = new ArrayList<>();
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            if (isCrewTypeVisible()) {
                animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer.getChildAt(0),
                        ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            }
            if (!hasCrewType()) {
                animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(bottomViewContainer.getChildAt(0),
                        ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            }
            transitionSteps.offer(new AnimationStep(animatorsFirstStep, getStep(callbacks, 0)));

            List<PropertyAnimator> animatorsSecondStep = new ArrayList<>();
            // Starts from getCollapsedHeight, not the measured height, so the panel must already
            // be collapsed. The target keeps room for the footer only when a crew type exists.
            // With collapsed 120, header 1000 and footer 76: 120 to 924 with a crew type, 120 to
            // 1000 without.
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, getCollapsedHeight(),
                    headerHeight - (hasCrewType() ? getFooterHeight() : 0), 150));
            if (isCrewTypeVisible()) {
                animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer,
                        ViewAnimUtils.AnimatedProperty.HEIGHT, crewTypesViewContainer.getMeasuredHeight(), 0, 150));
            }
            // Without a crew type, the bottom container shrinks from the footer height to 0.
            if (!hasCrewType()) {
                animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(bottomViewContainer,
                        ViewAnimUtils.AnimatedProperty.HEIGHT, getFooterHeight(), 0, 150));
            }
            transitionSteps.offer(new AnimationStep(animatorsSecondStep, getStep(callbacks, 1)));

            return transitionSteps;
        }

        /**
         * Used when entering FRAME_PARTNER. It fades out main content, crew-type content if
         * visible and the bottom menu. The main panel then grows to the full headerHeight, with no
         * baseOffset subtracted, and the crew-type container collapses.
         */
        public Queue<AnimationStep> buildMainFramePartnerTransitions(List<FinishCallback> callbacks) {
            final Queue<AnimationStep> transitionSteps = new LinkedList<>();

            List<PropertyAnimator> animatorsFirstStep = new ArrayList<>();
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            if (isCrewTypeVisible()) {
                animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer.getChildAt(0),
                        ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            }
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(bottomMenuView,
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            transitionSteps.offer(new AnimationStep(animatorsFirstStep, getStep(callbacks, 0)));

            List<PropertyAnimator> animatorsSecondStep = new ArrayList<>();
            // Starts from the larger of the collapsed and measured heights, so a panel measured
            // below the collapsed height still animates from the collapsed height.
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer,
                    ViewAnimUtils.AnimatedProperty.HEIGHT,
                    Math.max(getCollapsedHeight(), mainViewContainer.getMeasuredHeight()), headerHeight, 150));
            if (isCrewTypeVisible()) {
                animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer,
                        ViewAnimUtils.AnimatedProperty.HEIGHT, crewTypesViewContainer.getMeasuredHeight(), 0, 150));
            }
            transitionSteps.offer(new AnimationStep(animatorsSecondStep, getStep(callbacks, 1)));

            return transitionSteps;
        }

        /**
         * Used when entering an input state. It fades main content, crew-type content and
         * separator, then gives the crew-type container's height to the main panel, less the
         * separator. With main 444, crew 180 and separator 24, the target is 600, the reverse of
         * buildMainInputReturnTransitions.
         */
        public Queue<AnimationStep> buildMainInputTransitions(List<FinishCallback> callbacks) {
            final Queue<AnimationStep> transitionSteps = new LinkedList<>();
            View separator = bottomMenuView.getBottomSeparator();
            int separatorHeight = (int) resources.getDimension(R.dimen.screen_default_corner_radius);

            final List<PropertyAnimator> animatorsFirstStep = new ArrayList<>();
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));

            transitionSteps.offer(new AnimationStep(animatorsFirstStep, getStep(callbacks, 0)));

            final List<PropertyAnimator> animatorsSecondStep = new ArrayList<>();
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer,
                    ViewAnimUtils.AnimatedProperty.HEIGHT,
                    mainViewContainer.getMeasuredHeight(),
                    mainViewContainer.getMeasuredHeight() + crewTypesViewContainer.getMeasuredHeight() - separatorHeight,
                    150));
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, crewTypesViewContainer.getMeasuredHeight(), 0, 150));
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, 0, separatorHeight, 150));

            transitionSteps.offer(new AnimationStep(animatorsSecondStep, getStep(callbacks, 1)));

            final List<PropertyAnimator> animatorsThirdStep = new ArrayList<>();
            animatorsThirdStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                    ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 150));
            transitionSteps.offer(new AnimationStep(animatorsThirdStep, getStep(callbacks, 2)));

            return transitionSteps;
        }

        public Queue<AnimationStep> buildMainCrewTypeTransitions(List<FinishCallback> callbacks) {
            // Same queue as the legacy crew-type transition. That builder checks isTariffVisible
            // itself, which was false when getTransitions chose this table, so its group and
            // separator parts are skipped.
            return orderTransitions.buildCrewTypeTransitions(callbacks);
        }

        /**
         * Used when moving from FRAME_PARTNER to crew-type selection. It fades the main content
         * and makes room for the bottom menu at its ViewAnimUtils.measureHeight. The bottom
         * container and separator grow from 0, then the separator and bottom menu fade in.
         */
        public Queue<AnimationStep> buildMainFramePartnerCrewTransitions(List<FinishCallback> callbacks) {
            final Queue<AnimationStep> transitionSteps = new LinkedList<>();

            List<PropertyAnimator> animatorsFirstStep = new ArrayList<>();
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            transitionSteps.offer(new AnimationStep(animatorsFirstStep, getStep(callbacks, 0)));

            List<PropertyAnimator> animatorsSecondStep = new ArrayList<>();
            View separator = bottomMenuView.getBottomSeparator();
            int separatorHeight = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            int bottomMenuHeight = ViewAnimUtils.measureHeight(bottomMenuView);
            // With header 1000, offset 100, menu 220 and small margin 8, the target is 1000 - 100
            // - 220 + 8 = 688.
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, mainViewContainer.getMeasuredHeight(),
                    headerHeight - baseOffset - bottomMenuHeight
                            + (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.small_margin),
                    150));
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(bottomViewContainer,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, 0, bottomMenuHeight, 150));
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, 0, separatorHeight, 150));
            transitionSteps.offer(new AnimationStep(animatorsSecondStep, getStep(callbacks, 1)));

            List<PropertyAnimator> animatorsThirdStep = new ArrayList<>();
            animatorsThirdStep.add(ViewAnimUtils.createPropertyAnimator(separator,
                    ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 150));
            animatorsThirdStep.add(ViewAnimUtils.createPropertyAnimator(bottomMenuView,
                    ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 150));
            transitionSteps.offer(new AnimationStep(animatorsThirdStep, getStep(callbacks, 2)));

            return transitionSteps;
        }

        /**
         * Used when entering a suggestion state, in special-transport mode as well. Unlike the
         * legacy version, it fades the crew-type content only when crew types are visible, but it
         * still collapses the crew-type container in every case.
         */
        public Queue<AnimationStep> buildMainSuggestedTransitions(List<FinishCallback> callbacks) {
            final Queue<AnimationStep> transitionSteps = new LinkedList<>();

            List<PropertyAnimator> animatorsFirstStep = new ArrayList<>();
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            if (isCrewTypeVisible()) {
                animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer.getChildAt(0),
                        ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            }
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(bottomMenuView,
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            transitionSteps.offer(new AnimationStep(animatorsFirstStep, getStep(callbacks, 0)));

            List<PropertyAnimator> animatorsSecondStep = new ArrayList<>();
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, mainViewContainer.getMeasuredHeight(),
                    headerHeight - baseOffset, 150));
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, crewTypesViewContainer.getMeasuredHeight(), 0, 150));
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(bottomViewContainer,
                    ViewAnimUtils.AnimatedProperty.HEIGHT, bottomViewContainer.getMeasuredHeight(), 0, 150));
            transitionSteps.offer(new AnimationStep(animatorsSecondStep, getStep(callbacks, 1)));

            return transitionSteps;
        }

        public Queue<AnimationStep> buildMainEditSuggestedTransitions(List<FinishCallback> callbacks) {
            // Moving from a suggestion state to address editing reuses the legacy edit-address
            // queue unchanged.
            return orderTransitions.buildEditAddressTransitions(callbacks);
        }

        /**
         * Used when moving from NOTHING_SELECTED to address editing. It fades main and crew-type
         * content and sets the main panel to the header space less the bottom container (and the
         * separator when the tariff is visible). It collapses the crew-type container if visible
         * and fades only the main content back in.
         */
        public Queue<AnimationStep> buildMainEditNothingTransitions(List<FinishCallback> callbacks) {
            final Queue<AnimationStep> transitionSteps = new LinkedList<>();

            final List<PropertyAnimator> animatorsFirstStep = new ArrayList<>();
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 15 * 10));
            animatorsFirstStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));

            transitionSteps.offer(new AnimationStep(animatorsFirstStep, getStep(callbacks, 0)));

            final List<PropertyAnimator> animatorsSecondStep = new ArrayList<>();
            int separatorHeight = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            // With header 1000, offset 100 and bottom 200 the target is 700, or 676 with a
            // 24-pixel separator when the tariff is visible. The tariff was hidden when
            // getTransitions picked this table, so the first case applies.
            animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer,
                    ViewAnimUtils.AnimatedProperty.HEIGHT,
                    mainViewContainer.getMeasuredHeight(),
                    headerHeight - baseOffset - bottomViewContainer.getMeasuredHeight()
                            - (!OrderManager.getInstance().isTariffVisible() ? 0 : separatorHeight),
                    150));
            if (isCrewTypeVisible()) {
                animatorsSecondStep.add(ViewAnimUtils.createPropertyAnimator(crewTypesViewContainer,
                        ViewAnimUtils.AnimatedProperty.HEIGHT, crewTypesViewContainer.getMeasuredHeight(), 0, 150));
            }

            transitionSteps.offer(new AnimationStep(animatorsSecondStep, getStep(callbacks, 1)));

            final List<PropertyAnimator> animatorsThirdStep = new ArrayList<>();
            animatorsThirdStep.add(ViewAnimUtils.createPropertyAnimator(mainViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 150));

            transitionSteps.offer(new AnimationStep(animatorsThirdStep, getStep(callbacks, 2)));

            return transitionSteps;
        }
    }
}
