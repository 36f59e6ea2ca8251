package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * FrameLayout that can take every touch away from its children. While interceptable, all events
 * go to the layout's own OnTouchListener, which decides whether to drag the panel or to pass the
 * event on to a child itself, and the layout keeps the whole gesture even when that listener
 * returns false.
 */
public class InterceptableFrameLayout extends FrameLayout {

    private boolean interceptable;

    public InterceptableFrameLayout(Context context) {
        super(context);
    }

    public InterceptableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterceptable(boolean interceptable) {
        this.interceptable = interceptable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return interceptable || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        return interceptable || handled;
    }
}
