/*
 * Signs up a client, opens the "Invite friends" screen through the side menu and checks that the
 * code from the rule's server appears in two text views. The test then checks that the share
 * button starts a chooser. That chooser wraps a plain-text ACTION_SEND intent containing the same
 * code. One idle of the main looper after setup is enough for the code to show.
 */
package ru.zenrenix.taxophone.ui.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.auth.api.AuthService;
import ru.zenrenix.taxophone.view.activities.base.SideMenu;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;

/** A signed-in client opens "Invite friends" from the side menu: the code the server gave shows and is shared. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    private static final String PHONE = "+79123456789";

    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void theCodeFromTheServerShowsAndIsShared() throws Exception {
        AuthService service = new AuthService();
        service.verifyCodeRequest(PHONE, "");
        assertEquals(0, (int) service.signUpRequest(PHONE, stand.server.accounts.codeFor(PHONE), null, null, false));
        AuthManager.getInstance().markNewsShown();

        Intent started = SideMenu.tap(InitialActivityTest.startTheApp(), R.id.nav_item_my_code);
        SharingActivity sharing = Robolectric.buildActivity(SharingActivity.class, started).setup().get();
        // Running the posted tasks here lets the loaded code reach the views before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        // the stand-in's code: TX and the last four digits of the phone
        assertEquals("TX6789", ((TextView) sharing.findViewById(R.id.code_sharing_code)).getText().toString());
        assertEquals("TX6789", ((TextView) sharing.findViewById(R.id.line_1_value)).getText().toString());
        assertEquals(sharing.getString(R.string.code_sharing_line_1_label),
                ((TextView) sharing.findViewById(R.id.line_1_label)).getText().toString());
        // Only the start of the value is checked, so any text after "100" passes.
        assertTrue("the first ride's bonus", ((TextView) sharing.findViewById(R.id.line_2_value)).getText().toString()
                .startsWith("100"));

        sharing.findViewById(R.id.code_sharing_share).performClick();
        // The click is expected to start the chooser itself, and the intent to send is nested
        // inside it.
        Intent chooser = shadowOf(sharing).getNextStartedActivity();
        assertNotNull("the share button offers the apps to share with", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent under EXTRA_INTENT, so type and text are read
        // from that inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("TX6789"));
    }
}
