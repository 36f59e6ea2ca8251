package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.taxophone.view.activities.ActiveOrderTest.tapControl;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.settle;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.waitFor;

import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.order_flow.OrderManager;

/** The crew is at the place: the client tells the driver they are coming out, and asks to be called back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ComingOutTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void saysComingOutOnceAndAsksForACallback() throws Exception {
        stand.server.orders.selfDriving = false;
        // the crew that takes the order has no phone of its own: a call asks the service to call back
        stand.server.orders.crews.get(0).getAsJsonObject().remove("phone");
        SelectCrewActivity screen = ActiveOrderTest.orderACar(stand);
        long id = stand.server.orders.lastOrderId();
        stand.server.orders.moveTo(id, "crew_at_place");
        View coming = screen.findViewById(R.id.client_coming_button);
        waitFor("the coming-out button", () -> coming.getVisibility() == View.VISIBLE);

        // the client is coming out: the server hears it, and the button goes and stays gone at the next state
        tapControl(screen, R.id.client_coming_button, R.id.order_button_clickable_back);
        waitFor("coming out on the server", () -> stand.server.orders.orders.get(id).clientComing);
        waitFor("the button hidden", () -> coming.getVisibility() == View.GONE);
        stand.server.orders.moveTo(id, "crew_at_place");
        waitFor("the next state", () -> OrderManager.getInstance().getCurrentOrder().getLastUpdate()
                == stand.server.orders.orders.get(id).lastUpdate);
        settle();
        assertEquals(View.GONE, coming.getVisibility());

        // the call button asks for a callback
        tapControl(screen, R.id.driver_call_button, R.id.order_button_clickable_back);
        waitFor("the callback on the server", () -> stand.server.orders.orders.get(id).callbacks == 1);
        waitFor("the callback notice", () -> screen.getString(R.string.select_crew_activity_call_request_send)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen.findViewById(R.id.driver_call_button).isShown());
    }
}
