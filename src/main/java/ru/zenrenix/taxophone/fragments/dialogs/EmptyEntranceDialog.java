/*
 * A one-button notice whose only link back to its caller is the dismissal callback. The button is
 * given no action of its own. Whichever way the dialog closes, onDismiss forwards the event to the
 * listener stored by setListener.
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
 * Tells that the entrance is missing from the departure address. Once the dialog is closed,
 * the listener hears onDialogDismissed.
 */
public class EmptyEntranceDialog extends BaseDialogFragment {

    public interface EmptyEntranceDialogListener {
        void onDialogDismissed();
    }

    /**
     * Stored by setListener. It must be set before the dialog can be dismissed, because onDismiss
     * calls it without a null check.
     */
    private EmptyEntranceDialogListener listener;

    public void setListener(EmptyEntranceDialogListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_empty_entrance, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setButtonAction(view, R.id.dialog_positive_button, null);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the base class has handled the dismissal, so the listener hears about it only
        // once the dialog is closing.
        listener.onDialogDismissed();
    }
}
