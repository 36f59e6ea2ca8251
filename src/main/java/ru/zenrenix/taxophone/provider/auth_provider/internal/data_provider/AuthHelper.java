package ru.zenrenix.taxophone.provider.auth_provider.internal.data_provider;

import android.text.TextUtils;

public final class AuthHelper {

    /**
     * True when this code is the one already accepted and saved, as when a saved session is
     * replayed.
     */
    public static boolean isWorkDone(String code) {
        return !TextUtils.isEmpty(code) && code.equals(AuthTokenStorage.getPin());
    }
}
