package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;

/** The crew drives the client to the end: the server finishes the order and the app opens the finish screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrderFinishRoutingTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void aFinishedOrderOpensTheFinishScreen() throws Exception {
        // the server does not move this order on by itself, so the test sets each state in turn.
        stand.server.orders.selfDriving = false;
        SelectCrewActivity screen = ActiveOrderTest.orderACar(stand);
        long id = stand.server.orders.lastOrderId();
        stand.server.orders.moveTo(id, "client_inside");

        stand.server.orders.finish(id);
        Intent next = null;
        // up to four calls to nextStarted, stopping at the first one that returns an intent.
        for (int i = 0; i < 4 && next == null; i++) {
            next = InitialActivityTest.nextStarted(screen);
        }
        assertNotNull("the finished order leaves the active order screen", next);
        assertEquals(FinishOrderActivity.class.getName(), next.getComponent().getClassName());
        // the active order screen closes as it starts the finish screen.
        assertTrue(screen.isFinishing());
    }
}
