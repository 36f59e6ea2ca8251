/*
 * Confirmation before one route stop is removed. The stop's index travels in the fragment
 * arguments and comes back unchanged through Listener.onAddressDeleted when the positive button is
 * tapped. The negative button passes no action of its own.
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
 * Asks before a stop of the route is deleted. The index of the stop comes in the arguments
 * ("ARRIVAL_ADDRESS_DELETE_INDEX") and goes back with onAddressDeleted.
 */
public class DeleteConfirmationDialog extends BaseDialogFragment {

    public interface Listener {
        void onAddressDeleted(int deletedIndex);
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_delete_confirmation, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // requireArguments throws IllegalStateException when the fragment has no arguments. A
        // Bundle without this key yields 0, the first stop. The index is read once here and
        // captured by the lambda, so later argument changes are not seen.
        int index = requireArguments().getInt("ARRIVAL_ADDRESS_DELETE_INDEX");
        setButtonAction(view, R.id.dialog_negative_button, null);
        setButtonAction(view, R.id.dialog_positive_button, () -> listener.onAddressDeleted(index));
    }
}
