package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.auth.api.AuthService;
import ru.zenrenix.taxophone.view.activities.MainActivity;

/** A client signed in before: the start checks the saved session with the server and opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ReturningUserStartTest {
    private static final String PHONE = "+79123456789";

    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void aSavedSessionSkipsSignIn() throws Exception {
        AuthService service = new AuthService();
        service.verifyCodeRequest(PHONE, "");
        assertEquals(0, (int) service.signUpRequest(PHONE, stand.server.accounts.codeFor(PHONE), null, null, false));
        // an earlier start showed the news of the new session
        AuthManager.getInstance().markNewsShown();

        assertEquals(MainActivity.class.getName(), InitialActivityTest.routeOfAFreshStart());
    }
}
