package ru.zenrenix.taxophone.utils;

import java.text.DecimalFormat;

/**
 * Formats a value with a DecimalFormat while keeping the fraction digits that were typed: "12,50"
 * stays "12,50" rather than becoming "12,5", and "12," keeps its separator when the format always
 * shows it. The given format is copied, never changed.
 */
public class AmountFormatter {

    private final DecimalFormat decimalFormat;
    private final int maxFractionDigits;

    public AmountFormatter(DecimalFormat decimalFormat, int maxFractionDigits) {
        this.decimalFormat = decimalFormat;
        this.maxFractionDigits = maxFractionDigits;
    }

    /**
     * text is the value as typed or as printed by String.valueOf, with either '.' or the format's
     * separator. Its fraction length, capped at maxFractionDigits, becomes the minimum number of
     * fraction digits; value is what gets formatted.
     */
    public String format(String text, double value) {
        DecimalFormat format = (DecimalFormat) decimalFormat.clone();
        int typedFractionDigits = Math.min(countFractionDigits(text), maxFractionDigits);

        format.setMaximumFractionDigits(maxFractionDigits);
        format.setMinimumFractionDigits(typedFractionDigits);
        return format.format(value);
    }

    private int countFractionDigits(String text) {
        if (text == null) {
            return 0;
        }
        char separator = decimalFormat.getDecimalFormatSymbols().getDecimalSeparator();
        int separatorIndex = Math.max(text.lastIndexOf(separator), text.lastIndexOf('.'));
        if (separatorIndex < 0) {
            return 0;
        }
        int digits = 0;
        for (int i = separatorIndex + 1; i < text.length() && Character.isDigit(text.charAt(i)); i++) {
            digits++;
        }
        return digits;
    }
}
