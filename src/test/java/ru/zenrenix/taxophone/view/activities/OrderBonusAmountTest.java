/*
 * Checks spending part of a bonus balance. With 45 bonuses and postpay off, the client prices a
 * route, taps the chosen tariff's tile again and opens the bonus screen from the payment list. The
 * footer must show the reduced and full prices when all the bonuses are spent. The client then
 * switches to a custom amount, types 30.25 and orders; the server's order must carry useBonus and
 * a bonusSum of 30.25.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;
import ru.zenrenix.taxophone.view.view.main_menu.ActionCardView;
import standin.Orders;

/**
 * On the payment page's bonus screen the client with 45 bonuses on the account spends all of them (the price is
 * struck through) or part of them: the order carries that amount.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrderBonusAmountTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void theCreatedOrderCarriesTheBonusAmountChosen() throws Exception {
        // The balance of 45 is what bonus_count shows once the switch is on.
        stand.server.clients.setBonus(CardsTest.PHONE, 45);
        // Without postpay the order button asks no "pay with bonuses?" question (see OrderBonusPaymentTest).
        stand.server.config.settings(standin.Config.GROUP).addProperty("payment_postpay", false);
        MainActivity main = OrderCreationTest.openTheMainScreenSignedIn(stand.server);
        OrderCreationTest.pickAddress(main, R.id.departure_address_view, "Main Street 5");
        OrderCreationTest.pickAddress(main, R.id.arrival_address_views, "Park Avenue 10");
        OrderCreationTest.waitFor("the price", () -> OrderCreationTest.offersToOrder(main));
        // the chosen tariff's tile, tapped again, shows the payment tab
        ArrayList<View> views = new ArrayList<>();
        // The tariff tile is found by its text, and the first match is taken.
        main.getWindow().getDecorView().findViewsWithText(views, "Economy", View.FIND_VIEWS_WITH_TEXT);
        CrewChoiceTest.tapAtCentre(views.get(0));
        OrderCreationTest.settle();
        CrewChoiceTest.tapAtCentre(main.findViewById(R.id.select_payment_options_tab_view));
        views.clear();
        // The list is cleared above and refilled on each poll; the wait ends once the payment list
        // holds a view with the bonus text.
        OrderCreationTest.waitFor("the bonus row", () -> {
            main.findViewById(R.id.payment_options_list).findViewsWithText(views,
                    main.getString(R.string.select_payment_options_bonus), View.FIND_VIEWS_WITH_TEXT);
            return !views.isEmpty();
        });
        View row = views.get(0);
        // Climbs from the matched text to the enclosing ActionCardView, whose clickable area opens
        // the bonus screen.
        while (!(row instanceof ActionCardView)) {
            row = (View) row.getParent();
        }
        CrewChoiceTest.tapAtCentre(row.findViewById(R.id.action_card_clickable));
        OrderCreationTest.settle();

        CrewChoiceTest.tapAtCentre(main.findViewById(R.id.bonus_switch));
        assertEquals("45.00", ((TextView) main.findViewById(R.id.bonus_count)).getText().toString());
        // Spending all 45 gives the reduced price first and the full price second: 117.00 less 45
        // is 72.00.
        assertEquals("all the bonuses", "~72.00 ₽ ~117.00 ₽ Done", OrderCreationTest.footerText(main));
        // Switches from spending every bonus to a typed custom amount.
        CrewChoiceTest.tapAtCentre(main.findViewById(R.id.bonus_view_custom_usage).findViewById(R.id.radio_button_clickable));
        // typed a key at a time: the amount takes the two fraction digits of the amount format "%.2f"
        EditText amount = main.findViewById(R.id.bonus_selected_value);
        // Cleared first, so the typed keys replace what the field held; each key is appended on
        // its own so the field's input handling sees every keystroke.
        amount.setText("");
        for (char key : "30.25".toCharArray()) {
            amount.append(String.valueOf(key));
        }
        assertEquals("30.25", amount.getText().toString());
        // This first tap acts on the footer that read Done, leaving the bonus screen with the
        // amount kept.
        OrderCreationTest.tapTheOrderButton(main);
        OrderCreationTest.settle();
        // 117.00 less the typed 30.25 gives 86.75.
        assertEquals("~86.75 ₽ ~117.00 ₽ Order", OrderCreationTest.footerText(main));

        OrderCreationTest.tapTheOrderButton(main);
        assertNotNull("the order is created", InitialActivityTest.nextStarted(main));
        // This flow creates a single order, so the first value is that order.
        Orders.Order order = stand.server.orders.orders.values().iterator().next();
        assertTrue(order.useBonus);
        assertEquals(30.25, order.bonusSum, 0.001);
    }
}
