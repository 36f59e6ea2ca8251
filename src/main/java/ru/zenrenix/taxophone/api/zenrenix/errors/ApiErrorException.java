package ru.zenrenix.taxophone.api.zenrenix.errors;

import java.io.IOException;

/** The server refused the request itself: the account is blocked (109), the code expired (117) or the session is invalid (121). */
public class ApiErrorException extends IOException {
    public static final int BLOCKED = 109;
    public static final int EXPIRED = 117;
    public static final int INVALID_SESSION = 121;

    public static boolean isApiErrorCode(int code) {
        return code == BLOCKED || code == EXPIRED || code == INVALID_SESSION;
    }
}
