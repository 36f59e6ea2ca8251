/*
 * Robolectric test of the app opened by an invitation link, along one path. With auth_required
 * off, InitialActivity is built with the link and must start MainActivity, which shows a dialog
 * asking to sign in whose neutral button leads to AuthActivity. The test signs up through
 * AuthService, pauses and resumes the main screen, and polls until OrderManager holds the
 * invitation's arrival. It then checks the server's taken record, the referral code, the draft's
 * three addresses and the route shown. Delivering the same link again must bring a new dialog
 * saying the invitation was used.
 */
package ru.zenrenix.taxophone.view.activities.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.auth.api.AuthService;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.OrdersListTest;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;
import standin.Config;

/**
 * The app opened from an invitation link: without sign-in the main screen asks to sign in; once signed in the
 * invitation is taken and brings its destination and a stop before it to the order, which the main screen shows; a
 * second time it is refused as used.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferralLinkTest {
    private static final String PHONE = "+79123456789";
    private static final String INVITER = "+79001112233";
    /**
     * The referral code read back later is this link's last path segment, TX2233.
     */
    private static final String LINK = "https://taxophone.example/invite/TX2233";

    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    /** A place that an invitation brings. */
    public static JsonObject place(String address, double lat, double lon) {
        // Public and static so ReferralStopTest builds its stop the same way; address, lat and lon
        // are the keys each place in an offer carries.
        JsonObject place = new JsonObject();
        place.addProperty("address", address);
        place.addProperty("lat", lat);
        place.addProperty("lon", lon);
        return place;
    }

    @Test
    public void theInvitationIsCheckedAndApplied() throws Exception {
        stand.server.config.settings(Config.GROUP).addProperty("auth_required", false);
        // The inviter's first client gets the name that the used-invitation message ends with.
        stand.server.clients.clientsOf(INVITER).get(0).addProperty("name", "Boris");
        JsonObject destination = place("Park Avenue, 10", 55.7601, 37.61);
        JsonObject offer = new JsonObject();
        offer.add("destination", destination);
        JsonObject stop = place("Station Square, 2", 55.7558, 37.6173);
        offer.add("stop", stop);
        // Offers are keyed by the inviter's phone; after use, taken maps the signed-up phone to
        // that same inviter.
        stand.server.referrals.offers.put(INVITER, offer);

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK));
        InitialActivity initial = Robolectric.buildActivity(InitialActivity.class, link).setup().get();
        Intent next = InitialActivityTest.nextStarted(initial);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // A null argument accepts any showing dialog; the one found is kept so the later wait can
        // skip it.
        AlertDialog needAuth = waitForDialog(null);
        assertEquals("Sign in to use the invitation.", messageOf(needAuth));
        needAuth.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AuthActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());

        AuthService service = new AuthService();
        service.verifyCodeRequest(PHONE, "");
        // Signing up goes through AuthService on the test thread instead of the auth screen; 0 is
        // the result expected for a sign-up with the server's code.
        assertEquals(0, (int) service.signUpRequest(PHONE, stand.server.accounts.codeFor(PHONE), null, null, false));
        // Pause and resume give the main screen a resume after sign-in; the invitation is expected
        // to be applied then, which the loop below waits for.
        main.pause().resume();
        // Up to 100 rounds of 50 ms, about five seconds; each round idles the main looper so
        // posted work runs, and the loop stops once an arrival is selected.
        for (int i = 0; i < 100 && OrderManager.getInstance().getSelectedArrival() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("the invitation is taken", INVITER, stand.server.referrals.taken.get(PHONE));
        // assertSame proves no later dialog appeared: the latest dialog is still the sign-in
        // request.
        assertSame("no warning", needAuth, ShadowDialog.getLatestDialog());
        assertNotNull("the invitation brings its destination", OrderManager.getInstance().getSelectedArrival());
        assertEquals("Park Avenue, 10", OrderManager.getInstance().getSelectedArrival().getTitle());
        assertEquals("TX2233", AuthManager.getInstance().getReferralCode());
        // its stop comes before the destination, and the order panel shows the route
        assertEquals(3, OrderManager.getInstance().getDraft().getAddressCount());
        assertEquals("Station Square, 2", OrderManager.getInstance().getDraft().getAddress(1).getTitle());
        assertEquals("Park Avenue, 10", OrderManager.getInstance().getDraft().getArrival().getTitle());
        String arrival = OrdersListTest.texts(main.get().findViewById(R.id.arrival_address_views));
        assertTrue(arrival, arrival.contains("Park Avenue, 10"));

        // Delivering the link again through newIntent, then pausing and resuming, replays the
        // invitation on the same screen for an account that has already used it.
        main.newIntent(link);
        main.pause().resume();
        AlertDialog used = waitForDialog(needAuth);
        assertEquals("You have already used the invitation of Boris.", messageOf(used));
    }

    private static AlertDialog waitForDialog(Dialog before) throws InterruptedException {
        // Polls for up to about five seconds; a dialog counts only if it differs from the one
        // given and is showing. It is then cast to AlertDialog, so a dialog of another type fails
        // with a cast error.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest != before && latest.isShowing()) {
                return (AlertDialog) latest;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no warning shows");
    }

    private static String messageOf(AlertDialog dialog) {
        // Reads the standard message view of the dialog, the one that AlertDialog's message text
        // fills.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
