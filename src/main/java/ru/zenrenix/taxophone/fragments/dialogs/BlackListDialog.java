/*
 * Notice for a blocked client with two outcomes, both forwarded to the Listener. The negative
 * button calls closeActivity and the positive button calls openUrlFromConfig, so the host decides
 * what each one does.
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
 * Tells a blocked client that the account is blocked. "Details" opens the taxi service's info
 * page, "Close" closes the screen.
 */
public class BlackListDialog extends BaseDialogFragment {

    public interface Listener {
        void openUrlFromConfig();

        void closeActivity();
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_black_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both lambdas read listener at tap time, so setListener must be called before either
        // button is pressed; a null listener throws NullPointerException on the tap.
        setButtonAction(view, R.id.dialog_negative_button, () -> listener.closeActivity());
        setButtonAction(view, R.id.dialog_positive_button, () -> listener.openUrlFromConfig());
    }
}
