/*
 * Checks that a promo code the server turns on for the client shows up on the main screen's
 * payment page. The test also checks that the promo row opens the code input and that Back closes
 * the input again. The shown helper searches the main view container for a view of a given class
 * and asks whether it is on screen. The test polls that helper with waitFor, because the payment
 * page and the input appear only after the app has worked through its queue.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.core.config.AppConfig;
import ru.zenrenix.taxophone.view.view.main_menu.ActionCardView;
import ru.zenrenix.taxophone.view.view.main_menu.CodeInputView;

/** The dispatcher turned a client's promo code on: the main screen's payment page shows it, and its row opens the code input. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PromoCodeTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    /**
     * Gives false both when no view of the type is in the container and when one is there but it
     * or an ancestor is hidden, since isShown checks the whole parent chain.
     */
    private static boolean shown(MainActivity main, Class<? extends View> type) {
        View view = OrderCreationTest.find(main.findViewById(R.id.main_view_container), type);
        return view != null && view.isShown();
    }

    @Test
    public void thePromoRowOpensTheCodeInputAndBackReturns() throws Exception {
        // The flag is set on the server before sign-in, so the config the app loads on start
        // already has the promo code active.
        stand.server.config.setPromoCodeActive(CardsTest.PHONE, true);
        MainActivity main = OrderCreationTest.openTheMainScreenSignedIn(stand.server);

        // The promo row lives on the payment page, which this tab opens; the row is not there
        // until the page has been built.
        main.findViewById(R.id.select_payment_options_tab_view).performClick();
        OrderCreationTest.waitFor("the promo row", () -> shown(main, ActionCardView.class));
        // the title comes from the active promotion the config carries
        assertTrue(AppConfig.getInstance().isPromoCodeActive());
        ActionCardView row = OrderCreationTest.find(main.findViewById(R.id.main_view_container), ActionCardView.class);
        // The expected title is the code the server's config holds for this client.
        assertEquals("TX6789", ((TextView) row.findViewById(R.id.action_card_title)).getText().toString());
        assertEquals(main.getString(R.string.link_to_payment_option_promo_used_subtitle_no_value),
                ((TextView) row.findViewById(R.id.action_card_subtitle)).getText().toString());

        // The click goes to the row's action_card_clickable child, not to the card view itself.
        row.findViewById(R.id.action_card_clickable).performClick();
        OrderCreationTest.waitFor("the code input", () -> shown(main, CodeInputView.class));
        // Opening the input also moves focus into the code field.
        assertTrue(main.findViewById(R.id.code_input).hasFocus());

        main.onBackPressed();
        // Both conditions are needed: Back has to close the input and bring the same payment page
        // back, not leave it blank or quit the screen.
        OrderCreationTest.waitFor("the payment page again", () -> !shown(main, CodeInputView.class) && shown(main, ActionCardView.class));
    }
}
