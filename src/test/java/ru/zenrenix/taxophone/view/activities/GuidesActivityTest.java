/*
 * Checks where the guides appear: once at the first app start and again on demand from the about
 * screen. Server settings and a guide list of two pages are written into the config before the
 * first start, so that start already sees them. The first start opens GuidesActivity, where Next
 * steps through the pager and the last tap finishes it and starts MainActivity. A second start
 * within the same test is handed to the side menu's about item, and the about screen's guides row
 * reopens GuidesActivity. Skip then only closes it.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.ui.about.AboutActivity;
import ru.zenrenix.taxophone.view.activities.base.SideMenu;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;

/**
 * The guides of the service: shown once at the first start (then the main screen), and again from "about" in the
 * side menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GuidesActivityTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void theGuidesShowOnceAtStartAndFromAbout() throws Exception {
        // Settings and guides are edited on the server's config before startTheApp is called, so
        // the first start reads them.
        stand.server.config.settings(standin.Config.GROUP).addProperty("auth_required", false);
        JsonObject guides = stand.server.config.guides(standin.Config.GROUP);
        guides.addProperty("version", 2);
        JsonArray pages = new JsonArray();
        for (String name : new String[] {"order", "pay"}) {
            JsonObject page = new JsonObject();
            // Each page's image points under guides/ on the server's base URL, giving two pages in
            // the order "order", "pay".
            page.addProperty("image", stand.server.baseUrl() + "guides/" + name + ".png");
            pages.add(page);
        }
        guides.add("guides", pages);

        Intent next = InitialActivityTest.startTheApp();
        assertEquals(GuidesActivity.class.getName(), next.getComponent().getClassName());
        GuidesActivity first = Robolectric.buildActivity(GuidesActivity.class, next).setup().get();
        // Idling the main looper for 500 ms runs the posted work due in that time, so the pager
        // has laid out its pages before they are inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ViewPager pager = first.findViewById(R.id.guides_pager);
        // Two configured pages must give two adapter items and two indicator tabs.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((TabLayout) first.findViewById(R.id.guides_indicator)).getTabCount());
        assertTrue("the page shows", pager.getChildCount() > 0 && pager.getChildAt(0).findViewById(R.id.image_content) != null);
        Button button = first.findViewById(R.id.guides_next_button);
        // On the first of the two pages the button reads "next".
        assertEquals(first.getString(R.string.activity_guides_next), button.getText().toString());
        InitialActivityTest.screenshot(first, "guides");

        // One click moves the pager from item 0 to item 1, the last page, where the label switches
        // to "done".
        button.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(first.getString(R.string.activity_guides_done), button.getText().toString());
        // Clicking on the last page finishes the guides and starts the main screen in one step.
        button.performClick();
        assertTrue(first.isFinishing());
        Intent main = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        // seen: the next start goes to the main screen, and "about" opens the guides again
        Intent about = SideMenu.tap(InitialActivityTest.startTheApp(), R.id.nav_item_about);
        // Because the guides were already seen, this second start's intent is handed to the side
        // menu, which opens about from it.
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        View guidesRow = aboutActivity.findViewById(R.id.about_guides);
        // With guides configured, the guides row on the about screen must be visible.
        assertEquals(View.VISIBLE, guidesRow.getVisibility());
        guidesRow.performClick();
        Intent again = shadowOf(aboutActivity).getNextStartedActivity();
        assertEquals(GuidesActivity.class.getName(), again.getComponent().getClassName());
        GuidesActivity second = Robolectric.buildActivity(GuidesActivity.class, again).setup().get();
        // Skip on guides reopened from about finishes the activity without starting anything next,
        // unlike Done at first start, which started MainActivity.
        second.findViewById(R.id.guides_skip_button).performClick();
        assertTrue(second.isFinishing());
        assertNull("from about they only close", shadowOf(second).getNextStartedActivity());
    }
}
