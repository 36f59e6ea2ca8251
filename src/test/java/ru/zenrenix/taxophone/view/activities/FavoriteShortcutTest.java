/*
 * Saves a favourite address through the favourites screen, then checks the launcher shortcut it
 * produced and follows that shortcut through app start. The shortcut is read from
 * ShortcutManager's dynamic shortcuts after the list shows the new row. Its intent is replayed
 * into InitialActivity, and the intent that activity starts next is built into MainActivity.
 * Helpers from the sibling tests do the navigation, waiting and text collection.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.view.activities.base.SideMenu;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;

/** A favourite gets a launcher shortcut, and the shortcut starts the app with the favourite as the departure. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FavoriteShortcutTest {
    /**
     * JUnit applies the rule around each test, and its server answers the app's calls during it.
     */
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void theShortcutOfAFavouriteOrdersFromIt() throws Exception {
        // SideMenu.tap gives the intent the side menu started for the favourites item, so the
        // screen is built with the same extras.
        Intent started = SideMenu.tap(stand.server, R.id.nav_item_favorites_addresses);
        FavoriteAddressActivity screen = Robolectric.buildActivity(FavoriteAddressActivity.class, started).setup().get();
        OrderCreationTest.settle();
        // The same add_new_favor_addr button is clicked twice: here it opens the form, and after
        // the name and address are filled in it saves the favourite.
        screen.findViewById(R.id.add_new_favor_addr).performClick();
        OrderCreationTest.settle();
        ((EditText) screen.findViewById(R.id.favorite_name)).setText("Home");
        FavoriteAddressesTest.pickAddress(screen, "Park Avenue 10");
        screen.findViewById(R.id.add_new_favor_addr).performClick();
        RecyclerView list = screen.findViewById(R.id.favor_addr_recycler);
        // The shortcut is read only once the list is shown with exactly one row, so it cannot be
        // read before the save has finished.
        OrderCreationTest.waitFor("the new favourite listed", () -> list.isShown() && list.getChildCount() == 1);

        List<ShortcutInfo> shortcuts = screen.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(1, shortcuts.size());
        // The short label must equal the name typed into favorite_name.
        assertEquals("Home", shortcuts.get(0).getShortLabel().toString());

        Intent shortcut = shortcuts.get(0).getIntent();
        // The shortcut's intent enters through InitialActivity rather than MainActivity, so the
        // test also checks that the start screen passes it on to the main screen.
        InitialActivity initial = Robolectric.buildActivity(InitialActivity.class, shortcut).setup().get();
        Intent next = InitialActivityTest.nextStarted(initial);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        OrderCreationTest.settle();
        StringBuilder departure = new StringBuilder();
        // collectTexts appends every text under the departure view to the builder, and the check
        // is a substring match on it.
        RecentAddressesTest.collectTexts(main.findViewById(R.id.departure_address_view), departure);
        // The screenshot is taken before the assertion, so the image exists even when the
        // assertion fails.
        InitialActivityTest.screenshot(main, "favourite_shortcut");
        assertTrue("the departure shows the favourite: " + departure, departure.toString().contains("Park Avenue"));
    }
}
