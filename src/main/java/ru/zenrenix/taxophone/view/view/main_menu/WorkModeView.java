package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;

import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

/**
 * A main menu view that works in one of two modes: FAST when the tariff is shown with the order,
 * FULL with coordinate tracking. A change of mode refreshes the view.
 */
public abstract class WorkModeView extends BaseViewContainerLayout {

    private WorkMode workMode = WorkMode.FULL;

    public WorkModeView(Context context) {
        super(context);
    }

    public WorkModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WorkMode getWorkMode() {
        return workMode;
    }

    /**
     * Setting the mode the view already has changes nothing.
     */
    public void setWorkMode(WorkMode workMode) {
        if (this.workMode == workMode) {
            return;
        }
        this.workMode = workMode;
        refresh();
    }

    /**
     * Redraws the view for the current data and mode.
     */
    public abstract void refresh();

    public enum WorkMode {
        FAST,
        FULL
    }
}
