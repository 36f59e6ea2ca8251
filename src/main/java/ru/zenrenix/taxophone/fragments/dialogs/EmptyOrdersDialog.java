/*
 * A one-button notice with no listener and no state. onCreateView inflates its fixed layout, and
 * onViewCreated hands the positive button to the base class, so a caller only needs to show it.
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
 * Tells that the special transport request that was opened has no orders.
 */
public class EmptyOrdersDialog extends BaseDialogFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_empty_orders, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Passes null as the action, so pressing the button reports nothing back to the screen
        // that showed the dialog.
        setButtonAction(view, R.id.dialog_positive_button, null);
    }
}
