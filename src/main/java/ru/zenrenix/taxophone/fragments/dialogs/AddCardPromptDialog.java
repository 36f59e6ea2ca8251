/*
 * Inflates the add-card prompt and, once its view exists, binds the negative and positive buttons
 * to the two Listener callbacks through BaseDialogFragment's setButtonAction.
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
 * Offers to add a bank card. Declining reports onDismissed; accepting reports onAccepted, and the
 * host then opens the card adding screen.
 */
public class AddCardPromptDialog extends BaseDialogFragment {

    public interface Listener {
        void onDismissed();

        void onAccepted();
    }

    /**
     * This is held only in this instance and is not saved, so a dialog re-created by the system
     * starts without one until the host calls setListener again.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_add_card_prompt, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The lambdas read the listener field when a button is pressed, so a listener set after
        // onViewCreated is still the one that is called.
        setButtonAction(view, R.id.dialog_negative_button, () -> listener.onDismissed());
        setButtonAction(view, R.id.dialog_positive_button, () -> listener.onAccepted());
    }
}
