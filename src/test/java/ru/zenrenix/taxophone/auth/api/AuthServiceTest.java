package ru.zenrenix.taxophone.auth.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.provider.auth_provider.internal.data_provider.AuthTokenStorage;

/** How the answers of the sign-in calls become codes and exceptions. */
@RunWith(RobolectricTestRunner.class)
public class AuthServiceTest {
    private static final String PHONE = "+79123456789";

    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    private final AuthService service = new AuthService();

    @Test
    public void codesThatStopTheFlowAreThrown() {
        // 117: no code was sent to the phone
        assertThrows(ResendTimer.ExpiredException.class, () -> service.signUpRequest(PHONE, "1234", null, null, false));
        // 121: the server does not know the saved session
        AuthTokenStorage.saveToken("stale");
        assertThrows(ResendTimer.InvalidSessionException.class, () -> service.checkSession(PHONE));
        // 109: the phone is blocked
        stand.server.accounts.blocked.add(PHONE);
        assertThrows(ResendTimer.BlockedException.class, () -> service.verifyCodeRequest(PHONE, ""));
        assertThrows(ResendTimer.BlockedException.class, () -> service.signInRequest(PHONE, "", null, null, false));
    }

    @Test
    public void otherAnswersAreCodes() {
        assertEquals(0, (int) service.verifyCodeRequest(PHONE, ""));
        String wrong = String.format("%04d", (Integer.parseInt(stand.server.accounts.codeFor(PHONE)) + 1) % 10000);
        // a refused registration forgets the saved token, a refused login keeps it
        AuthTokenStorage.saveToken("old");
        assertEquals(101, (int) service.signInRequest(PHONE, wrong, null, null, false));
        assertEquals("old", AuthTokenStorage.getToken());
        assertEquals(101, (int) service.signUpRequest(PHONE, wrong, null, null, false));
        assertEquals("", AuthTokenStorage.getToken());

        // no answer at all
        stand.server.stop();
        assertEquals(100, (int) service.signUpRequest(PHONE, wrong, null, null, false));
        assertEquals(100, (int) service.signInRequest(PHONE, wrong, null, null, false));
        assertEquals(-1, (int) service.verifyCodeRequest(PHONE, ""));
        assertFalse(service.checkSession(PHONE));
    }
}
