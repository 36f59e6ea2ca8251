/*
 * Wires the OK button to the confirm listener and tracks the fragment's lifecycle in one flag.
 * onDismiss sets the flag and onDetach clears it, so between those two calls a caller can see that
 * the dialog is closing but not yet detached.
 */
package ru.zenrenix.taxophone.fragments.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialogFragment;

/**
 * Tells that an operation failed. OK runs the confirm listener. isDismissed tells whether the
 * dialog has been closed and is still going; once gone it may be shown again.
 */
public class ErrorDialog extends BaseDialogFragment {

    private Runnable onConfirmListener;
    /**
     * True from onDismiss until onDetach. It is false before the first dismissal and again after
     * detaching, which lets the same instance be shown again.
     */
    private boolean dismissed;

    public void setOnConfirmListener(Runnable onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_error, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The lambda reads the field at click time, so the confirm listener may be set after the
        // view exists but must be set before OK is pressed.
        setButtonAction(view, R.id.dialog_positive_button, () -> onConfirmListener.run());
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        dismissed = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the flag here rather than in onDismiss keeps isDismissed true for the whole gap
        // between closing and detaching.
        dismissed = false;
    }
}
