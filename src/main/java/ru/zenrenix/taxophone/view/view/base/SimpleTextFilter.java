/*
 * Input filter that strips every character outside letters, digits, whitespace and basic
 * punctuation from the inserted range. It accepts fewer symbols than ExtendedTextFilter.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.text.InputFilter;
import android.text.Spanned;

public class SimpleTextFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        StringBuilder builder = new StringBuilder();

        // Only the range from start to end is examined, since that is the text being inserted.
        for (int i = start; i < end; i++) {
            char symbol = source.charAt(i);

            if (    Character.isLetterOrDigit(symbol) ||
                    Character.isWhitespace(symbol) ||
                    symbol == '-' ||
                    symbol == '.' ||
                    symbol == ';' ||
                    symbol == ':' ||
                    symbol == ',' ||
                    symbol == '?' ||
                    symbol == '!' ||
                    symbol == '№' ||
                    symbol == '(' ||
                    symbol == ')' ||
                    symbol == '+' ||
                    symbol == '/' ||
                    symbol == '\\' ||
                    symbol == '\'' ||
                    symbol == '\"' ||
                    symbol == '=' ||
                    symbol == '>' ||
                    symbol == '<') {

                builder.append(symbol);
            }
        }

        // If every character is allowed, it returns null, which keeps the original text and its
        // spans. Otherwise the shorter plain string is inserted, so "a*b" becomes "ab".
        if (builder.length() == end - start) {
            return null;
        } else {
            return builder.toString();
        }
    }
}
