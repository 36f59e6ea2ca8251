/*
 * Input filter that keeps letters and digits of any script, whitespace and a fixed set of
 * punctuation and symbols. It removes every other character from the inserted range.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.text.InputFilter;
import android.text.Spanned;

// Расширение SimpleTextFilter - добавлены звездочка, проценты, хэштег, собака,
// квадратные скобки, амперсанд, доллар, рубль, евро, кавычка закрывающая, тильда, подчёркивание
public class ExtendedTextFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder builder = new StringBuilder();

        // Only the inserted range from start to end is scanned.
        for (int i = start; i < end; i++) {
            char symbol = source.charAt(i);

            // Character.isLetterOrDigit admits Cyrillic and other alphabets, and isWhitespace
            // admits tabs and line breaks.
            if (Character.isLetterOrDigit(symbol) ||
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
                    symbol == '<' ||
                    symbol == '*' ||
                    symbol == '%' ||
                    symbol == '#' ||
                    symbol == '@' ||
                    symbol == '[' ||
                    symbol == ']' ||
                    symbol == '&' ||
                    symbol == '$' ||
                    symbol == '₽' ||
                    symbol == '€' ||
                    symbol == '’' ||
                    symbol == '~' ||
                    symbol == '_') {

                builder.append(symbol);
            }
        }

        // Returning null keeps the insertion as typed, spans included. Otherwise the filtered
        // plain string replaces it, so "a^b" becomes "ab" and any spans are lost.
        if (builder.length() == end - start) {
            return null;
        } else {
            return builder.toString();
        }
    }
}
