/*
 * Static helpers that change view widths behind staged fades, set bottom margins directly, and
 * show or hide views with a 100 ms fade. The width helpers chain PropertyAnimator finish callbacks
 * so a fade completes before the widths change, and they report to a PinView.Callback only after
 * the controlling view's width animator ends. The visibility helpers return at once, still
 * invoking the callback, when a view is null or already in the requested state; otherwise they
 * fade through ViewPropertyAnimator and restore alpha 1 at the end.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.view.PinView;

public class ViewAnimationHelper {
    /**
     * All animators last 200 ms, and the width values pass unchanged into layout-param widths,
     * which are pixels. Both width animators start only after alphaView1 has faded out, and the
     * callback waits on widthController's width animation.
     */
    static void animateWidthTransition(View priorityView, View alphaView1, View alphaView2, View alphaView3, View alphaView4, View widthController, int dpFrom, int dpTo, PinView.Callback onAnimationFinished) {
        int animTime = 200;

        PropertyAnimator priorityViewAlphaAnimator = ViewAnimUtils.createPropertyAnimator(alphaView1, ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, animTime);
        PropertyAnimator carSlaveAlphaAnimator = ViewAnimUtils.createPropertyAnimator(alphaView2, ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, animTime);
        PropertyAnimator carColorLabelAlphaAnimator = ViewAnimUtils.createPropertyAnimator(alphaView3, ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, animTime);
        PropertyAnimator recordingLabelAlphaAnimator = ViewAnimUtils.createPropertyAnimator(alphaView4, ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, animTime);

        PropertyAnimator priorityViewWidthAnimator = ViewAnimUtils.createPropertyAnimator(priorityView, ViewAnimUtils.AnimatedProperty.WIDTH, dpFrom, dpTo, animTime);
        PropertyAnimator widthControllerAnimator = ViewAnimUtils.createPropertyAnimator(widthController, ViewAnimUtils.AnimatedProperty.WIDTH, dpFrom, dpTo, animTime);

        widthControllerAnimator.setFinishCallback(new PropertyAnimator.FinishCallback() {
            @Override
            public void onFinished() {
                if (onAnimationFinished != null) {
                    onAnimationFinished.onFinished();
                }
            }
        });

        priorityViewAlphaAnimator.setFinishCallback(new PropertyAnimator.FinishCallback() {
            @Override
            public void onFinished() {
                priorityViewWidthAnimator.animateForward();
                widthControllerAnimator.animateForward();
            }
        });

        // Fades start at alpha 1, so these two labels are faded only when visible and not already
        // transparent; a transparent label would otherwise jump to full opacity first.
        if (alphaView3.getVisibility() == View.VISIBLE && alphaView3.getAlpha() != 0) {
            carColorLabelAlphaAnimator.animateForward();
        }

        if (alphaView4.getVisibility() == View.VISIBLE && alphaView4.getAlpha() != 0) {
            recordingLabelAlphaAnimator.animateForward();
        }
        // alphaView2 and alphaView1 fade regardless of their current state, and alphaView1's
        // finish callback is what starts the width change.
        carSlaveAlphaAnimator.animateForward();
        priorityViewAlphaAnimator.animateForward();
    }


    /**
     * Fades the two labels in from 0 together; only when priorityViewTitle's fade ends are the
     * width animators created and started, and the callback follows widthControllerView's width
     * animation.
     */
    static void animateWidthReverse(View priorityView, View carSlaveLabel, View priorityViewTitle, View widthControllerView, int dpFrom, int dpTo, PinView.Callback onAnimationFinished) {
        int animTime = 200;

        PropertyAnimator carSlaveLabelAlphaAnimator = ViewAnimUtils.createPropertyAnimator(carSlaveLabel, ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, animTime);
        PropertyAnimator priorityViewTitleAnimator = ViewAnimUtils.createPropertyAnimator(priorityViewTitle, ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, animTime);

        carSlaveLabelAlphaAnimator.animateForward();

        priorityViewTitleAnimator.setFinishCallback(new PropertyAnimator.FinishCallback() {
            @Override
            public void onFinished() {
                PropertyAnimator priorityViewWidthAnimator = ViewAnimUtils.createPropertyAnimator(priorityView, ViewAnimUtils.AnimatedProperty.WIDTH, dpFrom, dpTo, animTime);
                PropertyAnimator controllerWidthAnimator = ViewAnimUtils.createPropertyAnimator(widthControllerView, ViewAnimUtils.AnimatedProperty.WIDTH, dpFrom, dpTo, animTime);

                controllerWidthAnimator.setFinishCallback(new PropertyAnimator.FinishCallback() {
                    @Override
                    public void onFinished() {
                        if (onAnimationFinished != null) {
                            onAnimationFinished.onFinished();
                        }
                    }
                });

                priorityViewWidthAnimator.animateForward();
                controllerWidthAnimator.animateForward();
            }
        });
        priorityViewTitleAnimator.animateForward();
    }


    /**
     * Clears any Y translation and restores the bottom margin from a dimension resource; the
     * layout params must be ConstraintLayout.LayoutParams or the cast throws.
     */
    public static void resetBottomMargin(View view) {
        view.setTranslationY(0);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        params.bottomMargin = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.pre_screen_switch_bottom_margin);
        view.setLayoutParams(params);
        view.requestLayout();
    }


    /**
     * Same as resetBottomMargin but with a caller-given margin in pixels.
     */
    public static void setBottomMargin(View view, int marginBottom) {
        view.setTranslationY(0);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        params.bottomMargin = marginBottom;
        view.setLayoutParams(params);
        view.requestLayout();
    }



    /**
     * Hiding ends in defaultVisibility. A null view, or an already visible one when showing, gets
     * the callback at once; hiding a view that is already GONE or INVISIBLE switches it straight
     * to defaultVisibility without animation, so INVISIBLE can become GONE.
     */
    public static void setVisibilityAnimated(View view, final boolean isVisible, final int defaultVisibility, final PropertyAnimator.FinishCallback finishCallback) {
        if (view == null) {
            if (finishCallback != null) {
                finishCallback.onFinished();
            }
            return;
        }

        if (isVisible) {
            if (view.getVisibility() == View.VISIBLE) {
                if (finishCallback != null) {
                    finishCallback.onFinished();
                }
                return;
            }
        } else {
            if (view.getVisibility() == View.GONE || view.getVisibility() == View.INVISIBLE) {
                view.setVisibility(defaultVisibility);

                if (finishCallback != null) {
                    finishCallback.onFinished();
                }
                return;
            }
        }

        // Showing fades from 0; hiding fades from the view's current alpha.
        if (isVisible) {
            view.setAlpha(0);
        }
        view.setVisibility(View.VISIBLE);

        view.animate().alpha(isVisible ? 1 : 0).setDuration(100).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Alpha is restored to 1 after hiding so a later plain VISIBLE shows the view
                // opaque.
                view.setVisibility(isVisible ? View.VISIBLE : defaultVisibility);
                view.setAlpha(1);

                if (finishCallback != null) {
                    finishCallback.onFinished();
                }
            }
        });
    }

    /**
     * Same flow as setVisibilityAnimated with GONE as the hidden state.
     */
    public static void setGoneAnimated(View view, final boolean isVisible, final PropertyAnimator.FinishCallback finishCallback) {
        if (view == null) {
            if (finishCallback != null) {
                finishCallback.onFinished();
            }
            return;
        }

        if (isVisible) {
            if (view.getVisibility() == View.VISIBLE) {
                if (finishCallback != null) {
                    finishCallback.onFinished();
                }
                return;
            }
        } else {
            if (view.getVisibility() == View.GONE || view.getVisibility() == View.INVISIBLE) {
                view.setVisibility(View.GONE);

                if (finishCallback != null) {
                    finishCallback.onFinished();
                }
                return;
            }
        }

        if (isVisible) {
            view.setAlpha(0);
        }
        view.setVisibility(View.VISIBLE);

        view.animate().alpha(isVisible ? 1 : 0).setDuration(100).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                view.setAlpha(1);

                if (finishCallback != null) {
                    finishCallback.onFinished();
                }
            }
        });
    }
}
