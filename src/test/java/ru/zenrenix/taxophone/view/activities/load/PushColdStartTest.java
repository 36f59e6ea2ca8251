package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.auth.api.AuthService;
import ru.zenrenix.taxophone.domain.push.PushProvider;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;

/** The tap on a news push while the app is not running: the app starts and opens the news, and back the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PushColdStartTest {
    private static final String PHONE = "+79123456789";

    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void aNewsPushStartsTheAppOnTheNews() throws Exception {
        AuthService service = new AuthService();
        service.verifyCodeRequest(PHONE, "");
        assertEquals(0, (int) service.signUpRequest(PHONE, stand.server.accounts.codeFor(PHONE), null, null, false));
        // Marks the news as already shown, as an earlier start would have, so the route depends on
        // the push alone.
        AuthManager.getInstance().markNewsShown();

        HashMap<String, String> news = new HashMap<>();
        news.put("type", "news");
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), PushActivity.class)
                .putExtra(PushProvider.PUSH_EXTRA, news);
        // Only create is run, because the hand-off to InitialActivity is read straight from
        // getNextStartedActivity without idling.
        PushActivity push = Robolectric.buildActivity(PushActivity.class, tap).create().get();
        Intent next = shadowOf(push).getNextStartedActivity();
        assertNotNull("the app is started first", next);
        assertEquals(InitialActivity.class.getName(), next.getComponent().getClassName());

        InitialActivity initial = Robolectric.buildActivity(InitialActivity.class, next).setup().get();
        next = InitialActivityTest.nextStarted(initial);
        assertNotNull(next);
        assertEquals(NewsActivity.class.getName(), next.getComponent().getClassName());
        // The news push has no is_action, and the route gives -1, which opens every news item at
        // once; 0 is only the fallback for a missing extra.
        assertEquals("all the news at once", -1, next.getIntExtra("action_mode", 0));

        // nothing of the app is under the news: back opens the main screen
        NewsActivity newsScreen = Robolectric.buildActivity(NewsActivity.class, next).setup().get();
        newsScreen.onBackPressed();
        assertEquals(MainActivity.class.getName(),
                shadowOf(newsScreen).getNextStartedActivity().getComponent().getClassName());
    }
}
