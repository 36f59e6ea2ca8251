/*
 * Checks the app's input filters by setting text on a real EditText that carries one filter and
 * reading what stays. The simple and extended filters drop single characters outside their sets,
 * while the digit filters reject a whole insertion that holds any other character.
 */
package ru.zenrenix.taxophone.view.view.base;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The input filters that the address, comment and price fields set on their EditTexts. */
@RunWith(RobolectricTestRunner.class)
public class TextFiltersTest {

    /**
     * setText passes the whole string through the filter as one insertion, which is why an
     * all-or-nothing digit filter leaves the field empty, as with "12a".
     */
    private static String typed(InputFilter filter, String text) {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setFilters(new InputFilter[]{filter});
        field.setText(text);
        return field.getText().toString();
    }

    @Test
    public void simpleFilterDropsOnlyTheCharactersOutsideItsSet() {
        assertEquals("ул. Ленина, 5/2", typed(new SimpleTextFilter(), "ул. Ленина, 5/2"));
        assertEquals("ab", typed(new SimpleTextFilter(), "a*b"));
    }

    @Test
    public void extendedFilterAlsoKeepsSymbolsOfNotes() {
        assertEquals("a*b #1", typed(new ExtendedTextFilter(), "a*b #1"));
        assertEquals("x", typed(new ExtendedTextFilter(), "{x}"));
    }

    @Test
    public void digitFiltersRejectAWholeInsertionWithAnythingElse() {
        assertEquals("12 500,5", typed(new DigitsAndSeparatorsFilter(), "12 500,5"));
        assertEquals("", typed(new DigitsAndSeparatorsFilter(), "12a"));
        ConfigurableDigitsFilter digitsOnly = new ConfigurableDigitsFilter();
        // With null separators only digits pass, so the dot in "1.5" makes the whole insertion
        // fail, while "15" passes unchanged.
        digitsOnly.setSeparators(null);
        assertEquals("", typed(digitsOnly, "1.5"));
        assertEquals("15", typed(digitsOnly, "15"));
    }
}
