/* Stand-in for Yandex MapKit (not served here): a plain replacement with the members the app calls, so that
 * YandexMapView runs. It draws nothing; positions use the Web Mercator projection. */
package com.yandex.mapkit.map;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;

public final class MapWindow {
    private static final double TILE = 256.0;

    /** How far (in dp) from a placemark's point a tap still hits it. */
    private static final float TAP_RADIUS_DP = 24f;

    private final View view;
    private final Map map;
    private float downX;
    private float downY;

    public MapWindow(View view) {
        this.view = view;
        this.map = new Map(this);
        view.setOnTouchListener(this::onTouch);
    }

    /** A touch that ends near where it began is a tap: it reaches the placemark under it. */
    private boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                && Math.hypot(event.getX() - downX, event.getY() - downY) <= ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) {
            map.tap(event.getX(), event.getY(), TAP_RADIUS_DP * v.getResources().getDisplayMetrics().density);
        }
        return true;
    }

    public Map getMap() {
        return map;
    }

    double width() {
        return Math.max(view.getWidth(), 1);
    }

    double height() {
        return Math.max(view.getHeight(), 1);
    }

    static double worldX(double longitude, double zoom) {
        return (longitude + 180.0) / 360.0 * TILE * Math.pow(2, zoom);
    }

    static double worldY(double latitude, double zoom) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE * Math.pow(2, zoom);
    }

    public ScreenPoint worldToScreen(Point point) {
        CameraPosition camera = map.getCameraPosition();
        double zoom = camera.getZoom();
        double x = worldX(point.getLongitude(), zoom) - worldX(camera.getTarget().getLongitude(), zoom) + width() / 2;
        double y = worldY(point.getLatitude(), zoom) - worldY(camera.getTarget().getLatitude(), zoom) + height() / 2;
        return new ScreenPoint((float) x, (float) y);
    }

    public Point screenToWorld(ScreenPoint screenPoint) {
        CameraPosition camera = map.getCameraPosition();
        double zoom = camera.getZoom();
        double size = TILE * Math.pow(2, zoom);
        double x = worldX(camera.getTarget().getLongitude(), zoom) + screenPoint.getX() - width() / 2;
        double y = worldY(camera.getTarget().getLatitude(), zoom) + screenPoint.getY() - height() / 2;
        double longitude = x / size * 360.0 - 180.0;
        double n = Math.PI - 2 * Math.PI * y / size;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new Point(latitude, longitude);
    }
}
