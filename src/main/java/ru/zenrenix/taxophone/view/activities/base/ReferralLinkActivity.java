/*
 * The link is taken in onCreate and onNewIntent and applied in onResume. Its state lives in
 * AppConfig's ReferralData, so it outlives this activity and is shared with other screens. Only
 * one server request runs at a time; its Disposable is kept and disposed in onDestroy. When the
 * answer arrives, the status and referrer details are stored, a REF_OKAY answer also stores a
 * pending destination, stop and crew type, and checkReferralStatus then chooses between a warning
 * and processPendingReferral.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.config.AppConfig;
import ru.zenrenix.taxophone.core.config.referral.ReferralData;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;

/**
 * The root of the app's activities. A screen opened with a link (ACTION_VIEW, http or https) keeps
 * the link as a referral link; the screen where orders are made (isReferralTarget) hands it to the
 * server (apply_referral_link) when it comes to the front, warns when the link cannot be used, and
 * else applies what the link brings to the order.
 */
public class ReferralLinkActivity extends AppCompatActivity
{
    /**
     * Non-null once a request has started; a live, undisposed value blocks a second request.
     */
    private Disposable referralRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent is read here, and later intents are read in onNewIntent, so a link
        // that reaches an existing instance is kept too.
        keepReferralLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        keepReferralLink(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume of the target screen; applyReferralLink returns early when there is
        // no link.
        if (isReferralTarget()) {
            applyReferralLink();
        }
    }

    @Override
    protected void onDestroy() {
        if (referralRequest != null) {
            referralRequest.dispose();
        }
        super.onDestroy();
    }

    /** The screen where a referral link is checked and applied. */
    protected boolean isReferralTarget() {
        return false;
    }

    private void keepReferralLink(Intent intent) {
        // Intents that are not ACTION_VIEW, or that carry no data, give null. Non-web schemes
        // leave the stored link as it was, and a new web link replaces the old one.
        Uri link = intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) ? intent.getData() : null;
        if (link != null && ("http".equals(link.getScheme()) || "https".equals(link.getScheme()))) {
            AppConfig.getInstance().getReferralData().setLink(link.toString());
        }
    }

    /**
     * The server answers how it took the link: REF_NOT_AUTH keeps the link for after the sign-in;
     * any other answer uses it up. A link the server does not know is dropped without a word.
     */
    private void applyReferralLink() {
        ReferralData referralData = AppConfig.getInstance().getReferralData();
        String link = referralData.getLink();
        // Returns without a stored link, and also while a request is still running, so repeated
        // resumes do not send duplicates.
        if (link == null || (referralRequest != null && !referralRequest.isDisposed())) {
            return;
        }
        // The blocking server call runs on the io scheduler and the answer is handled on the main
        // thread. link is captured so the answer can be matched against the stored value.
        referralRequest = Single.fromCallable(() -> ZenreNixApi.getInstance().requestData("apply_referral_link",
                "auth_token", AuthManager.getInstance().getSavedUserId(),
                "group_id", VtmGroupProvider.getInstance().getCurrentGroupId(),
                "link", link))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> onReferralLinkTaken(link, data), error -> {
                    // The link is cleared only if it is still the one sent, so a newer link that
                    // arrived meanwhile survives the error.
                    AppLogger.getInstance().logCaughtError(error);
                    if (link.equals(referralData.getLink())) {
                        referralData.setLink(null);
                    }
                });
    }

    private void onReferralLinkTaken(String link, JsonObject data) {
        ReferralData referralData = AppConfig.getInstance().getReferralData();
        String status = text(data, "status");
        // Comparing against the stored value keeps a newer link from being cleared by an older
        // answer.
        if (!"REF_NOT_AUTH".equals(status) && link.equals(referralData.getLink())) {
            referralData.setLink(null);
        }
        // Stored for every status, so checkReferralStatus can read it; fields missing from the
        // answer are stored as null.
        AppConfig.getInstance().setReferralResult(status, text(data, "referrer_name"), text(data, "referral_code"),
                text(data, "group_name"));
        if ("REF_OKAY".equals(status)) {
            Gson gson = new Gson();
            // Each of the three parts is optional and is read only when present; the crew type is
            // read as an int.
            if (data.has("destination")) {
                referralData.setPendingDestination(gson.fromJson(data.get("destination"), AddressBeforeCreating.class));
            }
            if (data.has("stop")) {
                referralData.setPendingStop(gson.fromJson(data.get("stop"), AddressBeforeCreating.class));
            }
            if (data.has("crew_type_id")) {
                referralData.setReferralCrewId(data.get("crew_type_id").getAsInt());
            }
        }
        // No warning or order change is made while the activity is finishing.
        if (!isFinishing() && checkReferralStatus()) {
            processPendingReferral();
        }
    }

    /**
     * Gives null for an absent field or a JSON null, and otherwise the field read as a string.
     */
    private static String text(JsonObject data, String name) {
        return data.has(name) && !data.get(name).isJsonNull() ? data.get(name).getAsString() : null;
    }

    private void onAuthDialogClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
        AuthActivity.start(this);
    }

    /**
     * Only pending addresses with coordinates are applied and then cleared; those without
     * coordinates stay pending. The destination sets both the destination stop and the arrival,
     * and the stop goes to index 1.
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

        // Called on every pass, whether or not a crew type id came with the link.
        CrewTypeManager.getInstance().setReferralCrewTypes(referralData.getReferralCrewId());
    }

    protected void showReferralWarning(String text) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(android.R.string.dialog_alert_title);
        alert.setMessage(text);
        alert.setPositiveButton(R.string.app_ok, (dialog, which) -> dialog.dismiss());

        // The sign-in button is added only when the message equals the need-auth text, so the
        // choice rests on string equality.
        if (text.equals(getString(R.string.activity_referral_link_warning_need_auth)))
            alert.setNeutralButton(R.string.activity_referral_link_warning_need_auth_btn, (dialog, which) -> onAuthDialogClicked(dialog, which));

        alert.create().show();
    }

    /**
     * Returns true for REF_OKAY and for any status not listed, which lets processPendingReferral
     * run. REF_NOT_OPENED_FROM_LINK gives false with no message, and the other three listed
     * statuses show a warning and give false.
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
