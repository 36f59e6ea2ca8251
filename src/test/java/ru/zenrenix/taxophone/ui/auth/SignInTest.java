/*
 * Follows a fresh install through sign-in: the phone, a wrong code, a resend once the window has
 * passed, the right code, the name, then the main screen and its invite screen. waitFor is also
 * used by the other sign-in tests in this package. It idles the main looper between short sleeps
 * so that results posted from background threads are delivered. Moving the saved code-sent date
 * back a minute ends the resend window without real waiting.
 */
package ru.zenrenix.taxophone.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Date;
import java.util.function.BooleanSupplier;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.provider.auth_provider.internal.data_provider.AuthTokenStorage;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.base.SideMenu;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;

/**
 * A fresh install signs in: the phone, the code from the SMS (a wrong one first, then a new SMS), the name, then the
 * main screen, whose invite screen has the client's code.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignInTest {
    private static final String PHONE = "+79123456789";

    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    /** Runs the main looper until the condition holds (the server is called on background threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 seconds, before the final check.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checked once more, so a condition that turns true only after the last round still
        // passes.
        assertTrue("waited in vain", condition.getAsBoolean());
    }

    @Test
    public void signsInWithTheCodeFromTheSms() throws Exception {
        Intent next = InitialActivityTest.startTheApp();
        // Without a saved session, the first screen leads to sign-in.
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, next).setup().get();
        AuthViewContract view = auth.getAuthView();

        ((EditText) auth.findViewById(R.id.auth_input)).setText("+7 (912) 345-67-89");
        auth.findViewById(R.id.auth_next).performClick();
        waitFor(() -> view.getDisplayState() == AuthView.DisplayState.CHECK_CODE);
        // Just after the send, the countdown shows and the resend button is hidden.
        assertTrue(auth.findViewById(R.id.auth_code_timer).isShown());
        assertFalse(auth.findViewById(R.id.auth_code_resend).isShown());
        String code = stand.server.accounts.codeFor(PHONE);

        EditText codeInput = auth.findViewById(R.id.auth_code_input);
        // One more than the right code within four digits, so it never matches. For example, 9999
        // becomes 0000.
        codeInput.setText(String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        waitFor(() -> codeInput.getError() != null);
        assertEquals(auth.getString(R.string.auth_code_wrong), codeInput.getError().toString());
        assertEquals(AuthView.DisplayState.CHECK_CODE, view.getDisplayState());
        // A refused code leaves no session.
        assertFalse("a refused code signs no one in", AuthManager.getInstance().isAuthorized());

        // a minute on, the resend asks for a new SMS though the refused code is still in the field
        AuthTokenStorage.saveCodeSentDate(new Date(System.currentTimeMillis() - 60_000));
        // The backdated send date ends the window, and the resend button appears once the timer
        // notices.
        waitFor(() -> auth.findViewById(R.id.auth_code_resend).isShown());
        auth.findViewById(R.id.auth_code_resend).performClick();
        waitFor(() -> !auth.findViewById(R.id.auth_code_resend).isShown());
        // True here means a new code was sent and a new window started, as ResendTimerTest checks.
        assertTrue("a new code was sent", AuthManager.getInstance().isResendAvailable());
        assertEquals("the refused code is gone", "", codeInput.getText().toString());
        // The server issued a new code, so it is read again.
        code = stand.server.accounts.codeFor(PHONE);

        codeInput.setText(code);
        waitFor(() -> view.getDisplayState() == AuthView.DisplayState.INPUT_INFO);
        InitialActivityTest.screenshot(auth, "sign_in_profile");

        ViewGroup fields = auth.findViewById(R.id.auth_profile_fields);
        ((EditText) fields.getChildAt(0).findViewById(R.id.auth_field_input)).setText("Anna");
        auth.findViewById(R.id.auth_profile_save).performClick();
        // Only the name is given; the main screen starts right after saving, without the mail step
        // MailConfirmationTest goes through.
        Intent main = InitialActivityTest.nextStarted(auth);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Anna", stand.server.clients.clientsOf(PHONE).get(0).get("name").getAsString());

        // the invite screen has the client's promo code without a new start of the app
        SharingActivity sharing = Robolectric.buildActivity(SharingActivity.class,
                SideMenu.tap(main, R.id.nav_item_my_code)).setup().get();
        // The invite screen shows the client's code without a new start of the app.
        assertEquals("TX6789", ((TextView) sharing.findViewById(R.id.code_sharing_code)).getText().toString());
    }
}
