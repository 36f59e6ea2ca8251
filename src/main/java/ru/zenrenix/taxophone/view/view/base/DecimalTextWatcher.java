/*
 * Reformats a numeric EditText as the user types. Grouping separators are stripped, fraction
 * digits limited and the value parsed and clamped to the min and max. The result is written back
 * with grouping, and the cursor is then shifted by the change in length. onTextChanged records
 * whether the decimal separator is present, and afterTextChanged uses that to choose between
 * fractional and whole-number formatting. Text that cannot be parsed clears the field, except a
 * lone minus sign, which is kept.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import ru.zenrenix.taxophone.utils.AmountFormatter;
import ru.zenrenix.taxophone.utils.NumberFormats;
import ru.zenrenix.taxophone.utils.NumberUtils;

public final class DecimalTextWatcher implements TextWatcher {

    private final EditText editText;
    private boolean decimalEntered;
    private final int maxFractionDigits;
    private final DecimalFormat decimalFormat;
    private final DecimalFormat integerFormat;

    private final double maxValue;
    private final double minValue;

    public DecimalTextWatcher(EditText editText, String groupingSeparator, String decimalSeparator, int maxFractionDigits, double maxValue, double minValue) {
        this.editText = editText;
        decimalEntered = false;
        this.maxFractionDigits = maxFractionDigits;

        DecimalFormatSymbols dfSymbols = new DecimalFormatSymbols();
        NumberFormats.setSeparators(dfSymbols, decimalSeparator, groupingSeparator);

        // Grouping by 3 with space and comma as separators turns 12345.5 into "12 345,5". The
        // decimal separator is always shown.
        this.decimalFormat = new DecimalFormat("#,###.##", dfSymbols);
        decimalFormat.setDecimalSeparatorAlwaysShown(true);
        decimalFormat.setGroupingUsed(true);
        decimalFormat.setGroupingSize(3);
        decimalFormat.setMaximumFractionDigits(maxFractionDigits);

        this.integerFormat = new DecimalFormat("#,###", dfSymbols);
        integerFormat.setGroupingUsed(true);
        integerFormat.setGroupingSize(3);

        this.maxValue = maxValue;
        this.minValue = minValue;
    }

    private String normalizeInput(String input, int maxFractionDigits) {
        return NumberUtils.limitFractionDigits(decimalFormat, input, maxFractionDigits);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The listener is removed while editing and added back at the end, so the setText calls
        // below do not re-enter this method.
        editText.removeTextChangedListener(this);
        String text = null;

        try {
            // Length after the user's edit, compared later with the reformatted length to move the
            // cursor.
            int inilen = editText.getText().length();
            // Убираем введенные ранее разделители разрядов
            char groupingSeparator = decimalFormat.getDecimalFormatSymbols().getGroupingSeparator();
            text = editable.toString().replace(String.valueOf(groupingSeparator), "");
            text = normalizeInput(text, maxFractionDigits);
            // Парсим введенное значение, чтобы потом переформатировать его
            Number n = decimalFormat.parse(text);

            if (n != null && n.doubleValue() > maxValue) {
                n = maxValue;
                // String.valueOf writes a period, for example 1000.0. The step below converts it
                // when the decimal separator differs.
                text = String.valueOf(maxValue);
            } else if (n != null && n.doubleValue() < minValue) {
                n = minValue;
                text = String.valueOf(minValue);
            }

            String decimalSeparator = String.valueOf(decimalFormat.getDecimalFormatSymbols().getDecimalSeparator());
            if (!TextUtils.isEmpty(text)) {
                if (!text.contains(decimalSeparator)) {
                    if (!decimalSeparator.equalsIgnoreCase(".")) {
                        text = text.replaceAll("[.]", decimalSeparator);
                    }
                }
            }

            int cp = editText.getSelectionStart();
            AmountFormatter formatter = new AmountFormatter(decimalFormat, maxFractionDigits);
            // decimalEntered comes from onTextChanged, so it reflects what the user typed, not a
            // clamped value.
            if (decimalEntered) {
                // Введен десятичный разделитель - форматируем число с дробной частью
                if (n != null) {
                    editText.setText(formatter.format(text, n.doubleValue()));
                }
            } else if (text.contains(decimalSeparator)) {
                // Если дробная часть нулевая, число форматируется как целое
                if (n != null) {
                    // Example: with a max of 1000, an input of 1500 gives text "1000,0" and n
                    // equal to 1000, so the field shows "1 000" with space grouping.
                    if (n.doubleValue() - n.intValue() == 0.0) {
                        editText.setText(integerFormat.format(n));
                    } else {
                        editText.setText(formatter.format(text, n.doubleValue()));
                    }
                }
            } else {
                // например: 1123 или 12348
                editText.setText(integerFormat.format(n));
            }
            // Example: typing "1234" after "123" gives an edited length of 4. Reformatting to "1
            // 234" gives a length of 5, so the cursor moves from 4 to 5.
            int addedOrRemovedLen = editText.getText().length() - inilen; // получаем длину добавилось(или убавилось)
            if (cp + addedOrRemovedLen > 0 && cp + addedOrRemovedLen <= editText.getText().length()) {
                editText.setSelection(cp + addedOrRemovedLen);
            } else if (cp + addedOrRemovedLen <= 0) {
                editText.setSelection(0);
            } else  {
                // When the cursor would fall past the end, it is placed before the last character.
                editText.setSelection(editText.getText().length() - 1);
            }
        } catch (Exception ex) {
            // Parsing a lone minus or empty text throws. A lone minus is then kept with the cursor
            // after it, and anything else clears the field.
            if (text != null && text.equals("-")) {
                editText.setText("-");
                editText.setSelection(1);
            } else {
                editText.setText("");
            }
        }

        editText.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        char decimalSeparator = decimalFormat.getDecimalFormatSymbols().getDecimalSeparator();
        // Checks the whole new text, not just the inserted part.
        decimalEntered = s.toString().contains(String.valueOf(decimalSeparator));
    }
}
