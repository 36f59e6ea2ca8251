package ru.zenrenix.taxophone.view.view.base;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops every character that is not a digit, e.g. pasting "12a3" inserts "123".
 */
public class DigitsInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        StringBuilder builder = new StringBuilder();

        for (int i = start; i < end; i++) {
            char symbol = source.charAt(i);

            if (Character.isDigit(symbol)) {
                builder.append(symbol);
            }
        }

        // Null accepts the input unchanged, including the empty source of a deletion.
        if (builder.length() == end - start) {
            return null;
        } else {
            return builder.toString();
        }
    }
}
