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
 * Tells that the start data could not be loaded: retry (reloadData), close the screen
 * (closeScreen), or copy the taxi service's name to contact it (showMessage, which leaves the
 * dialog open).
 */
public class LoadErrorDialog extends BaseDialogFragment {

    public interface Listener {
        void showMessage();

        void closeScreen();

        void reloadData();
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_load_error, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.dialog_neutral_button).setOnClickListener(v -> listener.showMessage());
        setButtonAction(view, R.id.dialog_negative_button, () -> listener.closeScreen());
        setButtonAction(view, R.id.dialog_positive_button, () -> listener.reloadData());
    }
}
