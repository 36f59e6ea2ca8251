/*
 * Builds AnimationState snapshots for a panel step from the current OrderManager and
 * CrewTypeManager singletons. The public show and hide methods share createState and differ only
 * in the visible flag.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderFlowStep;

public class AnimationStateFactory {

    public static AnimationState createVisibleState(OrderFlowStep panelMode) {
        AnimationState visibleState = createState(panelMode);
        visibleState.visible = true;
        visibleState.panelMode = panelMode;
        return visibleState;
    }

    public static AnimationState createHiddenState(OrderFlowStep panelMode) {
        AnimationState hiddenState = createState(panelMode);
        hiddenState.visible = false;
        hiddenState.panelMode = panelMode;
        return hiddenState;
    }

    /**
     * Coordinate tracking is read first because isOrderReadySent takes it as its argument. The
     * view and touch fields are left null.
     */
    private static AnimationState createState(OrderFlowStep panelMode) {
        boolean isTrackingCoords = OrderManager.getInstance().isCoordinateTracking();
        AnimationState dragState = new AnimationState();

        dragState.animated = canAnimate(panelMode);

        dragState.hasExistFree4okAlert = OrderManager.getInstance().isOrderReadyForCrew();
        dragState.areButtonsVisible = CrewTypeManager.getInstance().isOrderReadySent(isTrackingCoords);

        return dragState;
    }

    private static boolean canAnimate(OrderFlowStep panelMode) {
        final OrderManager orderManager = OrderManager.getInstance();
        // Example: with the tariff visible, the crew type shown and panelMode
        // SELECTING_REQUIREMENTS, result is true, so there is no animation. Animation is enabled
        // only when the tariff is visible, the crew type is shown and the step is none of the five
        // listed.
        boolean result = !orderManager.isTariffVisible()
                || panelMode == OrderFlowStep.SELECTING_ARRIVAL_FROM_SUGGESTED
                || panelMode == OrderFlowStep.SELECTING_DEPARTURE_FROM_SUGGESTED
                || panelMode == OrderFlowStep.SELECTING_PAYMENT_OPTIONS
                || panelMode == OrderFlowStep.SELECTING_REQUIREMENTS
                || panelMode == OrderFlowStep.EDITING_ALL_ADDRESS
                || !orderManager.isCrewTypeShown();

        return !result;
    }

    public static DragViews createEmptyHelper() {
        return new DragViews();
    }
}
