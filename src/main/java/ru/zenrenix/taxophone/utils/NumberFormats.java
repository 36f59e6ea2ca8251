package ru.zenrenix.taxophone.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Each getter returns a new DecimalFormat with the default locale's symbols, so a caller may
 * change its own copy.
 */
public class NumberFormats {

    /**
     * Grouped whole numbers: 12345 gives "12 345" in Russian.
     */
    public static DecimalFormat getIntegerFormat() {
        return new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance());
    }

    /**
     * Grouped, with up to two fraction digits: 1234.5 gives "1 234,5" in Russian.
     */
    public static DecimalFormat getDecimalFormat() {
        return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance());
    }

    /**
     * Like getDecimalFormat but without grouping, for amounts typed back into an input field.
     */
    public static DecimalFormat getFractionFormat() {
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance());
    }

    /**
     * Only the first character of each separator is used; a null or empty one leaves that symbol
     * as it is.
     */
    public static void setSeparators(DecimalFormatSymbols symbols, String decimalSeparator, String groupingSeparator) {
        if (decimalSeparator != null && !decimalSeparator.isEmpty()) {
            symbols.setDecimalSeparator(decimalSeparator.charAt(0));
        }
        if (groupingSeparator != null && !groupingSeparator.isEmpty()) {
            symbols.setGroupingSeparator(groupingSeparator.charAt(0));
        }
    }

    /**
     * Null stays null, anything else becomes its string form.
     */
    public static String toText(Object value) {
        return value != null ? String.valueOf(value) : null;
    }

    /**
     * Same rules as NumberUtils.parseNumber: -1 when the text is not a whole number.
     */
    public static int parseNumber(String text) {
        return NumberUtils.parseNumber(text);
    }

    /**
     * Minutes to arrival as shown in the crew card: "5 min" style text for one minute or more,
     * otherwise the "arrives now" text.
     */
    public static String formatEstimate(int minutes) {
        if (minutes > 0) {
            return TaxophoneApplication.instance().getString(R.string.time_minutes_abbr, minutes);
        }
        return TaxophoneApplication.instance().getString(R.string.available_crews_time_to_arrive_now_2);
    }
}
