package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;
import standin.Orders;

/** On the main screen's payment page the client chooses cash: the created order carries the payment and the client. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrderPaymentOptionsTest {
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
        OrderCreationTest.waitFor("the cash row", () -> CardsTest.row(main.findViewById(R.id.payment_options_list), cash) != null);
        CardsTest.tap(CardsTest.row(main.findViewById(R.id.payment_options_list), cash));
        OrderCreationTest.settle();

        OrderCreationTest.tapTheOrderButton(main);
        Intent started = InitialActivityTest.nextStarted(main);
        assertNotNull("the order is created", started);
        assertEquals(1, stand.server.orders.orders.size());
        Orders.Order order = stand.server.orders.orders.values().iterator().next();
        assertEquals("cash", order.paymentType);
        assertFalse(order.useBonus);
        assertEquals("+79123456789", order.clientId);
    }
}
