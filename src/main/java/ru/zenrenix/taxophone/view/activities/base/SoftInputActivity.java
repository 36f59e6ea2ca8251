/*
 * Hides or shows the on-screen keyboard for a given view through the input method service, doing
 * nothing when that service is unavailable; hiding uses the view's window token, so the view
 * should be attached.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Базовое Activity с методами управления клавиатурой
 */

public class SoftInputActivity extends ResumedPermissionsActivity {

    protected void hideKeyboard(View view) {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    protected void showKeyboard(View view) {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        if (imm != null) {
            imm.showSoftInput(view, 0);
        }
    }
}
