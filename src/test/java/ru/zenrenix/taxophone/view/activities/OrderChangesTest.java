/*
 * Drives the active order screen while the search for a car goes on. Each test orders through
 * ActiveOrderTest.orderACar with selfDriving off, opens the price raise, taps its plus, and waits
 * for the server's order to hold a raise of 50 and the raised cost. The tests differ in how the
 * raise is left. One uses Done, one uses Back in two rounds, and one uses Done from the pulled-up
 * details; that last one then has the server assign a crew and move the order on. On a timeout,
 * failures are rethrown with the screen's texts.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.taxophone.view.activities.ActiveOrderTest.orderACar;
import static ru.zenrenix.taxophone.view.activities.ActiveOrderTest.shownText;
import static ru.zenrenix.taxophone.view.activities.ActiveOrderTest.tapControl;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.settle;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.waitFor;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;
import ru.zenrenix.taxophone.view.view.special_transport_attrs.AccelerationAttrNumber;

/** While the service searches for a car, the client raises the price of the order and changes the order. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrderChangesTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void raisesThePriceWhileSearching() throws Exception {
        // Set before ordering, so the order's later stages come only from this test's calls.
        stand.server.orders.selfDriving = false;
        SelectCrewActivity screen = orderACar(stand);
        long id = stand.server.orders.lastOrderId();
        View root = screen.getWindow().getDecorView();
        // The cost before the raise; the checks below compare against it plus 50.
        double price = stand.server.orders.orders.get(id).cost;

        // the client opens the price raise and adds one step (50) to the price
        tapControl(screen, R.id.acceleration_button, R.id.order_button_clickable_back);
        settle();
        InitialActivityTest.screenshot(screen, "order_raise_open");
        AccelerationAttrNumber raise = OrderCreationTest.find(root, AccelerationAttrNumber.class);
        assertNotNull("the raise shows:\n" + shownText(root), raise);
        // The cost is cast to long before the search, so a cost of 350.0 is looked for as 350.
        assertTrue("the price shows:\n" + shownText(root), shownText(root).contains(String.valueOf((long) price)));
        CrewChoiceTest.tapAtCentre(raise.findViewById(R.id.value_plus));
        // On a timeout, the error is rethrown carrying what the screen showed.
        try {
            waitFor("the raise on the server", () -> stand.server.orders.orders.get(id).raise == 50);
        } catch (AssertionError e) {
            throw new AssertionError("shown:\n" + shownText(root), e);
        }
        // One step of 50 raises the server's cost by 50.
        assertEquals(price + 50, stand.server.orders.orders.get(id).cost, 0.001);
        String newPrice = String.valueOf((long) (price + 50));
        try {
            waitFor("the new price", () -> shownText(root).contains(newPrice));
        } catch (AssertionError e) {
            throw new AssertionError("shown:\n" + shownText(root), e);
        }
        InitialActivityTest.screenshot(screen, "order_raised");

        // Done closes the raise and shows the order's controls again
        CrewChoiceTest.tapAtCentre(root.findViewById(R.id.accelerate_button));
        settle();
        waitFor("the raise closed:\n" + shownText(root), () -> !raise.isShown()
                && screen.findViewById(R.id.acceleration_button).isShown());
    }

    /** The client raises the price, leaves the raise with Back and, the search going on, raises it once more. */
    @Test
    public void raisesThePriceTwice() throws Exception {
        stand.server.orders.selfDriving = false;
        SelectCrewActivity screen = orderACar(stand);
        long id = stand.server.orders.lastOrderId();
        View root = screen.getWindow().getDecorView();
        View speedUp = screen.findViewById(R.id.acceleration_button);
        double price = stand.server.orders.orders.get(id).cost;
        // Two rounds: the raise adds to the one the order already holds, so round 1 expects the
        // first cost plus 50 and round 2 expects it plus 100.
        for (int step = 1; step <= 2; step++) {
            CrewChoiceTest.tapAtCentre(speedUp);
            settle();
            AccelerationAttrNumber raise = OrderCreationTest.find(root, AccelerationAttrNumber.class);
            assertTrue("the raise opens, step " + step + ":\n" + shownText(root), raise != null && raise.isShown());
            // A reopened raise must show one row, not stack a second beside the first.
            assertEquals("one raise row", 1, ((ViewGroup) raise.getParent()).getChildCount());
            // the second "+" adds to the raise the order holds, so the price rises again
            CrewChoiceTest.tapAtCentre(raise.findViewById(R.id.value_plus));
            double raised = price + 50 * step;
            waitFor("the price " + raised, () -> stand.server.orders.orders.get(id).cost == raised);
            // Back closes the raise; two settles let its closing run out before Speed up is
            // checked.
            screen.onBackPressed();
            settle();
            settle();
            assertTrue("Speed up stays:\n" + shownText(root), speedUp.isShown());
        }
    }

    /**
     * The client raises the price from the pulled-up details: Done brings the sheet down to the order's status, and
     * the crew that then comes shows on its card.
     */
    @Test
    public void aRaiseFromTheDetailsComesDownToTheOrder() throws Exception {
        stand.server.orders.selfDriving = false;
        SelectCrewActivity screen = orderACar(stand);
        long id = stand.server.orders.lastOrderId();
        View root = screen.getWindow().getDecorView();
        // The sheet is pulled up first, so the raise is opened from the details.
        OrderEditTest.pullUp(screen.findViewById(R.id.draggable_container));
        CrewChoiceTest.tapAtCentre(screen.findViewById(R.id.acceleration_button));
        settle();
        CrewChoiceTest.tapAtCentre(OrderCreationTest.find(root, AccelerationAttrNumber.class).findViewById(R.id.value_plus));
        waitFor("the raise on the server", () -> stand.server.orders.orders.get(id).raise == 50);
        CrewChoiceTest.tapAtCentre(root.findViewById(R.id.accelerate_button));
        settle();
        InitialActivityTest.screenshot(screen, "order_raised_from_details");
        // After Done, the sheet is down at the order's status message.
        assertTrue("the order's status:\n" + shownText(root), ActiveOrderTest.seen(root.findViewById(R.id.info_message)));

        // The search does not end on its own here, so the test assigns the crew and then sets the
        // moving status.
        stand.server.orders.assignCrew(id);
        waitFor("the crew", () -> shownText(root).contains("A123BC"));
        stand.server.orders.moveTo(id, "moving_to_source_address");
        waitFor("on its way", () -> shownText(root).contains("on its way"));
        settle();
        assertTrue("the crew card:\n" + shownText(root), ActiveOrderTest.seen(root.findViewById(R.id.crews_info_view)));
    }
}
