/*
 * Checks that leaving the group choice for a newly chosen city by back leaves the saved city and
 * group unchanged. The server gets a second city with two groups and turns off required auth. The
 * app's start intent is then built as the city choice. Picking the first city restarts through
 * InitialActivity, and settings are opened from the side menu of the screen that follows. There,
 * the city row opens SelectCityActivity, and picking the second city opens SelectVtmActivity.
 * After back, the saved city and current group are read from VtmGroupProvider.
 */
package ru.zenrenix.taxophone.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.base.SideMenu;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;
import standin.Config;

/**
 * A service in two cities: the settings show the chosen city and open the city choice; leaving the group choice of
 * another city by back keeps the city and group chosen before.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeCityTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void backFromTheGroupChoiceKeepsThePreviousChoice() throws Exception {
        stand.server.config.addCity("Second City");
        // The second city gets two groups. The test later picks it as item 1, after Config.CITY at
        // item 0.
        stand.server.config.addGroup("2", "North", "Second City");
        stand.server.config.addGroup("3", "South", "Second City");
        stand.server.config.settings(Config.GROUP).addProperty("auth_required", false);
        SelectCityActivity firstChoice = Robolectric.buildActivity(SelectCityActivity.class,
                InitialActivityTest.startTheApp()).setup().get();
        // Item 0 is Config.CITY, the city the final assertions expect to be kept.
        shadowOf((ListView) firstChoice.findViewById(R.id.select_city_list)).performItemClick(0);
        InitialActivity restart = Robolectric.buildActivity(InitialActivity.class,
                shadowOf(firstChoice).getNextStartedActivity()).setup().get();

        // nextStarted gives the intent the restarted InitialActivity started. SideMenu.tap opens
        // the menu from it and returns the settings intent.
        Intent intent = SideMenu.tap(InitialActivityTest.nextStarted(restart), R.id.nav_item_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsView view = (SettingsView) settings.getView();
        // With two cities the city row shows, unlike the one-city case in SettingsActivityTest,
        // and its subtitle names the chosen city.
        assertEquals(View.VISIBLE, view.getChangeCityView().getVisibility());
        assertEquals(Config.CITY,
                ((TextView) view.getChangeCityView().findViewById(R.id.sub_title)).getText().toString());

        view.getChangeCityView().getClickable().performClick();
        Intent cityChoice = shadowOf(settings).getNextStartedActivity();
        SelectCityActivity city = Robolectric.buildActivity(SelectCityActivity.class, cityChoice).setup().get();
        shadowOf((ListView) city.findViewById(R.id.select_city_list)).performItemClick(1);
        SelectVtmActivity group = Robolectric.buildActivity(SelectVtmActivity.class,
                shadowOf(city).getNextStartedActivity()).setup().get();
        // No group is picked on this screen; back is the only action taken.
        group.onBackPressed();

        assertEquals(Config.CITY, VtmGroupProvider.getInstance().getSavedSelectedCity());
        assertEquals(Config.GROUP, VtmGroupProvider.getInstance().getCurrentGroupId());
    }
}
