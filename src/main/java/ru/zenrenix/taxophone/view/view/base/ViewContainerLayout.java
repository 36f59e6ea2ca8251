/*
 * Base for layouts that build their content into container views. On attach it calls the
 * subclass's fillContainer. It also offers helpers to test, clear or replace a container's
 * children by view id. Replacing a child detaches the new view from any former parent, empties the
 * container and fades the view in. A separate animation flag is stored for subclasses.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.core.view.ViewCompat;

import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;

public abstract class ViewContainerLayout extends KeyboardFrameLayout {

    private boolean needToUseAnimation;

    public ViewContainerLayout(Context context) {
        super(context);
    }

    public ViewContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected boolean containsView(int containerViewId, View view) {
        Context context = getContext();
        // True when the view is a direct child of the container with the given id.
        return context != null && ((ViewGroup)findViewById(containerViewId)).indexOfChild(view) != -1;
    }

    protected boolean isViewAttached() {
        return ViewCompat.isAttachedToWindow(this);
    }

    /**
     * Флаг необходимости использовать анимацию
     */
    protected boolean getNeedToUseAnimation() {
        return needToUseAnimation;
    }

    /**
     * Метод, который вызывается при присоединении View к окну.
     * Тут добавляются все нужные view к контейнерам на экране
     */
    protected abstract void fillContainer();

    protected void clearContainer(int containerViewId) {
        Context context = getContext();
        if(context != null) {
            // A missing id gives null, and the call then does nothing.
            ViewGroup container = findViewById(containerViewId);
            if(container != null) {
                container.removeAllViews();
            }
        }
    }

    protected void replaceContainerView(int containerViewId, View view) {
        Context context = getContext();
        if(context != null) {
            ViewGroup container = findViewById(containerViewId);
            if(container != null) {
                replaceViewAnimated(container, view);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // fillContainer runs on every attach, including after a detach and reattach.
        if (isViewAttached()) {
            fillContainer();
        }
    }

    private void replaceViewAnimated(ViewGroup container, View view) {
        // Удаляем view из прежнего родителя перед добавлением в контейнер
        ViewParent viewParent = view.getParent();
        if (viewParent instanceof ViewGroup) {
            ((ViewGroup) viewParent).removeView(view);
        }

        container.removeAllViews();

        // Alpha is set to 0 before adding, so the view does not flash at full opacity before the
        // animation takes it from 0 to 1 with a duration argument of 250.
        view.setAlpha(0);
        container.addView(view);
        ViewAnimUtils.createPropertyAnimator(view, ViewAnimUtils.AnimatedProperty.ALPHA,
                0, 1, 250).animateForward();
    }

    protected void setNeedToUseAnimation(boolean value) {
        needToUseAnimation = value;
    }
}
