/*
 * Checks news against the rule's server: the unread count in NewsRepository and on the menu badge,
 * the list in NewsActivity, and an opened item turning read. The first test publishes three news,
 * waits for three unread in the current group and checks the badge. It then opens the list, opens
 * the first row, and expects the count to drop to two; back then finishes the news screen without
 * starting another main screen. The second test publishes one item without a picture and checks
 * that all three titles still show, drawing the window frame by frame so the drawer slides open.
 */
package ru.zenrenix.taxophone.ui.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.news.NewsRepository;
import ru.zenrenix.taxophone.view.activities.CrewChoiceTest;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.OrderCreationTest;

/**
 * Three news on the server: the side menu counts them unread, the news screen lists them, an opened one is read; back
 * returns to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsListTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void theListShowsTheNewsAndTheBadgeCountsTheUnread() throws Exception {
        stand.server.news.publish("Winter tariffs", "Rides are cheaper on <b>weekdays</b>.", false);
        stand.server.news.publish("A free ride", "Every tenth ride is free.", true);
        stand.server.news.publish("New cars", "The comfort class has twenty new cars.", false);

        MainActivity main = OrderCreationTest.openTheMainScreenSignedIn(stand.server);
        String group = VtmGroupProvider.getInstance().getCurrentGroupId();
        // The count is kept per group, so the group id is read from VtmGroupProvider after the
        // main screen is open.
        waitFor(() -> NewsRepository.getInstance().getUnreadCount(group) == 3);
        TextView badge = openTheMenu(main);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // Three news are published and none is opened yet, so the badge reads 3.
        assertEquals("3", badge.getText().toString());
        assertEquals("news and promotions", main.getString(R.string.nav_item_news),
                ((TextView) main.findViewById(R.id.nav_item_news)).getText().toString());

        main.findViewById(R.id.news_container).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull("the news item opens the news", started);
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, started).setup().get();
        RecyclerView list = news.findViewById(R.id.news_list_recycler);
        // A RecyclerView only has children for the rows it laid out. The wait needs the adapter
        // set and all three rows present.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 3);
        // The titles are compared as a set, so the order of the list does not matter.
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            titles.add(((TextView) row.findViewById(R.id.news_item_title)).getText().toString());
            assertEquals("unread", View.VISIBLE, row.findViewById(R.id.news_item_unread).getVisibility());
        }
        assertEquals(new HashSet<>(Arrays.asList("Winter tariffs", "A free ride", "New cars")), titles);

        list.getChildAt(0).findViewById(R.id.news_item_clickable_0).performClick();
        // After 300 ms of looper time, the first row must show as read with its body in the web
        // view, while the second row stays unread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View opened = list.getChildAt(0);
        assertEquals("the opened item is read", View.GONE, opened.findViewById(R.id.news_item_unread).getVisibility());
        assertEquals("its body shows", View.VISIBLE, opened.findViewById(R.id.web_view).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.news_item_unread).getVisibility());

        // Opening one of the three leaves 2 unread in the repository, and the badge must show that
        // later.
        waitFor(() -> NewsRepository.getInstance().getUnreadCount(group) == 2);
        // opened over the main screen, the news are not the task's root: back returns to that screen
        shadowOf(news).setIsTaskRoot(false);
        news.onBackPressed();
        assertTrue(news.isFinishing());
        // A null next activity shows that back only finished the news screen and did not start
        // MainActivity again.
        assertNull("no second main screen", shadowOf(news).getNextStartedActivity());
        badge = openTheMenu(main);
        assertEquals("2", badge.getText().toString());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aNewsItemWithoutAPictureIsListedWithTheOthers() throws Exception {
        // one of three news has no picture (JSON null): the user opens the menu, then the news, and sees all three
        stand.server.news.publish("Winter tariffs", "Rides are cheaper on weekdays.", false);
        // The null fourth argument is the missing picture.
        stand.server.news.publish("New cars", "The comfort class has twenty new cars.", false, null);
        stand.server.news.publish("A free ride", "Every tenth ride is free.", true);

        MainActivity main = OrderCreationTest.openTheMainScreenSignedIn(stand.server);
        CrewChoiceTest.tapAtCentre(main.findViewById(R.id.taxi_company_logo_clickable));
        // Robolectric draws no frames by itself: draw the window until the menu has slid in
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        View window = main.getWindow().getDecorView();
        // A bitmap the size of the window gives the decor view a canvas. Each draw steps the
        // drawer's slide.
        Canvas frame = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // Draws at most 100 frames of 16 ms each, about 1.6 s of looper time, and then goes on
        // whether or not the drawer reports open.
        for (int i = 0; i < 100 && !drawer.isDrawerOpen(GravityCompat.START); i++) {
            window.draw(frame);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        // One more second lets the opened menu settle before its news row is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        CrewChoiceTest.tapAtCentre(main.findViewById(R.id.news_container));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull("the news item opens the news", started);
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, started).setup().get();
        RecyclerView list = news.findViewById(R.id.news_list_recycler);
        // Polls up to 100 times, with 50 ms of looper time and a 50 ms sleep each round, until
        // three rows are laid out. If fewer show, the set comparison below fails.
        for (int i = 0; i < 100 && list.getChildCount() < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        Set<String> titles = new HashSet<>();
        // Every laid-out row is read, so a missing or extra title fails the comparison.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.news_item_title)).getText().toString());
        }
        assertEquals(new HashSet<>(Arrays.asList("Winter tariffs", "New cars", "A free ride")), titles);
    }

    /**
     * Clicking the logo opens the drawer, and a second of looper time lets it open. The badge view
     * is re-read on each call, so the later call sees the updated count.
     */
    private static TextView openTheMenu(MainActivity main) {
        main.findViewById(R.id.taxi_company_logo_clickable).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main.findViewById(R.id.news_counter);
    }

    /**
     * Polls up to 200 rounds of idling plus 50 ms sleeps, about 10 s, then checks one last time
     * and fails with "waited in vain" if the condition still does not hold.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("waited in vain", condition.getAsBoolean());
    }
}
