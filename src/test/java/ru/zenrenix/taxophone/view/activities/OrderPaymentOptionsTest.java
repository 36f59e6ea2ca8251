package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.fragments.dialogs.AddCardPromptDialog;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;
import standin.Orders;

/** On the main screen's payment page the client chooses cash: the created order carries the payment and the client. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrderPaymentOptionsTest {
    /**
     * JUnit builds this class anew for each test, so each test gets a new rule instance; the tests
     * read the server's orders and payments straight from it.
     */
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void theCreatedOrderCarriesThePaymentChosen() throws Exception {
        MainActivity main = OrderCreationTest.openTheMainScreenSignedIn(stand.server);
        OrderCreationTest.pickAddress(main, R.id.departure_address_view, "Main Street 5");
        OrderCreationTest.pickAddress(main, R.id.arrival_address_views, "Park Avenue 10");
        OrderCreationTest.waitFor("the price", () -> OrderCreationTest.offersToOrder(main));

        main.findViewById(R.id.select_payment_options_tab_view).performClick();
        String cash = main.getString(R.string.select_payment_options_cash);
        // The cash row is looked up by its shown text, read from resources, and only after the
        // list has a row with that text; tapping earlier would pass null to tap.
        OrderCreationTest.waitFor("the cash row", () -> CardsTest.row(main.findViewById(R.id.payment_options_list), cash) != null);
        CardsTest.tap(CardsTest.row(main.findViewById(R.id.payment_options_list), cash));
        OrderCreationTest.settle();

        OrderCreationTest.tapTheOrderButton(main);
        Intent started = InitialActivityTest.nextStarted(main);
        assertNotNull("the order is created", started);
        // A single order on the server means the tap made one creation request, so the map's first
        // value is that order.
        assertEquals(1, stand.server.orders.orders.size());
        Orders.Order order = stand.server.orders.orders.values().iterator().next();
        assertEquals("cash", order.paymentType);
        assertFalse(order.useBonus);
        assertEquals("+79123456789", order.clientId);
    }

    /** Four bound cards: the finger drags the payment list up to "Add card", and a tap on it opens the add-card screen. */
    @Test
    public void aLongPaymentListIsDraggedToTheAddCardRow() throws Exception {
        // Four cards make the list long enough to need dragging; the card ending 0038 is the last
        // one bound, and it is the row awaited below.
        MainActivity main = openThePaymentPage(stand, "5500000000000004", "5500000000000012", "5500000000000020", "5500000000000038");
        OrderCreationTest.waitFor("the four cards", () -> CardsTest.row(main.findViewById(R.id.payment_options_list), "•••• 0038") != null);
        OrderCreationTest.settle();
        // Screens started while the page opened are dropped, so the check at the end reads only
        // what the add-card tap starts.
        CardsTest.forgetStartedScreens(main);

        // the finger drags the list up by 200 px
        View list = main.findViewById(R.id.payment_options_list);
        int[] at = new int[2];
        list.getLocationInWindow(at);
        // The drag starts at the list's centre in window coordinates: getLocationInWindow gives
        // the top-left corner, and half the width and height are added. For a list at (0, 400)
        // sized 360 x 300 px, the finger goes down at (180, 550).
        float x = at[0] + list.getWidth() / 2f, y = at[1] + list.getHeight() / 2f;
        View window = main.getWindow().getDecorView();
        MainScreenMapTest.touch(window, MotionEvent.ACTION_DOWN, x, y);
        // Ten moves of 20 px each, 20 through 200, with 16 ms of main-looper time before each,
        // make a steady drag rather than one jump; the finger lifts at the last point, 200 px up.
        for (int moved = 20; moved <= 200; moved += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            MainScreenMapTest.touch(window, MotionEvent.ACTION_MOVE, x, y - moved);
        }
        MainScreenMapTest.touch(window, MotionEvent.ACTION_UP, x, y - 200);
        OrderCreationTest.settle();
        InitialActivityTest.screenshot(main, "payment_list_dragged");
        View addCard = CardsTest.row(list, main.getString(R.string.select_payment_options_add_card));
        Rect seen = new Rect();
        // getGlobalVisibleRect is false when the row is wholly off screen, and the height check
        // fails when only part of it is visible.
        assertTrue("the add-card row shows whole", addCard.getGlobalVisibleRect(seen) && seen.height() == addCard.getHeight());

        // with cards bound the client agrees first, then the add-card screen opens
        CrewChoiceTest.tapAtCentre(addCard);
        OrderCreationTest.waitFor("the card agreement", () -> prompt(main) != null);
        CrewChoiceTest.tapAtCentre(prompt(main).findViewById(R.id.dialog_positive_button));
        // peek leaves the started intent in place, so the get below can still read it.
        OrderCreationTest.waitFor("the add-card screen", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        assertEquals(AddCardActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** With these cards bound, a route picked and a tariff tile chosen, the finger opens the payment page. */
    static MainActivity openThePaymentPage(StandInServerRule stand, String... pans) throws Exception {
        for (String pan : pans) {
            stand.server.payments.newCard(CardsTest.PHONE, pan);
        }
        MainActivity main = OrderCreationTest.openTheMainScreenSignedIn(stand.server);
        OrderCreationTest.pickAddress(main, R.id.departure_address_view, "Main Street 5");
        OrderCreationTest.pickAddress(main, R.id.arrival_address_views, "Park Avenue 10");
        OrderCreationTest.waitFor("the price", () -> OrderCreationTest.offersToOrder(main));
        RecyclerView types = OrderCreationTest.find(main.findViewById(R.id.crew_types_view_container), RecyclerView.class);
        // Child 1 is the second tariff tile shown; tapping at its centre goes through the touch
        // path as a finger would.
        CrewChoiceTest.tapAtCentre(types.getChildAt(1));
        OrderCreationTest.settle();
        CrewChoiceTest.tapAtCentre(main.findViewById(R.id.select_payment_options_tab_view));
        return main;
    }

    /** The card agreement's view, once it shows. */
    private static View prompt(MainActivity main) {
        // Looks through every fragment of the activity for an AddCardPromptDialog whose view
        // exists, and returns null until one does.
        return main.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof AddCardPromptDialog && fragment.getView() != null)
                .map(Fragment::getView).findFirst().orElse(null);
    }
}
