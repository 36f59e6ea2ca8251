package ru.zenrenix.taxophone.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Number parsing and rounding helpers. Separators follow the default locale.
 */
public class NumberUtils {

    /**
     * Half-up rounding through the decimal text of the value: round(2.345, 2) gives 2.35, and
     * round(55.1234501, 5) gives 55.12345.
     */
    public static double round(double value, int places) {
        return new BigDecimal(Double.toString(value)).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    public static double getFixedPoint(double value, int places) {
        return round(value, places);
    }

    public static String getDecimalSeparator() {
        return String.valueOf(DecimalFormatSymbols.getInstance().getDecimalSeparator());
    }

    /**
     * For Russian this is a no-break space, not a plain one.
     */
    public static String getThousandsSeparator() {
        return String.valueOf(DecimalFormatSymbols.getInstance().getGroupingSeparator());
    }

    /**
     * -1 for null, empty or non-integer text, so -1 itself cannot be told apart from a failure.
     */
    public static int parseNumber(String text) {
        if (text == null) {
            return -1;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static int parseInt(String text) {
        return parseNumber(text);
    }

    public static int toInt(String text) {
        return parseNumber(text);
    }

    /**
     * True only for whole non-negative numbers such as "2"; "2.5", "-1" and null are not counts.
     */
    public static boolean isNumber(String text) {
        return text != null && text.trim().matches("\\d+");
    }

    /**
     * Expects '.' as the separator. Unparseable text, such as a lone ".", gives 0.
     */
    public static double parseDecimal(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /**
     * Unparseable text gives 0.
     */
    public static long parseLong(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Digits after the point in the shortest text of the float, trailing zeros dropped: 2.5f gives
     * 1, 3.0f gives 0 and 2.25f gives 2.
     */
    public static int getFractionDigitsCount(float value) {
        return Math.max(new BigDecimal(Float.toString(value)).stripTrailingZeros().scale(), 0);
    }

    public static int getFractionDigits(float value) {
        return getFractionDigitsCount(value);
    }

    public static int getFractionLength(float value) {
        return getFractionDigitsCount(value);
    }

    /**
     * Cuts the typed fraction after maxFractionDigits, using the format's decimal separator:
     * "12,345" with 2 gives "12,34". Text without the separator is returned as it is.
     */
    public static String limitFractionDigits(DecimalFormat decimalFormat, String input, int maxFractionDigits) {
        char separator = decimalFormat.getDecimalFormatSymbols().getDecimalSeparator();
        int separatorIndex = input.indexOf(separator);
        if (separatorIndex >= 0 && input.length() - separatorIndex - 1 > maxFractionDigits) {
            return input.substring(0, separatorIndex + 1 + maxFractionDigits);
        }
        return input;
    }
}
