package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Base of small self-inflating views. As in ViewContainerLayout, subclasses supply fillContainer,
 * which runs each time the view is attached to a window.
 */
public abstract class BaseCustomView extends ViewContainerLayout {

    public BaseCustomView(Context context) {
        super(context);
    }

    public BaseCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
