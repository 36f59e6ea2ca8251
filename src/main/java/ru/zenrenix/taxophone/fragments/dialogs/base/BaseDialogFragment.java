package ru.zenrenix.taxophone.fragments.dialogs.base;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Common base of the app's dialogs.
 */
public class BaseDialogFragment extends DialogFragment {

    /**
     * A dialog that the system restores (a turn of the screen, a restored process) has lost what
     * its setters gave it, its listener among them: it closes.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    /**
     * Whether the dialog is on screen.
     */
    public boolean isShowing() {
        Dialog dialog = getDialog();
        return dialog != null && dialog.isShowing();
    }

    /**
     * The same as isShowing.
     */
    public boolean isShown() {
        return isShowing();
    }

    /**
     * Shows the dialog over the activity. Nothing is shown once the activity is finishing. The
     * transaction is committed allowing state loss, so a dialog shown after the activity has saved
     * its state does not throw.
     */
    public void showAllowingStateLoss(FragmentManager manager, String tag, Activity activity) {
        if (activity.isFinishing()) {
            return;
        }
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }

    /**
     * The same as showAllowingStateLoss.
     */
    public void show(FragmentManager manager, String tag, Activity activity) {
        showAllowingStateLoss(manager, tag, activity);
    }

    /**
     * The same as showAllowingStateLoss.
     */
    public void showDialog(FragmentManager manager, String tag, Activity activity) {
        showAllowingStateLoss(manager, tag, activity);
    }

    /**
     * The same as showAllowingStateLoss.
     */
    public void showSafely(FragmentManager manager, String tag, Activity activity) {
        showAllowingStateLoss(manager, tag, activity);
    }

    /**
     * A click on the button closes the dialog and then runs the action. A null action only closes
     * the dialog.
     */
    protected void setButtonAction(View root, int buttonId, Runnable action) {
        root.findViewById(buttonId).setOnClickListener(v -> {
            dismiss();
            if (action != null) {
                action.run();
            }
        });
    }
}
