/*
 * Maps two buttons onto the Listener. The negative button restarts the crew search and the
 * positive button resumes it. The dialog keeps no state and leaves starting or resuming the search
 * to the listener.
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
 * Asks how the crew search goes on when the order screen was opened without a mode: start the
 * search again (onRestartSearch) or continue it (onResumeCrewSearch).
 */
public class LaunchTypeDialog extends BaseDialogFragment {

    public interface Listener {
        void onRestartSearch();

        void onResumeCrewSearch();
    }

    /**
     * Must be set before either button is pressed, since the lambdas call it without a null check.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_launch_type, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The negative button restarts and the positive button resumes. Swapping the two ids would
        // swap the meaning of the buttons.
        setButtonAction(view, R.id.dialog_negative_button, () -> listener.onRestartSearch());
        setButtonAction(view, R.id.dialog_positive_button, () -> listener.onResumeCrewSearch());
    }
}
