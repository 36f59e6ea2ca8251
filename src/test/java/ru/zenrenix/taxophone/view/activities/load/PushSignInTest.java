/*
 * Checks that a push of type auth, tapped while signed out, routes PushActivity to the sign-in
 * screen. The app is first started to confirm the signed-out state. The push then goes through
 * PushEntryTest's notification helper, and its tap intent builds PushActivity.
 */
package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;

/** A signed-out client gets a push that asks to sign in: its tap opens the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class PushSignInTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void aSignInPushOpensSignIn() throws Exception {
        // Landing on sign-in confirms there is no session and runs the start chain before the push
        // arrives.
        assertEquals(AuthActivity.class.getName(), InitialActivityTest.startTheApp().getComponent().getClassName());

        Map<String, String> push = new HashMap<>();
        push.put("type", "auth");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent tap = PushEntryTest.tapTheNotificationOf(RuntimeEnvironment.getApplication(), push);
        PushActivity activity = Robolectric.buildActivity(PushActivity.class, tap).setup().get();
        // The route is awaited with the same looper polling the start chain needs, since
        // PushActivity may not start the next screen during setup itself.
        Intent next = InitialActivityTest.nextStarted(activity);
        assertNotNull("the push routes", next);
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
    }
}
