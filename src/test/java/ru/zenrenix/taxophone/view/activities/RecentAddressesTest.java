/*
 * Checks that the departure and arrival of an order the signed-in client sends are saved as recent
 * addresses and then listed, fully visible, on a new main screen. The test drives the order flow
 * through helpers from OrderCreationTest against the server held by the rule. It checks the saved
 * addresses both through SavedAddressesProvider and through the texts of the rows that are on
 * screen. collectTexts and listed turn those rows into one string so that the final check can use
 * contains.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.SavedAddress;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;
import ru.zenrenix.taxophone.view.view.main_menu.AddressEditView;

/** The addresses of an order the client created come back among the recent addresses of the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RecentAddressesTest {
    /**
     * Supplies the server that openTheMainScreenSignedIn is given, so this test's order and
     * addresses go to it.
     */
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    /**
     * Walks the tree depth first, parent before children, and appends each shown TextView's text
     * followed by '|'. For example, a group that holds TextViews "A" and "B" yields "A|B|".
     * isShown is false when the view or any ancestor is hidden, so hidden rows add nothing.
     * Buttons are TextViews, so their labels are added too.
     */
    static void collectTexts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown()) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Reads only the rows the RecyclerView has laid out, because only those are its children.
     */
    private static String listed(RecyclerView list) {
        StringBuilder texts = new StringBuilder();
        collectTexts(list, texts);
        return texts.toString();
    }

    @Test
    public void anOrderedAddressShowsAmongTheRecents() throws Exception {
        MainActivity main = OrderCreationTest.openTheMainScreenSignedIn(stand.server);
        OrderCreationTest.pickAddress(main, R.id.departure_address_view, "Main Street 5");
        OrderCreationTest.pickAddress(main, R.id.arrival_address_views, "Park Avenue 10");
        OrderCreationTest.waitFor("the price", () -> OrderCreationTest.offersToOrder(main));
        OrderCreationTest.tapTheOrderButton(main);
        // The order is taken once the next activity started is the crew choice screen.
        Intent started = InitialActivityTest.nextStarted(main);
        assertEquals(SelectCrewActivity.class.getName(), started.getComponent().getClassName());

        // blockingGet waits for the provider's result, so the size check runs on loaded data.
        List<SavedAddress> recents = SavedAddressesProvider.getInstance().getAddressesSortedByDate().blockingGet();
        assertEquals("both stops are kept as recent addresses", 2, recents.size());

        // the main screen opened again (as the order's screen opens it): its address field, cleared with its cross,
        // lists the recent addresses
        MainActivity again = Robolectric.buildActivity(MainActivity.class, new Intent(main, MainActivity.class)).setup().get();
        OrderCreationTest.settle();
        // Tapping the departure field opens an AddressEditView inside main_view_container, and the
        // next step looks for it there.
        again.findViewById(R.id.departure_address_view).findViewById(R.id.address_clickable_area).performClick();
        OrderCreationTest.settle();
        OrderCreationTest.find(again.findViewById(R.id.main_view_container), AddressEditView.class)
                .findViewById(R.id.icon_delete_address).performClick();
        OrderCreationTest.settle();
        RecyclerView list = again.findViewById(R.id.address_recycler);
        // Taken before the checks, so the image exists even when a check fails.
        InitialActivityTest.screenshot(again, "recent_addresses");
        String shown = listed(list);
        assertTrue("the recents are listed as rows", list.getChildCount() >= 2);
        // Row positions are relative to the list, and the list's top is relative to this parent.
        // For example, list top 100, row 0..56 and panel height 400 give 100..156, which lies
        // inside 0..400 and passes.
        View panel = (View) list.getParent();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            assertTrue("row " + i + " shows within the panel (list top " + list.getTop() + ", panel height "
                    + panel.getHeight() + ")", row.isShown() && list.getTop() + row.getTop() >= 0
                    && list.getTop() + row.getBottom() <= panel.getHeight());
        }
        // Only the street names are matched, so the check does not depend on how a row writes the
        // house number.
        assertTrue("recents listed: " + shown, shown.contains("Main Street") && shown.contains("Park Avenue"));
    }
}
