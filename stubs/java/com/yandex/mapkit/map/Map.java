/* Stand-in for Yandex MapKit (not served here): a plain replacement with the members the app calls, so that
 * YandexMapView runs. It draws nothing; positions use the Web Mercator projection. */
package com.yandex.mapkit.map;

import android.os.Handler;
import android.os.Looper;

import com.yandex.mapkit.Animation;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the camera and the map-object layers in memory and draws nothing. Unlike Yandex MapKit, a
 * move with an animation jumps to the target at once and then posts onMoveFinished(true) to the
 * main looper. The four gesture switches have empty bodies, so they change nothing.
 */
public final class Map {
    public interface CameraCallback {
        void onMoveFinished(boolean completed);
    }

    private static final float MIN_ZOOM = 0f;
    private static final float MAX_ZOOM = 21f;

    private final MapWindow window;
    private final List<CameraListener> cameraListeners = new ArrayList<>();
    private final List<MapObjectCollection> layers = new ArrayList<>();
    private final SublayerManager sublayerManager = new SublayerManager();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraPosition cameraPosition = new CameraPosition(new Point(0, 0), 1f, 0f, 0f);

    Map(MapWindow window) {
        this.window = window;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void move(CameraPosition position) {
        setCamera(position);
    }

    public void move(CameraPosition position, Animation animation, CameraCallback callback) {
        setCamera(position);
        if (callback != null) {
            handler.post(() -> callback.onMoveFinished(true));
        }
    }

    private void setCamera(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.getZoom()));
        cameraPosition = new CameraPosition(position.getTarget(), zoom, position.getAzimuth(), position.getTilt());
        for (CameraListener listener : new ArrayList<>(cameraListeners)) {
            listener.onCameraPositionChanged(this, cameraPosition, CameraUpdateReason.APPLICATION, true);
        }
    }

    /** The camera that shows the whole box in the window. */
    public CameraPosition cameraPosition(BoundingBox box) {
        Point sw = box.getSouthWest();
        Point ne = box.getNorthEast();
        Point center = new Point((sw.getLatitude() + ne.getLatitude()) / 2, (sw.getLongitude() + ne.getLongitude()) / 2);
        double width = Math.abs(MapWindow.worldX(ne.getLongitude(), 0) - MapWindow.worldX(sw.getLongitude(), 0));
        double height = Math.abs(MapWindow.worldY(ne.getLatitude(), 0) - MapWindow.worldY(sw.getLatitude(), 0));
        double scaleX = width > 0 ? window.width() / width : Double.MAX_VALUE;
        double scaleY = height > 0 ? window.height() / height : Double.MAX_VALUE;
        double scale = Math.min(scaleX, scaleY);
        float zoom = scale == Double.MAX_VALUE ? MAX_ZOOM : (float) (Math.log(scale) / Math.log(2));
        return new CameraPosition(center, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)), 0f, 0f);
    }

    public float getMaxZoom() {
        return MAX_ZOOM;
    }

    public float getMinZoom() {
        return MIN_ZOOM;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void addCameraListener(CameraListener listener) {
        cameraListeners.add(listener);
    }

    public void removeCameraListener(CameraListener listener) {
        cameraListeners.remove(listener);
    }

    public SublayerManager getSublayerManager() {
        return sublayerManager;
    }

    /**
     * This stub ignores the layer id, so each call adds a new collection; tap searches these
     * collections from the last added.
     */
    public MapObjectCollection addMapObjectLayer(String layerId) {
        MapObjectCollection layer = new MapObjectCollection();
        layers.add(layer);
        return layer;
    }

    /** A tap at the screen point reaches the placemark drawn last within the radius (in pixels) of it. */
    boolean tap(float x, float y, float radius) {
        for (int i = layers.size() - 1; i >= 0; i--) {
            List<MapObject> objects = layers.get(i).objects();
            for (int j = objects.size() - 1; j >= 0; j--) {
                if (objects.get(j) instanceof PlacemarkMapObject) {
                    PlacemarkMapObject placemark = (PlacemarkMapObject) objects.get(j);
                    ScreenPoint at = window.worldToScreen(placemark.getGeometry());
                    if (Math.hypot(at.getX() - x, at.getY() - y) <= radius
                            && placemark.tap(window.screenToWorld(new ScreenPoint(x, y)))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
