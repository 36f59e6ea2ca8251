/*
 * Turns the touch stream into map gestures: a double tap, and a double tap whose second press
 * slides vertically to zoom. onTouchEvent keeps state across events: an ACTION_UP that counts as a
 * tap records its time and place, and a following ACTION_DOWN close enough in both marks a second
 * tap. Vertical moves during that press report zoom changes through one reused PinchState, and its
 * release either ends the zoom or reports the double tap. reset and ACTION_CANCEL end any zoom and
 * forget the pending tap.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.ScreenUtils;

/**
 * Recognises the one-finger gestures of the map (see TouchHandler) and reports them to the
 * callback. Events that arrive before a callback is set are still tracked but not reported.
 */
public class MapPresenter implements TouchHandler {

    /**
     * Both slops come from the system configuration, in pixels, and are compared against raw
     * screen coordinates.
     */
    private final int touchSlop;
    private final int doubleTapSlop;
    private final PinchGestureDetector.PinchState pinchState = new PinchGestureDetector.PinchState();

    private Callback callback;

    private float downX;
    private float downY;
    private long downTime;
    /**
     * End time of the last single tap, or 0 when the next press cannot complete a double tap.
     */
    private long lastTapTime;
    private float lastTapX;
    private float lastTapY;
    private boolean secondTap;
    private boolean zooming;

    public MapPresenter() {
        ViewConfiguration configuration = ViewConfiguration.get(TaxophoneApplication.instance());
        touchSlop = configuration.getScaledTouchSlop();
        doubleTapSlop = configuration.getScaledDoubleTapSlop();
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A second tap needs a recorded tap, a press within the double-tap timeout of it,
                // and a distance from it within doubleTapSlop.
                secondTap = lastTapTime != 0
                        && event.getEventTime() - lastTapTime <= ViewConfiguration.getDoubleTapTimeout()
                        && Math.hypot(event.getRawX() - lastTapX, event.getRawY() - lastTapY) <= doubleTapSlop;
                zooming = false;
                downX = event.getRawX();
                downY = event.getRawY();
                downTime = event.getEventTime();
                break;

            case MotionEvent.ACTION_MOVE:
                if (secondTap) {
                    float dy = event.getRawY() - downY;
                    // Zooming starts only once vertical travel passes touchSlop; horizontal
                    // movement is ignored.
                    if (!zooming && Math.abs(dy) > touchSlop) {
                        zooming = true;
                    }
                    if (zooming) {
                        // dy is measured from this press's down point, so each report gives the
                        // total slide, not a step.
                        notifyZoomChange(event.getEventTime(), dy);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (secondTap) {
                    if (zooming) {
                        notifyZoomEnd();
                    } else if (callback != null) {
                        callback.onDoubleTap();
                    }
                    // Cleared so that a third quick press does not chain into another double tap.
                    lastTapTime = 0;
                } else if (isTap(event)) {
                    // A single tap is only remembered; no callback reports it.
                    lastTapTime = event.getEventTime();
                    lastTapX = event.getRawX();
                    lastTapY = event.getRawY();
                } else {
                    lastTapTime = 0;
                }
                secondTap = false;
                zooming = false;
                break;

            case MotionEvent.ACTION_CANCEL:
                reset();
                break;
        }
    }

    @Override
    public void reset() {
        if (zooming) {
            notifyZoomEnd();
        }
        secondTap = false;
        zooming = false;
        lastTapTime = 0;
    }

    private boolean isTap(MotionEvent event) {
        // A tap is released within the tap plus long-press timeouts after its press and moves at
        // most touchSlop.
        return event.getEventTime() - downTime <= ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout()
                && Math.hypot(event.getRawX() - downX, event.getRawY() - downY) <= touchSlop;
    }

    /**
     * The distance grows exponentially with the slide, so equal slides give equal zoom steps: a
     * slide of a quarter of the screen height changes it by the factor e.
     */
    private void notifyZoomChange(long eventTime, float dy) {
        float base = ScreenUtils.getScreenHeight() / 4f;
        pinchState.setEventTime(eventTime);
        // E.g. a screen height of 2000 gives a base of 500: dy 0 gives 500, dy 500 gives about
        // 1359, dy −500 gives about 184.
        pinchState.setDistance(base * (float) Math.exp(dy / base));
        if (callback != null) {
            callback.onZoomChange(pinchState);
        }
    }

    private void notifyZoomEnd() {
        if (callback != null) {
            callback.onZoomEnd();
        }
    }
}
