/*
 * Checks that a signed-in client adds a card from the main screen's payment tab and then chooses
 * it there. The main screen is opened through OrderCreationTest, and the card form is filled
 * through CardsTest helpers. The test then checks that the server holds one card for PHONE, that
 * the list shows the card's masked row, and that a toast appears. Tapping that row must make
 * PaymentManager report the card as selected and light the row up.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.taxophone.view.activities.CardsTest.PHONE;
import static ru.zenrenix.taxophone.view.activities.CardsTest.fillTheCardForm;
import static ru.zenrenix.taxophone.view.activities.CardsTest.forgetStartedScreens;
import static ru.zenrenix.taxophone.view.activities.CardsTest.row;
import static ru.zenrenix.taxophone.view.activities.CardsTest.tap;
import static ru.zenrenix.taxophone.view.activities.CardsTest.waitFor;

import android.os.Looper;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.payment.PaymentManager;

/** A signed-in client binds a card from the main screen's payment card; the card lists it and it can be chosen there. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenCardTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void aCardAddedFromTheMainScreenIsListedThere() throws Exception {
        MainActivity main = OrderCreationTest.openTheMainScreenSignedIn(stand.server);
        main.findViewById(R.id.select_payment_options_tab_view).performClick();
        String addCard = main.getString(R.string.select_payment_options_add_card);
        // The list fills after the tab opens, so the row is polled for rather than looked up at
        // once.
        waitFor("the payment card's add-card row", () -> row(main.findViewById(R.id.payment_options_list), addCard) != null);
        // Forgets the screens started so far, so only those started by the add-card tap are left
        // to follow.
        forgetStartedScreens(main);

        tap(row(main.findViewById(R.id.payment_options_list), addCard));
        fillTheCardForm(main, "5500000000000004");
        assertEquals(1, stand.server.payments.cardsOf(PHONE).size());
        // Four dots followed by the last four digits of the number typed above, 0004.
        String cardTitle = "•••• 0004";
        waitFor("the new card's row on the main screen", () -> row(main.findViewById(R.id.payment_options_list), cardTitle) != null);
        assertEquals("the card tells the card was added", main.getString(R.string.activity_add_card_success),
                ShadowToast.getTextOfLatestToast());

        tap(row(main.findViewById(R.id.payment_options_list), cardTitle));
        // Runs the main looper's pending tasks, so the selection and the row's redraw take effect
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PaymentManager.getInstance().getPaymentOptions()
                .isCardSelected(stand.server.payments.cardsOf(PHONE).get(0).id));
        View cardRow = row(main.findViewById(R.id.payment_options_list), cardTitle);
        // An alpha of 1, within 0.01, marks the chosen row.
        assertEquals("the chosen card lights up", 1f, cardRow.getAlpha(), 0.01);
    }
}
