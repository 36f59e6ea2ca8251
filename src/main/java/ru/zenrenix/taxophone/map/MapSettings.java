/*
 * Turns the map values stored in MapPreferences into typed settings for the map screen: the map
 * type as an enum, a start camera position, and a zoom kept within the stored limits when those
 * limits are switched on. An unusable map type or coordinate is logged through AppLogger and
 * replaced by a default instead of thrown. One lazily created instance also holds a customLoaded
 * flag in memory. isWithinRadiusOfOrder checks the departure of the OrderManager draft against the
 * service radius.
 */
package ru.zenrenix.taxophone.map;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.map.source.CustomMapSource;
import ru.zenrenix.taxophone.map.source.DoubleGisMapSource;
import ru.zenrenix.taxophone.map.source.MapPreferences;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.utils.geo.GeoUtils;
import ru.zenrenix.taxophone.view.view.mapmodel.MapGeoPosition;

public class MapSettings {
    private static MapSettings instance;
    /**
     * In-memory flag only, set and read through setCustomLoaded and isCustomLoaded; it is not
     * written to preferences, so it starts false in each new process.
     */
    private boolean customLoaded;

    public static MapSettings getInstance() {
        if (instance == null) {
            instance = new MapSettings();
        }
        return instance;
    }

    public MapType getMapType() {
        int mapType = MapPreferences.getMapType();
        // A stored type of 0 falls back to YANDEX
        if (mapType == 0) {
            mapType = 1;
        }
        try {
            // The stored integer is used as the ordinal of MapType, e.g. 3 gives OSM and 5 gives
            // DOUBLE_GIS; any value above 8 or below 0 raises the exception and yields NONE.
            return MapType.values()[mapType];
        } catch (ArrayIndexOutOfBoundsException e) {
            AppLogger.getInstance().logCaughtError(e);
            return MapType.NONE;
        }
    }

    public String getCustomMapSource() {
        return MapPreferences.getCustomMapSource();
    }

    public OnlineTileSourceBase getMapSource() {
        return CustomMapSource.createCustomMapSource();
    }

    public OnlineTileSourceBase get2GisMapSource() {
        return DoubleGisMapSource.createDoubleGisMapSource();
    }

    public int getZoom() {
        int mapZoom = MapPreferences.getMapZoom();
        // A stored 0 counts as unset and gives 16 without clamping, while any other value is
        // clamped, e.g. with limits on, min 10 and max 18, a stored 20 gives 18 and a stored 5
        // gives 10.
        if (mapZoom != 0) {
            return clampZoom(mapZoom);
        }
        return 16;
    }

    private int clampZoom(int zoom) {
        if (!isZoomLimitsEnabled()) {
            return zoom;
        }

        int max = getMaxZoom();
        int min = getMinZoom();

        // max is tested first, so if the stored min exceeds max, a zoom above max still returns
        // max.
        if (zoom > max) {
            return max;
        } else if (zoom < min) {
            return min;
        } else {
            return zoom;
        }
    }

    public MapGeoPosition createMapCamera() {
        MapGeoPosition mapGeoPosition = new MapGeoPosition();
        mapGeoPosition.setLongitude(getLongitude());
        mapGeoPosition.setLatitude(getLatitude());
        return mapGeoPosition;
    }

    public double getLatitude() {
        if (MapPreferences.getMapLatitude() != null) {
            try {
                // A missing preference, or text that is not a number, is logged and yields 0, the
                // same result as an unset value.
                return Double.parseDouble(MapPreferences.getMapLatitude());
            } catch (NullPointerException | NumberFormatException e) {
                AppLogger.getInstance().logCaughtError(e);
            }
        }
        return 0;
    }

    public double getLongitude() {
        if (MapPreferences.getMapLongitude() != null) {
            try {
                // Same rule as getLatitude: unparsable text gives 0.
                return Double.parseDouble(MapPreferences.getMapLongitude());
            } catch (NullPointerException | NumberFormatException e) {
                AppLogger.getInstance().logCaughtError(e);
            }
        }
        return 0;
    }

    public int getMaxZoom() {
        return MapPreferences.getMapMaxZoom();
    }

    public int getMinZoom() {
        return MapPreferences.getMapMinZoom();
    }

    public boolean isWithinRadiusOfOrder() {
        OrderModel draft = OrderManager.getInstance().getDraft();
        // Every missing piece counts as inside the area: no draft, no departure address, or a
        // departure at exactly 0,0, which is taken as unset coordinates.
        if (draft == null) {
            return true;
        }
        AddressBeforeCreating address = draft.getDepartureAddress();
        if (address == null) {
            return true;
        }
        if (address.getLatitude() == 0.0d && address.getLongitude() == 0.0d) {
            return true;
        }
        return GeoUtils.isWithinServiceRadius(address.getLatitude(), address.getLongitude());
    }

    public boolean isCustomLoaded() {
        return this.customLoaded;
    }

    public boolean isOfflineLibraryEnabled() {
        return MapPreferences.isOfflineMapLibraryUsed();
    }

    public void setCustomLoaded(boolean customLoaded) {
        this.customLoaded = customLoaded;
    }

    public boolean isZoomLimitsEnabled() {
        return MapPreferences.isMapZoomLimitsUsed();
    }

    public boolean hasZoomLimits() {
        return isZoomLimitsEnabled();
    }

    /**
     * The map centre the group's settings give, used while no location is known.
     */
    public double getDefaultLatitude() {
        return getLatitude();
    }

    public double getDefaultLongitude() {
        return getLongitude();
    }

    public MapGeoPosition getDefaultPosition() {
        return createMapCamera();
    }

    public int getDefaultZoom() {
        return getZoom();
    }

    /**
     * The departure of the draft is within the service radius (or not set).
     */
    public boolean isInServiceArea() {
        return isWithinRadiusOfOrder();
    }

    /**
     * The group's settings turn off the padding kept around the route when the map fits it.
     */
    public boolean isBoundsPaddingDisabled() {
        return MapPreferences.isBoundsPaddingDisabled();
    }

    public enum MapType {
        NONE,
        YANDEX,
        YANDEX_PUBLIC,
        OSM,
        CUSTOM,
        DOUBLE_GIS,
        GOOGLE,
        YANDEX_SATELLITE,
        GOOGLE_SATELLITE
    }
}
