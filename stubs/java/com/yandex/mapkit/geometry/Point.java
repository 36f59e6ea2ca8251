/* Stand-in for Yandex MapKit (not served here): a plain replacement with the members the app calls, so that
 * YandexMapView runs. It draws nothing; positions use the Web Mercator projection. */
package com.yandex.mapkit.geometry;

public final class Point {
    private final double latitude;
    private final double longitude;

    public Point(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
