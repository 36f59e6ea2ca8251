package ru.zenrenix.taxophone.fragments.dialogs.base;

import androidx.fragment.app.DialogFragment;

/**
 * Common base of the app's dialogs.
 */
public class BaseDialogFragment extends DialogFragment {
}
