/*
 * Stores tariffs as plain text for the company of Config.GROUP, opens the tariffs screen, and
 * checks that the web view is hidden and the text view shows the text unchanged. Exactly one
 * clickable span must cover only the https address. Invoking that span must start ACTION_VIEW with
 * the same address. The fixed screen qualifiers and native graphics mode give the screenshot a
 * known size.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;
import standin.Config;

/** Tariffs given as plain text, not HTML: they show as text whose https links can be tapped. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlainTariffsTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void showAsTextWithTheirLinks() throws Exception {
        // The tariffs must be set before the screen opens, because it reads them while it is being
        // created.
        stand.server.config.company(Config.GROUP).addProperty("tariffs", "All tariffs: https://taxophone.example/tariffs");
        TariffsActivity tariffs = TariffsActivityTest.open(stand);
        assertEquals(View.GONE, tariffs.findViewById(R.id.tariffs_web_view).getVisibility());

        InitialActivityTest.screenshot(tariffs, "tariffs_plain");
        TextView text = tariffs.findViewById(R.id.tariffs_content);
        assertEquals("All tariffs: https://taxophone.example/tariffs", text.getText().toString());
        Spanned spanned = (Spanned) text.getText();
        // One span is expected, spanning just the address and not the "All tariffs: " label before
        // it.
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals("https://taxophone.example/tariffs",
                spanned.subSequence(spanned.getSpanStart(links[0]), spanned.getSpanEnd(links[0])).toString());

        // Calling onClick directly stands for a tap on the link, and the started intent is taken
        // from the application.
        links[0].onClick(text);
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://taxophone.example/tariffs", browser.getDataString());
    }
}
