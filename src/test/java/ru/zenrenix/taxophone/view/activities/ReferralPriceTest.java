package ru.zenrenix.taxophone.view.activities;

import android.content.Intent;
import android.net.Uri;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.view.activities.base.ReferralLinkTest;

/** A referral link that changes a typed route: the tariff tiles and the Order button show the new route's price. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReferralPriceTest {
    private static final String INVITER = "+79001112233";

    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void theNewRoutesPriceShows() throws Exception {
        MainActivity main = OrderCreationTest.openTheMainScreenSignedIn(stand.server);
        OrderCreationTest.pickAddress(main, R.id.departure_address_view, "Main Street 5");
        OrderCreationTest.pickAddress(main, R.id.arrival_address_views, "Park Avenue 10");
        OrderCreationTest.waitFor("the price", () -> OrderCreationTest.footerText(main).contains("117.00"));

        // the invitation's destination replaces Park Avenue; the server takes half a second to price the new route
        JsonObject destination = ReferralLinkTest.place("Station Square, 2", 55.758, 37.625);
        JsonObject offer = new JsonObject();
        offer.add("destination", destination);
        stand.server.clients.clientsOf(INVITER); // the inviter is a client
        stand.server.referrals.offers.put(INVITER, offer);
        stand.server.orders.costDelay = 500;
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://taxophone.example/invite/TX2233"));
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, link);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        // the stand-in prices Main Street 5 to Station Square 2 at 109
        OrderCreationTest.waitFor("the new price", () -> OrderCreationTest.footerText(main).contains("109.00")
                && OrdersListTest.texts(main.findViewById(R.id.crew_types_view_container)).contains("~109.00"));
    }
}
