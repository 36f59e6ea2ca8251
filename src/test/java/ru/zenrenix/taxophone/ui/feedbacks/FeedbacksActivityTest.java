/*
 * Drives a signed-in client from app start through the side menu to the feedback screen, and
 * checks both the views and what the rule's server stores. The test first signs the phone up
 * through AuthService. It then seeds a client name and one feedback, so the menu header and the
 * feedback list have known data. Screens opened by a click are only recorded, so each one is built
 * by hand from the intent it was started with. The two helpers read a view's text and poll the
 * main looper until a condition holds.
 */
package ru.zenrenix.taxophone.ui.feedbacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.auth.api.AuthService;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;

/**
 * The side menu of a signed-in client: the header shows who is signed in and hides a logging switch, and the
 * feedback item opens what the client wrote to the service, where more can be written.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FeedbacksActivityTest {
    /**
     * The server's accounts, clients and feedbacks are all looked up by this phone.
     */
    private static final String PHONE = "+79123456789";

    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void theMenuShowsTheClientAndTheirFeedbacks() throws Exception {
        AuthService service = new AuthService();
        service.verifyCodeRequest(PHONE, "");
        // The test expects signUpRequest to return 0. The code it passes is the one the server's
        // accounts hold for the phone.
        assertEquals(0, (int) service.signUpRequest(PHONE, stand.server.accounts.codeFor(PHONE), null, null, false));
        AuthManager.getInstance().markNewsShown();
        // The menu header's name comes from this property of the phone's first client record, so
        // the assertion below expects Anna.
        stand.server.clients.clientsOf(PHONE).get(0).addProperty("name", "Anna");
        // The list is wrapped in an ArrayList so it can grow. At the end, the test expects this
        // phone's entry to hold both feedbacks in order.
        stand.server.messages.feedbacks.put(PHONE, new ArrayList<>(Arrays.asList("The driver was kind")));

        Intent next = InitialActivityTest.startTheApp();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The start intent is only returned, not launched, so MainActivity is built from it here.
        // setup carries it through to resumed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.taxi_company_logo_clickable).performClick();
        // A second of looper time lets the drawer opened by the logo settle before the header is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("Anna", text(main, R.id.menu_header_user_name));
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu_header_user_name).getVisibility());
        // Only the digits are compared, so any formatting of the shown phone passes. +79123456789
        // gives the digits 79123456789, which end with 9123456789.
        assertTrue(text(main, R.id.menu_header_user_phone).replaceAll("\\D", "").endsWith("9123456789"));
        assertEquals(View.GONE, main.findViewById(R.id.menu_header_icon_need_auth).getVisibility());
        // the account's balance and its bonus account (the invitation code earns bonuses)
        assertEquals(View.VISIBLE, main.findViewById(R.id.nav_item_payment_methods_subtitle).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.nav_item_my_code).getVisibility());
        InitialActivityTest.screenshot(main, "menu-signed-in");

        // the hidden switch: the avatar tapped 21 times turns logging on
        View logging = main.findViewById(R.id.menu_logging_button);
        // Twenty taps must leave logging off and the twenty-first must turn it on, so the loop
        // stops one tap short of the threshold to check both sides.
        for (int i = 0; i < 20; i++) {
            logging.performClick();
        }
        assertFalse(AppLogger.getInstance().isEnabled());
        logging.performClick();
        assertTrue(AppLogger.getInstance().isEnabled());

        View item = main.findViewById(R.id.nav_item_feedback);
        assertEquals(View.VISIBLE, item.getVisibility());
        item.performClick();
        // 150 ms of looper time lets the click's work run. The screen it started is then read from
        // the activity's shadow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FeedbacksActivity.class.getName(), started.getComponent().getClassName());

        FeedbacksActivity feedbacks = Robolectric.buildActivity(FeedbacksActivity.class, started).setup().get();
        LinearLayout list = feedbacks.findViewById(R.id.feedbacks_list);
        // The list fills from the server after setup, so the test polls until its single row
        // appears.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("The driver was kind", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals(View.GONE, feedbacks.findViewById(R.id.feedbacks_empty).getVisibility());

        ((EditText) feedbacks.findViewById(R.id.feedback_input)).setText("  Please add child seats ");
        // The text above was typed with spaces around it. The assertions below expect the sent and
        // shown text to be trimmed and the field to be cleared.
        feedbacks.findViewById(R.id.feedback_send).performClick();
        waitFor(() -> list.getChildCount() == 2);
        List<String> sent = stand.server.messages.feedbacks.get(PHONE);
        // The old feedback stays first and the new one comes after it.
        assertEquals(Arrays.asList("The driver was kind", "Please add child seats"), sent);
        assertEquals("Please add child seats", ((TextView) list.getChildAt(1)).getText().toString());
        assertEquals("", text(feedbacks, R.id.feedback_input));
        InitialActivityTest.screenshot(feedbacks, "feedbacks");
    }

    /**
     * The cast fails if the view with this id is not a TextView.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Polls up to 200 times, idling the main looper and sleeping 50 ms each time, which is about
     * 10 s at most. The condition is checked once more afterwards, so a success on the last round
     * still passes and a timeout fails with "waited in vain".
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("waited in vain", condition.getAsBoolean());
    }
}
