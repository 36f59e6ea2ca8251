/*
 * Walks a new client through sign-in with an e-mail: the phone, the code read from the server,
 * then the profile step with a camera photo, a name and an e-mail, then the mail step. The
 * AuthViewContract display state marks each step. SignInTest.waitFor drives the main looper while
 * server calls finish on background threads. The server's clients record shows the saved e-mail
 * and name. Its openMailLink marks the address confirmed, and only then does the confirm button
 * lead to the main screen.
 */
package ru.zenrenix.taxophone.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;

/** A new client gives a photo, a name and an e-mail while signing in, and reaches the main screen once the e-mail is confirmed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MailConfirmationTest {
    private static final String PHONE = "+79123456789";
    private static final String EMAIL = "anna@example.com";

    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void theEmailIsConfirmedByItsLinkBeforeTheMainScreen() throws Exception {
        // startTheApp yields the intent that the app's first screen starts; with no session it
        // leads here.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, InitialActivityTest.startTheApp()).setup().get();
        AuthViewContract view = auth.getAuthView();
        ((EditText) auth.findViewById(R.id.auth_input)).setText("+7 (912) 345-67-89");
        auth.findViewById(R.id.auth_next).performClick();
        SignInTest.waitFor(() -> view.getDisplayState() == AuthView.DisplayState.CHECK_CODE);
        ((EditText) auth.findViewById(R.id.auth_code_input)).setText(stand.server.accounts.codeFor(PHONE));
        // Typing the full code sends it without a button press, and the profile step follows.
        SignInTest.waitFor(() -> view.getDisplayState() == AuthView.DisplayState.INPUT_INFO);

        // The photo comes from the camera's thumbnail.
        auth.findViewById(R.id.auth_profile_photo).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Item 1 of the photo chooser asks for the camera, which is launched for a result.
        ShadowActivity.IntentForResult camera = shadowOf(auth).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Takes the same launch off the plain started list, so nextStarted below finds the main
        // screen and not the camera.
        shadowOf(auth).getNextStartedActivity();
        // The camera action returns its thumbnail as a Bitmap in the "data" extra; an 8×8 bitmap
        // is enough.
        shadowOf(auth).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));

        // Child 0 of the profile fields takes the name and child 1 the e-mail.
        ViewGroup fields = auth.findViewById(R.id.auth_profile_fields);
        ((EditText) fields.getChildAt(0).findViewById(R.id.auth_field_input)).setText("Anna");
        ((EditText) fields.getChildAt(1).findViewById(R.id.auth_field_input)).setText(EMAIL);
        auth.findViewById(R.id.auth_profile_save).performClick();
        SignInTest.waitFor(() -> view.getDisplayState() == AuthView.DisplayState.CHECK_MAIL);
        // Saving sends the e-mail to the server before the mail step shows.
        assertEquals(EMAIL, stand.server.clients.emails.get(PHONE));
        // The photo is written to profile.jpg in the app's files directory.
        assertTrue("the side menu's avatar", new File(auth.getFilesDir(), "profile.jpg").exists());

        // Back leaves the mail step for the profile, which keeps what was typed; saving again returns to it.
        auth.onBackPressed();
        // Back changes the step at once, with no waiting.
        assertEquals(AuthView.DisplayState.INPUT_INFO, view.getDisplayState());
        assertEquals(EMAIL, ((EditText) fields.getChildAt(1).findViewById(R.id.auth_field_input)).getText().toString());
        auth.findViewById(R.id.auth_profile_save).performClick();
        SignInTest.waitFor(() -> view.getDisplayState() == AuthView.DisplayState.CHECK_MAIL);

        // Before the link is opened, the confirmation is refused and the step stays.
        auth.findViewById(R.id.auth_mail_confirmed).performClick();
        // The refusal comes as a toast after a server check, so it is waited for.
        SignInTest.waitFor(() -> auth.getString(R.string.auth_mail_not_confirmed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(AuthView.DisplayState.CHECK_MAIL, view.getDisplayState());
        assertFalse(auth.isFinishing());

        // The link must be opened on the server side before the confirmation can succeed.
        assertTrue(stand.server.clients.openMailLink(EMAIL));
        auth.findViewById(R.id.auth_mail_confirmed).performClick();
        // The next started activity must be the main screen.
        Intent main = InitialActivityTest.nextStarted(auth);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(AuthView.DisplayState.MAIL_CONFIRMED, view.getDisplayState());
        // The name typed on the profile step reached the client record.
        assertEquals("Anna", stand.server.clients.clientsOf(PHONE).get(0).get("name").getAsString());
    }
}
