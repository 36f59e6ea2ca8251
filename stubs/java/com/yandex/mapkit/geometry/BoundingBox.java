/* Stand-in for Yandex MapKit (not served here): a plain replacement with the members the app calls, so that
 * YandexMapView runs. It draws nothing; positions use the Web Mercator projection. */
package com.yandex.mapkit.geometry;

public final class BoundingBox {
    private final Point southWest;
    private final Point northEast;

    public BoundingBox(Point southWest, Point northEast) {
        this.southWest = southWest;
        this.northEast = northEast;
    }

    public Point getSouthWest() {
        return southWest;
    }

    public Point getNorthEast() {
        return northEast;
    }
}
