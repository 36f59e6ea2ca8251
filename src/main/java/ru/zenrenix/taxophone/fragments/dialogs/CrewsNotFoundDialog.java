/*
 * A two-button dialog on BaseDialogFragment: both buttons close it through setButtonAction, and
 * only the positive one then calls the listener that setListener gave it.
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
 * One of the pre-order checks: no free crews are near. Ordering anyway reports
 * onCrewsNotFoundConfirmed; cancel only closes the dialog.
 */
public class CrewsNotFoundDialog extends BaseDialogFragment {

    public interface CrewsNotFoundDialogListener {
        void onCrewsNotFoundConfirmed();
    }

    /**
     * Comes only from setListener; this dialog does not take its host activity as the listener.
     */
    private CrewsNotFoundDialogListener listener;

    public void setListener(CrewsNotFoundDialogListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_crews_not_found, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A null action makes setButtonAction only dismiss the dialog.
        setButtonAction(view, R.id.dialog_negative_button, null);
        // The listener is read at click time, after the dismiss, so setListener must have run
        // before the user taps.
        setButtonAction(view, R.id.dialog_positive_button, () -> listener.onCrewsNotFoundConfirmed());
    }
}
