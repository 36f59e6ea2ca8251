package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.taxophone.view.activities.ActiveOrderTest.shownText;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.settle;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.waitFor;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.mapview.MapView;

import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTrackListView;
import ru.zenrenix.taxophone.view.view.special_transport_attrs.AccelerationAttrNumber;

/** While the service searches for a car, the client opens the order's details and changes its comment and phone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrderEditTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    /** The finger pulls the panel from the bottom of the screen to the top. */
    static void pullUp(View panel) throws InterruptedException {
        long start = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 300, 1100, 0));
        for (int y = 1050; y >= 150; y -= 50) {
            panel.dispatchTouchEvent(MotionEvent.obtain(start, start + 1100 - y, MotionEvent.ACTION_MOVE, 300, y, 0));
            // a frame passes between two moves: the panel is laid out at its new height
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        panel.dispatchTouchEvent(MotionEvent.obtain(start, start + 1000, MotionEvent.ACTION_UP, 300, 150, 0));
        settle();
    }

    /** Taps the row of the details, types into the editor it opens and taps the done button. */
    private static void edit(View root, int rowId, int inputId, String text) throws InterruptedException {
        View details = root.findViewById(R.id.order_detail_view);
        waitFor("the details:\n" + shownText(root), details::isShown);
        details.findViewById(rowId).performClick();
        EditText input = root.findViewById(inputId);
        waitFor("the editor:\n" + shownText(root), input::isShown);
        input.setText(text);
        root.findViewById(R.id.universal_action_button).performClick();
        settle();
    }

    /** The client of a searching order whose tariffs allow route edits pulls up its details. */
    private SelectCrewActivity openTheDetails() throws Exception {
        stand.server.orders.selfDriving = false;
        stand.server.config.settings(standin.Config.GROUP).addProperty("use_update_order", true);
        // the tariffs let the client change the route of an order
        stand.server.fleet.crewTypes(standin.Config.GROUP).forEach(type -> type.getAsJsonObject().addProperty("routeEditAllowed", true));
        SelectCrewActivity screen = ActiveOrderTest.orderACar(stand);
        View root = screen.getWindow().getDecorView();
        pullUp(screen.findViewById(R.id.draggable_container));
        waitFor("the details:\n" + shownText(root), root.findViewById(R.id.order_detail_view)::isShown);
        return screen;
    }

    /** The client of such an order pulls up its details and opens its route from their Route row. */
    private SelectCrewActivity openTheRoute() throws Exception {
        return openTheRoute(openTheDetails());
    }

    private static SelectCrewActivity openTheRoute(SelectCrewActivity screen) throws InterruptedException {
        View root = screen.getWindow().getDecorView();
        CrewChoiceTest.tapAtCentre(root.findViewById(R.id.order_detail_view).findViewById(R.id.track_clickable));
        settle();
        RecyclerView track = OrderCreationTest.find(root, MenuTrackListView.class).findViewById(R.id.recycler);
        waitFor("the route:\n" + shownText(root), () -> track.isShown() && track.getChildCount() == 2);
        return screen;
    }

    /** The route's "+" (on its last row). */
    private static void tapThePlus(SelectCrewActivity screen) throws InterruptedException {
        RecyclerView track = OrderCreationTest.find(screen.getWindow().getDecorView(), MenuTrackListView.class).findViewById(R.id.recycler);
        CrewChoiceTest.tapAtCentre(track.getChildAt(1).findViewById(R.id.action_button));
        settle();
    }

    /** The created order's working model (OrderManager) outlives the test: dropped as leaving the order's screen drops it. */
    @After
    public void dropTheOrder() {
        OrderManager.getInstance().destroyInstance();
    }

    /**
     * "+" then "Choose on the map": the point under the pin is added as a stop, and Done sends it; then the last
     * row's "+" of the three points adds a fourth from the saved addresses.
     */
    @Test
    public void addsAStopChosenOnTheMap() throws Exception {
        SelectCrewActivity screen = openTheRoute();
        tapThePlus(screen);
        View root = screen.getWindow().getDecorView();
        CrewChoiceTest.tapAtCentre(root.findViewById(R.id.open_map_button_container));
        settle();
        // the finger drags the map to Station Square, 2
        View layer = screen.findViewById(R.id.select_crew_activity_map_touchable_layer);
        MainScreenMapTest.touch(layer, MotionEvent.ACTION_DOWN, 300, 300);
        OrderCreationTest.find(root, MapView.class).getMap().move(new CameraPosition(new Point(55.7580, 37.6250), 17, 0, 0));
        MainScreenMapTest.touch(layer, MotionEvent.ACTION_UP, 300, 300);
        View done = root.findViewById(R.id.universal_action_button);
        waitFor("Done under the map", () -> done.isShown() && done.isEnabled());
        // the pin marks the point with its address
        View pin = root.findViewById(R.id.map_position_pin);
        waitFor("the address on the pin:\n" + shownText(root), () -> pin.isShown() && shownText(pin).contains("Station Square 2"));
        InitialActivityTest.screenshot(screen, "order_edit_map_pin");
        CrewChoiceTest.tapAtCentre(done);
        waitFor("the stop in the details", () -> root.findViewById(R.id.order_detail_view).isShown()
                && shownText(root).contains("Station Square 2"));
        assertFalse("the pin stays after the search", pin.isShown());
        waitFor("three points on the server", () -> stand.server.orders.orders.get(stand.server.orders.lastOrderId()).stops.size() == 3);
        // the details follow the polled order: its new price shows
        String cost = String.valueOf((long) stand.server.orders.orders.get(stand.server.orders.lastOrderId()).cost);
        TextView price = root.findViewById(R.id.order_detail_view).findViewById(R.id.order_cost);
        waitFor("the price " + cost + " in the details", () -> price.getText().toString().contains(cost));

        // the route of three points: the finger on the last row's "+" (not on Done) adds a fourth point
        View details = root.findViewById(R.id.order_detail_view), costLoading = root.findViewById(R.id.cost_load_progress);
        // the sheet's cost spinner, taller than its price, moves the details while a price loads
        waitFor("the sheet's price loaded", () -> !costLoading.isShown());
        int top = details.getTop();
        CrewChoiceTest.tapAtCentre(details.findViewById(R.id.track_clickable));
        settle();
        RecyclerView track = OrderCreationTest.find(root, MenuTrackListView.class).findViewById(R.id.recycler);
        waitFor("the route of three points:\n" + shownText(root), () -> track.isShown() && track.getChildCount() == 3);
        CrewChoiceTest.tapAtCentre(track.getChildAt(2).findViewById(R.id.action_button));
        settle();
        RecyclerView saved = root.findViewById(R.id.address_recycler);
        waitFor("the saved addresses:\n" + shownText(root), () -> saved.isShown() && saved.getChildCount() > 0);
        CrewChoiceTest.tapAtCentre(saved.getChildAt(0));
        settle();
        waitFor("four points in the route list", () -> track.getChildCount() == 4);
        CrewChoiceTest.tapAtCentre(root.findViewById(R.id.universal_action_button));
        waitFor("four points on the server", () -> stand.server.orders.orders.get(stand.server.orders.lastOrderId()).stops.size() == 4);
        settle();
        waitFor("the sheet's price loaded", () -> !costLoading.isShown());
        assertEquals("the details stay at the top of the sheet, with no empty gap above", top, details.getTop());
        // the sheet's price is the changed order's, as the details'
        String fourPoints = String.valueOf((long) stand.server.orders.orders.get(stand.server.orders.lastOrderId()).cost);
        TextView sheetPrice = root.findViewById(R.id.preliminary_cost_value_text_view);
        waitFor("the price " + fourPoints + " in the details and the sheet (" + sheetPrice.getText() + ")",
                () -> price.getText().toString().contains(fourPoints) && sheetPrice.getText().toString().equals(price.getText().toString()));
    }

    /** Back closes the map search: its pin goes with it. */
    @Test
    public void backTakesThePinAway() throws Exception {
        SelectCrewActivity screen = openTheRoute();
        tapThePlus(screen);
        View root = screen.getWindow().getDecorView();
        CrewChoiceTest.tapAtCentre(root.findViewById(R.id.open_map_button_container));
        settle();
        View pin = root.findViewById(R.id.map_position_pin);
        waitFor("the pin on the map", pin::isShown);
        screen.onBackPressed();
        settle();
        assertFalse("the pin stays after the search", pin.isShown());
    }

    /** Back closes the route list, with nothing changed or from the map search: no empty gap opens above the details. */
    @Test
    public void backLeavesNoGapAboveTheDetails() throws Exception {
        SelectCrewActivity screen = openTheDetails();
        View root = screen.getWindow().getDecorView(), status = root.findViewById(R.id.detail_status_message);
        int[] before = new int[2], after = new int[2];
        status.getLocationOnScreen(before);
        openTheRoute(screen);
        screen.onBackPressed();
        settle();
        waitFor("the details:\n" + shownText(root), status::isShown);
        status.getLocationOnScreen(after);
        assertEquals("the details after Back from the route list, with no empty gap above", before[1], after[1]);
        InitialActivityTest.screenshot(screen, "order_edit_route_back");

        openTheRoute(screen);
        tapThePlus(screen);
        CrewChoiceTest.tapAtCentre(root.findViewById(R.id.open_map_button_container));
        settle();
        waitFor("the pin on the map", root.findViewById(R.id.map_position_pin)::isShown);
        screen.onBackPressed();
        settle();
        waitFor("the details:\n" + shownText(root), status::isShown);
        status.getLocationOnScreen(after);
        assertEquals("the details after Back from the map search, with no empty gap above", before[1], after[1]);
        assertTrue("the order's buttons under them", root.findViewById(R.id.select_crew_activity_bottom_container).isShown());
    }

    /** "+" then a saved address: the route list shows it as the third point, and Done sends it; the order's buttons come back. */
    @Test
    public void addsAStopFromTheSavedAddresses() throws Exception {
        SelectCrewActivity screen = openTheRoute();
        tapThePlus(screen);
        View root = screen.getWindow().getDecorView();
        // the order's addresses were saved when it was made: the list shows them by itself
        RecyclerView saved = root.findViewById(R.id.address_recycler);
        waitFor("the saved addresses", () -> saved.isShown() && saved.getChildCount() > 0);
        CrewChoiceTest.tapAtCentre(saved.getChildAt(0));
        settle();
        RecyclerView track = OrderCreationTest.find(root, MenuTrackListView.class).findViewById(R.id.recycler);
        waitFor("the stop in the route list:\n" + shownText(root), () -> track.isShown() && track.getChildCount() == 3);
        InitialActivityTest.screenshot(screen, "order_edit_saved_stop");
        // the route list ends above Done: its last row lies above the button
        View done = root.findViewById(R.id.universal_action_button), last = track.getChildAt(2);
        int[] row = new int[2], button = new int[2];
        last.getLocationInWindow(row);
        done.getLocationInWindow(button);
        assertTrue("the route list goes under Done", row[1] + last.getHeight() <= button[1]);
        CrewChoiceTest.tapAtCentre(done);
        waitFor("three points on the server", () -> stand.server.orders.orders.get(stand.server.orders.lastOrderId()).stops.size() == 3);
        settle();
        assertTrue("Cancel under the details", root.findViewById(R.id.order_detail_view).isShown() && root.findViewById(R.id.order_cancel_button).isShown());
        InitialActivityTest.screenshot(screen, "order_edit_saved_stop_done");
    }

    /** The route row of the created order's details opens its points. */
    @Test
    public void opensTheRouteOfTheCreatedOrder() throws Exception {
        SelectCrewActivity screen = openTheRoute();
        String route = shownText(OrderCreationTest.find(screen.getWindow().getDecorView(), MenuTrackListView.class));
        assertTrue(route, route.contains("Main Street") && route.contains("Park Avenue"));
        InitialActivityTest.screenshot(screen, "order_edit_route");
    }

    @Test
    public void changesTheCommentAndThePhone() throws Exception {
        stand.server.orders.selfDriving = false;
        // the service lets its clients change an order they made
        stand.server.config.settings(standin.Config.GROUP).addProperty("use_update_order", true);
        SelectCrewActivity screen = ActiveOrderTest.orderACar(stand);
        long id = stand.server.orders.lastOrderId();
        View root = screen.getWindow().getDecorView();
        // the client has raised the price by one step (50) before changing the order
        ActiveOrderTest.tapControl(screen, R.id.acceleration_button, R.id.order_button_clickable_back);
        settle();
        OrderCreationTest.find(root, AccelerationAttrNumber.class).findViewById(R.id.value_plus).performClick();
        waitFor("the raise on the server", () -> stand.server.orders.orders.get(id).raise == 50);
        screen.onBackPressed();
        settle();

        pullUp(screen.findViewById(R.id.draggable_container));
        InitialActivityTest.screenshot(screen, "order_edit_details");
        View details = root.findViewById(R.id.order_detail_view);
        // the route's rows follow one another with no empty line under the departure
        View subtitle = details.findViewById(R.id.departure_subtitle);
        int[] from = new int[2], to = new int[2];
        subtitle.getLocationOnScreen(from);
        details.findViewById(R.id.arrival_title).getLocationOnScreen(to);
        assertEquals("the arrival's row under the departure's", from[1] + subtitle.getHeight() + screen.getResources().getDimensionPixelSize(R.dimen.micro_margin), to[1]);
        int top = details.getTop();
        edit(root, R.id.comment_clickable, R.id.menu_comment, "Entrance from the yard");
        waitFor("the comment on the server:\n" + shownText(root),
                () -> "Entrance from the yard".equals(stand.server.orders.orders.get(id).comment));
        settle();
        assertEquals("the details stay at the top of the sheet, with no empty gap above", top, details.getTop());

        edit(root, R.id.phone_clickable, R.id.phone_input, "+79001112233");
        waitFor("the phone on the server:\n" + shownText(root),
                () -> "+79001112233".equals(stand.server.orders.orders.get(id).phone));
        waitFor("the new comment in the details", () -> shownText(root).contains("Entrance from the yard"));
        assertEquals("the raise stays with the changed order", 50, stand.server.orders.orders.get(id).raise, 0.001);
        InitialActivityTest.screenshot(screen, "order_edited");
    }
}
