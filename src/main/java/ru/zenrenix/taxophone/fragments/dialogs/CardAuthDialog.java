package ru.zenrenix.taxophone.fragments.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialogFragment;

/**
 * Confirms a bank card by the amount held on it: the client enters the amount, and the host sends
 * it (onAuthAmountEntered).
 */
public class CardAuthDialog extends BaseDialogFragment {

    public interface Listener {
        void onAuthAmountEntered(String amount);
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_card_auth, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A dialog brought back after the phone turns has no listener set: it reports to its host.
        if (listener == null && getActivity() instanceof Listener) {
            listener = (Listener) getActivity();
        }
        EditText amountInput = view.findViewById(R.id.dialog_input);
        setButtonAction(view, R.id.dialog_positive_button,
                () -> listener.onAuthAmountEntered(amountInput.getText().toString()));
    }
}
