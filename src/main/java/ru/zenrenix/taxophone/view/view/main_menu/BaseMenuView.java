package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A menu card that keeps subscriptions of its own and ends them when it is released.
 */
public abstract class BaseMenuView extends BaseCardView {

    public BaseMenuView(Context context) {
        super(context);
    }

    public BaseMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void clearSubscriptions();

    @Override
    public void releaseContainer() {
        clearSubscriptions();
    }
}
