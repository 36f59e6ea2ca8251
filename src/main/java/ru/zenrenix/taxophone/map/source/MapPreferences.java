/*
 * Static accessors that map each map setting to its AppPreferences key; nothing is cached, so
 * every call returns the value currently stored. Defaults for absent keys are whatever
 * AppPreferences returns: MapSettings treats a zero map_type or map_zoom as unset, and it parses
 * latitude and longitude, which are kept as strings.
 */
package ru.zenrenix.taxophone.map.source;

import ru.zenrenix.taxophone.core.preferences.AppPreferences;

public class MapPreferences {
    public static String getCustomMapSource() {
        // Holds the URL template that CustomTileSource fills with zoom, x and y.
        return AppPreferences.getInstance().getString("custom_map_source");
    }

    public static int getMapZoom() {
        return AppPreferences.getInstance().getInt("map_zoom");
    }

    public static String getMapLatitude() {
        return AppPreferences.getInstance().getString("map_latitude");
    }

    public static String getMapLongitude() {
        return AppPreferences.getInstance().getString("map_longitude");
    }

    public static int getMapType() {
        return AppPreferences.getInstance().getInt("map_type");
    }

    public static int getMapMaxZoom() {
        return AppPreferences.getInstance().getInt("map_max_zoom");
    }

    public static int getMapMinZoom() {
        return AppPreferences.getInstance().getInt("map_min_zoom");
    }

    public static int getTaxiServiceRadius() {
        return AppPreferences.getInstance().getInt("radius_of_taxi_service");
    }

    public static boolean isOfflineMapLibraryUsed() {
        return AppPreferences.getInstance().getBoolean("use_offline_map_library");
    }

    public static boolean isMapZoomLimitsUsed() {
        return AppPreferences.getInstance().getBoolean("use_map_zoom_limits");
    }

    public static boolean isBoundsPaddingDisabled() {
        return AppPreferences.getInstance().getBoolean("disable_map_bounds_padding");
    }
}
