/*
 * Times the 60-second wait after a code is sent, using the send time kept in AuthTokenStorage, so
 * the wait still counts after the app restarts. It also holds the runtime exceptions the sign-in
 * flow throws, which end RxJava Singles with an error.
 */
package ru.zenrenix.taxophone.auth.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Single;

import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.provider.auth_provider.internal.data_provider.AuthTokenStorage;

public class ResendTimer {

    public boolean isRunning() {
        Long elapsed = getElapsedSeconds();

        if (elapsed == null) {
            return false;
        }

        // Only 0 to 59 seconds count as running. A send time in the future gives a negative value
        // and false.
        return elapsed >= 0 && getElapsedSeconds() < 60;
    }

    public @NonNull Single<Boolean> observeRunning() {
        return Single.just(isRunning());
    }

    // Seconds since the code was last sent, or null if no send time is stored.
    public @Nullable Long getElapsedSeconds() {
        Date savedTime = AuthTokenStorage.getCodeSentDate();
        if (savedTime == null) {
            return null;
        }

        Date now = new Date();

        // Integer division drops the fraction, so 59.9 seconds counts as 59.
        return (now.getTime() - savedTime.getTime()) / 1000;
    }

    public @NonNull String getRemainingTimeText() {
        Long elapsed = getElapsedSeconds();

        if (elapsed == null) {
            return "";
        }

        // Example: 15 seconds elapsed leaves 45, shown as "00:45".
        final long minutes = (60 - elapsed) / 60;
        final long seconds = (60 - elapsed) % 60;
        return String.format(Locale.US, "%1$02d:%2$02d", minutes, seconds);
    }

    public void saveSentTime() {
        Date date = new Date();
        AuthTokenStorage.saveCodeSentDate(date);
    }

    /**
     * Raised for server code 117.
     */
    public static class ExpiredException extends RuntimeException {

        static final long serialVersionUID = 1L;
    }

    /**
     * Raised for server code 121.
     */
    public static class InvalidSessionException extends RuntimeException {

        static final long serialVersionUID = 1L;
    }

    /**
     * Raised for server code 109.
     */
    public static class BlockedException extends RuntimeException {

        static final long serialVersionUID = 1L;
    }

    /**
     * Thrown by AuthManager.checkAndVerifyCode while the 60-second wait is still running.
     */
    public static class PendingRequestException extends RuntimeException {

        static final long serialVersionUID = 1L;
    }

}
