package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Transparent layer laid over the map. It takes every touch, so the map gets only what the
 * listener passes on: each raw event goes to onMapTouch, and a single tap or a long press is also
 * reported on its own. While map interaction is off, touches are swallowed and nothing is
 * reported.
 */
public class MapViewTouchableLayer extends FrameLayout {

    private MapTouchListener listener;
    private GestureDetector gestureDetector;
    private boolean mapUserInteractionEnabled;
    private boolean longPressable;

    public MapViewTouchableLayer(Context context) {
        super(context);
        init();
    }

    public MapViewTouchableLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) {
                    listener.onMapTap(e);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (listener != null && longPressable) {
                    listener.onMapLongPress(e);
                }
            }
        });
        gestureDetector.setIsLongpressEnabled(false);
    }

    /**
     * Without a listener the layer is a plain view, so a click listener set on it still works.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            return super.onTouchEvent(event);
        }
        if (!mapUserInteractionEnabled) {
            return true;
        }

        gestureDetector.onTouchEvent(event);
        listener.onMapTouch(event);
        return true;
    }

    public void setListener(MapTouchListener listener) {
        this.listener = listener;
    }

    /**
     * Long presses are reported only while this is on.
     */
    public void setLongPressable(boolean longPressable) {
        this.longPressable = longPressable;
        gestureDetector.setIsLongpressEnabled(longPressable);
    }

    public void setMapUserInteractionEnabled(boolean enabled) {
        this.mapUserInteractionEnabled = enabled;
    }

    public interface MapTouchListener {
        /**
         * Every touch event while map interaction is on, for the host to hand to the map.
         */
        void onMapTouch(MotionEvent event);

        void onMapTap(MotionEvent event);

        void onMapLongPress(MotionEvent event);
    }
}
