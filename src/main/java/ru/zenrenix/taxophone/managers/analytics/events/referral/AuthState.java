package ru.zenrenix.taxophone.managers.analytics.events.referral;

/**
 * The referral the user signed in with: the referral code and whether it still waits to be
 * reported with the first finished order.
 */
public class AuthState {

    private final String code;
    private final boolean active;

    public AuthState(String code, boolean active) {
        this.code = code;
        this.active = active;
    }

    public String getCode() {
        return code;
    }

    public boolean isActive() {
        return active;
    }
}
