/*
 * Robolectric UI tests of the crew-type tiles on the main screen. Both tests follow the same path:
 * they edit the server's data through the rule, open the signed-in main screen, pick a departure
 * and an arrival, and wait until an order with a price is offered. One test taps the second tile
 * twice and checks that details show only after the second tap. The other sets the tariff kind,
 * then checks the sign's visibility and its horizontal place in the first tile.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;
import ru.zenrenix.taxophone.view.view.main_menu.CrewGroupDetailInfoPagerView;

/** Tapping the crew type that is already chosen opens its tariff details; a tariff other than the usual shows its sign. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TariffDetailsTest {
    /**
     * Each test edits the server's data held by this rule before the main screen opens, so the
     * screen loads the edited values.
     */
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    private static boolean detailsShown(MainActivity main) {
        // True only when a CrewGroupDetailInfoPagerView exists under the decor view and isShown
        // holds, which needs it and every ancestor visible and attached; a view that exists but is
        // hidden counts as not shown.
        CrewGroupDetailInfoPagerView details = OrderCreationTest.find(main.getWindow().getDecorView(),
                CrewGroupDetailInfoPagerView.class);
        return details != null && details.isShown();
    }

    @Test
    public void aSecondTapOnTheChosenTypeOpensItsDetails() throws Exception {
        // the service marks Comfort deselectable: the list reports a tap on it once it is chosen
        stand.server.fleet.crewTypes(standin.Config.GROUP).get(1).getAsJsonObject().addProperty("deselectable", true);
        MainActivity main = OrderCreationTest.openTheMainScreenSignedIn(stand.server);
        OrderCreationTest.pickAddress(main, R.id.departure_address_view, "Main Street 5");
        OrderCreationTest.pickAddress(main, R.id.arrival_address_views, "Park Avenue 10");
        OrderCreationTest.waitFor("the price", () -> OrderCreationTest.offersToOrder(main));

        // Child 1 is the second tile, the type marked above; getChildAt reads laid-out children,
        // so at least two tiles must be on screen.
        RecyclerView types = OrderCreationTest.find(main.findViewById(R.id.crew_types_view_container), RecyclerView.class);
        types.getChildAt(1).findViewById(R.id.root).performClick();
        OrderCreationTest.settle();
        assertFalse("the first tap chooses the type", detailsShown(main));
        // The list is looked up anew rather than reused, since the first tap may rebind or replace
        // the RecyclerView and its children.
        types = OrderCreationTest.find(main.findViewById(R.id.crew_types_view_container), RecyclerView.class);
        types.getChildAt(1).findViewById(R.id.root).performClick();
        OrderCreationTest.settle();
        assertTrue("the second tap opens its details", detailsShown(main));
    }

    @Test
    public void aReducedTariffsSignSitsBesideThePriceWithinTheTile() throws Exception {
        // Set before the screen opens, so the first price offered already carries this tariff
        // kind.
        stand.server.orders.tariffKind = "REDUCED";
        MainActivity main = OrderCreationTest.openTheMainScreenSignedIn(stand.server);
        OrderCreationTest.pickAddress(main, R.id.departure_address_view, "Main Street 5");
        OrderCreationTest.pickAddress(main, R.id.arrival_address_views, "Park Avenue 10");
        OrderCreationTest.waitFor("the price", () -> OrderCreationTest.offersToOrder(main));

        View tile = OrderCreationTest.find(main.findViewById(R.id.crew_types_view_container), RecyclerView.class)
                .getChildAt(0);
        View price = tile.findViewById(R.id.min_price), sign = tile.findViewById(R.id.inc_image_view);
        View box = tile.findViewById(R.id.border_view);
        // The screenshot comes before the asserts, so the image exists even when they fail.
        InitialActivityTest.screenshot(main, "reduced_tariff");
        assertTrue(sign.isShown());
        // The message prints all three horizontal spans, so a failure shows the positions. The
        // check needs price then sign, left to right, both inside the border: box 0..300, price
        // 20..120, sign 124..148 passes, while a sign at 110..134 overlaps the price and fails.
        assertTrue(price.getLeft() + ".." + price.getRight() + " " + sign.getLeft() + ".." + sign.getRight() + " in "
                + box.getLeft() + ".." + box.getRight(), box.getLeft() <= price.getLeft()
                && price.getRight() <= sign.getLeft() && sign.getRight() <= box.getRight());
    }
}
