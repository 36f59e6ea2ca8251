package ru.zenrenix.taxophone.provider.auth_provider.internal.data_provider;

import android.text.TextUtils;

/**
 * Answers about the sign-in, read from what AuthTokenStorage keeps, and the phone mask: digits and
 * '#' placeholders, "+7 (###) ###-##-##" unless another mask is stored under "phone_mask".
 */
public final class AuthPreferences {

    private static final String KEY_PHONE_MASK = "phone_mask";
    private static final String DEFAULT_PHONE_MASK = "+7 (###) ###-##-##";

    public static String getPhoneMask() {
        return AuthTokenStorage.getPreferences().getString(KEY_PHONE_MASK, DEFAULT_PHONE_MASK);
    }

    /**
     * True once a sign-in has stored a token on this device; clearing the session keeps it.
     */
    public static boolean isLaunchedBefore() {
        return AuthTokenStorage.getPreferences().getBoolean(AuthTokenStorage.KEY_LAUNCHED_BEFORE, false);
    }

    /**
     * The code state of the saved code; AuthTokenStorage keeps the copy that saveStoredCode made.
     */
    public static int getCodeState() {
        String pin = AuthTokenStorage.getPin();
        return pin == null ? 0 : pin.hashCode();
    }

    /**
     * A phone with the code that was accepted for it is saved.
     */
    public static boolean hasVerifiedPhone() {
        return !TextUtils.isEmpty(AuthTokenStorage.getPhone()) && !TextUtils.isEmpty(AuthTokenStorage.getPin());
    }

    /**
     * The server has given the phone a token.
     */
    public static boolean isPhoneRegistered() {
        return !TextUtils.isEmpty(AuthTokenStorage.getToken());
    }

    /**
     * The profile (name, surname) goes to the server with the registration, so it is filled once
     * the phone is verified and registered.
     */
    public static boolean isProfileFilled() {
        return hasVerifiedPhone() && isPhoneRegistered();
    }

    public static boolean isProfileComplete() {
        return isProfileFilled();
    }

    public static boolean isAuthComplete() {
        return hasVerifiedPhone() && isPhoneRegistered();
    }

    public static boolean isNewUser() {
        return !isLaunchedBefore();
    }

    /**
     * A code has been sent and no token has been given yet.
     */
    public static boolean isRegistrationRequired() {
        return AuthTokenStorage.getCodeSentDate() != null && !isPhoneRegistered();
    }

    /**
     * The digits of the phone fill the mask: as many digits as the mask has digits and
     * placeholders, and the mask's own digits in their places. "+7 (912) 345-67-89" fits
     * "+7 (###) ###-##-##".
     */
    public static boolean isValidPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return false;
        }
        String digits = phone.replaceAll("[^0-9]", "");
        String mask = getPhoneMask().replaceAll("[^0-9#]", "");
        if (digits.length() != mask.length()) {
            return false;
        }
        for (int i = 0; i < mask.length(); i++) {
            char maskChar = mask.charAt(i);
            if (maskChar != '#' && maskChar != digits.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The SMS code is four digits.
     */
    public static boolean isValidCode(String code) {
        return code != null && code.matches("[0-9]{4}");
    }
}
