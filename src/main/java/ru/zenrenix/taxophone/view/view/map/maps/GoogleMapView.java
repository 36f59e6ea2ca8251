/*
 * Runs the app's map screen on a Google Maps fragment. It places crew and address markers, draws
 * up to three route polylines, moves crews along their queued key points, and handles pinch and
 * double-tap zoom itself. initMap adds a SupportMapFragment, and onMapReady stores the GoogleMap
 * and wires up the listeners and zoom handlers; most methods do nothing on the map while googleMap
 * is null. markerCrews links each placed Marker to its descriptor. showCrewMarkers,
 * removeStaleMarkers, the animation chain and the click handler all read and update that map. When
 * the camera comes to rest, onCameraIdle may push the centre (or the pin-corrected centre) to
 * currentPositionSubject for address lookup.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.maps.android.SphericalUtil;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.MapTileIndex;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.domain.address.AddressSearch;
import ru.zenrenix.taxophone.core.config.AppConfig;
import ru.zenrenix.taxophone.crews.cache.CrewRepository;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.map.MapSettings;
import ru.zenrenix.taxophone.core.navigation.NavigationSettings;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.address.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.LatLngUtils;
import ru.zenrenix.taxophone.utils.NumberUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.view.view.CustomMarkerView;
import ru.zenrenix.taxophone.view.view.base.PinchGestureDetector;
import ru.zenrenix.taxophone.view.view.base.TouchHandler;
import ru.zenrenix.taxophone.view.view.createorder.CrewSorter;
import ru.zenrenix.taxophone.view.view.mapmodel.MapGeoPosition;
import ru.zenrenix.taxophone.view.view.mapmodel.MapMarkerDescriptor;
import ru.zenrenix.taxophone.view.view.mapmodel.MarkersDisplayType;
import ru.zenrenix.taxophone.view.view.mapmodel.RouteMarkerDescriptor;

public class GoogleMapView extends BaseMapView {

    static {
        // Loads the native library once, when the class is initialised; the native methods
        // getCopyrights and getWatermark below can only be resolved after this.
        System.loadLibrary("native-lib");
    }

    /**
     * Created in initTouchZoomHandler during onMapReady, so before the map is ready
     * dispatchTouchEvent has no pinch handler to pass multi-pointer events to.
     */
    private PinchGestureDetector touchZoomHandler;
    /**
     * Set in onMapReady and set back to null in releaseSubscriptions; null means the map has not
     * arrived yet or has been released.
     */
    protected GoogleMap googleMap;
    /**
     * Paired with firstMarker: drawRoutePolyline sets both, and clearMarkers, releaseSubscriptions
     * and clearObsoletePolylines clear both together, so a non-null firstMarker blocks a second
     * route from being drawn.
     */
    private Polyline routePolyline;
    /**
     * Paired with secondMarker in the same way, for descriptors with marker ID -106.
     */
    private Polyline trackPolyline;
    /**
     * Paired with thirdMarker in the same way, for descriptors with marker ID -107.
     */
    private Polyline overlayPolyline;
    /**
     * Each live Marker maps to the descriptor it was created from; later updates merge into that
     * stored descriptor rather than replacing it. The repository's crew count only sets the
     * initial capacity.
     */
    private final HashMap<Marker, MapMarkerDescriptor> markerCrews = new HashMap<>(CrewRepository.getInstance().getCrewCount());
    /**
     * Copy-on-write, so animator callbacks can remove circles while updateOverlays iterates.
     */
    private final CopyOnWriteArrayList<Circle> radiusCircles = new CopyOnWriteArrayList<>();
    /**
     * The camera zoom when a double-tap zoom starts; animateZoomStep stops once the zoom reaches
     * 1.125 times this value.
     */
    private float savedZoom;
    /**
     * The number of pointers down in the current touch, counted in dispatchTouchEvent.
     */
    private int lastDisplayedIndex;
    /**
     * Told once the map is ready; none is set by default.
     */
    private GoogleMap.OnMapLoadedCallback mapReadyListener;

    /**
     * Only builds the view; the map itself is set up later through initMap and the asynchronous
     * onMapReady.
     */
    public GoogleMapView(Context context) {
        super(context);
    }

    @Override
    public void releaseSubscriptions() {

        updateOverlays();
        clearMarkers();
        if (googleMap != null) {
            googleMap.clear();
            googleMap = null;
        }

        if (routePolyline != null) {
            routePolyline.remove();
            routePolyline = null;
            firstMarker = null;
        }

        if (trackPolyline != null) {
            trackPolyline.remove();
            trackPolyline = null;
            secondMarker = null;
        }

        if (overlayPolyline != null) {
            overlayPolyline.remove();
            overlayPolyline = null;
            thirdMarker = null;
        }

        super.releaseSubscriptions();
    }

    @Override
    public void initMap() {

        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_google, this, true);

        if (getContext() != null) {

            if (getContext() instanceof AppCompatActivity) {

                final SupportMapFragment mMapFragment = SupportMapFragment.newInstance();
                final FragmentTransaction fragmentTransaction =
                        ((AppCompatActivity) getContext()).getSupportFragmentManager().beginTransaction();

                fragmentTransaction.replace(R.id.google_map_container, mMapFragment);
                // commit does not attach the fragment at once; getMapAsync delivers the GoogleMap
                // later, and all map setup waits for onMapReady.
                fragmentTransaction.commit();

                mMapFragment.getMapAsync(googleMap -> GoogleMapView.this.onMapReady(googleMap));
            }
        }
    }

    @Override
    public void onMapInitialized() {

        // Drops any geocoding request still in flight before the base class runs its own
        // initialisation steps.
        cancelGeocodeSubscription();
        super.onMapInitialized();
    }

    @Override
    protected void updateOverlays() {

        if (!radiusCircles.isEmpty()) {

            for (Circle circle : radiusCircles) {

                if (circle != null) {

                    circle.remove();
                }
            }
        }

        radiusCircles.clear();
    }

    /**
     * Sends a route descriptor to one of the three polylines by marker ID: -104 the route, -106
     * the track, -107 the overlay. Any other ID, and a null descriptor, draw nothing.
     */
    public void drawRoutePolylineByType(RouteMarkerDescriptor descriptor) {

        if (descriptor != null) {

            switch (descriptor.getMarkerId()) {

                case -104: {
                    drawRoutePolyline(descriptor);
                    break;
                }

                case -106: {
                    drawTrackPolyline(descriptor);
                    break;
                }

                case -107: {
                    drawOverlayPolyline(descriptor);
                    break;
                }
            }
        }
    }

    @Override
    protected boolean isMapInteractive() {
        // True only between onMapReady and releaseSubscriptions.
        return googleMap != null;
    }

    @Override
    public void refreshMapView() {

        // Jumps the camera at once, without animation, to the configured maximum zoom.
        if (googleMap != null) {

            final float mapZoom = MapSettings.getInstance().getMaxZoom();
            googleMap.moveCamera(CameraUpdateFactory.zoomTo(mapZoom));
        }
    }

    /**
     * Shifts a position's latitude by the pin's screen offset. The offset is the latitude
     * difference between the camera target and the map point under the pin's top margin, at half
     * the view's width. The camera-centred case adds it and the other case subtracts it. Example:
     * target 55.7500 and pin point 55.7520 give delta 0.0020, so 55.7500 becomes 55.7520 or
     * 55.7480. The delta comes from the current projection, and without a map the position is
     * returned unchanged.
     */
    protected MapGeoPosition adjustCenterForPin(MapGeoPosition center, double zoom,
                                                boolean isCameraCentered) {

        if (googleMap != null) {

            final int topMarginPx = getPinViewTopMarginPx();

            final int x = getWidth() / 2;
            final Point p = new Point(x, topMarginPx);
            final LatLng positionToFit = googleMap.getProjection().fromScreenLocation(p);
            final LatLng mapCenter = googleMap.getCameraPosition().target;

            // abs keeps the delta positive, so the direction of the shift comes only from
            // isCameraCentered.
            final double delta = Math.abs(positionToFit.latitude - mapCenter.latitude);

            final MapGeoPosition correctedCenter = new MapGeoPosition();
            correctedCenter.setLongitude(center.getLongitude());
            correctedCenter.setLatitude(center.getLatitude() - (isCameraCentered ? -delta : delta));

            return correctedCenter;

        } else {

            return center;
        }
    }

    /**
     * Chooses marker opacity. In the ordered-crew address state, the crew on the order is dimmed
     * only when OrderManager asks for it. Otherwise crews assigned to the order and free crews are
     * opaque and the rest are dimmed. Dimming is 0.5 on Google's base map and 0.65 on the other
     * tile types. Example: a busy crew on OSM tiles gets 0.65.
     */
    protected float getMarkerAlpha(MapMarkerDescriptor descriptor) {

        float alpha;


        if (isOrderedCrewAddressState() && isSelectedCrewOnOrder(descriptor)) {

            if (OrderManager.getInstance().shouldDimOrderedCrew()) {

                alpha = mapType != MapSettings.MapType.GOOGLE ? 0.65f : 0.5f;

            } else {

                alpha = 1.0f;
            }

        } else {

            if (isCrewAssignedTo(descriptor.getMarkerId()) || descriptor.isFree()) {

                alpha = 1.0f;

            } else {

                alpha = mapType != MapSettings.MapType.GOOGLE ? 0.65f : 0.5f;
            }
        }

        return alpha;
    }

    /**
     * Counts pointers itself and steers events. With two or more counted pointers, the pinch
     * handler takes the event and its result is returned without calling super, so the map never
     * sees multi-finger gestures. With fewer, the presenter sees the event first and super then
     * passes it on to the map.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Kept so getClickPoint can turn the last touch into a map point on double-tap.
        touchEvent = event;
        final int action = event.getAction();

        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {

                // Touch ended: pointer count, zoom baseline and removed-marker state are reset, so
                // the next gesture starts fresh.
                lastDisplayedIndex = 0;
                clearMarkersRemoved();
                mapReady = true;
                shouldAnimate = true;
                // -1 tells the pinch handler to take the next distance as a new baseline rather
                // than zoom from a stale one.
                previousZoom = -1;
                break;
            }

            case MotionEvent.ACTION_DOWN: {

                // Scroll gestures come back on after 100 ms unless a second finger arrives first
                // and stopAutoScroll cancels the callback.
                scheduleScrollEnable();
                lastDisplayedIndex = 1;
                mapReady = true;
                // The host hears of the touch: a move the user makes may pick an address.
                if (listener != null) {
                    listener.onMapInteraction();
                }

                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {

                // stopAutoScroll sets mapReady to false, so the check below always passes here and
                // a second finger raises the count from 1 to 2.
                stopAutoScroll();

                if (!mapReady) {

                    lastDisplayedIndex++;
                }

                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {

                // Lifting one of several fingers resets the pinch baseline, so the remaining
                // fingers do not cause a zoom jump.
                previousZoom = -1;
                scheduleScrollEnable();
                break;
            }
        }

        // The gesture detector is skipped while a second finger is down (mapReady false) and once
        // onZoomChange has set animationEnabled.
        if ((mapReady && !animationEnabled) && gestureDetector != null) {

            gestureDetector.onTouchEvent(event);
        }

        // presenter.reset stops the single-finger handling from acting on a gesture that has
        // turned into a pinch.
        if (lastDisplayedIndex > 1 && touchZoomHandler != null) {

            if (presenter != null) {

                presenter.reset();
            }

            return touchZoomHandler.handleTouch(event);

        } else if (lastDisplayedIndex < 2) {

            if (presenter != null) {

                presenter.onTouchEvent(event);
            }
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void showCrewMarkers(List<MapMarkerDescriptor> positions, boolean isOrderSet) {

        if (positions == null || isOrderSet) {

            clearMarkers();
        }

        if (googleMap != null && positions != null) {

            // Stale markers go first, so a crew whose position changed is not found below and is
            // created again at its new place.
            removeStaleMarkers(positions);
            clearObsoletePolylines();

            Collections.sort(positions, CrewSorter.getComparator());

            // Staggers the first animation of newly created markers. The first one starts at once.
            // Each later one waits for the gap between its first key point's time and the previous
            // recorded time, clamped to zero. Example: key points at 12:00:00 and 12:00:02.5 give
            // the second marker a 2500 ms delay.
            Calendar lastCalendar = null;

            for (final MapMarkerDescriptor descriptor : positions) {

                if (descriptor == null) {

                    continue;
                }

                if (descriptor.isTappable()) {

                    Marker marker = findMarkerForCrew(descriptor);

                    // Only crew markers, with positive IDs, get their opacity changed; system
                    // markers keep theirs.
                    if (marker != null && descriptor.getMarkerId() > 0) {

                        final float markerAlpha = getMarkerAlpha(descriptor);
                        marker.setAlpha(markerAlpha);
                    }

                    if (marker == null) {

                        final MarkerOptions newMarker = createMarkerOptions(descriptor);
                        final Marker tmp = googleMap.addMarker(newMarker);

                        if (tmp != null) {

                            marker = tmp;

                            if (descriptor.getMarkerId() > 0) {

                                final float markerAlpha = getMarkerAlpha(descriptor);
                                marker.setAlpha(markerAlpha);
                            }

                            if (descriptor.getMarkerId() < 0) {

                                // Negative-ID markers sit at z 5, above the radius circle (4) and
                                // the polylines (2 and 3).
                                marker.setZIndex(5.0f);
                            }

                            markerCrews.put(marker, descriptor);

                            // Crew icons pivot on their centre; system markers are anchored three
                            // quarters of the way down so the marker stands above its point.
                            if (!isSystemMarker(descriptor)) {

                                marker.setAnchor(0.5f, 0.5f);

                            } else {

                                marker.setAnchor(0.5f, 0.75f);
                            }

                            if (lastCalendar != null) {

                                final KeyPoint nextKeyPoint = descriptor.getCrewQueue().peek();

                                if (nextKeyPoint != null) {

                                    final Calendar nextCalendar = nextKeyPoint.getCalendar();
                                    final long timeDelta =
                                            nextCalendar.getTimeInMillis() - lastCalendar.getTimeInMillis();

                                    scheduleMarkerAnimation(marker, Math.max(timeDelta, 0));
                                    lastCalendar = nextCalendar;
                                }

                            } else {

                                scheduleMarkerAnimation(marker, 0);

                                final KeyPoint lastKeyPoint = descriptor.getCrewQueue().peek();
                                if (lastKeyPoint != null) {

                                    lastCalendar = lastKeyPoint.getCalendar();
                                }
                            }
                        }

                    } else {

                        // Icons of existing markers are rebuilt from the new descriptor only when
                        // OrderManager asks for it, because rendering a view to a bitmap on each
                        // update would be costly.
                        if (OrderManager.getInstance().shouldRefreshMarkerIcons()) {

                            final MapMarkerDescriptor oldDescriptor = markerCrews.get(marker);

                            if (oldDescriptor != null) {

                                final CustomMarkerView markerView = createMarkerView(descriptor, shouldHideMarker(descriptor));
                                if (markerView != null) {

                                    final Bitmap resultingBitmap = BitmapUtils.fromView(markerView);
                                    final BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(resultingBitmap);
                                    marker.setIcon(markerIcon);
                                }
                            }
                        }

                        // Markers with a non-zero ID take the new key-point queue and continue
                        // their animation chain; ID 0 is simply moved to the new position.
                        if (descriptor.getMarkerId() != 0) {

                            updateMarkerData(marker, descriptor);
                            animateMarkerStep(marker);

                        } else {

                            setMarkerPosition(marker, descriptor.getPosition());
                        }
                    }

                } else {

                    if (descriptor != null && descriptor instanceof RouteMarkerDescriptor) {

                        final RouteMarkerDescriptor routeMarkerDescriptor = (RouteMarkerDescriptor) descriptor;
                        drawRoutePolylineByType(routeMarkerDescriptor);
                    }
                }
            }


        }
    }

    @Override
    public MapGeoPosition getCurrentPosition() {

        final MapGeoPosition currentMapGeoPosition = new MapGeoPosition();

        if (googleMap != null) {

            if (this.shouldUseCoordinatesCorrection) {

                final LatLng googleMapCenter = googleMap.getCameraPosition().target;
                currentMapGeoPosition.setLatitude(googleMapCenter.latitude);
                currentMapGeoPosition.setLongitude(googleMap.getCameraPosition().target.longitude);

                return adjustCenterForPin(currentMapGeoPosition, googleMap.getCameraPosition().zoom, true);

            } else {

                final LatLng googleMapCenter = googleMap.getCameraPosition().target;
                currentMapGeoPosition.setLatitude(googleMapCenter.latitude);
                currentMapGeoPosition.setLongitude(googleMap.getCameraPosition().target.longitude);

                return currentMapGeoPosition;
            }
        }

        return null;
    }

    @Override
    public float getCurrentZoom() {

        if (googleMap != null) {

            return googleMap.getCameraPosition().zoom;

        } else {

            // -1 marks that there is no map and so no zoom to report.
            return -1.0f;
        }
    }

    @Override
    protected LatLng getMapCurrentPoint() {

        final Point pointOnMap = getTouchEventMiddlePoint();

        if (googleMap != null && pointOnMap != null) {

            return googleMap.getProjection().fromScreenLocation(pointOnMap);

        } else {

            return null;
        }
    }

    @Override
    public MapGeoPosition getPinPosition() {

        if (googleMap == null) {

            return initialPosition;

        } else {

            final MapGeoPosition mapCenterGeoPosition = new MapGeoPosition(googleMap.getCameraPosition().target.latitude,
                    googleMap.getCameraPosition().target.longitude);

            return adjustCenterForPin(mapCenterGeoPosition, googleMap.getCameraPosition().zoom, true);
        }
    }

    @Override
    protected void showPositionList(MapGeoPosition carLocation, List<MapGeoPosition> addressesList) {

        if (addressesList == null || addressesList.isEmpty()) {

            return;
        }

        final MapSettings.MapType mapType = MapSettings.getInstance().getMapType();

        if (!MapSettings.getInstance().isBoundsPaddingDisabled() &&
                (mapType == MapSettings.MapType.CUSTOM
                        || mapType == MapSettings.MapType.OSM
                        || mapType == MapSettings.MapType.DOUBLE_GIS)) {

            final MapGeoPosition[] addressesArray =
                    addressesList.toArray(new MapGeoPosition[addressesList.size()]);

            final LatLng northLatLng =
                    LatLngUtils.getExtremePoint(addressesArray, LatLngUtils.CompassDirection.NORTH);

            final LatLng southLatLng =
                    LatLngUtils.getExtremePoint(addressesArray, LatLngUtils.CompassDirection.SOUTH);

            final LatLng eastLatLng =
                    LatLngUtils.getExtremePoint(addressesArray, LatLngUtils.CompassDirection.EAST);

            final LatLng westLatLng =
                    LatLngUtils.getExtremePoint(addressesArray, LatLngUtils.CompassDirection.WEST);

            final double distanceBetweenNorthSouth = northLatLng != null && southLatLng != null
                    ? SphericalUtil.computeDistanceBetween(northLatLng, southLatLng) : Double.MAX_VALUE;

            final double distanceBetweenEastWest = eastLatLng != null && westLatLng != null
                    ? SphericalUtil.computeDistanceBetween(eastLatLng, westLatLng) : Double.MAX_VALUE;

            // The shorter axis is padded. If neither pair of extremes exists, both distances are
            // MAX_VALUE, the east–west branch runs, and its null check adds nothing.
            if (distanceBetweenNorthSouth < distanceBetweenEastWest) {

                if (northLatLng != null && southLatLng != null) {

                    final double distance =
                            SphericalUtil.computeDistanceBetween(northLatLng, southLatLng);

                    final double minimalDistance = 350.0;

                    if (distance < minimalDistance) {

                        // Half the shortfall goes on each side. Example: north and south 200 m
                        // apart give delta 75 m, so points 75 m north and 75 m south make the span
                        // 350 m.
                        final double delta =
                                (minimalDistance - distance) / 2;

                        // Bearings 0 and 180 push the north point further north and the south
                        // point further south; 90 and 270 do the same for east and west below.
                        final LatLng northPadLatLng =
                                SphericalUtil.computeOffset(northLatLng, delta, 0);

                        final LatLng southPadLatLng =
                                SphericalUtil.computeOffset(southLatLng, delta, 180);

                        addressesList.add(new MapGeoPosition(northPadLatLng.latitude, northPadLatLng.longitude));
                        addressesList.add(new MapGeoPosition(southPadLatLng.latitude, southPadLatLng.longitude));
                    }
                }

            } else {

                if (eastLatLng != null && westLatLng != null) {

                    final double distance =
                            SphericalUtil.computeDistanceBetween(eastLatLng, westLatLng);

                    final double minimalDistance = 350.0;

                    if (distance < minimalDistance) {

                        final double delta =
                                (minimalDistance - distance) / 2;

                        final LatLng eastPadLatLng =
                                SphericalUtil.computeOffset(eastLatLng, delta, 90);

                        final LatLng westPadLatLng =
                                SphericalUtil.computeOffset(westLatLng, delta, 270);

                        addressesList.add(new MapGeoPosition(eastPadLatLng.latitude, eastPadLatLng.longitude));
                        addressesList.add(new MapGeoPosition(westPadLatLng.latitude, westPadLatLng.longitude));
                    }
                }
            }
        }

        final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        // carLocation must be non-null here, since toLatLng is called on it directly.
        boundsBuilder.include(carLocation.toLatLng());

        for (final MapGeoPosition address : addressesList) {
            final LatLng addressLocation = address.toLatLng();
            boundsBuilder.include(addressLocation);
        }

        final LatLngBounds bounds = boundsBuilder.build();

        final int screenWidth = ScreenUtils.getScreenWidth();
        final int screenHeight = ScreenUtils.getScreenHeight();

        // Without a known screen size there is nothing to fit the bounds into, so the camera stays
        // where it is.
        if (screenWidth == 0 || screenHeight == 0) {

            return;
        }

        // The padding is 35% of the shorter screen side; example: a 1080×2340 screen gives 378 px.
        final int padding = (int) (Math.min(screenWidth, screenHeight) * 0.35);

        final CameraUpdate cameraUpdate =
                CameraUpdateFactory.newLatLngBounds(bounds, screenWidth, screenHeight, padding);

        // Posting runs the camera animation on a later turn of the current thread's message loop
        // rather than inside this call.
        new Handler().post(() -> GoogleMapView.this.animateCameraUpdate(cameraUpdate));
    }

    /**
     * OSM, custom and 2GIS tiles take the place of Google's base map: each tile's address comes
     * from the type's tile source.
     */
    protected void onMapConfigured(GoogleMap googleMap) {

        final OnlineTileSourceBase tileSource;

        switch (MapSettings.getInstance().getMapType()) {

            case OSM: {
                tileSource = TileSourceFactory.MAPNIK;
                break;
            }

            case CUSTOM: {
                tileSource = MapSettings.getInstance().getMapSource();
                break;
            }

            case DOUBLE_GIS: {
                tileSource = MapSettings.getInstance().get2GisMapSource();
                break;
            }

            default: {
                return;
            }
        }

        // MAP_TYPE_NONE hides Google's own tiles so that only the overlay's tiles are drawn.
        googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(new UrlTileProvider(
                tileSource.getTileSizePixels(), tileSource.getTileSizePixels()) {

            @Override
            public URL getTileUrl(int x, int y, int zoom) {

                try {

                    // Google's x, y and zoom are packed into an osmdroid tile index, and the
                    // source builds the tile address from that index.
                    return new URL(tileSource.getTileURLString(MapTileIndex.getTileIndex(zoom, x, y)));

                } catch (MalformedURLException e) {

                    // A tile without an address is left empty.
                    AppLogger.getInstance().logCaughtError(e);
                    return null;
                }
            }
        }));
    }

    @Override
    protected void showPositions(MapGeoPosition ownLocation, MapGeoPosition[] dataPositions) {

        if (dataPositions == null || dataPositions.length == 0) {

            return;
        }

        locked = true;
        final List<MapGeoPosition> addresses = new ArrayList<>(Arrays.asList(dataPositions));
        final MapSettings.MapType mapType = MapSettings.getInstance().getMapType();

        if (!MapSettings.getInstance().isBoundsPaddingDisabled()
                && (mapType == MapSettings.MapType.CUSTOM
                || mapType == MapSettings.MapType.OSM
                || mapType == MapSettings.MapType.DOUBLE_GIS)) {

            final LatLng northLatLng =
                    LatLngUtils.getExtremePoint(dataPositions, LatLngUtils.CompassDirection.NORTH);

            final LatLng southLatLng =
                    LatLngUtils.getExtremePoint(dataPositions, LatLngUtils.CompassDirection.SOUTH);

            final LatLng eastLatLng =
                    LatLngUtils.getExtremePoint(dataPositions, LatLngUtils.CompassDirection.EAST);

            final LatLng westLatLng =
                    LatLngUtils.getExtremePoint(dataPositions, LatLngUtils.CompassDirection.WEST);

            final double distanceBetweenNorthSouth = northLatLng != null && southLatLng != null
                    ? SphericalUtil.computeDistanceBetween(northLatLng, southLatLng) : Double.MAX_VALUE;

            final double distanceBetweenEastWest = eastLatLng != null && westLatLng != null
                    ? SphericalUtil.computeDistanceBetween(eastLatLng, westLatLng) : Double.MAX_VALUE;

            if (distanceBetweenNorthSouth < distanceBetweenEastWest) {

                if (northLatLng != null && southLatLng != null) {

                    final double distance =
                            SphericalUtil.computeDistanceBetween(northLatLng, southLatLng);

                    final double minimalDistance = 350.0;

                    if (distance < minimalDistance) {

                        final double delta =
                                (minimalDistance - distance) / 2;

                        final LatLng northPadLatLng =
                                SphericalUtil.computeOffset(northLatLng, delta, 0);

                        final LatLng southPadLatLng =
                                SphericalUtil.computeOffset(southLatLng, delta, 180);

                        addresses.add(new MapGeoPosition(northPadLatLng.latitude, northPadLatLng.longitude));
                        addresses.add(new MapGeoPosition(southPadLatLng.latitude, southPadLatLng.longitude));
                    }
                }

            } else {

                if (eastLatLng != null && westLatLng != null) {

                    final double distance =
                            SphericalUtil.computeDistanceBetween(eastLatLng, westLatLng);

                    final double minimalDistance = 350.0;

                    if (distance < minimalDistance) {

                        final double delta =
                                (minimalDistance - distance) / 2;

                        final LatLng eastPadLatLng =
                                SphericalUtil.computeOffset(eastLatLng, delta, 90);

                        final LatLng westPadLatLng =
                                SphericalUtil.computeOffset(westLatLng, delta, 270);

                        addresses.add(new MapGeoPosition(eastPadLatLng.latitude, eastPadLatLng.longitude));
                        addresses.add(new MapGeoPosition(westPadLatLng.latitude, westPadLatLng.longitude));
                    }
                }
            }
        }

        final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        if (ownLocation != null) {
            boundsBuilder.include(ownLocation.toLatLng());
        }

        for (final MapGeoPosition address : addresses) {
            final LatLng addressLocation = address.toLatLng();
            boundsBuilder.include(addressLocation);
        }

        final LatLngBounds bounds = boundsBuilder.build();
        CameraUpdate cameraUpdate = null;

        if (googleMap != null) {

            // Map padding is set before the bounds update is built, so the fit uses the padded
            // area of the map.
            updateMapPadding();

            // Main-screen and ripple views rely on the map padding alone; order history adds the
            // standard padding; other types fit into the whole screen with longMapPadding.
            if (markersDisplayingType == MarkersDisplayType.MAIN_SCREEN_CREWS
                    || markersDisplayingType == MarkersDisplayType.RIPPLE_ANIMATION) {

                cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 0);

            } else if (markersDisplayingType == MarkersDisplayType.ORDERS_HISTORY) {

                cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, standardMapPadding);

            } else {

                final int screenWidth = ScreenUtils.getScreenWidth();
                final int screenHeight = ScreenUtils.getScreenHeight();

                if (screenWidth == 0 || screenHeight == 0) {

                    return;
                }

                cameraUpdate =
                        CameraUpdateFactory.newLatLngBounds(bounds, screenWidth, screenHeight, longMapPadding);
            }

            if (cameraUpdate != null && googleMap != null) {

                final CameraUpdate cameraUpdateFinal = cameraUpdate;
                new Handler().post(() -> GoogleMapView.this.animateCameraWithCallback(cameraUpdateFinal));
            }
        }
    }

    @Override
    public void setMapPosition(MapGeoPosition position, boolean fromGps) {

        if (!centerOnLoad || googleMap == null || position == null || !position.isValid()) {

            return;
        }

        if (displayType == DisplayType.CREATE_ORDER) {

            // On the create-order screen, a GPS fix is animated only while the map is visible;
            // otherwise the camera jumps.
            fromGps = fromGps && mapVisible;
        }

        if (markersDisplayingType != MarkersDisplayType.ORDERS_HISTORY_DETAIL) {

            googleMap.setPadding(0, 0, 0, bottomPadding);
        }

        centerOnLoad = false;

        final LatLng center;

        // The pin correction is skipped in ripple animation and on the departure-with-crews view,
        // where the position is centred as it is.
        if (shouldUseCoordinatesCorrection
                && markersDisplayingType != MarkersDisplayType.RIPPLE_ANIMATION
                && markersDisplayingType != MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {

            final MapGeoPosition correctCenterPosition =
                    adjustCenterForPin(position, googleMap.getCameraPosition().zoom, false);

            center = new LatLng(correctCenterPosition.getLatitude(), correctCenterPosition.getLongitude());

        } else {

            center = new LatLng(position.getLatitude(), position.getLongitude());
        }

        final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(center);

        if (fromGps) {

            if (googleMap != null) {

                // A 500 ms glide for GPS updates; both ways of ending hand control back through
                // centerOnLoad.
                googleMap.animateCamera(cameraUpdate, 500, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        centerOnLoad = true;
                    }

                    @Override
                    public void onCancel() {
                        centerOnLoad = true;
                    }
                });
            }

        } else {

            if (googleMap != null) {

                googleMap.moveCamera(cameraUpdate);
                centerOnLoad = true;
            }
        }
    }

    protected boolean shouldHideMarker(MapMarkerDescriptor descriptor) {

        final OrderManager orderManager = OrderManager.getInstance();
        final Order order = orderManager.getCurrentOrder();

        if (descriptor != null) {

            if (descriptor.getMarkerId() > 0 && order != null &&
                    order.getRoute() != null &&
                    order.getRoute().length > 1 &&
                    markersDisplayingType != null &&
                    markersDisplayingType == MarkersDisplayType.RIPPLE_ANIMATION
                    && googleMap != null
                    && (int) googleMap.getCameraPosition().zoom <= 14) {

                return true;
            }

            return (descriptor.getMarkerId() == -100
                    || descriptor.getMarkerId() == -103
                    || descriptor.getMarkerId() == -101)
                    && markersDisplayingType == MarkersDisplayType.ORDERS_HISTORY_DETAIL;
        }

        return false;
    }

    @Override
    public void refreshCrewsMarkers() {

        if (googleMap != null) {

            final Order order = OrderManager.getInstance().getCurrentOrder();

            if (order != null) {

                final AddressAfterCreating address = order.getAddressAfterCreating();

                if (address != null) {

                    final boolean hasCoordinates = address.hasCoordinates();

                    if (!hasCoordinates) {

                        return;
                    }

                    lastPosition = new MapGeoPosition(address.getLatitude(), address.getLongitude());
                    final LatLng position = new LatLng(address.getLatitude(), address.getLongitude());

                    final float circleRadius = getScreenWidthInMeters();

                    final CircleOptions circleOptions = createCircleOptions(position);
                    final Circle radiusCircle = googleMap.addCircle(circleOptions);

                    radiusCircles.add(radiusCircle);
                    animateCircleRadius(radiusCircle, circleRadius, 0.0);
                    animateCircleFill(radiusCircle);
                }
            }
        }
    }

    @Override
    public void clearMarkers() {

        for (final Marker marker : markerCrews.keySet()) {

            marker.remove();
        }

        markerCrews.clear();

        if (routePolyline != null) {

            routePolyline.remove();
            routePolyline = null;
            firstMarker = null;
        }

        if (trackPolyline != null) {

            trackPolyline.remove();
            trackPolyline = null;
            secondMarker = null;
        }

        if (overlayPolyline != null) {

            overlayPolyline.remove();
            overlayPolyline = null;
            thirdMarker = null;
        }
    }

    @Override
    public void moveCameraTo(MapGeoPosition position, boolean fromGps) {

        if (googleMap != null) {

            float zoom;

            if (fromGps) {

                zoom = MapSettings.getInstance().getDefaultZoom();

            } else {

                zoom = googleMap.getCameraPosition().zoom;
            }

            if (zoom > 13 && !locked) {

                locked = true;
                final float finalZoom = zoom;
                new Handler().postDelayed(() -> GoogleMapView.this.animateCameraTo(position, finalZoom), 750L);

            } else {

                setMapPosition(position, true);
                locked = false;
            }
        }
    }

    @Override
    public void hideMarkers() {

        if (googleMap != null) {

            googleMap.stopAnimation();
        }

        locked = false;
    }

    @Override
    public void refreshPinLayer() {
        // ничего не делаем
    }

    @Override
    public void setZoom(float zoom) {

        if (googleMap != null) {

            final MapSettings settings = MapSettings.getInstance();

            final float minZoom = settings.hasZoomLimits() ? settings.getMinZoom() : googleMap.getMinZoomLevel();
            final float maxZoom = settings.hasZoomLimits() ? settings.getMaxZoom() : googleMap.getMaxZoomLevel();

            if (zoom <= maxZoom && zoom >= minZoom) {

                googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
            }
        }
    }

    @Override
    public MapGeoPosition createPosition(double x, double y) {

        final int mapRoadEventOffset = (int) getContext()
                .getResources().getDimension(R.dimen.map_road_event_offset);

        y = y - mapRoadEventOffset;

        if (googleMap != null) {

            final Point screenPoint = new Point((int) x, (int) Math.max(y, 0));
            final LatLng mapPoint = googleMap.getProjection().fromScreenLocation(screenPoint);

            return new MapGeoPosition(mapPoint.latitude, mapPoint.longitude);

        } else {

            return null;
        }
    }

    @Override
    protected void centerOnPosition(MapGeoPosition newPosition) {

    }

    /**
     * Wrapper with a throws clause so it fits the RxJava action in scheduleMarkerAnimation.
     */
    private void refreshMarker(Marker marker) throws Exception {

        animateMarkerStep(marker);
    }

    /**
     * Animate map zoom towards passed location
     *
     * @param point   location to zoom towards
     * @param zoomMax max zoom to achieve at the end of animation
     */
    private void animateZoomStep(LatLng point, int zoomMax, Long time) throws Exception {

        // Each tick adds 0.02 to the zoom, until the zoom reaches 1.125 times savedZoom or comes
        // within 0.02 of zoomMax. Example: from 14, steps stop near 15.75, about 88 ticks or
        // roughly 0.44 s at 5 ms a tick.
        if (point != null && googleMap != null && googleMap.getCameraPosition().zoom < savedZoom * 1.125f && googleMap.getCameraPosition().zoom + 0.02f < zoomMax) {

            final MapGeoPosition mapGeoPosition = new MapGeoPosition(point.latitude, point.longitude);

            // The target is shifted by the pin offset at each step, because the offset in latitude
            // shrinks as the zoom grows.
            final MapGeoPosition correctedMapGeoPosition =
                    adjustCenterForPin(mapGeoPosition, googleMap.getCameraPosition().zoom + 0.02f, false);

            final double animationZoom =
                    Math.min(googleMap.getCameraPosition().zoom + 0.02f, zoomMax);

            final CameraUpdate cameraUpdate = CameraUpdateFactory
                    .newLatLngZoom(new LatLng(correctedMapGeoPosition.getLatitude(),
                            correctedMapGeoPosition.getLongitude()), (float) animationZoom);

            googleMap.moveCamera(cameraUpdate);

        } else if (googleMap != null) {

            // The final tick ends the interval, restores the normal bottom padding, brings back
            // scroll gestures after 100 ms, and sets centerOnLoad again, which onDoubleTap had
            // cleared.
            routeSubscription.dispose();

            googleMap.setPadding(0, 0, 0, bottomPadding);

            scheduleScrollEnable();
            centerOnLoad = true;
        }
    }


    private void animateCameraTo(MapGeoPosition position, float zoom) {

        animateCameraZoomStep(position, zoom);
    }

    private void scheduleMarkerAnimation(final Marker marker, long time) {

        final Disposable disposable = Completable
                .timer(time, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> refreshMarker(marker), AppLogger.getInstance()::logCaughtError);

        subscriptions.add(disposable);
    }

    private boolean isSameMarkerPosition(Marker marker, MapMarkerDescriptor oldDescriptor, MapMarkerDescriptor newDescriptor) {

        if (marker != null && oldDescriptor != null && newDescriptor != null) {

            if (oldDescriptor.isSelected() && !newDescriptor.isSelected()
                    || !oldDescriptor.isSelected() && newDescriptor.isSelected()) {

                return false;
            }

            final LatLng oldPosition = new LatLng(NumberUtils.round(marker.getPosition().latitude, 5),
                    NumberUtils.round(marker.getPosition().longitude, 5));

            if (oldDescriptor.getPosition() == null
                    || oldDescriptor.getPosition().latitude <= 0
                    || oldDescriptor.getPosition().longitude <= 0) {

                return false;
            }

            final LatLng newPosition = new LatLng(NumberUtils.round(oldDescriptor.getPosition().latitude, 5),
                    NumberUtils.round(oldDescriptor.getPosition().longitude, 5));

            return newPosition.equals(oldPosition);
        }

        return false;
    }

    private void setMarkerPosition(Marker marker, LatLng position) {

        if (marker != null && position != null) {

            marker.setPosition(position);
        }
    }

    /**
     * The height left for the map: screen height minus the status bar and twice the pin's top
     * margin. The status bar is subtracted only on API levels above M. Example: 2340 - 72 - 2×300
     * = 1668. onDoubleTap uses it as bottom padding.
     */
    private int computeMapHeight() {

        final int screenHeight = ScreenUtils.getScreenHeight();
        final int topPadding = getPinViewTopMarginPx();
        final int statusBarHeight = Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? ScreenUtils.getStatusBarHeight() : 0;

        return screenHeight - statusBarHeight - (topPadding * 2);
    }

    private void updateMarkerIcon(Marker marker, float rotation) {

        final MapMarkerDescriptor descriptor = markerCrews.get(marker);

        if (descriptor == null) {

            return;
        }

        Bitmap iconBitmap = BitmapUtils.rotate(
                CrewType.getIcon(descriptor.getCrewTypeIconId(CrewSorter.getCurrentCrewTypeId())), rotation);

        if (isSelectedCrew(descriptor) && descriptor.getMarkerId() > 0) {

            final Bitmap selectionBitmap = getSelectionBitmap();

            if (selectionBitmap != null) {

                iconBitmap = BitmapUtils.overlay(iconBitmap, selectionBitmap);
            }
        }

        final BitmapDescriptor mapAnnotationDescriptor =
                BitmapDescriptorFactory.fromBitmap(iconBitmap);

        marker.setIcon(mapAnnotationDescriptor);
    }

    /**
     * Sets map padding for the current display type, so camera fits and centring leave room for
     * the screen's panels. Example: main-screen crews with standard 48 and bottom 200 get 48, 48,
     * 48, 248.
     */
    private void updateMapPadding() {

        if (googleMap != null) {

            if (markersDisplayingType == MarkersDisplayType.MAIN_SCREEN_CREWS) {

                googleMap.setPadding(standardMapPadding, standardMapPadding,
                        standardMapPadding, bottomPadding + standardMapPadding);
                return;

            } else if (markersDisplayingType == MarkersDisplayType.PRE_SCREEN_CREWS) {

                googleMap.setPadding(standardMapPadding, standardMapPadding,
                        standardMapPadding, standardMapPadding);

            } else if (markersDisplayingType == MarkersDisplayType.RIPPLE_ANIMATION) {

                final OrderManager orderManager = OrderManager.getInstance();
                final MapGeoPosition[] orderRoute = orderManager.getOrderRoute();

                // With a route of two or more points, the side padding is halved to leave more
                // width for the route.
                if (orderRoute != null && orderRoute.length > 1) {

                    googleMap.setPadding(standardMapPadding / 2, standardMapPadding,
                            standardMapPadding / 2, bottomPadding + (int) (standardMapPadding * 0.75));
                    return;
                }

                googleMap.setPadding(standardMapPadding, standardMapPadding,
                        standardMapPadding, bottomPadding + (int) (standardMapPadding * 0.75));

            } else if (markersDisplayingType == MarkersDisplayType.CHAT
                    || markersDisplayingType == MarkersDisplayType.DRIVER_LOCATION) {

                googleMap.setPadding(0, standardMapPadding, 0, standardMapPadding);

            } else if (markersDisplayingType == MarkersDisplayType.ORDERS_HISTORY_DETAIL
                    || markersDisplayingType == MarkersDisplayType.ORDERS_HISTORY) {

                googleMap.setPadding(0, (int) (standardMapPadding * 2.25), 0, (int) (standardMapPadding * 2.5));

            } else if (markersDisplayingType == MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                    || markersDisplayingType == MarkersDisplayType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {

                googleMap.setPadding(standardMapPadding / 2, standardMapPadding,
                        standardMapPadding / 2, bottomPadding);
                return;

            } else {

                googleMap.setPadding(0, standardMapPadding, 0, bottomPadding);
            }
        }
    }

    /**
     * The circle starts at radius 0 with the light accent fill and no outline. Its z index 4 puts
     * it above the polylines and below system markers.
     */
    private CircleOptions createCircleOptions(LatLng position) {

        final CircleOptions result = new CircleOptions();

        result.center(position);
        result.radius(0.0);
        result.fillColor(accentColorLight);
        result.strokeColor(Color.TRANSPARENT);
        result.zIndex(4.0f);

        return result;
    }

    /**
     * Starts the double-tap zoom. It ends any earlier zoom run, records the starting zoom, and
     * turns scroll gestures off. A 5 ms interval then drives animateZoomStep on the main thread.
     * onBackpressureLatest drops ticks the main thread cannot keep up with rather than queueing
     * them.
     */
    private void startZoomToPoint(LatLng point, int zoomMax) {

        if (routeSubscription != null && !routeSubscription.isDisposed()) {

            routeSubscription.dispose();
        }

        if (googleMap != null) {

            savedZoom = googleMap.getCameraPosition().zoom;

            googleMap.getUiSettings().setScrollGesturesEnabled(false);
        }

        // one zoom step every 5 ms on the main thread
        routeSubscription = Flowable.interval(0L, 5L, TimeUnit.MILLISECONDS)
                .onBackpressureLatest()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(time -> GoogleMapView.this.animateZoomStep(point, zoomMax, time));
    }

    /**
     * The icon is the marker's CustomMarkerView drawn into a bitmap, including the hidden state
     * from shouldHideMarker.
     */
    private MarkerOptions createMarkerOptions(MapMarkerDescriptor descriptor) {

        final LatLng position = descriptor.getPosition();

        final MarkerOptions result = new MarkerOptions();
        result.position(position);

        final CustomMarkerView markerView =
                createMarkerView(descriptor, shouldHideMarker(descriptor));

        final Bitmap mapMarkerBitmap = BitmapUtils.fromView(markerView);
        final BitmapDescriptor mapAnnotationDescriptor =
                BitmapDescriptorFactory.fromBitmap(mapMarkerBitmap);

        result.icon(mapAnnotationDescriptor);

        return result;
    }

    private void animateMarkerStep(final Marker marker) {

        final KeyPoint startPoint = pollQueuedCrew(marker);
        final MapMarkerDescriptor descriptor = markerCrews.get(marker);

        // Nothing to animate. Crew markers on the main and pre screens go back to the default icon
        // rotation.
        if (startPoint == null) {

            if (descriptor != null && descriptor.getMarkerId() > 0
                    && (markersDisplayingType == MarkersDisplayType.MAIN_SCREEN_CREWS
                    || markersDisplayingType == MarkersDisplayType.PRE_SCREEN_CREWS)) {

                updateMarkerIcon(marker, BitmapUtils.getDefaultRotation());
            }

            return;
        }

        if (descriptor == null) {

            return;
        }

        final Queue<KeyPoint> points = descriptor.getCrewQueue();

        if (points.isEmpty()) {

            return;
        }

        final KeyPoint endPoint = points.peek();

        if (endPoint != null && endPoint.hasLocation()) {

            float startBearing = startPoint.getBearingTo(endPoint);

            // -1 means the key points carry no bearing, so the heading is computed from the two
            // coordinates.
            if (startBearing == -1.0f) {

                final LatLngUtils latLngUtils = new LatLngUtils();
                startBearing = latLngUtils.getBearing(startPoint.getLatLng(), endPoint.getLatLng());
            }

            if (descriptor.getMarkerId() > 0) {

                updateMarkerIcon(marker, startBearing);
            }

            long duration;

            // A non-zero actual duration is the time left from an interrupted leg, stored by the
            // end listener, so a resumed leg keeps to the original schedule.
            if (startPoint.getActualDuration() != 0) {

                duration = startPoint.getActualDuration();

            } else {

                duration = startPoint.getDuration();
            }

            final ValueAnimator valueAnimator = ValueAnimator
                    .ofObject(new LatLngUtils
                            .LatLngEvaluator(), startPoint.getLatLng(), endPoint.getLatLng());

            if (!startPoint.isSameLocation(endPoint)) {

                if (descriptor.getMarkerId() == 1) {
                    AppLogger.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM",
                            String.format(Locale.US, "dynamic %1$s -> %2$s in %3$d ms %4$d point in queue", startPoint.getLatLng().toString(), endPoint.getLatLng().toString(), duration, points.size()));
                }

                valueAnimator.setDuration(duration);
                valueAnimator.setInterpolator(linearInterpolator);

                final ValueAnimator.AnimatorUpdateListener animatorUpdateListener =
                        createAnimatorUpdateListener(marker, startPoint, descriptor);

                valueAnimator.addUpdateListener(animatorUpdateListener);
                final Animator.AnimatorListener markerAnimatorListener =
                        createMarkerAnimatorListener(marker, startPoint, endPoint, duration, valueAnimator, descriptor, points);

                valueAnimator.addListener(markerAnimatorListener);

                // The animator stays in animators until its end callback removes it.
                animators.add(valueAnimator);
                valueAnimator.start();

            } else {

                // Start and end are at the same place, so the end point is dropped and the marker
                // waits out the leg's duration before the next step.
                points.poll();
                scheduleMarkerAnimation(marker, duration);

                if (descriptor.getMarkerId() == 1) {
                    AppLogger.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM",
                            String.format(Locale.US, "static1 %1$s in %2$d ms", startPoint.getLatLng().toString(), duration));
                }
            }
        }
    }

    private void stopAutoScroll() {

        mapReady = false;
        shouldAnimate = true;

        if (mainHandler != null && pendingRunnable != null) {

            mainHandler.removeCallbacks(pendingRunnable);
            mainHandler = null;
            pendingRunnable = null;
        }

        if (googleMap != null && googleMap.getUiSettings().isScrollGesturesEnabled()) {

            googleMap.getUiSettings().setScrollGesturesEnabled(false);
            googleMap.getUiSettings().setZoomGesturesEnabled(false);
        }
    }

    private void drawRoutePolyline(RouteMarkerDescriptor descriptor) {

        if (routePolyline == null && firstMarker == null && isMarkerSelectable()) {

            final MapGeoPosition[] routePoints = descriptor.getRoutePoints();

            if (routePoints != null && routePoints.length > 0 && googleMap != null) {

                final PolylineOptions options = new PolylineOptions()
                        .width(descriptor.getStandardRouteWidth())
                        .color(descriptor.getRouteColor())
                        .geodesic(true);

                for (final MapGeoPosition point : routePoints) {

                    final LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
                    options.add(latLng);
                }

                routePolyline = googleMap.addPolyline(options);
                routePolyline.setZIndex(2.0f);

                firstMarker = descriptor;
            }
        }
    }

    private void animateCameraZoomStep(final MapGeoPosition position, final float zoom) {

        final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(position.toLatLng(), zoom);

        if (googleMap != null) {

            googleMap.animateCamera(cameraUpdate, 2000, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    if (zoom > 13 && isRippleAnimation()) {
                        animateCameraZoomStep(position, zoom - 0.04f);
                    }
                }

                @Override
                public void onCancel() {
                    locked = false;
                }
            });
        }
    }

    private void drawTrackPolyline(RouteMarkerDescriptor descriptor) {

        if (trackPolyline == null && secondMarker == null) {

            final MapGeoPosition[] routePoints = descriptor.getRoutePoints();

            if (routePoints != null && routePoints.length > 0 && googleMap != null) {

                final PolylineOptions options = new PolylineOptions()
                        .width(descriptor.getStandardRouteWidth())
                        .color(descriptor.getRouteColor())
                        .geodesic(true);

                for (final MapGeoPosition point : routePoints) {

                    final LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
                    options.add(latLng);
                }

                trackPolyline = googleMap.addPolyline(options);
                trackPolyline.setZIndex(3.0f);

                secondMarker = descriptor;
            }
        }
    }

    private void updateMarkerData(Marker marker, MapMarkerDescriptor descriptor) {

        final MapMarkerDescriptor oldMarkerDescriptor =
                markerCrews.get(marker);

        if (oldMarkerDescriptor != null && oldMarkerDescriptor != descriptor) {

            oldMarkerDescriptor.setCrewQueue(descriptor.getCrewQueue());
        }
    }

    private void removeStaleMarkers(List<MapMarkerDescriptor> positions) {

        final List<Marker> removedMarkers = new ArrayList<>();

        MapMarkerDescriptor crewPosition;

        for (final Marker marker : markerCrews.keySet()) {

            if (marker == null) {

                continue;
            }

            crewPosition = markerCrews.get(marker);

            if (crewPosition == null || crewPosition.getMarkerId() == null) {

                continue;
            }

            // A marker is kept only when its descriptor is still in the incoming list and either
            // it is a system marker (negative ID) or its position still matches. Negative IDs then
            // go through the switch below. A crew marker with ID 0 or above whose position changed
            // falls through to removal, as does any marker that is no longer listed, and
            // showCrewMarkers then creates it again.
            if (containsMarker(positions, crewPosition)
                    && (crewPosition.getMarkerId() < 0
                    || (containsMarker(positions, crewPosition) && isSameMarkerPosition
                    (marker, findMatchingCrew(crewPosition, positions), crewPosition)))) {

                if (crewPosition.getMarkerId() >= 0) {

                    continue;
                }

                // The incoming descriptor with the same ID, which the location checks below
                // compare against.
                final MapMarkerDescriptor positionFromStorage = findMarkerById(crewPosition.getMarkerId(), positions);

                // The display types in which address markers -103, -101 and -100 may stay on the
                // map.
                final boolean isOrderedAddressWithAvailableCrews = markersDisplayingType == MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                        || markersDisplayingType == MarkersDisplayType.MAIN_SCREEN_CREWS
                        || markersDisplayingType == MarkersDisplayType.RIPPLE_ANIMATION
                        || markersDisplayingType == MarkersDisplayType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                        || markersDisplayingType == MarkersDisplayType.ORDERED_CREW_AND_ARRIVAL_ADDRESS;

                // "continue" keeps the marker, "break" removes it
                switch (crewPosition.getMarkerId()) {

                    case -105: {

                        // This marker is kept only while no rebuild is pending and the marker's
                        // time range is current. Dropping it consumes the rebuild request.
                        if (!NavigationSettings.getInstance().isRouteRebuildRequested()
                                && isWithinTimeRange(crewPosition.getStartTime(), crewPosition.getEndTime())) {

                            continue;
                        }

                        NavigationSettings.getInstance().setRouteRebuildRequested(false);

                        break;
                    }

                    case -103: {

                        // Kept only on the listed display types and only when the incoming
                        // descriptor is at the same location.
                        if (isOrderedAddressWithAvailableCrews
                                && isSameLocation(crewPosition, positionFromStorage)) {

                            continue;
                        }

                        break;
                    }

                    case -102: {

                        // Removed once it leaves the list or the incoming copy reports another
                        // position; kept otherwise, including when no incoming copy is found.
                        if (!containsMarker(positions, crewPosition)
                                || (positionFromStorage != null
                                && !LatLngUtils.isSamePosition(positionFromStorage.getPosition(), crewPosition.getPosition()))) {

                            break;
                        }

                        continue;
                    }

                    case -101: {

                        // Reads as: on the main screen, remove if moved. Otherwise remove on the
                        // pre-screen, remove on any type outside the four listed, and remove if
                        // moved.
                        final boolean shouldRemoveMarker = markersDisplayingType == MarkersDisplayType.MAIN_SCREEN_CREWS
                                ? !isSameLocation(crewPosition, positionFromStorage)
                                : markersDisplayingType == MarkersDisplayType.PRE_SCREEN_CREWS
                                || markersDisplayingType != MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                && markersDisplayingType != MarkersDisplayType.RIPPLE_ANIMATION
                                && markersDisplayingType != MarkersDisplayType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                && markersDisplayingType != MarkersDisplayType.ORDERED_CREW_AND_ARRIVAL_ADDRESS
                                || !isSameLocation(crewPosition, positionFromStorage);

                        if (shouldRemoveMarker) {

                            break;
                        }

                        continue;
                    }

                    case -100: {

                        // A moved marker is always removed. On the main screen it must also keep
                        // the same non-null tag. Elsewhere it is kept only on the four listed
                        // display types.
                        if (!isSameLocation(crewPosition, positionFromStorage)) {

                            break;
                        }

                        final MarkersDisplayType currentMarkersDisplayingType = markersDisplayingType;

                        if (currentMarkersDisplayingType == MarkersDisplayType.MAIN_SCREEN_CREWS) {

                            final Integer lastDestinationId = getMarkerTag(positionFromStorage);
                            final Integer currentDestinationId = getMarkerTag(crewPosition);

                            if (lastDestinationId == null || currentDestinationId == null
                                    || !lastDestinationId.equals(currentDestinationId)) {

                                break;
                            }

                            continue;
                        }

                        if (currentMarkersDisplayingType != MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                && currentMarkersDisplayingType != MarkersDisplayType.RIPPLE_ANIMATION
                                && currentMarkersDisplayingType != MarkersDisplayType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                && currentMarkersDisplayingType != MarkersDisplayType.ORDERED_CREW_AND_ARRIVAL_ADDRESS
                                || !isSameLocation(crewPosition, positionFromStorage)) {

                            break;
                        }

                        continue;
                    }

                    default: {

                        continue;
                    }
                }
            }

            removedMarkers.add(marker);
        }

        for (final Marker marker : removedMarkers) {

            markerCrews.remove(marker);

            marker.remove();
        }
    }

    private void drawOverlayPolyline(RouteMarkerDescriptor descriptor) {

        if (overlayPolyline == null && thirdMarker == null) {

            final MapGeoPosition[] routePoints = descriptor.getRoutePoints();

            if (routePoints != null && routePoints.length > 0 && googleMap != null) {

                final PolylineOptions options = new PolylineOptions()
                        .width(descriptor.getStandardRouteWidth())
                        .color(descriptor.getRouteColor())
                        .geodesic(true);

                for (final MapGeoPosition point : routePoints) {

                    final LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
                    options.add(latLng);
                }

                overlayPolyline = googleMap.addPolyline(options);
                overlayPolyline.setZIndex(2.0f);

                thirdMarker = descriptor;
            }
        }
    }

    private void clearObsoletePolylines() {

        if (googleMap == null) {

            return;
        }

        final OrderManager orderManager = OrderManager.getInstance();
        final Order currentOrder = orderManager.getCurrentOrder();

        MapGeoPosition[] orderRoute;

        if (currentOrder != null) {

            orderRoute = currentOrder.getRoute();

        } else {

            orderRoute = orderManager.getPreliminaryOptions();
        }

        final boolean orderedFinished = currentOrder != null && currentOrder.isFinished();

        if (routePolyline != null && firstMarker != null
                && (orderRoute == null || orderRoute.length == 0
                || orderManager.isRouteChanged(firstMarker.getRoutePoints(), orderRoute)
                || orderedFinished
                || !isMarkerSelectable())) {

            routePolyline.remove();
            firstMarker = null;
            routePolyline = null;
        }

        final MapGeoPosition[] fullRoute = currentOrder != null
                ? currentOrder.getFullRoute() : null;
        final boolean driverOnOrder = currentOrder != null && currentOrder.isDriverOnOrder();

        if (secondMarker != null && trackPolyline != null &&
                (fullRoute == null || fullRoute.length == 0
                        || driverOnOrder || orderManager.isRouteChanged(secondMarker.getRoutePoints(), fullRoute))) {

            trackPolyline.remove();
            secondMarker = null;
            trackPolyline = null;
        }

        final MapGeoPosition[] driverRoute = currentOrder != null
                ? currentOrder.getDriverRoute() : null;

        if (thirdMarker != null && overlayPolyline != null &&
                (driverRoute == null || driverRoute.length == 0
                        || orderManager.isRouteChanged(thirdMarker.getRoutePoints(), driverRoute))) {

            overlayPolyline.remove();
            thirdMarker = null;
            overlayPolyline = null;
        }
    }

    private void scheduleScrollEnable() {

        mainHandler = new Handler();
        pendingRunnable = GoogleMapView.this::enableMapGestures;
        mainHandler.postDelayed(pendingRunnable, 100L);
    }

    private Animator.AnimatorListener createMarkerAnimatorListener(
            final Marker marker, final KeyPoint startPoint, final KeyPoint endPoint,
            final long duration, final ValueAnimator valueAnimator,
            final MapMarkerDescriptor descriptor, final Queue<KeyPoint> points) {

        return new Animator.AnimatorListener() {

            @Override
            public void onAnimationRepeat(Animator animation) {

                // nothing
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // onAnimationStart sets visible to false and onAnimationCancel sets it to true,
                // and Android calls onAnimationEnd after a cancel too, so true here means the leg
                // was interrupted.
                if (descriptor.isVisible()) {

                    final long alreadyPassed = System.currentTimeMillis() - startPoint.getTimestamp();

                    if (descriptor.getMarkerId() == 1) {
                        AppLogger.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM", "animation canceled");
                    }

                    // The time left on the leg is stored. Example: a 3000 ms leg stopped after
                    // 1200 ms keeps 1800 ms. The start point, moved to where the marker stopped,
                    // stays as the crew point, so the next step resumes from there.
                    startPoint.setActualDuration(Math.max(duration - alreadyPassed, 0));

                    descriptor.setCrew(startPoint);

                } else {

                    if (descriptor.getMarkerId() == 1) {
                        AppLogger.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM", "animation finished");
                    }

                    // After a finished leg the crew point is cleared, so pollQueuedCrew takes the
                    // queue head, which is this leg's end point, as the next start. With nothing
                    // queued the marker rests on the end point.
                    if (!points.isEmpty()) {

                        descriptor.setCrew(null);
                        animateMarkerStep(marker);

                    } else {

                        descriptor.setCrew(endPoint);
                    }
                }

                animators.remove(valueAnimator);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                descriptor.setVisible(true);
            }

            @Override
            public void onAnimationStart(Animator animation) {

                descriptor.setVisible(false);

                if (descriptor.getMarkerId() == 1) {
                    AppLogger.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM", "animation start");
                }

                // The start time and a zero actual duration are stored so that a cancel can work
                // out the time left for this run.
                startPoint.setTimestamp(System.currentTimeMillis());
                startPoint.setActualDuration(0);
            }
        };
    }

    /**
     * Each animation frame goes to onMarkerAnimationUpdate with this leg's marker, start point and
     * descriptor.
     */
    private ValueAnimator.AnimatorUpdateListener createAnimatorUpdateListener(
            final Marker marker, final KeyPoint startPoint, final MapMarkerDescriptor descriptor) {

        return animation -> GoogleMapView.this.onMarkerAnimationUpdate(startPoint, descriptor, marker, animation);
    }

    private KeyPoint pollQueuedCrew(Marker marker) {

        if (marker == null) {

            return null;
        }

        final MapMarkerDescriptor descriptor = markerCrews.get(marker);

        if (descriptor == null) {

            return null;
        }

        if (descriptor.getMarkerId() == null || descriptor.getMarkerId() < 0) {

            return null;
        }

        final Queue<KeyPoint> points = descriptor.getCrewQueue();

        if (points.size() <= 1) {

            return null;
        }

        final KeyPoint dynamicPoint = descriptor.getCrew();

        if (dynamicPoint != null && dynamicPoint.hasLocation()) {

            return dynamicPoint;

        } else {

            return points.poll();
        }
    }

    private Marker findMarkerForCrew(MapMarkerDescriptor position) {

        if (position == null) {

            return null;
        }

        MapMarkerDescriptor descriptor;

        for (final Marker marker : markerCrews.keySet()) {

            descriptor = markerCrews.get(marker);

            if (descriptor == null) {

                continue;
            }

            if (descriptor.getMarkerId() == null) {

                continue;
            }

            if (descriptor.getMarkerId() >= 0) {

                final boolean hasIdentifiers = position.getMarkerId() != null
                        && position.getMarkerId().equals(descriptor.getMarkerId());

                if (hasIdentifiers) {

                    return marker;

                } else {

                    continue;
                }
            }

            if (descriptor.getMarkerId() < 0) {

                if (isSystemMarker(position)) {

                    if (position.getMarkerId() != null && position.getMarkerId().equals(descriptor.getMarkerId())) {

                        return marker;
                    }

                    continue;
                }

                if (descriptor.getMarkerId() == -102) {

                    final boolean isSamePosition = LatLngUtils
                            .isSamePosition(position.getPosition(), descriptor.getPosition());

                    if (isSamePosition) {

                        return marker;
                    }

                    continue;
                }

                final boolean isSamePosition = LatLngUtils
                        .isSamePosition(position.getPosition(), marker.getPosition());

                if (isSamePosition) {

                    return marker;
                }
            }
        }

        return null;
    }

    private MapMarkerDescriptor findMatchingCrew(MapMarkerDescriptor crew, List<MapMarkerDescriptor> positions) {

        if (positions == null || positions.isEmpty() || crew == null) {

            return null;
        }

        for (final MapMarkerDescriptor tmpCrew : positions) {

            if (tmpCrew.getMarkerId().equals(crew.getMarkerId())) {

                return tmpCrew;
            }
        }

        return null;
    }

    /**
     * Converts a change in finger distance into zoom levels, with a factor of 1.55 per level; the
     * second argument is the previous distance in pixels. Example: 300 to 465 px gives +1, and 300
     * to 200 px gives about -0.93.
     */
    private float computeZoomDelta(float scale, float previousZoom) {

        return (float) (Math.log(scale / previousZoom) / Math.log(1.55f));
    }

    /**
     * Hides the two views whose tags come from the native methods, if the layout contains them.
     */
    private void hideMapBranding() {

        final View watermark = findViewWithTag(getWatermark());

        if (watermark != null) {

            watermark.setVisibility(GONE);
        }

        final View copyrights = findViewWithTag(getCopyrights());

        if (copyrights != null) {

            copyrights.setVisibility(GONE);
        }
    }

    /**
     * Builds the handler for pinches that dispatchTouchEvent passes on. The first update after a
     * reset only records the finger distance. Later updates at least 40 ms apart zoom by the
     * distance change, around the target point when there is one. Steps that would leave the zoom
     * range, or are no larger than 0.01, are skipped.
     */
    private void initTouchZoomHandler() {

        touchZoomHandler = new PinchGestureDetector(new PinchGestureDetector.PinchListener() {

            @Override
            public void onPinchUpdate(PinchGestureDetector.PinchState pinchState) {

                if (previousZoom != -1) {

                    if (pinchState.getEventTime() - startTime < 40) {

                        return;
                    }

                    startTime = pinchState.getEventTime();

                    LatLng targetPoint = null;

                    if (getTargetLatLng(true) != null) {

                        targetPoint = getTargetLatLng(true);

                    } else {

                        targetPoint = getMapCurrentPoint();
                    }

                    CameraUpdate cameraUpdate = null;

                    if (targetPoint != null && googleMap != null) {

                        final Point pointOnMap =
                                googleMap.getProjection().toScreenLocation(targetPoint);
                        final float deltaZoom =
                                computeZoomDelta(pinchState.getDistance(), previousZoom);

                        if (isZoomInRange(deltaZoom) && (deltaZoom > 0.01f || deltaZoom < -0.01f)) {

                            cameraUpdate = CameraUpdateFactory.zoomBy(deltaZoom, pointOnMap);
                            googleMap.moveCamera(cameraUpdate);
                        }

                    } else if (googleMap != null) {

                        final float deltaZoom =
                                computeZoomDelta(pinchState.getDistance(), previousZoom);

                        if (isZoomInRange(deltaZoom) && (deltaZoom > 0.01f || deltaZoom < -0.01f)) {

                            cameraUpdate = CameraUpdateFactory.zoomBy(deltaZoom);
                            googleMap.moveCamera(cameraUpdate);
                        }
                    }

                    autoCenterEnabled = false;
                }

                // The distance is recorded even for skipped or throttled-out steps, so the next
                // step measures from the latest finger spread.
                previousZoom = pinchState.getDistance();
            }

            @Override
            public void onPinchEnd() {

                previousZoom = -1;
                clearMarkersRemoved();
            }
        });
    }

    private void initZoomListener() {

        presenter.setCallback(new TouchHandler.Callback() {
            @Override
            public void onZoomEnd() {

                currentZoom = -1;
            }

            @Override
            public void onZoomChange(final PinchGestureDetector.PinchState pinchState) {

                // animationEnabled set here keeps dispatchTouchEvent from feeding the gesture
                // detector for the rest of the zoom.
                animationEnabled = true;
                cancelGeocodeSubscription();
                removeDelayCallback();

                if (currentZoom != -1) {

                    if (pinchState.getEventTime() - startTime < 75) {

                        return;
                    }

                    startTime = pinchState.getEventTime();

                    LatLng targetPoint = null;

                    if (getTargetLatLng(false) != null) {

                        targetPoint = getTargetLatLng(false);

                    } else {

                        targetPoint = getMapCurrentPoint();
                    }

                    CameraUpdate cameraUpdate = null;

                    if (targetPoint != null && googleMap != null) {

                        final Point pointOnMap =
                                googleMap.getProjection().toScreenLocation(targetPoint);
                        final float deltaZoom =
                                computeZoomDelta(pinchState.getDistance(), currentZoom);

                        if (isZoomInRange(deltaZoom) && (deltaZoom > 0.01f || deltaZoom < -0.01f)) {

                            // centerOnLoad is cleared for the zoom, which makes setMapPosition and the
                            // double-tap handler do nothing until it is set again.
                            centerOnLoad = false;
                            cameraUpdate = CameraUpdateFactory.zoomBy(deltaZoom, pointOnMap);

                            if (googleMap != null) {

                                googleMap.animateCamera(cameraUpdate, 50, new GoogleMap.CancelableCallback() {
                                    @Override
                                    public void onFinish() {
                                        // Both ways of ending the 50 ms zoom schedule the same
                                        // follow-up, so an interrupted step restores state like a
                                        // finished one.
                                        scheduleAnimationReset();
                                        scheduleAnimationRestore();
                                    }

                                    @Override
                                    public void onCancel() {
                                        scheduleAnimationReset();
                                        scheduleAnimationRestore();
                                    }
                                });
                            }
                        }

                    } else if (googleMap != null) {

                        final float deltaZoom =
                                computeZoomDelta(pinchState.getDistance(), currentZoom);

                        if (isZoomInRange(deltaZoom) && (deltaZoom > 0.01f || deltaZoom < -0.01f)) {

                            centerOnLoad = false;
                            cameraUpdate = CameraUpdateFactory.zoomBy(deltaZoom);

                            if (googleMap != null) {

                                googleMap.animateCamera(cameraUpdate, 50, new GoogleMap.CancelableCallback() {
                                    @Override
                                    public void onFinish() {
                                        scheduleAnimationReset();
                                        scheduleAnimationRestore();
                                    }

                                    @Override
                                    public void onCancel() {
                                        scheduleAnimationReset();
                                        scheduleAnimationRestore();
                                    }
                                });
                            }
                        }
                    }
                }

                currentZoom = pinchState.getDistance();
            }

            @Override
            public void onDoubleTap() {

                // Acts only when no camera move holds centerOnLoad.
                if (googleMap != null && centerOnLoad) {

                    final MapSettings settings = MapSettings.getInstance();

                    final float zoomMax = settings.hasZoomLimits()
                            ? settings.getMaxZoom() : googleMap.getMaxZoomLevel();

                    // With no target from getTargetLatLng, the tapped point is used and the bottom
                    // padding stays at bottomPadding; with a target, the padding becomes
                    // computeMapHeight, which raises the area the camera centres in.
                    LatLng point = getTargetLatLng(false);
                    final boolean isZoomOut = point == null;

                    if (point == null) {

                        point = getClickPoint();
                    }

                    if (point != null) {

                        centerOnLoad = false;

                        stopAutoScroll();
                        googleMap.setPadding(0, 0, 0, isZoomOut ? bottomPadding : computeMapHeight());

                        startZoomToPoint(point, (int) zoomMax);

                        autoCenterEnabled = false;
                    }
                }
            }
        });
    }

    /**
     * Turns the last recorded touch into a map point; null before any touch or without a map.
     */
    private LatLng getClickPoint() {

        LatLng clickPoint = null;

        if (touchEvent != null) {

            final Point point = new Point();
            point.x = (int) touchEvent.getX();
            point.y = (int) touchEvent.getY();

            if (googleMap != null) {

                clickPoint = googleMap.getProjection().fromScreenLocation(point);
            }
        }

        return clickPoint;
    }

    private float getScreenWidthInMeters() {

        if (googleMap != null) {

            // Measures the ground distance in metres between two points 380 px apart around the
            // horizontal middle of the view's top row; refreshCrewsMarkers uses it as the circle's
            // final radius. Without a map the result is 0.
            final Point leftLocation = new Point((ScreenUtils.getScreenWidth() / 2) - 190, 0);
            final Point rightLocation = new Point((ScreenUtils.getScreenWidth() / 2) + 190, 0);

            final LatLng latLngLeft = googleMap.getProjection().fromScreenLocation(leftLocation);
            final LatLng latLngRight = googleMap.getProjection().fromScreenLocation(rightLocation);

            final float[] distance = new float[1];

            // Location.distanceBetween writes the metres into distance[0].
            Location.distanceBetween(latLngLeft.latitude, latLngLeft.longitude,
                    latLngRight.latitude, latLngRight.longitude, distance);

            return distance[0];
        }

        return 0.0f;
    }

    /**
     * The tag of one view that hideMapBranding hides; the value comes from the native library.
     */
    private native String getCopyrights();

    private native String getWatermark();

    /**
     * Takes a zoom delta and checks whether the current zoom plus that delta stays within the
     * configured limits, or the map's own range when none are set. Example: at 17.5 with max 18, a
     * delta of +1 gives 18.5 and the step is rejected, not clamped.
     */
    private boolean isZoomInRange(float zoom) {

        if (googleMap != null) {

            float minZoom,
                    maxZoom;

            if (MapSettings.getInstance().hasZoomLimits()) {

                minZoom = MapSettings.getInstance().getMinZoom();
                maxZoom = MapSettings.getInstance().getMaxZoom();

            } else {

                minZoom = googleMap.getMinZoomLevel();
                maxZoom = googleMap.getMaxZoomLevel();
            }

            final float currentZoom = zoom + googleMap.getCameraPosition().zoom;

            return currentZoom >= minZoom && currentZoom <= maxZoom;
        }

        return false;
    }

    /**
     * Fades the circle's fill from the light to the transparent accent colour over 5.5 s, blending
     * the colours with argbEvaluator. Whether it finishes or is cancelled, the circle is removed
     * from radiusCircles and from the map.
     */
    public void animateCircleFill(final Circle circle) {

        final ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setIntValues(accentColorLight, accentColorTransparent);
        valueAnimator.setEvaluator(argbEvaluator);

        final ValueAnimator.AnimatorUpdateListener animatorUpdateListener = animation -> {

            final int animatedFraction = (Integer) animation.getAnimatedValue();
            circle.setFillColor(animatedFraction);
        };

        valueAnimator.addUpdateListener(animatorUpdateListener);
        valueAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationCancel(final Animator animation) {

                radiusCircles.remove(circle);
                circle.remove();
                super.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationEnd(final Animator animation) {

                if (circle != null) {

                    radiusCircles.remove(circle);
                    circle.remove();
                }

                super.onAnimationEnd(animation);
            }
        });

        valueAnimator.setDuration(5500);
        valueAnimator.start();
    }

    /**
     * Grows the circle's radius between the two values over 7 s. The fill fade removes the circle
     * after 5.5 s, before this animation ends.
     */
    public void animateCircleRadius(final Circle circle, double radiusTo, double radiusFrom) {

        final ValueAnimator valueAnimator = ValueAnimator
                .ofFloat((float) radiusFrom, (float) radiusTo);

        final ValueAnimator.AnimatorUpdateListener animatorUpdateListener = animation -> {

            final float animatedFraction = (Float) animation.getAnimatedValue();
            circle.setRadius(animatedFraction);
        };

        valueAnimator.addUpdateListener(animatorUpdateListener);
        valueAnimator.setDuration(7000);
        valueAnimator.start();
    }

    /**
     * Runs a camera update only if the map still exists when the posted call comes in.
     */
    private void animateCameraUpdate(final CameraUpdate cameraUpdate) {

        if (googleMap != null) {

            googleMap.animateCamera(cameraUpdate);
        }
    }

    /**
     * A 250 ms camera animation that releases the lock taken in showPositions whether it finishes
     * or is cancelled.
     */
    private void animateCameraWithCallback(final CameraUpdate cameraUpdate) {

        if (googleMap != null) {

            googleMap.animateCamera(cameraUpdate, 250, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    GoogleMapView.this.locked = false;
                }

                @Override
                public void onCancel() {
                    GoogleMapView.this.locked = false;
                }
            });
        }
    }

    /**
     * Runs when the camera comes to rest. It turns auto-centring off and may send the position for
     * address lookup. AddressSearch decides from the raw camera target. With coordinate correction
     * on, the pin-shifted position is sent; otherwise the raw target is sent. Each is stamped with
     * the time of the send.
     */
    private void onCameraIdle() {

        final MapGeoPosition correctedCameraTarget = new MapGeoPosition();

        if (googleMap != null) {

            correctedCameraTarget.setLatitude(googleMap.getCameraPosition().target.latitude);
            correctedCameraTarget.setLongitude(googleMap.getCameraPosition().target.longitude);
        }

        autoCenterEnabled = false;

        if (shouldUseCoordinatesCorrection) {

            MapGeoPosition correctedPosition = null;

            if (googleMap != null) {

                correctedPosition = adjustCenterForPin(correctedCameraTarget,
                        googleMap.getCameraPosition().zoom, true);
            }

            if (canGeocode()) {

                final LatLng point = new LatLng(correctedCameraTarget.getLatitude(),
                        correctedCameraTarget.getLongitude());

                final AddressSearch addressSearch = AddressSearch.getInstance();
                final boolean shouldGeocode = addressSearch.shouldGeocode(point);

                if (shouldGeocode) {

                    lastInteractionTime = System.currentTimeMillis();

                    if (correctedPosition != null) {

                        correctedPosition.setTimestamp(lastInteractionTime);
                        currentPositionSubject.onNext(correctedPosition);
                    }
                }
            }

        } else if (canGeocode()) {

            final LatLng point = new LatLng(correctedCameraTarget.getLatitude(),
                    correctedCameraTarget.getLongitude());

            final AddressSearch addressSearch = AddressSearch.getInstance();
            final boolean shouldGeocode = addressSearch.shouldGeocode(point);

            if (shouldGeocode) {

                lastInteractionTime = System.currentTimeMillis();
                correctedCameraTarget.setTimestamp(lastInteractionTime);
                currentPositionSubject.onNext(correctedCameraTarget);
            }
        }
    }

    /**
     * Finds the stored marker with the same ID and sends its descriptor to markerSubject.
     * Returning true consumes the click, so Google Maps skips its own handling such as centring on
     * the marker or opening an info window.
     */
    private boolean onMarkerClick(final Marker marker) {

        for (final Marker innerMarker : markerCrews.keySet()) {

            if (innerMarker.getId().equals(marker.getId())) {

                final MapMarkerDescriptor markerDescriptor = markerCrews.get(innerMarker);

                if (markerDescriptor != null && markerDescriptor.getMarkerId() != null) {

                    markerSubject.onNext(markerDescriptor);

                    break;
                }
            }
        }

        return true;
    }

    /**
     * Runs on each camera move, but only matters during the ripple animation, where crew markers
     * hide at zoom 14 and below.
     */
    private void onCameraMove() {

        if (googleMap != null && markersDisplayingType == MarkersDisplayType.RIPPLE_ANIMATION) {

            final int cameraZoom = (int) googleMap.getCameraPosition().zoom;

            // pinPadding holds the previous whole zoom level. refreshMarkers runs once when the
            // zoom crosses from above 14 to 14 or below, for example 15.2 to 14.8, and not again
            // for 14.8 to 14.3.
            if (cameraZoom <= 14 && pinPadding > 14) {

                refreshMarkers();
            }

            pinPadding = cameraZoom;
        }
    }

    /**
     * Called 100 ms after a touch starts or a finger lifts. Scroll comes back on, but zoom
     * gestures stay off because pinch zoom is handled by this view.
     */
    private void enableMapGestures() {

        mapReady = true;
        shouldAnimate = false;

        if (googleMap != null && !googleMap.getUiSettings().isScrollGesturesEnabled()) {

            googleMap.getUiSettings().setScrollGesturesEnabled(true);
            googleMap.getUiSettings().setZoomGesturesEnabled(false);
        }
    }

    /**
     * Writes each animated coordinate into the start point itself and stores that point as the
     * descriptor's crew point. A cancelled leg can therefore resume from where the marker stopped.
     * The order's crew position and the marker are moved to the same coordinate.
     */
    private void onMarkerAnimationUpdate(final KeyPoint startPoint, final MapMarkerDescriptor descriptor,
                                         final Marker marker, final ValueAnimator animation) {

        if (animation.getAnimatedValue() instanceof LatLng) {

            final LatLng latLng = (LatLng) animation.getAnimatedValue();

            if (latLng != null) {

                if (startPoint != null) {

                    startPoint.setLatLng(latLng);
                }

                if (descriptor != null) {

                    descriptor.setCrew(startPoint);
                }

                GoogleMapView.this.updateOrderCrewPosition(latLng.latitude, latLng.longitude);
                setMarkerPosition(marker, latLng);
            }
        }
    }

    /**
     * Sets up the map in a fixed order. The map is stored, then the map type and tile overlay are
     * applied, then zoom limits and the default zoom. Gestures are turned off, followed by the
     * default UI setup and listeners. The initial position is set next, then the branding is
     * hidden. After that the pinch handler, the base class setup and the zoom listener are added,
     * and finally the ready listener is told.
     */
    private void onMapReady(GoogleMap googleMap) {

        this.googleMap = googleMap;

        if (MapSettings.MapType.GOOGLE_SATELLITE.equals(MapSettings.getInstance().getMapType())) {

            this.googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }

        onMapConfigured(googleMap);
        applyZoomLimits();

        // Rotation and tilt stay off, and zoom gestures are off because pinch zoom is done through
        // dispatchTouchEvent and the handlers built below.
        this.googleMap.getUiSettings().setRotateGesturesEnabled(false);
        this.googleMap.getUiSettings().setTiltGesturesEnabled(false);
        this.googleMap.getUiSettings().setZoomGesturesEnabled(false);

        if (!AppConfig.getInstance().isDefaultMapSetupDisabled()) {

            applyDefaultMapSetup();
        }

        setMapListeners();

        // setMapPosition needs centerOnLoad set; initialPosition is applied with an instant move.
        setMapPosition(initialPosition, false);

        hideMapBranding();

        initTouchZoomHandler();

        super.initMap();

        initZoomListener();

        if (mapReadyListener != null) {

            mapReadyListener.onMapLoaded();
        }
    }

    /**
     * The map's own toolbar, indoor level picker and location button stay off; the screens have
     * their own controls.
     */
    private void applyDefaultMapSetup() {

        if (googleMap == null) {

            return;
        }

        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
    }

    /**
     * Sends camera idle, marker clicks and camera moves to this view's handlers; does nothing
     * without a map.
     */
    protected void setMapListeners() {

        if (googleMap == null) {

            return;
        }

        googleMap.setOnCameraIdleListener(GoogleMapView.this::onCameraIdle);
        googleMap.setOnMarkerClickListener(this::onMarkerClick);
        googleMap.setOnCameraMoveListener(this::onCameraMove);
    }

    /**
     * Applies the configured minimum and maximum zoom, if limits are set, and then jumps to the
     * default zoom. This runs before onMapReady sets the initial position, so that position is
     * shown at the default zoom.
     */
    protected void applyZoomLimits() {

        if (MapSettings.getInstance().hasZoomLimits()) {

            final int minZoom = MapSettings.getInstance().getMinZoom();
            final int maxZoom = MapSettings.getInstance().getMaxZoom();

            if (googleMap != null) {

                googleMap.setMinZoomPreference(minZoom);
                googleMap.setMaxZoomPreference(maxZoom);
            }
        }

        final CameraUpdate locationCameraUpdate = CameraUpdateFactory.zoomTo(MapSettings.getInstance().getDefaultZoom());

        if (googleMap != null) {

            googleMap.moveCamera(locationCameraUpdate);
        }
    }
}
