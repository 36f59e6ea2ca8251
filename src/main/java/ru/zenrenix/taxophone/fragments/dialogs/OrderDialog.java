package ru.zenrenix.taxophone.fragments.dialogs;

import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialogFragment;

/**
 * An order dialog. The order screen keeps a field of this type but never creates or shows one.
 */
public class OrderDialog extends BaseDialogFragment {
}
