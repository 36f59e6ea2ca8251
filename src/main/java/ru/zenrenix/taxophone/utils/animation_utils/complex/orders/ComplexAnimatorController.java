/*
 * Builds ordered queues of animation steps that fade and resize the views held in a DragState: the
 * top and bottom containers, their first children, a fading view, a toggle view and the order
 * content view. createAnimations maps an Animation constant to one builder, and each builder
 * groups PropertyAnimator objects into AnimationStep entries offered in the order they should
 * play. The step at position i gets its finish callback through the inherited getStep with index
 * i, so callers pass callbacks in step order. Every start and target height is read when the queue
 * is built, not when a step plays. COLLAPSE_BOTTOM_BLOCK and EXPAND_BOTTOM_BLOCK share state
 * through the bottom container's view tag, so the collapse has to be built before the expand can
 * restore a nonzero height.
 */
package ru.zenrenix.taxophone.utils.animation_utils.complex.orders;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.utils.animation_utils.DragState;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.utils.animation_utils.steps.AnimationStep;
import ru.zenrenix.taxophone.utils.animation_utils.steps.StepsBase;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;

/**
 * Holds no fields of its own; headerHeight and baseOffset come from StepsBase, and each public
 * builder returns a new queue on every call.
 */
public class ComplexAnimatorController extends StepsBase {

    @Keep
    public enum Animation {
        EXPAND,
        STATUS,
        SELECT,
        COLLAPSE,
        ACCELERATE_EXPAND,
        ACCELERATE_SEMI_EXPAND,
        CANCEL_EXPAND,
        ACCELERATE_COLLAPSE,
        CHAT_EXPAND,
        COLLAPSE_BOTTOM_BLOCK,
        EXPAND_BOTTOM_BLOCK
    }

    /**
     * Three steps. First both first children fade from 1 to 0, then both containers shrink from
     * their current laid-out heights to the collapsed heights stored in DragState, and last only
     * the bottom child fades back in, so the top child is left at alpha 0.
     */
    private Queue<AnimationStep> buildAccelerateCollapse(final DragState dragState, final List<PropertyAnimator.FinishCallback> finishCallbacks) {
        final Queue<AnimationStep> animationSteps = new LinkedList<>();

        {
            List<PropertyAnimator> propertyAnimations;
            propertyAnimations = new ArrayList<>();
            propertyAnimations.add(ViewAnimUtils.createPropertyAnimator(dragState.topContainer.getChildAt(0), ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            propertyAnimations.add(ViewAnimUtils.createPropertyAnimator(dragState.bottomContainer.getChildAt(0), ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            animationSteps.offer(new AnimationStep(propertyAnimations, getStep(finishCallbacks, 0)));
        }

        {
            List<PropertyAnimator> propertyAnimations;
            propertyAnimations = new ArrayList<>();
            // getHeight is used here, so the start values are the sizes from the last layout pass
            // and not a pending measurement.
            propertyAnimations.add(ViewAnimUtils.createPropertyAnimator(dragState.topContainer, ViewAnimUtils.AnimatedProperty.HEIGHT, dragState.topContainer.getHeight(), dragState.collapsedTopHeight, 150));
            propertyAnimations.add(ViewAnimUtils.createPropertyAnimator(dragState.bottomContainer, ViewAnimUtils.AnimatedProperty.HEIGHT, dragState.bottomContainer.getHeight(), dragState.collapsedBottomHeight, 150));
            animationSteps.offer(new AnimationStep(propertyAnimations, getStep(finishCallbacks, 1)));
        }

        {
            List<PropertyAnimator> propertyAnimations;
            propertyAnimations = new ArrayList<>();
            propertyAnimations.add(ViewAnimUtils.createPropertyAnimator(dragState.bottomContainer.getChildAt(0), ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 150));
            animationSteps.offer(new AnimationStep(propertyAnimations, getStep(finishCallbacks, 2)));
        }

        return animationSteps;
    }

    /**
     * Two steps. Both children fade out, then the top container grows to headerHeight minus
     * baseOffset while the bottom container shrinks to 0. No step fades the children back in, so
     * they stay at alpha 0 once the queue finishes.
     */
    private Queue<AnimationStep> buildAccelerateExpand(final DragState dragState, final List<PropertyAnimator.FinishCallback> finishCallbacks) {
        final Queue<AnimationStep> animationSteps = new LinkedList<>();

        {
            List<PropertyAnimator> propertyAnimations;
            propertyAnimations = new ArrayList<>();
            propertyAnimations.add(ViewAnimUtils.createPropertyAnimator(dragState.topContainer.getChildAt(0), ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            propertyAnimations.add(ViewAnimUtils.createPropertyAnimator(dragState.bottomContainer.getChildAt(0), ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            animationSteps.offer(new AnimationStep(propertyAnimations, getStep(finishCallbacks, 0)));
        }

        {
            List<PropertyAnimator> propertyAnimations;
            propertyAnimations = new ArrayList<>();
            // The top start value comes from getMeasuredHeight while the bottom one comes from
            // getHeight. For example, headerHeight 1000 and baseOffset 100 give a top target of
            // 900.
            propertyAnimations.add(ViewAnimUtils.createPropertyAnimator(dragState.topContainer, ViewAnimUtils.AnimatedProperty.HEIGHT, dragState.topContainer.getMeasuredHeight(), headerHeight - baseOffset, 150));
            propertyAnimations.add(ViewAnimUtils.createPropertyAnimator(dragState.bottomContainer, ViewAnimUtils.AnimatedProperty.HEIGHT, dragState.bottomContainer.getHeight(), 0, 150));
            animationSteps.offer(new AnimationStep(propertyAnimations, getStep(finishCallbacks, 1)));
        }

        return animationSteps;
    }

    /**
     * Same shape as buildAccelerateExpand but with 100 ms steps. The top container stops at a
     * third of the screen height instead of the header height.
     */
    private Queue<AnimationStep> buildAccelerateSemiExpand(final DragState dragState, final List<PropertyAnimator.FinishCallback> finishCallbacks) {
        final Queue<AnimationStep> animationSteps = new LinkedList<>();

        {
            List<PropertyAnimator> propertyAnimations;
            propertyAnimations = new ArrayList<>();
            propertyAnimations.add(ViewAnimUtils.createPropertyAnimator(dragState.topContainer.getChildAt(0), ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 100));
            propertyAnimations.add(ViewAnimUtils.createPropertyAnimator(dragState.bottomContainer.getChildAt(0), ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 100));
            animationSteps.offer(new AnimationStep(propertyAnimations, getStep(finishCallbacks, 0)));
        }

        {
            List<PropertyAnimator> propertyAnimations;
            propertyAnimations = new ArrayList<>();
            // Integer division truncates the target. A 1920 px screen gives 640 and a 2000 px
            // screen gives 666.
            propertyAnimations.add(ViewAnimUtils.createPropertyAnimator(dragState.topContainer, ViewAnimUtils.AnimatedProperty.HEIGHT, dragState.topContainer.getHeight(), ScreenUtils.getScreenHeight() / 3, 100));
            propertyAnimations.add(ViewAnimUtils.createPropertyAnimator(dragState.bottomContainer, ViewAnimUtils.AnimatedProperty.HEIGHT, dragState.bottomContainer.getHeight(), 0, 100));
            animationSteps.offer(new AnimationStep(propertyAnimations, getStep(finishCallbacks, 1)));
        }

        return animationSteps;
    }

    /**
     * Hides the bottom block without changing the combined height. The bottom child fades out,
     * then the top container grows by exactly the bottom container's height while the bottom
     * shrinks to 0. For example, top 500 and bottom 200 end as top 700 and bottom 0.
     */
    private Queue<AnimationStep> buildCollapseBottomBlock(final DragState dragState, final List<PropertyAnimator.FinishCallback> finishCallbacks) {
        final Queue<AnimationStep> animationSteps = new LinkedList<>();

        {
            List<PropertyAnimator> propertyAnimations;
            propertyAnimations = new ArrayList<>();
            propertyAnimations.add(ViewAnimUtils.createPropertyAnimator(dragState.bottomContainer.getChildAt(0), ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            animationSteps.offer(new AnimationStep(propertyAnimations, getStep(finishCallbacks, 0)));
        }

        {
            List<PropertyAnimator> propertyAnimations;
            propertyAnimations = new ArrayList<>();
            // the current height is kept in the tag so the block can be expanded back to it
            dragState.bottomContainer.setTag(dragState.bottomContainer.getHeight());
            // The tag is written while the queue is being built, before any step has played, so a
            // later buildExpandBottomBlock can read it even while this animation is still running.
            propertyAnimations.add(ViewAnimUtils.createPropertyAnimator(dragState.topContainer, ViewAnimUtils.AnimatedProperty.HEIGHT, dragState.topContainer.getHeight(),
                    dragState.topContainer.getHeight() + dragState.bottomContainer.getHeight(), 150));
            propertyAnimations.add(ViewAnimUtils.createPropertyAnimator(dragState.bottomContainer, ViewAnimUtils.AnimatedProperty.HEIGHT, dragState.bottomContainer.getHeight(), 0, 150));
            animationSteps.offer(new AnimationStep(propertyAnimations, getStep(finishCallbacks, 1)));
        }

        return animationSteps;
    }

    /**
     * Reverses buildCollapseBottomBlock using the height saved in the bottom container's tag. The
     * child fades out, then the top shrinks by the saved height as the bottom grows from 0 back to
     * it, and finally the child fades in. With top 700 and saved 200, the end state is top 500 and
     * bottom 200.
     */
    private Queue<AnimationStep> buildExpandBottomBlock(final DragState dragState, final List<PropertyAnimator.FinishCallback> finishCallbacks) {
        final Queue<AnimationStep> animationSteps = new LinkedList<>();

        {
            List<PropertyAnimator> propertyAnimations;
            propertyAnimations = new ArrayList<>();
            // The fade-out starts from 1 whatever the child's current alpha is, so a child left at
            // 0 by the collapse jumps to full opacity before fading.
            propertyAnimations.add(ViewAnimUtils.createPropertyAnimator(dragState.bottomContainer.getChildAt(0), ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            animationSteps.offer(new AnimationStep(propertyAnimations, getStep(finishCallbacks, 0)));
        }

        {
            List<PropertyAnimator> propertyAnimations;
            propertyAnimations = new ArrayList<>();
            // Falls back to 0 when no tag was stored or when it does not parse. In that case the
            // top keeps its height and the bottom animates from 0 to 0.
            final int savedHeight = getSavedHeight(dragState.bottomContainer);
            propertyAnimations.add(ViewAnimUtils.createPropertyAnimator(dragState.topContainer, ViewAnimUtils.AnimatedProperty.HEIGHT, dragState.topContainer.getHeight(), dragState.topContainer.getHeight()
                    - savedHeight, 150));
            propertyAnimations.add(ViewAnimUtils.createPropertyAnimator(dragState.bottomContainer, ViewAnimUtils.AnimatedProperty.HEIGHT, 0, savedHeight, 150));
            animationSteps.offer(new AnimationStep(propertyAnimations, getStep(finishCallbacks, 1)));
        }

        {
            List<PropertyAnimator> propertyAnimations;
            propertyAnimations = new ArrayList<>();
            propertyAnimations.add(ViewAnimUtils.createPropertyAnimator(dragState.bottomContainer.getChildAt(0), ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 150));
            animationSteps.offer(new AnimationStep(propertyAnimations, getStep(finishCallbacks, 2)));
        }

        return animationSteps;
    }

    /**
     * Plays exactly the same sequence as ACCELERATE_EXPAND, including its timings and callback
     * indices.
     */
    private Queue<AnimationStep> buildCancelExpand(final DragState dragState, final List<PropertyAnimator.FinishCallback> finishCallbacks) {
        return buildAccelerateExpand(dragState, finishCallbacks);
    }

    /**
     * Target height for buildStatus. When withoutDriverPhoto is set, the driver photo size and two
     * small margins are taken off the item height. Each dimension is truncated to int on its own,
     * so item 300 with photo 56.0 and margin 8.0 gives 300 - 56 - 8 - 8 = 228.
     */
    private int getAnimationHeight(final DragState dragState) {
        if (dragState.withoutDriverPhoto) {
            final Resources resources = TaxophoneApplication.getApplication().getResources();
            return dragState.orderContentView.getItemHeightForAnimation() - (int) resources.getDimension(R.dimen.driver_photo_size) - (int) resources.getDimension(R
                    .dimen.small_margin) - (int) resources.getDimension(R.dimen.small_margin);
        }
        return dragState.orderContentView.getItemHeightForAnimation();
    }

    /**
     * Hands the space to the bottom block. Both children fade out, then the top container
     * collapses to 0 while the bottom grows to headerHeight. The children are left faded out.
     */
    private Queue<AnimationStep> buildChatExpand(final DragState dragState, final List<PropertyAnimator.FinishCallback> finishCallbacks) {
        final Queue<AnimationStep> animationSteps = new LinkedList<>();

        {
            List<PropertyAnimator> propertyAnimations;
            propertyAnimations = new ArrayList<>();
            propertyAnimations.add(ViewAnimUtils.createPropertyAnimator(dragState.topContainer.getChildAt(0), ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            propertyAnimations.add(ViewAnimUtils.createPropertyAnimator(dragState.bottomContainer.getChildAt(0), ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            animationSteps.offer(new AnimationStep(propertyAnimations, getStep(finishCallbacks, 0)));
        }

        {
            List<PropertyAnimator> propertyAnimations;
            propertyAnimations = new ArrayList<>();
            propertyAnimations.add(ViewAnimUtils.createPropertyAnimator(dragState.topContainer, ViewAnimUtils.AnimatedProperty.HEIGHT, dragState.topContainer.getMeasuredHeight(), 0, 150));
            propertyAnimations.add(ViewAnimUtils.createPropertyAnimator(dragState.bottomContainer, ViewAnimUtils.AnimatedProperty.HEIGHT, dragState.bottomContainer.getHeight(),
                    headerHeight, 150));
            animationSteps.offer(new AnimationStep(propertyAnimations, getStep(finishCallbacks, 1)));
        }

        return animationSteps;
    }

    /**
     * Dispatches on the animation kind. The varargs callbacks become a read-only list that each
     * builder indexes by step position. A null animation throws NullPointerException at the
     * switch, and the default branch returns an empty queue for any constant that no case handles.
     */
    public Queue<AnimationStep> createAnimations(final DragState dragState, final Animation animation, final PropertyAnimator.FinishCallback... finishCallbacks) {
        final Queue<AnimationStep> animationSteps;
        // Arrays.asList gives a fixed-size view over the varargs array, and the unmodifiable
        // wrapper also blocks element replacement, so no builder can alter the callbacks another
        // step relies on.
        final List<PropertyAnimator.FinishCallback> finishCallbacksList = Collections.unmodifiableList(Arrays.asList(finishCallbacks));

        switch (animation) {
            case EXPAND:
                animationSteps = buildExpand(dragState, finishCallbacksList);
                break;
            case COLLAPSE:
                animationSteps = buildCollapse(dragState, finishCallbacksList);
                break;
            case SELECT:
                animationSteps = buildSelect(dragState, finishCallbacksList);
                break;
            case STATUS:
                animationSteps = buildStatus(dragState, finishCallbacksList);
                break;
            case ACCELERATE_EXPAND:
                animationSteps = buildAccelerateExpand(dragState, finishCallbacksList);
                break;
            case ACCELERATE_SEMI_EXPAND:
                animationSteps = buildAccelerateSemiExpand(dragState, finishCallbacksList);
                break;
            case CANCEL_EXPAND:
                animationSteps = buildCancelExpand(dragState, finishCallbacksList);
                break;
            case ACCELERATE_COLLAPSE:
                animationSteps = buildAccelerateCollapse(dragState, finishCallbacksList);
                break;
            case CHAT_EXPAND:
                animationSteps = buildChatExpand(dragState, finishCallbacksList);
                break;
            case EXPAND_BOTTOM_BLOCK:
                animationSteps = buildExpandBottomBlock(dragState, finishCallbacksList);
                break;
            case COLLAPSE_BOTTOM_BLOCK:
                animationSteps = buildCollapseBottomBlock(dragState, finishCallbacksList);
                break;
            default:
                animationSteps = new LinkedList<>();
        }

        return animationSteps;
    }

    /**
     * A single 400 ms step on the toggle view. Showing a view below alpha 1 always restarts the
     * fade from 0, so a view at 0.5 first snaps to 0. Hiding a view above alpha 0 restarts from 1.
     * When the view is already at the target alpha, the list's only entry is null instead of an
     * animator.
     */
    public Queue<AnimationStep> buildAlphaFade(final DragState dragState, final boolean show, final PropertyAnimator.FinishCallback finishCallback) {
        final Queue<AnimationStep> animationSteps = new LinkedList<>();
        List<PropertyAnimator> propertyAnimations;
        propertyAnimations = new ArrayList<>();
        propertyAnimations.add((show && dragState.toggleView.getAlpha() < 1 ?
                ViewAnimUtils.createPropertyAnimator(dragState.toggleView, ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 400) :
                (!show && dragState.toggleView.getAlpha() > 0 ?
                        ViewAnimUtils.createPropertyAnimator(dragState.toggleView, ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 400) : null))
        );
        animationSteps.offer(new AnimationStep(propertyAnimations, finishCallback));
        return animationSteps;
    }

    /**
     * An optional fade step, then the top container shrinks to the info text height. Callback
     * indices stay fixed at 0 and 1, so when fadingView is null the only step uses the callback at
     * index 1 and the one at index 0 is never handed out.
     */
    public Queue<AnimationStep> buildCollapse(final DragState dragState, final List<PropertyAnimator.FinishCallback> finishCallbacks) {
        final Queue<AnimationStep> animationSteps = new LinkedList<>();

        if (dragState.fadingView != null) {
            List<PropertyAnimator> propertyAnimations;
            propertyAnimations = new ArrayList<>();
            propertyAnimations.add(ViewAnimUtils.createPropertyAnimator(dragState.fadingView, ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            animationSteps.offer(new AnimationStep(propertyAnimations, getStep(finishCallbacks, 0)));
        }

        {
            List<PropertyAnimator> propertyAnimations;
            propertyAnimations = new ArrayList<>();
            propertyAnimations.add(ViewAnimUtils.createPropertyAnimator(dragState.topContainer, ViewAnimUtils.AnimatedProperty.HEIGHT, dragState.topContainer.getMeasuredHeight(),
                    dragState.orderContentView.getInfoTextHeight(), 150));
            animationSteps.offer(new AnimationStep(propertyAnimations, getStep(finishCallbacks, 1)));
        }

        return animationSteps;
    }

    /**
     * Fades the optional fading view, then resizes the top container so that, together with the
     * bottom container's measured height, it fills headerHeight minus baseOffset. For example,
     * 1000 - 100 - 250 = 650. As in buildCollapse, the resize step always takes callback index 1.
     */
    public Queue<AnimationStep> buildExpand(final DragState dragState, final List<PropertyAnimator.FinishCallback> finishCallbacks) {
        final Queue<AnimationStep> animationSteps = new LinkedList<>();

        if (dragState.fadingView != null) {
            List<PropertyAnimator> propertyAnimations;
            propertyAnimations = new ArrayList<>();
            propertyAnimations.add(ViewAnimUtils.createPropertyAnimator(dragState.fadingView, ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            animationSteps.offer(new AnimationStep(propertyAnimations, getStep(finishCallbacks, 0)));
        }

        {
            List<PropertyAnimator> propertyAnimations;
            propertyAnimations = new ArrayList<>();
            propertyAnimations.add(ViewAnimUtils.createPropertyAnimator(dragState.topContainer, ViewAnimUtils.AnimatedProperty.HEIGHT, dragState.topContainer.getMeasuredHeight(),
                    headerHeight - baseOffset - dragState.bottomContainer.getMeasuredHeight(), 150));
            animationSteps.offer(new AnimationStep(propertyAnimations, getStep(finishCallbacks, 1)));
        }

        return animationSteps;
    }

    /**
     * Reads back the height stored by buildCollapseBottomBlock by parsing the tag's string form,
     * so an Integer 200 gives "200" and then 200. A null tag returns 0. A tag that does not parse
     * is logged through AppLogger and also returns 0.
     */
    public int getSavedHeight(final View v) {
        final Object tag = v.getTag();
        if (tag != null) {
            try {
                return Integer.parseInt(tag.toString());
            } catch (final NumberFormatException e) {
                AppLogger.getInstance().logCaughtError(e);
            }
        }
        return 0;
    }

    /**
     * First the order's text info view fades out. Then, in the same step, that view's height goes
     * to 0 while the top container moves to either the selection height or the info text height,
     * depending on useSelectionHeight.
     */
    public Queue<AnimationStep> buildSelect(final DragState dragState, final List<PropertyAnimator.FinishCallback> finishCallbacks) {
        final Queue<AnimationStep> animationSteps = new LinkedList<>();

        {
            List<PropertyAnimator> propertyAnimations;
            propertyAnimations = new ArrayList<>();
            propertyAnimations.add(ViewAnimUtils.createPropertyAnimator(dragState.orderContentView.getTextInfoView(), ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            animationSteps.offer(new AnimationStep(propertyAnimations, getStep(finishCallbacks, 0)));
        }

        {
            List<PropertyAnimator> propertyAnimations;
            propertyAnimations = new ArrayList<>();
            propertyAnimations.add(
                    ViewAnimUtils.createPropertyAnimator(dragState.orderContentView.getTextInfoView(), ViewAnimUtils.AnimatedProperty.HEIGHT, dragState.orderContentView.getTextInfoView().getHeight(), 0, 150));
            final OrderContentView orderContentView = dragState.orderContentView;
            propertyAnimations.add(ViewAnimUtils.createPropertyAnimator(dragState.topContainer, ViewAnimUtils.AnimatedProperty.HEIGHT, dragState.topContainer.getMeasuredHeight(),
                    dragState.useSelectionHeight ? orderContentView.getItemHeightForSelection() : orderContentView.getInfoTextHeight(), 150));
            animationSteps.offer(new AnimationStep(propertyAnimations, getStep(finishCallbacks, 1)));
        }

        return animationSteps;
    }

    /**
     * Unlike buildExpand and buildCollapse, the fading view step is added without checking
     * fadingView. The top container then moves from its laid-out height to the value from
     * getAnimationHeight, which is smaller when there is no driver photo.
     */
    public Queue<AnimationStep> buildStatus(final DragState dragState, final List<PropertyAnimator.FinishCallback> finishCallbacks) {
        final Queue<AnimationStep> animationSteps = new LinkedList<>();

        {
            List<PropertyAnimator> propertyAnimations;
            propertyAnimations = new ArrayList<>();
            propertyAnimations.add(ViewAnimUtils.createPropertyAnimator(dragState.fadingView, ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            animationSteps.offer(new AnimationStep(propertyAnimations, getStep(finishCallbacks, 0)));
        }

        {
            List<PropertyAnimator> propertyAnimations;
            propertyAnimations = new ArrayList<>();
            final ViewGroup topContainer = dragState.topContainer;
            propertyAnimations.add(ViewAnimUtils.createPropertyAnimator(topContainer, ViewAnimUtils.AnimatedProperty.HEIGHT, topContainer.getHeight(), getAnimationHeight
                    (dragState), 150));
            animationSteps.offer(new AnimationStep(propertyAnimations, getStep(finishCallbacks, 1)));
        }

        return animationSteps;
    }

}
