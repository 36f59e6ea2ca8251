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
 * The help dialog: offers to copy the operator's phone number. The buttons only report to the
 * listener, which decides whether the dialog closes (copying leaves it open).
 */
public class DialogView extends BaseDialogFragment {

    public interface DialogViewListener {
        void onCopyClicked();

        void onCloseClicked();
    }

    private DialogViewListener listener;

    public void setListener(DialogViewListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.dialog_negative_button).setOnClickListener(v -> listener.onCloseClicked());
        view.findViewById(R.id.dialog_positive_button).setOnClickListener(v -> listener.onCopyClicked());
    }
}
