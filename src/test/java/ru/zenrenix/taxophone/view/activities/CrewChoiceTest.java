package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.taxophone.view.activities.ActiveOrderTest.orderACar;
import static ru.zenrenix.taxophone.view.activities.ActiveOrderTest.shownText;
import static ru.zenrenix.taxophone.view.activities.ActiveOrderTest.tapControl;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.find;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.settle;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.waitFor;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.mapview.MapView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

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
import ru.zenrenix.taxophone.view.view.map.maps.YandexMapView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewSwipePagerView;

/** No driver took the order: the client chooses one of the offered crews, calls its driver and sends it a point. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CrewChoiceTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    private void waitShowing(String what, View root, BooleanSupplier condition) throws InterruptedException {
        try {
            waitFor(what, condition);
        } catch (AssertionError e) {
            throw new AssertionError(what + "; shown:\n" + shownText(root), e);
        }
    }

    private static void touch(View view, int action, float at) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, at, at, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A tap, confirmed as single once the double-tap time has passed. */
    static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 20);
        touch(view, MotionEvent.ACTION_UP, 20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A finger's tap at the view's centre, given to its window: whatever shows at that point takes it. */
    public static void tapAtCentre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        MainScreenMapTest.touch(view.getRootView(), MotionEvent.ACTION_DOWN, x, y);
        MainScreenMapTest.touch(view.getRootView(), MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The crew pagers on screen that show this crew. */
    private static int pagersShowing(View view, String crew) {
        if (!view.isShown() || view.getHeight() == 0) {
            return 0;
        }
        if (view instanceof SelectCrewSwipePagerView) {
            return shownText(view).contains(crew) ? 1 : 0;
        }
        int count = 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            count += pagersShowing(((ViewGroup) view).getChildAt(i), crew);
        }
        return count;
    }

    @Test
    public void choosesAnOfferedCrewCallsItsDriverAndSendsAPoint() throws Exception {
        stand.server.orders.selfDriving = false;
        stand.server.config.settings(standin.Config.GROUP).addProperty("use_connect_client_and_driver", true);
        // with the crews' chat on, the offered crews show one at a time in the swipe pager
        stand.server.config.settings(standin.Config.GROUP).addProperty("crew_chat_enabled", true);
        SelectCrewActivity screen = orderACar(stand);
        long id = stand.server.orders.lastOrderId();
        View root = screen.getWindow().getDecorView();

        // no driver took the order: the dispatcher offers the two crews, and the screen lists them
        stand.server.orders.offerCrews(id, 1, 2);
        View offers = find(root, OrderContentView.class).findViewById(R.id.horizontal_swipe_stack_view);
        waitShowing("the offered crews", root, () -> offers.isShown() && offers.getHeight() > 0
                && shownText(offers).contains("A123BC") && shownText(offers).contains("B456CD"));
        // the offers show once, in the sheet's pager, whole, and the hint to open the list is gone
        settle();
        Rect seen = new Rect();
        assertEquals(shownText(root), 1, pagersShowing(root, "A123BC"));
        assertFalse(shownText(root).contains(screen.getString(R.string.select_crew_open_list)));
        assertTrue(offers.getGlobalVisibleRect(seen) && seen.height() == offers.getHeight());
        InitialActivityTest.screenshot(screen, "crew_choice_offers");

        // the client swipes to the second crew and taps it: the order goes to that crew, which is shown
        ViewPager pager = find(offers, ViewPager.class);
        pager.setCurrentItem(1);
        settle();
        tap(pager);
        waitShowing("the chosen crew on the server", root, () -> stand.server.orders.orders.get(id).crew != null);
        assertEquals(2, stand.server.orders.orders.get(id).crew.get("id").getAsInt());
        assertEquals("waiting_confirm", stand.server.orders.stateOf(id));
        waitShowing("the chosen crew", root, () -> shownText(root).contains("B456CD") && !shownText(root).contains("A123BC"));
        InitialActivityTest.screenshot(screen, "crew_choice_chosen");

        // the crew confirms: the call button dials that crew's driver
        stand.server.orders.assignCrew(id);
        View call = screen.findViewById(R.id.driver_call_button);
        waitShowing("the call button", root, () -> call.isShown() && shownText(root).contains("B456CD"));
        InitialActivityTest.screenshot(screen, "crew_choice_assigned");
        tapControl(screen, R.id.driver_call_button, R.id.order_button_clickable_back);
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertNotNull("the call button dials", dial);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+70000000002", dial.getDataString());

        // in the chat the client picks a point on the map and sends it to the driver
        tapControl(screen, R.id.chat_button, R.id.chat_button_clickable);
        settle();
        root.findViewById(R.id.chat_map_point).performClick();
        settle();
        View map = find(root, YandexMapView.class);
        touch(map, MotionEvent.ACTION_DOWN, 100);
        find(root, MapView.class).getMap().move(new CameraPosition(new Point(55.7511, 37.6155), 17, 0, 0));
        touch(map, MotionEvent.ACTION_UP, 300);
        View done = root.findViewById(R.id.geocoding_finish);
        waitShowing("the point to send", root, () -> done.isShown() && OrderManager.getInstance().getChatLocation() != null);
        done.performClick();
        waitShowing("the point on the server", root, () -> stand.server.messages.chats.containsKey(id));
        assertTrue(stand.server.messages.chats.get(id).get(0).contains("55.751100, 37.615500"));
    }
}
