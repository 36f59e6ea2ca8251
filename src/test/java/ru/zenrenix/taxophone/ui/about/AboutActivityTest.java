/*
 * Opens the about screen from the side menu against the local server. It checks the version text
 * and which sections are visible, saves a screenshot, then taps the personal-data row and reads
 * the clipboard. Native graphics and a fixed screen size give the screenshot a consistent
 * rendering.
 */
package ru.zenrenix.taxophone.ui.about;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.view.activities.base.SideMenu;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;

/** About from the side menu: the app's version, and the personal-data address copied on a tap. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AboutActivityTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void showsTheVersionAndCopiesThePersonalDataAddress() throws Exception {
        // SideMenu.tap gives the intent for the chosen menu item; setup takes the activity through
        // create, start and resume.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                SideMenu.tap(stand.server, R.id.nav_item_about)).setup().get();
        // The expected text is built from the same format resource, so the check follows its
        // wording.
        assertEquals(about.getString(R.string.about_view_version_fmt, "1.0"),
                ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        // This configuration hides the guides and shows the map terms.
        assertEquals("no guides", View.GONE, about.findViewById(R.id.about_guides).getVisibility());
        assertEquals("Yandex map terms", View.VISIBLE, about.findViewById(R.id.about_terms).getVisibility());

        InitialActivityTest.screenshot(about, "about");
        // The copy happens on the click, and the clipboard's first item holds the copied text.
        about.findViewById(R.id.about_personal_data).performClick();
        ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("privacy@taxophone.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
