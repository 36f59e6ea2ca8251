/*
 * Checks ordering for a company the signed-in client may also order for. The first test taps the
 * second client-type chip on the payment tab, waits for a price again, and checks that the created
 * order's clientId is the company's. The second opens the payment page with three cards and
 * switches chips by a tap, checking that AccountHolder follows. It then scrolls the add-card row
 * fully into view and taps it to reach AddCardPromptDialog. The chips helper finds the chip
 * recycler inside the client-type button.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.core.account.AccountHolder;
import ru.zenrenix.taxophone.fragments.dialogs.AddCardPromptDialog;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;

/** A client who may also order for a company switches to it on the payment page: the order is the company's. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrderClientTypeTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    private static RecyclerView chips(MainActivity main) {
        // Looked up anew on each call, so polls see the current view tree.
        return main.findViewById(R.id.client_type_button).findViewById(R.id.recycler);
    }

    @Test
    public void theOrderIsMadeForTheClientChosen() throws Exception {
        // Links company-7 to PHONE, so the chips list two clients, with the company at index 1.
        stand.server.clients.addCompany(CardsTest.PHONE, "company-7", "Northwind");
        MainActivity main = OrderCreationTest.openTheMainScreenSignedIn(stand.server);
        OrderCreationTest.pickAddress(main, R.id.departure_address_view, "Main Street 5");
        OrderCreationTest.pickAddress(main, R.id.arrival_address_views, "Park Avenue 10");
        OrderCreationTest.waitFor("the price", () -> OrderCreationTest.offersToOrder(main));

        main.findViewById(R.id.select_payment_options_tab_view).performClick();
        // The null check comes first, as the button may be absent before the tab opens.
        OrderCreationTest.waitFor("the person and the company", () -> main.findViewById(R.id.client_type_button) != null
                && main.findViewById(R.id.client_type_button).isShown() && chips(main).getChildCount() == 2);
        chips(main).getChildAt(1).performClick();
        OrderCreationTest.settle();
        // The price is awaited again after the switch, before the order is made.
        OrderCreationTest.waitFor("the price", () -> OrderCreationTest.offersToOrder(main));

        OrderCreationTest.tapTheOrderButton(main);
        assertNotNull("the order is created", InitialActivityTest.nextStarted(main));
        assertEquals("company-7", stand.server.orders.orders.values().iterator().next().clientId);
    }

    /** The payment page's first opening after a tariff tile: the chips work and the add-card row can be reached. */
    @Test
    public void theFirstOpeningAfterATileShowsTheChipsAndTheAddCardRow() throws Exception {
        stand.server.clients.addCompany(CardsTest.PHONE, "company-7", "Northwind");
        // three cards: the payment page is taller than the room above the tabs
        MainActivity main = OrderPaymentOptionsTest.openThePaymentPage(stand, "5500000000000004", "5500000000000012", "5500000000000020");
        View list = main.findViewById(R.id.payment_options_list);
        // Waits until both chips are laid out with a height above 0 and the last card's row,
        // ending 0020, exists.
        OrderCreationTest.waitFor("the chips and the cards", () -> chips(main).getChildCount() == 2
                && chips(main).getChildAt(0).getHeight() > 0 && CardsTest.row(list, "•••• 0020") != null);
        OrderCreationTest.settle();

        // a chip switches the client
        CrewChoiceTest.tapAtCentre(chips(main).getChildAt(1));
        // The tap switches the selected client at once, before any settle.
        assertEquals("company-7", AccountHolder.getInstance().getSelectedClient().getId());
        OrderCreationTest.settle();

        // the add-card row scrolls into view, whole, and a tap starts adding a card
        View addCard = CardsTest.row(list, main.getString(R.string.select_payment_options_add_card));
        // Asks the scrolling parents to bring the whole row on screen, immediately rather than
        // with an animated scroll.
        addCard.requestRectangleOnScreen(new Rect(0, 0, addCard.getWidth(), addCard.getHeight()), true);
        OrderCreationTest.settle();
        Rect seen = new Rect();
        // A visible height equal to the row's own height means no part is cut off.
        assertTrue("the add-card row shows whole", addCard.getGlobalVisibleRect(seen) && seen.height() == addCard.getHeight());
        CrewChoiceTest.tapAtCentre(addCard);
        // The add-card tap must put AddCardPromptDialog among the screen's fragments.
        CardsTest.waitFor("the card agreement", () -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(fragment -> fragment instanceof AddCardPromptDialog));
    }
}
