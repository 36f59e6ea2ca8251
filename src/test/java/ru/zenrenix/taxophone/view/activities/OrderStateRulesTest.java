package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.taxophone.view.activities.ActiveOrderTest.shownDialog;
import static ru.zenrenix.taxophone.view.activities.ActiveOrderTest.tapControl;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.settle;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.waitFor;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;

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

/** How the active order screen follows the server's states, and when the client may cancel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrderStateRulesTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void cancelWaitsForConsentAndTheScreenFollowsTheStatesToAnAbort() throws Exception {
        stand.server.orders.selfDriving = false;
        SelectCrewActivity screen = ActiveOrderTest.orderACar(stand);
        long id = stand.server.orders.lastOrderId();

        // cancelling now costs the client: declining the confirmation keeps the order, and the client may ask again
        stand.server.orders.setCancelCost(id, 100);
        for (int i = 0; i < 2; i++) {
            tapControl(screen, R.id.order_cancel_button, R.id.order_button_clickable_back);
            settle();
            DialogFragment confirmation = shownDialog(screen);
            assertNotNull("cancelling asks first, time " + (i + 1), confirmation);
            confirmation.getView().findViewById(R.id.dialog_negative_button).performClick();
            settle();
            assertNull(shownDialog(screen));
            assertEquals("new", stand.server.orders.stateOf(id));
        }

        // the crew comes to the place: the client can say they are coming out, and may still cancel
        stand.server.orders.moveTo(id, "crew_at_place");
        View coming = screen.findViewById(R.id.client_coming_button);
        waitFor("the coming-out button", () -> coming.getVisibility() == View.VISIBLE);
        assertTrue(OrderManager.getInstance().canCancel());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.order_cancel_button).getVisibility());

        // the service aborts the order: the client is told, and goes back to the main screen
        stand.server.orders.moveTo(id, "aborted");
        waitFor("the abort notice", () -> shownDialog(screen) != null);
        shownDialog(screen).getView().findViewById(R.id.dialog_positive_button).performClick();
        Intent next = InitialActivityTest.nextStarted(screen);
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
