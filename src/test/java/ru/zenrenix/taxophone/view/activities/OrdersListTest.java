package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.mapview.MapView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.auth.api.AuthService;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;
import ru.zenrenix.taxophone.view.view.map.maps.YandexMapView;
import standin.StandInServer;

/** A client with two current orders starts the app: the orders list shows both with their costs, and a tap opens the order tapped. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrdersListTest {
    static final String PHONE = "+79123456780";

    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    /** The opened order's working model (OrderManager) outlives the test: dropped as leaving the order's screen drops it. */
    @After
    public void dropTheOrder() {
        OrderManager.getInstance().destroyInstance();
    }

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

    /** An order from "<city>, Main Street 5", as another device sends it: My orders shows its street and house. */
    @Test
    public void aDepartureAfterTheCityNameShowsItsStreetAndHouse() throws Exception {
        OrderCreationTest.openTheMainScreenSignedIn(stand.server);
        String token = AuthManager.getInstance().getSavedUserId();
        createOrder(token, standin.Config.CITY + ", Main Street 5", 55.7545, 37.6212, "Park Avenue, 10", 55.7500, 37.6100);
        createOrder(token, "Lenina, 1", 55.7400, 37.6000, "Gorkogo, 2", 55.7450, 37.6050);
        OrdersActivity list = Robolectric.buildActivity(OrdersActivity.class, InitialActivityTest.startTheApp()).setup().get();
        RecyclerView recycler = list.findViewById(R.id.orders_recycler);
        OrderCreationTest.waitFor("both orders", () -> recycler.getChildCount() == 2);
        OrderCreationTest.settle();
        View row = recycler.getChildAt(texts(recycler.getChildAt(0)).contains("Lenina") ? 1 : 0);
        assertEquals("Main Street 5", ((TextView) row.findViewById(R.id.departure_title)).getText().toString());
        assertEquals(standin.Config.CITY, ((TextView) row.findViewById(R.id.departure_subtitle)).getText().toString());
    }

    /** The order's screen opens over the main screen, Back leaves it, and the main screen comes back. */
    static void backFromTheOrder(ActivityController<MainActivity> mainScreen, Intent opened) throws InterruptedException {
        mainScreen.pause().stop();
        ActivityController<SelectCrewActivity> order = Robolectric.buildActivity(SelectCrewActivity.class, opened).setup();
        OrderCreationTest.settle();
        order.get().onBackPressed();
        order.pause().stop().destroy();
        mainScreen.restart().resume();
        OrderCreationTest.settle();
    }

    /**
     * Two orders, each from the main screen and Back from its screen to the main screen, then My orders by the main
     * screen's button: gives the list's rows once both show.
     */
    static RecyclerView twoOrdersAndTheList(ActivityController<MainActivity> mainScreen) throws InterruptedException {
        MainActivity main = mainScreen.get();
        View footer = ((ViewGroup) main.findViewById(R.id.footer_button)).getChildAt(0);
        for (String to : new String[] {"Park Avenue 10", "Station Square 2"}) {
            OrderCreationTest.pickAddress(main, R.id.departure_address_view, "Main Street 5");
            OrderCreationTest.pickAddress(main, R.id.arrival_address_views, to);
            OrderCreationTest.waitFor("the price", () -> OrderCreationTest.offersToOrder(main));
            CrewChoiceTest.tapAtCentre(footer);
            Intent started = InitialActivityTest.nextStarted(main);
            assertEquals(SelectCrewActivity.class.getName(), started.getComponent().getClassName());
            backFromTheOrder(mainScreen, started);
            // the rows show the draft the footer is drawn from: the order has taken the route
            assertFalse(ActiveOrderTest.shownText(main.findViewById(R.id.departure_address_view)).contains("Main Street"));
        }
        assertEquals(main.getString(R.string.main_activity_to_my_orders_btn), OrderCreationTest.footerText(main));
        CrewChoiceTest.tapAtCentre(footer);
        Intent next = InitialActivityTest.nextStarted(main);
        assertEquals(OrdersActivity.class.getName(), next.getComponent().getClassName());
        OrdersActivity list = Robolectric.buildActivity(OrdersActivity.class, next).setup().get();
        RecyclerView recycler = list.findViewById(R.id.orders_recycler);
        OrderCreationTest.waitFor("both orders", () -> recycler.getChildCount() == 2);
        OrderCreationTest.settle();
        return recycler;
    }

    /**
     * Two orders allowed and made, Back to the main screen: its rows are emptied, its button leads to the list, a row
     * opens its order, and Back from that order brings the main screen back.
     */
    @Test
    public void atTheLimitTheMainScreenLeadsToTheList() throws Exception {
        stand.server.config.settings(standin.Config.GROUP).addProperty("use_simultaneous_orders", true);
        stand.server.config.settings(standin.Config.GROUP).addProperty("simultaneous_orders", 2);
        ActivityController<MainActivity> mainScreen = OrderCreationTest.startTheMainScreenSignedIn(stand.server);
        MainActivity main = mainScreen.get();
        RecyclerView recycler = twoOrdersAndTheList(mainScreen);
        assertEquals(2, stand.server.orders.orders.size());
        OrdersActivity list = (OrdersActivity) recycler.getContext();
        int row = texts(recycler.getChildAt(0)).contains("Station Square") ? 0 : 1;
        CrewChoiceTest.tapAtCentre(recycler.getChildAt(row).findViewById(R.id.item_orders_view));
        Intent opened = InitialActivityTest.nextStarted(list);
        assertEquals(SelectCrewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(stand.server.orders.lastOrderId(), OrderManager.getInstance().getLastOrderId());
        // Back from the opened order brings the main screen back, still at the limit
        backFromTheOrder(mainScreen, opened);
        assertEquals(main.getString(R.string.main_activity_to_my_orders_btn), OrderCreationTest.footerText(main));
    }

    /** Two orders, My orders, the first order's row and Cancel: the main screen that opens has tiles of a fresh one's height. */
    @Test
    public void afterACancelTheTilesAreOfAFreshHeight() throws Exception {
        stand.server.config.settings(standin.Config.GROUP).addProperty("use_simultaneous_orders", true);
        stand.server.config.settings(standin.Config.GROUP).addProperty("simultaneous_orders", 2);
        ActivityController<MainActivity> mainScreen = OrderCreationTest.startTheMainScreenSignedIn(stand.server);
        int height = economyTile(mainScreen.get()).getHeight();
        RecyclerView recycler = twoOrdersAndTheList(mainScreen);
        int row = texts(recycler.getChildAt(0)).contains("Park Avenue") ? 0 : 1;
        CrewChoiceTest.tapAtCentre(recycler.getChildAt(row).findViewById(R.id.item_orders_view));
        Intent opened = InitialActivityTest.nextStarted((OrdersActivity) recycler.getContext());
        SelectCrewActivity order = Robolectric.buildActivity(SelectCrewActivity.class, opened).setup().get();
        OrderCreationTest.settle();
        CrewChoiceTest.tapAtCentre(order.findViewById(R.id.order_cancel_button).findViewById(R.id.order_button_clickable_back));
        Intent next = InitialActivityTest.nextStarted(order);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        OrderCreationTest.settle();
        InitialActivityTest.screenshot(main, "tiles_after_cancel");
        assertEquals(height, economyTile(main).getHeight());
    }

    /**
     * One order allowed and made, Back, the map dragged until the pin gives an address and My orders: the list shows
     * the order and the new route, priced for the chosen tile.
     */
    @Test
    public void atTheLimitThePinsRouteShowsInTheList() throws Exception {
        stand.server.config.settings(standin.Config.GROUP).addProperty("use_simultaneous_orders", true);
        stand.server.config.settings(standin.Config.GROUP).addProperty("simultaneous_orders", 1);
        ActivityController<MainActivity> mainScreen = OrderCreationTest.startTheMainScreenSignedIn(stand.server);
        MainActivity main = mainScreen.get();
        View footer = ((ViewGroup) main.findViewById(R.id.footer_button)).getChildAt(0);
        OrderCreationTest.pickAddress(main, R.id.departure_address_view, "Main Street 5");
        OrderCreationTest.pickAddress(main, R.id.arrival_address_views, "Station Square 2");
        OrderCreationTest.waitFor("the price", () -> OrderCreationTest.offersToOrder(main));
        CrewChoiceTest.tapAtCentre(footer);
        backFromTheOrder(mainScreen, InitialActivityTest.nextStarted(main));
        YandexMapView map = OrderCreationTest.find(main.getWindow().getDecorView(), YandexMapView.class);
        MainScreenMapTest.touch(map, MotionEvent.ACTION_DOWN, 100, 100);
        OrderCreationTest.find(map, MapView.class).getMap().move(new CameraPosition(new Point(55.7501, 37.6101), 17, 0, 0));
        MainScreenMapTest.touch(map, MotionEvent.ACTION_UP, 300, 300);
        View departure = main.findViewById(R.id.departure_address_view);
        OrderCreationTest.waitFor("the pin's address", () -> texts(departure).contains("Park Avenue, 10"));
        OrderCreationTest.waitFor("My orders on the button", () ->
                main.getString(R.string.main_activity_to_my_orders_btn).equals(OrderCreationTest.footerText(main)));
        CrewChoiceTest.tapAtCentre(footer);
        OrdersActivity list = Robolectric.buildActivity(OrdersActivity.class, InitialActivityTest.nextStarted(main)).setup().get();
        RecyclerView recycler = list.findViewById(R.id.orders_recycler);
        OrderCreationTest.waitFor("the order and the new route", () -> recycler.getChildCount() == 2);
        OrderCreationTest.settle();
        InitialActivityTest.screenshot(list, "orders_list_with_the_pins_route");
        String rows = texts(recycler.getChildAt(0)) + "|" + texts(recycler.getChildAt(1));
        assertTrue(rows, rows.contains("Station Square") && rows.contains("~100.00 ₽ Park Avenue 10")
                && rows.contains("Not sent yet"));
    }

    /** The first crew tile of the main screen, once its price shows. */
    private static View economyTile(MainActivity main) throws InterruptedException {
        RecyclerView types = OrderCreationTest.find(main.findViewById(R.id.crew_types_view_container), RecyclerView.class);
        OrderCreationTest.waitFor("the tiles' prices", () -> texts(types).contains("from 100.00"));
        return types.getChildAt(0).findViewById(R.id.root);
    }
}
