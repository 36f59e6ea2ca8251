package ru.zenrenix.taxophone.view.activities.base;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.config.AppConfig;
import ru.zenrenix.taxophone.core.config.referral.ReferralData;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;

public class ReferralLinkActivity extends AppCompatActivity
{
    private void onAuthDialogClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
        AuthActivity.start(this);
    }

    /**
     * A pending destination or stop is applied and cleared only when it has coordinates. Otherwise
     * it stays pending. The destination sets both the destination stop and the arrival, and the
     * stop goes to index 1. Referral crew types are always applied.
     */
    protected void processPendingReferral() {
        ReferralData referralData = AppConfig.getInstance().getReferralData();

        AddressBeforeCreating address = referralData.getPendingDestination();
        if ((address != null) && (address.hasCoordinates())) {
            OrderManager.getInstance().setDestinationStop(address);
            OrderManager.getInstance().setArrival(address);
            referralData.setPendingDestination(null);
        }

        address = referralData.getPendingStop();
        if ((address != null) && (address.hasCoordinates())) {
            OrderManager.getInstance().setStopAt(1, address);
            referralData.setPendingStop(null);
        }

        CrewTypeManager.getInstance().setReferralCrewTypes(referralData.getReferralCrewId());
    }

    protected void showReferralWarning(String text) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(android.R.string.dialog_alert_title);
        alert.setMessage(text);
        alert.setPositiveButton(R.string.app_ok, (dialog, which) -> dialog.dismiss());

        // The auth button is tied to an exact match with the need-auth text, so a different
        // warning text gets no button.
        if (text.equals(getString(R.string.activity_referral_link_warning_need_auth)))
            alert.setNeutralButton(R.string.activity_referral_link_warning_need_auth_btn, (dialog, which) -> onAuthDialogClicked(dialog, which));

        alert.create().show();
    }

    /**
     * True means the flow may continue. REF_NOT_OPENED_FROM_LINK stops it without a warning, and
     * unknown statuses count as REF_OKAY.
     */
    protected boolean checkReferralStatus() {
        String message;
        switch (AppConfig.getInstance().getReferralStatus()) {
            case "REF_OKAY":
                return true;
            case "REF_NOT_OPENED_FROM_LINK":
                return false;
            case "REF_WRONG_VTM":
                message = AppConfig.getInstance().getWrongVtmMessage(this);
                break;
            case "REF_NOT_AUTH":
                message = getString(R.string.activity_referral_link_warning_need_auth);
                break;
            case "REF_ALREADY_USED":
                message = getString(R.string.activity_referral_link_warning_already_used, AppConfig.getInstance().getReferrerName());
                break;
            default:
                return true;
        }

        showReferralWarning(message);
        return false;
    }
}
