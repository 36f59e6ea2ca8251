/*
 * Runs short 200 ms colour and alpha animations on views and starts each one immediately without
 * waiting for it to end. For a background, the drawable type picks the path. A ColorDrawable is
 * animated through the view's "backgroundColor" property. A GradientDrawable gets a ValueAnimator
 * whose listener writes each interpolated colour into the drawable. Colour calls do nothing when
 * the target colour is already shown, except for a GradientDrawable below API 24, where the
 * current colour cannot be read.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

/**
 * Набор методов, создающих различные анимации
 */
class ViewAnimations
{
    /**
     * Linear interpolation shared by the ObjectAnimator and ViewPropertyAnimator calls; the
     * GradientDrawable ValueAnimators never set it and keep the platform default.
     */
    private static final Interpolator interpolator = new LinearInterpolator();

    /**
     * Плавное установление нового цвета фона
     *
     * @param view      View, фон которого анимируем
     * @param fromColor Исходный цвет
     * @param toColor   Конечный цвет
     **/
    static void animateBackgroundColor(final View view, final int fromColor, final int toColor)
    {
        // A null background fails both instanceof checks, as does any other drawable type, so
        // nothing is animated.
        if (view.getBackground() instanceof ColorDrawable) {
            ColorDrawable colorDrawabe = (ColorDrawable) view.getBackground();
            if (colorDrawabe != null) {
                // The check compares the current colour with toColor, not with fromColor, so a
                // view already at toColor is left alone whatever fromColor is.
                if (colorDrawabe.getColor() != toColor) {
                    // The property name is resolved to View.setBackgroundColor, and ArgbEvaluator
                    // blends the alpha, red, green and blue channels.
                    ValueAnimator colorAnimation = ObjectAnimator.ofObject(view, "backgroundColor", new ArgbEvaluator(), fromColor, toColor);
                    colorAnimation.setInterpolator(interpolator);
                    colorAnimation.setDuration(200);
                    colorAnimation.start();
                }
            }
        }
        else if (view.getBackground() instanceof GradientDrawable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                GradientDrawable backgroundDrawable = (GradientDrawable) view.getBackground();
                if (backgroundDrawable != null) {
                    // GradientDrawable.getColor() returns null when the shape is filled with a
                    // gradient rather than a solid colour, so such backgrounds are skipped.
                    if (backgroundDrawable.getColor() != null) {
                        if (backgroundDrawable.getColor().getDefaultColor() != toColor) {
                            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(),
                                                                                  fromColor,
                                                                                  toColor);
                            colorAnimation.setDuration(200);
                            // Each frame calls setColor, which fills the shape with a solid
                            // colour; the cast unboxes the Integer produced by ArgbEvaluator.
                            colorAnimation.addUpdateListener(animation -> backgroundDrawable.setColor((int) animation.getAnimatedValue()));
                            colorAnimation.start();
                        }
                    }
                }
            }
            else {
                // До API 24 текущий цвет GradientDrawable получить нельзя, поэтому анимируем без проверки
                GradientDrawable backgroundDrawable = (GradientDrawable) view.getBackground();
                // Without a current-colour check, a repeated call restarts from fromColor even if
                // the drawable already shows toColor.
                if (backgroundDrawable != null) {
                    ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(),
                                                                          fromColor,
                                                                          toColor);
                    colorAnimation.setDuration(200);
                    colorAnimation.addUpdateListener(animation -> backgroundDrawable.setColor((int) animation.getAnimatedValue()));
                    colorAnimation.start();
                }
            }
        }
    }

    /**
     * Плавное установление нового цвета текста
     *
     * @param textView  TextView, цветом которого анимируем
     * @param fromColor Исходный цвет
     * @param toColor   Конечный цвет
     **/
    static void animateTextColor(final TextView textView, final int fromColor, final int toColor)
    {
        // Only the current text colour is compared; setTextColor(int) replaces any state-dependent
        // colour list with a single colour.
        if (textView.getCurrentTextColor() != toColor) {
            ValueAnimator colorAnimation = ObjectAnimator.ofObject(textView, "textColor", new ArgbEvaluator(), fromColor, toColor);
            colorAnimation.setDuration(200);
            colorAnimation.setInterpolator(interpolator);
            colorAnimation.start();
        }
    }

    /**
     * Анимация альфы(прозрачности)
     *
     * @param view  View, над которым проводим анимацию
     * @param alpha Значение альфы на конец анимации
     **/
    static void animateAlpha(final View view, final float alpha)
    {
        // The animation starts from the view's current alpha, and a new alpha animation on the
        // same view cancels the one still running.
        view.animate().alpha(alpha).setInterpolator(interpolator).setDuration(200).start();
    }
}
