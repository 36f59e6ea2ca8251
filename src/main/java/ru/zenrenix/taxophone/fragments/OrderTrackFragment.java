/*
 * Builds a map view each time the view is created and, when asked, sets it to show the current
 * order with the chosen marker type and with geocoding off. Two flags keep state across the
 * lifecycle. trackPending holds a request made while no map exists and is used up in
 * onViewCreated. trackShown makes every later resume apply the setup again after onPause cleared
 * the markers. setMarkersType has to be called before showTrack or setupTrackMap to affect the
 * markers shown.
 */
package ru.zenrenix.taxophone.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.history.OrderDataManager;
import ru.zenrenix.taxophone.fragments.base.BaseFragment;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.createorder.MapViewFactory;
import ru.zenrenix.taxophone.view.view.mapmodel.MarkersDisplayType;

/**
 * Shows the driver-location map for the current order, or (as the history's track screen) its
 * route and track. Raw touches from the touchable layer are forwarded to the map container.
 */
public class OrderTrackFragment extends BaseFragment implements MapViewTouchableLayer.MapTouchListener {

    private BaseMapView mapView;

    private FrameLayout mapContainer;

    private boolean trackPending;

    /**
     * Once true, it stays true, so every later resume sets the track map up again.
     */
    private boolean trackShown;

    /**
     * DRIVER_LOCATION is used unless setMarkersType changes it.
     */
    private MarkersDisplayType markersType = MarkersDisplayType.DRIVER_LOCATION;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_order_history_track, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
        createMap();

        // A request made before the view existed is applied once, right after the map is created.
        if (trackPending) {
            trackPending = false;
            setupTrackMap();
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing the reference makes showTrack defer to trackPending until the next view is
        // created.
        mapView = null;

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        if (mapView != null) {
            mapView.hideMarkers();
            mapView.clearMarkers();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (trackShown) {
            setupTrackMap();
        }
    }

    private void initViews(View view) {
        mapContainer = view.findViewById(R.id.map_view_container);

        MapViewTouchableLayer mapFrameLayout = view.findViewById(R.id.map_touchable_layer);
        mapFrameLayout.setListener(this);
        // Touches reach the map, but long presses are switched off, and the tap and long-press
        // callbacks below do nothing.
        mapFrameLayout.setMapUserInteractionEnabled(true);
        mapFrameLayout.setLongPressable(false);
    }

    private void createMap() {
        mapView = new MapViewFactory().create(getContext(), null);

        if (mapView != null) {
            // Bottom padding comes from a dimension resource, and coordinate correction is on at
            // creation; setupTrackMap turns it off again.
            int bottomPadding = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.standard_map_padding);
            mapView.setBottomPadding(bottomPadding);
            mapView.setShouldUseCoordinatesCorrection(true);
            mapView.markMapLoaded();
        }

        if (mapContainer != null && mapView != null) {
            replaceView(mapContainer, mapView);
        }
    }

    private void replaceView(ViewGroup parent, View replacement) {
        parent.removeView(replacement);
        parent.addView(replacement);
        parent.requestLayout();
    }

    private void refreshMap() {
        if (mapView != null) {
            mapView.fillContainer();
        }
    }

    /**
     * The host shows this fragment with an asynchronous transaction and asks for the track at once,
     * so before the view exists the request is kept and carried out once the map is created.
     */
    public void showTrack() {
        if (mapView != null) {
            setupTrackMap();
        } else {
            trackPending = true;
        }
    }

    /** The history's track screen shows ORDERS_HISTORY: the order's addresses and its track. */
    public void setMarkersType(MarkersDisplayType markersType) {
        this.markersType = markersType;
    }

    public void setupTrackMap() {
        // Without a map or a current order in OrderDataManager nothing changes, and trackShown
        // keeps its previous value.
        if (mapView != null && OrderDataManager.getInstance().getCurrentOrder() != null) {
            trackShown = true;
            mapView.setShouldUseCoordinatesCorrection(false);
            mapView.setMarkersDisplayingType(markersType);
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);

            // Filling is posted so it runs after the display settings above are applied, on a
            // later pass of the UI thread.
            mapView.post(this::refreshMap);
        }
    }

    @Override
    public void onMapTouch(MotionEvent event) {
        if (mapContainer != null) {
            // Each raw event from the touchable layer is passed to the container that holds the
            // map view.
            mapContainer.dispatchTouchEvent(event);
        }
    }

    @Override
    public void onMapLongPress(MotionEvent event) {
    }

    @Override
    public void onMapTap(MotionEvent event) {
    }
}
