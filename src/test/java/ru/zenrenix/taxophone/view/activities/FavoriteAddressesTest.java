/*
 * Drives FavoriteAddressActivity under Robolectric, checking both the rows on screen and the
 * favourites read back through SavedAddressesProvider. The first test opens the screen from the
 * side menu and goes through add, rename and delete. The same add_new_favor_addr button first
 * opens the form and then saves it. The second test starts at the main screen's departure field
 * and adds a favourite in a separately built activity. It then drives both controllers' lifecycles
 * back to the main screen and checks the departure list. pickAddress types into the form and taps
 * the first suggestion.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.SavedAddress;
import ru.zenrenix.taxophone.view.activities.base.SideMenu;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;

/** The favourite addresses, opened from the side menu: one is added, renamed and deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FavoriteAddressesTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    private static List<SavedAddress> storedFavorites() {
        // blockingGet makes the test thread wait for the provider's result, so each call rereads
        // the store instead of trusting the screen.
        return SavedAddressesProvider.getInstance().getFavorites().blockingGet();
    }

    private static String rowName(RecyclerView list, int position) {
        // getChildAt counts attached child views, not adapter positions. That only matches here
        // because the list holds a single row.
        return ((TextView) list.getChildAt(position).findViewById(R.id.saved_address_name)).getText().toString();
    }

    /** Types into the address field of the form and taps the first suggestion. */
    static void pickAddress(FavoriteAddressActivity screen, String text) throws InterruptedException {
        EditText field = screen.findViewById(R.id.addresses_container).findViewById(R.id.address_title_edit_text);
        field.setText(text);
        RecyclerView suggestions = screen.findViewById(R.id.suggested_addresses_recycler_view);
        // The child count is checked as well as the item count because getChildAt(0) below needs a
        // row that has been laid out, not just adapter data.
        OrderCreationTest.waitFor("suggestions for " + text, () -> suggestions.getAdapter() != null
                && suggestions.getAdapter().getItemCount() > 0 && suggestions.getChildCount() > 0);
        suggestions.getChildAt(0).performClick();
        OrderCreationTest.settle();
    }

    @Test
    public void addsRenamesAndDeletesAFavourite() throws Exception {
        // SideMenu.tap returns the Intent that was started, and the activity is built from that
        // same Intent.
        Intent started = SideMenu.tap(stand.server, R.id.nav_item_favorites_addresses);
        assertEquals(FavoriteAddressActivity.class.getName(), started.getComponent().getClassName());
        FavoriteAddressActivity screen = Robolectric.buildActivity(FavoriteAddressActivity.class, started).setup().get();
        OrderCreationTest.settle();
        TextView empty = screen.findViewById(R.id.addresses_empty);
        assertTrue("an empty list says so", empty.isShown());
        assertEquals(screen.getString(R.string.favorite_addr_activity_empty_list_msg), empty.getText().toString());

        // add: the add button opens the form, a name and an address from the search are saved
        View button = screen.findViewById(R.id.add_new_favor_addr);
        button.performClick();
        OrderCreationTest.settle();
        EditText name = screen.findViewById(R.id.favorite_name);
        name.setText("Home");
        pickAddress(screen, "Main Street 5");
        button.performClick();
        RecyclerView list = screen.findViewById(R.id.favor_addr_recycler);
        OrderCreationTest.waitFor("the new favourite listed", () -> list.isShown() && list.getChildCount() == 1);
        assertEquals("Home", rowName(list, 0));
        assertEquals(1, storedFavorites().size());
        assertEquals("Home", storedFavorites().get(0).getName());
        // Only the prefix is checked, because the stored title comes from the chosen suggestion,
        // not the typed text.
        assertTrue(storedFavorites().get(0).getTitle().startsWith("Main Street"));
        InitialActivityTest.screenshot(screen, "favourites_added");

        // rename: the row opens the form with its name, which is changed and saved
        list.getChildAt(0).performClick();
        OrderCreationTest.settle();
        // The same name field object is read, so the form reuses its views and is filled with the
        // row's current name.
        assertEquals("Home", name.getText().toString());
        name.setText("Work");
        button.performClick();
        OrderCreationTest.waitFor("the renamed favourite listed",
                () -> list.isShown() && list.getChildCount() == 1 && rowName(list, 0).equals("Work"));
        // Still one entry, so saving an edited row updates it rather than adding a second.
        assertEquals(1, storedFavorites().size());
        assertEquals("Work", storedFavorites().get(0).getName());
        assertTrue(storedFavorites().get(0).getTitle().startsWith("Main Street"));

        // delete: the row's delete button removes it from the list and the database
        list.getChildAt(0).findViewById(R.id.saved_address_delete).performClick();
        // Waits for both the empty list and the empty label before checking the store.
        OrderCreationTest.waitFor("the list emptied", () -> list.getChildCount() == 0 && empty.isShown());
        assertEquals(0, storedFavorites().size());
    }

    /** From the main screen's departure field a favourite is added; Back, the field lists it (by its address). */
    @Test
    public void aFavouriteAddedFromTheDepartureFieldIsListedThere() throws Exception {
        // The controller is kept so the main screen can later be stopped and restarted by hand.
        ActivityController<MainActivity> mainScreen = OrderCreationTest.startTheMainScreenSignedIn(stand.server);
        MainActivity main = mainScreen.get();
        // tapAtCentre delivers down and up to the root window at the view's centre, so whatever is
        // drawn on top there takes the tap, unlike performClick.
        CrewChoiceTest.tapAtCentre(main.findViewById(R.id.departure_address_view).findViewById(R.id.address_clickable_area));
        OrderCreationTest.settle();
        CrewChoiceTest.tapAtCentre(main.findViewById(R.id.add_arrival_address));
        Intent started = InitialActivityTest.nextStarted(main);
        assertEquals(FavoriteAddressActivity.class.getName(), started.getComponent().getClassName());
        // The main screen is paused and stopped as if the started activity covered it.
        mainScreen.pause().stop();
        ActivityController<FavoriteAddressActivity> form = Robolectric.buildActivity(FavoriteAddressActivity.class, started).setup();
        FavoriteAddressActivity screen = form.get();
        OrderCreationTest.settle();
        ((EditText) screen.findViewById(R.id.favorite_name)).setText("Home");
        pickAddress(screen, "Main Street 5");
        CrewChoiceTest.tapAtCentre(screen.findViewById(R.id.add_new_favor_addr));
        // Waits on the store, since the form's save finishes asynchronously.
        OrderCreationTest.waitFor("the favourite stored", () -> storedFavorites().size() == 1);
        screen.onBackPressed();
        // The form is torn down before the main screen restarts and resumes, so the departure list
        // is rebuilt on return.
        form.pause().stop().destroy();
        mainScreen.restart().resume();
        OrderCreationTest.settle();
        RecyclerView list = main.findViewById(R.id.address_recycler);
        InitialActivityTest.screenshot(main, "favourite_in_departure_field");
        // The list's texts serve as the failure message. The expected "Main Street, 5" has a
        // comma, unlike the typed query, so it is the formatted address that gets listed.
        assertTrue(MainScreenMapTest.texts(list), list.isShown() && MainScreenMapTest.texts(list).contains("Main Street, 5"));
    }
}
