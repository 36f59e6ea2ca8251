/*
 * Routes the dialog's buttons: copy puts the presenter's operator phone on the clipboard, and
 * close dismisses the dialog.
 */
package ru.zenrenix.taxophone.ui.auth

import ru.zenrenix.taxophone.fragments.dialogs.DialogView
import ru.zenrenix.taxophone.utils.ClipboardHelper

class AuthDialogListener(
    private val dialog: DialogView,
    private val presenter: AuthPresenterImpl
) : DialogView.DialogViewListener {

    override fun onCopyClicked() {
        // Nothing is copied when the operator phone is null.
        presenter.taxiCompanyProvider.operatorPhone?.let {
            ClipboardHelper.copy(presenter.context, it)
        }
    }

    override fun onCloseClicked() {
        dialog.dismiss()
    }
}
