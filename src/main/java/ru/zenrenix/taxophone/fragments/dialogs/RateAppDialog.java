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
 * Asks the client to rate the app in the store: now, not now, or never again.
 */
public class RateAppDialog extends BaseDialogFragment {

    public interface Listener {
        void onRateNow();

        void onNotNow();

        void onDoNotAskAgain();
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_rate_app, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A dialog brought back after the phone turns has no listener set: it reports to its host.
        if (listener == null && getActivity() instanceof Listener) {
            listener = (Listener) getActivity();
        }
        setButtonAction(view, R.id.dialog_neutral_button, () -> listener.onDoNotAskAgain());
        setButtonAction(view, R.id.dialog_negative_button, () -> listener.onNotNow());
        setButtonAction(view, R.id.dialog_positive_button, () -> listener.onRateNow());
    }
}
