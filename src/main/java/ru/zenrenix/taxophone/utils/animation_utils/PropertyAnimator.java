/*
 * Animates one property of a view, a margin, width, height or alpha, between two fixed int
 * endpoints, forward or backward. Each play builds a new float ValueAnimator whose frames are
 * rounded into the view's MarginLayoutParams, or set directly as alpha, followed by requestLayout.
 * The object is its own listener: start sets running, and end clears it, fires the finish callback
 * and, if the other direction was requested meanwhile, plays it next. A direction asked for during
 * a play therefore queues instead of interrupting.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public class PropertyAnimator implements Animator.AnimatorListener {
    /**
     * Shared by all instances; used when no interpolator is set and always for reverse plays.
     */
    private static final Interpolator DEFAULT_INTERPOLATOR = new LinearInterpolator();

    public enum PlayDirection {
        ANIMATED,
        REVERSED
    }

    //region Callbacks

    public interface StartCallback {
        void start();
    }

    public interface FinishCallback {
        void onFinished();
    }

    //endregion

    private final View target;
    private final ViewAnimUtils.AnimatedProperty property;
    private final int fromValue;
    private final int toValue;
    private final int duration;

    private StartCallback startCallback;
    private FinishCallback finishCallback;

    private ValueAnimator valueAnimator;
    private Interpolator interpolator;

    /**
     * playDirection is the play in progress; requestedDirection is the latest request, and
     * onAnimationEnd starts a new play when they differ.
     */
    private PlayDirection playDirection;
    private PlayDirection requestedDirection;
    private boolean running;

    PropertyAnimator(View view, ViewAnimUtils.AnimatedProperty property, int value, int toValue, int duration) {
        this.target = view;
        this.property = property;
        this.fromValue = value;
        this.toValue = toValue;
        this.duration = duration;
    }

    /**
     * Needs MarginLayoutParams on the target, or the cast throws ClassCastException. Layout values
     * are rounded, so 12.5 becomes 13; alpha takes the raw float. requestLayout runs on every
     * frame, alpha included.
     */
    private void applyValue(float value) {
        if (target == null) return;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
        if (params == null) return;

        if (property.equals(ViewAnimUtils.AnimatedProperty.MARGIN_TOP)) {
            params.topMargin = Math.round(value);
        } else if (property.equals(ViewAnimUtils.AnimatedProperty.MARGIN_BOTTOM)) {
            params.bottomMargin = Math.round(value);
        } else if (property.equals(ViewAnimUtils.AnimatedProperty.MARGIN_LEFT)) {
            params.leftMargin = Math.round(value);
        } else if (property.equals(ViewAnimUtils.AnimatedProperty.MARGIN_RIGHT)) {
            params.rightMargin = Math.round(value);
        } else if (property.equals(ViewAnimUtils.AnimatedProperty.HEIGHT)) {
            params.height = Math.round(value);
        } else if (property.equals(ViewAnimUtils.AnimatedProperty.WIDTH)) {
            params.width = Math.round(value);
        } else if (property.equals(ViewAnimUtils.AnimatedProperty.ALPHA)) {
            target.setAlpha(value);
        }
        target.requestLayout();
    }

    private void onForwardUpdate(ValueAnimator clazz) {
        applyValue((Float) clazz.getAnimatedValue());
    }

    private void onReverseUpdate(ValueAnimator clazz) {
        applyValue((Float) clazz.getAnimatedValue());
    }

    /**
     * While a play is running this only records the request; the forward play starts when the
     * current one ends.
     */
    public void animateForward() {
        if (!running) {
            playDirection = PlayDirection.ANIMATED;

            valueAnimator = ValueAnimator.ofFloat(fromValue, toValue);
            valueAnimator.setDuration(duration);
            valueAnimator.setInterpolator(interpolator == null ? DEFAULT_INTERPOLATOR : interpolator);

            valueAnimator.addUpdateListener(animation -> onForwardUpdate(animation));
            valueAnimator.addListener(this);
            valueAnimator.start();
        }
        requestedDirection = PlayDirection.ANIMATED;
    }

    public void animateReverse() {
        if (!running) {
            playDirection = PlayDirection.REVERSED;

            // Reverse swaps the endpoints and runs at three quarters of the duration, so 200 ms
            // becomes 150 ms, always linear regardless of setInterpolator.
            valueAnimator = ValueAnimator.ofFloat(toValue, fromValue);
            valueAnimator.setDuration((int) (0.75 * duration));
            valueAnimator.setInterpolator(DEFAULT_INTERPOLATOR);

            valueAnimator.addUpdateListener(animation -> onReverseUpdate(animation));
            valueAnimator.addListener(this);
            valueAnimator.start();
        }
        requestedDirection = PlayDirection.REVERSED;
    }

    /**
     * Used by toString; ids outside the stripped package prefix keep their full resource name, and
     * getResourceName throws Resources.NotFoundException for an id with no resource.
     */
    public String getViewIdName(View view) {
        if (view.getId() == View.NO_ID) return "no-id";

        return view.getResources().getResourceName(view.getId()).replace("ru.zenrenix.tmtaxicaller:id/", "");
    }

    public void setFinishCallback(FinishCallback callback) {
        this.finishCallback = callback;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        running = true;

        if (startCallback != null) startCallback.start();
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Cleared before the callback so the callback can start a new play on this object.
        running = false;

        // The callback runs after every play, so a forward play followed by a queued reverse calls
        // it twice.
        if (finishCallback != null) finishCallback.onFinished();
        if (playDirection.equals(PlayDirection.ANIMATED) && requestedDirection != null && requestedDirection.equals(PlayDirection.REVERSED)) {
            animateReverse();
        } else if (playDirection.equals(PlayDirection.REVERSED) && requestedDirection != null && requestedDirection.equals(PlayDirection.ANIMATED)) {
            animateForward();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    /**
     * ValueAnimator.cancel also ends the animation, so onAnimationEnd still runs, firing the
     * finish callback and any queued direction.
     */
    public void cancelAnimation() {
        if (valueAnimator != null && valueAnimator.isRunning()) {
            valueAnimator.cancel();
        }

    }

    /**
     * Builds a debug description of the property, view class, id name and endpoints.
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder("Property ");

        if (property.equals(ViewAnimUtils.AnimatedProperty.MARGIN_TOP)) {
            str.append("MARGIN_TOP");
        } else if (property.equals(ViewAnimUtils.AnimatedProperty.MARGIN_BOTTOM)) {
            str.append("MARGIN_BOTTOM");
        } else if (property.equals(ViewAnimUtils.AnimatedProperty.MARGIN_LEFT)) {
            str.append("MARGIN_LEFT");
        } else if (property.equals(ViewAnimUtils.AnimatedProperty.MARGIN_RIGHT)) {
            str.append("MARGIN_RIGHT");
        } else if (property.equals(ViewAnimUtils.AnimatedProperty.HEIGHT)) {
            str.append("HEIGHT");
        } else if (property.equals(ViewAnimUtils.AnimatedProperty.WIDTH)) {
            str.append("WIDTH");
        } else if (property.equals(ViewAnimUtils.AnimatedProperty.ALPHA)) {
            str.append("ALPHA");
        }

        if (target != null) {
            str.append(" view ").append(target.getClass().getSimpleName());
            String idName = getViewIdName(target);
            str.append(" id ").append(idName);
        }

        str.append(" fromValue ").append(fromValue);
        str.append(" toValue ").append(toValue);
        return str.toString();
    }
}
