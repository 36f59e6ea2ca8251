/*
 * Checks that a city served by two groups leads from the city choice to a group choice, and that
 * the group picked there restarts the app with it. The server config gets a second city with
 * groups "2" and "3", and only "3" skips sign-in. Clicking that city must start SelectVtmActivity
 * instead of a restart. Clicking the second group must start InitialActivity, which then goes on
 * to MainActivity with group "3" current.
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

/** A city with two groups: picking it at the start goes on to the group choice, and the group restarts the app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SelectVtmActivityTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void theGroupPickedRestartsTheAppWithIt() throws Exception {
        stand.server.config.addCity("Second City");
        stand.server.config.addGroup("2", "North", "Second City");
        // The second group in the city makes the choice go on to SelectVtmActivity; with one group
        // the city choice restarts the app directly.
        stand.server.config.addGroup("3", "South", "Second City");
        // Only "3" is opened to orders without sign-in, so reaching MainActivity without signing
        // in depends on that group being the one chosen.
        stand.server.config.settings("3").addProperty("auth_required", false);

        SelectCityActivity city = Robolectric.buildActivity(SelectCityActivity.class,
                InitialActivityTest.startTheApp()).setup().get();
        // Position 1 is the added city, after the one from the base config.
        shadowOf((ListView) city.findViewById(R.id.select_city_list)).performItemClick(1);
        Intent next = shadowOf(city).getNextStartedActivity();
        assertEquals(SelectVtmActivity.class.getName(), next.getComponent().getClassName());

        SelectVtmActivity select = Robolectric.buildActivity(SelectVtmActivity.class, next).setup().get();
        ListView groups = select.findViewById(R.id.select_vtm_list);
        // Both groups of the chosen city are listed, in the order they were added.
        assertEquals(2, groups.getCount());
        assertEquals("South", groups.getItemAtPosition(1));
        InitialActivityTest.screenshot(select, "select_vtm");
        // Runs the list's item-click handling for "South", which has id "3".
        shadowOf(groups).performItemClick(1);

        Intent restart = shadowOf(select).getNextStartedActivity();
        InitialActivity initial = Robolectric.buildActivity(InitialActivity.class, restart).setup().get();
        // The restart carries the chosen group, so the app reaches the main screen without signing
        // in.
        assertEquals(MainActivity.class.getName(),
                InitialActivityTest.nextStarted(initial).getComponent().getClassName());
        // The provider must report the id of the group picked, not the first one added.
        assertEquals("3", VtmGroupProvider.getInstance().getCurrentGroupId());
    }
}
