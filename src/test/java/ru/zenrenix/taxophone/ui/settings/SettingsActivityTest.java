/*
 * Opens settings from the side menu against the rule's server and checks the push switch, how it
 * is saved, and the location row. The push switch starts on. A click on its item turns pushes off
 * in PushProvider, and a second settings screen built from the same intent then shows the switch
 * off. The navigation item leads to the app's details page in the system settings.
 */
package ru.zenrenix.taxophone.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.domain.push.PushProvider;
import ru.zenrenix.taxophone.view.activities.base.SideMenu;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;

/** Settings from the side menu: the switches show the saved choices, and a toggled one stays so. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsActivityTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void turningPushesOffIsSaved() throws Exception {
        Intent intent = SideMenu.tap(stand.server, R.id.nav_item_settings);
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsView settings = open(intent);
        // With only the server's default city, the city row stays gone.
        assertEquals("one city: no city row", View.GONE, settings.getChangeCityView().getVisibility());
        assertTrue(pushSwitch(settings).isChecked());
        InitialActivityTest.screenshot((Activity) settings.getContext(), "settings");

        settings.getPushInfoItem().performClick();
        assertFalse(PushProvider.getInstance().isPushEnabled());
        // open builds a second SettingsActivity here. The first screen's view is still the one
        // used below.
        assertFalse("shown again as saved", pushSwitch(open(intent)).isChecked());

        // location access is granted in the system settings of the app
        settings.getNavigationItem().performClick();
        // The system page's intent is taken from the application's shadow, not the activity's.
        Intent system = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, system.getAction());
    }

    private static SettingsView open(Intent intent) {
        // Builds and resumes a fresh SettingsActivity, then idles the looper so posted setup work
        // runs before the view is returned.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsView) activity.getView();
    }

    private static CompoundButton pushSwitch(SettingsView settings) {
        // The switch is found inside the push item, so it reflects the state that item shows.
        return settings.getPushInfoItem().findViewById(R.id.taxophone_checkbox_switch);
    }
}
