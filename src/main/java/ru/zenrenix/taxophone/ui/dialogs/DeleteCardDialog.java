/*
 * Shows the delete-card layout and wires its two buttons through setButtonAction. The negative
 * button gets no action, and the positive one reports onCardDeleteConfirmed to the listener if one
 * has been set.
 */
package ru.zenrenix.taxophone.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialogFragment;

/**
 * Asks before a bank card is deleted. Deleting reports onCardDeleteConfirmed.
 */
public class DeleteCardDialog extends BaseDialogFragment {

    public interface Listener {
        void onCardDeleteConfirmed();
    }

    /**
     * Held only in this field and not in saved state, so if the fragment is recreated it stays
     * null until setListener is called again.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_delete_card, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setButtonAction(view, R.id.dialog_negative_button, null);
        setButtonAction(view, R.id.dialog_positive_button, () -> {
            // With no listener set, confirming reports nothing.
            if (listener != null) {
                listener.onCardDeleteConfirmed();
            }
        });
    }
}
