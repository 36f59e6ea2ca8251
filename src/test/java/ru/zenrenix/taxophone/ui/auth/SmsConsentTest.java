/*
 * Reaches the code step, then plays the SMS consent flow by hand. A retrieved-SMS broadcast
 * carries a consent intent, the activity launches that intent for a result, and the result holds
 * the message text. The activity must take the code out of the message, fill the code field and go
 * on to the profile step.
 */
package ru.zenrenix.taxophone.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;

/** The code comes by SMS: with the user's consent it is read from the message, and the sign-in goes on. */
@RunWith(RobolectricTestRunner.class)
public class SmsConsentTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void theCodeIsTakenFromTheSms() throws Exception {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, InitialActivityTest.startTheApp()).setup().get();
        AuthViewContract view = auth.getAuthView();
        ((EditText) auth.findViewById(R.id.auth_input)).setText("+7 (912) 345-67-89");
        auth.findViewById(R.id.auth_next).performClick();
        SignInTest.waitFor(() -> view.getDisplayState() == AuthView.DisplayState.CHECK_CODE);

        // Play services has the SMS and asks the user whether the app may read it
        Intent consent = new Intent("com.google.android.gms.auth.api.phone.USER_CONSENT");
        // A SUCCESS status with a consent intent is the case that leads to asking the user; the
        // broadcast carries the retriever's send permission.
        auth.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent), SmsRetriever.SEND_PERMISSION);
        // The broadcast receiver runs on the main looper, so it is drained before checking what
        // was launched.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult asked = shadowOf(auth).getNextStartedActivityForResult();
        // The activity must launch the very consent intent it was given.
        assertEquals(consent.getAction(), asked.intent.getAction());

        String code = stand.server.accounts.codeFor("+79123456789");
        // The code sits among other words, so the activity must pick it out rather than take the
        // whole message.
        shadowOf(auth).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Taxophone: " + code + " is your code"));
        // The field holds only the code.
        assertEquals(code, ((EditText) auth.findViewById(R.id.auth_code_input)).getText().toString());
        // Filling the field sends the code, as typing does, and the profile step follows.
        SignInTest.waitFor(() -> view.getDisplayState() == AuthView.DisplayState.INPUT_INFO);
    }
}
