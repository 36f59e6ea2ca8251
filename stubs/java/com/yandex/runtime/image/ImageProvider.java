/* Stand-in for Yandex MapKit (not served here): a plain replacement with the members the app calls, so that
 * YandexMapView runs. It draws nothing; positions use the Web Mercator projection. */
package com.yandex.runtime.image;

import android.graphics.Bitmap;

public class ImageProvider {
    public static ImageProvider fromBitmap(Bitmap bitmap) {
        return new ImageProvider();
    }

    public static ImageProvider fromBitmap(Bitmap bitmap, boolean cacheable, String id) {
        return new ImageProvider();
    }
}
