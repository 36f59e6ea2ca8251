/*
 * Robolectric tests of tipping a driver from the finish screen after a ride. Each test makes a
 * ride on the server and opens the finish screen. It then opens the tip form through its link,
 * enters an amount and taps the footer, which starts the bank's payment page. The test checks the
 * transaction the server recorded, confirms the page, and waits until the status is SUCCESS and
 * the screen reacts. Opening screens, waiting and confirming come from FinishOrderTest and
 * OrderCreationTest, so these tests rely on those helpers.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.taxophone.view.activities.FinishOrderTest.confirmOnTheBanksPage;
import static ru.zenrenix.taxophone.view.activities.FinishOrderTest.content;
import static ru.zenrenix.taxophone.view.activities.FinishOrderTest.finishScreen;
import static ru.zenrenix.taxophone.view.activities.FinishOrderTest.openTheFinishScreen;
import static ru.zenrenix.taxophone.view.activities.FinishOrderTest.rideOf;
import static ru.zenrenix.taxophone.view.activities.FinishOrderTest.startedUpTo;
import static ru.zenrenix.taxophone.view.activities.FinishOrderTest.tapFooter;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.find;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.settle;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.waitFor;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderCompletionView;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherOptionView;
import standin.Payments;

/** After a ride paid in cash the client tips the driver by a saved card, confirming it on the bank's page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TipTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    /** A finger on the tip link, the amount typed, the footer: the bank's page of the tip that opens. */
    private static Intent tipOnTheBanksPage(FinishOrderActivity finish, View completion, String amount)
            throws InterruptedException {
        // Opens the tip form; the amount goes into the first EditText found inside the award view,
        // and the footer then sends it.
        CrewChoiceTest.tapAtCentre(((LinkToOtherOptionView) completion.findViewById(R.id.finish_order_award_link)).getClickable());
        settle();
        find(completion.findViewById(R.id.finish_order_award_view), EditText.class).setText(amount);
        settle();
        tapFooter(completion);
        // The intent of the PaymentAuthActivity started from the finish screen is returned, so the
        // caller decides when to hand it to confirmOnTheBanksPage.
        return startedUpTo(finish, PaymentAuthActivity.class);
    }

    @Test
    public void tipsTheDriverByCard() throws Exception {
        MainActivity main = OrderCreationTest.openTheMainScreenSignedIn(stand.server);
        // The card must belong to the signed-in account, so its phone is looked up from the saved
        // user id; the later check on tip.cardId depends on this.
        String phone = stand.server.accounts.phoneOf(AuthManager.getInstance().getSavedUserId());
        Payments.Card card = stand.server.payments.newCard(phone, "4111111111111111");
        rideOf(stand.server, 5002, 300, null);

        FinishOrderActivity finish = openTheFinishScreen(main);
        // The completion view appears only after the screen has loaded, so the test waits for it
        // before taking a reference.
        waitFor("the completion view of a ride paid in cash", () -> find(content(finish), FinishOrderCompletionView.class) != null);
        View completion = find(content(finish), FinishOrderCompletionView.class);
        settle();
        LinkToOtherOptionView awardLink = completion.findViewById(R.id.finish_order_award_link);
        assertEquals("the tip link is offered", View.VISIBLE, awardLink.getVisibility());
        // The clickable state of the link is what tells whether a tip was given: open before
        // payment, locked after, as the last assert checks.
        assertTrue("no tip yet: the link is open", awardLink.getClickable().isClickable());
        CrewChoiceTest.tapAtCentre(awardLink.getClickable());
        settle();

        View awardView = completion.findViewById(R.id.finish_order_award_view);
        assertTrue(awardView.isShown());
        // above the requirement's most (1000) the amount is held at the most; then the client types 150
        EditText amount = find(awardView, EditText.class);
        amount.setText("5000");
        // Trailing zeros after a dot or comma are stripped, so 1000, 1000.0 and 1000,00 all
        // compare equal to 1000 whatever the number format.
        assertEquals("1000", amount.getText().toString().replaceAll("[.,]0+$", ""));
        amount.setText("150");
        // Settling before the footer tap lets the typed 150 reach the form, so 150 is what gets
        // sent.
        settle();
        InitialActivityTest.screenshot(finish, "tip_amount");
        tapFooter(completion);

        // The bank's page counts as opened when the finish screen has started a next activity;
        // this intent is later handed back to confirmOnTheBanksPage.
        Intent page = InitialActivityTest.nextStarted(finish);
        assertNotNull("the bank's page of the tip opens", page);
        // A new rule, and so a new server, is made for each test, so the single transaction in the
        // map is this tip; the pick does not depend on map order.
        Payments.Transaction tip = stand.server.payments.transactions.values().iterator().next();
        assertEquals("tips", tip.kind);
        assertEquals(card.id, tip.cardId);
        assertEquals(150, tip.amount, 0.001);
        confirmOnTheBanksPage(finish, page);

        // The wait ends only when the server reports SUCCESS and the link has been locked, so the
        // screenshot below shows the paid state.
        waitFor("the tip paid", () -> "SUCCESS".equals(tip.status) && !awardLink.getClickable().isClickable());
        settle();
        InitialActivityTest.screenshot(finish, "tip_paid");
        assertFalse("a tip was given: the link is locked", awardLink.getClickable().isClickable());
    }

    /** After a ride paid by card on the finish screen, the tip confirmed on the bank's page is paid and thanked for. */
    @Test
    public void tipsAfterARidePaidByCard() throws Exception {
        // Order 5003 of 300, paid by card on the finish screen before any tip; its payment record
        // is read back at the end.
        FinishOrderActivity finish = FinishOrderTest.payARideByCard(stand.server, 5003, 300);
        settle();

        View completion = find(content(finish), FinishOrderCompletionView.class);
        LinkToOtherOptionView awardLink = completion.findViewById(R.id.finish_order_award_link);
        // A tip of 95 goes through the shared helper, and its page is confirmed while the finish
        // screen stays resumed, unlike the test below.
        confirmOnTheBanksPage(finish, tipOnTheBanksPage(finish, completion, "95"));

        Payments.Transaction tip = stand.server.payments.transactions.values().iterator().next();
        // Payment alone is not enough: the thanks image in the completion view must also be shown.
        waitFor("the tip paid and thanked for", () -> "SUCCESS".equals(tip.status)
                && completion.findViewById(R.id.transfer_confirmed_img_msg).isShown());
        assertFalse("a tip was given: the link is locked", awardLink.getClickable().isClickable());
        assertEquals("tips", tip.kind);
        assertEquals(95, tip.amount, 0.001);
        // The order's own payment, keyed by the string "5003", must still be paid after the tip.
        assertEquals("paid", stand.server.payments.orderPayments.get("5003").status);
    }

    /** After a ride paid in cash, the tip confirmed on the bank's page is thanked for once Back brings the stopped finish screen back. */
    @Test
    public void thanksForATipAfterARidePaidInCash() throws Exception {
        MainActivity main = OrderCreationTest.openTheMainScreenSignedIn(stand.server);
        stand.server.payments.newCard(stand.server.accounts.phoneOf(AuthManager.getInstance().getSavedUserId()), "4111111111111111");
        rideOf(stand.server, 5004, 300, null);
        FinishOrderActivity finish = openTheFinishScreen(main);
        waitFor("the completion view of a ride paid in cash", () -> find(content(finish), FinishOrderCompletionView.class) != null);
        settle();
        Intent page = tipOnTheBanksPage(finish, find(content(finish), FinishOrderCompletionView.class), "60");
        // the bank's page covers the finish screen; Back brings it back with the page's result
        finishScreen.pause().stop();
        // The page's result is delivered between restart and resume, as when the client returns
        // from another activity; reordering these calls would test a different path.
        finishScreen.restart();
        confirmOnTheBanksPage(finish, page);
        finishScreen.resume();

        Payments.Transaction tip = stand.server.payments.transactions.values().iterator().next();
        // The completion view is looked up anew on each check rather than kept, since the screen
        // may rebuild it when it comes back.
        waitFor("the tip paid and thanked for", () -> "SUCCESS".equals(tip.status)
                && find(content(finish), FinishOrderCompletionView.class).findViewById(R.id.transfer_confirmed_img_msg).isShown());
        assertEquals(60, tip.amount, 0.001);
    }
}
