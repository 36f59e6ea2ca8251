/*
 * One of the pre-order checks. Its only button reports onOrderChecksCancelled to the listener,
 * which ends the check sequence. The dialog keeps no state of its own.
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
 * One of the pre-order checks: the departure is outside the area the taxi service works in. OK
 * reports onOrderChecksCancelled.
 */
public class NotInRadiusDialog extends BaseDialogFragment {

    public interface NotInRadiusDialogListener {
        void onOrderChecksCancelled();
    }

    /**
     * Must be set before OK is pressed, since the button lambda calls it without a null check.
     */
    private NotInRadiusDialogListener listener;

    public void setListener(NotInRadiusDialogListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_not_in_radius, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The lambda reads the field at click time. A cancel by the back key is not forwarded,
        // because only the button calls the listener.
        setButtonAction(view, R.id.dialog_positive_button, () -> listener.onOrderChecksCancelled());
    }
}
