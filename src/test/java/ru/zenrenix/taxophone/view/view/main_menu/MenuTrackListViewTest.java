/*
 * Checks route editing of a new order's draft through MenuTrackListView in its uncreated-order
 * mode. The view reads and changes the addresses held by the OrderManager draft, so titles()
 * checks results straight from the draft. Every listener callback is recorded in calls, which
 * shows which actions reach the screen. Moves go through the adapter's onItemMove, and removal and
 * adding go through the rows' action buttons.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.view.adapters.TrackAdapter;

/** The route list of a new order: any point may be dragged, a stop's button removes it, the arrival's adds one. */
@RunWith(RobolectricTestRunner.class)
public class MenuTrackListViewTest {
    /**
     * Names of the listener callbacks in the order they fire; the test expects it to stay empty
     * until the arrival's button is tapped.
     */
    private final List<String> calls = new ArrayList<>();

    private String titles() {
        StringBuilder text = new StringBuilder();
        // Joins the draft's titles with commas, so the starting draft reads A,B,C.
        for (AddressBeforeCreating address : OrderManager.getInstance().getDraft().getAddresses()) {
            text.append(text.length() > 0 ? "," : "").append(address.getTitle());
        }
        return text.toString();
    }

    @Test
    public void theRouteOfANewOrderIsEditedInTheDraft() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        OrderManager.getInstance().getDraft().setAddresses(new ArrayList<>(Arrays.asList(
                new AddressBeforeCreating("A"), new AddressBeforeCreating("B"), new AddressBeforeCreating("C"))));
        // The draft is filled before the view is built, so fillContainer shows those three
        // addresses and the adapter counts 3.
        MenuTrackListView view = new MenuTrackListView(activity);
        view.setListener(new MenuTrackListView.TrackListListener() {
            public void refreshList() { calls.add("refresh"); }
            public void resetSelection() { calls.add("reset"); }
            public void onAddStopRequested() { calls.add("addStop"); }
            public void onAddAddressClicked() { calls.add("addAddress"); }
            public void onStopSelected() { calls.add("stop"); }
            public void onStopCleared() { calls.add("cleared"); }
            public void onOrderChangedByUser() { calls.add("changed"); }
        });
        view.setDisplayType(MenuTrackListView.DisplayType.UNCREATED_ORDER);
        activity.setContentView(view);
        view.fillContainer();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = view.findViewById(R.id.recycler);
        TrackAdapter adapter = (TrackAdapter) list.getAdapter();
        assertEquals(3, adapter.getItemCount());

        // in a draft even the departure may be dragged; the rows between shift up by one
        adapter.onItemMove(0, 2);
        assertEquals("B,C,A", titles());
        adapter.onItemMove(2, 1);
        assertEquals("B,A,C", titles());

        // the stop's button removes just that stop
        adapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(1).findViewById(R.id.action_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("B,C", titles());
        // Removing a stop calls no listener method at all.
        assertTrue(calls.isEmpty());

        // the arrival's button asks for one more address and changes nothing itself
        list.getChildAt(1).findViewById(R.id.action_button).performClick();
        assertEquals(Arrays.asList("addAddress"), calls);
        assertEquals("B,C", titles());
    }
}
