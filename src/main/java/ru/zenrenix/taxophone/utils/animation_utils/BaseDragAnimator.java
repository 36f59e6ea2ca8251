/*
 * Holds the touch-tracking state that drag animators share: the Y where the current step began,
 * the current direction, the container height, the chosen finish action and the content view to
 * fade. A startY of -1 marks that no gesture is in progress. Move events feed updateMoveDirection,
 * and applyDirectionalScale and headerHeight shape the motion.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.ScreenUtils;

public abstract class BaseDragAnimator {

    @Keep
    public enum State {
        COLLAPSE,
        PRE_SCREEN,
        MAIN_SCREEN,
        EXPANDED,
        NONE
    }

    @Keep
    protected enum FinishAction {
        MOVE_UP,
        MOVE_DOWN,
        UNKNOWN
    }

    public enum PanelPosition {
        TOP_POSITION,
        MAIN_POSITION,
        PRE_POSITION,
        BOTTOM_POSITION,
        NONE
    }

    @Keep
    protected enum MoveDirection {
        MOVE_UP,
        MOVE_DOWN,
        NONE
    }

    protected final int headerHeight;
    /**
     * -1 marks that no gesture is in progress.
     */
    protected int startY = -1;
    protected int fullHeight;
    protected FinishAction finishAction = FinishAction.UNKNOWN;
    protected MoveDirection moveDirection = MoveDirection.NONE;
    protected View contentView;

    protected boolean dragStarted;
    protected boolean notified;

    /**
     * computeHeaderHeight runs here, before any subclass fields are assigned, so an override must
     * not read them.
     */
    public BaseDragAnimator() {
        headerHeight = computeHeaderHeight();
    }

    /**
     * Screen Y grows downward, so a raw Y larger than startY is a downward move. An equal Y keeps
     * the previous direction.
     */
    protected void updateMoveDirection(MotionEvent event) {
        int currentY = (int) event.getRawY();

        if (currentY > startY) {
            moveDirection = MoveDirection.MOVE_DOWN;
        } else if (currentY < startY) {
            moveDirection = MoveDirection.MOVE_UP;
        }
    }

    public void attachContentView(ViewGroup parentOfDraggedContent) {
        if (parentOfDraggedContent != null && parentOfDraggedContent.getChildCount() > 0) {
            // Only the first child is kept. A null or empty parent leaves the earlier content view
            // in place.
            contentView = parentOfDraggedContent.getChildAt(0);
        }
    }

    // Moving up slows the ratio down, moving down speeds it up; the result is clamped to [0, 1].
    protected float applyDirectionalScale(float ratio) {
        float scaleCoefficient;

        if (moveDirection == MoveDirection.MOVE_UP) {
            scaleCoefficient = 0.45f;
        } else if (moveDirection == MoveDirection.MOVE_DOWN) {
            scaleCoefficient = 0.85f;
        } else {
            return ratio;
        }

        // Moving up, 0.8 becomes 0.36. Moving down, 0.5 becomes about 0.59, and 0.9 would be 1.06,
        // which is clamped to 1. With no direction the ratio returns unclamped.
        ratio = moveDirection == MoveDirection.MOVE_UP ? ratio * scaleCoefficient : ratio / scaleCoefficient;
        ratio = Math.max(ratio, 0f);
        ratio = Math.min(ratio, 1f);

        return ratio;
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * Adds the status bar height to the small header dimension, in pixels, and is read once in the
     * constructor.
     */
    protected int computeHeaderHeight() {
        return ScreenUtils.getStatusBarHeight() +
                (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.header_view_height_small);
    }
}
