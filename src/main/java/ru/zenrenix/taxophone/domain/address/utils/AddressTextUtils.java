package ru.zenrenix.taxophone.domain.address.utils;

import android.text.TextUtils;

/**
 * Text helpers of the address search. A typed query reads like "Lenina 5" or "Lenina, 5a,
 * Central", and the description of an address starts with its locality: "Springfield, Region".
 */
public class AddressTextUtils {

    /** Runs of white space become one space, and the ends are trimmed; the case is kept */
    public static String normalize(String text) {
        if (text == null) {
            return "";
        }
        return text.replaceAll("\\s+", " ").trim();
    }

    public static String normalizeSearchText(String text) {
        return normalize(text);
    }

    /** The locality: the part of the description before its first comma; "" for no description */
    public static String extractCity(String description) {
        if (TextUtils.isEmpty(description)) {
            return "";
        }
        int comma = description.indexOf(',');
        return normalize(comma < 0 ? description : description.substring(0, comma));
    }

    public static String extractCityName(String description) {
        return extractCity(description);
    }

    /**
     * The district named in a query: its last comma-separated part after the first one that holds
     * no digit, as in "Lenina 5, Central"; "" when there is none.
     */
    public static String extractDistrict(String text) {
        String[] parts = normalize(text).split(",");
        for (int i = parts.length - 1; i > 0; i--) {
            String part = parts[i].trim();
            if (!part.isEmpty() && !part.matches(".*\\d.*")) {
                return part;
            }
        }
        return "";
    }

    /**
     * The house number in a query: its last word that starts with a digit, as "5a" in "Lenina 5a"
     * or "12/1" in "Lenina, 12/1"; "" when there is none.
     */
    public static String extractHouseNumber(String text) {
        String[] words = normalize(text).split("[\\s,]+");
        for (int i = words.length - 1; i >= 0; i--) {
            if (!words[i].isEmpty() && Character.isDigit(words[i].charAt(0))) {
                return words[i];
            }
        }
        return "";
    }
}
