package ru.zenrenix.taxophone.fragments.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialogFragment;

/**
 * Tells that the order was cancelled, with the service's message when there is one. OK runs the
 * close listener and, when the host activity is a CancelOrderDialogListener, reports onCancelled to
 * it.
 */
public class CancelOrderDialog extends BaseDialogFragment {

    public interface CancelOrderDialogListener {
        void onCancelled();
    }

    private String message;
    private Runnable onCloseListener;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setOnCloseListener(Runnable onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_cancel_order, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a message from the service the layout's default text stays.
        if (message != null) {
            TextView messageView = view.findViewById(R.id.dialog_message);
            messageView.setText(message);
        }
        setButtonAction(view, R.id.dialog_positive_button, this::onClosed);
    }

    private void onClosed() {
        if (onCloseListener != null) {
            onCloseListener.run();
        }
        if (getActivity() instanceof CancelOrderDialogListener) {
            ((CancelOrderDialogListener) getActivity()).onCancelled();
        }
    }
}
