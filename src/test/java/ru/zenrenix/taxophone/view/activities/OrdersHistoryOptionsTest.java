package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.fragments.OrderHistoryChatFragment;
import ru.zenrenix.taxophone.fragments.OrdersListFragment;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;

/**
 * The options of a past order: deleting it leaves the other order in the list (and a tap on it opens it), its chat
 * shows the driver's messages, and its departure starts a new order.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrdersHistoryOptionsTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    /** Taps "more options" on the details shown and then the option. */
    private static void chooseOption(OrdersHistoryActivity history, int optionId) throws InterruptedException {
        // The more-options button may lie below the visible part of the details, so it is scrolled
        // into view and tapped at its centre.
        OrdersHistoryTest.scrollToAndTap(OrdersHistoryTest.shown(history).getView().findViewById(R.id.menu_more_options));
        OrderCreationTest.settle();
        // The dialog is found by the tag it is shown under; if it never appeared, the lookup gives
        // null and the click on the next line fails the test.
        DialogFragment dialog = (DialogFragment) history.getSupportFragmentManager()
                .findFragmentByTag("ORDER_HISTORY_OPTIONS_DIALOG_TAG");
        dialog.getView().findViewById(optionId).performClick();
        OrderCreationTest.settle();
    }

    @Test
    public void deletesAnOrderShowsTheChatAndOrdersFromTheDeparture() throws Exception {
        String token = OrdersListTest.signIn(stand.server);
        // older is created first and newer second, so the list puts newer in row 0; newer is the
        // one deleted and older the one whose chat is read.
        long older = OrdersHistoryTest.pastOrder(stand.server, token, "Main Street, 5", 55.7512, 37.6212,
                "Park Avenue, 10", 55.7601, 37.6100);
        long newer = OrdersHistoryTest.pastOrder(stand.server, token, "Lenina, 1", 55.7400, 37.6000, "Gorkogo, 2",
                55.7450, 37.6050);
        // The driver's message goes to the older order only, so its chat is the one that must show
        // it.
        stand.server.messages.addMessage(older, "I am at the entrance");

        Intent next = InitialActivityTest.startTheApp();
        // setup runs the main screen through create, start and resume, so the side menu can be
        // tapped at once.
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class, next).setup();
        OrderCreationTest.settle();
        ActivityController<OrdersHistoryActivity> historyScreen = OrdersHistoryTest.openHistory(mainScreen);
        OrdersHistoryActivity history = historyScreen.get();
        // The rows are counted as laid-out children of the list, so the wait holds until both
        // orders are drawn; a null list means it is not found yet.
        OrderCreationTest.waitFor("the history list", () -> {
            RecyclerView list = history.findViewById(R.id.orders_list);
            return list != null && list.getChildCount() == 2;
        });

        // the latest order comes first; deleting it closes its details and leaves the other order
        View details = OrdersHistoryTest.openDetails(history, 0);
        assertTrue(OrdersListTest.texts(details).contains("Lenina, 1"));
        chooseOption(history, R.id.dialog_delete_button);
        OrderCreationTest.waitFor("the list again", () -> OrdersHistoryTest.shown(history) instanceof OrdersListFragment
                && ((RecyclerView) history.findViewById(R.id.orders_list)).getChildCount() == 1);
        // The first value in the server's record of deletions must be a set holding only the newer
        // order's id.
        assertEquals(Collections.singleton(newer), stand.server.clients.deleted.values().iterator().next());
        RecyclerView list = history.findViewById(R.id.orders_list);
        // After the deletion row 0 holds the older order.
        assertTrue(OrdersListTest.texts(list.getChildAt(0)).contains("Main Street, 5"));

        // the row left opens its own order
        details = OrdersHistoryTest.openDetails(history, 0);
        // Only the address view is read, so other text on the details cannot satisfy the check.
        String route = OrdersListTest.texts(details.findViewById(R.id.order_history_address_view));
        assertTrue(route, route.contains("Main Street, 5"));

        // the chat with its driver
        chooseOption(history, R.id.dialog_chat_button);
        OrderCreationTest.waitFor("the chat", () -> OrdersHistoryTest.shown(history) instanceof OrderHistoryChatFragment
                && OrdersListTest.texts(OrdersHistoryTest.shown(history).getView()).contains("I am at the entrance"));
        InitialActivityTest.screenshot(history, "order_history_chat");
        // Back leaves the chat, so the details are shown again for the next chooseOption, which
        // looks up the options button on them.
        history.onBackPressed();
        OrderCreationTest.settle();

        // a new order from its departure: the history closes, the main screen has the departure and no arrival
        chooseOption(history, R.id.dialog_departure_button);
        assertTrue("the history closes", history.isFinishing());
        // Robolectric moves no other activity through its lifecycle by itself: the finished
        // history is destroyed and the main screen, stopped when the history opened, is restarted
        // and resumed by hand.
        historyScreen.pause().stop().destroy();
        mainScreen.restart().start().resume();
        OrderCreationTest.settle();
        MainActivity main = mainScreen.get();
        String departure = OrdersListTest.texts(main.findViewById(R.id.departure_address_view));
        assertTrue(departure, departure.contains("Main Street"));
        // The arrival view must not carry the old arrival, since the new order starts from the
        // departure alone.
        assertFalse(OrdersListTest.texts(main.findViewById(R.id.arrival_address_views)).contains("Park Avenue"));
    }

    /** The screen turns while the options of a past order are open: the options close. */
    @Test
    public void theOptionsCloseWhenTheScreenTurns() throws Exception {
        String token = OrdersListTest.signIn(stand.server);
        OrdersHistoryTest.pastOrder(stand.server, token, "Main Street, 5", 55.7512, 37.6212, "Park Avenue, 10", 55.7601,
                37.6100);
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class,
                InitialActivityTest.startTheApp()).setup();
        OrderCreationTest.settle();
        ActivityController<OrdersHistoryActivity> historyScreen = OrdersHistoryTest.openHistory(mainScreen);
        OrdersHistoryActivity history = historyScreen.get();
        OrderCreationTest.waitFor("the history list", () -> {
            RecyclerView list = history.findViewById(R.id.orders_list);
            return list != null && list.getChildCount() == 1;
        });
        OrdersHistoryTest.openDetails(history, 0);
        // The options dialog is opened and no option is chosen, so it is still up when the screen
        // is recreated.
        OrdersHistoryTest.scrollToAndTap(OrdersHistoryTest.shown(history).getView().findViewById(R.id.menu_more_options));
        OrderCreationTest.settle();

        // recreate replaces the activity with a new instance built from saved state, so the lookup
        // goes through historyScreen.get() to read the new instance's fragments.
        historyScreen.recreate();
        OrderCreationTest.settle();
        assertNull(historyScreen.get().getSupportFragmentManager().findFragmentByTag("ORDER_HISTORY_OPTIONS_DIALOG_TAG"));
    }
}
