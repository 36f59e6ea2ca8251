/*
 * Shows the dialog_warning layout and links its three buttons to the three listener callbacks:
 * neutral to proceedToMain, negative to openUrlAndFinish, positive to openMarketPage. Each click
 * first closes the dialog through the base class's setButtonAction and only then calls back, so
 * the host acts with the dialog already dismissed. The listener must be given by setListener
 * before any button is clicked.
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
 * Offers to update the app: from the store (openMarketPage), by the download link of the taxi
 * service (openUrlAndFinish), or later (proceedToMain).
 */
public class WarningDialog extends BaseDialogFragment {

    public interface Listener {
        void openMarketPage();

        void openUrlAndFinish();

        void proceedToMain();
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_warning, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each of these button ids must exist in dialog_warning, because setButtonAction looks the
        // button up with findViewById and sets its click listener on the result.
        setButtonAction(view, R.id.dialog_neutral_button, () -> listener.proceedToMain());
        setButtonAction(view, R.id.dialog_negative_button, () -> listener.openUrlAndFinish());
        setButtonAction(view, R.id.dialog_positive_button, () -> listener.openMarketPage());
    }
}
