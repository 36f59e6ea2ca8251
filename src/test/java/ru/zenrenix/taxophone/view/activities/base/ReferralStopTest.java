/*
 * Robolectric test of an invitation whose offer holds only a stop, opened by a client who has
 * already signed up and marked news shown. InitialActivity is built with the link, and the main
 * screen is built from the activity it starts. The test polls the arrival views' text until the
 * stop appears, then checks that the server recorded the invitation as taken by this phone.
 */
package ru.zenrenix.taxophone.view.activities.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.auth.api.AuthService;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.OrdersListTest;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;

/** An invitation that brings only a stop, opened before any address is typed: the stop stays in the route. */
@RunWith(RobolectricTestRunner.class)
public class ReferralStopTest {
    private static final String PHONE = "+79123456789";
    private static final String INVITER = "+79001112233";
    private static final String LINK = "https://taxophone.example/invite/TX2233";

    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void anInvitationWithOnlyAStopKeepsItInTheRoute() throws Exception {
        JsonObject stop = ReferralLinkTest.place("Station Square, 2", 55.7558, 37.6173);
        JsonObject offer = new JsonObject();
        offer.add("stop", stop);
        stand.server.clients.clientsOf(INVITER); // the inviter is a client
        stand.server.referrals.offers.put(INVITER, offer);
        AuthService service = new AuthService();
        service.verifyCodeRequest(PHONE, "");
        // Sign-up happens before any screen is built, so the link is opened by a client already
        // signed in, unlike in ReferralLinkTest.
        assertEquals(0, (int) service.signUpRequest(PHONE, stand.server.accounts.codeFor(PHONE), null, null, false));
        AuthManager.getInstance().markNewsShown();

        // a signed-in client opens the link before typing any address: the stop shows in the route
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK));
        InitialActivity initial = Robolectric.buildActivity(InitialActivity.class, link).setup().get();
        // MainActivity is built from the intent that InitialActivity started, so it gets whatever
        // InitialActivity passed on from the link.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, InitialActivityTest.nextStarted(initial)).setup().get();
        String arrival = "";
        // Up to 100 rounds of 50 ms; the arrival text is read after each idle, and the loop stops
        // as soon as the stop's title appears.
        for (int i = 0; i < 100 && !arrival.contains("Station Square, 2"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            arrival = OrdersListTest.texts(main.findViewById(R.id.arrival_address_views));
        }
        assertEquals("the invitation is taken", INVITER, stand.server.referrals.taken.get(PHONE));
        // The text read is the assert's message, so a failure shows what the arrival views held.
        assertTrue(arrival, arrival.contains("Station Square, 2"));
    }
}
