/*
 * One of the pre-order checks. The negative button and a cancel both lead to onDialogCancelled,
 * while the positive button leads to onNonStrictAddressesDeclined. The listener is stored by
 * setListener and is read only inside these callbacks.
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
 * One of the pre-order checks: some addresses were not found exactly. Going on with them reports
 * onNonStrictAddressesDeclined; going back to edit them, or cancelling the dialog, reports
 * onDialogCancelled.
 */
public class NonStrictAddressesDialog extends BaseDialogFragment {

    public interface NonStrictAddressesDialogListener {
        void onNonStrictAddressesDeclined();

        void onDialogCancelled();
    }

    /**
     * Must be set before any button press or cancel, because every path calls it without a null
     * check.
     */
    private NonStrictAddressesDialogListener listener;

    public void setListener(NonStrictAddressesDialogListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_non_strict_addresses, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The negative button and onCancel both call onDialogCancelled, so the listener cannot
        // tell which of the two closed the dialog.
        setButtonAction(view, R.id.dialog_negative_button, () -> listener.onDialogCancelled());
        setButtonAction(view, R.id.dialog_positive_button, () -> listener.onNonStrictAddressesDeclined());
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // onCancel runs when the dialog is cancelled, for example by the back key. Dismissal
        // follows it, but this class does not forward onDismiss, so the listener hears exactly one
        // onDialogCancelled.
        listener.onDialogCancelled();
    }
}
