package ru.zenrenix.taxophone.view.view.createorder;

import android.content.Context;

import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;

/**
 * Builds the map view for a screen with the default setup of NewsDisplayMode. A null listener
 * gives a map that only shows, without address geocoding.
 */
public class MapViewFactory extends NewsDisplayMode {

    public BaseMapView create(Context context, BaseMapView.MapListener mapListener) {
        return createMapView(context, mapListener);
    }
}
