/*
 * Shows crew placemarks, three route polylines and a growing, fading circle on a MapKit map inside
 * the shared base map view, and turns finished camera moves and touches into positions and marker
 * events for the host. Marker lists enter through showCrewMarkers, which prunes stale placemarks
 * in refreshPlacemarks, resyncs the route slots, then adds new placemarks or hands each known
 * one's key-point queue to animateMarker, which chains ValueAnimators and RxJava timers along that
 * queue. placemarkCrews links each placemark to the descriptor that animators, tap listeners and
 * lookups all share. Camera moves chain through MapKit completion callbacks, stepping the zoom
 * until fitted points fill the screen while the inherited locked flag is held. initMap must run
 * first, since it creates the map view, layers and listeners that the other methods test for.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.model.LatLng;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.BoundingBoxHelper;
import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.mapkit.geometry.PolylineBuilder;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateReason;
import com.yandex.mapkit.map.CircleMapObject;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.map.SublayerFeatureType;
import com.yandex.mapkit.map.SublayerManager;
import com.yandex.mapkit.map.ZoomFocusPointMode;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.crews.cache.CrewRepository;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.map.MapSettings;
import ru.zenrenix.taxophone.core.navigation.NavigationSettings;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.address.AddressAfterCreating;
import ru.zenrenix.taxophone.domain.address.AddressSearch;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.LatLngUtils;
import ru.zenrenix.taxophone.utils.NumberUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.view.view.createorder.CrewSorter;
import ru.zenrenix.taxophone.view.view.mapmodel.MapGeoPosition;
import ru.zenrenix.taxophone.view.view.mapmodel.MapMarkerDescriptor;
import ru.zenrenix.taxophone.view.view.mapmodel.MarkersDisplayType;
import ru.zenrenix.taxophone.view.view.mapmodel.RouteMarkerDescriptor;
import ru.zenrenix.taxophone.view.view.CustomMarkerView;

/**
 * View карты на основе Yandex MapKit.
 */

public class YandexMapView extends BaseMapView {

    /**
     * Near-zero SMOOTH durations that getCurrentAnimation picks between: this one for the list and
     * history modes, gentleAnimation (0.0075) for every other display type.
     */
    private static final Animation smoothAnimation = new Animation(Animation.Type.SMOOTH, 0.0005f);
    private static final Animation gentleAnimation = new Animation(Animation.Type.SMOOTH, 0.0075f);

    /**
     * Null until initMap and set back to null in releaseSubscriptions; nearly every method checks
     * it first, so calls made outside that window do nothing.
     */
    private MapView mapView;
    /**
     * Last camera target set by animateZoomTo or moveCameraWithZoomAdjust; hideMarkers returns to
     * it at zoom 13.
     */
    private Point targetPoint;
    /**
     * Centre of the pulsing circle, fixed on the first refreshCrewsMarkers call and kept until
     * updateOverlays clears it, so later calls reuse the first centre even if the order's first
     * stop has moved.
     */
    private Point centerPoint;
    /**
     * Zero-radius starting geometry shared by every circle that refreshCrewsMarkers adds; cleared
     * together with centerPoint.
     */
    private Circle circleArea;
    private MapObjectCollection overlayCollection;
    /**
     * Each route collection below is bound by name to a sublayer in initLayers and holds at most
     * the one polyline whose descriptor sits in the matching base-class slot.
     */
    private MapObjectCollection releaseRouteCollection;
    private MapObjectCollection sourceRouteCollection;
    private MapObjectCollection orderRouteCollection;
    private MapObjectCollection circleCollection;
    private MapObjectCollection markersCollection;
    /**
     * Maps each listener added to a placemark to its descriptor, so refreshPlacemarks can find and
     * drop the listener of a removed placemark by marker id.
     */
    private HashMap<MapObjectTapListener, MapMarkerDescriptor> tapListeners;
    /**
     * Initial capacity follows the repository's crew count. The descriptor stored here stays the
     * same object for the placemark's life; updatePlacemarkData copies new data into it instead of
     * replacing it, because animator listeners hold that object.
     */
    private HashMap<PlacemarkMapObject, MapMarkerDescriptor> placemarkCrews = new HashMap<>(CrewRepository.getInstance().getCrewCount());
    private CameraListener cameraListener;
    /**
     * Zoom the fit-to-bounds loop starts from and steps by 0.025; restoreCameraPosition seeds it
     * from settings and adjustZoomAnimation reads it back from the camera when the loop ends.
     */
    private float lastZoom;
    /**
     * Copy-on-write so updateOverlays can remove circles while iterating, and animator callbacks
     * can remove them later, without a concurrent modification error.
     */
    private final CopyOnWriteArrayList<CircleMapObject> circleObjects = new CopyOnWriteArrayList<>();
    private final LinearInterpolator interpolator = new LinearInterpolator();
    /**
     * Linear 2-second move used by animateZoomTo for every step of the moveCameraTo zoom-out
     * chain.
     */
    private final Animation moveAnimation = new Animation(Animation.Type.LINEAR, 2.0f);

    public YandexMapView(Context context) {
        super(context);
    }

    /**
     * Планирует восстановление жестов на карте через 100 мс.
     */

    private void scheduleGestureReset() {
        // A new Handler is made on each call and kept in the shared fields so lockGestures can
        // cancel the pending restore if a second finger lands first.
        mainHandler = new Handler();
        pendingRunnable = this::restoreGestures;
        // The 100 ms gap lets a pinch start before a one-finger drag switches the map to
        // scroll-only in restoreGestures.
        mainHandler.postDelayed(pendingRunnable, 100);
    }

    /**
     * Отменяет отложенное восстановление жестов и отключает прокрутку карты.
     */
    private void lockGestures() {
        // Both fields are cleared after removing the callback, so a later lockGestures call finds
        // nothing to cancel and skips this block.
        if(mainHandler != null && pendingRunnable != null) {
            mainHandler.removeCallbacks(pendingRunnable);
            mainHandler = null;
            pendingRunnable = null;
        }

        // Setting this keeps the next ACTION_DOWN from scheduling another restore, and lets
        // ACTION_MOVE reach updateZoomFocus.
        shouldAnimate = true;

        if(mapView != null) {
            // With two fingers down, panning is turned off and only pinch zoom stays, so the map
            // zooms in place around the focus point instead of sliding.
            mapView.getMap().setScrollGesturesEnabled(false);
            mapView.getMap().setZoomGesturesEnabled(true);
        }
    }

    /**
     * Задает фокус при масштабировании: выбранная точка или точка касания.
     */

    private void updateZoomFocus() {
        LatLng latLng;
        // A target from the base class wins; otherwise the midpoint of the current touch is used,
        // so a pinch zooms around either the chosen spot or the fingers.
        if(getTargetLatLng(true) != null) {
            latLng = getTargetLatLng(true);
        }
        else {
            latLng = getMapCurrentPoint();
        }
        if(latLng != null && mapView != null) {
            Point point = new Point(latLng.latitude, latLng.longitude);
            // The focus must be given in screen pixels, so the world point is projected through
            // the current map window each time the fingers move.
            ScreenPoint screenPoint = mapView.getMapWindow().worldToScreen(point);
            mapView.setZoomFocusPoint(screenPoint);
            mapView.setZoomFocusPointMode(ZoomFocusPointMode.AFFECTS_ALL_GESTURES);
            // Any manual zoom stops automatic centring in the base class.
            autoCenterEnabled = false;
        }
    }

    /**
     * Анимирует перемещение точки экипажа к следующей точке из очереди.
     */

    private void animateMarker(PlacemarkMapObject placemark) {

        // Returns null unless the placemark is valid, has a non-negative id and its queue holds at
        // least two points, so system markers and single-point queues never move.
        KeyPoint start = pollNextCrew(placemark);
        if(start == null) {
            return;
        }

        final MapMarkerDescriptor markerDescriptor = placemarkCrews.get(placemark);
        if(markerDescriptor == null) {
            return;
        }

        Queue<KeyPoint> queue = markerDescriptor.getCrewQueue();
        if(queue.isEmpty()) {
            return;
        }

        // end is only peeked, not removed; it stays at the queue head so that after this run ends
        // pollNextCrew, finding no current crew, polls it as the next start.
        KeyPoint end = queue.peek();
        if(end == null || !end.hasLocation()) {
            return;
        }

        // The value passed to rotate is getBearingTo(end). When that returns -1, the LatLngUtils
        // bearing is used instead.
        float bearing = start.getBearingTo(end);
        if(bearing == -1f) {
            bearing = new LatLngUtils().getBearing(start.getLatLng(), end.getLatLng());
        }
        // The icon is rotated toward the next point each run, and the selection bitmap is drawn
        // over it when this crew is the selected one.
        Bitmap bitmap = BitmapUtils.rotate(CrewType.getMarkerBitmap(markerDescriptor.getCrewTypeIconId(CrewSorter.getCurrentCrewTypeId())), bearing);
        if (isSelectedCrew(markerDescriptor)) {
            Bitmap addedBitmap = getSelectionBitmap();
            if (addedBitmap != null) {
                bitmap = BitmapUtils.overlay(bitmap, addedBitmap);
            }
        }
        // A fresh random id gives each rotated bitmap its own image id, and the bitmap is not
        // marked cacheable.
        placemark.setIcon(ImageProvider.fromBitmap(bitmap, false, UUID.randomUUID().toString()));

        // A run cut short stores its leftover time in actualDuration, which takes precedence here.
        // For example, a 3000 ms leg cancelled after 1200 ms resumes with 1800 ms.
        long duration = start.getActualDuration() != 0 ? start.getActualDuration() : start.getDuration();

        ValueAnimator placemarkAnimator = ValueAnimator.ofObject(new LatLngUtils.LatLngEvaluator(), start.getLatLng(), end.getLatLng());
        // Two points at the same place mean the crew stays still: the duplicate is dropped from
        // the queue and the next leg is scheduled after this point's duration, with no movement
        // drawn.
        if (start.isSameLocation(end)) {
            queue.poll();
            scheduleMarkerAnimation(placemark, duration);

            // Only the marker with id 1 is logged, which keeps the trace to one crew.
            if(markerDescriptor.getMarkerId() == 1) {
                AppLogger.getInstance().debugWithTag(
                        GoogleMapView.class, "MARKERS_ANIM",
                        String.format(Locale.US, "static1 %1$s in %2$d ms", start.getLatLng().toString(), duration));
            }
            return;
        }

        if(markerDescriptor.getMarkerId() == 1) {
            AppLogger.getInstance().debugWithTag(
                    GoogleMapView.class, "MARKERS_ANIM",
                    String.format(Locale.US, "dynamic %1$s -> %2$s in %3$d ms %4$d point in queue",
                            start.getLatLng().toString(), end.getLatLng().toString(), duration, queue.size()));
        }

        placemarkAnimator.setDuration(duration);
        // Linear timing keeps speed even along a leg, so consecutive legs join without easing at
        // each key point.
        placemarkAnimator.setInterpolator(linearInterpolator);
        placemarkAnimator.addUpdateListener(createUpdateListener(placemark, start, markerDescriptor));
        placemarkAnimator.addListener(createAnimatorListener(placemark, start, end, duration, placemarkAnimator, markerDescriptor, queue));
        // The animator is kept in the shared animators list until onAnimationEnd removes it.
        animators.add(placemarkAnimator);

        placemarkAnimator.start();
    }

    /**Перемещает центр камеры в указанную точку на заданном уровне масштабирования.
     * @param mapGeoPosition целевая гео-позиция*/

    private void animateZoomTo(MapGeoPosition mapGeoPosition, float zoom) {
        // Stored so hideMarkers can return the camera to this point later.
        targetPoint = new Point(mapGeoPosition.getLatitude(), mapGeoPosition.getLongitude());
        CameraPosition cameraPosition = new CameraPosition(targetPoint, zoom, 0, 0);
        if(mapView != null) {
            // Tilt and azimuth are reset to 0, and onZoomMoveFinished decides whether to take
            // another smaller zoom step.
            mapView.getMap().move(cameraPosition, moveAnimation, cameraFinished -> onZoomMoveFinished(zoom, mapGeoPosition, cameraFinished));
        }
    }

    /**
     * Метод добавления точек на список точек.
     */

    private void putPlacemark(PlacemarkMapObject placemark, MapMarkerDescriptor markerDescriptor) {
        if (placemark == null) {
            return;
        }

        // Guards against the field having been nulled elsewhere; a fresh map is made lazily.
        if (placemarkCrews == null) {
            placemarkCrews = new HashMap<PlacemarkMapObject, MapMarkerDescriptor>();
        }

        placemarkCrews.put(placemark, markerDescriptor);
    }

    /**
     * Метод обновляет данные точки
     * @param placemark     точка
     * @param markerDescriptor описание точки
     */

    private void updatePlacemarkData(PlacemarkMapObject placemark, MapMarkerDescriptor markerDescriptor) {
        MapMarkerDescriptor descriptor = placemarkCrews.get(placemark);
        // The queue objects are compared by reference, so data is copied only when the new
        // descriptor brings a different queue; the stored descriptor is updated in place so
        // running animators and listeners keep seeing the same object.
        if(descriptor != null && descriptor.getCrewQueue() != markerDescriptor.getCrewQueue()) {
            descriptor.setPosition(markerDescriptor.getPosition());
            descriptor.setCrewQueue(markerDescriptor.getCrewQueue());
        }
    }

    /**
     * Удаляет точки из списка в которых не нуждаемся более.
     * @param markersList список точек
     */

    private void refreshPlacemarks(List<MapMarkerDescriptor> markersList) {
        // Placemarks to drop are collected first and removed after the loop, because removing from
        // placemarkCrews while iterating its key set would throw a concurrent modification error.
        List<PlacemarkMapObject> placemarksForDelete = new ArrayList<>();
        for (PlacemarkMapObject placemark : placemarkCrews.keySet()) {

            if (placemark == null) {
                continue;
            }

            MapMarkerDescriptor descriptor = placemarkCrews.get(placemark);
            if (descriptor == null || descriptor.getMarkerId() == null) {
                continue;
            }

            // Non-negative ids are crews: a crew is redrawn when it is missing from the new list,
            // or its rounded position or selection state differs from the new descriptor with the
            // same id.
            if(descriptor.getMarkerId() >= 0) {
                if (!containsMarker(markersList, descriptor) || !isSamePosition(placemark, findMarkerById(descriptor.getMarkerId(), markersList), descriptor)) {
                    placemarksForDelete.add(placemark);

                    MapObjectTapListener tapListener = findListenerFor(descriptor);
                    if (tapListener != null) {
                        tapListeners.remove(tapListener);
                    }
                }
                continue;
            }

            // Negative ids are handled one by one below; ids with no case here are kept as they
            // are.
            MapMarkerDescriptor markerById = findMarkerById(descriptor.getMarkerId(), markersList);

            switch (descriptor.getMarkerId()) {
                // Kept only while it is still in the list at the same position; a moved one is
                // removed and will be added again at the new spot by showCrewMarkers.
                case -102:
                    if (!containsMarker(markersList, descriptor)) {
                        placemarksForDelete.add(placemark);
                        MapObjectTapListener tapListenerOrder = findListenerFor(descriptor);
                        if (tapListenerOrder != null) {
                            tapListeners.remove(tapListenerOrder);
                        }
                    } else {
                        if (markerById != null && !LatLngUtils.areEqual(markerById.getPosition(), descriptor.getPosition())) {
                            placemarksForDelete.add(placemark);
                            MapObjectTapListener tapListenerOrderSame = findListenerFor(descriptor);
                            if (tapListenerOrderSame != null) {
                                tapListeners.remove(tapListenerOrderSame);
                            }
                        }
                    }
                    break;
                case -103:
                case -101:
                    // In these display types the marker stays while its location is unchanged; in
                    // any other type it is always removed, so it is rebuilt for the current mode.
                    if (markersDisplayingType == MarkersDisplayType.MAIN_SCREEN_CREWS
                            || markersDisplayingType == MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                            || markersDisplayingType == MarkersDisplayType.RIPPLE_ANIMATION
                            || markersDisplayingType == MarkersDisplayType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                            || markersDisplayingType == MarkersDisplayType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                        if (!isSameLocation(descriptor, markerById)) {
                            placemarksForDelete.add(placemark);
                            MapObjectTapListener tapListenerCard = findListenerFor(descriptor);
                            if (tapListenerCard != null) {
                                tapListeners.remove(tapListenerCard);
                            }
                        }
                    } else {
                        placemarksForDelete.add(placemark);
                        MapObjectTapListener tapListenerCard = findListenerFor(descriptor);
                        if (tapListenerCard != null) {
                            tapListeners.remove(tapListenerCard);
                        }
                    }
                    break;
                case -100:
                    // Besides a location change, on the main crews screen a change of the tag from
                    // getMarkerTag, or a missing tag on either side, forces a redraw; in
                    // pre-screen mode it is always redrawn.
                    if (!isSameLocation(descriptor, markerById)) {
                        placemarksForDelete.add(placemark);
                        MapObjectTapListener tapListenerCard = findListenerFor(descriptor);
                        if (tapListenerCard != null) {
                            tapListeners.remove(tapListenerCard);
                        }
                    } else if (markersDisplayingType == MarkersDisplayType.MAIN_SCREEN_CREWS) {
                        boolean shouldBeRedrawn = false;
                        Integer stopOldMarkerNumber = getMarkerTag(markerById);
                        Integer stopNewMarkerNumber = getMarkerTag(descriptor);

                        if (stopOldMarkerNumber == null || stopNewMarkerNumber == null) {
                            shouldBeRedrawn = true;
                        } else {
                            if (!stopOldMarkerNumber.equals(stopNewMarkerNumber)) {
                                shouldBeRedrawn = true;
                            }
                        }

                        if (shouldBeRedrawn) {
                            placemarksForDelete.add(placemark);
                            MapObjectTapListener tapListenerCard = findListenerFor(descriptor);
                            if (tapListenerCard != null) {
                                tapListeners.remove(tapListenerCard);
                            }
                        }
                    } else if (markersDisplayingType == MarkersDisplayType.PRE_SCREEN_CREWS) {
                        placemarksForDelete.add(placemark);
                        MapObjectTapListener tapListenerCard = findListenerFor(descriptor);
                        if (tapListenerCard != null) {
                            tapListeners.remove(tapListenerCard);
                        }
                    }
                    break;
                case -105:
                    // The continue skips to the next placemark, keeping this one while no refresh
                    // is asked for and the current time lies within the descriptor's start and end
                    // times. Removing it clears the refresh flag, so one removal answers a refresh
                    // request.
                    if (!NavigationSettings.getInstance().isRefreshRequired() && isWithinTimeRange(descriptor.getStartTime(), descriptor.getEndTime())) {
                        continue;
                    }
                    NavigationSettings.getInstance().setRefreshRequired(false);
                    placemarksForDelete.add(placemark);
                    break;
            }
        }

        for (PlacemarkMapObject placemarkToDelete : placemarksForDelete) {
            // Placemarks already made invalid by MapKit are left out of both removals.
            if (placemarkToDelete != null && placemarkToDelete.isValid()) {
                placemarkCrews.remove(placemarkToDelete);
            }
           if (placemarkToDelete != null && placemarkToDelete.isValid()) {
               markersCollection.remove(placemarkToDelete);
            }
        }
    }

    /**
     * Очищает слои с маршрутом.
     */

    private void clearRouteLayers() {
		if(mapView != null) {
			OrderManager orderManager = OrderManager.getInstance();
			// The markers held in the three route slots are compared with the order's current
			// extras; a slot is emptied when its route no longer matches, so the draw method for
			// that slot can run again.
			MapGeoPosition[] areSafeRoutes = null;

			Order currentOrder = orderManager.getCurrentOrder();
            if(currentOrder != null) {
                // Without a current order, the preliminary options from OrderManager take the
                // place of the selected extras.
                areSafeRoutes = currentOrder.getSelectedExtras();
            } else {
                areSafeRoutes = orderManager.getPreliminaryOptions();
            }

            boolean extraShouldBeDeleted = currentOrder != null && currentOrder.isPaymentRequested();

			// The order route is cleared when there is nothing to compare against, when
			// areRoutesEqual returns true for the held route, when payment is requested, or when
			// no order is in progress.
			if(firstMarker != null) {
				if(areSafeRoutes == null || areSafeRoutes.length == 0
						|| orderManager.areRoutesEqual(firstMarker.getRoutePoints(), areSafeRoutes)
                        || extraShouldBeDeleted
						|| !isOrderInProgress()) {
					orderRouteCollection.clear();
					firstMarker = null;
				}
			}

            MapGeoPosition[] areRoutesInQueue = null;

            if(currentOrder != null) {
                areRoutesInQueue = currentOrder.getInQueueExtras();
            }

            boolean extrasShouldBeDeleted = currentOrder != null && currentOrder.isMarked();

			// The release route follows the in-queue extras and is also cleared when the order is
			// marked.
			if(secondMarker != null) {
				if((areRoutesInQueue == null || areRoutesInQueue.length == 0)
						|| extrasShouldBeDeleted
						|| orderManager.areRoutesEqual(secondMarker.getRoutePoints(), areRoutesInQueue)) {
					releaseRouteCollection.clear();
					secondMarker = null;
				}
			}

            MapGeoPosition[] areActiveRoutes = null;
            if(currentOrder != null) {
                areActiveRoutes = currentOrder.getActiveExtras();
            }

			// The source route is cleared when there are no active extras or when areRoutesEqual
			// returns true.
			if(thirdMarker != null) {
				if((areActiveRoutes == null || areActiveRoutes.length == 0)
						|| orderManager.areRoutesEqual(thirdMarker.getRoutePoints(), areActiveRoutes)) {
					sourceRouteCollection.clear();
					thirdMarker = null;
				}
			}
		}
    }

    /**
     * Создает изображение для точки из view маркера.
     */

    private ImageProvider createMarkerImage(CustomMarkerView view) {
        // The marker view is rendered to a bitmap each time, so every call gives a new image.
        return ImageProvider.fromBitmap(BitmapUtils.fromView(view));
    }

    /**
     * Создает лисенер для тапов по точкам.
     */

    private MapObjectTapListener createTapListener(MapMarkerDescriptor markerDescriptor) {
        // Each call makes a new lambda, so each placemark gets its own listener object that can be
        // found and removed through tapListeners.
        return (mapObject, point) -> onMarkerTapped(markerDescriptor, mapObject, point);
    }

    /*
     * Метод отрисовывает точки на карте
     */

    private PlacemarkMapObject addMarker(MapMarkerDescriptor markerDescriptor, Point markerPosition) {
        // The small or large icon is chosen before rendering, so later size changes need a redraw
        // of the placemark.
        CustomMarkerView view = createMarkerView(markerDescriptor, shouldUseSmallIcon(markerDescriptor));
        PlacemarkMapObject placemark = markersCollection.addPlacemark(markerPosition, createMarkerImage(view));

        // System markers are anchored at three quarters of their height so their point sits on the
        // location; other markers are centred on it.
        placemark.setIconStyle(isSystemMarker(markerDescriptor) ? new IconStyle().setAnchor(new PointF(0.5f, 0.75f)) :
                new IconStyle().setAnchor(new PointF(0.5f, 0.5f)));

        // Markers with id -102, or with no id, get no tap listener, so tapping them emits nothing.
        if (markerDescriptor.getMarkerId() != null && markerDescriptor.getMarkerId() != -102) {
            MapObjectTapListener tapListener = createTapListener(markerDescriptor);
            tapListeners.put(tapListener, markerDescriptor);
            placemark.addTapListener(tapListener);
        }

        // Registered last, after the icon and listener are set, so lookups through placemarkCrews
        // only ever find finished placemarks.
        putPlacemark(placemark, markerDescriptor);

        return placemark;
    }

    /**
     * Отрисовывает маршрут заказа по спсику точек на карте
     */

    private void drawOrderRoute(RouteMarkerDescriptor markerDescriptor) {
		// Draws only while the order slot is empty; a route already shown is kept until
		// clearRouteLayers or clearMarkers empties the slot.
		if(mapView != null && firstMarker == null) {
			if(!isOrderInProgress()) {
				return;
			}

			MapGeoPosition[] routePoints = markerDescriptor.getRoutePoints();
			if(routePoints != null && routePoints.length > 0) {
				if(mapView != null) {
					List<Point> comms = new ArrayList<Point>(routePoints.length);
					// Null points are skipped, so the polyline joins only the points that exist.
					for(MapGeoPosition geo : routePoints) {
						if(geo != null) {
							comms.add(new Point(geo.getLatitude(), geo.getLongitude()));
						}
					}

					if(!comms.isEmpty()) {
						PolylineMapObject polyline = orderRouteCollection.addPolyline(new Polyline(comms));
						polyline.setStrokeColor(markerDescriptor.getRouteColor());
						polyline.setStrokeWidth(markerDescriptor.getYandexRouteWidth());
					}

					// The slot is set even if no point survived, so later calls draw nothing until
					// the slot is emptied.
					firstMarker = markerDescriptor;
				}
			}
		}
    }

    /**
     * Рисует маршрут на слое releaseRouteLayer.
     */

    private void drawReleaseRoute(RouteMarkerDescriptor markerDescriptor) {
		// Same steps as drawOrderRoute but on the release collection and without the
		// order-in-progress check.
		if(mapView != null && secondMarker == null) {
			MapGeoPosition[] routePoints = markerDescriptor.getRoutePoints();
			if(routePoints != null && routePoints.length > 0) {
				if(mapView != null) {
					List<Point> comms = new ArrayList<Point>(routePoints.length);
					for(MapGeoPosition geo : routePoints) {
						if(geo != null) {
							comms.add(new Point(geo.getLatitude(), geo.getLongitude()));
						}
					}

					if(!comms.isEmpty()) {
						PolylineMapObject polyline = releaseRouteCollection.addPolyline(new Polyline(comms));
						polyline.setStrokeColor(markerDescriptor.getRouteColor());
						polyline.setStrokeWidth(markerDescriptor.getYandexRouteWidth());
					}

					secondMarker = markerDescriptor;
				}
			}
		}
    }

    // Рисует маршрут на слое sourceRouteLayer

    private void drawSourceRoute(RouteMarkerDescriptor markerDescriptor) {
		// Same steps again for the source collection, guarded by the third slot.
		if(mapView != null && thirdMarker == null) {
			MapGeoPosition[] routePoints = markerDescriptor.getRoutePoints();
			if(routePoints != null && routePoints.length > 0) {
				if(mapView != null) {
					List<Point> comms = new ArrayList<Point>(routePoints.length);
					for(MapGeoPosition geo : routePoints) {
						if(geo != null) {
							comms.add(new Point(geo.getLatitude(), geo.getLongitude()));
						}
					}

					if(!comms.isEmpty()) {
						PolylineMapObject polyline = sourceRouteCollection.addPolyline(new Polyline(comms));
						polyline.setStrokeColor(markerDescriptor.getRouteColor());
						polyline.setStrokeWidth(markerDescriptor.getYandexRouteWidth());
					}

					thirdMarker = markerDescriptor;
				}
			}
		}
    }

    /**
     * Создает слушатель анимации перемещения точки
     */

    private Animator.AnimatorListener createAnimatorListener(PlacemarkMapObject placemark, KeyPoint start, KeyPoint end, long duration, ValueAnimator placemarkAnimator, MapMarkerDescriptor markerDescriptor, Queue<KeyPoint> crews) {
        return new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // Visibility is used as a cancel flag: cleared at start, set by onAnimationCancel,
                // and read in onAnimationEnd, which Android also calls after a cancel.
                markerDescriptor.setVisible(false);

                if(markerDescriptor.getMarkerId() == 1) {
                    AppLogger.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM", "animation start");
                }

                // The start time is recorded so a cancel can work out how much of the leg is left.
                start.setTimestamp(System.currentTimeMillis());
                start.setActualDuration(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // Cancelled run: the leftover time is stored on start, whose position
                // onAnimationUpdate has kept current, so the next animateMarker resumes from the
                // marker's current spot toward the same end.
                if (markerDescriptor.isVisible()) {
                    if(markerDescriptor.getMarkerId() == 1) {
                        AppLogger.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM", "animation canceled");
                    }
                    // For example, duration 3000 and 1200 ms elapsed store 1800; a cancel after
                    // the full time stores 0 through Math.max.
                    long elapsed = System.currentTimeMillis() - start.getTimestamp();
                    start.setActualDuration(Math.max(duration - elapsed, 0));
                    markerDescriptor.setCrew(start);
                } else {
                    if(markerDescriptor.getMarkerId() == 1) {
                        AppLogger.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM", "animation finished");
                    }
                    // Finished run: clearing the current crew makes pollNextCrew take the queue
                    // head, which is this leg's end, as the next start.
                    if (!crews.isEmpty()) {
                        markerDescriptor.setCrew(null);
                        animateMarker(placemark);
                    } else {
                        // With the queue empty the marker rests on end, which becomes the start of
                        // the next leg when new points arrive.
                        markerDescriptor.setCrew(end);
                    }
                }
                if(placemarkAnimator != null) {
                    // Removed whether the run ended or was cancelled, so the shared list only
                    // holds running animators.
                    animators.remove(placemarkAnimator);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                markerDescriptor.setVisible(true);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
    }

    /**
     * Создает слушатель анимации по изменению локации
     */

    private ValueAnimator.AnimatorUpdateListener createUpdateListener(PlacemarkMapObject placemark, KeyPoint start, MapMarkerDescriptor markerDescriptor) {
        return animation -> onAnimationUpdate(start, markerDescriptor, placemark, animation);
    }

    private KeyPoint pollNextCrew(PlacemarkMapObject placemark) {
        if(placemark == null || !placemark.isValid()) {
            return null;
        }

        MapMarkerDescriptor descriptor = placemarkCrews.get(placemark);
        if(descriptor == null) {
            return null;
        }

        // Null or negative ids are system markers, which never move along a queue.
        if(descriptor.getMarkerId() == null || descriptor.getMarkerId() < 0) {
            return null;
        }

        Queue<KeyPoint> crews = descriptor.getCrewQueue();

        // Two points are needed: one to start from and one to move to.
        if(crews.size() <= 1) {
            return null;
        }

        // A start left by an earlier run, possibly cut short, takes precedence over the queue
        // head, so the marker continues from where it stopped.
        KeyPoint start = descriptor.getCrew();
        if(start != null && start.hasLocation()) {
            return start;
        }

        return crews.poll();
    }

    // Находит лисенер тапов

    private MapObjectTapListener findListenerFor(MapMarkerDescriptor markerDescriptor) {
        // Matches on marker id by a linear search and returns the first listener found.
        if(markerDescriptor == null) {
            return null;
        }
        for(MapObjectTapListener listener : tapListeners.keySet()) {
            if(listener == null) { continue; }
			MapMarkerDescriptor descriptor = tapListeners.get(listener);
            if(descriptor != null && descriptor.getMarkerId() != null && descriptor.getMarkerId().equals(markerDescriptor.getMarkerId())) {
                return listener;
            }
        }
        return null;
    }

    private PlacemarkMapObject findMatchingPlacemark(MapMarkerDescriptor descriptor) {
        PlacemarkMapObject searchedPlacemark = null;
        // Descriptors without coordinates never match, so showCrewMarkers treats them separately.
        if(descriptor == null || !descriptor.hasCoordinates()) { return searchedPlacemark; }

        Set<PlacemarkMapObject> placemarkSet = placemarkCrews.keySet();
        for(PlacemarkMapObject placemark : placemarkSet) {
            MapMarkerDescriptor markerDescriptor = placemarkCrews.get(placemark);
            if(markerDescriptor != null) {
                Integer markerId = markerDescriptor.getMarkerId();

                // Crews match by id. Because the loop keeps going, when several placemarks match
                // the last one iterated is returned.
                if(markerId >= 0) {
                    searchedPlacemark = descriptor.getMarkerId() != null && descriptor.getMarkerId().equals(markerId) ? placemark : searchedPlacemark;
                    continue;
                }

                if(markerId < 0) {
                    // For negative ids, system markers match by id, and other markers match by
                    // equal position.
                    final boolean systemMarker = isSystemMarker(descriptor);
                    if(systemMarker) {
                        searchedPlacemark = descriptor.getMarkerId() != null && descriptor.getMarkerId().equals(markerId) ? placemark : searchedPlacemark;
                    } else {
                        searchedPlacemark = LatLngUtils.areEqual(descriptor.getPosition(), markerDescriptor.getPosition()) ? placemark : searchedPlacemark;
                    }
                }
            }
        }
        return searchedPlacemark;
    }

    /**
     * Определяет, в какую сторону нужно изменить зум, чтобы крайние точки поместились на экране.
     * Возвращает 0, если точки или карта недоступны.
     */

    private int calculateZoomLevel(LatLng to, LatLng co, LatLng ordered, LatLng danger) {
        // Returns 0, meaning no zoom change, when the map or any edge point is missing.
        // adjustZoomAnimation reads -1 as zoom in and 1 as zoom out.
        if(mapView == null || to == null || co == null || ordered == null || danger == null) {
            return 0;
        }

        Point mapBottomPoint = new Point(to.latitude, to.longitude);
        Point mapTopPoint = new Point(co.latitude, co.longitude);
        Point mapRightPoint = new Point(ordered.latitude, ordered.longitude);
        Point mapLeftPoint = new Point(danger.latitude, danger.longitude);

        // With showPositions passing north as to and south as co, co's screen y minus to's screen
        // y is the vertical pixel span, positive because screen y grows downward; east minus west
        // gives the horizontal span.
        ScreenPoint bottomPoint = mapView.getMapWindow().worldToScreen(mapBottomPoint);
        ScreenPoint topPoint = mapView.getMapWindow().worldToScreen(mapTopPoint);
        ScreenPoint leftPoint = mapView.getMapWindow().worldToScreen(mapLeftPoint);
        ScreenPoint rightPoint = mapView.getMapWindow().worldToScreen(mapRightPoint);
        double mapWindowHeight;
        double mapWindowWidth;

        if(bottomPoint == null || topPoint == null || leftPoint == null || rightPoint == null) {
            return 0;
        }

        // The shared bottomPadding field is set to 0 for these two types, so the layout math that
        // follows also sees no bottom padding.
        if(markersDisplayingType == MarkersDisplayType.DRIVER_LOCATION || markersDisplayingType == MarkersDisplayType.ORDERS_HISTORY_DETAIL) {
            bottomPadding = 0;
        }

        // Usable window size after padding, clamped at 0. For example a 1600 px view with
        // bottomPadding 400 and longMapPadding 100 gives 1600 − (400 + 200) = 1000 px of height.
        mapWindowHeight = Math.max(getHeight() - (bottomPadding + longMapPadding * 2), 0);
        mapWindowWidth = Math.max(getWidth() - standardMapPadding * 2, 0);

        // The heights, widths and pixel spans are passed to getBoundsPosition from the base class,
        // whose result becomes the zoom direction.
        return getBoundsPosition(Math.max(getHeight() - (bottomPadding + getFactor() + standardMapPadding), 0),
                mapWindowHeight,
                Math.max(getWidth() - standardMapPadding, 0),
                mapWindowWidth,
                Math.max(topPoint.getY() - bottomPoint.getY(), 0),
                Math.max(rightPoint.getX() - leftPoint.getX(), 0));
    }

    /**
     * Слушатель для двойного клика по карте
     */

    private void initGestureDetector() {

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

            // Runs as the camera move callback after a double tap, so the lock set below is always
            // lifted when the move ends.
            private void unlock(boolean shouldAnimate) {
                locked = false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                LatLng latLng;
                // As in updateZoomFocus, the base-class target wins, and the last touch point is
                // used otherwise.
                if(getTargetLatLng(true) != null) {
                    latLng = getTargetLatLng(true);
                }
                else {
                    latLng = getClickPoint();
                }
                if(latLng != null) {
                    if(mapView != null) {
                        Point point = new Point(latLng.latitude, latLng.longitude);
                        ScreenPoint screenPoint = mapView.getMapWindow().worldToScreen(point);
                        mapView.setZoomFocusPoint(screenPoint);
                        mapView.setZoomFocusPointMode(ZoomFocusPointMode.AFFECTS_ALL_GESTURES);
                        // The zoom asked for is double the current value, for example 8 becomes
                        // 16, with azimuth and tilt kept; the focus point is set first so the zoom
                        // centres on the chosen point.
                        CameraPosition pos = new CameraPosition(point, mapView.getMap().getCameraPosition().getZoom() * 2, mapView.getMap().getCameraPosition().getAzimuth(), mapView.getMap().getCameraPosition().getTilt());
                        locked = true;
                        Animation anim = new Animation(Animation.Type.SMOOTH, 0.75f);
                        mapView.getMap().move(pos, anim, cameraFinished -> unlock(cameraFinished));
                        // A user zoom stops automatic centring.
                        autoCenterEnabled = false;
                    }

                }
                return true;
            }
        });
    }

    //ручная установка слоёв

    private void initLayers() {
        if(mapView != null) {
            // Sublayers are appended in this order, so the circle layer comes first and the
            // markers layer last; each addMapObjectLayer call below must use a name appended here.
            SublayerManager layer = mapView.getMapWindow().getMap().getSublayerManager();
            layer.appendSublayer("circleLayer", SublayerFeatureType.GROUND);
            mapView.getMapWindow().getMap().getSublayerManager().appendSublayer("orderRouteLayer", SublayerFeatureType.GROUND);
            mapView.getMapWindow().getMap().getSublayerManager().appendSublayer("sourceRouteLayer", SublayerFeatureType.GROUND);
            mapView.getMapWindow().getMap().getSublayerManager().appendSublayer("releaseRouteLayer", SublayerFeatureType.GROUND);
            mapView.getMapWindow().getMap().getSublayerManager().appendSublayer("markersLayer", SublayerFeatureType.PLACEMARKS);
            // The collections must exist before any route, circle or marker method runs, as those
            // methods call them without checking for null.
            orderRouteCollection = mapView.getMapWindow().getMap().addMapObjectLayer("orderRouteLayer");
            sourceRouteCollection = mapView.getMapWindow().getMap().addMapObjectLayer("sourceRouteLayer");
            releaseRouteCollection = mapView.getMapWindow().getMap().addMapObjectLayer("releaseRouteLayer");
            circleCollection = mapView.getMapWindow().getMap().addMapObjectLayer("circleLayer");
            markersCollection = mapView.getMapWindow().getMap().addMapObjectLayer("markersLayer");
        }
    }

    /**
     * Вызывается по окончании перемещения камеры к центральной точке.
     */

    private void applyZoomForBounds(
            LatLng to,
            LatLng co,
            LatLng ordered,
            LatLng danger,
            MapGeoPosition mapGeoPosition,
            boolean cameraFinished
    ) {
        // The direction is stored in both shared fields; adjustZoomAnimation updates
        // currentPointerId after each step.
        int pointerId = calculateZoomLevel(to, co, ordered, danger);
        currentPointerId = pointerId;
        lastPointerId = currentPointerId;

        // 0 means the points already fit, so no zoom loop starts and the lock is left as it is.
        if(pointerId != 0) {
            locked = true;
            // The loop starts from lastZoom, the zoom the camera was just moved to by
            // showPositions.
            moveCameraWithZoomAdjust(mapGeoPosition, to, co, ordered, danger, lastZoom);
        }
    }

    /**
     * Снова разрешает центрирование камеры
     */

    private void enableCameraUpdate(boolean condition) {
        // Runs when the locked move started by setMapPosition ends, letting the next
        // setMapPosition call centre again.
        centerOnLoad = true;
    }

    /**
     *Возвращает точку на карте, в которой произошло касание
     */

    private LatLng getClickPoint() {
        LatLng latLng = null;
        // Uses the last event stored by dispatchTouchEvent, truncated to whole pixels.
        if (touchEvent != null){
            android.graphics.Point touchPoint = new android.graphics.Point();
            touchPoint.x = (int) touchEvent.getX();
            touchPoint.y = (int) touchEvent.getY();
            if (mapView != null) {
                ScreenPoint screenPoint = new ScreenPoint(touchPoint.x, touchPoint.y);
                Point mapPoint = mapView.getMapWindow().screenToWorld(screenPoint);
                if (mapPoint != null) {
                    latLng = new LatLng(mapPoint.getLatitude(), mapPoint.getLongitude());
                }
            }
        }
        return latLng;
    }

    /**
     *  Выбирает нужную анимацию для движения камеры
     */
    private Animation getCurrentAnimation() {
        // Without a display type the smooth animation is used.
        if(markersDisplayingType != null) {
            switch (markersDisplayingType) {
                case MAIN_SCREEN_CREWS:
                case PRE_SCREEN_CREWS:
                case ORDERS_HISTORY:
                case RIPPLE_ANIMATION:
                case ORDERS_HISTORY_DETAIL:
                    return smoothAnimation;
                default:
                    return gentleAnimation;

            }
        } else {
            return smoothAnimation;
        }
    }

    /**
     * Возвращает размер отступа в зависимости от режима отображения маркеров.
     */

    private int getFactor() {
        if (markersDisplayingType == MarkersDisplayType.ORDERS_HISTORY_DETAIL) {
            // The history detail mode uses a quarter of the long padding, for example 200 px
            // becomes 50 px, which lowers the first height passed to getBoundsPosition.
            return longMapPadding / 4;
        }else {
            return longMapPadding;
        }
    }

    /**
     * Возвращает расстояние в метрах между точками в 190 px слева и справа от центра экрана.
     */

    private float getScreenWidthInMeters() {
        if(mapView != null) {
            // Two points 190 px either side of the screen centre on the top row, so the distance
            // covers a 380 px wide band at the current zoom.
            ScreenPoint leftScreenPoint = new ScreenPoint(ScreenUtils.getScreenWidth() / 2f - 190f, 0);
            ScreenPoint rightScreenPoint = new ScreenPoint(ScreenUtils.getScreenWidth() / 2f + 190f, 0);
            Point leftEdgeMapPoint = mapView.getMapWindow().screenToWorld(leftScreenPoint);
            Point rightEdgeMapPoint = mapView.getMapWindow().screenToWorld(rightScreenPoint);
            float[] length = new float[1];
            if (leftEdgeMapPoint != null && rightEdgeMapPoint != null) {
                // Android's Location.distanceBetween writes the distance in metres into the first
                // array slot.
                Location.distanceBetween(leftEdgeMapPoint.getLatitude(), leftEdgeMapPoint.getLongitude(),
                        rightEdgeMapPoint.getLatitude(), rightEdgeMapPoint.getLongitude(), length);
            } else {
                // Either point outside the map window gives 0, which makes refreshCrewsMarkers
                // grow a circle of radius 0.
                return 0;
            }
            return length[0];
        }
        return 0;
    }

    /**
     * Пошагово меняет зум камеры, пока крайние точки не поместятся на экране
     */

    private void adjustZoomAnimation(
            float targetZoom,
            float maxZoom,
            float minZoom,
            LatLng to,
            LatLng co,
            LatLng ordered,
            LatLng danger,
            boolean cameraFinished
    ) {
        // Unfinished moves, for example ones interrupted by the user, are ignored, and the lock
        // stays on.
        if(cameraFinished) {
            // The loop only runs while a crew is selected; otherwise it unlocks and records the
            // camera's zoom.
            if(hasSelectedCrew()) {
                float pendingZoom = targetZoom;
                // Steps of 0.025 toward the direction last measured, bounded by the map's zoom
                // limits. For example from 15 with direction 1 the requests go 14.975, 14.95 and
                // so on until the measure says otherwise or the minimum is reached.
                if(currentPointerId == -1 && lastZoom < maxZoom) {
                    pendingZoom += 0.025f;
                } else if(currentPointerId == 1 && lastZoom > minZoom) {
                    pendingZoom -= 0.025f;
                } else {
                    locked = false;
                    return;
                }

                if(currentPointerId == -1 && lastZoom != maxZoom
                        || currentPointerId == 1 && lastZoom != minZoom) {
                    lastZoom = pendingZoom;
                    // The centre is rebuilt from currentLatLng on each step and shifted for the
                    // bottom padding by centerOnPosition.
                    LatLng currentLatLng = this.currentLatLng;
                    if(currentLatLng != null) {
                        MapGeoPosition mapGeoPosition = new MapGeoPosition(currentLatLng.latitude, currentLatLng.longitude);
                        centerOnPosition(mapGeoPosition);
                        // The direction is measured with the camera as it stands when the step
                        // begins, one step behind the zoom being requested.
                        currentPointerId = calculateZoomLevel(to, co, ordered, danger);
                        moveCameraWithZoomAdjust(mapGeoPosition, to, co, ordered, danger, pendingZoom);

                        // In the ripple mode, crossing from above zoom 14 to 14 or less redraws
                        // the markers, the same threshold at which shouldUseSmallIcon switches to
                        // small icons.
                        if (markersDisplayingType == MarkersDisplayType.RIPPLE_ANIMATION && mapView != null) {
                            int roundedZoom = (int) mapView.getMap().getCameraPosition().getZoom();
                            if (roundedZoom <= 14f && pinPadding > 14f ) {
                                refreshMarkers();
                            }
                            // pinPadding holds the truncated zoom of the previous step for the
                            // next crossing test.
                            pinPadding = roundedZoom;
                        }
                    } else {
                        locked = false;
                    }
                    return;
                }
            }
            locked = false;
            // Ending here, with the lock released and lastZoom matched to the camera, also happens
            // when no crew is selected.
            lastZoom = mapView.getMap().getCameraPosition().getZoom();
        }
    }

    private void onCameraPositionChanged(Map map,
                                         CameraPosition cameraPosition,
                                         CameraUpdateReason reason,
                                         boolean finished
    ) {
        // Only finished moves report a position, so dragging emits once when the camera stops.
        if(finished) {
            autoCenterEnabled = false;
            if(canGeocode()) {
                MapGeoPosition geoPosition = new MapGeoPosition();
                geoPosition.setLatitude(cameraPosition.getTarget().getLatitude());
                geoPosition.setLongitude(cameraPosition.getTarget().getLongitude());

                if(shouldUseCoordinatesCorrection) {
                    // The reported position is moved to the point under the pin; AddressSearch is
                    // still asked about the raw camera target.
                    MapGeoPosition mapGeoPosition = adjustForPin(geoPosition, cameraPosition.getZoom(), true);
                    LatLng pin = new LatLng(geoPosition.getLatitude(), geoPosition.getLongitude());
                    boolean shouldProcessPin = AddressSearch.getInstance().shouldProcess(pin);
                    if(shouldProcessPin) {
                        // The emission time is also kept in lastInteractionTime.
                        mapGeoPosition.setTimestamp(lastInteractionTime = System.currentTimeMillis());
                        currentPositionSubject.onNext(mapGeoPosition);
                    }
                } else {
                    LatLng pin = new LatLng(geoPosition.getLatitude(), geoPosition.getLongitude());
                    boolean shouldProcessPin = AddressSearch.getInstance().shouldProcess(pin);
                    if(shouldProcessPin) {
                        geoPosition.setTimestamp(lastInteractionTime = System.currentTimeMillis());
                        currentPositionSubject.onNext(geoPosition);
                    }
                }
            }
        }
    }

    private boolean onMarkerTapped(MapMarkerDescriptor markerDescriptor, MapObject mapObject, Point point) {
        // Returning true tells MapKit the tap was handled, so it is not passed to other objects
        // under the placemark.
        markerSubject.onNext(markerDescriptor);
        return true;
    }

    private void onAnimationUpdate(KeyPoint start,
                                   MapMarkerDescriptor markerDescriptor,
                                   PlacemarkMapObject placemark,
                                   ValueAnimator placemarkAnimator
    ) {
        // The evaluator yields LatLng values; anything else is ignored.
        if (!(placemarkAnimator.getAnimatedValue() instanceof LatLng)) {
            return;
        }
        LatLng placemarkIn = (LatLng) placemarkAnimator.getAnimatedValue();
        if (placemarkIn != null) {
            if (start != null) {
                // start is changed in place every frame, which is what lets a cancelled leg resume
                // from the marker's current position.
                start.setLatLng(placemarkIn);
            }
            if (markerDescriptor != null) {
                markerDescriptor.setCrew(start);
            }
            // The base class is told of each frame's position as well as the placemark.
            updateOrderCrewPosition(placemarkIn.latitude, placemarkIn.longitude);
            updateMarkerPosition(placemark, new Point(placemarkIn.latitude, placemarkIn.longitude));
        }
    }

    /**
     * Declared with throws Exception to match the RxJava Action that scheduleMarkerAnimation
     * subscribes with.
     */
    private void animateMarkerDelayed(PlacemarkMapObject placemarkMapObject) throws Exception {
        animateMarker(placemarkMapObject);
    }

  /**
     * Включает прокрутку карты и отключает масштабирование жестами
     */

    private void restoreGestures() {
		if(mapView != null) {
			// After the 100 ms delay a single finger pans only; zoom gestures come back on
			// ACTION_UP or ACTION_POINTER_DOWN.
			mapReady = true;
			mapView.getMap().setScrollGesturesEnabled(true);
			mapView.getMap().setZoomGesturesEnabled(false);
		}
    }

    /**
     * Когда камера закончила перемещение: продолжает уменьшать зум, пока он больше 13.
     * @param mapGeoPosition     конечный пункт
     */

    private void onZoomMoveFinished(float zoom, MapGeoPosition mapGeoPosition, boolean cameraFinished) {
        if(cameraFinished) {
            // Only in the ripple mode: each finished move above zoom 13 starts another 0.04 lower,
            // for example 13.1, 13.06, 13.02, 12.98, then the lock is released.
            if (zoom > 13f && isRippleAnimation()) {
                animateZoomTo(mapGeoPosition, zoom - 0.04f);
            } else {
                locked = false;
            }
        }
    }

    private void scheduleMarkerAnimation(PlacemarkMapObject mapObject, long delay) {
        // The timer waits off the main thread and delivers on it, as MapKit objects are used
        // there; errors go to the logger.
        Disposable disposable = Completable.timer(delay, TimeUnit.MILLISECONDS)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> animateMarkerDelayed(mapObject),
                        AppLogger.getInstance()::logCaughtError
                );
        // Kept in the shared subscriptions so pending animations can be disposed with the view.
        subscriptions.add(disposable);
    }

    // Сравнивает позицию найденной в списке точки и данной точки

    private boolean isSamePosition(PlacemarkMapObject placemark, MapMarkerDescriptor markerDescriptorOne, MapMarkerDescriptor markerDescriptorTwo) {
        if(placemark == null || !placemark.isValid() || markerDescriptorOne == null || markerDescriptorTwo == null) {
            return false;
        }

        // A change in selection state counts as a different position, so selecting a crew redraws
        // its placemark.
        if(markerDescriptorOne.isSelected() && !markerDescriptorTwo.isSelected() || !markerDescriptorOne.isSelected() && markerDescriptorTwo.isSelected()) {
            return false;
        }

        // Both sides are rounded to 5 decimal places, so jitter below that is ignored: 55.123456
        // and 55.123464 both become 55.12346.
        LatLng markerFromPlacemark = new LatLng(
                NumberUtils.round(placemark.getGeometry().getLatitude(), 5),
                NumberUtils.round(placemark.getGeometry().getLongitude(), 5));

        // A position with latitude or longitude of 0 or less never counts as the same, so such
        // placemarks are redrawn each refresh.
        if(markerDescriptorOne.getPosition() != null && markerDescriptorOne.getPosition().latitude > 0 && markerDescriptorOne.getPosition().longitude > 0) {
            return new LatLng(
                    NumberUtils.round(markerDescriptorOne.getPosition().latitude, 5),
                    NumberUtils.round(markerDescriptorOne.getPosition().longitude, 5)).equals(markerFromPlacemark);
        }

        return false;
    }

	private void updateMarkerPosition(PlacemarkMapObject placemarkMapObject, Point point) {
        // Invalid placemarks are skipped, since animator frames may still arrive after the
        // placemark was removed.
        if(placemarkMapObject != null && placemarkMapObject.isValid() && point != null) {
			placemarkMapObject.setGeometry(point);
		}
    }

    /**
     * Плавно меняет цвет заливки окружности и удаляет ее по окончании анимации
     */

    public void pulseCircle(CircleMapObject circle) {
        ValueAnimator pulseActivityAnimator = new ValueAnimator();
        // Fades the fill from the light accent colour to the transparent one through the shared
        // ARGB evaluator.
        pulseActivityAnimator.setIntValues(accentColorLight, accentColorTransparent);
        pulseActivityAnimator.setEvaluator(argbEvaluator);
        pulseActivityAnimator.addUpdateListener(animation -> {
            if (circle != null && circle.isValid()) {
                circle.setFillColor((Integer) animation.getAnimatedValue());
            }
        });
        // The circle is removed when the fade ends or is cancelled, so each pulse cleans up after
        // itself.
        pulseActivityAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation){
                if (circle != null && circle.isValid()) {
                    circleObjects.remove(circle);
                }
                if (circle != null && circle.isValid()) {
                    circleCollection.remove(circle);
                }
                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationCancel(Animator animation){
                if (circle != null && circle.isValid()) {
                    circleObjects.remove(circle);
                }
                if (circle != null && circle.isValid()) {
                    circleCollection.remove(circle);
                }
                super.onAnimationCancel(animation);
            }
        });
        // The fade lasts 5.5 s while the radius grows for 7 s, so the circle is removed before the
        // growth ends; the radius listener's validity check absorbs the remaining frames.
        pulseActivityAnimator.setDuration(5500);
        pulseActivityAnimator.start();
    }

    /**
     * Плавно меняет радиус окружности
     */

    public void animateCircleRadius(Point ortiseMarkerPoint, CircleMapObject outerCircle, double endRadius, double startRadius) {
       // Radii are whole metres; the end radius is truncated to an int.
       ValueAnimator circleAnimator = ValueAnimator.ofInt((int) startRadius, (int) endRadius);
       circleAnimator.setInterpolator(interpolator);

        circleAnimator.addUpdateListener(animation -> {
            int currentCircleRadius = (int) animation.getAnimatedValue();
            if (outerCircle != null && outerCircle.isValid()) {
                // A new Circle is built each frame around the same centre.
                outerCircle.setGeometry(new Circle(ortiseMarkerPoint, currentCircleRadius));
            }
        });
        circleAnimator.setDuration(7000);
        circleAnimator.start();
    }

    /**
     * Перемещает камеру в точку с заданным зумом и по окончании продолжает подбор зума
     */

    public void moveCameraWithZoomAdjust(
            MapGeoPosition mapGeoPosition,
            LatLng to,
            LatLng co,
            LatLng ordered,
            LatLng danger,
            float targetZoom
    ) {
        if(mapView != null) {
            // Limits are read once and carried into every callback of this step.
            float maxZoom = mapView.getMap().getMaxZoom();
            float minZoom = mapView.getMap().getMinZoom();

            targetPoint = new Point(mapGeoPosition.getLatitude(), mapGeoPosition.getLongitude());
            CameraPosition cameraPosition = new CameraPosition(targetPoint, targetZoom, mapView.getMap().getCameraPosition().getAzimuth(), mapView.getMap().getCameraPosition().getTilt());
            // Azimuth and tilt are kept; the callback takes the next 0.025 step or ends the loop.
            mapView.getMap().move(cameraPosition, getCurrentAnimation(), cameraFinished -> adjustZoomAnimation(targetZoom, maxZoom, minZoom,to, co, ordered, danger, cameraFinished));
        }
    }

    /**
     * Регистрирует слушатель камеры и создает слои карты.
     */

    protected void setupMap() {
        // The listener map is created here, so addMarker and refreshPlacemarks depend on setupMap
        // having run.
        tapListeners = new HashMap<>();
        // The listener is held in a field so releaseSubscriptions can remove the same instance.
        cameraListener = this::onCameraPositionChanged;
		if(mapView != null) {
			mapView.getMap().addCameraListener(cameraListener);
		}
        initLayers();
    }

    /**
     * Перемещает камеру в начальную позицию с зумом из настроек.
     */

    protected void restoreCameraPosition() {
        if (initialPosition != null && mapView != null) {
            // lastZoom starts from the saved zoom, which later fit-to-bounds loops begin from.
            lastZoom = MapSettings.getInstance().getZoom();
            CameraPosition cameraPosition = new CameraPosition(
                    initialPosition.toYandexPoint(),
                    MapSettings.getInstance().getZoom(),
                    0,
                    0);
            // Moves without animation, so the map opens already in place.
            mapView.getMap().move(cameraPosition);
        }
    }

    /**
     * Останавливает карту и очищает объекты на ней.
     */

    @Override
    public void releaseSubscriptions() {
        // Circles are removed first, while circleCollection is still usable.
        updateOverlays();
        if (mapView != null) {
            mapView.getMap().removeCameraListener(cameraListener);
            // Stops the view and then MapKit, pairing with the onStart calls in fillContainer.
            mapView.onStop();
        }
        MapKitFactory.getInstance().onStop();
        clearMarkers();
        // Set to null after clearing so every other method turns into a no-op until initMap runs
        // again.
        mapView = null;
        if(overlayCollection != null && overlayCollection.isValid()) {
            overlayCollection.clear();
        }
    }

    /**
     * Рисует маршрут на слое, соответствующем типу маркера.
     * @param markerDescriptor маркер с информацией о маршруте
     */

    public void drawRoute(RouteMarkerDescriptor markerDescriptor) {
        if (markerDescriptor != null) {
            // Only ids -107, -106 and -104 draw; any other id is ignored.
            switch(markerDescriptor.getMarkerId()) {
                case -107:
                    drawSourceRoute(markerDescriptor);
                    break;
                case -106:
                    drawReleaseRoute(markerDescriptor);
                    break;
                case -104:
                    drawOrderRoute(markerDescriptor);
                    break;

            }
        }
    }

    /**
     * Инициализирует MapKit и создает view карты.
     */

    @Override
    public void initMap() {
        // The API key is set once per process, tracked in MapSettings, and must be set before
        // initialize.
        if(!MapSettings.getInstance().isCustomLoaded()) {
            MapKitFactory.setApiKey(getContext().getString(R.string.yandex_map_key));
            MapSettings.getInstance().setCustomLoaded(true);
        }
        MapKitFactory.initialize(getContext());

        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_yandex, this, true);
        mapView = (MapView) findViewById(R.id.yandex_map_view);

        if (mapView != null) {
            // Rotation and tilt gestures stay off, which keeps the camera flat and north-up.
            mapView.getMap().setRotateGesturesEnabled(false);
            mapView.getMap().setTiltGesturesEnabled(false);
            mapView.getMap().setZoomGesturesEnabled(true);
            // Layers, camera listener, start position and gesture detector must exist before the
            // listener hears the map is idle and before the base class initialises.
            setupMap();
            restoreCameraPosition();
            initGestureDetector();

            if (listener != null) {
                listener.onMapIdle();
            }
        }
        super.initMap();
    }

    /**
     * Удаляет круги анимации с карты.
     */

    @Override
    protected void updateOverlays() {
        // Iterates a snapshot of the copy-on-write list, so removing while iterating is allowed.
        for (CircleMapObject circleMapObject: circleObjects) {
            if (circleMapObject != null && circleMapObject.isValid()) {
                circleObjects.remove(circleMapObject);
            }
            if (circleMapObject != null && circleMapObject.isValid()) {
                circleCollection.remove(circleMapObject);
            }
        }
        // Clearing both lets the next refreshCrewsMarkers take a new centre.
        circleArea = null;
        centerPoint = null;
    }

    @Override
    protected boolean isMapInteractive() {
        return true;
    }

    /**
     * Рассчитывает геопозицию с учетом положения пина на экране.
     * @param geoGlobe MapGeoPosition
     */

    protected MapGeoPosition adjustForPin(MapGeoPosition geoGlobe, double z, boolean canInverse) {
        if(mapView != null) {
            // Projects the pin's screen row at the horizontal centre and measures its latitude gap
            // to the camera target at the current zoom.
            int verticalAnchor = getPinViewTopMarginPx();
            int horizontalOffset = ScreenUtils.getScreenWidth() / 2;
            ScreenPoint point = new ScreenPoint(horizontalOffset, verticalAnchor);
            Point worldPoint = mapView.getMapWindow().screenToWorld(point);
            if(worldPoint == null) {
                return geoGlobe;
            }
            Point target = mapView.getMap().getCameraPosition().getTarget();
            double inverse = Math.abs(worldPoint.getLatitude() - target.getLatitude());
            MapGeoPosition adjusted = new MapGeoPosition();
            adjusted.setLongitude(geoGlobe.getLongitude());
            // With canInverse the gap is added, which gives the point under the pin when the pin
            // row lies above the screen centre; without it the gap is subtracted, giving the
            // camera target that puts a position under the pin.
            adjusted.setLatitude(geoGlobe.getLatitude() - (canInverse ? -inverse: inverse));

            return adjusted;
        }
        return geoGlobe;
    }

    @Override
    public void refreshMapView() {
        if (mapView != null) {
            // Keeps the current target and resets azimuth and tilt while jumping to the maximum
            // zoom from settings.
            CameraPosition cameraPosition = new CameraPosition(
                    mapView.getMap().getCameraPosition().getTarget(),
                    MapSettings.getInstance().getMaxZoom(),
                    0,
                    0);
            mapView.getMap().move(cameraPosition);
        }
    }

    /**
     * Возвращает значение прозрачности точки.
     * @param markerDescriptor описание маркера.
     * @return прозрачность точки.
     */

    protected float getMarkerOpacity(MapMarkerDescriptor markerDescriptor) {
        // On the ordered-crew screen the ordered crew is dimmed to 0.35 only while OrderManager
        // reports a delayed retry.
        if(isOrderedCrewAddressState() && isSelectedCrewOnOrder(markerDescriptor)) {
            if(OrderManager.getInstance().isRetryDelayed()) {
               return 0.35f;
            } else {
                return 1.0f;
            }
        } else {
            // Elsewhere a crew is fully opaque when assigned or free, and 0.35 otherwise.
            return isCrewAssignedTo(markerDescriptor.getMarkerId()) || markerDescriptor.isFree() ? 1.0f : 0.35f;
        }
    }

    /**
     * Определяет использовать для точки маленькую иконку или большую.
     * @param markerDescriptor данные точки.
     * @return true - маленькая иконка
     */

    protected boolean shouldUseSmallIcon(MapMarkerDescriptor markerDescriptor) {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        if(markerDescriptor != null) {
            // Crews switch to small icons at zoom 14 or less, but only in the ripple mode with
            // more than one selected extra on the current order.
            if(markerDescriptor.getMarkerId() > 0 &&
                    currentOrder != null &&
                    currentOrder.getSelectedExtras() != null && currentOrder.getSelectedExtras().length > 1) {
                if (markersDisplayingType != null && markersDisplayingType == MarkersDisplayType.RIPPLE_ANIMATION && mapView != null) {
                    int zoom = (int) mapView.getMap().getCameraPosition().getZoom();
                    return zoom <= 14f;
                }
            }

            // These three negative ids use small icons in the history detail mode.
            if((markerDescriptor.getMarkerId() == -100
                    || markerDescriptor.getMarkerId() == -103
                    || markerDescriptor.getMarkerId() == -101) && markersDisplayingType == MarkersDisplayType.ORDERS_HISTORY_DETAIL) {
                return true;
            }
        }
        return false;
    }

    /**
     * Хэндлер генерируемых событий касания. Перехватывает все касания и передает в gestureDetector.
     * @param event - Motion Event
     */

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The event is kept for getClickPoint and the base class's touch midpoint.
        touchEvent = event;
        switch(event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                if (!shouldAnimate) {
                    // A one-finger press starts the 100 ms wait before the map switches to
                    // scroll-only.
                    scheduleGestureReset();
                }
                // The host hears of the touch: a move the user makes may pick an address.
                if (listener != null) {
                    listener.onMapInteraction();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (mapView != null) {
                    // Lifting the fingers turns both gestures back on.
                    mapView.getMap().setScrollGesturesEnabled(true);
                    mapView.getMap().setZoomGesturesEnabled(true);
                }

                clearMarkersRemoved();

                mapReady = true;
                shouldAnimate = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
               // A second finger locks panning so the pinch only zooms.
               lockGestures();
                break;
            case MotionEvent.ACTION_MOVE:
                // While moving, the zoom focus follows the fingers; the event reaches the detector
                // and the parent on either path.
                if(mapReady || shouldAnimate) {
                    updateZoomFocus();
                    gestureDetector.onTouchEvent(event);
                    return super.dispatchTouchEvent(event);
                }
                break;
        }
        gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void fillContainer() {
        // Starts MapKit and the view, pairing with the onStop calls in releaseSubscriptions.
        MapKitFactory.getInstance().onStart();
		if(mapView != null) {
			mapView.onStart();
		}

        super.fillContainer();
    }

    /**
     * Управляет отображением маркеров экипажей на карте.
     * @param markersList Список маркеров, которые нужно нарисовать на карте.
     */

    @Override
    protected void showCrewMarkers(List<MapMarkerDescriptor> markersList, boolean isClusterized) {
        // A null list or a clustered view starts from an empty map.
        if (markersList == null || isClusterized) {
            clearMarkers();
        }

        if(mapView != null && markersList != null) {
            // Stale placemarks go first, so the matching below only finds placemarks that still
            // hold.
            refreshPlacemarks(markersList);
            clearRouteLayers();

            // Sorted in place with the shared comparator, so new placemarks get their start delays
            // in that order.
            Collections.sort(markersList, CrewSorter.getComparator());

            Calendar lastCalendar = null;
            for (MapMarkerDescriptor marker : markersList) {
                if (marker == null || !marker.hasCoordinates()) {
		            // Only a route descriptor without coordinates is drawn as a route; null
		            // entries and other coordinate-less markers are skipped.
		            if (marker == null || (marker.hasCoordinates()) || !(marker instanceof RouteMarkerDescriptor)) {
			            continue;
		            }
		            drawRoute((RouteMarkerDescriptor)marker);
		            continue;
	            }
	            LatLng location = marker.getPosition();
	            Point point = new Point(location.latitude, location.longitude);
	            PlacemarkMapObject foundPlacemark = findMatchingPlacemark(marker);
                // Opacity applies to crews only, ids above 0.
                if(foundPlacemark != null && marker.getMarkerId() > 0) {
                    foundPlacemark.setOpacity(getMarkerOpacity(marker));
                }
                if (foundPlacemark == null) {
                    PlacemarkMapObject coolMarker = addMarker(marker, point);
                    if (marker.getMarkerId() > 0) {
                        coolMarker.setOpacity(getMarkerOpacity(marker));
                    }

                    // The first new placemark animates at once, and each later one waits for the
                    // gap between its first key point's time and the previous one's, clamped at 0.
                    // For example key points two seconds apart delay the second by 2000 ms.
                    if (lastCalendar == null) {
                        scheduleMarkerAnimation(coolMarker, 0);
						// If this queue has no head, lastCalendar stays null and the next new
						// placemark also starts at once.
						KeyPoint next = marker.getCrewQueue().peek();
						if(next != null) {
							lastCalendar = next.getCalendar();
						}
                    } else {
                        KeyPoint next = (KeyPoint)marker.getCrewQueue().peek();
                        if(next != null) {
							Calendar nextCalendar = next.getCalendar();
							long next_last = nextCalendar.getTimeInMillis() - lastCalendar.getTimeInMillis();
							next_last = Math.max(next_last, 0);
							scheduleMarkerAnimation(coolMarker, next_last);
							lastCalendar = nextCalendar;
						}
                    }
                } else {
                    // The icon is rebuilt only when OrderManager reports auto-pay enabled and the
                    // placemark has a stored descriptor.
                    boolean shouldRedraw = OrderManager.getInstance().isAutoPayEnabled();
                    MapMarkerDescriptor similarMarker = placemarkCrews.get(foundPlacemark);
                    if (shouldRedraw && similarMarker != null) {
                        CustomMarkerView view = createMarkerView(marker, shouldUseSmallIcon(marker));
                        if (view != null) {
                            foundPlacemark.setIcon(createMarkerImage(view));
                        }
                    }
	                // Any id other than 0 takes the queue path; id 0 jumps straight to the new
	                // point with no animation.
	                if(marker.getMarkerId() != 0) {
		                updatePlacemarkData(foundPlacemark, marker);
		                animateMarker(foundPlacemark);
	                } else {
		                updateMarkerPosition(foundPlacemark, point);
	                }
                }
            }
        }
    }

    /**
     * Возвращает текущую геопозицию на экране.
     * @return Геопозиция на экране.
     */

    @Override
    public MapGeoPosition getCurrentPosition() {
        if(mapView != null) {
            CameraPosition cameraPosition = mapView.getMap().getCameraPosition();
            MapGeoPosition point = new MapGeoPosition();

            // With the correction on, the reported position is the point under the pin instead of
            // the camera target.
            if(shouldUseCoordinatesCorrection) {
                point.setLatitude(cameraPosition.getTarget().getLatitude());
                point.setLongitude(cameraPosition.getTarget().getLongitude());
                return adjustForPin(point, cameraPosition.getZoom(), true);
            } else {
                point.setLatitude(cameraPosition.getTarget().getLatitude());
                point.setLongitude(cameraPosition.getTarget().getLongitude());
                return point;
            }
        }
        return null;
    }

	/**
	 * Возвращает текущий уровень зума на карте.
	 * @return Текущий уровень зума на карте.
	 */

    @Override
    public float getCurrentZoom() {
        // -1 means no map.
        return mapView != null ? mapView.getMap().getCameraPosition().getZoom() : -1f;
    }

    @Override
    protected LatLng getMapCurrentPoint() {
        // Midpoint of the current touch from the base class, projected to the map; null without a
        // touch or map.
        android.graphics.Point touchPoint = getTouchEventMiddlePoint();
        LatLng latLng = null;
		if(mapView != null && touchPoint != null) {
			ScreenPoint screenPoint = new ScreenPoint(touchPoint.x, touchPoint.y);
			Point mapPoint = mapView.getMapWindow().screenToWorld(screenPoint);
			if(mapPoint != null) {
				latLng =  new LatLng(mapPoint.getLatitude(), mapPoint.getLongitude());
			}
		}

        return latLng;
    }

    @Override
    public void refreshPinLayer() {

    }

    /**
     * Возвращает текущую геопозицию с учетом позиции пина.
     * @return Текущая геопозиция с учетом позиции пина.
     */

    @Override
    protected MapGeoPosition getPinPosition() {
        if(mapView != null) {
            MapGeoPosition current = new MapGeoPosition(
                    mapView.getMap().getCameraPosition().getTarget().getLatitude(),
                    mapView.getMap().getCameraPosition().getTarget().getLongitude()
            );

            return adjustForPin(current, mapView.getMap().getCameraPosition().getZoom(), true);
        }

        // Without a map an empty position is returned, not null.
        return new MapGeoPosition();
    }

    /**
     * Перемещает камеру так, чтобы все точки списка поместились на экране.
     * @param mapGeoPosition центр на карте
     */

    @Override
    protected void showPositionList(MapGeoPosition mapGeoPosition, List<MapGeoPosition> neighboressList
    ) {
        if(mapView != null) {
            PolylineBuilder builder = new PolylineBuilder();
            // A polyline through all points gives MapKit the bounding box to frame.
            for (MapGeoPosition position: neighboressList) {
				builder.append(new Point(position.getLatitude(), position.getLongitude()));
            }
            Polyline polyLine = builder.build();
            BoundingBox boundingBox = BoundingBoxHelper.getBounds(polyLine);
            CameraPosition rentgen = mapView.getMap().cameraPosition(boundingBox);
            Point target = rentgen.getTarget();

            // The fitted zoom is lowered by 0.8, for example 14.0 becomes 13.2, leaving a margin
            // around the outer points.
            CameraPosition newCase = new CameraPosition(target, rentgen.getZoom() - 0.8f, rentgen.getAzimuth(), rentgen.getTilt());
            mapView.getMap().move(newCase, new Animation(Animation.Type.SMOOTH, 0.75f), null);
        }
    }

    /**
     * Перемещает камеру в основную точку и подбирает зум так, чтобы крайние точки поместились на экране.
     *
     * @param mapGeoPosition Основная точка. Будет в центре экрана.
     * @param neighbors Точки для определения северной, южной, восточной и западной границ.
     */

    @Override
    protected void showPositions(
            MapGeoPosition mapGeoPosition,
            MapGeoPosition[] neighbors
    ) {
        // The extreme points become the to, co, ordered and danger arguments that
        // calculateZoomLevel measures.
        LatLng north = LatLngUtils.getExtremePoint(neighbors, LatLngUtils.CompassDirection.NORTH);
        LatLng south = LatLngUtils.getExtremePoint(neighbors, LatLngUtils.CompassDirection.SOUTH);
        LatLng east = LatLngUtils.getExtremePoint(neighbors, LatLngUtils.CompassDirection.EAST);
        LatLng west = LatLngUtils.getExtremePoint(neighbors, LatLngUtils.CompassDirection.WEST);
        if(mapGeoPosition != null && mapView != null) {
            Point point = new Point(mapGeoPosition.getLatitude(), mapGeoPosition.getLongitude());
            // First moves to the centre at lastZoom; the callback then measures and starts the
            // zoom loop from there.
            CameraPosition firstStateCameraPosition = new CameraPosition(point, lastZoom, mapView.getMap().getCameraPosition().getAzimuth(), mapView.getMap().getCameraPosition().getTilt());
            mapView.getMap().move(firstStateCameraPosition, getCurrentAnimation(), cameraFinished -> applyZoomForBounds(north, south, east, west, mapGeoPosition, cameraFinished));
        }
    }

    /**
     * Перемещает центр камеры в указанную точку.
     * @param mapGeoPosition целевая гео-позиция
     */

    @Override
    public void setMapPosition(MapGeoPosition mapGeoPosition, boolean locked) {
        // While centerOnLoad is false, calls are ignored, so a locked move in progress is not
        // interrupted.
        if(centerOnLoad && mapView != null && mapGeoPosition != null && mapGeoPosition.hasCoordinates()) {
            if (displayType == DisplayType.CREATE_ORDER) {
                // In order creation the move is only animated while the map is visible.
                locked &= this.mapVisible;
            }

            centerOnLoad = false;

            Point point;
            if (shouldUseCoordinatesCorrection && markersDisplayingType != MarkersDisplayType.RIPPLE_ANIMATION && markersDisplayingType != MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
                // Outside the ripple and departure-with-crews modes, the camera is moved so the
                // given position ends up under the pin instead of at the centre.
                MapGeoPosition mapGeoPositionAdjusted = adjustForPin(mapGeoPosition, mapView.getMap().getCameraPosition().getZoom(), false);
                point = new Point(mapGeoPositionAdjusted.getLatitude(), mapGeoPositionAdjusted.getLongitude());
            } else {
                point = new Point(mapGeoPosition.getLatitude(), mapGeoPosition.getLongitude());
            }

            CameraPosition cameraPosition = new CameraPosition(point, mapView.getMap().getCameraPosition().getZoom(), 0, 0);

            if (locked) {
                // An animated move keeps centring blocked until it ends; an instant one allows it
                // again at once.
                mapView.getMap().move(cameraPosition, new Animation(Animation.Type.SMOOTH, 0.75f), cameraFinished -> enableCameraUpdate(cameraFinished));
            } else {
                mapView.getMap().move(cameraPosition);
                centerOnLoad = true;
            }
        }
    }

    /**
     * Запускает анимацию расходящегося круга вокруг первой точки заказа
     */

    @Override
    public void refreshCrewsMarkers() {
        if(mapView != null) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            if(order != null) {
                AddressAfterCreating destination = order.getFirstStop();
                if(destination != null && destination.hasCoordinates()) {
                    lastPosition = new MapGeoPosition(destination.getLat(), destination.getLon());
                    // The circle's final radius is the 380 px band measured in metres at the
                    // current zoom.
                    float meters =  getScreenWidthInMeters();
                    if (centerPoint == null) {
                        centerPoint = new Point(destination.getLat(), destination.getLon());
                    }
                    if (circleArea == null) {
                        circleArea = new Circle(centerPoint, 0);
                    }
                    // Each call adds a new circle starting at radius 0, tracked so updateOverlays
                    // can remove it.
                    CircleMapObject outerCircleObject = circleCollection.addCircle(circleArea, 0, 0, accentColorLight);
                    if (outerCircleObject.isValid()) {
                        circleObjects.add(outerCircleObject);
                    }

                    // The radius grows over 7 s while the fill fades over 5.5 s, after which
                    // pulseCircle removes the circle.
                    animateCircleRadius(centerPoint, outerCircleObject, meters, 0);
                    pulseCircle(outerCircleObject);
                }
            }
        }
    }

    /**
     * Метод производит удаление всех маркеров с карты, в том числе используемых для построения маршрута.
     */

    @Override
    public void clearMarkers() {
        // Placemarks are removed one by one before the whole collection is cleared.
        for (PlacemarkMapObject foundPlacemark: placemarkCrews.keySet()) {
            if (foundPlacemark != null && foundPlacemark.isValid()) {
                markersCollection.remove(foundPlacemark);
            }
        }

        if (markersCollection != null && markersCollection.isValid()) {
            markersCollection.clear();
        }

        if (tapListeners != null) {
            tapListeners.clear();
        }

        if (placemarkCrews != null) {
            placemarkCrews.clear();
        }

        if(orderRouteCollection != null && orderRouteCollection.isValid()) {
            orderRouteCollection.clear();
        }

        if(releaseRouteCollection != null && releaseRouteCollection.isValid()) {
            releaseRouteCollection.clear();
        }

        if(sourceRouteCollection != null && sourceRouteCollection.isValid()) {
            sourceRouteCollection.clear();
        }

        // Emptying the route slots lets the next drawRoute calls draw again.
        firstMarker = null;
        secondMarker = null;
        thirdMarker = null;
    }

    @Override
    public void moveCameraTo(MapGeoPosition mapGeoPosition, boolean verticalOffset) {
        if(mapView != null) {
            // With verticalOffset the saved zoom is used, otherwise the current one.
            float zoom = verticalOffset ? MapSettings.getInstance().getZoom() : mapView.getMap().getCameraPosition().getZoom();
            // At zoom 13 or below nothing happens and the lock is left as it is.
            if (zoom > 13f) {
                locked = true;
                animateZoomTo(mapGeoPosition, zoom);
            }
        }
    }

    /**
     * Возвращает камеру в последнюю целевую точку с зумом 13 и снимает блокировку.
     */

    @Override
    public void hideMarkers() {
        // Jumps back to the last target at zoom 13 only while a chain holds the lock; the lock is
        // released in every case.
        if (targetPoint != null && locked && mapView != null) {
            CameraPosition cameraPosition = new CameraPosition(targetPoint, 13f, 0, 0);
            mapView.getMap().move(cameraPosition);
        }
        locked = false;
    }

    /**
     * Меняет уровень масштабирования, если он в допустимых для карты границах.
     * <p>
     * @param zoom уровень масштабирования
     */

    @Override
    public void setZoom(float zoom) {
        if(mapView != null) {
            float maxZoom = mapView.getMap().getMaxZoom();
            float minZoom = mapView.getMap().getMinZoom();
            // A zoom outside the map's limits is ignored, not clamped.
            if (zoom <= maxZoom && zoom >= minZoom) {
                CameraPosition cameraPosition = new CameraPosition(
                        mapView.getMap().getCameraPosition().getTarget(),
                        zoom,
                        mapView.getMap().getCameraPosition().getAzimuth(),
                        mapView.getMap().getCameraPosition().getTilt());
                mapView.getMap().move(cameraPosition);
            }
        }
    }

    @Override
    public MapGeoPosition createPosition(double x, double y) {
        // The y value is shifted up by the road event offset and clamped at 0, for example y 50
        // with an offset of 80 becomes 0.
        y =  y - (int)getContext().getResources().getDimension(R.dimen.map_road_event_offset);
        if(mapView != null) {
            ScreenPoint screenPoint = new ScreenPoint((float)x, (float)Math.max(y, 0));
            Point latlng = mapView.getMapWindow().screenToWorld(screenPoint);
            return latlng != null ? new MapGeoPosition(latlng.getLatitude(), latlng.getLongitude()) : null;
        }
        return null;
    }

    /**
     * Смещает широту координат с учетом нижнего отступа карты.
     * @param latLng - координаты для смещения.
     */

    @Override
    protected void centerOnPosition(MapGeoPosition latLng) {
        if(mapView != null) {
            // The screen row used is (height + bottomPadding) / 2. For example a 2000 px view with
            // 600 px padding gives 1000 + (1000 − 1400) + 700 = 1300.
            int verticalOffset = getHeight() / 2;
            int horizontalOffset = getWidth() / 2;
            verticalOffset += (verticalOffset - (getHeight() - bottomPadding)) + (getHeight() - bottomPadding) / 2;
            ScreenPoint point = new ScreenPoint(horizontalOffset, verticalOffset);
            Point worldPoint = mapView.getMapWindow().screenToWorld(point);
            if (worldPoint != null) {
                Point target = mapView.getMap().getCameraPosition().getTarget();
                // Shifting the target south by the gap to that row places the position at (height
                // − bottomPadding) / 2 at the current zoom, the middle of the area above the
                // padding, 700 px in the example.
                double inverse = Math.abs(worldPoint.getLatitude() - target.getLatitude());
                // The argument is changed in place. adjustZoomAnimation builds a fresh position
                // from currentLatLng on every step, so the shift never piles up.
                latLng.setLatitude(latLng.getLatitude() - inverse);
            }
        }
    }
}
