/*
 * Checks that when the server offers two cities, choosing the second one at start-up restarts the
 * app into that city's group. The server config gets a second city with one group, "2", that takes
 * orders without sign-in. The test clicks that city and follows the restart intent into
 * InitialActivity. It then expects InitialActivity to start MainActivity straight away and the
 * current group to be "2".
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;

/** A service in two cities: the city picked at the start restarts the app with that city's group. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SelectCityActivityTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void theSecondCityRestartsTheAppWithItsGroup() throws Exception {
        stand.server.config.addCity("Second City");
        stand.server.config.addGroup("2", "Second", "Second City");
        // the second city's group takes orders without sign-in, the first one's does not
        stand.server.config.settings("2").addProperty("auth_required", false);

        SelectCityActivity select = Robolectric.buildActivity(SelectCityActivity.class,
                InitialActivityTest.startTheApp()).setup().get();
        ListView cities = select.findViewById(R.id.select_city_list);
        // One city comes from the server's base config and the other is added above, so the list
        // holds two.
        assertEquals(2, cities.getCount());
        // The added city comes after the base one, at position 1.
        assertEquals("Second City", cities.getItemAtPosition(1));
        InitialActivityTest.screenshot(select, "select_city");
        // Runs the ListView's item-click handling for position 1, as a tap on the row would.
        shadowOf(cities).performItemClick(1);

        // The choice is applied by starting InitialActivity again, not by moving on to the main
        // screen.
        Intent restart = shadowOf(select).getNextStartedActivity();
        assertEquals(InitialActivity.class.getName(), restart.getComponent().getClassName());
        InitialActivity initial = Robolectric.buildActivity(InitialActivity.class, restart).setup().get();
        // Reaching MainActivity rather than a sign-in screen shows that the new group's settings,
        // with sign-in not required, are now in use.
        assertEquals(MainActivity.class.getName(),
                InitialActivityTest.nextStarted(initial).getComponent().getClassName());
        // Reads the group id from the VtmGroupProvider singleton after the restarted
        // InitialActivity has set up.
        assertEquals("2", VtmGroupProvider.getInstance().getCurrentGroupId());
    }
}
