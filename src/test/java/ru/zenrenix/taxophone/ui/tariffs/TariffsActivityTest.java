/*
 * Opens the tariffs screen from the side menu and checks that the tariffs in the server's default
 * data, given as HTML, load into a visible web view. The open helper is shared with
 * PlainTariffsTest, which changes the tariffs before calling it.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.view.activities.base.SideMenu;

/** Tariffs from the side menu: the current group's tariffs from its company. */
@RunWith(RobolectricTestRunner.class)
public class TariffsActivityTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void showsTheTariffsOfTheGroup() throws Exception {
        TariffsActivity tariffs = open(stand);
        WebView web = tariffs.findViewById(R.id.tariffs_web_view);
        assertEquals(View.VISIBLE, web.getVisibility());
        // The content is checked in the data last passed to loadDataWithBaseURL, so it must hold
        // this exact HTML fragment.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data
                .contains("<h3>Economy</h3><p>Boarding 100, then 20 a kilometre.</p>"));
    }

    /**
     * SideMenu.tap is given the rule's server here, while the settings and sharing tests pass it
     * InitialActivityTest.startTheApp().
     */
    static TariffsActivity open(StandInServerRule stand) throws Exception {
        return Robolectric.buildActivity(TariffsActivity.class, SideMenu.tap(stand.server, R.id.nav_item_tariffs))
                .setup().get();
    }
}
