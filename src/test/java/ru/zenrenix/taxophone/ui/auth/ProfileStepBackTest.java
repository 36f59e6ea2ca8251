/*
 * Signs in by phone and code, then taps the top bar's back on the profile step without saving. It
 * checks that exactly one main screen is started. Taps go through CrewChoiceTest.tapAtCentre, not
 * performClick. Before each tap the main looper is advanced a second so that delayed work on the
 * screen has run.
 */
package ru.zenrenix.taxophone.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.view.activities.CrewChoiceTest;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;

/** Signed in by phone and code, the client leaves the profile step by the top bar's back: one main screen starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProfileStepBackTest {
    private static final String PHONE = "+79123456789";

    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void backFromTheProfileStepStartsTheMainScreenOnce() throws Exception {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, InitialActivityTest.startTheApp()).setup().get();
        AuthViewContract view = auth.getAuthView();
        ((EditText) auth.findViewById(R.id.auth_input)).setText("+7 (912) 345-67-89");
        // Advances the looper's clock by one second, so posts delayed up to then run before the
        // tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        CrewChoiceTest.tapAtCentre(auth.findViewById(R.id.auth_next));
        SignInTest.waitFor(() -> view.getDisplayState() == AuthView.DisplayState.CHECK_CODE);
        ((EditText) auth.findViewById(R.id.auth_code_input)).setText(stand.server.accounts.codeFor(PHONE));
        // Typing the full code sends it; the profile step follows.
        SignInTest.waitFor(() -> view.getDisplayState() == AuthView.DisplayState.INPUT_INFO);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        CrewChoiceTest.tapAtCentre(auth.findViewById(R.id.top_bar_back_button_image_view));
        // The first start from the back tap must be the main screen.
        Intent main = InitialActivityTest.nextStarted(auth);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Drains the looper so that a second start, posted after the first, would also be
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // Null means no further start was queued.
        assertNull("no second main screen", shadowOf(auth).getNextStartedActivity());
    }
}
