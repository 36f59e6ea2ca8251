/*
 * Checks how the app start handles a newer privacy policy. A client signs in through the real
 * sign-up calls and starts on the main screen. The server's group settings then get a higher
 * privacy_version, and the next start routes to the acceptance screen instead. From that screen,
 * the read button opens the policy page in a web view and the accept button moves on to the main
 * screen. A further start goes straight to the main screen, which shows the acceptance was kept.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.auth.api.AuthService;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;

/**
 * A signed-in client whose service published a new privacy policy: the start asks to accept it (the policy can be
 * read first), and once accepted the app starts on the main screen again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PrivacyVersionUpdatedActivityTest {
    /**
     * The number both sign-up calls use; the server's account store gives back the SMS code sent
     * to it.
     */
    private static final String PHONE = "+79123456789";

    /**
     * Gives each test a fresh server state, reached through stand.server.
     */
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void aNewPolicyIsAcceptedAtStart() throws Exception {
        AuthService service = new AuthService();
        service.verifyCodeRequest(PHONE, "");
        // signUpRequest gives a boxed result, and 0 is the value this test takes as success; the
        // code is read from the server rather than typed.
        assertEquals(0, (int) service.signUpRequest(PHONE, stand.server.accounts.codeFor(PHONE), null, null, false));
        // As the app does after sign-up, news is marked shown before the first start is routed.
        AuthManager.getInstance().markNewsShown();
        assertEquals(MainActivity.class.getName(), routeOfAStart());

        // Raising the published version after the first start is what makes the next start ask
        // again; before this line the client is at the current version.
        stand.server.config.settings(standin.Config.GROUP).addProperty("privacy_version", "2");
        Intent next = InitialActivityTest.startTheApp();
        assertEquals(PrivacyVersionUpdatedActivity.class.getName(), next.getComponent().getClassName());
        PrivacyVersionUpdatedActivity updated = Robolectric.buildActivity(PrivacyVersionUpdatedActivity.class, next)
                .setup().get();
        InitialActivityTest.screenshot(updated, "privacy-updated");

        updated.findViewById(R.id.privacy_updated_read_button).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so the later check after
        // accepting sees only the accept click's intent.
        Intent read = shadowOf(updated).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), read.getComponent().getClassName());
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, read).setup().get();
        WebView page = policy.findViewById(R.id.privacy_policy_web_view);
        assertEquals("https://taxophone.example/privacy", shadowOf(page).getLastLoadedUrl());

        updated.findViewById(R.id.privacy_updated_accept_button).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(updated).getNextStartedActivity().getComponent().getClassName());
        assertEquals("accepted: no question at the next start", MainActivity.class.getName(), routeOfAStart());
    }

    private static String routeOfAStart() throws InterruptedException {
        // Runs the main looper's pending tasks first, so work queued by the screens before it has
        // finished when the start is routed.
        shadowOf(Looper.getMainLooper()).idle();
        return InitialActivityTest.startTheApp().getComponent().getClassName();
    }
}
