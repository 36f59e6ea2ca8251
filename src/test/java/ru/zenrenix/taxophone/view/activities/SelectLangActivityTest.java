/*
 * Checks that picking Russian in the language list restarts the app and that the settings screen
 * then shows Russian labels. The test opens Settings from the side menu and reads the
 * change-language row, then follows the intent that the row starts into SelectLangActivity. There
 * it taps the second entry and expects a restart into InitialActivity. After a fresh start it
 * opens Settings again through the same helpers and compares the row's title and subtitle.
 * openSettings and linkText are shared by both passes, so the English and Russian checks read the
 * same views.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.ui.settings.SettingsActivity;
import ru.zenrenix.taxophone.ui.settings.SettingsView;
import ru.zenrenix.taxophone.view.activities.base.SideMenu;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;

/** The language chosen in the settings: the app starts again and its screens speak it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SelectLangActivityTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void choosingRussianShowsTheSettingsInRussian() throws Exception {
        // SideMenu.tap with the server starts signed in and returns the intent the menu item
        // fires, and openSettings builds the activity from it.
        SettingsView settings = openSettings(SideMenu.tap(stand.server, R.id.nav_item_settings));
        assertEquals("Language", linkText(settings));

        settings.getChangeLanguageView().getClickable().performClick();
        // The row's click starts the next activity, and the intent is read from the application's
        // shadow.
        Intent choice = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SelectLangActivity.class.getName(), choice.getComponent().getClassName());
        SelectLangActivity languages = Robolectric.buildActivity(SelectLangActivity.class, choice).setup().get();
        RecyclerView list = languages.findViewById(R.id.languages_recycler);
        // Lets pending main-looper work run so that the adapter's items are in place before they
        // are counted.
        shadowOf(Looper.getMainLooper()).idle();
        // the system's language first, then the app's own: Russian (the default one), English, ...
        assertEquals(5, list.getAdapter().getItemCount());
        // findViewHolderForAdapterPosition returns null for a position with no bound row, so this
        // relies on position 1 being laid out.
        TextView russian = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_lang_title);
        // Only the first seven characters are compared, so text after the language name does not
        // matter; a title shorter than seven characters would throw.
        assertEquals("Русский", russian.getText().toString().substring(0, 7));
        InitialActivityTest.screenshot(languages, "languages");

        // The click goes to the item's inner view, item_lang_view, which handles the tap.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_lang_view).performClick();
        Intent restart = shadowOf(languages).getNextStartedActivity();
        assertEquals(InitialActivity.class.getName(), restart.getComponent().getClassName());

        // A fresh start intent lets the second Settings pass load with the saved language.
        Intent main = InitialActivityTest.startTheApp();
        settings = openSettings(SideMenu.tap(main, R.id.nav_item_settings));
        assertEquals("Язык", linkText(settings));
        assertEquals("Русский", settings.getChangeLanguageView().<TextView>findViewById(R.id.sub_title).getText().toString());
        // The view's context is the SettingsActivity, cast so that the screenshot helper can take
        // it.
        InitialActivityTest.screenshot((android.app.Activity) settings.getContext(), "settings-ru");
    }

    /**
     * Asserts the intent's target first, so a menu that opens another screen fails here with a
     * clear message.
     */
    private static SettingsView openSettings(Intent intent) {
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Advances the main looper clock by one second so delayed work runs before the view is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The activity's view is cast to SettingsView, which gives access to the change-language
        // row.
        return (SettingsView) activity.getView();
    }

    /**
     * Reads the row's label (link_view), which is "Language" in English and "Язык" after the
     * switch.
     */
    private static String linkText(SettingsView settings) {
        return settings.getChangeLanguageView().<TextView>findViewById(R.id.link_view).getText().toString();
    }
}
