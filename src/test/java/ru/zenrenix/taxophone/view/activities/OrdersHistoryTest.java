package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.core.history.OrderDataManager;
import ru.zenrenix.taxophone.fragments.OrderHistoryDetailFragment;
import ru.zenrenix.taxophone.fragments.OrderTrackFragment;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView;
import ru.zenrenix.taxophone.view.view.map.maps.YandexMapView;
import ru.zenrenix.taxophone.view.view.mapmodel.MapGeoPosition;
import standin.StandInServer;

/**
 * A client with a past order opens the history from the side menu, opens the order, its track, and repeats it:
 * the main screen then holds the order's route.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrdersHistoryTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    /**
     * The fragment now in the container; the tests tell the list, details, track and chat apart by
     * its class.
     */
    static Fragment shown(OrdersHistoryActivity history) {
        return history.getSupportFragmentManager().findFragmentById(R.id.fragments_container);
    }

    /** An order the client made that the crew finished and the client rated (which closes it). */
    static long pastOrder(StandInServer server, String token, String from, double fromLat, double fromLon, String to,
                          double toLat, double toLon) throws Exception {
        long id = OrdersListTest.createOrder(token, from, fromLat, fromLon, to, toLat, toLon);
        server.orders.finish(id);
        ZenreNixApi.getInstance().requestData("send_feedback", "auth_token", token, "order_id", id, "rating", 5);
        return id;
    }

    /** Opens the side menu of the main screen, taps the history, and shows the history screen it starts. */
    static ActivityController<OrdersHistoryActivity> openHistory(ActivityController<MainActivity> mainScreen) {
        MainActivity main = mainScreen.get();
        // The logo opens the side menu; a second of main-looper time lets the menu open before its
        // history item is tapped.
        main.findViewById(R.id.taxi_company_logo_clickable).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.nav_item_orders_history).performClick();
        // 150 ms of looper time passes before the started intent is read, so a start posted by the
        // click is caught; getNextStartedActivity also removes that intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull("the menu opens the history", started);
        assertEquals(OrdersHistoryActivity.class.getName(), started.getComponent().getClassName());
        // The main screen is paused and stopped as it would be behind the history; callers that
        // come back to it restart it themselves.
        mainScreen.pause().stop();
        // The history is built from the intent the menu started, so whatever that intent carries
        // reaches the new activity.
        return Robolectric.buildActivity(OrdersHistoryActivity.class, started).setup();
    }

    /** Taps the history row of the order and waits for its details. */
    static View openDetails(OrdersHistoryActivity history, int row) throws InterruptedException {
        RecyclerView list = history.findViewById(R.id.orders_list);
        // row is a child index of the list, so only rows already laid out can be clicked.
        list.getChildAt(row).performClick();
        // The wait needs the details fragment, its view, and the progress view gone, so the
        // returned view holds loaded data rather than a loading state.
        OrderCreationTest.waitFor("the details", () -> shown(history) instanceof OrderHistoryDetailFragment
                && shown(history).getView() != null
                && history.findViewById(R.id.download_progress).getVisibility() == View.GONE);
        OrderCreationTest.settle();
        return shown(history).getView();
    }

    /** Scrolls the details until the button shows, and taps it. */
    static void scrollToAndTap(View button) {
        // With immediate set to true the scrolling parents are asked to bring the whole button
        // into view at once, without animation, before the tap at its centre.
        button.requestRectangleOnScreen(new Rect(0, 0, button.getWidth(), button.getHeight()), true);
        CrewChoiceTest.tapAtCentre(button);
    }

    @Test
    public void showsAPastOrderItsTrackAndRepeatsIt() throws Exception {
        String token = OrdersListTest.signIn(stand.server);
        pastOrder(stand.server, token, "Main Street, 5", 55.7512, 37.6212, "Park Avenue, 10", 55.7601, 37.6100);

        Intent next = InitialActivityTest.startTheApp();
        // For a signed-in client the launch flow must end on the main screen, or the menu steps
        // below have nothing to tap.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = mainScreen.get();
        OrderCreationTest.settle();
        ActivityController<OrdersHistoryActivity> historyScreen = openHistory(mainScreen);

        // the list
        OrdersHistoryActivity history = historyScreen.get();
        OrderCreationTest.waitFor("the history list", () -> {
            RecyclerView list = history.findViewById(R.id.orders_list);
            return list != null && list.getChildCount() == 1;
        });
        InitialActivityTest.screenshot(history, "orders_history");
        RecyclerView list = history.findViewById(R.id.orders_list);
        String row = OrdersListTest.texts(list.getChildAt(0));
        assertTrue(row, row.contains("Main Street, 5") && row.contains("Park Avenue, 10"));

        // the details
        View details = openDetails(history, 0);
        InitialActivityTest.screenshot(history, "order_history_detail");
        // The hidden error view shows the details loaded without a failure.
        assertEquals(View.GONE, details.findViewById(R.id.error_msg).getVisibility());
        OrdersHistoryAddressView route = details.findViewById(R.id.order_history_address_view);
        String routeText = OrdersListTest.texts(route);
        assertTrue(routeText, routeText.contains("Main Street, 5") && routeText.contains("Park Avenue, 10"));
        String crew = OrdersListTest.texts(details.findViewById(R.id.order_history_crews_info_view));
        assertTrue(crew, crew.contains("A123BC"));
        // its map shows the order's addresses
        List<String> addresses = List.of("55.7512,37.6212", "55.7601,37.61");
        YandexMapView detailsMap = OrderCreationTest.find(details, YandexMapView.class);
        OrderCreationTest.waitFor("the addresses on the map", () -> ActiveOrderMapTest.shows(detailsMap, addresses));

        // the track: the one fetched (the stand-in's goes from the departure to the arrival) is drawn
        details.findViewById(R.id.map_touchable_layer).performClick();
        OrderCreationTest.waitFor("the track", () -> shown(history) instanceof OrderTrackFragment
                && history.findViewById(R.id.download_progress).getVisibility() == View.GONE);
        List<String> fetched = new ArrayList<>();
        for (MapGeoPosition point : OrderDataManager.getInstance().getCurrentOrder().getOrderTrack()) {
            fetched.add(point.getLatitude() + "," + point.getLongitude());
        }
        assertEquals(addresses, fetched);
        YandexMapView trackMap = OrderCreationTest.find(shown(history).getView(), YandexMapView.class);
        OrderCreationTest.waitFor("the track on the map", () -> ActiveOrderMapTest.drawsTheRoute(trackMap, fetched));
        InitialActivityTest.screenshot(history, "order_history_track");
        // Back returns from the track to the details, which hold the repeat button.
        history.onBackPressed();
        OrderCreationTest.waitFor("the details again", () -> shown(history) instanceof OrderHistoryDetailFragment);

        // repeat: the history closes and the main screen holds the route
        View repeat = shown(history).getView().findViewById(R.id.repeat_order);
        assertTrue("repeat is offered", repeat.isEnabled());
        scrollToAndTap(repeat);
        OrderCreationTest.settle();
        assertTrue("the history closes", history.isFinishing());
        historyScreen.pause().stop().destroy();
        // main was kept from before the history opened; once restarted and resumed by hand, its
        // address views are read for the repeated route.
        mainScreen.restart().start().resume();
        OrderCreationTest.settle();
        InitialActivityTest.screenshot(main, "order_history_repeated");
        String departure = OrdersListTest.texts(main.findViewById(R.id.departure_address_view));
        String arrival = OrdersListTest.texts(main.findViewById(R.id.arrival_address_views));
        assertTrue(departure, departure.contains("Main Street"));
        assertTrue(arrival, arrival.contains("Park Avenue"));
    }

    /** The details of a past order paid by card say it was paid by card. */
    @Test
    public void aCardOrderReadsPaidByCard() throws Exception {
        String token = OrdersListTest.signIn(stand.server);
        long id = pastOrder(stand.server, token, "Main Street, 5", 55.7512, 37.6212, "Park Avenue, 10", 55.7601, 37.6100);
        // paySystem is changed on the stored order after it was seeded, so the history fetched
        // later reports a card payment.
        stand.server.orders.orders.get(id).paySystem = "CARD";
        Intent next = InitialActivityTest.startTheApp();
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class, next).setup();
        OrderCreationTest.settle();
        OrdersHistoryActivity history = openHistory(mainScreen).get();
        OrderCreationTest.waitFor("the history list", () -> {
            RecyclerView list = history.findViewById(R.id.orders_list);
            return list != null && list.getChildCount() == 1;
        });
        String details = OrdersListTest.texts(openDetails(history, 0));
        // The expected label is read from resources, so the check follows whatever text the app
        // shows for card payment.
        assertTrue(details, details.contains(history.getString(R.string.order_statistics_card)));
    }

    /** The client leaves the history while it still loads and comes back: the list shows. */
    @Test
    public void aHistoryLeftWhileLoadingShowsOnReturn() throws Exception {
        String token = OrdersListTest.signIn(stand.server);
        pastOrder(stand.server, token, "Main Street, 5", 55.7512, 37.6212, "Park Avenue, 10", 55.7601, 37.6100);
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class,
                InitialActivityTest.startTheApp()).setup();
        OrderCreationTest.settle();
        // the server answers the history only once the client has left
        CountDownLatch left = new CountDownLatch(1);
        StandInServer.Method historyAnswer = stand.server.answerOf("get_orders_history");
        stand.server.on("get_orders_history", form -> {
            try {
                // The request waits on the latch for at most 20 seconds; on timeout it answers
                // anyway, and an interrupt fails the request.
                left.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return historyAnswer.answer(form);
        });
        ActivityController<OrdersHistoryActivity> historyScreen = openHistory(mainScreen);
        OrdersHistoryActivity history = historyScreen.get();
        // The history is stopped right after it starts, while the request is still held, so the
        // answer comes to a stopped screen.
        historyScreen.pause().stop();
        // Releasing the latch lets the held request answer, and settling before the restart lets
        // that answer arrive while the history is still stopped.
        left.countDown();
        OrderCreationTest.settle();
        // Back in front, the history must show the row from the answer that arrived while it was
        // stopped.
        historyScreen.restart().start().resume();
        OrderCreationTest.waitFor("the history list", () -> {
            RecyclerView list = history.findViewById(R.id.orders_list);
            return list != null && list.getChildCount() == 1;
        });
        // The gone progress view shows loading ended even though the answer came while the screen
        // was stopped.
        assertEquals(View.GONE, history.findViewById(R.id.download_progress).getVisibility());
    }
}
