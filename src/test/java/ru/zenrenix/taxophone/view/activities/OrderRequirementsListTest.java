/*
 * Opens the main screen signed in, prices a route, then opens and closes the options page three
 * times, each time reading the option names from the list's adapter. The first opening only loads
 * the list; the second and third must read the same three names, so opening the page again adds no
 * duplicates.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter;

/** The options page lists each option once, however often it is opened. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrderRequirementsListTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    /** Opens the options page, reads the names it lists and closes it again. */
    private static String openTheOptions(MainActivity main) throws InterruptedException {
        // The same tab both opens and closes the page, so the helper closes it again before
        // returning and each call starts from the same state.
        main.findViewById(R.id.select_requirements_tab_view).performClick();
        OrderCreationTest.settle();
        RecyclerView list = main.findViewById(R.id.requirements_recycler);
        StringBuilder names = new StringBuilder();
        // Names come from the adapter's data, not from the rows drawn, so options off screen are
        // counted too; each name gets a trailing comma and space, which the expected strings keep.
        for (Requirement requirement : ((RequirementsAdapter) list.getAdapter()).getRequirements()) {
            names.append(requirement.getName()).append(", ");
        }
        main.findViewById(R.id.select_requirements_tab_view).performClick();
        OrderCreationTest.settle();
        return names.toString();
    }

    @Test
    public void theOptionsAreListedOnce() throws Exception {
        MainActivity main = OrderCreationTest.openTheMainScreenSignedIn(stand.server);
        OrderCreationTest.pickAddress(main, R.id.departure_address_view, "Main Street 5");
        OrderCreationTest.pickAddress(main, R.id.arrival_address_views, "Park Avenue 10");
        OrderCreationTest.waitFor("the price", () -> OrderCreationTest.offersToOrder(main));

        openTheOptions(main);
        assertEquals("Child seat, Pet, Raise the price, ", openTheOptions(main));
        assertEquals("Child seat, Pet, Raise the price, ", openTheOptions(main));
    }
}
