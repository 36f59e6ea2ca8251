/*
 * FrameLayout base that gives subclasses helpers to show and hide the soft keyboard through the
 * InputMethodManager.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

/**
 * Реализует показ и скрытие клавиатуры для FrameLayout
 */
public class KeyboardFrameLayout extends FrameLayout {

    public KeyboardFrameLayout(Context context) {
        super(context);
    }

    public KeyboardFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void showKeyboard() {
        if(getContext() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                // toggleSoftInput toggles, so calling this while the keyboard is already shown
                // hides it.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    protected void hideKeyboard(View anyView) {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // The window token comes from the given view and is null unless that view is attached
            // to a window.
            inputMethodManager.hideSoftInputFromWindow(anyView.getWindowToken(), 0);
        }
    }
}
