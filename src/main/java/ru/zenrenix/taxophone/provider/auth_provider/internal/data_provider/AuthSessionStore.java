package ru.zenrenix.taxophone.provider.auth_provider.internal.data_provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.account.session.ActiveSession;
import ru.zenrenix.taxophone.domain.account.session.state.AuthState;

/**
 * The sign-in session in progress, kept in the preferences "auth_session" so that the flow can be
 * restored: its status (0 none, 1 started, 2 ended), the id of the app session it was started in,
 * the phone and token it holds, the user id and the auth link the app was opened with.
 */
public class AuthSessionStore {

    private static final String PREFERENCES_NAME = "auth_session";

    private static final String KEY_STATUS = "status";
    private static final String KEY_SESSION_ID = "session_id";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER = "user";
    private static final String KEY_AUTH_LINK = "auth_link";

    private static final int STATUS_NONE = 0;
    private static final int STATUS_STARTED = 1;
    private static final int STATUS_ENDED = 2;

    private SharedPreferences getPreferences() {
        return TaxophoneApplication.instance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Starts a session in the current app session with the saved phone and token.
     */
    public void start() {
        ActiveSession session = ActiveSession.getCurrent();
        getPreferences().edit()
                .putInt(KEY_STATUS, STATUS_STARTED)
                .putString(KEY_SESSION_ID, session != null ? session.getId() : null)
                .putString(KEY_PHONE, AuthTokenStorage.getPhone())
                .putString(KEY_TOKEN, AuthTokenStorage.getToken())
                .apply();
    }

    /**
     * Takes the saved phone and token again, e.g. after a sign-in stored new ones.
     */
    public void update() {
        getPreferences().edit()
                .putString(KEY_PHONE, AuthTokenStorage.getPhone())
                .putString(KEY_TOKEN, AuthTokenStorage.getToken())
                .apply();
    }

    public void end() {
        getPreferences().edit().putInt(KEY_STATUS, STATUS_ENDED).apply();
    }

    public void reset() {
        getPreferences().edit().putInt(KEY_STATUS, STATUS_NONE).remove(KEY_SESSION_ID).apply();
    }

    public void resetState() {
        getPreferences().edit().putInt(KEY_STATUS, STATUS_NONE).apply();
    }

    public void resetCache() {
        getPreferences().edit().remove(KEY_PHONE).remove(KEY_TOKEN).apply();
    }

    public void resetUser() {
        getPreferences().edit().remove(KEY_USER).apply();
    }

    public void resetExtra() {
        getPreferences().edit().remove(KEY_AUTH_LINK).apply();
    }

    public void clear() {
        getPreferences().edit().clear().apply();
    }

    public int getStatus() {
        return getPreferences().getInt(KEY_STATUS, STATUS_NONE);
    }

    public AuthState getAuthState() {
        switch (getStatus()) {
            case STATUS_STARTED:
                return AuthState.ACTIVE;
            case STATUS_ENDED:
                return AuthState.ENDED;
            default:
                return AuthState.NONE;
        }
    }

    /**
     * A started session that has not ended.
     */
    public boolean hasSession() {
        return getStatus() == STATUS_STARTED;
    }

    public String getSessionId() {
        return getPreferences().getString(KEY_SESSION_ID, null);
    }

    public String getPhone() {
        return getPreferences().getString(KEY_PHONE, null);
    }

    public String getToken() {
        return getPreferences().getString(KEY_TOKEN, null);
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(getToken());
    }

    /**
     * A token is saved and the session has not ended.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(AuthTokenStorage.getToken()) && getStatus() != STATUS_ENDED;
    }

    public void saveUserId(String userId) {
        getPreferences().edit().putString(KEY_USER, userId).apply();
    }

    public String getUser() {
        return getPreferences().getString(KEY_USER, null);
    }

    public boolean hasKey() {
        return !TextUtils.isEmpty(AuthTokenStorage.getKey());
    }

    /**
     * A code has been asked for and no token has come yet.
     */
    public boolean hasPendingRequest() {
        return AuthTokenStorage.getCodeSentDate() != null && TextUtils.isEmpty(AuthTokenStorage.getToken());
    }

    public void setUri(Uri uri) {
        getPreferences().edit().putString(KEY_AUTH_LINK, uri != null ? uri.toString() : null).apply();
    }

    public Uri getAuthLink() {
        String link = getPreferences().getString(KEY_AUTH_LINK, null);
        return link != null ? Uri.parse(link) : null;
    }
}
