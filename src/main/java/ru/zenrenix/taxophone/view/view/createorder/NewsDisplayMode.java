package ru.zenrenix.taxophone.view.view.createorder;

import android.content.Context;

import ru.zenrenix.taxophone.map.MapSettings;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import ru.zenrenix.taxophone.view.view.map.maps.GoogleMapView;
import ru.zenrenix.taxophone.view.view.map.maps.YandexMapView;
import ru.zenrenix.taxophone.view.view.mapmodel.MapGeoPosition;

/**
 * Creates the map view of the map type chosen in MapSettings and sets it up for its screen.
 * Subclasses change the setup in applyMapSettings; the map is initialised after it.
 */
public class NewsDisplayMode {

    protected BaseMapView mapView;

    /**
     * Null when no map is configured (MapType.NONE). Yandex types get the Yandex view; Google,
     * OSM, custom and 2GIS tiles get the Google view.
     */
    public BaseMapView createMapView(Context context, BaseMapView.MapListener mapListener) {
        MapSettings.MapType mapType = MapSettings.getInstance().getMapType();
        switch (mapType) {
            case YANDEX:
            case YANDEX_PUBLIC:
            case YANDEX_SATELLITE:
                mapView = new YandexMapView(context);
                break;
            case GOOGLE:
            case GOOGLE_SATELLITE:
            case OSM:
            case CUSTOM:
            case DOUBLE_GIS:
                mapView = new GoogleMapView(context);
                break;
            default:
                mapView = null;
                return null;
        }

        mapView.setMapType(mapType);
        applyMapSettings(mapListener);
        mapView.initMap();
        return mapView;
    }

    /**
     * Screens with a listener pick addresses with the map pin, so geocoding is turned on for them.
     */
    protected void applyMapSettings(BaseMapView.MapListener mapListener) {
        if (mapView == null) {
            return;
        }
        mapView.setListener(mapListener);
        mapView.setShouldUseGeocoding(mapListener != null);
        mapView.setMapInitialPosition(getDefaultMapPosition());
    }

    /**
     * The camera position stored in the map settings.
     */
    protected MapGeoPosition getDefaultMapPosition() {
        return MapSettings.getInstance().createMapCamera();
    }
}
