package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTrackListView;

/** The route list's "+" adds a stop: the address picked next joins the route and the arrival stays; a finger drags a stop to another place. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RouteListStopTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    /** A finger's tap at the view's centre. */
    private static void tap(View view) throws InterruptedException {
        MainScreenMapTest.touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
        MainScreenMapTest.touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
        OrderCreationTest.settle();
    }

    private static boolean footerShown(MainActivity main) {
        View footer = main.findViewById(R.id.footer_button);
        return footer != null && footer.isShown();
    }

    @Test
    public void thePlusOfTheRouteListAddsAStop() throws Exception {
        MainActivity main = OrderCreationTest.openTheMainScreenSignedIn(stand.server);
        OrderCreationTest.pickAddress(main, R.id.departure_address_view, "Main Street 5");
        OrderCreationTest.pickAddress(main, R.id.arrival_address_views, "Park Avenue 10");
        OrderCreationTest.waitFor("the price", () -> OrderCreationTest.offersToOrder(main));
        // the arrival row's "+" left by Back with nothing typed: the main screen keeps its Order footer
        tap(main.findViewById(R.id.arrival_address_views).findViewById(R.id.add_address));
        main.onBackPressed();
        OrderCreationTest.waitFor("the order button", () -> footerShown(main) && OrderCreationTest.offersToOrder(main));
        // the arrival row's "+" adds the first stop and opens the route list
        tap(main.findViewById(R.id.arrival_address_views).findViewById(R.id.add_address));
        OrderOptionsTest.typeAndPickFirst(main, "Station Square 2");

        // the route list's "+" (on its last row) left by Back: the list keeps its Done button
        RecyclerView track = OrderCreationTest.find(main.findViewById(R.id.main_view_container), MenuTrackListView.class)
                .findViewById(R.id.recycler);
        tap(track.getChildAt(track.getChildCount() - 1).findViewById(R.id.action_button));
        main.onBackPressed();
        OrderCreationTest.waitFor("the Done button", () -> track.isShown() && footerShown(main));
        // the route list's "+" adds one more
        tap(track.getChildAt(track.getChildCount() - 1).findViewById(R.id.action_button));
        OrderOptionsTest.typeAndPickFirst(main, "Park Avenue 24");
        // a finger drags Station Square by its handle up to the first stop's place, over 720 ms
        ImageView handle = track.getChildAt(track.getChildCount() - 2).findViewById(R.id.icon_drag_address);
        assertNotNull("the handle shows its sign", handle.getDrawable());
        InitialActivityTest.screenshot(main, "route_list");
        int[] from = new int[2];
        int[] to = new int[2];
        handle.getLocationInWindow(from);
        track.getChildAt(1).getLocationInWindow(to);
        float x = from[0] + handle.getWidth() / 2f;
        float y = from[1] + handle.getHeight() / 2f;
        View window = main.getWindow().getDecorView();
        MainScreenMapTest.touch(window, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 18; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            MainScreenMapTest.touch(window, MotionEvent.ACTION_MOVE, x, y + (to[1] - from[1]) * step / 18f);
        }
        MainScreenMapTest.touch(window, MotionEvent.ACTION_UP, x, to[1]);
        OrderCreationTest.settle();
        OrderCreationTest.tapTheOrderButton(main);
        OrderCreationTest.waitFor("the price", () -> OrderCreationTest.offersToOrder(main));
        OrderCreationTest.tapTheOrderButton(main);
        assertNotNull("the order is created", InitialActivityTest.nextStarted(main));

        assertEquals(1, stand.server.orders.orders.size());
        JsonArray stops = stand.server.orders.orders.values().iterator().next().stops;
        assertEquals(4, stops.size());
        // Station Square, 2 (lon 37.6250) is dragged before Park Avenue, 10 (37.6100); Park Avenue, 24 (37.6131) is added last
        assertEquals(37.6250, stops.get(1).getAsJsonObject().get("lon").getAsDouble(), 1e-6);
        assertEquals(37.6100, stops.get(2).getAsJsonObject().get("lon").getAsDouble(), 1e-6);
        assertEquals(37.6131, stops.get(3).getAsJsonObject().get("lon").getAsDouble(), 1e-6);
    }
}
