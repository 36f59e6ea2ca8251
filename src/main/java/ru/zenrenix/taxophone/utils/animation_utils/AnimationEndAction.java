/*
 * Defers one collapse call until a fade ends by holding its fourteen arguments as final fields.
 * The object is built with the values of that moment and read only when onFinished runs, so the
 * heights and durations are not measured again at finish time.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.View;

/**
 * Finish callback of the fade in MainMenuAnimations.showViewsThen. It keeps the arguments of that
 * call and, once the fade ends, hands them unchanged to MainMenuAnimations.collapseViewsThen.
 */
class AnimationEndAction implements PropertyAnimator.FinishCallback {
    /**
     * Every field is final and set only in the constructor, so the ints passed on are those
     * captured when the fade started, even if the views have been laid out again since.
     */
    private final View hideBeforeShowView;
    /**
     * Only the array reference is stored, so any writes to its elements after construction show up
     * when onFinished passes it on.
     */
    private final View[] paymentAndArrivalViews;
    private final int startHeight;
    private final int duration;
    private final View secondHideView;
    private final int buttonsViewHeight;
    private final View primaryView;
    /**
     * Not called here; collapseViewsThen receives it and decides when it runs.
     */
    private final PropertyAnimator.FinishCallback finish;
    private final boolean hasFade;
    private final View paymentOptionsView;
    private final int durationDivider;
    private final View buttonView;
    private final boolean isMainMenuVisible;
    private final int initialAnimationDuration;

    /**
     * The parameter order matches collapseViewsThen exactly. Five of the parameters are ints, so
     * swapping two of them still compiles but passes the wrong heights or durations.
     */
    AnimationEndAction(View hideBeforeShowView,
                       View[] paymentAndArrivalViews,
                       int startHeight,
                       int duration,
                       View secondHideView,
                       int buttonsViewHeight,
                       View primaryView,
                       PropertyAnimator.FinishCallback finish,
                       boolean hasFade,
                       View paymentOptionsView,
                       int durationDivider,
                       View buttonView,
                       boolean isMainMenuVisible,
                       int initialAnimationDuration) {
        this.hideBeforeShowView = hideBeforeShowView;
        this.paymentAndArrivalViews = paymentAndArrivalViews;
        this.startHeight = startHeight;
        this.duration = duration;
        this.secondHideView = secondHideView;
        this.buttonsViewHeight = buttonsViewHeight;
        this.primaryView = primaryView;
        this.finish = finish;
        this.hasFade = hasFade;
        this.paymentOptionsView = paymentOptionsView;
        this.durationDivider = durationDivider;
        this.buttonView = buttonView;
        this.isMainMenuVisible = isMainMenuVisible;
        this.initialAnimationDuration = initialAnimationDuration;
    }

    @Override
    public void onFinished() {
        // Each onFinished call starts a new collapse, with the arguments in the same order as the
        // constructor's.
        MainMenuAnimations.collapseViewsThen(hideBeforeShowView,
                                             paymentAndArrivalViews,
                                             startHeight,
                                             duration,
                                             secondHideView,
                                             buttonsViewHeight,
                                             primaryView,
                                             finish,
                                             hasFade,
                                             paymentOptionsView,
                                             durationDivider,
                                             buttonView,
                                             isMainMenuVisible,
                                             initialAnimationDuration);
    }
}
