package ru.zenrenix.taxophone.view.adapters;

/**
 * Modes of the lists that show orders and their parameters, and the step direction of their +/-
 * value buttons.
 */
public final class ListDisplayMode {

    private ListDisplayMode() {
    }

    public enum Mode {
        PARAMS,
        STATUS,
        HISTORY
    }

    /**
     * Direction of a +/- step (OrderAccelerationsView).
     */
    public enum StepDirection {
        ADD,
        SUB
    }

    /**
     * Direction of a +/- step (AwardView).
     */
    public enum Operation {
        ADD,
        SUB
    }
}
