package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import standin.Config;

/** A service that takes orders without sign-in: a fresh install goes straight to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class OpenServiceRoutingTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void goesStraightToTheMainScreen() throws Exception {
        stand.server.config.settings(Config.GROUP).addProperty("auth_required", false);
        assertEquals(MainActivity.class.getName(), InitialActivityTest.routeOfAFreshStart());
    }
}
