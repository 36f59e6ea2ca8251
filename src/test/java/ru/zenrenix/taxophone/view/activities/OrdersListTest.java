package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.auth.api.AuthService;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;
import standin.StandInServer;

/** A client with two current orders starts the app: the orders list shows both with their costs, and a tap opens the order tapped. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrdersListTest {
    static final String PHONE = "+79123456780";

    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    /** Signs the client in as the app does after the SMS code; gives the session token. */
    static String signIn(StandInServer server) throws Exception {
        AuthService service = new AuthService();
        service.verifyCodeRequest(PHONE, "");
        assertEquals(0, (int) service.signUpRequest(PHONE, server.accounts.codeFor(PHONE), null, null, false));
        AuthManager.getInstance().markNewsShown();
        return AuthManager.getInstance().getSavedUserId();
    }

    /** Orders a car from the first address to the second through the server's API (as another device would). */
    static long createOrder(String token, String from, double fromLat, double fromLon, String to, double toLat,
                            double toLon) throws Exception {
        String addresses = "[{\"address\":\"" + from + "\",\"lat\":" + fromLat + ",\"lon\":" + fromLon + "},"
                + "{\"address\":\"" + to + "\",\"lat\":" + toLat + ",\"lon\":" + toLon + "}]";
        return ZenreNixApi.getInstance().requestData("create_order", "auth_token", token, "addresses", addresses,
                "crew_type_id", 1).get("orderId").getAsLong();
    }

    public static String texts(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + " " : "";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    @Test
    public void showsBothOrdersAndOpensTheOneTapped() throws Exception {
        // the client has been on the main screen (the service's tariffs are known), then has two orders
        OrderCreationTest.openTheMainScreenSignedIn(stand.server);
        String token = AuthManager.getInstance().getSavedUserId();
        long first = createOrder(token, "Main Street, 5", 55.7512, 37.6212, "Park Avenue, 10", 55.7601, 37.6100);
        long second = createOrder(token, "Lenina, 1", 55.7400, 37.6000, "Gorkogo, 2", 55.7450, 37.6050);
        // a crew takes the first order: its row shows the car and how soon it comes
        stand.server.orders.assignCrew(first);

        Intent next = InitialActivityTest.startTheApp();
        assertEquals(OrdersActivity.class.getName(), next.getComponent().getClassName());
        OrdersActivity list = Robolectric.buildActivity(OrdersActivity.class, next).setup().get();
        RecyclerView recycler = list.findViewById(R.id.orders_recycler);
        OrderCreationTest.waitFor("both orders", () -> recycler.getChildCount() == 2);
        OrderCreationTest.settle();
        InitialActivityTest.screenshot(list, "orders_list");

        String rows = texts(recycler.getChildAt(0)) + "|" + texts(recycler.getChildAt(1));
        assertTrue(rows, rows.contains("Main Street, 5") && rows.contains("Park Avenue, 10"));
        assertTrue(rows, rows.contains("Lenina, 1") && rows.contains("Gorkogo, 2"));
        assertTrue(rows, rows.contains("Ivan") && rows.contains("101"));
        // each row shows the cost the server holds for its order
        for (long id : new long[] {first, second}) {
            String cost = String.format(java.util.Locale.US, "~%.2f", stand.server.orders.orders.get(id).cost);
            assertTrue(cost + " in " + rows, rows.contains(cost));
        }

        int row = texts(recycler.getChildAt(0)).contains("Lenina, 1") ? 0 : 1;
        recycler.getChildAt(row).findViewById(R.id.item_orders_view).performClick();
        Intent opened = InitialActivityTest.nextStarted(list);
        assertNotNull("the tap opens the order", opened);
        assertEquals(SelectCrewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(second, OrderManager.getInstance().getLastOrderId());
        assertTrue(first != second);
    }
}
