/*
 * Checks the first start when the settings group has auth_required off: the start hands over to
 * MainActivity, and the main screen shows its menu, departure row and order button. Tapping order
 * there starts AuthActivity and creates no order. It relies on InitialActivityTest to start the
 * app and read started screens, and on OrderCreationTest to run the looper and read the footer.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;

/** A service that takes orders without sign-in: the start opens the main screen with its order panel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void theStartOpensTheMainMenuAndOrderingAsksToSignIn() throws Exception {
        // Set before startTheApp, so the settings the start reads already carry the property.
        stand.server.config.settings(standin.Config.GROUP).addProperty("auth_required", false);
        Intent next = InitialActivityTest.startTheApp();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs the main looper so the panel is laid out before the screenshot and the visibility
        // checks.
        OrderCreationTest.settle();
        InitialActivityTest.screenshot(main, "main_menu");

        ViewGroup container = main.findViewById(R.id.main_menu_container);
        // The menu must be the container's first child, at index 0.
        assertTrue(container.getChildAt(0) instanceof MainMenuView);
        assertTrue("the departure row shows", main.findViewById(R.id.departure_address_view).isShown());
        assertTrue("the order button shows", main.findViewById(R.id.footer_button).isShown());
        // When sign-in is needed, the footer shows this text in place of a price.
        assertEquals(main.getString(R.string.fragment_menu_select_addresses_estimating_cost_auth_needed),
                OrderCreationTest.footerText(main));

        // a client who has not signed in is sent to sign in rather than ordering
        OrderCreationTest.tapTheOrderButton(main);
        Intent started = InitialActivityTest.nextStarted(main);
        assertNotNull(started);
        assertEquals(AuthActivity.class.getName(), started.getComponent().getClassName());
        // The tap only started the sign-in screen, so the server holds no order.
        assertEquals(0, stand.server.orders.orders.size());
    }
}
