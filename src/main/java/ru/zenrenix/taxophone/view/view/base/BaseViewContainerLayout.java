/*
 * Abstract layer over ViewContainerLayout whose two constructors forward unchanged. Subclasses get
 * container filling on attach and the keyboard helpers.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;

public abstract class BaseViewContainerLayout extends ViewContainerLayout {

    public BaseViewContainerLayout(Context context) {
        super(context);
    }

    public BaseViewContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
