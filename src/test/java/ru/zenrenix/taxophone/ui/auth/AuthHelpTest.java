/*
 * Puts a phone property on the company group in the server's config before the app starts, so the
 * sign-in screen gets it. The test then opens the help dialog from the top bar's action. The
 * positive button copies that phone to the clipboard, and the negative one dismisses the dialog.
 */
package ru.zenrenix.taxophone.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.fragments.dialogs.DialogView;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;
import standin.Config;

/** The help of the sign-in screen copies the operator's phone of the service. */
@RunWith(RobolectricTestRunner.class)
public class AuthHelpTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void copiesTheOperatorsPhone() throws Exception {
        // Set before startTheApp so that the config the app loads already has the phone.
        stand.server.config.company(Config.GROUP).addProperty("phone", "+74950001122");
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, InitialActivityTest.startTheApp()).setup().get();

        View action = auth.getTopBar().findViewById(R.id.action);
        // isShown holds only when the view and every parent are visible.
        assertTrue(action.isShown());
        action.performClick();
        // The dialog fragment is added by a pending transaction, so the main looper is drained
        // before it is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogView help = (DialogView) auth.getSupportFragmentManager().findFragmentByTag("auth_help");
        help.requireView().findViewById(R.id.dialog_positive_button).performClick();
        ClipboardManager clipboard = (ClipboardManager) auth.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("+74950001122", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        help.requireView().findViewById(R.id.dialog_negative_button).performClick();
        // The dismissal also goes through the looper, so it is drained again before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(help.isShowing());
    }
}
