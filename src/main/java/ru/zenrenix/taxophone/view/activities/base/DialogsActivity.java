package ru.zenrenix.taxophone.view.activities.base;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.fragments.dialogs.InfoDialog;
import ru.zenrenix.taxophone.fragments.dialogs.LoadErrorDialog;
import ru.zenrenix.taxophone.fragments.dialogs.WarningDialog;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;

/**
 * The part of the base activity that shows the app's error and confirmation dialogs. A dialog's
 * answers go to the activity passed in, when it implements the dialog's listener. Views that need
 * an activity able to show dialogs (OrderControlView) cast their context to this class.
 */
public class DialogsActivity extends ReferralLinkActivity {

    private static final String CONNECTION_ERROR_DIALOG_TAG = "CONNECTION_ERROR_DIALOG_TAG";
    private static final String SERVICE_ERROR_DIALOG_TAG = "SERVICE_ERROR_DIALOG_TAG";
    private static final String LOAD_ERROR_DIALOG_TAG = "LOAD_ERROR_DIALOG_TAG";

    /**
     * A dialog is shown only while the state is not saved, and only once for its tag: the same
     * error reported twice (the connection stream and the load both fail) shows one dialog.
     */
    private boolean canShowDialog(String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        return !isFinishing() && !fragmentManager.isStateSaved() && fragmentManager.findFragmentByTag(tag) == null;
    }

    private void showDialog(DialogFragment dialog, String tag) {
        if (canShowDialog(tag)) {
            dialog.show(getSupportFragmentManager(), tag);
        }
    }

    /**
     * No connection to the server. The dialog offers to retry the start or to close the screen.
     */
    protected void showConnectionError(Activity activity) {
        InfoDialog dialog = new InfoDialog();
        if (activity instanceof InfoDialog.Listener) {
            dialog.setListener((InfoDialog.Listener) activity);
        }
        dialog.setCancelable(false);
        showDialog(dialog, CONNECTION_ERROR_DIALOG_TAG);
    }

    /**
     * The service does not serve this app (for example its version is no longer supported). The
     * dialog offers the update and, where the config allows, going on to the main screen.
     */
    protected void showServiceError(Activity activity) {
        WarningDialog dialog = new WarningDialog();
        if (activity instanceof WarningDialog.Listener) {
            dialog.setListener((WarningDialog.Listener) activity);
        }
        dialog.setCancelable(false);
        showDialog(dialog, SERVICE_ERROR_DIALOG_TAG);
    }

    /**
     * The data a screen needs could not be loaded. The dialog offers to reload, to contact the
     * company or to close the screen.
     */
    protected void showErrorDialog(Activity activity) {
        LoadErrorDialog dialog = new LoadErrorDialog();
        if (activity instanceof LoadErrorDialog.Listener) {
            dialog.setListener((LoadErrorDialog.Listener) activity);
        }
        dialog.setCancelable(false);
        showDialog(dialog, LOAD_ERROR_DIALOG_TAG);
    }

    /**
     * The saved session is no longer valid; OK leads to sign-in.
     */
    protected void showInvalidSessionError() {
        showSignInRequired(R.string.base_activity_invalid_session_error);
    }

    /**
     * The saved session has expired; OK leads to sign-in.
     */
    protected void showSessionExpiredError() {
        showSignInRequired(R.string.base_activity_session_expired_error);
    }

    private void showSignInRequired(int messageRes) {
        if (isFinishing()) {
            return;
        }

        new AlertDialog.Builder(this)
                .setMessage(messageRes)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    AuthActivity.start(this);
                    finish();
                })
                .create()
                .show();
    }

    /**
     * Asks before the app restarts (for example to switch to the group a push came from). OK runs
     * restart, cancel closes the screen.
     */
    protected void confirmRestart(Runnable restart) {
        if (isFinishing()) {
            return;
        }

        new AlertDialog.Builder(this)
                .setMessage(R.string.base_activity_restart_confirm)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    restart.run();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                })
                .create()
                .show();
    }
}
