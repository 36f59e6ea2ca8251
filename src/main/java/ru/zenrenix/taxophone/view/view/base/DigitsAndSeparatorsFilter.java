/*
 * Input filter that keeps an insertion only if all of its characters are digits, whitespace,
 * hyphen, period or comma. Any other character rejects the whole insertion.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DigitsAndSeparatorsFilter implements InputFilter {

    private String separators = "-\\s.,";

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String regex = "[\\d\\s" + separators + "]+";
        Pattern pattern = Pattern.compile(regex);

        Matcher matcher = pattern.matcher(source.toString());
        if (matcher.matches()) {
            return null;
        } else {
            return "";
        }
    }

}
