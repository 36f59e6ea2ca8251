package ru.zenrenix.taxophone.fragments.dialogs;

import android.content.DialogInterface;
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
 * Asks before the order is cancelled, showing the cancellation terms (such as the penalty) from
 * the config. Confirming reports onConfirm and runs the state-change action; leaving the dialog
 * any other way reports onDismiss.
 */
public class CrewDialog extends BaseDialogFragment {

    public interface Listener {
        void onConfirm();

        void onDismiss();
    }

    private Listener listener;
    private String cancellationInfo;
    private Runnable onStateChanged;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setCancellationInfo(String cancellationInfo) {
        this.cancellationInfo = cancellationInfo;
    }

    public void setOnStateChanged(Runnable onStateChanged) {
        this.onStateChanged = onStateChanged;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_crew, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView messageView = view.findViewById(R.id.dialog_message);
        messageView.setText(cancellationInfo);
        setButtonAction(view, R.id.dialog_negative_button, this::reportDismiss);
        setButtonAction(view, R.id.dialog_positive_button, this::reportConfirm);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        reportDismiss();
    }

    // Either callback may be missing: the dialog is used with a listener, with a state-change
    // action, or with both.
    private void reportConfirm() {
        if (listener != null) {
            listener.onConfirm();
        }
        if (onStateChanged != null) {
            onStateChanged.run();
        }
    }

    private void reportDismiss() {
        if (listener != null) {
            listener.onDismiss();
        }
    }
}
