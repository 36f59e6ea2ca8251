/*
 * Signs up a client whose server record keeps its phone and has an e-mail, opens settings from the
 * side menu and toggles the newsletter and push rows. The test checks that each choice reaches the
 * rule's server. Results arrive asynchronously, so every check goes through waitFor, which polls
 * until the condition holds or fails after its limit.
 */
package ru.zenrenix.taxophone.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.auth.api.AuthService;
import ru.zenrenix.taxophone.view.activities.base.SideMenu;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;

/** A signed-in client with an e-mail: the newsletter and push choices of the settings go to the server. */
@RunWith(RobolectricTestRunner.class)
public class SignedInSettingsTest {
    private static final String PHONE = "+79123456789";

    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void theChoicesGoToTheServer() throws Exception {
        AuthService service = new AuthService();
        service.verifyCodeRequest(PHONE, "");
        assertEquals(0, (int) service.signUpRequest(PHONE, stand.server.accounts.codeFor(PHONE), null, null, false));
        AuthManager.getInstance().markNewsShown();
        stand.server.clients.clientsOf(PHONE).get(0).addProperty("name", "Anna");
        stand.server.clients.emails.put(PHONE, "anna@taxophone.example");

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                SideMenu.tap(InitialActivityTest.startTheApp(), R.id.nav_item_settings)).setup().get();
        SettingsView settings = (SettingsView) activity.getView();
        CompoundButton mail = settings.getMailInfoItem().findViewById(R.id.taxophone_checkbox_switch);
        assertEquals(View.VISIBLE, settings.getMailInfoItem().getVisibility());
        // The switch becomes enabled only after the screen has loaded the client's data, so the
        // test waits for it before the click.
        waitFor(mail::isEnabled);

        settings.getMailInfoItem().performClick();
        waitFor(() -> stand.server.clients.clientsOf(PHONE).get(0).get("mailingEnabled").getAsBoolean());
        waitFor(mail::isChecked);
        // Turning the newsletter on must leave the stored e-mail as it was.
        assertEquals("the e-mail stays", "anna@taxophone.example", stand.server.clients.emails.get(PHONE));

        settings.getPushInfoItem().performClick();
        // Boolean.FALSE.equals treats an entry that is still missing (null) as not yet sent,
        // instead of failing on unboxing.
        waitFor(() -> Boolean.FALSE.equals(stand.server.config.pushEnabled.get(PHONE)));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds with a 50 ms sleep each, about 10 s, and it stops as soon as the
        // condition holds. The assertion after the loop checks once more, so a timeout fails with
        // a message.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("waited in vain", condition.getAsBoolean());
    }
}
