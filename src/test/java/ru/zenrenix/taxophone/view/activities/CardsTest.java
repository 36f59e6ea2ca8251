package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.auth.api.AuthService;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.view.activities.base.SideMenu;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;
import ru.zenrenix.taxophone.view.view.CashlessItemView;
import ru.zenrenix.taxophone.view.view.PaymentOptionView;
import standin.Payments;
import standin.StandInServer;

/** A signed-in client opens the payment methods from the side menu, binds a card, chooses it and deletes it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CardsTest {
    public static final String PHONE = "+79123456789";

    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    /** Signs the client in as a returning user would be, starts the app and gives the main screen's intent. */
    public static Intent signedInStart(StandInServer server) throws Exception {
        AuthService service = new AuthService();
        service.verifyCodeRequest(PHONE, "");
        assertEquals(0, (int) service.signUpRequest(PHONE, server.accounts.codeFor(PHONE), null, null, false));
        AuthManager.getInstance().markNewsShown();
        return InitialActivityTest.startTheApp();
    }

    /** Runs the main looper until the condition holds (the server answers on background threads). */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(30);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The row (a PaymentOptionView or CashlessItemView) whose title shows the text, or null. */
    public static View row(View root, String title) {
        if (root instanceof TextView && root.getId() == R.id.item_payment_options_title
                && title.contentEquals(((TextView) root).getText()) && root.isShown()) {
            View row = root;
            while (!(row instanceof PaymentOptionView || row instanceof CashlessItemView)) {
                row = (View) row.getParent();
            }
            return row;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = row(((ViewGroup) root).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Forgets the screens the start and the menu opened, so that the next one started is the test's. */
    public static void forgetStartedScreens(Activity activity) {
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
        }
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
    }

    /** Taps the row as a user does: on its clickable area. */
    public static void tap(View row) {
        row.findViewById(R.id.item_payment_options_view).performClick();
    }

    /** The bank's side: the client sends the page (the card form or the 3-D Secure page) with its fields. */
    public static void completeBankPage(String url, String fields) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(fields.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connection.getResponseCode());
        connection.getInputStream().close();
    }

    /** Opens the payment methods from the side menu of a signed-in client and waits for the add-card row. */
    public static PaymentOptionsActivity openPaymentMethods(StandInServer server) throws Exception {
        Intent menuIntent = SideMenu.tap(signedInStart(server), R.id.nav_item_payment_methods);
        assertEquals(PaymentOptionsActivity.class.getName(), menuIntent.getComponent().getClassName());
        PaymentOptionsActivity payments = Robolectric.buildActivity(PaymentOptionsActivity.class, menuIntent).setup().get();
        String addCard = payments.getString(R.string.select_payment_options_add_card);
        waitFor("the add-card row", () -> row(payments.findViewById(R.id.payment_options_list), addCard) != null);
        forgetStartedScreens(payments);
        return payments;
    }

    /**
     * The add-card screen the payment methods started: the client fills the gate's card form with the number and
     * the gate returns; the payment methods get the screen's result.
     */
    public static void fillTheCardForm(Activity payments, String pan) throws Exception {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitFor("the add-card screen", () -> (started[0] = shadowOf(payments).getNextStartedActivityForResult()) != null);
        assertEquals(AddCardActivity.class.getName(), started[0].intent.getComponent().getClassName());
        AddCardActivity adding = Robolectric.buildActivity(AddCardActivity.class, started[0].intent).setup().get();
        WebView form = adding.findViewById(R.id.add_card_web_view);
        waitFor("the card form", () -> shadowOf(form).getLastLoadedUrl() != null);
        String formUrl = shadowOf(form).getLastLoadedUrl();
        completeBankPage(formUrl, "pan=" + pan);
        String returnUrl = formUrl.replace("card_form/", "card_form_done/");
        assertTrue(shadowOf(form).getWebViewClient().shouldOverrideUrlLoading(form, returnUrl));
        waitFor("the card bound", adding::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(adding).getResultCode());
        shadowOf(payments).receiveResult(started[0].intent, Activity.RESULT_OK, null);
        forgetStartedScreens(payments);
    }

    @Test
    public void addsSelectsAndDeletesACard() throws Exception {
        PaymentOptionsActivity payments = openPaymentMethods(stand.server);
        View list = payments.findViewById(R.id.payment_options_list);

        // Add a card: the row opens the gate's card form.
        tap(row(list, payments.getString(R.string.select_payment_options_add_card)));
        fillTheCardForm(payments, "5500000000000004");
        assertEquals(1, stand.server.payments.cardsOf(PHONE).size());
        Payments.Card card = stand.server.payments.cardsOf(PHONE).get(0);
        String cardTitle = "•••• 0004";
        waitFor("the new card's row", () -> row(list, cardTitle) != null);
        assertEquals(payments.getString(R.string.activity_add_card_success), ShadowToast.getTextOfLatestToast());

        // Select it: the row lights up, the choice is kept and no other screen opens.
        View cardRow = row(list, cardTitle);
        assertEquals(0.35f, cardRow.getAlpha(), 0.01);
        tap(cardRow);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PaymentManager.getInstance().getPaymentOptions().isCardSelected(card.id));
        assertEquals(1f, row(list, cardTitle).getAlpha(), 0.01);
        assertNull("choosing a card opens nothing", shadowOf(payments).getNextStartedActivity());

        // Delete it after the dialog: the server unbinds it and the choice falls back to cash.
        row(list, cardTitle).findViewById(R.id.item_payment_card_remove).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) payments.getSupportFragmentManager()
                .findFragmentByTag("CARD_DELETE_DIALOG_TAG");
        assertNotNull("the delete dialog asks first", dialog);
        dialog.getView().findViewById(R.id.dialog_positive_button).performClick();
        waitFor("the card's row gone", () -> row(list, cardTitle) == null
                && !PaymentManager.getInstance().isDeletingCard());
        assertEquals(0, stand.server.payments.cardsOf(PHONE).size());
        assertTrue(PaymentManager.getInstance().getPaymentOptions().isCashSelected());
        assertEquals(payments.getString(R.string.activity_delete_card_success), ShadowToast.getTextOfLatestToast());
    }
}
