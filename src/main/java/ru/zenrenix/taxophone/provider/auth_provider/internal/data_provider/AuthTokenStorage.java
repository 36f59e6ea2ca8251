package ru.zenrenix.taxophone.provider.auth_provider.internal.data_provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Date;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The saved sign-in: the auth token, the phone it was given for (the login), the SMS code (pin),
 * the auth key, the time the last code was sent and the code state. Kept in the preferences
 * "auth".
 */
public final class AuthTokenStorage {

    static final String PREFERENCES_NAME = "auth";

    private static final String KEY_TOKEN = "auth_token";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_PIN = "pin";
    private static final String KEY_AUTH_KEY = "auth_key";
    private static final String KEY_CODE_SENT_DATE = "code_sent_date";
    private static final String KEY_CODE_STATE = "code_state";
    static final String KEY_LAUNCHED_BEFORE = "launched_before";
    private static final String KEY_REFERRAL_REPORTED = "referral_reported";

    static SharedPreferences getPreferences() {
        return TaxophoneApplication.instance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A non-empty token also marks the app as launched before (AuthPreferences.isLaunchedBefore).
     */
    public static void saveToken(String token) {
        SharedPreferences.Editor editor = getPreferences().edit().putString(KEY_TOKEN, token);
        if (!TextUtils.isEmpty(token)) {
            editor.putBoolean(KEY_LAUNCHED_BEFORE, true);
        }
        editor.apply();
    }

    public static String getToken() {
        return getPreferences().getString(KEY_TOKEN, null);
    }

    public static void clearToken() {
        getPreferences().edit().remove(KEY_TOKEN).apply();
    }

    public static void savePhone(String phone) {
        getPreferences().edit().putString(KEY_PHONE, phone).apply();
    }

    public static String getPhone() {
        return getPreferences().getString(KEY_PHONE, null);
    }

    /**
     * The phone the user signs in with.
     */
    public static String getLogin() {
        return getPhone();
    }

    public static void clearPhone() {
        getPreferences().edit().remove(KEY_PHONE).apply();
    }

    public static void saveCode(String code) {
        getPreferences().edit().putString(KEY_PIN, code).apply();
    }

    public static String getPin() {
        return getPreferences().getString(KEY_PIN, null);
    }

    public static void clearPin() {
        getPreferences().edit().remove(KEY_PIN).apply();
    }

    public static void saveKey(String key) {
        getPreferences().edit().putString(KEY_AUTH_KEY, key).apply();
    }

    static String getKey() {
        return getPreferences().getString(KEY_AUTH_KEY, null);
    }

    public static void saveCodeSentDate(Date date) {
        getPreferences().edit().putLong(KEY_CODE_SENT_DATE, date.getTime()).apply();
    }

    /**
     * Null when no code has been sent since the session was last cleared.
     */
    public static Date getCodeSentDate() {
        SharedPreferences preferences = getPreferences();
        if (!preferences.contains(KEY_CODE_SENT_DATE)) {
            return null;
        }
        return new Date(preferences.getLong(KEY_CODE_SENT_DATE, 0));
    }

    public static void saveCodeState(int codeState) {
        getPreferences().edit().putInt(KEY_CODE_STATE, codeState).apply();
    }

    public static int getCodeState() {
        return getPreferences().getInt(KEY_CODE_STATE, 0);
    }

    /**
     * The client's referral code has been reported with a finished order.
     */
    public static boolean isReferralReported() {
        return getPreferences().getBoolean(KEY_REFERRAL_REPORTED, false);
    }

    public static void setReferralReported() {
        getPreferences().edit().putBoolean(KEY_REFERRAL_REPORTED, true).apply();
    }

    /**
     * Forgets the token, the code, the key, the send time and the code state. The phone stays, so
     * the next sign-in can offer it.
     */
    public static void clearSession() {
        getPreferences().edit()
                .remove(KEY_TOKEN)
                .remove(KEY_PIN)
                .remove(KEY_AUTH_KEY)
                .remove(KEY_CODE_SENT_DATE)
                .remove(KEY_CODE_STATE)
                .apply();
    }
}
