/*
 * Inflates the dialog_progress2 layout as the whole view of the dialog and adds no behaviour of
 * its own.
 */
package ru.zenrenix.taxophone.f.a;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialogFragment;

/**
 * A progress dialog: a spinner and "Please wait" while something loads.
 */
public class ProgressDialog2 extends BaseDialogFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // With attachToRoot false, the dialog framework attaches the view itself, so it is not
        // added to the container twice.
        return inflater.inflate(R.layout.dialog_progress2, container, false);
    }
}
