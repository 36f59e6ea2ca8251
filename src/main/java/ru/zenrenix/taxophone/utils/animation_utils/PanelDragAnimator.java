/*
 * Turns a vertical finger drag into a height change of a panel, then snaps the panel fully open or
 * shut when the finger lifts. onDragTouch is the entry point. A down event records the available
 * height and starting Y. Each move resizes the panel by the step since the last event and fades
 * the shadow and content. Up or cancel picks a finish action from the header's top and animates
 * there. The listener hears onUpdate on the first move, onShow at full height and onHide on
 * closing.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportListener;

public class PanelDragAnimator extends BaseDragAnimator {

    private final Resources resources;
    private final int smallMargin;
    private int cachedTitleHeight;

    public PanelDragAnimator() {
        resources = TaxophoneApplication.instance().getResources();
        smallMargin = (int) resources.getDimension(R.dimen.small_margin);
    }

    /**
     * startY moves to the current Y after each resize, so every move applies only the distance
     * since the previous event, not since touch-down.
     */
    private void updateDragLayout(DragViews dragViews) {
        updateDragViewHeight(dragViews);
        updateContentAlpha(dragViews);
        startY = (int) dragViews.touchEvent.getRawY();
    }

    private void updateContentAlpha(DragViews dragViews) {
        // The fade follows the header's distance from the top. With headerHeight 160, a header top
        // of 160 gives 1 and a top of 320 gives 0.5. A top of 0 divides to infinity and a negative
        // top gives a negative value; the clamps bring both back into [0, 1].
        float alphaFraction = (float) headerHeight / (float) dragViews.headerView.getTop();
        alphaFraction = Math.max(alphaFraction, 0.0f);
        alphaFraction = Math.min(alphaFraction, 1.0f);

        if (dragViews.shadowView != null) {
            if (dragViews.shadowView.getVisibility() != View.VISIBLE) {
                dragViews.shadowView.setVisibility(View.VISIBLE);
            }
            dragViews.shadowView.setAlpha(alphaFraction);
        }

        // Content fades only while the finger moves down. Moving up leaves its alpha where the
        // last downward move put it.
        if (contentView != null && moveDirection == MoveDirection.MOVE_DOWN) {
            contentView.setAlpha(alphaFraction);
        }
    }

    private void updateDragViewHeight(DragViews dragViews) {
        int rawY = (int) dragViews.touchEvent.getRawY();
        // A finger moving up lowers raw Y, so delta is positive and the panel grows. For example,
        // startY 800 and raw Y 760 add 40 pixels.
        int delta = startY - rawY;
        int currentHeight = Math.max(
                dragViews.dragView.getMeasuredHeight(),
                dragViews.dragView.getHeight()
        );
        currentHeight += delta;
        // The height is never set below 0.
        currentHeight = Math.max(currentHeight, 0);

        ViewGroup.LayoutParams params = dragViews.dragView.getLayoutParams();
        params.height = currentHeight;
        dragViews.dragView.setLayoutParams(params);
        dragViews.dragView.requestLayout();
    }

    private void handleDragMove(DragViews dragViews, SpecialTransportListener listener) {
        // Moves before a down event, or after up or cancel, are ignored.
        if (startY == -1) return;

        // At either limit the listener is notified instead of the panel being resized, and this
        // repeats for each further move past the limit.
        if (isExpandReached(dragViews)) {
            notifyFullyOpened(listener);
        } else if (isCollapseReached(dragViews)) {
            notifyFullyClosed(listener);
        } else {
            updateDragLayout(dragViews);
        }
    }

    /**
     * Decides the snap from the header top against maxHeight = fullHeight - headerHeight. With
     * maxHeight 1000, a downward drag snaps back up only while the top is under 350, and an upward
     * drag snaps down only while it is over 850. So the panel leans toward the direction of
     * travel. No direction, as after a tap without a move, gives UNKNOWN and no animation.
     */
    protected void determineFinishAction(View headerView) {
        int headerTopPosition = headerView.getTop();
        int maxHeight = fullHeight - headerHeight;

        if (moveDirection == MoveDirection.MOVE_DOWN) {
            if (headerTopPosition < maxHeight * 0.35) {
                finishAction = FinishAction.MOVE_UP;
            } else {
                finishAction = FinishAction.MOVE_DOWN;
            }
        } else if (moveDirection == MoveDirection.MOVE_UP) {
            if (headerTopPosition > maxHeight * 0.85) {
                finishAction = FinishAction.MOVE_DOWN;
            } else {
                finishAction = FinishAction.MOVE_UP;
            }
        } else {
            finishAction = FinishAction.UNKNOWN;
        }
    }

    private void animateToFinishPosition(DragViews dragViews, SpecialTransportListener listener) {
        // Nothing is animated when the expand or collapse limit was already reached during the
        // drag.
        if (finishAction == FinishAction.MOVE_UP && !isExpandReached(dragViews)) {
            int targetHeight = fullHeight - headerHeight;
            int currentHeight = dragViews.dragView.getHeight();
            // When the view is already at or above the target, this returns without calling
            // onShow.
            if (currentHeight >= targetHeight) return;

            PropertyAnimator animator = new PropertyAnimator(
                    dragViews.dragView,
                    ViewAnimUtils.AnimatedProperty.HEIGHT,
                    currentHeight,
                    targetHeight,
                    100
            );
            animator.setFinishCallback(() -> {
                if (listener != null) {
                    listener.onShow();
                }
            });
            animator.animateForward();
        } else if (finishAction == FinishAction.MOVE_DOWN && !isCollapseReached(dragViews)) {
            int currentHeight = dragViews.dragView.getHeight();
            // A panel no taller than the small margin is set to height 0 at once, and onHide fires
            // without an animation.
            if (currentHeight <= getSmallMargin()) {
                resetViewHeight(dragViews.dragView);
                if (listener != null) {
                    listener.onHide();
                }
            } else {
                PropertyAnimator animator = new PropertyAnimator(
                        dragViews.dragView,
                        ViewAnimUtils.AnimatedProperty.HEIGHT,
                        currentHeight,
                        0,
                        100
                );
                animator.setFinishCallback(() -> {
                    if (listener != null) {
                        listener.onHide();
                    }
                });
                animator.animateForward();
            }
        }
    }

    public void onDragTouch(DragViews dragViews, SpecialTransportListener listener) {
        if (!hasAllViews(dragViews)) return;

        // The action is compared whole, so actions not listed in the cases below are ignored.
        int action = dragViews.touchEvent.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                fullHeight = computeAvailableHeight(dragViews);
                startY = (int) dragViews.touchEvent.getRawY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The finish action must be chosen before moveDirection is reset below, because it
                // reads the direction of the last move.
                determineFinishAction(dragViews.headerView);
                animateToFinishPosition(dragViews, listener);
                // Clearing these ends the gesture. Later moves are ignored, the next drag reports
                // onUpdate again, and the direction starts fresh.
                startY = -1;
                dragStarted = false;
                moveDirection = MoveDirection.NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                notifyDragStartedOnce(listener);
                updateMoveDirection(dragViews.touchEvent);
                handleDragMove(dragViews, listener);
                break;
        }
    }

    private int computeAvailableHeight(DragViews dragViews) {
        // The header height is read once and reused until resetCachedHeight. A measured header of
        // 0 is read again on every call. Example: container 1800, header 200 and footer 100 give
        // 1500.
        if (cachedTitleHeight == 0) {
            cachedTitleHeight = dragViews.headerView.getMeasuredHeight();
        }
        return dragViews.container.getMeasuredHeight()
                - cachedTitleHeight
                - dragViews.footerView.getMeasuredHeight();
    }

    private boolean hasAllViews(DragViews dragViews) {
        return dragViews != null
                && dragViews.touchEvent != null
                && dragViews.container != null
                && dragViews.headerView != null
                && dragViews.toolbar != null
                && dragViews.dragView != null
                && dragViews.footerView != null;
    }

    public boolean isExpandReached(DragViews dragViews) {
        // Projects the header top after this step's delta. With a top of 200 and a delta of 50 the
        // projection is 150, so with headerHeight 160 the panel counts as fully expanded. Only an
        // upward move can qualify.
        int delta = startY - (int) dragViews.touchEvent.getRawY();
        return moveDirection == MoveDirection.MOVE_UP &&
                headerHeight >= dragViews.headerView.getTop() - delta;
    }

    public boolean isCollapseReached(DragViews dragViews) {
        // Projects the top the same way, but needs a downward move with the projected top at or
        // below fullHeight.
        int delta = startY - (int) dragViews.touchEvent.getRawY();
        return moveDirection == MoveDirection.MOVE_DOWN &&
                fullHeight <= dragViews.headerView.getTop() - delta;
    }

    private void notifyFullyClosed(SpecialTransportListener listener) {
        if (listener != null) {
            listener.onHide();
        }
    }

    private void notifyFullyOpened(SpecialTransportListener listener) {
        if (listener != null) {
            listener.onShow();
        }
    }

    private void notifyDragStartedOnce(SpecialTransportListener listener) {
        // Fires onUpdate only on the first move of a gesture; the flag is cleared on up or cancel.
        if (!dragStarted) {
            dragStarted = true;
            if (listener != null) {
                listener.onUpdate();
            }
        }
    }

    public int getSmallMargin() {
        return smallMargin;
    }

    public void resetCachedHeight() {
        cachedTitleHeight = 0;
    }

    public void resetViewHeight(View view) {
        if (view != null) {
            ViewAnimUtils.collapseHeight(view);
        }
    }

    /**
     * fullHeight comes from the last down event. Before any down event it is 0, so the target is
     * negative and setFixedHeight ignores it.
     */
    public void expandViewToFullHeight(View view) {
        if (view != null) {
            ViewAnimUtils.setFixedHeight(view, fullHeight - headerHeight);
        }
    }
}
