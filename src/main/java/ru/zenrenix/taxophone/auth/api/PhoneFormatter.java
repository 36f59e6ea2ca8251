/*
 * Cleans up phone text and works with the saved phone mask, where '#' marks one digit placeholder.
 * The mask is read through AuthManager.
 */
package ru.zenrenix.taxophone.auth.api;

import androidx.annotation.NonNull;

import android.text.TextUtils;

import ru.zenrenix.taxophone.auth.AuthManager;

public class PhoneFormatter {

    public static final CharSequence underscoreSeparator = "_";
    public static final CharSequence hashSeparator = "#";

    private int countHashes(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }

        // Example: "+7(###)" is 7 long and 4 long without '#', so it has 3 placeholders.
        return text.length() - text.replace(hashSeparator, "").length();
    }

    public String normalize(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return phoneNumber;
        }

        // Example: "+7 (912) 123-45-67" becomes "+79121234567". Null or empty input is returned
        // unchanged.
        return phoneNumber.replaceAll("[^0-9+]", "");
    }

    public String getMaskPrefix(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }

        // Everything from the first '(' onward is replaced by "(", so "+7 (###) ###" becomes "+7
        // (".
        return text.replaceAll("\\(.*", "\\(");
    }

    // Keeps as many trailing characters as the saved mask has '#' placeholders.
    public String trimToMaskLength(@NonNull String code) {
        if (TextUtils.isEmpty(code)) {
            return "";
        }

        final String savedPhone = AuthManager.getInstance().getSavedPhoneNumber();
        final int hashCount = PhoneFormatter.this.countHashes(savedPhone);
        final int codeLength = code.length();

        if (codeLength > hashCount) {
            // Example: 10 placeholders and "79121234567" give "9121234567". A mask with no '#'
            // cuts the code to "".
            code = code.substring(codeLength - hashCount);
        }

        return code;
    }

}
