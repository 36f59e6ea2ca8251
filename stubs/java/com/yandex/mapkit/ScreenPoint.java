/* Stand-in for Yandex MapKit (not served here): a plain replacement with the members the app calls, so that
 * YandexMapView runs. It draws nothing; positions use the Web Mercator projection. */
package com.yandex.mapkit;

public final class ScreenPoint {
    private final float x;
    private final float y;

    public ScreenPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
