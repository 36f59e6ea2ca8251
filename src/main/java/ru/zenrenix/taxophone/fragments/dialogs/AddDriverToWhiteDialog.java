/*
 * Confirmation dialog for adding a driver to the favourite drivers. It inflates its own layout,
 * passes no action for the negative button and, on the positive button, runs the Runnable set
 * through setOnAddListener.
 */
package ru.zenrenix.taxophone.fragments.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialogFragment;

/**
 * Asks before the driver of the finished order is put on the client's favourite drivers. Adding runs
 * the add listener.
 */
public class AddDriverToWhiteDialog extends BaseDialogFragment {

    private Runnable onAddListener;

    public void setOnAddListener(Runnable onAddListener) {
        this.onAddListener = onAddListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_add_driver_to_white, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setButtonAction(view, R.id.dialog_negative_button, null);
        // onAddListener is read at tap time, not at view creation, so the setter may be called
        // after showing but must precede the first tap; a null field throws NullPointerException
        // there.
        setButtonAction(view, R.id.dialog_positive_button, () -> onAddListener.run());
    }
}
