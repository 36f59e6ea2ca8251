package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Tells whether a one-finger gesture goes up or down. Feed it every event of the gesture; once
 * the finger has moved further than the touch slop, mostly vertically, onDirectionDetected is
 * called once with UP or DOWN. A mostly horizontal move reports nothing. A new ACTION_DOWN starts
 * a new gesture; the hosts reset their stored direction to NOT_DETECTED themselves.
 * Raw screen coordinates are used, so a panel that resizes under the finger does not disturb the
 * result. Hosts subclass it anonymously and override one of the two direction hooks.
 */
public abstract class TouchGestureDetector {

    public enum GestureDirection {
        UP,
        DOWN,
        NOT_DETECTED
    }

    private final int touchSlop;

    private float startX;
    private float startY;
    private boolean tracking;

    public TouchGestureDetector(Context context) {
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Hosts override this or onGestureDirection; by default it passes the direction on to
     * onGestureDirection.
     */
    public void onDirectionDetected(GestureDirection direction) {
        onGestureDirection(direction);
    }

    public void onGestureDirection(GestureDirection direction) {
    }

    public void onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getRawX();
                startY = event.getRawY();
                tracking = true;
                break;

            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    float dx = event.getRawX() - startX;
                    float dy = event.getRawY() - startY;
                    if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                        tracking = false;
                        onDirectionDetected(dy < 0 ? GestureDirection.UP : GestureDirection.DOWN);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                break;
        }
    }

    public void dispatch(MotionEvent event) {
        onTouchEvent(event);
    }

    public void handleTouch(MotionEvent event) {
        onTouchEvent(event);
    }

    public void handleTouchEvent(MotionEvent event) {
        onTouchEvent(event);
    }
}
