/*
 * One of the pre-order checks. Its only button reports onDialogClosed to the listener, and the
 * dialog holds no other state. A cancel by the back key is not forwarded.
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
 * One of the pre-order checks: some addresses of the order are not correct. OK reports
 * onDialogClosed.
 */
public class StrictAddressesDialog extends BaseDialogFragment {

    public interface StrictAddressesDialogListener {
        void onDialogClosed();
    }

    /**
     * Must be set before OK is pressed, because the button lambda calls it without a null check.
     */
    private StrictAddressesDialogListener listener;

    public void setListener(StrictAddressesDialogListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_strict_addresses, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The lambda reads the field at click time, so a listener set after the view is created is
        // still used.
        setButtonAction(view, R.id.dialog_positive_button, () -> listener.onDialogClosed());
    }
}
