package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import standin.StandInServer;

/**
 * The checks on the way to an order: a departure outside the service area cannot be ordered, and an order the server
 * refuses, by its answer or by its code, leaves the client on the main screen with the server's reason.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrderRulesTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void aDepartureOutOfTheAreaOrARefusalCreatesNoOrder() throws Exception {
        // the service area: 10 km around the city centre; the airport lies about 25 km away
        stand.server.config.settings(standin.Config.GROUP).addProperty("radius_of_taxi_service", 10000);
        // Every create_order request is answered with a success envelope whose data says no_crews,
        // so this refusal comes from the answer's content, not from an error code.
        stand.server.on("create_order", form -> {
            JsonObject data = new JsonObject();
            data.addProperty("result", "no_crews");
            data.addProperty("message", "No free cars nearby");
            return StandInServer.ok(data);
        });
        MainActivity main = OrderCreationTest.openTheMainScreenSignedIn(stand.server);

        OrderCreationTest.pickAddress(main, R.id.departure_address_view, "Airport");
        OrderCreationTest.pickAddress(main, R.id.arrival_address_views, "Park Avenue 10");
        // With a radius of 10000 m and the airport about 25 km out, the footer holds the
        // out-of-area text instead of a price.
        assertEquals(main.getString(R.string.not_in_radius_of_taxi), OrderCreationTest.footerText(main));
        OrderCreationTest.tapTheOrderButton(main);
        OrderCreationTest.settle();
        // Null here means the tap started no order screen and opened no dialog.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());

        // Moving the departure inside the radius brings the price back, so the next tap reaches
        // the server.
        OrderCreationTest.pickAddress(main, R.id.departure_address_view, "Main Street 5");
        OrderCreationTest.waitFor("the price", () -> OrderCreationTest.offersToOrder(main));
        OrderCreationTest.tapTheOrderButton(main);
        OrderCreationTest.settle();
        assertNull("a refused order opens no order screen", shadowOf(main).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("the refusal is shown", dialog);
        assertTrue(dialog.isShowing());
        assertEquals("No free cars nearby", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The refused request left no order stored on the server.
        assertEquals(0, stand.server.orders.orders.size());

        // refused by its code: the dialog tells the server's reason, not the code
        stand.server.on("create_order", form -> StandInServer.error(standin.Accounts.INVALID_SESSION, "invalid session"));
        // The first alert is closed with its positive button before the next tap; its instance is
        // kept so the wait below can tell a new dialog from it.
        CrewChoiceTest.tapAtCentre(((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE));
        OrderCreationTest.tapTheOrderButton(main);
        // getLatestDialog returns the most recent dialog, so comparing with the old instance waits
        // for the new refusal rather than reading the old message.
        OrderCreationTest.waitFor("the refusal", () -> ShadowDialog.getLatestDialog() != dialog);
        assertEquals("invalid session", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void confirmingTheCashlessOfferCreatesTheOrder() throws Exception {
        // the client pays from the balance, taps Order and agrees to the cashless offer: the order is created
        stand.server.config.settings(standin.Config.GROUP).addProperty("payment_cashless_enabled", true);
        stand.server.config.settings(standin.Config.GROUP).addProperty("client_payment_cashless_allowed", true);
        MainActivity main = OrderCreationTest.openTheMainScreenSignedIn(stand.server);
        OrderCreationTest.pickAddress(main, R.id.departure_address_view, "Main Street 5");
        OrderCreationTest.pickAddress(main, R.id.arrival_address_views, "Park Avenue 10");
        RecyclerView types = OrderCreationTest.find(main.findViewById(R.id.crew_types_view_container), RecyclerView.class);
        // The wait needs the price and at least two tiles, because child 1 is tapped next and
        // would be null with only one tile.
        OrderCreationTest.waitFor("the price and the tiles", () -> OrderCreationTest.offersToOrder(main) && types.getChildCount() > 1);
        OrderCreationTest.settle();
        CrewChoiceTest.tapAtCentre(types.getChildAt(1));
        OrderCreationTest.settle();
        CrewChoiceTest.tapAtCentre(main.findViewById(R.id.select_payment_options_tab_view));
        String balance = main.getString(R.string.activity_balance_item_client_type_individual);
        // the list shows loading its cards first; the finger waits for it to end
        OrderCreationTest.waitFor("the balance row", () -> CardsTest.row(main.findViewById(R.id.payment_options_list), balance) != null
                && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()));
        OrderCreationTest.settle();
        CrewChoiceTest.tapAtCentre(CardsTest.row(main.findViewById(R.id.payment_options_list), balance));
        OrderCreationTest.settle();

        OrderCreationTest.tapTheOrderButton(main);
        // offer() stays null until the fragment with the offer tag exists and its view is shown,
        // so the wait holds until the dialog is really up.
        OrderCreationTest.waitFor("the cashless offer", () -> offer(main) != null);
        OrderCreationTest.settle();
        CrewChoiceTest.tapAtCentre(offer(main).findViewById(R.id.dialog_positive_button));
        // Creation is checked on the server side, by its order count reaching one.
        OrderCreationTest.waitFor("the order is created", () -> stand.server.orders.orders.size() == 1);
    }

    /** The cashless offer's view, once it shows. */
    private static View offer(MainActivity main) {
        // Null is returned while the fragment is missing, has no view yet or its view is not
        // shown, so a dismissed offer reads as absent.
        Fragment offer = main.getSupportFragmentManager().findFragmentByTag("CASHLESS_OFFER_DIALOG_TAG");
        return offer != null && offer.getView() != null && offer.getView().isShown() ? offer.getView() : null;
    }
}
