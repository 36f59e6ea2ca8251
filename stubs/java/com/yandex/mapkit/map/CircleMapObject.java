/* Stand-in for Yandex MapKit (not served here): a plain replacement with the members the app calls, so that
 * YandexMapView runs. It draws nothing; positions use the Web Mercator projection. */
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Circle;

public final class CircleMapObject extends MapObject {
    public void setGeometry(Circle geometry) {
    }

    public void setFillColor(int fillColor) {
    }
}
