/*
 * Runs under Robolectric and checks that offered crews appear both in the bottom container and in
 * the expanded list. It also checks that choosing a page in the bottom ViewPager and tapping it
 * gives the order to that crew on the server. Each test clears selfDriving, orders a car through
 * orderACar, then calls offerCrews for the last order id and watches the text on screen. The seen
 * helper counts visible TextViews holding a string, so the list can be proved to show each crew
 * exactly once. The second test offers a single crew again and expects the bottom pager to drop
 * the other plate.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static ru.zenrenix.taxophone.view.activities.ActiveOrderTest.orderACar;
import static ru.zenrenix.taxophone.view.activities.ActiveOrderTest.shownText;
import static ru.zenrenix.taxophone.view.activities.CrewChoiceTest.tap;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.find;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.settle;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.waitFor;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;

/** Without the crews' chat the sheet opens the crews' list, and the offered crews are also chosen in the pager below. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CrewChoiceBelowTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    /** The rows on screen that show this text. */
    private static int seen(View view, String text) {
        // A view that is not shown, or that getGlobalVisibleRect finds wholly clipped, returns 0
        // together with its whole subtree, so pages scrolled off screen are never counted.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return 0;
        }
        // A TextView counts once if its text contains the substring. For example, "Ivan" in a row
        // reading "Ivan A123BC" gives 1.
        int count = view instanceof TextView && ((TextView) view).getText().toString().contains(text) ? 1 : 0;
        // The ViewGroup check sits in the loop condition, so a leaf runs no iterations. A row
        // holding two matching TextViews adds 2, which the exact-count asserts below would catch.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            count += seen(((ViewGroup) view).getChildAt(i), text);
        }
        return count;
    }

    @Test
    public void aTapInThePagerBelowChoosesTheCrew() throws Exception {
        // Set before orderACar, so the flag is in place when the order is created.
        stand.server.orders.selfDriving = false;
        SelectCrewActivity screen = orderACar(stand);
        long id = stand.server.orders.lastOrderId();
        // Crews 1 and 2 are offered in that order, and the final assertion relies on crew 2
        // sitting at pager index 1.
        stand.server.orders.offerCrews(id, 1, 2);
        View below = screen.findViewById(R.id.select_crew_activity_bottom_container);
        waitFor("the offered crews below", () -> below.isShown() && shownText(below).contains("B456CD"));
        // the expanded sheet lists the offered crews, each once
        View list = screen.findViewById(R.id.available_crews_pager_view);
        // The names need only appear here. After settle the asserts demand exactly one each, so a
        // duplicate that shows up once layout finishes still fails.
        waitFor("the offered crews listed", () -> seen(list, "Ivan") > 0 && seen(list, "Petr") > 0);
        settle();
        assertEquals(1, seen(list, "Ivan"));
        assertEquals(1, seen(list, "Petr"));
        InitialActivityTest.screenshot(screen, "crew_choice_below");

        ViewPager pager = find(below, ViewPager.class);
        // Page 1 is selected, and settle lets the scroll finish before tap sends down and up at
        // (20,20) and idles 500 ms so the tap counts as single.
        pager.setCurrentItem(1);
        settle();
        tap(pager);
        waitFor("the chosen crew on the server", () -> stand.server.orders.orders.get(id).crew != null);
        assertEquals(2, stand.server.orders.orders.get(id).crew.get("id").getAsInt());
    }

    /** The dispatcher changes the offer to one crew: the pager below loads the crews again and drops the other. */
    @Test
    public void aNewOfferReplacesTheCrewsBelow() throws Exception {
        stand.server.orders.selfDriving = false;
        SelectCrewActivity screen = orderACar(stand);
        long id = stand.server.orders.lastOrderId();
        stand.server.orders.offerCrews(id, 1, 2);
        View below = screen.findViewById(R.id.select_crew_activity_bottom_container);
        waitFor("the offered crews below", () -> below.isShown() && shownText(below).contains("B456CD"));
        // The offer is replaced by crew 1 alone.
        stand.server.orders.offerCrews(id, 1);
        // Both must hold in the same check: A123BC shown and B456CD gone.
        waitFor("only the crew now offered below", () -> shownText(below).contains("A123BC") && !shownText(below).contains("B456CD"));
    }
}
