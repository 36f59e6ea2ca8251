/*
 * Turns vertical touch drags into live resizing of a panel and alpha changes on its shadow and
 * extra view, then settles the panel with short height animations and reports onShow or onHide to
 * a SpecialTransportListener. In onTouch, ACTION_DOWN stores the finger's raw Y in startY and the
 * top-edge limit in fullHeight. Each ACTION_MOVE then resizes the panel by the travel since the
 * previous event, unless a completion check fires. ACTION_UP or ACTION_CANCEL picks finishAction
 * from the panel's top, animates toward the matching height and clears the gesture fields
 * inherited from BaseDragAnimator. The public animate, collapse and show methods set fixed panel
 * states outside a gesture.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportListener;

public class ContentDragAnimator extends BaseDragAnimator {
    /**
     * Only getState and setState touch this value; the drag and animation code never reads or
     * changes it.
     */
    private PanelState state = PanelState.NONE;
    /**
     * Fetched when the animator is built and used only to read the corner-radius dimension.
     */
    private final Resources res = TaxophoneApplication.getApplication().getResources();

    /**
     * Called on every MOVE event for which isMoveDownComplete holds, so onHide can reach the
     * listener several times in one gesture; notifyPanelExpanded repeats onShow the same way.
     */
    private void notifyPanelCollapsed(SpecialTransportListener callback) {
        if (callback != null) callback.onHide();
    }

    /**
     * onUpdate fires only on the first move of a gesture; notified is cleared on ACTION_UP or
     * ACTION_CANCEL.
     */
    private void notifyPanelOpening(SpecialTransportListener listener) {
        if (!notified) {
            notified = true;
            if (listener != null) listener.onUpdate();
        }
    }

    private void notifyPanelExpanded(SpecialTransportListener listener) {
        if (listener != null) listener.onShow();
    }

    /**
     * updateHeight consumes the travel since startY, so startY is reset only after it; each MOVE
     * then adds just its own travel, not the whole gesture's.
     */
    private void updateDragPosition(DragState state) {
        updateHeight(state);
        updateAlpha(state);
        startY = (int) state.motionEvent.getRawY();
    }

    /**
     * The shadow is clamp(headerHeight / top, 0, 1): for headerHeight 100 and top 400 it is 0.25
     * and direction 0.75, and once top falls to 100 or less it is 1. A top of 0 gives float
     * Infinity rather than an exception when headerHeight is positive, and the clamp makes it 1.
     * getTop reflects the last finished layout, not the height just requested.
     */
    private void updateAlpha(DragState state) {
        float calc = (float) headerHeight / state.panelView.getTop();
        float shadow = Math.min(Math.max(calc, 0.0F), 1.0F);
        float direction = 1.0F - shadow;

        // With a known direction the factor is the inverted shadow; otherwise the raw, unclamped
        // ratio goes to applyDirectionalScale.
        float factor = (moveDirection == MoveDirection.MOVE_UP || moveDirection == MoveDirection.MOVE_DOWN)
                ? direction
                : calc;

        factor = applyDirectionalScale(factor);

        state.shadowView.setAlpha(shadow);
        if (state.shadowView.getVisibility() != View.VISIBLE) {
            state.shadowView.setVisibility(View.VISIBLE);
        }
        if (state.extraView != null) {
            if (state.extraView.getVisibility() != View.VISIBLE) {
                state.extraView.setVisibility(View.VISIBLE);
            }

            state.extraView.setAlpha(factor);

            if (state.extraView != null) {
                float calc2;
                // Moving up, the extra view reaches at most 0.45 of the inverted shadow (shadow
                // 0.25 gives 0.3375); moving down it follows shadow / 0.85 capped at 1, so shadow
                // 0.25 gives about 0.29 and any shadow from 0.85 up gives 1.
                if (moveDirection == MoveDirection.MOVE_UP) {
                    calc2 = Math.max(direction * 0.45F, 0.0F);
                } else {
                    if (moveDirection != MoveDirection.MOVE_DOWN) return;

                    calc2 = Math.max(shadow / 0.85F, 0.0F);
                }

                float shadow2 = Math.min(calc2, 1.0F);
                state.extraView.setAlpha(shadow2);
            }
        }
    }


    /**
     * New height is the larger of measured and laid-out height plus the finger's upward travel
     * since startY, floored at 0: height 500, startY 800 and raw Y 780 give 520, while raw Y 830
     * gives 470.
     */
    private void updateHeight(DragState state) {
        int topMatch = Math.max(Math.max(state.panelView.getMeasuredHeight(), state.panelView.getHeight()) + (startY - (int) state.motionEvent.getRawY()), 0);
        ViewGroup.LayoutParams lp = state.panelView.getLayoutParams();
        lp.height = topMatch;
        state.panelView.setLayoutParams(lp);
        state.panelView.requestLayout();
    }


    /**
     * The completion checks win over resizing: while either holds, the height is left alone and
     * startY is not reset, so the delta keeps growing from the last applied position.
     */
    private void handleDrag(DragState state, SpecialTransportListener listener) {
        // -1 means no gesture is in progress; it is set on ACTION_UP or ACTION_CANCEL.
        if (startY == -1) return;

        if (isMoveUpComplete(state)) {
            notifyPanelExpanded(listener);
        } else if (isMoveDownComplete(state)) {
            notifyPanelCollapsed(listener);
        } else {
            updateDragPosition(state);
        }
    }


    /**
     * If the chosen limit was not reached, the panel animates for 100 ms toward the open or closed
     * height and the listener hears onShow or onHide when that ends, or at once if the panel is
     * already past that height. If the limit was reached, only the notification is sent; with
     * UNKNOWN nothing happens.
     */
    private void finishDrag(DragState state, SpecialTransportListener listener) {
        int radius = (int) res.getDimension(R.dimen.main_screen_default_corner_radius);

        if (finishAction == FinishAction.MOVE_UP && !isMoveUpComplete(state)) {
            // For fullHeight 1200, headerHeight 100 and radius 16 the open height is 1116, or 1100
            // without withCornerOffset.
            int target = fullHeight - headerHeight + (state.withCornerOffset ? radius : 0);
            int start = state.panelView.getHeight();

            if (start < target) {
                PropertyAnimator pa = new PropertyAnimator(
                        state.panelView, ViewAnimUtils.AnimatedProperty.HEIGHT, start, target, 100
                );
                pa.setFinishCallback(() -> {
                    if (listener != null) listener.onShow();
                });
                pa.animateForward();
                state.shadowView.animate().alpha(1).setDuration(100).start();
                return;
            }

            if (listener != null) listener.onShow();
            return;
        }

        if (finishAction == FinishAction.MOVE_DOWN && !isMoveDownComplete(state)) {
            int targetHeight = state.expanded
                    ? state.orderContentView.getItemHeightForState()
                    : state.orderContentView.getInfoTextHeight();
            int startHeight = state.panelView.getHeight();

            if (startHeight > targetHeight) {
                PropertyAnimator pa = new PropertyAnimator(
                        state.panelView, ViewAnimUtils.AnimatedProperty.HEIGHT, startHeight, targetHeight, 100
                );
                pa.setFinishCallback(() -> {
                    if (listener != null) listener.onHide();
                });
                pa.animateForward();
                state.shadowView.animate().alpha(0).setDuration(100).start();
                return;
            }

            if (listener != null) listener.onHide();
            return;
        }

        if (finishAction == FinishAction.MOVE_UP) {
            if (listener != null) listener.onShow();
        } else if (finishAction == FinishAction.MOVE_DOWN) {
            if (listener != null) listener.onHide();
        }
    }

    /**
     * Returns the top coordinate at which a downward drag counts as complete: parent height minus
     * the content height minus the larger of footer height and minHeight, so parent 1800, info
     * text 300, footer 200 and minHeight 250 give 1250. Only detailed panels choose the content
     * height by mode and expanded state and let the footer's tag raise its height.
     */
    private int computeTargetOffset(DragState state) {
        int base;
        int footerHeight;
        if (state.detailed) {
            if (state.mode != null && state.mode.equals("new")) {
                base = state.parentView.getMeasuredHeight() - state.orderContentView.getInfoTextHeight();
            } else {
                int h = state.expanded ? state.orderContentView.getItemHeightForState()
                        : state.orderContentView.getItemHeightForSelection();
                base = state.parentView.getMeasuredHeight() - h;
            }
            footerHeight = measureContentHeight(state.footerView);
        } else {
            base = state.parentView.getMeasuredHeight() - state.orderContentView.getInfoTextHeight();
            footerHeight = state.footerView.getMeasuredHeight();
        }
        return base - Math.max(footerHeight, state.minHeight);
    }

    /**
     * A footer measured at 180 with tag "240" counts as 240; a null footer counts as 0.
     */
    private int measureContentHeight(View footerView) {
        return footerView != null ? Math.max(footerView.getMeasuredHeight(), parseTagHeight(footerView)) : 0;
    }

    private boolean hasRequiredViews(DragState state) {
        return state != null && state.parentView != null && state.panelView != null && state.shadowView != null
                && state.orderContentView != null && state.footerView != null;
    }

    private boolean hasAllViews(DragState state) {
        return state != null
                && state.motionEvent != null
                && state.parentView != null
                && state.panelView != null
                && state.shadowView != null
                && state.orderContentView != null
                && state.footerView != null;
    }

    /**
     * Three 200 ms animators start together: the overlay fades from 0 to 1 and grows from 0 to the
     * corner radius while the panel shrinks by that radius; the callback follows the panel
     * animator.
     */
    public void animateCollapsePanel(final DragState state, PropertyAnimator.FinishCallback finishCallback) {
        int radius = (int) res.getDimension(R.dimen.main_screen_default_corner_radius);

        state.overlayView.setAlpha(0);
        state.overlayView.setVisibility(View.VISIBLE);

        PropertyAnimator overlayAlpha = ViewAnimUtils.createPropertyAnimator(
                state.overlayView, ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 200
        );
        PropertyAnimator topOverlayHeight = ViewAnimUtils.createPropertyAnimator(
                state.overlayView, ViewAnimUtils.AnimatedProperty.HEIGHT, 0, radius, 200
        );
        // With dockedTop the start and end heights match, so the panel animator changes nothing
        // but still delivers the callback after 200 ms.
        int endHeight = state.dockedTop
                ? state.panelView.getHeight()
                : state.panelView.getHeight() - radius;
        PropertyAnimator panelHeight = ViewAnimUtils.createPropertyAnimator(
                state.panelView, ViewAnimUtils.AnimatedProperty.HEIGHT,
                state.panelView.getHeight(), endHeight, 200
        );

        if (finishCallback != null) panelHeight.setFinishCallback(finishCallback);

        overlayAlpha.animateForward();
        topOverlayHeight.animateForward();
        panelHeight.animateForward();
    }


    /**
     * Panel and footer bottom margins move from 0 to minus the screen height with acceleration
     * while the shadow, first forced opaque and visible, fades out; all last 200 ms and the
     * callback waits on the shadow, whose alpha returns to 1 once it is gone.
     */
    public void animateSlideOut(final DragState s, PropertyAnimator.FinishCallback callback) {
        PropertyAnimator anim = ViewAnimUtils.createPropertyAnimator(
                s.panelView, ViewAnimUtils.AnimatedProperty.MARGIN_BOTTOM,
                0, -ScreenUtils.getScreenHeight(), 200
        );
        anim.setInterpolator(new AccelerateInterpolator());

        PropertyAnimator anim2 = ViewAnimUtils.createPropertyAnimator(
                s.footerView, ViewAnimUtils.AnimatedProperty.MARGIN_BOTTOM,
                0, -ScreenUtils.getScreenHeight(), 200
        );
        anim2.setInterpolator(new AccelerateInterpolator());

        if (s.shadowView.getAlpha() != 1) s.shadowView.setAlpha(1);
        if (s.shadowView.getVisibility() != View.VISIBLE) s.shadowView.setVisibility(View.VISIBLE);

        PropertyAnimator anim3 = ViewAnimUtils.createPropertyAnimator(
                s.shadowView, ViewAnimUtils.AnimatedProperty.ALPHA, 1, 0, 200
        );

        anim3.setFinishCallback(() -> {
            s.shadowView.setVisibility(View.GONE);
            s.shadowView.setAlpha(1);
            if (callback != null) callback.onFinished();
        });
        anim3.setInterpolator(new AccelerateInterpolator());

        anim.animateForward();
        anim2.animateForward();
        anim3.animateForward();
    }


    public void animateSlideIn(final DragState s, PropertyAnimator.FinishCallback callback) {
        PropertyAnimator anim = ViewAnimUtils.createPropertyAnimator(
                s.panelView, ViewAnimUtils.AnimatedProperty.MARGIN_BOTTOM,
                -ScreenUtils.getScreenHeight(), 0, 200
        );
        anim.setInterpolator(new AccelerateInterpolator());

        PropertyAnimator anim2 = ViewAnimUtils.createPropertyAnimator(
                s.footerView, ViewAnimUtils.AnimatedProperty.MARGIN_BOTTOM,
                -ScreenUtils.getScreenHeight(), 0, 200
        );
        anim2.setInterpolator(new AccelerateInterpolator());

        if (s.shadowView.getAlpha() != 0) s.shadowView.setAlpha(0);
        if (s.shadowView.getVisibility() != View.VISIBLE) s.shadowView.setVisibility(View.VISIBLE);
        PropertyAnimator anim3 = ViewAnimUtils.createPropertyAnimator(
                s.shadowView, ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 200
        );
        anim3.setInterpolator(new AccelerateInterpolator());
        if (callback != null) anim3.setFinishCallback(callback);

        anim.animateForward();
        anim2.animateForward();
        anim3.animateForward();
    }

    /**
     * Sets the height instantly: the info-text height only when neither compact nor expanded,
     * otherwise the item height; the shadow is hidden and the callback runs before returning, or
     * not at all when a required view is missing.
     */
    public void collapseAdaptive(DragState state, PropertyAnimator.FinishCallback callback) {
        if (!hasRequiredViews(state)) return;

        int collapsedHeight = !state.compact && !state.expanded
                ? state.orderContentView.getInfoTextHeight()
                : state.orderContentView.getItemHeight();
        ViewAnimUtils.setFixedHeight(state.panelView, collapsedHeight);
        state.shadowView.setVisibility(View.GONE);

        if (callback != null) {
            callback.onFinished();
        }
    }


    public void collapseToInfo(DragState state, PropertyAnimator.FinishCallback callback) {
        if (!hasRequiredViews(state)) return;

        int infoHeight = state.orderContentView.getInfoTextHeight();
        ViewAnimUtils.setFixedHeight(state.panelView, infoHeight);
        state.shadowView.setVisibility(View.GONE);

        if (callback != null) callback.onFinished();
    }

    /**
     * With available = fullHeight - headerHeight, a downward drag springs back up only if top is
     * under 35% of it, and an upward drag falls back only if top is over 85%. For fullHeight 1200
     * and headerHeight 100, a down drag released at top 300 (under 385) opens and an up drag
     * released at top 1000 (over 935) closes.
     */
    protected void computeFinishAction(View view) {
        int top = view.getTop();
        int available = fullHeight - headerHeight;

        if (moveDirection == MoveDirection.MOVE_DOWN) {
            if (top < available * 0.35) {
                finishAction = FinishAction.MOVE_UP;
            } else {
                finishAction = FinishAction.MOVE_DOWN;
            }
        } else if (moveDirection == MoveDirection.MOVE_UP) {
            if (top > available * 0.85) {
                finishAction = FinishAction.MOVE_DOWN;
            } else {
                finishAction = FinishAction.MOVE_UP;
            }
        } else {
            // Направление движения неизвестно
            finishAction = FinishAction.UNKNOWN;
        }
    }


    /**
     * Only DOWN, MOVE, UP and CANCEL are handled; events lacking any view are dropped.
     */
    public void onTouch(DragState ds, SpecialTransportListener listener) {
        if (!hasAllViews(ds)) return;

        switch (ds.motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                fullHeight = computeTargetOffset(ds);
                startY = (int) ds.motionEvent.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                notifyPanelOpening(listener);
                updateMoveDirection(ds.motionEvent);
                handleDrag(ds, listener);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // finishDrag reads startY and moveDirection through its completion checks, so the
                // resets below must follow it.
                computeFinishAction(ds.panelView);
                finishDrag(ds, listener);
                startY = -1;
                notified = false;
                moveDirection = MoveDirection.NONE;
                break;
        }
    }


    /**
     * Instantly sets the panel to parent height minus headerHeight and the footer's measured
     * height (1800 - 100 - 200 = 1500) and shows an opaque shadow; the callback runs before
     * returning.
     */
    public void showFull(final DragState s, PropertyAnimator.FinishCallback callback) {
        if (!hasRequiredViews(s)) return;

        int footerHeight = s.footerView.getMeasuredHeight();
        int targetHeight = s.parentView.getMeasuredHeight() - headerHeight - footerHeight;
        ViewAnimUtils.setFixedHeight(s.panelView, targetHeight);
        s.shadowView.setVisibility(View.VISIBLE);
        s.shadowView.setAlpha(1);

        if (callback != null) callback.onFinished();
    }


    /**
     * A missing tag gives 0; a tag whose text is not an integer is logged and gives 0.
     */
    public int parseTagHeight(View v) {
        Object tag = v.getTag();
        if (tag != null) {
            try {
                return Integer.parseInt(tag.toString());
            } catch (NumberFormatException e) {
                AppLogger.getInstance().logCaughtError(e);
            }
        }
        return 0;
    }

    public PanelState getState() {
        return state;
    }

    /**
     * delta is the upward travel since startY, so the projected top is top - delta: top 1180,
     * startY 500 and raw Y 530 give 1210, which meets fullHeight 1200 while moving down;
     * isMoveUpComplete projects the same way against headerHeight.
     */
    public boolean isMoveDownComplete(DragState state) {
        int delta = startY - (int) state.motionEvent.getRawY();
        return moveDirection == MoveDirection.MOVE_DOWN
                && (fullHeight <= state.panelView.getTop() - delta);
    }

    public boolean isMoveUpComplete(DragState state) {
        int delta = startY - (int) state.motionEvent.getRawY();
        return moveDirection == MoveDirection.MOVE_UP
                && (headerHeight >= state.panelView.getTop() - delta);
    }

    /**
     * Counterpart of animateCollapsePanel: over 200 ms the overlay fades from 0 to 1 and shrinks
     * from the corner radius to 0 while the panel grows by that radius; the overlay's visibility
     * is left unchanged.
     */
    public void animateExpandPanel(final DragState state, PropertyAnimator.FinishCallback callback) {
        int radius = (int) res.getDimension(R.dimen.main_screen_default_corner_radius);

        PropertyAnimator overlayAlpha = ViewAnimUtils.createPropertyAnimator(
                state.overlayView, ViewAnimUtils.AnimatedProperty.ALPHA, 0, 1, 200
        );
        PropertyAnimator overlayHeight = ViewAnimUtils.createPropertyAnimator(
                state.overlayView, ViewAnimUtils.AnimatedProperty.HEIGHT, radius, 0, 200
        );
        PropertyAnimator panelHeight = ViewAnimUtils.createPropertyAnimator(
                state.panelView, ViewAnimUtils.AnimatedProperty.HEIGHT,
                state.panelView.getHeight(),
                state.panelView.getHeight() + radius,
                200
        );

        if (callback != null) panelHeight.setFinishCallback(callback);

        overlayAlpha.animateForward();
        overlayHeight.animateForward();
        panelHeight.animateForward();
    }

    public enum PanelState {
        TOP,
        BOTTOM,
        NONE
    }

    public void setState(PanelState state) {
        this.state = state;
    }

    /**
     * Over 200 ms the shadow fades in while the title is shown (titleVisible) and out while it is
     * hidden; the callback, if any, follows the fade.
     */
    public void animateTitle(final DragState s, PropertyAnimator.FinishCallback callback) {
        PropertyAnimator anim = ViewAnimUtils.createPropertyAnimator(
                s.shadowView, ViewAnimUtils.AnimatedProperty.ALPHA,
                s.titleVisible ? 0 : 1, s.titleVisible ? 1 : 0, 200
        );
        if (callback != null) anim.setFinishCallback(callback);
        anim.animateForward();
    }
}
