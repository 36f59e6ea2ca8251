package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.auth.api.AuthService;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;
import ru.zenrenix.taxophone.view.view.main_menu.AddressEditView;
import standin.Orders;
import standin.StandInServer;

/** A signed-in client types the departure and the arrival, sees the price and orders the car. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrderCreationTest {
    private static final String PHONE = "+79123456789";

    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    /** Runs the main looper until the condition holds (searches and prices come from background threads). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Lets the panel's animations end and the server's answers come in. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A client who signed in before starts the app: the start opens the main screen. */
    public static MainActivity openTheMainScreenSignedIn(StandInServer server) throws Exception {
        return startTheMainScreenSignedIn(server).get();
    }

    /** As openTheMainScreenSignedIn, with the main screen's controller, so that other screens can come over it. */
    static ActivityController<MainActivity> startTheMainScreenSignedIn(StandInServer server) throws Exception {
        AuthService service = new AuthService();
        service.verifyCodeRequest(PHONE, "");
        assertEquals(0, (int) service.signUpRequest(PHONE, server.accounts.codeFor(PHONE), null, null, false));
        AuthManager.getInstance().markNewsShown();
        Intent next = InitialActivityTest.startTheApp();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class, next).setup();
        settle();
        return mainScreen;
    }

    /** Taps the address row, types into the address field that opens and taps the first suggestion, with a finger. */
    static void pickAddress(MainActivity main, int rowId, String text) throws InterruptedException {
        CrewChoiceTest.tapAtCentre(main.findViewById(rowId).findViewById(R.id.address_clickable_area));
        settle();
        EditText field = find(main.findViewById(R.id.main_view_container), AddressEditView.class)
                .findViewById(R.id.address_name);
        field.setText(text);
        RecyclerView suggestions = main.findViewById(R.id.address_recycler);
        // the search's answer, not the recent addresses the list shows before it
        waitFor("suggestions for " + text, () -> suggestions.getAdapter() != null && suggestions.getChildCount() > 0
                && ActiveOrderTest.shownText(suggestions.getChildAt(0)).contains(text.split(" ")[0]));
        CrewChoiceTest.tapAtCentre(suggestions.getChildAt(0));
        settle();
    }

    static String footerText(MainActivity main) {
        StringBuilder text = new StringBuilder();
        ViewGroup button = (ViewGroup) ((ViewGroup) main.findViewById(R.id.footer_button)).getChildAt(0);
        for (int i = 0; i < button.getChildCount(); i++) {
            if (button.getChildAt(i) instanceof TextView && button.getChildAt(i).getVisibility() == View.VISIBLE) {
                text.append(((TextView) button.getChildAt(i)).getText()).append(' ');
            }
        }
        return text.toString().trim();
    }

    /** The order button offers to order at a price. */
    static boolean offersToOrder(MainActivity main) {
        String text = footerText(main);
        return text.contains(main.getString(R.string.create_order_btn_text)) && text.matches(".*\\d.*");
    }

    static void tapTheOrderButton(MainActivity main) {
        CrewChoiceTest.tapAtCentre(((ViewGroup) main.findViewById(R.id.footer_button)).getChildAt(0));
    }

    @Test
    public void buildsAnOrderAndCreatesIt() throws Exception {
        ActivityController<MainActivity> mainScreen = startTheMainScreenSignedIn(stand.server);
        MainActivity main = mainScreen.get();

        // before any address: the crew tiles show their minimal price whole, within the tile, at its centre
        RecyclerView types = find(main.findViewById(R.id.crew_types_view_container), RecyclerView.class);
        waitFor("the minimal price", () -> OrdersListTest.texts(types).contains("from 100.00 ₽"));
        TextView minimal = types.getChildAt(0).findViewById(R.id.min_price);
        View tile = (View) minimal.getParent();
        assertTrue(minimal.getText().toString(), minimal.getLeft() >= tile.getPaddingLeft()
                && minimal.getRight() <= tile.getWidth() - tile.getPaddingRight()
                && Math.abs(minimal.getLeft() + minimal.getRight() - tile.getWidth()) <= 1);
        pickAddress(main, R.id.departure_address_view, "Main Street 5");
        // the route's price takes the server 1.5 s: it comes after the panel has last been redrawn
        stand.server.orders.costDelay = 1500;
        pickAddress(main, R.id.arrival_address_views, "Park Avenue 10");
        // the departure alone is priced first at the stand-in's boarding fare, 100
        waitFor("the price of the route", () -> offersToOrder(main) && !footerText(main).contains("100.00"));
        String price = footerText(main);
        InitialActivityTest.screenshot(main, "order_price");

        tapTheOrderButton(main);
        Intent started = InitialActivityTest.nextStarted(main);
        assertNotNull("the order button opens the active order", started);
        assertEquals(SelectCrewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, stand.server.orders.orders.size());
        Orders.Order order = stand.server.orders.orders.values().iterator().next();
        assertEquals(2, order.stops.size());
        // Main Street, 5 to Park Avenue, 10 (the stand-in's Geo)
        assertEquals(37.6212, order.stops.get(0).getAsJsonObject().get("lon").getAsDouble(), 1e-6);
        assertEquals(37.6100, order.stops.get(1).getAsJsonObject().get("lon").getAsDouble(), 1e-6);
        assertTrue("the price shown is the server's: " + price, price.contains(String.format(Locale.US, "%.2f", order.cost)));

        // Back from the order's screen: the tiles read as on a fresh screen, price and height
        int height = tile.getHeight();
        OrdersListTest.backFromTheOrder(mainScreen, started);
        InitialActivityTest.screenshot(main, "tiles_after_order");
        RecyclerView again = find(main.findViewById(R.id.crew_types_view_container), RecyclerView.class);
        assertEquals(OrdersListTest.texts(again), 3, OrdersListTest.texts(again).split("from ").length - 1);
        assertEquals(height, ((View) again.getChildAt(0).findViewById(R.id.min_price).getParent()).getHeight());
    }
}
