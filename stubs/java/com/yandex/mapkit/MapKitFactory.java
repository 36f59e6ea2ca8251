/* Stand-in for Yandex MapKit (not served here): a plain replacement with the members the app calls, so that
 * YandexMapView runs. It draws nothing; positions use the Web Mercator projection. */
package com.yandex.mapkit;

import android.content.Context;

public final class MapKitFactory {
    private static final MapKitFactory INSTANCE = new MapKitFactory();

    public static void setApiKey(String key) {
    }

    public static void initialize(Context context) {
    }

    public static MapKitFactory getInstance() {
        return INSTANCE;
    }

    public void onStart() {
    }

    public void onStop() {
    }
}
