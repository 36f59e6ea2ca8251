/*
 * Input filter that accepts an insertion only when every character of the whole source is a digit
 * or a configured separator. Any other character drops the insertion entirely.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ConfigurableDigitsFilter implements InputFilter {
    private String separators = "-\\s.,";

    public void setSeparators(String separators) {
        // Null becomes an empty string, which leaves digits only.
        this.separators = separators == null ? "" : separators;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Separators are placed raw inside a regex character class. The default accepts hyphen,
        // whitespace, period and comma.
        String regex = "[\\d" + separators + "]+";
        Pattern pattern = Pattern.compile(regex);

        Matcher matcher = pattern.matcher(source.toString());
        if (matcher.matches()) {
            return null;
        } else {
            return "";
        }
    }

}
