/*
 * Checks that a closed bundle appears in bundle history and opens into its details. The server
 * gets a signed-up client and one bundle that started five hours ago, with a single order taken
 * through crew_assigned to finished, and the bundle is then closed. The app start lands on
 * MainActivity, and the side menu opens BundlesHistoryActivity. The history item must show the
 * bundle's id, address and work type. Clicking it swaps the list for the bundle's crews within the
 * same activity, where the finished state, a label that fits the window and the current order in
 * AppSettings are all checked.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.settle;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.waitFor;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.LocalDateTime;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.auth.api.AuthService;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.view.activities.base.SideMenu;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportCrewInfoView;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;
import standin.Bundles;

/** A bundle of special transport the dispatcher finished shows in the client's bundle history. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BundlesHistoryTest {
    /**
     * The phone for this test's client; the id saved at sign-up keys the bundle.
     */
    private static final String PHONE = "+79123456700";

    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void aFinishedBundleShowsInTheHistory() throws Exception {
        stand.server.bundles.enableFor(standin.Config.GROUP);
        AuthService service = new AuthService();
        service.verifyCodeRequest(PHONE, "");
        assertEquals(0, (int) service.signUpRequest(PHONE, stand.server.accounts.codeFor(PHONE), null, null, false));
        AuthManager.getInstance().markNewsShown();
        // Despite its name, this is the saved user id, which is the key the server assigns the
        // bundle to.
        String token = AuthManager.getInstance().getSavedUserId();
        // The start lies five hours in the past; with the bundle closed below, the app start is
        // expected to land on MainActivity rather than the bundle status screen.
        Bundles.Bundle bundle = stand.server.bundles.assignBundle(token, 1, LocalDateTime.now().minusHours(5), 4,
                "Main Street, 5", 55.75, 37.62);
        long order = stand.server.bundles.addOrder(bundle.id);
        // The order moves through crew_assigned to finished, and only then is the bundle closed.
        stand.server.bundles.setOrderState(order, "crew_assigned");
        stand.server.bundles.setOrderState(order, "finished");
        stand.server.bundles.closeBundle(bundle.id);

        Intent next = InitialActivityTest.startTheApp();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // SideMenu.tap taps the history item on the main screen and returns the intent it started.
        Intent started = SideMenu.tap(next, R.id.nav_item_bundles_history);
        assertEquals(BundlesHistoryActivity.class.getName(), started.getComponent().getClassName());
        BundlesHistoryActivity history = Robolectric.buildActivity(BundlesHistoryActivity.class, started).setup().get();
        RecyclerView list = history.findViewById(R.id.recycler);
        // The list loads from the server, so the test waits for at least one child, then settles
        // before the screenshot.
        waitFor("the history list", () -> list.getChildCount() > 0);
        settle();
        InitialActivityTest.screenshot(history, "bundles_history");

        // The adapter's item count, not the number of child views, proves there is exactly one
        // bundle.
        assertEquals(1, list.getAdapter().getItemCount());
        View item = list.getChildAt(0);
        String id = ((TextView) item.findViewById(R.id.bundle_id)).getText().toString();
        // The id field may hold more than the number, so the test checks containment and prints
        // the text on failure.
        assertTrue("the item names the bundle: " + id, id.contains(String.valueOf(bundle.id)));
        assertEquals("Main Street, 5", ((TextView) item.findViewById(R.id.bundle_address)).getText().toString());
        // The expected name of the bundle's work type.
        assertEquals("the work type is named", "Crane truck", ((TextView) item.findViewById(R.id.bundle_work_name)).getText().toString());
        // The empty-history placeholder stays hidden while the list has an item.
        assertEquals(View.GONE, history.findViewById(R.id.history_empty).getVisibility());

        // the bundle opens with its order
        item.performClick();
        // The details open in the same activity; the list turning GONE is the sign they have
        // replaced it.
        waitFor("the bundle's orders", () -> list.getVisibility() == View.GONE);
        settle();
        InitialActivityTest.screenshot(history, "bundles_history_detail");
        SpecialTransportCrewInfoView crews = OrderCreationTest.find(history.findViewById(R.id.top_container),
                SpecialTransportCrewInfoView.class);
        assertEquals("the crews of the bundle's orders show", View.VISIBLE, crews.getVisibility());
        // One page, because the bundle has one order; its status shows the completed-state string.
        assertEquals(1, ((ViewPager) crews.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals("the finished order's state shows", history.getString(R.string.order_list_state_complete),
                ((TextView) crews.findViewById(R.id.status)).getText().toString());
        View label = history.findViewById(R.id.back_history_button).findViewById(R.id.button_text);
        // getLocationInWindow fills x then y. The label must start at x >= 0 and end within the
        // decor width, 720 px for 360dp at xhdpi, so a label at x 20 that is 300 px wide passes.
        // Its text layout must also be no wider than the view, so the text is not cut.
        int[] at = new int[2];
        label.getLocationInWindow(at);
        assertTrue("the footer's label shows whole", at[0] >= 0 && at[0] + label.getWidth() <= history.getWindow().getDecorView().getWidth()
                && ((TextView) label).getLayout().getWidth() <= label.getWidth());
        // Opening the details also makes the bundle's order the current one in AppSettings.
        assertNotNull("the bundle's order is shown", AppSettings.getInstance().getCurrentOrder());
        assertEquals(order, AppSettings.getInstance().getCurrentOrder().getId());
    }
}
