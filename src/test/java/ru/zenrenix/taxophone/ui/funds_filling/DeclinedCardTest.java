/*
 * Checks that a card the bank declines leaves the balance unchanged and the top-up screen usable,
 * and that a second attempt fails the same way. Setup registers a card for the phone, marks it as
 * declining on the server, and reuses TopUpTest's helpers to submit 300 by card. Each attempt goes
 * through the bank page: PaymentAuthActivity is built from the intent the top-up screen started,
 * and its last loaded URL is completed through CardsTest.completeBankPage. The failure is then
 * found as the dialog fragment under the error tag.
 */
package ru.zenrenix.taxophone.ui.funds_filling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.taxophone.ui.funds_filling.TopUpTest.openPaymentMethods;
import static ru.zenrenix.taxophone.ui.funds_filling.TopUpTest.payByCard;
import static ru.zenrenix.taxophone.view.activities.CardsTest.PHONE;
import static ru.zenrenix.taxophone.view.activities.CardsTest.completeBankPage;
import static ru.zenrenix.taxophone.view.activities.CardsTest.waitFor;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.view.activities.CrewChoiceTest;
import ru.zenrenix.taxophone.view.activities.PaymentAuthActivity;
import ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import standin.Payments;

/** The bank declines the card of a top-up: the screen tells the payment failed and lets the client try again. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeclinedCardTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void aDeclinedCardShowsTheFailure() throws Exception {
        Payments.Card card = stand.server.payments.newCard(PHONE, "4111111111111111");
        // Listing the card's id here makes the server decline payments by it, and both attempts
        // below rely on that.
        stand.server.payments.decliningCards.add(card.id);
        PaymentOptionsActivity payments = openPaymentMethods(stand.server);

        FundsFillingActivity topUp = payByCard(payments, "300");
        // A one-element array lets the lambda hand the started intent out of the wait, because a
        // lambda can only capture effectively final locals.
        Intent[] auth = new Intent[1];
        waitFor("the bank's page", () -> (auth[0] = shadowOf(topUp).getNextStartedActivity()) != null);
        assertEquals(PaymentAuthActivity.class.getName(), auth[0].getComponent().getClassName());
        PaymentAuthActivity page = Robolectric.buildActivity(PaymentAuthActivity.class, auth[0]).setup().get();
        // The bank page's URL is read from the WebView's shadow. Finishing the page hands control
        // back to the top-up screen.
        completeBankPage(shadowOf((WebView) page.findViewById(R.id.payment_auth_web_view)).getLastLoadedUrl(), "");
        page.finish();

        DialogFragment[] failure = new DialogFragment[1];
        // The dialog is looked up by its tag inside the wait, because it appears only after the
        // bank's answer has been handled.
        waitFor("the failure", () -> (failure[0] = (DialogFragment) topUp.getSupportFragmentManager()
                .findFragmentByTag("FUNDS_TRANSFER_ERROR_DIALOG_TAG")) != null);
        TextView message = failure[0].getView().findViewById(R.id.dialog_message);
        assertEquals(topUp.getString(R.string.dialogs_error_message), message.getText().toString());
        // The balance is read from the server's client record, not the screen. 0.001 is the
        // tolerance for comparing doubles.
        assertEquals("the balance stays", 0.0,
                stand.server.clients.clientsOf(PHONE).get(0).get("balance").getAsDouble(), 0.001);

        // The screen is usable again: the wait overlay is gone, the amount and the button work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // getShadow is FundsFillingActivity's own wait overlay view, not a Robolectric shadow.
        assertEquals(View.GONE, topUp.getShadow().getVisibility());
        assertTrue(((EditText) topUp.findViewById(R.id.bonus_selected_value)).isEnabled());
        assertTrue(topUp.findViewById(R.id.action_button).isEnabled());
        assertEquals(topUp.getString(R.string.add_funds_bnt_title),
                ((TextView) topUp.findViewById(R.id.action_button)).getText().toString());

        // the client closes the message and tries again: the second decline is told as well
        failure[0].getView().findViewById(R.id.dialog_positive_button).performClick();
        // Idling lets the dialog's dismissal finish before the button is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        // The amount field still holds 300 from the first attempt, so the same payment is sent
        // again.
        CrewChoiceTest.tapAtCentre(topUp.findViewById(R.id.action_button));
        waitFor("the second bank's page", () -> (auth[0] = shadowOf(topUp).getNextStartedActivity()) != null);
        page = Robolectric.buildActivity(PaymentAuthActivity.class, auth[0]).setup().get();
        completeBankPage(shadowOf((WebView) page.findViewById(R.id.payment_auth_web_view)).getLastLoadedUrl(), "");
        page.finish();
        // Since the first dialog was closed above, a fragment under the tag now shows that the
        // second decline was reported.
        waitFor("the second failure", () -> topUp.getSupportFragmentManager()
                .findFragmentByTag("FUNDS_TRANSFER_ERROR_DIALOG_TAG") != null);
    }
}
