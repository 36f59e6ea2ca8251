package ru.zenrenix.taxophone.view.view.base;

import android.graphics.Point;
import android.view.MotionEvent;

/**
 * Обнаружение двухпальцевого жеста.
 *
 * При движении двух пальцев детектор передает в метод onPinchUpdate() PinchState
 * со временем текущего евента и расстоянием между пальцами,
 * а при отпускании пальцев или отмене жеста вызывает onPinchEnd().
 */
public class PinchGestureDetector {

    /**
     * listener must be non-null, since it is called without a check.
     */
    private final PinchListener listener;
    /**
     * One PinchState is reused for every update, so listeners must copy any values they keep past
     * the callback.
     */
    private final PinchState pinchState;

    public interface PinchListener {

        void onPinchUpdate(PinchState pinchState);
        void onPinchEnd();
    }

    public PinchGestureDetector(PinchListener listener) {

        this.listener = listener;
        this.pinchState = new PinchState();
    }

    /**
     * Обработка двухпальцевого жеста.
     *
     * @param motionEvent - событие касания тач-скрина
     * @return true, если событие - движение двух пальцев
     */
    public boolean handleTouch(MotionEvent motionEvent) {

        // A null event returns false with no callback.
        if (motionEvent != null) {

            final int action = motionEvent.getActionMasked();

            float distance0h;

            /* Если экран зажат двумя пальцами и они движутся,
            * то нужно записать дистанцию между ними*/

            if (motionEvent.getPointerCount() == 2 && action == MotionEvent.ACTION_MOVE) {

                // Only exactly two pointers count; with three or more fingers moving, no update is
                // sent.
                pinchState.setEventTime(motionEvent.getEventTime());

                Point point0 = new Point();
                Point point1 = new Point();

                try {

                    /* При неверном указателе дистанция считается нулевой*/

                    point0.x = (int) motionEvent.getX(0);
                    point0.y = (int) motionEvent.getY(0);

                    point1.x = (int) motionEvent.getX(1);
                    point1.y = (int) motionEvent.getY(1);

                    // Distance between the truncated coordinates: points (0,0) and (30,40) give
                    // 50.
                    distance0h = (float) Math.sqrt(Math.pow(point1.x - point0.x, 2) + Math.pow(point1.y - point0.y, 2));
                    pinchState.setDistance(distance0h);
                } catch (IllegalArgumentException exception) {

                    // The listener still receives this update, carrying distance 0 and the new
                    // event time.
                    distance0h = 0f;
                    pinchState.setDistance(distance0h);
                }

                listener.onPinchUpdate(pinchState);

                return true;
            }

            /* Если действие это ACTION_POINTER_UP, ACTION_UP или ACTION_CANCEL*/

            if(action == MotionEvent.ACTION_POINTER_UP ||
                    action == MotionEvent.ACTION_UP||
                    action == MotionEvent.ACTION_CANCEL){

                // Fires on every matching action, even if no update came before it; the method
                // still returns false.
                listener.onPinchEnd();
            }
        }
        return false;
    }

    /**
     * Состояние двухпальцевого жеста.
     * <p/>
     * eventTime - время евента
     * distance - дистанция между пальцами
     **/
    public static class PinchState {

        private long eventTime;
        private float distance;

        public long getEventTime() {

            return eventTime;
        }

        public void setEventTime (long eventTime) {

            this.eventTime = eventTime;
        }

        public float getDistance() {

            return distance;
        }

        public void setDistance (float distance) {

            this.distance = distance;
        }
    }
}
