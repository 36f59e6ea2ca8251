/*
 * Checks that a client with 150 bonuses who taps the order button is first asked, by
 * BonusHintDialog, to pay with them. No order may exist while the question is open. The positive
 * answer then creates an order that uses bonuses, with the whole balance as its sum.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.fragments.dialogs.BonusHintDialog;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;
import standin.Orders;

/** A client with bonuses taps the order button on the main screen, is asked and chooses to pay with them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrderBonusPaymentTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void theCreatedOrderIsPaidWithTheBonuses() throws Exception {
        stand.server.clients.setBonus(CardsTest.PHONE, 150);
        MainActivity main = OrderCreationTest.openTheMainScreenSignedIn(stand.server);
        OrderCreationTest.pickAddress(main, R.id.departure_address_view, "Main Street 5");
        OrderCreationTest.pickAddress(main, R.id.arrival_address_views, "Park Avenue 10");
        OrderCreationTest.waitFor("the price", () -> OrderCreationTest.offersToOrder(main));

        OrderCreationTest.tapTheOrderButton(main);
        // Lets the dialog come up before it is looked up by its tag.
        OrderCreationTest.settle();
        BonusHintDialog hint = (BonusHintDialog) main.getSupportFragmentManager().findFragmentByTag("BONUS_HINT_DIALOG_TAG");
        assertNotNull("the client is asked to pay with bonuses", hint);
        // The order waits on the answer, so the server holds none while the dialog is open.
        assertTrue("no order before the answer", stand.server.orders.orders.isEmpty());
        // The positive answer alone creates the order and starts the next screen.
        hint.requireView().findViewById(R.id.dialog_positive_button).performClick();

        assertNotNull("the order is created", InitialActivityTest.nextStarted(main));
        Orders.Order order = stand.server.orders.orders.values().iterator().next();
        assertTrue(order.useBonus);
        // The whole balance of 150 goes to the order.
        assertEquals(150, order.bonusSum, 0.001);
    }
}
