/*
 * Checks the 60-second resend window through ResendTimer and AuthManager. Time is moved by writing
 * the code-sent date straight into AuthTokenStorage rather than waiting. The rule's local server
 * issues codes and keeps a set of blocked phones. Reading the server's current code shows whether
 * a new one was sent.
 */
package ru.zenrenix.taxophone.auth.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.provider.auth_provider.internal.data_provider.AuthTokenStorage;

/** Another code may be asked 60 seconds after the last one was sent. */
@RunWith(RobolectricTestRunner.class)
public class ResendTimerTest {
    private static final String PHONE = "+79123456789";

    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    private final ResendTimer timer = new ResendTimer();

    /**
     * Backdates the saved send time by the given seconds; a negative value puts it in the future.
     */
    private static void sentSecondsAgo(long seconds) {
        AuthTokenStorage.saveCodeSentDate(new Date(System.currentTimeMillis() - seconds * 1000));
    }

    @Test
    public void theWindowLastsSixtySeconds() {
        // With no send date saved, the timer is idle and its text is empty.
        assertFalse(timer.isRunning());
        assertEquals("", timer.getRemainingTimeText());

        sentSecondsAgo(0);
        assertTrue(timer.isRunning());
        // At 0 seconds all 60 remain, shown as minutes and seconds; 15 seconds ago leaves 45,
        // shown as "00:45".
        assertEquals("01:00", timer.getRemainingTimeText());
        sentSecondsAgo(15);
        assertEquals("00:45", timer.getRemainingTimeText());
        sentSecondsAgo(59);
        assertTrue(timer.isRunning());
        assertEquals("00:01", timer.getRemainingTimeText());
        // At exactly 60 seconds the window has already ended.
        sentSecondsAgo(60);
        assertFalse(timer.isRunning());
        // a send time ahead of the device's clock does not hold the window
        sentSecondsAgo(-30);
        assertFalse(timer.isRunning());
    }

    @Test
    public void aCodeIsSentOncePerWindow() {
        AuthManager auth = AuthManager.getInstance();
        // The first request sends a code and starts the window.
        assertTrue(auth.checkAndVerifyCode("", PHONE).blockingGet());
        String first = stand.server.accounts.codeFor(PHONE);
        assertTrue(auth.isResendAvailable());
        // A second request inside the window is refused, and the server keeps the same code.
        assertThrows(ResendTimer.PendingRequestException.class, () -> auth.checkAndVerifyCode("", PHONE).blockingGet());
        assertEquals(first, stand.server.accounts.codeFor(PHONE));

        // Backdating to 60 seconds ends the window, so another code may be asked.
        sentSecondsAgo(60);
        assertTrue(auth.checkAndVerifyCode("", PHONE).blockingGet());
        assertTrue(auth.isResendAvailable());

        // a refused request starts no window
        sentSecondsAgo(60);
        stand.server.accounts.blocked.add(PHONE);
        assertThrows(ResendTimer.BlockedException.class, () -> auth.checkAndVerifyCode("", PHONE).blockingGet());
        // isResendAvailable is true right after a code was sent; here the blocked phone got no
        // code, so it is false.
        assertFalse(auth.isResendAvailable());
    }
}
