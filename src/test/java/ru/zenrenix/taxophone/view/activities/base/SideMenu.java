package ru.zenrenix.taxophone.view.activities.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;

import java.time.Duration;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;
import standin.Config;
import standin.StandInServer;

/** The side menu of the main screen, as the tests of the screens it opens reach them. */
public class SideMenu {
    /**
     * Starts the app of a service that takes orders without sign-in, opens the side menu of the main screen, taps the
     * item and gives the screen it starts.
     */
    public static Intent tap(StandInServer server, int itemId) throws Exception {
        server.config.settings(Config.GROUP).addProperty("auth_required", false);
        Intent next = InitialActivityTest.startTheApp();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return tap(next, itemId);
    }

    /** Opens the main screen the start routed to, opens its side menu, taps the item and gives the screen it starts. */
    public static Intent tap(Intent mainScreen, int itemId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainScreen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        main.findViewById(R.id.taxi_company_logo_clickable).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View item = main.findViewById(itemId);
        assertEquals("the menu shows the item", View.VISIBLE, item.getVisibility());
        item.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull("the menu item starts a screen", started);
        return started;
    }
}
