package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;

/** A service in several cities: a fresh install asks for the city first. */
@RunWith(RobolectricTestRunner.class)
public class CityChoiceRoutingTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void asksForTheCityFirst() throws Exception {
        // The city and its group both go into the server config before the start, because
        // routeOfAFreshStart runs the start chain against this config.
        stand.server.config.addCity("Second City");
        stand.server.config.addGroup("2", "Second", "Second City");
        assertEquals(SelectCityActivity.class.getName(), InitialActivityTest.routeOfAFreshStart());
    }
}
