/*
 * Confirmation before the special transport request is cancelled. The negative button gets no
 * action of its own. The positive button calls onBundlesRefresh, leaving the cancellation and
 * reloading to the host's implementation of the listener.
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
 * Asks before the special transport request is cancelled. Confirming reports onBundlesRefresh, and
 * the host cancels the request and loads its orders again.
 */
public class CancelBundleConfirmationDialog extends BaseDialogFragment {

    public interface CancelBundleConfirmationListener {
        void onBundlesRefresh();
    }

    private CancelBundleConfirmationListener listener;

    public void setListener(CancelBundleConfirmationListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_cancel_bundle_confirmation, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setButtonAction(view, R.id.dialog_negative_button, null);
        // Confirming reports onBundlesRefresh rather than a cancel-specific callback. listener is
        // read only at tap time, so it must be set before the positive button is pressed.
        setButtonAction(view, R.id.dialog_positive_button, () -> listener.onBundlesRefresh());
    }
}
