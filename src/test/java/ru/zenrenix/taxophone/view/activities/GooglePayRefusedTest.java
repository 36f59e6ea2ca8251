/*
 * Drives one finish screen through two Google Pay attempts, using the FinishOrderTest helpers to
 * put the ride on the server, open the screen and confirm on the bank's page. PaymentsClient's
 * static test payment data decides the answer: the first tap runs with none set, and the second
 * runs with a tokenised card. The finally block clears that static data so later tests start
 * without it. Each outcome is judged by the server's payment records and by the order itself, not
 * only by the screen.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.taxophone.view.activities.FinishOrderTest.confirmOnTheBanksPage;
import static ru.zenrenix.taxophone.view.activities.FinishOrderTest.content;
import static ru.zenrenix.taxophone.view.activities.FinishOrderTest.openTheFinishScreen;
import static ru.zenrenix.taxophone.view.activities.FinishOrderTest.rideOf;
import static ru.zenrenix.taxophone.view.activities.FinishOrderTest.rowWithText;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.find;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.settle;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.waitFor;

import android.content.Intent;

import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentsClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderCompletionView;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderPaymentOptionsView;
import standin.Orders;
import standin.Payments;

/**
 * The client chooses Google Pay for the ride; the payment sheet answers unpaid, so nothing is paid. When Google Pay
 * answers with a token, the ride is paid through it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GooglePayRefusedTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void anUnpaidGooglePaySheetPaysNothingAPaidOnePays() throws Exception {
        // Without this group setting the Google Pay row is not expected among the ways to pay, and
        // the wait below would time out.
        stand.server.config.settings(standin.Config.GROUP).addProperty("payment_google_pay_enabled", true);
        MainActivity main = OrderCreationTest.openTheMainScreenSignedIn(stand.server);
        // The order is registered with paySystem GOOGLE_PAY and cost 280, and that cost is checked
        // as the charged amount at the end.
        Orders.Order order = rideOf(stand.server, 5003, 280, "GOOGLE_PAY");

        FinishOrderActivity finish = openTheFinishScreen(main);
        waitFor("Google Pay among the ways to pay", () -> find(content(finish), FinishOrderPaymentOptionsView.class) != null
                && rowWithText(content(finish), "Google Pay") != null);
        // rowWithText climbs from the matching text to its PaymentOptionView and clicks that row's
        // item_payment_options_view.
        rowWithText(content(finish), "Google Pay").performClick();
        settle();
        // Confirms that the click changed the payment manager's choice before the pay button is
        // pressed.
        assertTrue(PaymentManager.getInstance().getPaymentOptions().isGooglePayPayment());
        finish.findViewById(R.id.pay_button).performClick();
        settle();

        InitialActivityTest.screenshot(finish, "google_pay_refused");
        // After the unpaid answer the test checks both sides: the screen stays ready for another
        // try, and the server has no transaction, no order payment, no closing and a rating of 0.
        assertTrue("the pay button is back for another try", finish.findViewById(R.id.pay_button).isEnabled());
        assertNull("still paying: no completion view", find(content(finish), FinishOrderCompletionView.class));
        assertTrue("nothing reached the server", stand.server.payments.transactions.isEmpty());
        assertTrue(stand.server.payments.orderPayments.isEmpty());
        assertFalse(order.closed);
        assertEquals(0, order.rating);

        // The JSON carries a PAYMENT_GATEWAY token and card details that the app is to send on, in
        // place of a saved card.
        PaymentsClient.setTestPaymentData(PaymentData.fromJson("{\"paymentMethodData\": {\"type\": \"CARD\","
                + " \"info\": {\"cardNetwork\": \"VISA\", \"cardDetails\": \"1111\"},"
                + " \"tokenizationData\": {\"type\": \"PAYMENT_GATEWAY\", \"token\": \"gpay-token-1\"}}}"));
        // try/finally clears the static test data even when an assertion inside fails, because it
        // would otherwise remain set for other tests.
        try {
            finish.findViewById(R.id.pay_button).performClick();
            // A tokenised payment still opens the bank's page, and confirmOnTheBanksPage asserts
            // that the page is PaymentAuthActivity.
            Intent page = InitialActivityTest.nextStarted(finish);
            assertNotNull("the bank's page opens", page);
            confirmOnTheBanksPage(finish, page);
            waitFor("the ride paid by Google Pay", () -> find(content(finish), FinishOrderCompletionView.class) != null);
        } finally {
            PaymentsClient.setTestPaymentData(null);
        }
        Payments.OrderPayment payment = stand.server.payments.orderPayments.get("5003");
        assertEquals("paid", payment.status);
        // The server keeps the cards created from Google Pay transactions, so this ties the
        // payment to the token path rather than to a saved card.
        assertTrue("held on the card of the Google Pay transaction", stand.server.payments.googlePayCards.containsKey(payment.cardId));
        // The charge must equal the ride's cost of 280, within 0.001.
        assertEquals(280, payment.charged, 0.001);
    }
}
