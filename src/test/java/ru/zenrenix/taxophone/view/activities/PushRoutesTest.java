/*
 * Checks how notification taps are routed while the app runs. tap builds the intent a posted
 * push's notification fires, runs PushActivity with it, and gives back the next intent that
 * activity starts. The main test enables bundles for the group and the client, signs in, and then
 * checks three routes in order. A bundle push opens that bundle's status screen, an order push
 * opens the order's crew screen, and after a second bundle is assigned a bundle push opens the
 * orders list. Every step shares one server state, so the order matters: the last push reuses the
 * first bundle's id yet routes to the list.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.settle;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.waitFor;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.taxophone.view.activities.load.PushEntryTest.tapTheNotificationOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;
import ru.zenrenix.taxophone.view.activities.load.PushActivity;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportCrewInfoView;
import standin.Bundles;

/** Pushes for a bundle and for an order come while the app runs; the tap on each opens what it names. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PushRoutesTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    /** Posts the push as the app does and runs the PushActivity its tap opens; gives the screen it routes to. */
    private static Intent tap(Map<String, String> push) throws InterruptedException {
        // Grants location and storage permissions in the shadow application before PushActivity
        // starts, so the route checked is the one taken with those permissions granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // tapTheNotificationOf posts the push data and gives the intent its notification would
        // fire on a tap.
        Intent tap = tapTheNotificationOf(RuntimeEnvironment.getApplication(), push);
        PushActivity activity = Robolectric.buildActivity(PushActivity.class, tap).setup().get();
        // nextStarted gives the intent PushActivity started; null would mean the push led nowhere,
        // which the assertion rejects.
        Intent next = InitialActivityTest.nextStarted(activity);
        assertNotNull("the push routes", next);
        return next;
    }

    @Test
    public void aBundlePushAndAnOrderPushOpenWhatTheyName() throws Exception {
        // Bundles are switched on both for the group and in the client's record before sign-in, so
        // the app loads them at start.
        stand.server.bundles.enableFor(standin.Config.GROUP);
        // the client has had bundles of special transport before
        stand.server.clients.clientsOf("+79123456789").get(0).addProperty("bundles", true);
        OrderCreationTest.openTheMainScreenSignedIn(stand.server);
        String token = AuthManager.getInstance().getSavedUserId();
        // The bundle's id comes back here and is reused by the last push below.
        long bundle = aBundlePushOpensItsStatus(token);
        anOrderPushOpensThatOrder(token);

        // with a second bundle, a bundle push opens the list of orders and bundles
        stand.server.bundles.assignBundle(token, 1, LocalDateTime.now().plusDays(1), 2, "Park Avenue, 10", 55.76, 37.61);
        // Unlike the first bundle push, this one carries no order_id; with two bundles assigned,
        // the tap leads to the list rather than to one bundle's status.
        Map<String, String> push = new HashMap<>();
        push.put("type", "bundle");
        push.put("bundle_id", String.valueOf(bundle));
        assertEquals(OrdersActivity.class.getName(), tap(push).getComponent().getClassName());
    }

    private void anOrderPushOpensThatOrder(String token) throws Exception {
        // the dispatcher takes an order for the client by phone, and a crew takes it
        long id = OrdersListTest.createOrder(token, "Lenina, 1", 55.7400, 37.6000, "Gorkogo, 2", 55.7450, 37.6050);
        // Giving the order a crew on the server is what lets the opened screen show that crew's
        // details.
        stand.server.orders.assignCrew(id);

        Map<String, String> push = new HashMap<>();
        push.put("type", "order");
        push.put("order_id", String.valueOf(id));
        // The state names the same stage the server now holds for the order.
        push.put("state", "crew_assigned");
        Intent next = tap(push);
        assertEquals(SelectCrewActivity.class.getName(), next.getComponent().getClassName());
        // The tap also makes this order the one OrderManager works with, so the screen opens on
        // the pushed order and not on another.
        assertEquals(id, OrderManager.getInstance().getLastOrderId());
        SelectCrewActivity screen = Robolectric.buildActivity(SelectCrewActivity.class, next).setup().get();
        View root = screen.getWindow().getDecorView();
        // Polls the decor view's shown text until the crew's expected text appears, since the
        // screen fetches the order after it starts.
        waitFor("the order's crew", () -> ActiveOrderTest.shownText(root).contains("A123BC"));
    }

    private long aBundlePushOpensItsStatus(String token) throws Exception {
        // the dispatcher assigns the client a bundle and sends a crane
        Bundles.Bundle bundle = stand.server.bundles.assignBundle(token, 1, LocalDateTime.now().plusHours(1), 4,
                "Main Street, 5", 55.75, 37.62);
        // addOrder creates an order inside the bundle and gives its id, which both the state
        // change and the push refer to.
        long order = stand.server.bundles.addOrder(bundle.id);
        stand.server.bundles.setOrderState(order, "crew_assigned");

        Map<String, String> push = new HashMap<>();
        push.put("type", "bundle");
        push.put("bundle_id", String.valueOf(bundle.id));
        push.put("order_id", String.valueOf(order));
        Intent next = tap(push);
        assertEquals(BundlesStatusActivity.class.getName(), next.getComponent().getClassName());
        // Besides routing, the tap stores the pushed bundle as the current one in AppSettings.
        assertEquals(bundle.id, AppSettings.getInstance().getCurrentBundle().getId());
        BundlesStatusActivity status = Robolectric.buildActivity(BundlesStatusActivity.class, next).setup().get();
        // Runs ten settle rounds instead of polling, so the crews view is looked up only once and
        // must be present by then.
        for (int i = 0; i < 10; i++) settle();
        SpecialTransportCrewInfoView crews = OrderCreationTest.find(status.findViewById(R.id.top_container),
                SpecialTransportCrewInfoView.class);
        assertNotNull("the bundle's crews show", crews);
        // The pager holds one page per order of the bundle; exactly one order was added, so the
        // count is 1.
        assertEquals("the bundle's one order shows", 1, ((ViewPager) crews.findViewById(R.id.pager)).getAdapter().getCount());
        assertTrue(ActiveOrderTest.shownText(crews).contains("A123BC"));
        return bundle.id;
    }
}
