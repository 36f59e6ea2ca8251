/*
 * With destination_required added to the group settings, the test signs in, picks only a departure
 * address and taps the order button. It then checks that no activity started, that the fragment
 * tagged STRICT_ADDRESSES_CHECK_DIALOG_TAG exists with a positive button, and that the server
 * recorded no order.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import androidx.fragment.app.Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;

/** Where the service requires a destination, an order with none is not created and the client is told why. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DestinationRequiredTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void anOrderWithNoDestinationShowsTheAddressesMessage() throws Exception {
        // Added before the main screen is opened, so the setting is present from the start of the
        // session.
        stand.server.config.settings(standin.Config.GROUP).addProperty("destination_required", true);
        MainActivity main = OrderCreationTest.openTheMainScreenSignedIn(stand.server);

        OrderCreationTest.pickAddress(main, R.id.departure_address_view, "Main Street 5");
        OrderCreationTest.settle();
        // Only the departure is filled in, and the arrival stays empty.
        OrderCreationTest.tapTheOrderButton(main);
        OrderCreationTest.settle();

        // getNextStartedActivity returns null when no activity was started, so no order screen was
        // launched.
        assertNull("no order screen opens", shadowOf(main).getNextStartedActivity());
        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("STRICT_ADDRESSES_CHECK_DIALOG_TAG");
        assertNotNull("the addresses message is shown", dialog);
        assertNotNull(dialog.getView().findViewById(R.id.dialog_positive_button));
        // An empty orders map shows that no order reached the server, not just that the screen
        // stayed put.
        assertEquals(0, stand.server.orders.orders.size());
    }
}
