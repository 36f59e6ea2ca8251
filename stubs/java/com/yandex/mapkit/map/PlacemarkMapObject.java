/* Stand-in for Yandex MapKit (not served here): a plain replacement with the members the app calls, so that
 * YandexMapView runs. It draws nothing; positions use the Web Mercator projection. */
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;

public final class PlacemarkMapObject extends MapObject {
    private Point geometry;

    PlacemarkMapObject(Point geometry) {
        this.geometry = geometry;
    }

    public void setIcon(ImageProvider icon) {
    }

    public void setIconStyle(IconStyle iconStyle) {
    }

    public void setGeometry(Point geometry) {
        this.geometry = geometry;
    }

    public Point getGeometry() {
        return geometry;
    }

    public void setOpacity(float opacity) {
    }
}
