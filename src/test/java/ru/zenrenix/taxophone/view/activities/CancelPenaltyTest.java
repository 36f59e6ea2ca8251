/*
 * Orders a car through ActiveOrderTest.orderACar with a cancellation_info text configured and a
 * cancel cost of 150 set on the new order, then taps Cancel. The first dialog must show that text.
 * Its negative button closes it, a second Cancel tap opens it again and the server state is still
 * "new", and only the positive button moves the order to "aborted". Every wait checks shownDialog
 * on the same screen.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static ru.zenrenix.taxophone.view.activities.ActiveOrderTest.shownDialog;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.waitFor;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;

/**
 * Cancelling an order that would cost the client shows the service's terms first; going back keeps the order and Cancel
 * asks again; confirming cancels it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CancelPenaltyTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void aCancelThatCostsAsksWithTheTermsFirst() throws Exception {
        stand.server.orders.selfDriving = false;
        stand.server.config.settings(standin.Config.GROUP).addProperty("cancellation_info", "Cancelling now costs 150");
        SelectCrewActivity screen = ActiveOrderTest.orderACar(stand);
        long id = stand.server.orders.lastOrderId();
        // The cost is set after orderACar has created the order, whose id lastOrderId gives.
        stand.server.orders.setCancelCost(id, 150);

        View cancel = screen.findViewById(R.id.order_cancel_button).findViewById(R.id.order_button_clickable_back);
        // tapAtCentre taps at the view's centre rather than calling performClick.
        CrewChoiceTest.tapAtCentre(cancel);
        waitFor("the penalty dialog", () -> shownDialog(screen) != null);
        DialogFragment penalty = shownDialog(screen);
        assertEquals("Cancelling now costs 150",
                ((TextView) penalty.getView().findViewById(R.id.dialog_message)).getText().toString());
        // the client goes back, then taps Cancel again
        CrewChoiceTest.tapAtCentre(penalty.getView().findViewById(R.id.dialog_negative_button));
        waitFor("the dialog closed", () -> shownDialog(screen) == null);
        CrewChoiceTest.tapAtCentre(cancel);
        waitFor("the penalty dialog again", () -> shownDialog(screen) != null);
        // Checked while the second dialog is open: backing out of the first did not cancel the
        // order.
        assertEquals("the order stays until confirmed", "new", stand.server.orders.stateOf(id));
        CrewChoiceTest.tapAtCentre(shownDialog(screen).getView().findViewById(R.id.dialog_positive_button));
        waitFor("the cancel", () -> "aborted".equals(stand.server.orders.stateOf(id)));
    }
}
