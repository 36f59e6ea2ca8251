/*
 * Signs up a client with AuthService on the server of StandInServerRule, opens the settings screen
 * through the side menu and checks two switches that a tap does not flip. The newsletter switch
 * starts disabled because the client's server record has an empty phone. Tapping its row leaves
 * both the switch and the server's mailingEnabled false. The location switch sends the client to
 * the app's system details screen, and it shows the granted permission only after the activity
 * pauses and resumes. The idle helper drives the main looper between steps so that results posted
 * back from server calls reach the views.
 */
package ru.zenrenix.taxophone.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CompoundButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.auth.api.AuthService;
import ru.zenrenix.taxophone.view.activities.base.SideMenu;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;
import ru.zenrenix.taxophone.view.view.TaxophoneCheckbox;

/**
 * The switches of the settings that the client cannot set here: the newsletter of an account without a phone for
 * it (shown disabled), and location access, which the system settings grant.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsSwitchesTest {
    private static final String PHONE = "+79123456789";

    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void disabledAndSystemSwitchesFollowTheirSource() throws Exception {
        AuthService service = new AuthService();
        // This must come before signUpRequest, because the code passed there is read from the
        // server's accounts for PHONE.
        service.verifyCodeRequest(PHONE, "");
        assertEquals(0, (int) service.signUpRequest(PHONE, stand.server.accounts.codeFor(PHONE), null, null, false));
        AuthManager.getInstance().markNewsShown();
        stand.server.clients.clientsOf(PHONE).get(0).addProperty("name", "Anna");
        // The empty phone on the server record is the condition the next assertions expect to
        // disable the newsletter switch.
        stand.server.clients.clientsOf(PHONE).get(0).addProperty("phone", "");
        stand.server.clients.emails.put(PHONE, "anna@taxophone.example");

        // The side menu tap returns the intent the app would start; setup then takes the activity
        // through create, start and resume.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                SideMenu.tap(InitialActivityTest.startTheApp(), R.id.nav_item_settings)).setup();
        idle();
        SettingsView settings = (SettingsView) controller.get().getView();
        CompoundButton mail = switchOf(settings.getMailInfoItem());
        assertFalse("no phone for the newsletter", mail.isEnabled());

        // The tap goes to the whole row, not the switch, as a finger would.
        settings.getMailInfoItem().performClick();
        idle();
        assertFalse("a disabled switch stays", mail.isChecked());
        assertFalse(stand.server.clients.clientsOf(PHONE).get(0).get("mailingEnabled").getAsBoolean());

        Application app = RuntimeEnvironment.getApplication();
        CompoundButton location = switchOf(settings.getNavigationItem());
        assertFalse(location.isChecked());
        settings.getNavigationItem().performClick();
        // getNextStartedActivity removes the intent it returns, so the null checks below see only
        // activities started after this point.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // the client comes back without granting location access: the switch shows it, and stays there
        controller.pause().resume();
        // Pausing and resuming stands for the client coming back from the system settings.
        idle();
        assertFalse(location.isChecked());
        assertNull("the system settings are not opened again", shadowOf(app).getNextStartedActivity());

        // then grants it in the system settings and comes back
        settings.getNavigationItem().performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // Both location permissions are granted before the resume, so the screen finds them when
        // it checks again.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        controller.pause().resume();
        idle();
        assertTrue(location.isChecked());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static CompoundButton switchOf(TaxophoneCheckbox row) {
        return row.findViewById(R.id.taxophone_checkbox_switch);
    }

    private static void idle() throws InterruptedException {
        // Each of the 20 rounds advances the paused main looper by 100 ms, about 2 s of looper
        // time in all. It also sleeps 50 ms of real time, about 1 s in all, so that work on other
        // threads can finish and post back.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }
}
