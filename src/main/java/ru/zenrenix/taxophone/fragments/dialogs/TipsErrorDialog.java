/*
 * Maps two buttons onto the Listener. The negative button calls onCancel and the positive button
 * calls onRetry. The dialog keeps no state and leaves retrying or giving up on the tip payment to
 * the listener.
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
 * Tells that the tip payment failed: retry (onRetry) or give up (onCancel).
 */
public class TipsErrorDialog extends BaseDialogFragment {

    public interface Listener {
        void onRetry();

        void onCancel();
    }

    /**
     * Must be set before either button is pressed, since both lambdas call it without a null
     * check.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_tips_error, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This calls Listener.onCancel(), which is unrelated to
        // DialogFragment.onCancel(DialogInterface). A back-key cancel does not reach the listener.
        setButtonAction(view, R.id.dialog_negative_button, () -> listener.onCancel());
        setButtonAction(view, R.id.dialog_positive_button, () -> listener.onRetry());
    }
}
