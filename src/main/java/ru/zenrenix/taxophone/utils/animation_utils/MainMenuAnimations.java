/*
 * Drives the height, alpha and bottom-margin animations of the main menu panels. Each animation is
 * a PropertyAnimator from ViewAnimUtils, and the animations are chained through finish callbacks
 * so that a view fades before it resizes, or resizes before it fades in. Durations and target
 * heights come from the caller, and order state is read from the OrderManager, CrewTypeManager and
 * AppSettings singletons. Some methods also write that state, clearing crew selection or the
 * waiting flag while they animate. Size animations restore wrap-content height when they end, and
 * calculateMainScreenHeight with its helpers computes the main screen's pixel height from the same
 * state.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.view.view.main_menu.ArrivalAddressViews;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuTabsView;

/**
 * Animations of the main menu panels and their additional group.
 */
class MainMenuAnimations {
    /**
     * Reveals the additional group only when the tariff is visible. A hidden group grows from 0 to
     * the buttons height and then fades in, while a group that is already visible but not fully
     * opaque only fades in. In every other case nothing changes.
     */
    static void showAdditionalGroup(final MainMenuTabsView activity,
                                    final View mainContainer,
                                    int animationDuration,
                                    int animationDurationSouble,
                                    int stateHeight) {
        final View additionalGroup = activity.getAdditionalGroup();
        boolean isAutoPayEnable = OrderManager.getInstance().isTariffVisible();
        int buttonsViewHeight;

        // A cached buttons height of 0 is treated as unknown, so the group is measured instead.
        if (activity.getButtonsViewHeight() != 0) {
            buttonsViewHeight = activity.getButtonsViewHeight();
        } else {
            buttonsViewHeight = ViewAnimUtils.measureHeight(activity.getAdditionalGroup());
        }
        if (additionalGroup.getVisibility() != View.VISIBLE && isAutoPayEnable) {
            // The activity and its parent switch to wrap content before the group becomes visible,
            // so they follow its animated height instead of keeping a fixed size.
            ViewAnimUtils.setWrapContentHeight(activity);
            ViewAnimUtils.setWrapContentHeight((View) activity.getParent());
            additionalGroup.setVisibility(View.VISIBLE);

            PropertyAnimator showAnimation =
                    ViewAnimUtils.createPropertyAnimator(additionalGroup,
                                                         ViewAnimUtils.AnimatedProperty.HEIGHT,
                                                         0,
                                                         buttonsViewHeight,
                                                         animationDuration);

            // The fade starts only after the height reaches its end. The group is first set back
            // to wrap content and made transparent, so it appears from alpha 0 at its natural
            // height.
            showAnimation.setFinishCallback(() -> {
                ViewAnimUtils.setWrapContentHeight(additionalGroup);
                additionalGroup.setAlpha(0);
                PropertyAnimator fade = ViewAnimUtils.createPropertyAnimator(additionalGroup,
                                                                             ViewAnimUtils.AnimatedProperty.ALPHA,
                                                                             0,
                                                                             1,
                                                                             animationDurationSouble);
                fade.animateForward();
            });

            // The bottom separator shrinks from the default corner radius to 0 while the group
            // grows; hideAdditionalGroup grows it back.
            final PropertyAnimator hideAnimatorSeparator = ViewAnimUtils.createPropertyAnimator(activity.getBottomSeparator(),
                                                                                               ViewAnimUtils.AnimatedProperty.HEIGHT,
                                                                                               (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.screen_default_corner_radius),
                                                                                               0,
                                                                                               animationDuration);
            showAnimation.animateForward();
            hideAnimatorSeparator.animateForward();

            if (mainContainer != null) {
                ViewGroup.MarginLayoutParams params =
                        (ViewGroup.MarginLayoutParams) mainContainer.getLayoutParams();

                // Example: stateHeight 300, buttons height 120 and normal_margin 16 give 404. The
                // margin animates only when it differs from that value, and the animation ends at
                // stateHeight, not at this sum.
                int additionalGroupHeightDiff = stateHeight + buttonsViewHeight - (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.normal_margin);

                if (params.bottomMargin != additionalGroupHeightDiff) {
                    mainContainer.setTranslationY(0);
                    PropertyAnimator lp =
                            ViewAnimUtils.createPropertyAnimator(mainContainer,
                                                                 ViewAnimUtils.AnimatedProperty.MARGIN_BOTTOM,
                                                                 params.bottomMargin,
                                                                 stateHeight,
                                                                 animationDurationSouble);
                    // When stops are locked, crew selection is cleared before the margin animation
                    // starts.
                    if (OrderManager.getInstance().isStopsLocked()) {
                        OrderManager.getInstance().setCrewSelected(false);
                    }
                    lp.animateForward();
                }
            }
        } else if (additionalGroup.getAlpha() != 1 && isAutoPayEnable && additionalGroup.getVisibility() == View.VISIBLE) {
            PropertyAnimator fade = ViewAnimUtils.createPropertyAnimator(additionalGroup,
                                                                         ViewAnimUtils.AnimatedProperty.ALPHA,
                                                                         0,
                                                                         1,
                                                                         animationDurationSouble);
            fade.animateForward();
            if (mainContainer != null) {
                ViewGroup.MarginLayoutParams params =
                        (ViewGroup.MarginLayoutParams) mainContainer.getLayoutParams();

                // Unlike the first branch, this comparison does not subtract normal_margin.
                int additionalGroupHeightDiff = stateHeight + buttonsViewHeight;

                if (params.bottomMargin != additionalGroupHeightDiff) {
                    mainContainer.setTranslationY(0);
                    PropertyAnimator lp =
                            ViewAnimUtils.createPropertyAnimator(mainContainer,
                                                                 ViewAnimUtils.AnimatedProperty.MARGIN_BOTTOM,
                                                                 params.bottomMargin,
                                                                 stateHeight,
                                                                 animationDurationSouble);
                    if (OrderManager.getInstance().isStopsLocked()) {
                        OrderManager.getInstance().setCrewSelected(false);
                    }
                    lp.animateForward();
                }
            }
        }
    }

    /**
     * Fades a visible additional group out, then collapses its height to 0 and marks it GONE while
     * the separator grows back to the corner radius. If the group skips that path and coordinates
     * are being tracked, only the container margin is adjusted.
     */
    static void hideAdditionalGroup(final MainMenuTabsView activity,
                                    final View mainContainer,
                                    boolean hasFade,
                                    final int animationDuration,
                                    final int animationDurationSouble,
                                    int stateHeight) {
        ViewAnimUtils.setWrapContentHeight((View) activity.getParent());
        final View additionalGroup = activity.getAdditionalGroup();
        // The measured height is captured before any animation, so the collapse starts from the
        // group's full size.
        final int defaultHeight = additionalGroup.getMeasuredHeight();
        // A group exactly 25 pixels high, or one that is not visible, skips the fade-and-collapse
        // path.
        if (additionalGroup.getHeight() != 25 && additionalGroup.getVisibility() == View.VISIBLE) {
            // Alpha is forced to 1 so the fade-out always starts fully opaque.
            if (additionalGroup.getAlpha() != 1) {
                additionalGroup.setAlpha(1);
            }

            PropertyAnimator hideAnimator =
                    ViewAnimUtils.createPropertyAnimator(additionalGroup,
                                                         ViewAnimUtils.AnimatedProperty.ALPHA,
                                                         1,
                                                         0,
                                                         animationDurationSouble);
            hideAnimator.setFinishCallback(() -> {
                // INVISIBLE keeps the group's space while its height shrinks. GONE is set only
                // after the height animation ends, and wrap content is then restored so a later
                // show measures the group afresh.
                additionalGroup.setVisibility(View.INVISIBLE);
                final PropertyAnimator hideAnimator1 = ViewAnimUtils.createPropertyAnimator(additionalGroup,
                                                                                            ViewAnimUtils.AnimatedProperty.HEIGHT,
                                                                                            defaultHeight,
                                                                                            0,
                                                                                            animationDuration);
                hideAnimator1.setFinishCallback(() -> {
                    additionalGroup.setVisibility(View.GONE);
                    ViewAnimUtils.setWrapContentHeight(additionalGroup);
                });
                PropertyAnimator hideAnimatorLine = ViewAnimUtils.createPropertyAnimator(activity.getBottomSeparator(),
                                                                                         ViewAnimUtils.AnimatedProperty.HEIGHT,
                                                                                         0,
                                                                                         (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.screen_default_corner_radius),
                                                                                         animationDuration);
                if (mainContainer != null) {
                    ViewGroup.MarginLayoutParams params =
                            (ViewGroup.MarginLayoutParams) mainContainer.getLayoutParams();

                    // Example: stateHeight 300 and defaultHeight 120 give 180. With hasFade and a
                    // synced order, getAdditionalOffset is subtracted, for instance 120 px at
                    // density 2, giving 60. The margin moves to stateHeight only when it differs
                    // from this value.
                    int additionalGroupHeightDiff = stateHeight - defaultHeight;

                    // getAdditionalOffset also clears the waiting flag when an order is in
                    // progress, so this condition also decides whether that happens.
                    if (hasFade && OrderManager.getInstance().isOrderSynced()) {
                        additionalGroupHeightDiff = additionalGroupHeightDiff - MainMenuAnimations.getAdditionalOffset();
                    }

                    if (params.bottomMargin != additionalGroupHeightDiff) {
                        mainContainer.setTranslationY(0);
                        PropertyAnimator lp =
                                ViewAnimUtils.createPropertyAnimator(mainContainer,
                                                                     ViewAnimUtils.AnimatedProperty.MARGIN_BOTTOM,
                                                                     params.bottomMargin,
                                                                     stateHeight,
                                                                     animationDurationSouble);
                        lp.animateForward();
                    }
                }
                // The height collapse and the separator growth start only inside the fade's finish
                // callback, after the margin animation has been started.
                hideAnimator1.animateForward();
                hideAnimatorLine.animateForward();
            });
            hideAnimator.animateForward();
        } else if (OrderManager.getInstance().isCoordinateTracking() && mainContainer != null) {
            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) mainContainer.getLayoutParams();

            int additionalGroupHeightDiff = stateHeight - defaultHeight;

            if (params.bottomMargin != additionalGroupHeightDiff) {
                mainContainer.setTranslationY(0);
                PropertyAnimator lp =
                        ViewAnimUtils.createPropertyAnimator(mainContainer,
                                                             ViewAnimUtils.AnimatedProperty.MARGIN_BOTTOM,
                                                             params.bottomMargin,
                                                             stateHeight,
                                                             animationDurationSouble);
                lp.animateForward();
            }
        }
    }

    /**
     * Returns 0 for an order in progress and clears the waiting flag while doing so. Otherwise it
     * returns 60 dp in pixels, for example 60 × 2.0 = 120 px. The cast truncates, so 60 × 1.33 =
     * 79.8 becomes 79.
     */
    static int getAdditionalOffset() {
        OrderManager orderManager = OrderManager.getInstance();
        if (orderManager.isInProgress()) {
            orderManager.setWaiting(false);
            return 0;
        } else {
            float dpDensity = TaxophoneApplication.instance().getResources().getDisplayMetrics().density;
            return (int) (60 * dpDensity);
        }
    }

    /**
     * Fades hideBeforeShowView from 1 to 0 over initialAnimationDuration, then passes every other
     * argument to an AnimationEndAction set as the finish callback. Its constructor arguments
     * follow the same order as the parameters of collapseViewsThen.
     */
    static void showViewsThen(View hideBeforeShowView,
                              View secondHideView,
                              View primaryView,
                              View[] paymentAndArrivalViews,
                              View paymentOptionsView,
                              View buttonView,
                              int buttonsViewHeight,
                              PropertyAnimator.FinishCallback finish,
                              int duration,
                              final int initialAnimationDuration,
                              boolean hasFade,
                              boolean isMainMenuVisible,
                              int durationDivider) {
        // Forcing alpha 1 and VISIBLE keeps the fade-out from jumping when an earlier animation
        // left the view transparent or hidden.
        if (hideBeforeShowView.getAlpha() != 1) {
            hideBeforeShowView.setAlpha(1);
        }
        if (hideBeforeShowView.getVisibility() != View.VISIBLE) {
            hideBeforeShowView.setVisibility(View.VISIBLE);
        }

        // The view's current height is captured before the fade and passed on as the starting
        // height.
        final int startHeight = hideBeforeShowView.getHeight();
        PropertyAnimator hideAnimator =
                new PropertyAnimator(hideBeforeShowView,
                                     ViewAnimUtils.AnimatedProperty.ALPHA,
                                     1,
                                     0,
                                     initialAnimationDuration);
        AnimationEndAction animationEndAction =
                new AnimationEndAction(hideBeforeShowView,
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
        hideAnimator.setFinishCallback(animationEndAction);
        hideAnimator.animateForward();
    }

    /**
     * Grows shownView from 0 to shownViewHeight while both resized views and the second one's
     * parent move to resizedHeight, all over duration. Only when the parent animation ends does
     * shownView fade in; after that, viewsToShow are revealed and finish runs.
     */
    static void expandViewsThen(View shownView,
                                View firstResizedView,
                                View secondResizedView,
                                View[] viewsToShow,
                                int shownViewHeight,
                                int resizedHeight,
                                View mainContainer,
                                PropertyAnimator.FinishCallback finish,
                                int duration,
                                int fadeDuration,
                                boolean hasFade,
                                int stateHeight) {
        // INVISIBLE hides shownView while it still takes the animated height, so its content
        // appears only through the later fade.
        shownView.setVisibility(View.INVISIBLE);
        PropertyAnimator expandAnimator =
                new PropertyAnimator(shownView,
                                     ViewAnimUtils.AnimatedProperty.HEIGHT,
                                     0,
                                     shownViewHeight,
                                     duration);
        PropertyAnimator firstResizeAnimator =
                new PropertyAnimator(firstResizedView,
                                     ViewAnimUtils.AnimatedProperty.HEIGHT,
                                     firstResizedView.getHeight(),
                                     resizedHeight,
                                     duration);
        PropertyAnimator secondResizeAnimator =
                new PropertyAnimator(secondResizedView,
                                     ViewAnimUtils.AnimatedProperty.HEIGHT,
                                     secondResizedView.getHeight(),
                                     resizedHeight,
                                     duration);
        final View secondResizedParent = (View) secondResizedView.getParent();
        // The parent animates from the child's current height, not its own, so it tracks the
        // child's size. Its finish callback drives the rest of the chain.
        PropertyAnimator parentResizeAnimator =
                new PropertyAnimator(secondResizedParent,
                                     ViewAnimUtils.AnimatedProperty.HEIGHT,
                                     secondResizedView.getHeight(),
                                     resizedHeight,
                                     duration);
        parentResizeAnimator.setFinishCallback(() -> {
            // Once sized, the parent returns to wrap content, so its height is no longer fixed at
            // resizedHeight.
            ViewAnimUtils.setWrapContentHeight(secondResizedParent);
            shownView.setVisibility(View.VISIBLE);
            shownView.setAlpha(0);
            // An ArrivalAddressViews refills its container before it fades in.
            if (shownView instanceof ArrivalAddressViews) {
                ((ArrivalAddressViews) shownView).fillContainer();
            }
            PropertyAnimator fadeIn =
                    new PropertyAnimator(shownView,
                                         ViewAnimUtils.AnimatedProperty.ALPHA,
                                         0,
                                         1,
                                         fadeDuration);
            fadeIn.animateForward();
            fadeIn.setFinishCallback(() -> {
                // Null or empty arrays are allowed, and null entries are skipped.
                if (viewsToShow != null && viewsToShow.length > 0) {
                    for (View viewToShow : viewsToShow) {
                        if (viewToShow != null) {
                            viewToShow.setVisibility(View.VISIBLE);
                        }
                    }
                }
                if (finish != null) {
                    finish.onFinished();
                }
            });
        });
        // The margin changes only with hasFade and a non-null container. The comparison uses
        // stateHeight + shownViewHeight, for example 300 + 120 = 420, but the animation ends at
        // stateHeight over fadeDuration.
        if (hasFade && mainContainer != null) {
            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) mainContainer.getLayoutParams();

            int targetMargin = stateHeight + shownViewHeight;

            // Crew selection is cleared whenever stops are locked, even if the margin already
            // matches.
            if (OrderManager.getInstance().isStopsLocked()) {
                OrderManager.getInstance().setCrewSelected(false);
            }
            if (params.bottomMargin != targetMargin) {
                mainContainer.setTranslationY(0);
                ViewAnimUtils.createPropertyAnimator(mainContainer,
                                                     ViewAnimUtils.AnimatedProperty.MARGIN_BOTTOM,
                                                     params.bottomMargin,
                                                     stateHeight,
                                                     fadeDuration).animateForward();
            }
        }
        // All four size animators start together; only the parent animator has a finish callback.
        expandAnimator.animateForward();
        firstResizeAnimator.animateForward();
        secondResizeAnimator.animateForward();
        parentResizeAnimator.animateForward();
    }

    /**
     * Hides hideBeforeShowView and the listed views at once and collapses hideBeforeShowView from
     * startHeight to 0. secondHideView, primaryView and primaryView's parent shrink to
     * buttonsViewHeight, and finish runs when the primaryView animation ends.
     */
    static void collapseViewsThen(View hideBeforeShowView,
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
        // Views go INVISIBLE before shrinking, so their content is not drawn while the heights
        // change.
        hideBeforeShowView.setVisibility(View.INVISIBLE);
        if (paymentAndArrivalViews != null && paymentAndArrivalViews.length > 0) {
            for (View hiddenView : paymentAndArrivalViews) {
                if (hiddenView != null) {
                    hiddenView.setVisibility(View.INVISIBLE);
                }
            }
        }
        PropertyAnimator collapseAnimator =
                new PropertyAnimator(hideBeforeShowView,
                                     ViewAnimUtils.AnimatedProperty.HEIGHT,
                                     startHeight,
                                     0,
                                     duration);
        PropertyAnimator secondResizeAnimator =
                new PropertyAnimator(secondHideView,
                                     ViewAnimUtils.AnimatedProperty.HEIGHT,
                                     secondHideView.getHeight(),
                                     buttonsViewHeight,
                                     duration);
        // The parent animates from primaryView's height rather than its own, so the two shrink in
        // step.
        final View primaryParent = (View) primaryView.getParent();
        PropertyAnimator parentResizeAnimator =
                new PropertyAnimator(primaryParent,
                                     ViewAnimUtils.AnimatedProperty.HEIGHT,
                                     primaryView.getHeight(),
                                     buttonsViewHeight,
                                     duration);
        PropertyAnimator primaryResizeAnimator =
                new PropertyAnimator(primaryView,
                                     ViewAnimUtils.AnimatedProperty.HEIGHT,
                                     primaryView.getHeight(),
                                     buttonsViewHeight,
                                     duration);
        // primaryView and its parent both return to wrap content before finish runs.
        primaryResizeAnimator.setFinishCallback(() -> {
            ViewAnimUtils.setWrapContentHeight(primaryParent);
            ViewAnimUtils.setWrapContentHeight(primaryView);
            if (finish != null) {
                finish.onFinished();
            }
        });
        if (hasFade && paymentOptionsView != null) {
            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) paymentOptionsView.getLayoutParams();

            // durationDivider is used here as a margin value. Example: durationDivider 500,
            // startHeight 120 and normal_margin 16 give 364. If the main menu is visible, the
            // tariff is visible, buttonView is a MainMenuTabsView and its group is taller than 25,
            // getAdditionalOffset is subtracted as well. The margin animates to durationDivider
            // only when it differs from this target.
            int targetMargin = durationDivider - startHeight - (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.normal_margin);

            MainMenuTabsView tabsView = null;
            // buttonView counts only when it is a MainMenuTabsView; otherwise the additional
            // offset is never applied.
            if (buttonView instanceof MainMenuTabsView) {
                tabsView = (MainMenuTabsView) buttonView;
            }
            if (isMainMenuVisible && OrderManager.getInstance().isTariffVisible() && tabsView != null
                    && tabsView.getAdditionalGroup().getHeight() > 25) {
                targetMargin = targetMargin - getAdditionalOffset();
            }

            if (params.bottomMargin != targetMargin) {
                paymentOptionsView.setTranslationY(0);
                ViewAnimUtils.createPropertyAnimator(paymentOptionsView,
                                                     ViewAnimUtils.AnimatedProperty.MARGIN_BOTTOM,
                                                     params.bottomMargin,
                                                     durationDivider,
                                                     initialAnimationDuration).animateForward();
            }
        }
        collapseAnimator.animateForward();
        secondResizeAnimator.animateForward();
        parentResizeAnimator.animateForward();
        primaryResizeAnimator.animateForward();
    }

    /**
     * Sums the buttons height (added only when isOrderReadySent holds for the current tracking
     * mode), the footer height, the main screen corner radius, the padding and a 60 or 120 dp
     * offset. Example: 100 + 200 + 20 + 10 + 120 (60 dp at density 2) = 450.
     */
    static int calculateMainScreenHeight(int arrivalAndAutoPayViewsHeight,
                                         int buttonsVewHeight,
                                         int viewsPadding) {
        Resources resources = TaxophoneApplication.instance().getResources();

        boolean hasArrivalView = OrderManager.getInstance().isCrewTypeShown();
        boolean isCoordinateTracking = OrderManager.getInstance().isCoordinateTracking();
        boolean isOrderReadySent = CrewTypeManager.getInstance().isOrderReadySent(isCoordinateTracking);
        boolean hasPrepay = AppSettings.getInstance().hasPrepay();

        int heightOffset = 0 + (isOrderReadySent ? buttonsVewHeight : 0)
                + calculateFooterHeight(isCoordinateTracking, hasArrivalView, hasPrepay, arrivalAndAutoPayViewsHeight)
                + (int) resources.getDimension(R.dimen.main_screen_default_corner_radius)
                + viewsPadding;

        return heightOffset + getMainScreenOffset();
    }

    private static int getMainScreenOffset() {
        // Uses 120 dp when card payment is blocked and 60 dp otherwise, converted to pixels by
        // ScreenUtils.
        return ScreenUtils.dpToPx(OrderManager.getInstance().isCardPaymentBlocked() ? 120 : 60);
    }

    /**
     * Footer button height plus normal margin. The arrival and auto-pay height is added only
     * without prepay, without coordinate tracking and with an arrival view shown; any other
     * combination adds the default corner radius instead.
     */
    private static int calculateFooterHeight(boolean isCoordinateTracking, boolean hasArrivalView, boolean hasPrepay, int arrivalAndAutoPayViewsHeight) {
        Resources resources = TaxophoneApplication.instance().getResources();
        int heightOffset = (int) resources.getDimension(R.dimen.footer_button_main_screen_height)
                + (int) resources.getDimension(R.dimen.normal_margin);

        if (!hasPrepay && !isCoordinateTracking && hasArrivalView) {
            heightOffset += arrivalAndAutoPayViewsHeight;
        } else {
            heightOffset += (int) resources.getDimension(R.dimen.screen_default_corner_radius);
        }
        return heightOffset;
    }

}
