/*
 * Checks the two card rules with CardsTest's helpers: the server allows 2 cards and already holds
 * one card for the phone. With a card bound, tapping the add-card row shows AddCardPromptDialog
 * and starts nothing until the client agrees; fillTheCardForm then binds a second card through the
 * add-card screen. At two cards the same row only shows the limit toast, starts no form, and the
 * server still holds two cards.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.taxophone.view.activities.CardsTest.PHONE;
import static ru.zenrenix.taxophone.view.activities.CardsTest.fillTheCardForm;
import static ru.zenrenix.taxophone.view.activities.CardsTest.openPaymentMethods;
import static ru.zenrenix.taxophone.view.activities.CardsTest.row;
import static ru.zenrenix.taxophone.view.activities.CardsTest.tap;
import static ru.zenrenix.taxophone.view.activities.CardsTest.waitFor;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.fragments.dialogs.AddCardPromptDialog;
import standin.Config;

/** A client who has a card is asked before another is bound, and no card is bound beyond the service's limit. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CardRulesTest {
    /**
     * All seeding and card checks go through stand.server.
     */
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void asksFirstAndStopsAtTheLimit() throws Exception {
        // With a limit of 2 and one card bound, one more may be added: at 1 of 2 the row prompts
        // and then opens the form, and at 2 of 2 it only toasts.
        stand.server.config.settings(Config.GROUP).addProperty("payment_cards_limit", 2);
        stand.server.payments.newCard(PHONE, "4111111111111111");
        PaymentOptionsActivity payments = openPaymentMethods(stand.server);
        View list = payments.findViewById(R.id.payment_options_list);
        String addCard = payments.getString(R.string.select_payment_options_add_card);
        // A card row's title is four bullets and the last four digits, so 4111111111111111 shows
        // as "•••• 1111".
        waitFor("the bound card", () -> row(list, "•••• 1111") != null);

        // With a card bound, the form opens only once the client agrees.
        tap(row(list, addCard));
        // A one-element array carries the fragment out of the lambda. Only an AddCardPromptDialog
        // whose view exists counts, so a fragment that has been added but not yet shown is
        // skipped.
        AddCardPromptDialog[] prompt = new AddCardPromptDialog[1];
        waitFor("the prompt", () -> {
            for (Fragment fragment : payments.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof AddCardPromptDialog && fragment.getView() != null) {
                    prompt[0] = (AddCardPromptDialog) fragment;
                }
            }
            return prompt[0] != null;
        });
        // No activity has been started before the answer, so the prompt really stands between the
        // row and the form.
        assertNull("nothing opens before the answer", shadowOf(payments).getNextStartedActivity());
        prompt[0].getView().findViewById(R.id.dialog_positive_button).performClick();
        // fillTheCardForm waits for an add-card screen started for a result, so it also proves
        // that the prompt's positive button started one.
        fillTheCardForm(payments, "5500000000000004");
        // 5500000000000004 shows as "•••• 0004" once the result has been handled.
        waitFor("the second card's row", () -> row(list, "•••• 0004") != null);
        assertEquals(2, stand.server.payments.cardsOf(PHONE).size());

        // At the limit the row only tells so.
        tap(row(list, addCard));
        // Idling the main looper runs the posted work, so the toast exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(payments.getString(R.string.activity_add_card_limit), ShadowToast.getTextOfLatestToast());
        assertNull("no form at the limit", shadowOf(payments).getNextStartedActivity());
        assertEquals(2, stand.server.payments.cardsOf(PHONE).size());
    }
}
