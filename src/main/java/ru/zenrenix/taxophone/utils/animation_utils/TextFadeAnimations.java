/*
 * Fades a pair of text views in the same direction, both with an accelerating curve over one
 * shared duration.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

class TextFadeAnimations {
    static void fadeInTexts(TextView from,
                            TextView to,
                            PropertyAnimator.FinishCallback finishCallback,
                            int duration) {
        // Both fades start from fixed alpha values, so a view that is already partly faded jumps
        // to the start value first.
        PropertyAnimator fromAlpha = ViewAnimUtils.createPropertyAnimator(from, ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, duration);
        fromAlpha.setInterpolator(new AccelerateInterpolator());
        PropertyAnimator toAlpha = ViewAnimUtils.createPropertyAnimator(to, ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, duration);
        toAlpha.setInterpolator(new AccelerateInterpolator());

        // Only the second view's animator gets the callback; because both fades start together
        // with equal durations, it marks the end of the pair. A null callback leaves none set.
        if (finishCallback != null) {
            toAlpha.setFinishCallback(finishCallback);
        }
        fromAlpha.animateForward();
        toAlpha.animateForward();
    }

    static void fadeOutTexts(TextView from,
                             TextView to,
                             PropertyAnimator.FinishCallback finishCallback,
                             int duration) {
        PropertyAnimator fromAlpha = ViewAnimUtils.createPropertyAnimator(from, ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, duration);
        fromAlpha.setInterpolator(new AccelerateInterpolator());
        PropertyAnimator toAlpha = ViewAnimUtils.createPropertyAnimator(to, ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, duration);
        toAlpha.setInterpolator(new AccelerateInterpolator());

        if (finishCallback != null) {
            toAlpha.setFinishCallback(finishCallback);
        }
        fromAlpha.animateForward();
        toAlpha.animateForward();
    }
}
