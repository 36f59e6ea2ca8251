/*
 * Tests topping up the balance by a bound card from the payment methods, and provides
 * openPaymentMethods and payByCard, which DeclinedCardTest also uses. openPaymentMethods turns on
 * cashless payment in the group's settings, opens PaymentOptionsActivity from the side menu of a
 * signed-in start, and waits for the rows. payByCard then opens FundsFillingActivity from the
 * balance row, types the amount and presses the action button. The first test follows the bank
 * page, the status poll and the new balance. The second checks that 0 is refused, that OK removes
 * the refusal for good, and that Done on the keyboard submits again.
 */
package ru.zenrenix.taxophone.ui.funds_filling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.taxophone.view.activities.CardsTest.PHONE;
import static ru.zenrenix.taxophone.view.activities.CardsTest.completeBankPage;
import static ru.zenrenix.taxophone.view.activities.CardsTest.forgetStartedScreens;
import static ru.zenrenix.taxophone.view.activities.CardsTest.row;
import static ru.zenrenix.taxophone.view.activities.CardsTest.signedInStart;
import static ru.zenrenix.taxophone.view.activities.CardsTest.tap;
import static ru.zenrenix.taxophone.view.activities.CardsTest.waitFor;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.view.activities.CrewChoiceTest;
import ru.zenrenix.taxophone.view.activities.PaymentAuthActivity;
import ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import ru.zenrenix.taxophone.view.activities.base.SideMenu;
import standin.Config;
import standin.StandInServer;

/**
 * A client with a bound card tops up the balance from the payment methods: the bank asks for the 3-D Secure
 * confirmation, the status poll sees the payment through and the balance shown grows.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TopUpTest {
    /**
     * This is the card row's title. It ends with the last four digits of 4111111111111111, the
     * card number the tests register.
     */
    static final String CARD_TITLE = "•••• 1111";

    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    /** Opens the payment methods from the side menu and waits for the balance row's amount and the bound card. */
    static PaymentOptionsActivity openPaymentMethods(StandInServer server) throws Exception {
        // A service that keeps a balance for its clients.
        server.config.settings(Config.GROUP).addProperty("payment_cashless_enabled", true);
        server.config.settings(Config.GROUP).addProperty("client_payment_cashless_allowed", true);
        // signedInStart starts the app signed in, and SideMenu.tap returns the intent of the
        // chosen menu item. The activity is built from that intent because it is only recorded,
        // not launched.
        Intent menuIntent = SideMenu.tap(signedInStart(server), R.id.nav_item_payment_methods);
        PaymentOptionsActivity payments = Robolectric.buildActivity(PaymentOptionsActivity.class, menuIntent).setup().get();
        String individual = payments.getString(R.string.activity_balance_item_client_type_individual);
        // Callers read the amount and tap these rows right after this returns, so the wait needs
        // all three: the balance row, a non-empty amount in it, and the card row.
        waitFor("the balance row and the card", () -> row(payments.findViewById(R.id.payment_options_list), individual) != null
                && balanceShown(payments).length() > 0 && row(payments.findViewById(R.id.payment_options_list), CARD_TITLE) != null);
        return payments;
    }

    /**
     * Finds the balance row by the individual client-type label and returns its amount text. If
     * the row is not shown, row gives null and the lookup on it throws.
     */
    static String balanceShown(PaymentOptionsActivity payments) {
        View balanceRow = row(payments.findViewById(R.id.payment_options_list),
                payments.getString(R.string.activity_balance_item_client_type_individual));
        return ((TextView) balanceRow.findViewById(R.id.item_payment_options_amount)).getText().toString();
    }

    /** Chooses the balance, taps its "top up", types the amount and pays by the card offered first. */
    static FundsFillingActivity payByCard(PaymentOptionsActivity payments, String amount) throws Exception {
        String individual = payments.getString(R.string.activity_balance_item_client_type_individual);
        tap(row(payments.findViewById(R.id.payment_options_list), individual));
        shadowOf(Looper.getMainLooper()).idle();
        View balanceRow = row(payments.findViewById(R.id.payment_options_list), individual);
        // Clearing the earlier started screens makes getNextStartedActivity below return the one
        // the add-funds click starts.
        forgetStartedScreens(payments);
        balanceRow.findViewById(R.id.item_payment_options_add_funds).performClick();
        Intent next = shadowOf(payments).getNextStartedActivity();
        assertNotNull("add funds opens the top-up screen", next);
        assertEquals(FundsFillingActivity.class.getName(), next.getComponent().getClassName());
        FundsFillingActivity topUp = Robolectric.buildActivity(FundsFillingActivity.class, next).setup().get();
        // Waits until the card is offered on the top-up screen, so the payment has a card to go
        // by.
        waitFor("the card on the top-up screen", () -> row(topUp.getContainer(), CARD_TITLE) != null);

        EditText amountField = topUp.findViewById(R.id.bonus_selected_value);
        amountField.setText(amount);
        Button action = topUp.findViewById(R.id.action_button);
        // Any typed amount enables the button, including 0, and aZeroTopUpIsRefusedOnce relies on
        // that.
        assertTrue("an amount enables the button", action.isEnabled());
        action.performClick();
        // Returns right after the press. The bank page and the dialogs come later, and callers
        // wait for them.
        return topUp;
    }

    @Test
    public void topsUpTheBalanceByACard() throws Exception {
        stand.server.payments.newCard(PHONE, "4111111111111111");
        PaymentOptionsActivity payments = openPaymentMethods(stand.server);
        String before = balanceShown(payments);
        // The balance shown before must not already contain 500, or the final wait would pass
        // without any top-up.
        assertFalse(before, before.contains("500"));

        FundsFillingActivity topUp = payByCard(payments, "500");

        // The bank's 3-D Secure page opens; the client confirms the payment there.
        Intent[] auth = new Intent[1];
        // Each poll stores the started intent in the array, so it is still available after the
        // lambda returns.
        waitFor("the bank's page", () -> (auth[0] = shadowOf(topUp).getNextStartedActivity()) != null);
        assertEquals(PaymentAuthActivity.class.getName(), auth[0].getComponent().getClassName());
        PaymentAuthActivity page = Robolectric.buildActivity(PaymentAuthActivity.class, auth[0]).setup().get();
        WebView web = page.findViewById(R.id.payment_auth_web_view);
        completeBankPage(shadowOf(web).getLastLoadedUrl(), "");
        page.finish();

        // The status poll sees the payment through.
        Button action = topUp.findViewById(R.id.action_button);
        String confirmed = topUp.getString(R.string.transfer_confirmed_bnt_text);
        // contentEquals compares the string with the button's CharSequence text without converting
        // that text.
        waitFor("the payment confirmed", () -> confirmed.contentEquals(action.getText()));
        // The server's record holds 500 once the payment is confirmed.
        assertEquals(500.0, stand.server.clients.clientsOf(PHONE).get(0).get("balance").getAsDouble(), 0.001);

        // Done: back on the payment methods, the balance shown is the new one.
        action.performClick();
        // Pressing the confirmed button closes the top-up screen. The payment methods screen
        // behind it must then show the new balance.
        assertTrue(topUp.isFinishing());
        waitFor("the new balance shown", () -> balanceShown(payments).contains("500"));
    }

    /** A top-up of 0 is refused: OK closes the refusal, and the keyboard's Done sends the amount again. */
    @Test
    public void aZeroTopUpIsRefusedOnce() throws Exception {
        stand.server.payments.newCard(PHONE, "4111111111111111");
        // An amount of 0 gets past the button's enabled check and is refused only after the press.
        FundsFillingActivity topUp = payByCard(openPaymentMethods(stand.server), "0");
        FragmentManager fragments = topUp.getSupportFragmentManager();
        waitFor("the refusal", () -> fragments.findFragmentByTag("FUNDS_TRANSFER_ERROR_DIALOG_TAG") != null);
        DialogFragment refusal = (DialogFragment) fragments.findFragmentByTag("FUNDS_TRANSFER_ERROR_DIALOG_TAG");
        CrewChoiceTest.tapAtCentre(refusal.getView().findViewById(R.id.dialog_positive_button));
        // A real second of sleep plus two seconds of looper time pass before the null check, so a
        // refusal shown again by late work would make it fail.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull("OK closes the refusal for good", fragments.findFragmentByTag("FUNDS_TRANSFER_ERROR_DIALOG_TAG"));

        ((EditText) topUp.findViewById(R.id.bonus_selected_value)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("the refusal again", () -> fragments.findFragmentByTag("FUNDS_TRANSFER_ERROR_DIALOG_TAG") != null);
    }
}
