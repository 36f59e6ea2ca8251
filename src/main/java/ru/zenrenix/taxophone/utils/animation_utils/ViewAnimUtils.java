/*
 * Static helpers for view animations and layout height changes. Some work directly through
 * ValueAnimator, ViewPropertyAnimator, TransitionManager and LayoutParams. The rest null-check
 * their views and forward to ViewAnimations, MainMenuAnimations, ViewAnimationHelper,
 * TextFadeAnimations, IconRowHeights or PropertyAnimator. The height setters share one pattern:
 * write LayoutParams.height, set the params back and request a layout. The only outside state read
 * is the order and settings flags that decide transport mode for the main menu animations.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.ArgbEvaluator;
import android.animation.TimeAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.transition.TransitionManager;

import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuTabsView;

public class ViewAnimUtils {

    /**
     * Lists the properties a PropertyAnimator can drive; PanelDragAnimator uses HEIGHT.
     */
    public enum AnimatedProperty {
        MARGIN_TOP, MARGIN_LEFT, MARGIN_RIGHT, MARGIN_BOTTOM, WIDTH, HEIGHT, ALPHA
    }

    public static void animateTopMargin(View view, int startValue, int endValue) {
        // Equal start and end values skip the animation. Each frame writes the top margin back
        // through setLayoutParams, which triggers a relayout. Views whose params carry no margins
        // are left unchanged, and the animator runs with ValueAnimator's default duration.
        if (view == null || startValue == endValue) return;
        ValueAnimator animator = ValueAnimator.ofInt(startValue, endValue);
        animator.addUpdateListener(animation -> {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) params).topMargin = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(params);
            }
        });
        animator.start();
    }

    /**
     * target must be non-null and have layout params. The delayed transition begins before the
     * params are applied, so TransitionManager records the old layout and animates to the new
     * height.
     */
    public static void setHeightWithTransition(ViewGroup container, View target, int newHeight, boolean useTransition) {
        ViewGroup.LayoutParams params = target.getLayoutParams();
        params.height = newHeight;
        if (useTransition) {
            TransitionManager.beginDelayedTransition(container);
        }
        target.setLayoutParams(params);
    }

    public static void animateBackgroundColor(View view, int startColor, int endColor) {
        // Matching colors skip the animation, and the text-color and alpha helpers below use the
        // same rule.
        if (view == null || startColor == endColor) return;
        ViewAnimations.animateBackgroundColor(view, startColor, endColor);
    }

    public static void fadeIn(View view) {
        animateAlpha(view, 1.0f);
    }

    public static void fadeOut(View view) {
        animateAlpha(view, 0.0f);
    }

    /**
     * The view starts offsetDp dp away vertically, a negative offset above its place, and moves
     * back to it.
     */
    public static void slideIn(View view, int offsetDp) {
        if (view == null) return;
        view.setTranslationY(ScreenUtils.dpToPx(offsetDp));
        // The return to 0 uses ViewPropertyAnimator's default duration.
        view.animate().translationY(0).start();
    }

    public static int getStatusBarHeight() {
        return ScreenUtils.getStatusBarHeight();
    }

    /**
     * Height of the display the view is shown on, in pixels.
     */
    public static int getScreenHeight(View view) {
        return view.getResources().getDisplayMetrics().heightPixels;
    }

    public static void animateTextColor(TextView textView, int startColor, int endColor) {
        if (textView == null || startColor == endColor) return;
        ViewAnimations.animateTextColor(textView, startColor, endColor);
    }

    public static void animateAlpha(View view, float targetAlpha) {
        // Only a view already at exactly the target alpha is left alone. Any other value, however
        // close, animates.
        if (view == null || view.getAlpha() == targetAlpha) return;
        ViewAnimations.animateAlpha(view, targetAlpha);
    }

    public static void animateMainMenuView(MainMenuTabsView tabsView, View fragmentContainer, boolean reverse, int delay) {
        if (tabsView == null || fragmentContainer == null) return;
        // Forwards the fixed values 200 and 100 with the caller's delay, and runs nothing unless
        // both views exist.
        MainMenuAnimations.hideAdditionalGroup(tabsView, fragmentContainer, reverse, 200, 100, delay);
    }

    public static void animateViewsWithTransition(
            View tabsView, View loaderView, View fragmentContainer, View[] viewsToAnimate,
            View bottomMarginLeft, View bottomMarginRight, int newMargin, int marginTop,
            PropertyAnimator.FinishCallback callback
    ) {
        // tabsView, loaderView, fragmentContainer and the array must be present. The bottom margin
        // views may be null and are passed on as given.
        if (tabsView == null || fragmentContainer == null || loaderView == null || viewsToAnimate == null) return;

        // Both flags are read once at call time and passed along with the fixed values 200 and
        // 100.
        boolean isTransportMode = isTransportModeActive();
        boolean suppressTransport = AppSettings.getInstance().isTransportModeForced();

        MainMenuAnimations.showViewsThen(
                tabsView, loaderView, fragmentContainer, viewsToAnimate, bottomMarginLeft, bottomMarginRight,
                newMargin, callback, 200, 100,
                isTransportMode, suppressTransport, marginTop
        );
    }

    public static void animatePinViews(View pointLeft, View pointRight, View pinLeft, View pinRight, View searchLeft, View searchRight, int duration, int delay, PinView.Callback callback) {
        // All six views are required. If any is null, no animation runs and the callback is not
        // invoked here.
        if (pointLeft == null || pointRight == null || pinLeft == null || pinRight == null || searchLeft == null || searchRight == null)
            return;
        ViewAnimationHelper.animateWidthTransition(pointLeft, pointRight, pinLeft, pinRight, searchLeft, searchRight, duration, delay, callback);
    }

    /**
     * Sets height 0 instead of hiding the view, so it keeps its visibility and still takes part in
     * layout. A null view or null params do nothing.
     */
    public static void collapseHeight(View view) {
        if (view == null) return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            params.height = 0;
            view.setLayoutParams(params);
            view.requestLayout();
        }
    }

    /**
     * mainColor is a color resource id, resolved through ContextCompat. A null context or drawable
     * does nothing.
     */
    public static void startGradientPulse(Context context, GradientDrawable gradientDrawable, int mainColor) {
        if (context == null || gradientDrawable == null) return;

        final ArgbEvaluator evaluator = new ArgbEvaluator();
        // TimeAnimator.ofFloat is ValueAnimator's static factory, so this is a plain
        // ValueAnimator. It loops every 1500 ms forever with linear timing.
        final ValueAnimator animator = TimeAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(1500);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setInterpolator(new LinearInterpolator());

        final int colorToAnimate = ContextCompat.getColor(context, mainColor);
        // Each frame builds a new two-color array. The first stop fades from the main color to 0,
        // which is fully transparent black, while the second does the reverse. At fraction 0.25
        // the first stop is three-quarters main color and the second one quarter. On restart both
        // jump back.
        animator.addUpdateListener(animation -> {
            float fraction = animation.getAnimatedFraction();
            gradientDrawable.setColors(new int[]{
                    (Integer) evaluator.evaluate(fraction, colorToAnimate, 0),
                    (Integer) evaluator.evaluate(fraction, 0, colorToAnimate)
            });
        });
        animator.start();
    }

    public static void animateMainMenuHeight(MainMenuTabsView tabsView, View contentPanel, int targetHeight) {
        // Both views are required. The target height goes through unchanged, along with the fixed
        // values 200 and 100.
        if (tabsView == null || contentPanel == null) return;
        MainMenuAnimations.showAdditionalGroup(tabsView, contentPanel, 200, 100, targetHeight);
    }

    public static void animateViewsHeight(
            View tabsView, View loaderView, View fragmentContainer, View[] viewsToAnimate,
            View bottomMarginLeft, int targetHeight, int fromHeight,
            int toHeight, PropertyAnimator.FinishCallback callback
    ) {
        // Unlike animateViewsWithTransition, this passes only the transport-mode flag, not the
        // forced flag.
        if (tabsView == null || fragmentContainer == null || loaderView == null || viewsToAnimate == null)
            return;

        boolean isTransportMode = isTransportModeActive();

        MainMenuAnimations.expandViewsThen(
                tabsView, loaderView, fragmentContainer, viewsToAnimate,
                targetHeight, fromHeight, bottomMarginLeft, callback, 200, 100, isTransportMode,
                toHeight
        );
    }

    public static void animatePinViewsHeight(
            View p1, View p2, View pin, View point,
            int originalHeight, int fromHeight, PinView.Callback callback
    ) {
        // All four views are required before ViewAnimationHelper is called.
        if (p1 == null || p2 == null || pin == null || point == null) return;
        ViewAnimationHelper.animateWidthReverse(p1, p2, pin, point, originalHeight, fromHeight, callback);
    }

    public static void animateTextIn(TextView viewToShow, TextView viewToHide, PropertyAnimator.FinishCallback callback, int duration) {
        // Both text views are required; if either is null, the callback is not run.
        if (viewToShow == null || viewToHide == null) return;
        TextFadeAnimations.fadeInTexts(viewToShow, viewToHide, callback, duration);
    }

    public static void animateTextOut(TextView viewToHide, TextView viewToShow, PropertyAnimator.FinishCallback callback, int duration) {
        // Uses the same guard as animateTextIn, with the two views in swapped parameter order.
        if (viewToHide == null || viewToShow == null) return;
        TextFadeAnimations.fadeOutTexts(viewToHide, viewToShow, callback, duration);
    }

    /**
     * Fixes the height at the content height given by measureHeight, which is bounded by 2000
     * pixels. target's params must be non-null.
     */
    public static void setHeightToMeasured(View target) {
        if (target == null) return;

        ViewGroup.LayoutParams params = target.getLayoutParams();
        params.height = measureHeight(target);
        target.setLayoutParams(params);
        target.requestLayout();
    }

    /**
     * Example: content measuring 300 with an offset of -40 gets height 260.
     */
    public static void setMeasuredHeightWithOffset(View view, int offset) {
        if (view == null) return;

        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = measureHeight(view) + offset;
        view.setLayoutParams(params);
        view.requestLayout();
    }

    /**
     * Returns null when the view or its background is missing, or when the background is not a
     * GradientDrawable. The getter below applies the same rule to an ImageView's image.
     */
    public static GradientDrawable getGradientBackground(View view) {
        if (view == null) return null;

        Drawable bg = view.getBackground();
        return (bg instanceof GradientDrawable) ? (GradientDrawable) bg : null;
    }

    public static GradientDrawable getGradientDrawable(ImageView view) {
        if (view == null) return null;

        Drawable drawable = view.getDrawable();
        return (drawable instanceof GradientDrawable) ? (GradientDrawable) drawable : null;
    }

    public static int getScreenMetric() {
        return IconRowHeights.getIconRowHeight();
    }

    public static int computeInterpolatedValue(int start, int end, int fraction) {
        return MainMenuAnimations.calculateMainScreenHeight(start, end, fraction);
    }

    public static PropertyAnimator createPropertyAnimator(View view, AnimatedProperty property, int start, int end, int duration) {
        return new PropertyAnimator(view, property, start, end, duration);
    }

    /**
     * Measures with AT_MOST 2000 for both width and height instead of the parent's real size. So
     * the height reflects a width of up to 2000 pixels, not the parent's width, and is capped at
     * 2000.
     */
    public static int measureHeight(View view) {
        if (view == null) return 0;

        view.measure(
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST)
        );
        return view.getMeasuredHeight();
    }

    /**
     * && binds before ||, so this is true in four cases: transport mode is forced, the order is a
     * special-transport order, a current non-prior order has a car assigned, or a car is waiting
     * on a current order.
     */
    private static boolean isTransportModeActive() {
        OrderManager orderManager = OrderManager.getInstance();
        boolean block = AppSettings.getInstance().isTransportModeForced();
        return !block &&
                ((orderManager.hasCurrentOrder() && !orderManager.isPriorOrder() && orderManager.isCarAssigned()) ||
                        (orderManager.isCarWaiting() && orderManager.hasCurrentOrder()))
                || block
                || OrderManager.getInstance().isSpecialTransportOrder();
    }

    /**
     * A null view or null params do nothing.
     */
    public static void setWrapContentHeight(View view) {
        if (view == null) return;

        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(params);
            view.requestLayout();
        }
    }

    /**
     * Animates the next layout change inside the view's parent, such as the view being shown or
     * hidden right after this call.
     */
    public static void animateLayoutChange(View view) {
        if (view == null || !(view.getParent() instanceof ViewGroup)) return;
        TransitionManager.beginDelayedTransition((ViewGroup) view.getParent());
    }

    /**
     * Negative heights are ignored, so MATCH_PARENT and WRAP_CONTENT, both negative constants,
     * cannot be set here. setWrapContentHeight covers the latter.
     */
    public static void setFixedHeight(View view, int height) {
        if (view == null || height < 0) return;

        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            params.height = height;
            view.setLayoutParams(params);
            view.requestLayout();
        }
    }

    /**
     * Stops the view's property and view animations where they are.
     */
    public static void stopAnimations(View view) {
        if (view == null) return;

        // cancel stops the ViewPropertyAnimator, such as one started by slideIn, and
        // clearAnimation removes a view Animation. Animators that drive layout params, as in
        // animateTopMargin, are not reached.
        view.animate().cancel();
        view.clearAnimation();
    }
}
