/*
 * Drives the expanding, collapsing and drag-resizing of a bottom menu panel made of five
 * containers that the constructor looks up once. Programmatic moves go through setState and then
 * startTransition, which compares the new state with the previous one and starts PropertyAnimator
 * instances on alpha, bottom margin or height. Each running animator sits in the shared animators
 * list, and a new transition or animateShowButtons starts only while that list is empty. Finger
 * drags arrive through handleTouch: ACTION_DOWN records the start point and target size,
 * ACTION_MOVE resizes the main container and cross-fades the views around it, and ACTION_UP picks
 * a snap direction from fling speed or position and animates the panel to its resting height.
 * Outcomes are reported through MainMenuListener and FinishCallback.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import java.util.concurrent.CopyOnWriteArrayList;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimator.FinishCallback;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils.AnimatedProperty;
import ru.zenrenix.taxophone.view.view.main_menu.CrewGroupDetailInfoPagerView;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuTabsView;

/**
 * Диспетчер плавных анимаций префрейма и падинга
 */
public class MainMenuDragAnimator extends BaseDragAnimator {

    /**
     * Where a drag of the panel ended up: moved back to the pre-screen height, collapsed, started
     * moving, or expanded to the top.
     */
    public interface MainMenuListener {
        void onPrePosition();

        void onCollapsed();

        void onDragStarted();

        void onExpanded();
    }

    /**
     * findViewById returns null when an id is missing from the layout, so each of these may be
     * null; canStartAnimation, handleTouch and animateShowButtons check them before use.
     */
    private final ViewGroup allMenuContainer;
    private final ViewGroup topViewContainer;
    private final ViewGroup mainViewContainer;
    private final ViewGroup crewTypesViewContainer;
    private final ViewGroup bottomViewContainer;

    /**
     * Negative screen height: used as the bottom margin of allMenuContainer, it pushes the whole
     * menu below the screen. animateToCollapsed animates towards it, and the move up from the
     * collapsed or bottom position animates back to 0.
     */
    private final int hiddenOffset;

    /**
     * Obtained or cleared on ACTION_DOWN, then recycled and set to null on ACTION_UP or
     * ACTION_CANCEL, so it only exists during a gesture.
     */
    private VelocityTracker velocityTracker;

    /**
     * Only setState changes these two; startTransition uses the pair to decide whether anything
     * changed and which animation to run.
     */
    private State currentState = State.NONE;
    private State previousState = State.NONE;
    /**
     * Vertical speed in pixels per second from the last ACTION_MOVE, positive when the finger
     * moves down; computeFinishAction reads it and ACTION_UP resets it to 0.
     */
    private float yVelocity;
    /**
     * Target heights for the main container, set from outside before startTransition;
     * animateToExpanded and animateToMainScreen animate towards them.
     */
    private int expandedHeight;
    private int mainScreenHeight;
    /**
     * Set only by setPositionState; it switches between the tag-based pre-position sizing and the
     * normal sizing in several methods.
     */
    private PanelPosition positionState = PanelPosition.NONE;
    /**
     * Animations started by this class that are still running. An empty list is the gate for new
     * transitions, and the completion handlers remove entries, which the copy-on-write list allows
     * even while cancelAnimations is iterating it.
     */
    private final CopyOnWriteArrayList<PropertyAnimator> animators = new CopyOnWriteArrayList<>();
    private final AccelerateInterpolator interpolator = new AccelerateInterpolator();

    public MainMenuDragAnimator(ViewGroup containerView) {
        allMenuContainer = containerView.findViewById(R.id.all_menu_container);
        topViewContainer = containerView.findViewById(R.id.top_view_container);
        mainViewContainer =  containerView.findViewById(R.id.main_view_container);
        crewTypesViewContainer =  containerView.findViewById(R.id.crew_types_view_container);
        bottomViewContainer = containerView.findViewById(R.id.bottom_view_container);
        hiddenOffset = -ScreenUtils.getScreenHeight();
    }

    /**
     * A transition may start only if every container was found, the state actually changed since
     * the previous setState, and no tracked animator is still running.
     */
    private boolean canStartAnimation() {
        return allMenuContainer != null &&
                topViewContainer != null &&
                mainViewContainer != null &&
                crewTypesViewContainer != null &&
                bottomViewContainer != null &&
                previousState != null &&
                currentState != null &&
                previousState != currentState &&
                animators.isEmpty();
    }

    /**
     * shift is positive when the finger moved up since startY, so mainView.getTop() - shift
     * predicts the new top. Example: startY 800, raw Y 780, top 150, headerHeight 140 gives 130,
     * which is at or above the header, so this returns true.
     */
    private boolean isMovingUpBeyond(MotionEvent event, View mainView) {
        int shift = startY - (int) event.getRawY();
        return moveDirection == MoveDirection.MOVE_UP && (headerHeight >= mainView.getTop() - shift || headerHeight >= (int) event.getRawY());
    }

    /**
     * Mirror of isMovingUpBeyond against the field fullHeight, the resting limit computed on touch
     * down; it never reports true in the pre-position, where the panel has no lower limit here.
     */
    private boolean isMovingDownBeyond(MotionEvent event, View mainView) {
        int shift = startY - (int) event.getRawY();
        return moveDirection == MoveDirection.MOVE_DOWN && positionState != PanelPosition.PRE_POSITION && (fullHeight <= mainView.getTop() - shift || fullHeight <= (int) event.getRawY());
    }

    /**
     * Shared completion pattern: drop the finished animator, and once the list is empty call the
     * callback a single time. Setting dragStarted to true keeps any later completion in the same
     * batch from calling it again.
     */
    private void onAlphaCollapseEnd(PropertyAnimator anim, FinishCallback callback) {
        animators.remove(anim);
        if (callback != null && animators.isEmpty() && !dragStarted) {
            dragStarted = true;
            callback.onFinished();
        }
    }

    /**
     * Also used as the completion of the margin move in animateToCollapsed.
     */
    private void onAlphaExpandEnd(PropertyAnimator anim, FinishCallback callback) {
        animators.remove(anim);
        if (callback != null && animators.isEmpty() && !dragStarted) {
            dragStarted = true;
            callback.onFinished();
        }
    }

    private void onAlphaHideEnd(PropertyAnimator anim, FinishCallback callback) {
        animators.remove(anim);
        if (callback != null && animators.isEmpty() && !dragStarted) {
            dragStarted = true;
            callback.onFinished();
        }
    }

    private void onMarginRestoreEnd(PropertyAnimator anim, FinishCallback callback) {
        animators.remove(anim);
        if (callback != null && animators.isEmpty() && !dragStarted) {
            dragStarted = true;
            callback.onFinished();
        }
    }

    /**
     * Calls the callback as soon as the height animation ends, whether or not the background fade
     * started with it is still in the list.
     */
    private void onHeightAnimEnd(PropertyAnimator anim, FinishCallback callback) {
        animators.remove(anim);
        if (callback != null) {
            callback.onFinished();
        }
    }

    private void onMarginCollapseEnd(PropertyAnimator anim, FinishCallback callback) {
        animators.remove(anim);
        if (callback != null && animators.isEmpty() && !dragStarted) {
            dragStarted = true;
            callback.onFinished();
        }
    }

    /**
     * Unlike the other handlers, it leaves dragStarted false after calling the callback.
     */
    private void onMainScreenEnd(PropertyAnimator anim, FinishCallback callback) {
        animators.remove(anim);
        if (callback != null && animators.isEmpty() && !dragStarted) {
            callback.onFinished();
        }
    }

    /**
     * This handler and the three after it complete the four animations of animateShowButtons.
     */
    private void onFadeOutEnd(PropertyAnimator anim, FinishCallback callback) {
        animators.remove(anim);
        if (callback != null && animators.isEmpty() && !dragStarted) {
            dragStarted = true;
            callback.onFinished();
        }
    }

    private void onFadeAlphaEnd(PropertyAnimator anim, FinishCallback callback) {
        animators.remove(anim);
        if (callback != null && animators.isEmpty() && !dragStarted) {
            dragStarted = true;
            callback.onFinished();
        }
    }

    private void onBottomHeightEnd(PropertyAnimator anim, FinishCallback callback) {
        animators.remove(anim);
        if (callback != null && animators.isEmpty() && !dragStarted) {
            dragStarted = true;
            callback.onFinished();
        }
    }

    private void onAlphaInEnd(PropertyAnimator anim, FinishCallback callback) {
        animators.remove(anim);
        if (callback != null && animators.isEmpty() && !dragStarted) {
            dragStarted = true;
            callback.onFinished();
        }
    }

    /**
     * Resting result after a downward snap: in the pre-position the panel went back to its tag
     * height, otherwise it collapsed.
     */
    private void finishPositionChange(MainMenuListener listener) {
        if (listener != null) {
            if (positionState == PanelPosition.PRE_POSITION) {
                listener.onPrePosition();
            } else {
                listener.onCollapsed();
            }
        }
    }

    private void removeAnimator(PropertyAnimator animator) {
        animators.remove(animator);
    }

    private void notifyCollapsed(MainMenuListener listener) {
        if (listener != null) {
            listener.onCollapsed();
        }
    }

    /**
     * notified is reset on ACTION_UP, so onDragStarted fires at most once per gesture, on its
     * first ACTION_MOVE.
     */
    private void notifyDragStarted(MainMenuListener listener) {
        if (!notified) {
            notified = true;
            if (listener != null) {
                listener.onDragStarted();
            }
        }
    }

    private void notifyExpanded(MainMenuListener listener) {
        if (listener != null) {
            listener.onExpanded();
        }
    }

    /**
     * Fades the content view out and slides the whole menu off the bottom of the screen over 250
     * ms. Both animators go into the list, so the callback fires after whichever finishes last.
     */
    private void animateToCollapsed(FinishCallback callback) {
        dragStarted = false;
        final PropertyAnimator animCrossfade = contentView != null
                ? new PropertyAnimator(contentView, AnimatedProperty.ALPHA, 1, 0, 250)
                : null;
        if (animCrossfade != null) {
            animCrossfade.setFinishCallback(() -> onAlphaCollapseEnd(animCrossfade, callback));
            animCrossfade.setInterpolator(interpolator);
        }
        // Alpha is forced to 1 before the fade starts so that it does not jump if the content was
        // partly faded.
        if (contentView != null) contentView.setAlpha(1.0f);
        final PropertyAnimator animMove = new PropertyAnimator(allMenuContainer, AnimatedProperty.MARGIN_BOTTOM, 0, hiddenOffset, 250);
        animMove.setInterpolator(interpolator);
        animMove.setFinishCallback(() -> onAlphaExpandEnd(animMove, callback));
        if (animCrossfade != null) {
            animators.add(animCrossfade);
            animCrossfade.animateForward();
        }
        animMove.animateForward();
        animators.add(animMove);
    }

    /**
     * From the bottom position the menu slides back in while the content fades in. Otherwise the
     * main container grows from its current height to expandedHeight.
     */
    private void animateToExpanded(FinishCallback callback) {
        dragStarted = false;
        if (positionState == PanelPosition.BOTTOM_POSITION) {
            final PropertyAnimator animCrossfade = contentView != null
                    ? new PropertyAnimator(contentView, AnimatedProperty.ALPHA, 0, 1, 250)
                    : null;
            if (animCrossfade != null) {
                animCrossfade.setFinishCallback(() -> onAlphaHideEnd(animCrossfade, callback));
                animCrossfade.setInterpolator(interpolator);
            }
            if (contentView != null) contentView.setAlpha(0.0f);
            // Перемещаем экран меню вверх
            final PropertyAnimator animMove = new PropertyAnimator(allMenuContainer, AnimatedProperty.MARGIN_BOTTOM, hiddenOffset, 0, 250);
            animMove.setInterpolator(interpolator);
            animMove.setFinishCallback(() -> onMarginRestoreEnd(animMove, callback));
            if (animCrossfade != null) {
                animators.add(animCrossfade);
                animCrossfade.animateForward();
            }
            animators.add(animMove);
            animMove.animateForward();
        } else {
            // Coming from the pre-screen uses a slower 300 ms for both the fade and the resize;
            // any other previous state uses 200 ms.
            fadeOutBackground(previousState == State.PRE_SCREEN ? 300 : 200);
            ViewGroup mainView = mainViewContainer;
            final PropertyAnimator animAnim = new PropertyAnimator(mainView, AnimatedProperty.HEIGHT, mainView.getMeasuredHeight(), expandedHeight, previousState == State.PRE_SCREEN ? 300 : 200);
            animAnim.setInterpolator(interpolator);
            animAnim.setFinishCallback(() -> onHeightAnimEnd(animAnim, callback));
            animAnim.animateForward();
            animators.add(animAnim);
        }
    }

    /**
     * After a collapse the menu slides back up from hiddenOffset. From any other state the
     * background fades and the main container is resized to mainScreenHeight.
     */
    private void animateToMainScreen(FinishCallback callback) {
        dragStarted = false;
        PropertyAnimator animMove;
        if (previousState == State.COLLAPSE) {
            animMove = new PropertyAnimator(allMenuContainer, AnimatedProperty.MARGIN_BOTTOM, hiddenOffset, 0, 250);
            animMove.setInterpolator(interpolator);
            animMove.setFinishCallback(() -> onMarginCollapseEnd(animMove, callback));
            animators.add(animMove);
            animMove.animateForward();
        } else {
            fadeOutBackground(200);
            ViewGroup mainView = mainViewContainer;
            animMove = new PropertyAnimator(mainView, AnimatedProperty.HEIGHT, mainView.getMeasuredHeight(), mainScreenHeight, 200);
            animMove.setInterpolator(interpolator);
            animMove.setFinishCallback(() -> onMainScreenEnd(animMove, callback));
            animMove.animateForward();
            animators.add(animMove);
        }
    }

    /**
     * startY is moved to the current point after each step, so the next ACTION_MOVE applies only
     * the distance moved since this one.
     */
    private void moveWithDrag(
            MotionEvent event,
            View mainView,
            View topView,
            View secondaryView,
            View tertiaryView,
            AnimationState animationState
    ) {
        resizeViewByDrag(event, mainView);
        updateDragAlphas(topView, mainView, secondaryView, tertiaryView, animationState);
        startY = (int) event.getRawY();
    }

    private void resizeViewByDrag(MotionEvent event, View view) {
        // Grows the view by the distance the finger moved up, never below 0. Example: measured
        // 500, startY 800, raw Y 760 gives a height of 540.
        int distance = Math.max(view.getMeasuredHeight() + (startY - (int) event.getRawY()), 0);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = distance;
        view.setLayoutParams(params);
        view.requestLayout();
    }

    private void handleDragMove(
            MotionEvent event,
            View mainView,
            View topView,
            View secondaryView,
            View tertiaryView,
            AnimationState animationState,
            MainMenuListener listener
    ) {
        // startY is -1 between gestures, set at the end of ACTION_UP, so moves without a preceding
        // ACTION_DOWN are ignored.
        if (startY == -1) return;

        // Past either limit the view is not resized and startY stays put, so the listener is
        // notified again on each further move beyond it.
        if (isMovingUpBeyond(event, mainView)) {
            notifyExpanded(listener);
            return;
        }

        if (isMovingDownBeyond(event, mainView)) {
            notifyCollapsed(listener);
            return;
        }

        moveWithDrag(event, mainView, topView, secondaryView, tertiaryView, animationState);
    }

    private void updateDragAlphas(
            View topView,
            View mainView,
            View secondaryView,
            View tertiaryView,
            AnimationState animationState
    ) {
        int top = mainView.getTop();
        // Alphas follow how close the panel top is to the header. Example: headerHeight 150, top
        // 600 gives ratio 0.25, percent 0.25 and inverse 0.75, so the top view is at 0.25 and the
        // secondary view at 0.75 before directional scaling.
        float ratio = (float) headerHeight / top;
        float percent = Math.min(Math.max(ratio, 0.0f), 1.0f);
        float inverse = 1.0f - percent;
        // Only when there is no move direction is the raw, unclamped ratio used.
        float alphaValue = (moveDirection == MoveDirection.MOVE_UP || moveDirection == MoveDirection.MOVE_DOWN)
                ? inverse
                : ratio;
        alphaValue = applyDirectionalScale(alphaValue);

        topView.setAlpha(percent);
        if (topView.getVisibility() != View.VISIBLE) topView.setVisibility(View.VISIBLE);
        if (secondaryView.getVisibility() != View.VISIBLE) secondaryView.setVisibility(View.VISIBLE);
        secondaryView.setAlpha(alphaValue);

        // Получате первый дочерний элемент.
        // Если это деталка экипажей - оставляем отображение номера экипажа статичным!
        View firstChild = ((ViewGroup) mainView).getChildAt(0);

        // If buttons are visible the whole tertiary view fades; otherwise only the tabs'
        // additional group fades, and only when the alert flag is set and the panel is not showing
        // the crew detail pager.
        if(animationState.areButtonsVisible){
            if (tertiaryView.getVisibility() != View.VISIBLE) tertiaryView.setVisibility(View.VISIBLE);
            tertiaryView.setAlpha(alphaValue);
        } else if (tertiaryView instanceof MainMenuTabsView && animationState.hasExistFree4okAlert && !(firstChild instanceof CrewGroupDetailInfoPagerView)){
            View additionalButton = ((MainMenuTabsView) tertiaryView).getAdditionalGroup();
            if (additionalButton.getVisibility() != View.VISIBLE) additionalButton.setVisibility(View.VISIBLE);
            additionalButton.setAlpha(alphaValue);
        }

        if(firstChild!= null) {
            // Moving up, the first child's alpha is at most 0.45 and reaches 0 at the header.
            // Moving down, it is percent / 0.85, so 0.25 becomes about 0.29 and reaches 1 once
            // percent is 0.85.
            if (moveDirection == MoveDirection.MOVE_UP) {
                float alpha = Math.max(inverse * 0.45f, 0);
                firstChild.setAlpha(Math.min(alpha, 1));
            } else if (moveDirection == MoveDirection.MOVE_DOWN) {
                float alpha = Math.max(percent / 0.85f, 0);
                firstChild.setAlpha(Math.min(alpha, 1));
            }
        }
    }

    /**
     * Runs after computeFinishAction. Within its limits, the panel snaps with a height animation
     * of half of dur while the top view fades; past a limit or on a fling beyond it, the listener
     * is only notified. With an UNKNOWN action nothing happens.
     */
    private void finishDrag(
            MotionEvent event,
            View allMenuView,
            View topView,
            View mainView,
            View crewTypesView,
            View bottomView,
            MainMenuListener listener,
            int dur
    ) {
        Context context = TaxophoneApplication.instance();
        int halfDur = dur / 2;
        // This local is the container's measured height; the field of the same name, read below as
        // this.fullHeight, is the lower limit set by computeTargetOffset.
        int fullHeight = allMenuView.getMeasuredHeight();
        int panelHeight = mainView.getMeasuredHeight();
        int crewTypesHeight = crewTypesView.getMeasuredHeight();
        int bottomHeight = bottomView.getMeasuredHeight();

        int max;

        PropertyAnimator resizer = null;
        ViewPropertyAnimator crossfade = null;

        if (finishAction == FinishAction.MOVE_UP && !isMovingUpBeyond(event, mainView)) {
            int smallHeader = (int) context.getResources().getDimension(R.dimen.header_view_height_small);
            int corners = (int) context.getResources().getDimension(R.dimen.main_screen_default_corner_radius);

            // Full expanded height. Example: container 2000, small header 120, corner radius 40,
            // crew types 200, bottom 160 gives 1480.
            max = fullHeight - smallHeader - corners - crewTypesHeight - bottomHeight;

            // The crew detail pager takes the corner space back, so the example above becomes
            // 1520.
            if (((FrameLayout) mainView).getChildAt(0) instanceof CrewGroupDetailInfoPagerView) {
                max += corners;
            }

            // The panel only grows here. If it is already at or above max, no animation runs and
            // onExpanded is not called.
            if (panelHeight < max) {
                resizer = new PropertyAnimator(mainView, AnimatedProperty.HEIGHT, panelHeight, max, halfDur);
                resizer.setFinishCallback(() -> {
                    if (listener != null)  listener.onExpanded();
                });
                crossfade = topView.animate().alpha(1.0f).setDuration(halfDur);
            }
        } else if (finishAction == FinishAction.MOVE_DOWN && !isMovingDownBeyond(event, mainView)) {
            if (positionState != PanelPosition.PRE_POSITION) {
                // Collapsed height is the room left once the lower limit and the two bottom parts
                // are taken out; in the pre-position the main container's tag height is used
                // instead.
                max = fullHeight - this.fullHeight - crewTypesHeight - bottomHeight;
            } else {
                max = parseViewTagHeight(mainView);
            }

            if (panelHeight > max) {
                resizer = new PropertyAnimator(mainView, AnimatedProperty.HEIGHT, panelHeight, max, halfDur);
                resizer.setFinishCallback(() -> finishPositionChange(listener));
                crossfade = topView.animate().alpha(0).setDuration(halfDur);
            }
        } else if (finishAction == FinishAction.MOVE_UP) {
            if (listener != null) listener.onExpanded();
        } else if (finishAction == FinishAction.MOVE_DOWN) {
            if (listener != null) listener.onCollapsed();
        }

        // resizer and crossfade are not added to animators, so cancelAnimations does not stop them
        // and canStartAnimation does not wait for them.
        if (resizer != null) resizer.animateForward();
        if (crossfade != null) crossfade.start();
    }

    /**
     * Gives the lower drag limit stored in fullHeight. Example outside the pre-position: container
     * 2000, inset 180, crew types 200, bottom 160 gives 1460. Parts not yet measured fall back to
     * the height in their alternative view's tag.
     */
    private int computeTargetOffset(
            View allMenuView,
            View mainView,
            View crewTypesView,
            View bottomView,
            View tertiaryView,
            View secondaryView
    ) {
        if (positionState != PanelPosition.PRE_POSITION) {
            return allMenuView.getMeasuredHeight() - getDefaultBottomInset() - getMeasuredHeightOrTag(crewTypesView, secondaryView) - getMeasuredHeightOrTag(bottomView, tertiaryView);
        } else {
            return parseViewTagHeight(mainView);
        }
    }

    private void fadeOutBackground(int dur) {
        // Skipped when the content view is already fully transparent; otherwise the fade always
        // starts from 1.
        if (contentView != null && contentView.getAlpha() != 0) {
            PropertyAnimator anim = new PropertyAnimator(contentView, AnimatedProperty.ALPHA, 1, 0, dur);
            anim.animateForward();
            animators.add(anim);
            anim.setFinishCallback(() -> removeAnimator(anim));
        }
    }

    /**
     * Reuses the tracker if one is left over from an unfinished gesture instead of obtaining a
     * second one.
     */
    private void resetVelocityTracker() {
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        else velocityTracker.clear();
    }

    /**
     * Call after setState. States other than these three, and any call while canStartAnimation is
     * false, start nothing and never call the callback.
     */
    public void startTransition(FinishCallback callback) {
        if (!canStartAnimation()) return;
        switch (currentState) {
            case COLLAPSE:
                animateToCollapsed(callback);
                break;
            case MAIN_SCREEN:
                animateToMainScreen(callback);
                break;
            case EXPANDED:
                animateToExpanded(callback);
                break;
            default:
                break;
        }
    }

    public void setExpandedHeight(int height) {
        this.expandedHeight = height;
    }

    public void setMainScreenHeight(int height) {
        mainScreenHeight = height;
    }

    public void setPositionState(PanelPosition state) {
        this.positionState = state;
    }

    public void cancelAnimations() {
        if (!animators.isEmpty()) {
            for (PropertyAnimator animator : animators) {
                if (animator != null) animator.cancelAnimation();
            }
            animators.clear();
        }
    }

    /**
     * Returns this so that setState(state).startTransition(callback) can be chained. Setting the
     * same state twice in a row makes previousState equal currentState, which blocks the next
     * transition. A null state becomes NONE.
     */
    public MainMenuDragAnimator setState(State state) {
        previousState = currentState;
        currentState = state == null
                ? State.NONE
                : state;
        return this;
    }

    protected void computeFinishAction(View allMenuView, View mainView) {
        // If no ACTION_MOVE happened in the gesture (notified is false), the action is UNKNOWN and
        // finishDrag does nothing. A fling of at least 4000 px/s in the move direction decides
        // directly.
        if (!notified)
            finishAction = FinishAction.UNKNOWN;
        else if (moveDirection == MoveDirection.MOVE_DOWN && yVelocity >= 4000)
            finishAction = FinishAction.MOVE_DOWN;
        else if (moveDirection == MoveDirection.MOVE_UP && yVelocity <= -4000)
            finishAction = FinishAction.MOVE_UP;
        else if (positionState != PanelPosition.PRE_POSITION) {
            int top = mainView.getTop();
            // Slow release outside the pre-position: the panel snaps by where its top ended up.
            // Example: fullHeight 1460, headerHeight 160 gives threshold 1300; moving down it
            // snaps up only above 455, and moving up it snaps down only below 1105.
            int threshold = fullHeight - headerHeight;
            if (moveDirection == MoveDirection.MOVE_DOWN)
                finishAction = top < threshold * 0.35
                        ? FinishAction.MOVE_UP
                        : FinishAction.MOVE_DOWN;
            else if (moveDirection == MoveDirection.MOVE_UP)
                finishAction = top > threshold * 0.85
                        ? FinishAction.MOVE_DOWN
                        : FinishAction.MOVE_UP;
            else finishAction = FinishAction.UNKNOWN;
        } else {
            // In the pre-position the panel snaps up if its visible height, container height minus
            // top, is more than 200 px from the tag height. Example: tag 600, container 2000, top
            // 1300 gives 700, a difference of 100, so MOVE_DOWN.
            finishAction = Math.abs(parseViewTagHeight(mainView) - (allMenuView.getHeight() - mainView.getTop())) > 200
                    ? FinishAction.MOVE_UP
                    : FinishAction.MOVE_DOWN;
        }
    }

    /**
     * Entry point for every touch event. The AnimationState must carry the event and all of its
     * views, or the event is dropped.
     */
    public void handleTouch(AnimationState animationState, MainMenuListener listener) {
        if (animationState == null) return;
        MotionEvent event = animationState.touchEvent;
        if (event == null
                || allMenuContainer == null
                || mainViewContainer == null
                || topViewContainer == null
                || crewTypesViewContainer == null
                || bottomViewContainer == null
                || animationState.secondaryView == null
                || animationState.tertiaryView == null
                || animationState.contentView == null
                || animationState.panelMode == null
        ) {
            return;
        }

        // getAction keeps pointer index bits for secondary-pointer events, so those match none of
        // these branches.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            resetVelocityTracker();
            velocityTracker.addMovement(animationState.touchEvent);
            // Computed on touch down so that isMovingDownBeyond has a lower limit during the moves
            // that follow.
            fullHeight = computeTargetOffset(
                    allMenuContainer,
                    mainViewContainer,
                    crewTypesViewContainer,
                    bottomViewContainer,
                    animationState.tertiaryView,
                    animationState.secondaryView
            );
            startY = (int) animationState.touchEvent.getRawY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (velocityTracker != null) {
                int pointerId = event.getPointerId(event.getActionIndex());
                velocityTracker.addMovement(animationState.touchEvent);
                // 1000 makes the velocity pixels per second, the unit of the 4000 thresholds in
                // computeFinishAction.
                velocityTracker.computeCurrentVelocity(1000);
                yVelocity = velocityTracker.getYVelocity(pointerId);
            }
            notifyDragStarted(listener);
            updateMoveDirection(animationState.touchEvent);
            handleDragMove(
                    animationState.touchEvent,
                    mainViewContainer,
                    topViewContainer,
                    animationState.secondaryView,
                    animationState.tertiaryView,
                    animationState,
                    listener
            );
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
            // Recomputed on release because the parts of the panel may have been laid out again
            // during the drag.
            fullHeight = computeTargetOffset(
                    allMenuContainer,
                    mainViewContainer,
                    crewTypesViewContainer,
                    bottomViewContainer,
                    animationState.tertiaryView,
                    animationState.secondaryView
            );
            computeFinishAction(allMenuContainer, mainViewContainer);
            finishDrag(
                    animationState.touchEvent,
                    allMenuContainer,
                    topViewContainer,
                    mainViewContainer,
                    crewTypesViewContainer,
                    bottomViewContainer,
                    listener,
                    200
            );
            // Resets the gesture so stray moves are ignored, onDragStarted can fire again, and the
            // next gesture starts without direction or speed.
            startY = -1;
            notified = false;
            moveDirection = MoveDirection.NONE;
            yVelocity = 0.0f;
        }
    }

    /**
     * Обработка анимации изменения дизайна шторки меню
     */
    public void animateShowButtons(MainMenuTabsView tabs, View crossView, FinishCallback callback) {
        // Skipped while any tracked animation is still running.
        if (mainViewContainer == null || bottomViewContainer == null || tabs == null || !animators.isEmpty())
            return;

        dragStarted = false;

        // Uses the measured height, or the first child's tag height if the container has not been
        // measured yet.
        int panelHeight = getMeasuredHeightOrTag(mainViewContainer, mainViewContainer.getChildAt(0));
        int additionalMenuHeight = tabs.getWithoutButtonsViewHeight();

        // All four 100 ms animations run together: the panel shrinks by the tabs' height without
        // buttons while the bottom container grows by the same amount. Example: panel 900, tabs
        // 150 gives 750 and 0 to 150. The callback fires after the last one finishes.
        final PropertyAnimator animAnim = new PropertyAnimator(mainViewContainer,
                AnimatedProperty.HEIGHT,
                panelHeight,
                panelHeight - additionalMenuHeight, 100);
        animAnim.setFinishCallback(() -> onFadeOutEnd(animAnim, callback));

        final PropertyAnimator animShowCross = crossView != null
                ? new PropertyAnimator(crossView, AnimatedProperty.ALPHA, 0, 1, 100)
                : null;

        if (animShowCross != null) {
            animShowCross.setFinishCallback(() -> onFadeAlphaEnd(animShowCross, callback));
        }

        final PropertyAnimator animBottomHeight = new PropertyAnimator(bottomViewContainer,
                AnimatedProperty.HEIGHT,
                0,
                additionalMenuHeight, 100);
        animBottomHeight.setFinishCallback(() -> onBottomHeightEnd(animBottomHeight, callback));

        final PropertyAnimator animShowButtons = new PropertyAnimator(tabs, AnimatedProperty.ALPHA, 0, 1, 100);
        animShowButtons.setFinishCallback(() -> onAlphaInEnd(animShowButtons, callback));

        animators.add(animAnim);
        animAnim.animateForward();

        animators.add(animBottomHeight);
        animBottomHeight.animateForward();

        animators.add(animShowButtons);
        animShowButtons.animateForward();

        if (animShowCross != null) {
            animators.add(animShowCross);
            animShowCross.animateForward();
        }
    }

    /**
     * Возвращает значение высоты view из тега или 0
     */
    public int parseViewTagHeight(View view) {
        // A null tag gives 0; a tag whose text is not an integer is logged and also gives 0.
        int result = 0;
        Object tag = view.getTag();
        if (tag != null) {
            try {
                result = Integer.parseInt(tag.toString());
            } catch (NumberFormatException e) {
                AppLogger loggerMaker = AppLogger.getInstance();
                loggerMaker.logCaughtError(e);
            }
        }
        return result;
    }

    /**
     * Возвращает значение высоты или для части панели, или 0
     */
    public int getMeasuredHeightOrTag(View view, View possibleAlternative) {
        // Only a measured height of 0 falls back to the alternative view's tag. A missing or
        // non-numeric tag leaves 0, and the non-numeric case is logged.
        int result = view.getMeasuredHeight();
        if (result == 0 && possibleAlternative != null) {
            Object tag = possibleAlternative.getTag();
            if (tag != null) {
                try {
                    result = Integer.parseInt(tag.toString());
                } catch (NumberFormatException e) {
                    AppLogger loggerMaker = AppLogger.getInstance();
                    loggerMaker.logCaughtError(e);
                }
            }
        }
        return result;
    }

    /**
     * The bottom inset is 120 dp in pixels when card payment is blocked and 60 dp otherwise, which
     * changes the lower limit from computeTargetOffset.
     */
    public int getDefaultBottomInset() {
        return ScreenUtils.dpToPx(OrderManager
                .getInstance()
                .isCardPaymentBlocked()
                ? 120
                : 60);
    }

    public PanelPosition getPositionState() {
        return positionState;
    }
}
