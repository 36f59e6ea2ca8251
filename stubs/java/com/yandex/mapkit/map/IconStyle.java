/* Stand-in for Yandex MapKit (not served here): a plain replacement with the members the app calls, so that
 * YandexMapView runs. It draws nothing; positions use the Web Mercator projection. */
package com.yandex.mapkit.map;

import android.graphics.PointF;

public final class IconStyle {
    public IconStyle setAnchor(PointF anchor) {
        return this;
    }
}
