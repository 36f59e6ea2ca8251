package ru.zenrenix.taxophone.view.view.base;

import android.view.MotionEvent;

/**
 * One-finger map gestures, handled next to the two-finger PinchGestureDetector: a double tap, and
 * one-finger zoom (double tap, keep the finger down and slide it: down zooms in, up zooms out).
 * The map view feeds it single-pointer events only and resets it when a second finger comes down.
 */
public interface TouchHandler {

    interface Callback {
        void onDoubleTap();

        /**
         * As for a pinch, the ratio of two successive distances is the scale change.
         */
        void onZoomChange(PinchGestureDetector.PinchState pinchState);

        void onZoomEnd();
    }

    void setCallback(Callback callback);

    void onTouchEvent(MotionEvent event);

    /**
     * Forgets the gesture in progress; a running one-finger zoom ends with onZoomEnd.
     */
    void reset();
}
