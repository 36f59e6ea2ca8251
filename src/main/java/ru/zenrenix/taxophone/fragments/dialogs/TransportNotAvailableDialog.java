/*
 * Shows the dialog_transport_not_available layout. Its positive button closes the dialog through
 * the base class's setButtonAction and then calls onBundleUpdated on the listener. The listener
 * must be set with setListener before the button is clicked. The base class closes any dialog the
 * system restores, because a restored dialog no longer has its listener.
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
 * Tells that special transport cannot be ordered. OK reports onBundleUpdated, and the host loads
 * the requests again and leaves the screen.
 */
public class TransportNotAvailableDialog extends BaseDialogFragment {

    public interface TransportNotAvailableListener {
        void onBundleUpdated();
    }

    private TransportNotAvailableListener listener;

    public void setListener(TransportNotAvailableListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_transport_not_available, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The lambda reads the listener field at click time, so a listener set after the dialog is
        // shown still receives the call.
        setButtonAction(view, R.id.dialog_positive_button, () -> listener.onBundleUpdated());
    }
}
