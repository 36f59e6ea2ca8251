/*
 * Turns the app's order, crew, address and history state into map markers and camera moves, and
 * turns map movement into reverse-geocoded addresses. fillContainer acts only once the map is
 * interactive and markMapLoaded has been called. It first rebuilds markers through refreshMarkers
 * and then moves the camera through updateMapForState, and both switch on markersDisplayingType.
 * Positions pushed into currentPositionSubject go through a debounced RxJava chain to
 * AddressSearch. onAddressSelected then writes the result into the favorite address, the order
 * work copy or OrderManager's order model, chosen by displayType. Subclasses supply the map engine
 * through abstract methods such as showCrewMarkers, showPositions, setMapPosition and
 * centerOnPosition.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.ArgbEvaluator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.gms.maps.model.LatLng;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.config.AppConfig;
import ru.zenrenix.taxophone.crews.cache.CrewRepository;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.domain.address.AddressSearch;
import ru.zenrenix.taxophone.domain.address.utils.AddressGroups;
import ru.zenrenix.taxophone.domain.address.utils.AddressValidator;
import ru.zenrenix.taxophone.core.search.models.AddressRequest;
import ru.zenrenix.taxophone.core.history.OrderDataManager;
import ru.zenrenix.taxophone.core.location.LocationPreferences;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.map.MapSettings;
import ru.zenrenix.taxophone.core.navigation.NavigationSettings;
import ru.zenrenix.taxophone.domain.navigation.items.NavigationItem;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.address.AddressAfterCreating;
import ru.zenrenix.taxophone.address.AddressBase;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.domain.order.models.address.AddressFromPosition;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.domain.time.ServerClock;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrderHistoryDetails;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.bundles.BundleInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.LatLngUtils;
import ru.zenrenix.taxophone.utils.OrderDateUtils;
import ru.zenrenix.taxophone.utils.geo.GeoUtils;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.view.CustomMarkerView;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.base.MapPresenter;
import ru.zenrenix.taxophone.view.view.main_menu.SuggestedAddressesView;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.mapmodel.CrewSortOrder;
import ru.zenrenix.taxophone.view.view.mapmodel.InitiationStage;
import ru.zenrenix.taxophone.view.view.mapmodel.MapGeoPosition;
import ru.zenrenix.taxophone.view.view.mapmodel.MapMarkerDescriptor;
import ru.zenrenix.taxophone.view.view.mapmodel.MarkersDisplayType;
import ru.zenrenix.taxophone.view.view.mapmodel.RouteMarkerDescriptor;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressItem;
import ru.zenrenix.taxophone.view.view.createorder.CrewSorter;

public abstract class BaseMapView extends BaseViewContainerLayout {

    /**
     * Chooses where onAddressSelected stores a geocoded address: FAVORITE_ADDRESS hands it to the
     * saved-addresses provider, UPDATE_ORDER writes it into updatedOrderWorkCopy, and CREATE_ORDER
     * writes it into OrderManager's order model. It also picks the pin top margin in
     * getPinViewTopMarginPx and the favorite branches of getTargetLatLng and
     * centerOnDefaultPosition.
     */
    public enum DisplayType {
        CREATE_ORDER,
        FAVORITE_ADDRESS,
        UPDATE_ORDER
    }

    protected static final TimeInterpolator linearInterpolator = new LinearInterpolator();
    /**
     * Read once, when the class is initialized, from the application instance's resources, so
     * TaxophoneApplication.instance() must already be set before the class is first touched. The
     * int cast truncates the pixel size, so 15.75 becomes 15.
     */
    public static final int standardMapPadding = (int) TaxophoneApplication.instance().getResources()
            .getDimension(R.dimen.standard_map_padding);
    public static final int longMapPadding = (int) TaxophoneApplication.instance().getResources()
            .getDimension(R.dimen.long_map_padding);
    /**
     * Debounced position-to-address chain built by setupAddressObservable. It stays null unless
     * geocoding was enabled before initMap, and subscribeToAddressUpdates does nothing while it is
     * null.
     */
    private Observable<AddressBeforeCreating> addressSubject;
    private Disposable addressSubscription;
    /**
     * Crew list order used by getAvailableCrews, where null falls back to NEAREST. The marker
     * builders for most screens reset it to null, so a tab choice does not carry over between
     * screens.
     */
    private CrewSortOrder selectedListTab;
    /**
     * Cleared together with canGeocodeFromMapPosition by geocodePosition after each resolved
     * address, and set by centerOnDefaultPosition when it moves to the device location. canGeocode
     * reports true while either flag is set.
     */
    protected boolean canGeocodeFromCurrentPosition;
    protected boolean canGeocodeFromMapPosition;
    protected int bottomPadding;
    /**
     * hasSelectedCrew treats 0 as no selection and also requires displayedCrewId to hold the same
     * id.
     */
    protected int selectedCrewId;
    protected int displayedCrewId;
    protected RouteMarkerDescriptor firstMarker;
    protected RouteMarkerDescriptor secondMarker;
    protected RouteMarkerDescriptor thirdMarker;
    protected LatLng currentLatLng;
    private SuggestedAddressesView.FavoriteAddressListener favoriteAddressEditListener;
    protected MapListener listener;
    protected int lastPointerId;
    protected long startTime;
    protected GestureDetector gestureDetector;
    protected boolean mapVisible;
    protected MotionEvent touchEvent;
    protected MapPresenter presenter;
    /**
     * Millisecond timestamp from markInteractionTime. onAddressSelected accepts a geocoded address
     * only when its sequence number equals this value.
     */
    protected long lastInteractionTime;
    /**
     * Order being edited on the ORDER_EDIT screen. With displayType UPDATE_ORDER, geocoded
     * addresses are written here instead of into OrderManager, and centerOnUpdatedOrder centers on
     * its edited stop.
     */
    private OrderModel updatedOrderWorkCopy;
    protected boolean shouldAnimate;
    /**
     * Handle of the 3 s timer from startCrewsUpdateTimer, with null meaning no timer is held.
     * disposeGeocodeSubscription disposes it and sets it back to null so the timer can be started
     * again.
     */
    protected Disposable crewsUpdateSubscription;
    protected boolean centerOnLoad;
    protected int currentPointerId;
    protected Handler mainHandler;
    protected Runnable pendingRunnable;
    protected boolean animationEnabled;
    /**
     * Set by markMapLoaded and not cleared anywhere here. fillContainer draws nothing until it is
     * true.
     */
    private boolean mapLoaded;
    protected Handler delayHandler;
    protected int accentColorLight;
    protected Runnable delayRunnable;
    protected int accentColorTransparent;
    protected Disposable routeSubscription;
    protected MapGeoPosition lastPosition;
    /**
     * Set from outside through setUserInteracted. While true, the ordered-crew camera methods
     * leave the camera where the user put it.
     */
    private boolean userInteracted;
    protected MapSettings.MapType mapType;
    protected DisplayType displayType = DisplayType.CREATE_ORDER;
    /**
     * Which address a geocoded map position replaces. It is set by setAddressTypeToSelectByMoving.
     * onAddressSelected calls equals on it in the order-writing branches, so it must be set before
     * results arrive on those display types.
     */
    private AddressSelectionType addressTypeToSelect;
    protected MarkersDisplayType markersDisplayingType;
    /**
     * Type in force before the last setMarkersDisplayingType call. showOrderRoute animates its
     * departure move only when this differs from the current type.
     */
    protected MarkersDisplayType previousMarkersDisplayingType;
    protected boolean shouldUseCoordinatesCorrection;
    private boolean shouldUseGeocoding;
    /**
     * Set back to true 500 ms after scheduleAnimationReset.
     */
    protected boolean centeringEnabled = true;
    protected final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
    protected MapGeoPosition initialPosition = new MapGeoPosition();
    /**
     * Starts at FIRST_INITIATING. The first layout pass or the first updateMapForState run moves
     * it to AFTER_FIRST_INITIATING, and only from then on does updateMapForState dispatch per
     * display type.
     */
    protected InitiationStage initiationState = InitiationStage.FIRST_INITIATING;
    /**
     * While true, the centering methods that check it skip both the centering and the fit.
     */
    protected boolean locked = false;
    /**
     * One-shot switch. When a caller sets it to false, the next accepted geocoded address skips
     * updateMapForState and the flag returns to true.
     */
    private boolean needToAnimateAfterGeocoding = true;
    /**
     * Map positions whose addresses should be looked up. Each item runs through the chain that
     * setupAddressObservable builds.
     */
    protected PublishSubject<MapGeoPosition> currentPositionSubject = PublishSubject.create();
    /**
     * Marker taps. subscribeToMarkers forwards those allowed by isMarkerShownForType to
     * listener.onMarkerSelected.
     */
    protected PublishSubject<MapMarkerDescriptor> markerSubject = PublishSubject.create();
    /**
     * Long-lived subscriptions, namely marker taps and address results, which releaseSubscriptions
     * clears. It is kept apart from subscriptions, which clearAnimations empties on each marker
     * redraw.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    protected CompositeDisposable subscriptions = new CompositeDisposable();
    /**
     * Copy-on-write list, so clearAnimations can iterate it while other code appends without a
     * ConcurrentModificationException.
     */
    protected List<ValueAnimator> animators = new CopyOnWriteArrayList<>();
    /**
     * showArrivalOrderMarkers passes this as the centering flag and then clears it, so only the
     * first redraw after it is set recenters. showAvailableCrewsMarkers and showRippleMarkers set
     * it back to true.
     */
    private boolean needToUpdateCrews = true;
    protected float previousZoom = -1.0F;
    protected float currentZoom = -1.0F;
    /**
     * Gate for centerOnAddressesAndCrews and centerOnDefaultPosition. enableAutoCenter sets it
     * back to true.
     */
    protected boolean autoCenterEnabled = true;
    /**
     * True while the map takes scroll gestures: set when a touch starts or ends, cleared while a
     * multi-touch zoom holds them off.
     */
    protected boolean mapReady;
    /**
     * The whole zoom level seen last in the ripple animation, to notice it crossing 14.
     */
    protected float pinPadding;

    public BaseMapView(Context context) {
        super(context);
    }

    /**
     * Camera step for MAIN_SCREEN_CREWS. It does nothing while auto-centering is off or while an
     * address search is unavailable or still running. Positions come from the preliminary track.
     * For a non-special crew type with no track, they come from the order addresses, and failing
     * both, from the departure address. One position is centered directly, without the validity
     * filter. Two or more are filtered, and the camera is centered on their computed center and
     * fitted to them unless locked. For example, an empty track with departure and arrival gives
     * two positions and a fitted view of both.
     */
    private void centerOnAddressesAndCrews() {
        if (!autoCenterEnabled) {
            return;
        }
        if (!AddressSearch.getInstance().isAvailable()) {
            return;
        }
        if (AddressSearch.getInstance().isSearching()) {
            return;
        }
        MapGeoPosition[] positions = OrderManager.getInstance().getPreliminaryTrack();
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        boolean isSpecialType = crewType != null && crewType.isSpecial();
        // A special crew type keeps an empty track empty here, so only the departure fallback
        // below can supply a position.
        if (!isSpecialType && (positions == null || positions.length == 0)) {
            List<AddressItem> addresses = getAddresses();
            if (!addresses.isEmpty()) {
                int count = addresses.size();
                positions = new MapGeoPosition[count];
                for (int i = 0; i < count; i++) {
                    AddressItem item = addresses.get(i);
                    if (item != null) {
                        AddressBeforeCreating address = item.address;
                        if (address != null) {
                            // Slots stay null for missing items. filterValidPositions drops those
                            // nulls, but only on the multi-position path.
                            positions[i] = new MapGeoPosition(address.getLatitude(), item.address.getLongitude());
                        }
                    }
                }
            }
        }
        // Without a track or addresses, center on the departure address
        if (positions == null || positions.length == 0) {
            AddressBeforeCreating departureAddress = OrderManager.getInstance().getDepartureAddress();
            if (departureAddress != null && departureAddress.hasCoordinates()) {
                positions = new MapGeoPosition[]{new MapGeoPosition(departureAddress.getLatitude(),
                        departureAddress.getLongitude())};
            }
        }
        if (positions != null) {
            if (positions.length == 1) {
                setMapPosition(positions[0], true);
            } else {
                positions = filterValidPositions(positions);
                currentLatLng = LatLngUtils.getCenter(positions);
                if (currentLatLng != null && !locked) {
                    MapGeoPosition center = new MapGeoPosition(currentLatLng.latitude, currentLatLng.longitude);
                    centerOnPosition(center);
                    showPositions(center, positions);
                }
            }
        }
    }

    /**
     * Runs from the handler message posted in showOrderRoute, so showPositions comes after the
     * centerOnPosition call made before posting.
     */
    private void showRouteDelayed(MapGeoPosition center, MapGeoPosition[] positions) {
        showPositions(center, positions);
    }

    /**
     * Overwrites the address's coordinates with MapSettings' default map position. Callers use it
     * to give an address without coordinates a place on the map. A null address is ignored.
     */
    private void fillAddressCoordinates(AddressBase address) {
        if (address != null) {
            MapSettings mapSettings = MapSettings.getInstance();
            double latitude = mapSettings.getDefaultLatitude();
            double longitude = mapSettings.getDefaultLongitude();
            address.setLatitude(latitude);
            address.setLongitude(longitude);
        }
    }

    /**
     * Camera step for ORDER_EDIT. It skips while search is unavailable or running, or when no work
     * copy is set. An index of -1 from getEditedArrivalIndex selects the departure branch. When
     * the chosen address lacks coordinates, the method returns without trying the other address.
     */
    private void centerOnUpdatedOrder() {
        if (!AddressSearch.getInstance().isAvailable()) {
            return;
        }
        if (AddressSearch.getInstance().isSearching()) {
            return;
        }
        OrderModel workCopy = this.updatedOrderWorkCopy;
        if (workCopy != null) {
            // Center on the edited arrival address or on the departure address if none is edited
            int arrivalIndex = workCopy.getEditedArrivalIndex();
            MapGeoPosition position;
            if (arrivalIndex == -1) {
                AddressBeforeCreating departureAddress = this.updatedOrderWorkCopy.getDepartureAddress();
                if (departureAddress == null || !departureAddress.hasCoordinates()) {
                    return;
                }
                position = new MapGeoPosition(departureAddress);
            } else {
                AddressBeforeCreating arrivalAddress = this.updatedOrderWorkCopy.getAddressAt(arrivalIndex);
                if (arrivalAddress == null || !arrivalAddress.hasCoordinates()) {
                    return;
                }
                position = new MapGeoPosition(arrivalAddress);
            }
            setMapPosition(position, true);
        }
    }

    /**
     * Markers for WORK_ADDRESS_WITH_ASSIGNED_TECH: the first bundle address, the located crews of
     * the special transport orders, and navigation items when navigation is enabled.
     * showCrewMarkers is called, with centering, only if at least one marker was built.
     */
    private void showWorkAddressMarkers() {
        List descriptors = new ArrayList<>();
        AddressAfterCreating address = getWorkAddress();
        if (address != null) {
            descriptors.add(new MapMarkerDescriptor(address, true));
        }
        List<SpecialTransportOrder> specialTransportOrders = AppSettings.getInstance().getSpecialTransportOrders();
        if (!specialTransportOrders.isEmpty()) {
            for (SpecialTransportOrder stOrder : specialTransportOrders) {
                if (stOrder != null) {
                    Crew crew = stOrder.getCrew();
                    if (crew != null && crew.hasCoordinates()) {
                        MapMarkerDescriptor descriptor = CrewSorter.createSpecialTransportCrewMarker(crew);
                        if (descriptor != null) {
                            descriptors.add(descriptor);
                        }
                    }
                }
            }
        }
        if (NavigationSettings.getInstance().isEnabled()) {
            List<NavigationItem> navigationItems = NavigationSettings.getInstance().getItems();
            if (!navigationItems.isEmpty()) {
                List navigationMarkers = CrewSorter.createNavigationMarkers(navigationItems);
                if (!navigationMarkers.isEmpty()) {
                    descriptors.addAll(navigationMarkers);
                }
            }
        }
        if (!descriptors.isEmpty()) {
            showCrewMarkers(descriptors, true);
        }
    }

    /**
     * Camera step for ORDERED_CREW_AND_ARRIVAL_ADDRESS. The crew counts only when crew info is not
     * hidden. With both crew and arrival located, it centers on their geographic midpoint and fits
     * both, unless the user has moved the map or the view is locked. With only one of them located
     * it centers on that one, and with neither it centers on MapSettings' default position. Each
     * of these single-point cases also yields to user interaction.
     */
    private void showOrderedCrewAndArrival() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        AddressAfterCreating arrivalAddress = null;
        Crew crew;
        if (order != null && !OrderManager.getInstance().isCrewInfoHidden()) {
            crew = order.getCrew();
        } else {
            crew = null;
        }
        if (order != null) {
            arrivalAddress = order.getArrivalAddress();
        }
        if (crew != null && crew.hasCoordinates() && arrivalAddress != null && arrivalAddress.hasCoordinates()) {
            // Center between crew and arrival address
            Location middleLocation = GeoUtils.getMiddleLocation(crew.getLatitude(), crew.getLongitude(),
                    arrivalAddress.getLatitude(), arrivalAddress.getLongitude());
            MapGeoPosition middleTrackPosition = new MapGeoPosition(middleLocation);
            MapGeoPosition[] positions = new MapGeoPosition[2];
            // Orders the pair by latitude, lower first. For example, a crew at 55.70 and an
            // arrival at 55.75 give [crew, arrival], and an arrival at 55.60 gives [arrival,
            // crew].
            if (arrivalAddress.getLatitude() > crew.getLatitude()) {
                positions[0] = new MapGeoPosition(crew);
                positions[1] = new MapGeoPosition(arrivalAddress);
            } else {
                positions[0] = new MapGeoPosition(arrivalAddress);
                positions[1] = new MapGeoPosition(crew);
            }
            if (!userInteracted && !locked) {
                currentLatLng = new LatLng(middleTrackPosition.getLatitude(), middleTrackPosition.getLongitude());
                MapGeoPosition center = new MapGeoPosition(currentLatLng.latitude, currentLatLng.longitude);
                centerOnPosition(center);
                showPositions(center, positions);
            }
        } else {
            MapGeoPosition center;
            if (crew != null && crew.hasCoordinates() || arrivalAddress != null && arrivalAddress.hasCoordinates()) {
                if (arrivalAddress != null && arrivalAddress.hasCoordinates() && (crew == null || !crew.hasCoordinates())) {
                    center = new MapGeoPosition(arrivalAddress);
                    if (userInteracted) {
                        return;
                    }
                } else {
                    if (crew != null && crew.hasCoordinates() && (arrivalAddress == null || !arrivalAddress.hasCoordinates())) {
                        MapGeoPosition position = new MapGeoPosition(crew);
                        if (!userInteracted) {
                            setMapPosition(position, true);
                        }
                        return;
                    }
                    AddressAfterCreating address = new AddressAfterCreating();
                    fillAddressCoordinates(address);
                    center = new MapGeoPosition(address);
                    if (userInteracted) {
                        return;
                    }
                }
            } else {
                AddressAfterCreating address = new AddressAfterCreating();
                fillAddressCoordinates(address);
                center = new MapGeoPosition(address);
                if (userInteracted) {
                    return;
                }
            }
            setMapPosition(center, true);
        }
    }

    /**
     * Camera step for ORDERED_CREW_AND_DEPARTURE_ADDRESS. filterValidPositionsForCount returns the
     * order's queue track, source point and moving track with free slots at the end. Those slots
     * get the crew and/or departure before the center is computed, so the fitted view takes in the
     * tracks too. When the order has none of those, it falls back to the crew-departure midpoint,
     * a single point, or the default map position. Nothing moves once the user has interacted with
     * the map.
     */
    private void showOrderedCrewAndDeparture() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        Crew crew = null;
        AddressAfterCreating departureAddress;
        if (order != null) {
            departureAddress = order.getDepartureAddress();
        } else {
            departureAddress = null;
        }
        if (order != null && !OrderManager.getInstance().isCrewInfoHidden()) {
            crew = order.getCrew();
        }
        if (crew != null && crew.hasCoordinates() && departureAddress != null && departureAddress.hasCoordinates()) {
            if (!userInteracted) {
                MapGeoPosition[] positions = filterValidPositionsForCount(2);
                if (positions != null) {
                    MapGeoPosition crewPosition = new MapGeoPosition(crew);
                    MapGeoPosition departurePosition = new MapGeoPosition(departureAddress);
                    // Fills the two slots reserved by filterValidPositionsForCount(2). For
                    // example, 5 track points give an array of 7, with the crew at index 5 and the
                    // departure at index 6.
                    positions[positions.length - 2] = crewPosition;
                    positions[positions.length - 1] = departurePosition;
                    LatLng bounds = LatLngUtils.getCenter(positions);
                    if (bounds != null) {
                        MapGeoPosition center = new MapGeoPosition(bounds.latitude, bounds.longitude);
                        currentLatLng = new LatLng(center.getLatitude(), center.getLongitude());
                        MapGeoPosition finalCenter = new MapGeoPosition(currentLatLng.latitude, currentLatLng.longitude);
                        centerOnPosition(finalCenter);
                        showPositions(finalCenter, positions);
                    }
                } else {
                    MapGeoPosition[] fallbackPositions = {new MapGeoPosition(crew),
                            new MapGeoPosition(departureAddress)};
                    Location middleLocation = GeoUtils.getMiddleLocation(crew.getLatitude(), crew.getLongitude(),
                            departureAddress.getLatitude(), departureAddress.getLongitude());
                    MapGeoPosition middleTrackPosition = new MapGeoPosition(middleLocation);
                    currentLatLng = new LatLng(middleTrackPosition.getLatitude(), middleTrackPosition.getLongitude());
                    MapGeoPosition center = new MapGeoPosition(currentLatLng.latitude, currentLatLng.longitude);
                    centerOnPosition(center);
                    showPositions(center, fallbackPositions);
                }
            }
        } else {
            MapGeoPosition center;
            if (crew != null && crew.hasCoordinates()) {
                if (userInteracted) {
                    return;
                }
                MapGeoPosition[] positions = filterValidPositionsForCount(1);
                if (positions != null) {
                    MapGeoPosition crewPosition = new MapGeoPosition(crew);
                    positions[positions.length - 1] = crewPosition;
                    LatLng bounds = LatLngUtils.getCenter(positions);
                    if (bounds != null) {
                        MapGeoPosition boundsCenter = new MapGeoPosition(bounds.latitude, bounds.longitude);
                        currentLatLng = new LatLng(boundsCenter.getLatitude(), boundsCenter.getLongitude());
                        MapGeoPosition finalCenter = new MapGeoPosition(currentLatLng.latitude, currentLatLng.longitude);
                        centerOnPosition(finalCenter);
                        showPositions(finalCenter, positions);
                    }
                    return;
                }
                center = new MapGeoPosition(crew);
            } else if (departureAddress != null && departureAddress.hasCoordinates()) {
                if (userInteracted) {
                    return;
                }
                MapGeoPosition[] positions = filterValidPositionsForCount(1);
                if (positions != null) {
                    MapGeoPosition departurePosition = new MapGeoPosition(departureAddress);
                    positions[positions.length - 1] = departurePosition;
                    LatLng bounds = LatLngUtils.getCenter(positions);
                    if (bounds != null) {
                        MapGeoPosition boundsCenter = new MapGeoPosition(bounds.latitude, bounds.longitude);
                        currentLatLng = new LatLng(boundsCenter.getLatitude(), boundsCenter.getLongitude());
                        MapGeoPosition finalCenter = new MapGeoPosition(currentLatLng.latitude, currentLatLng.longitude);
                        centerOnPosition(finalCenter);
                        showPositions(finalCenter, positions);
                    }
                    return;
                }
                center = new MapGeoPosition(departureAddress);
            } else {
                if (userInteracted) {
                    return;
                }
                // With no crew and no departure, it fits the tracks alone when there are any, with
                // no slot reserved. Otherwise it falls through to MapSettings' default
                // coordinates.
                MapGeoPosition[] positions = filterValidPositionsForCount(0);
                if (positions != null) {
                    LatLng bounds = LatLngUtils.getCenter(positions);
                    if (bounds != null) {
                        MapGeoPosition boundsCenter = new MapGeoPosition(bounds.latitude, bounds.longitude);
                        currentLatLng = new LatLng(boundsCenter.getLatitude(), boundsCenter.getLongitude());
                        MapGeoPosition finalCenter = new MapGeoPosition(currentLatLng.latitude, currentLatLng.longitude);
                        centerOnPosition(finalCenter);
                        showPositions(finalCenter, positions);
                    }
                    return;
                }
                MapSettings mapSettings = MapSettings.getInstance();
                Location location = new Location("");
                location.setLongitude(mapSettings.getDefaultLongitude());
                location.setLatitude(mapSettings.getDefaultLatitude());
                center = new MapGeoPosition(location);
            }
            setMapPosition(center, true);
        }
    }

    /**
     * Runs 500 ms after scheduleAnimationReset posts it.
     */
    private void resetCentering() {
        centeringEnabled = true;
    }

    /**
     * Camera step for both orders-history types. The points are the stored order track followed by
     * departure, intermediate stops and arrival. Departure and arrival need coordinates, while
     * stops are added whenever they are non-null. One point is centered directly, and more are
     * centered and fitted unless locked. For example, a 10-point track plus a located departure
     * and arrival gives 12 positions.
     */
    private void showOrdersHistoryRoute() {
        OrdersHistoryItem selectedItem = OrderDataManager.getInstance().getSelectedItem();
        if (selectedItem == null) {
            return;
        }
        AddressAfterCreating departureAddress = selectedItem.getDepartureAddress();
        List<AddressAfterCreating> intermediateAddresses = selectedItem.getStopsAddress();
        AddressAfterCreating arrivalAddress = selectedItem.getArrivalAddress();
        ArrayList orderTrack = selectedItem.getOrderTrack();
        List addresses = new ArrayList<>(orderTrack);
        if (departureAddress != null && departureAddress.hasCoordinates()) {
            addresses.add(new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude()));
        }
        if (!intermediateAddresses.isEmpty()) {
            for (AddressAfterCreating intermediateAddress : intermediateAddresses) {
                if (intermediateAddress != null) {
                    addresses.add(new MapGeoPosition(intermediateAddress.getLatitude(), intermediateAddress.getLongitude()));
                }
            }
        }
        if (arrivalAddress != null && arrivalAddress.hasCoordinates()) {
            addresses.add(new MapGeoPosition(arrivalAddress.getLatitude(), arrivalAddress.getLongitude()));
        }
        if (addresses.isEmpty()) {
            return;
        }
        int addressCount = addresses.size();
        MapGeoPosition[] positions = new MapGeoPosition[addressCount];
        addresses.toArray(positions);
        if (addressCount == 1) {
            setMapPosition(positions[0], true);
        } else {
            currentLatLng = LatLngUtils.getCenter(positions);
            if (currentLatLng != null && !locked) {
                MapGeoPosition center = new MapGeoPosition(currentLatLng.latitude, currentLatLng.longitude);
                centerOnPosition(center);
                showPositions(center, positions);
            }
        }
    }

    /**
     * Camera step for RIPPLE_ANIMATION. For a non-special crew type with a track of two or more
     * points while isOrderInProgress holds, it centers on the track's valid points and fits them.
     * Otherwise, with order routes disabled it only moves to the departure, and with them enabled
     * it fits the order's stop addresses. The departure falls back to the order model's when the
     * order has none. In both fitted cases the fit is posted to run after the centerOnPosition
     * call, and refreshPinLayer follows.
     */
    private void showOrderRoute() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        OrderModel orderModel = OrderManager.getInstance().getOrderModel();
        if (order != null) {
            AddressAfterCreating departureAddress = order.getDepartureAddress();
            if (departureAddress == null && orderModel != null) {
                AddressBeforeCreating orderDeparture = orderModel.getDepartureAddress();
                if (orderDeparture != null) {
                    departureAddress = new AddressAfterCreating(orderDeparture);
                }
            }
            MapGeoPosition[] track = order.getRoute();
            int crewTypeId = order.getCrewTypeId();
            CrewType crewType = CrewTypeManager.getInstance().getCrewType(crewTypeId);
            boolean isSpecialType = crewType != null && crewType.isSpecial();
            Handler uiHandler;
            Runnable pendingCallback;
            if (!isSpecialType && track != null && track.length > 1 && isOrderInProgress()) {
                final MapGeoPosition[] finalTrack = filterValidPositions(track);
                currentLatLng = LatLngUtils.getCenter(finalTrack);
                if (currentLatLng == null) {
                    return;
                }
                final MapGeoPosition center = new MapGeoPosition(currentLatLng.latitude, currentLatLng.longitude);
                centerOnPosition(center);
                // A no-argument Handler binds to the calling thread's Looper, so this must run on
                // a thread that has one, such as the main thread.
                uiHandler = new Handler();
                pendingCallback = () -> drawRouteOnHandler(center, finalTrack);
            } else {
                if (!OrderManager.getInstance().isOrderRouteEnabled()) {
                    if (departureAddress != null && departureAddress.hasCoordinates()) {
                        moveCameraTo(new MapGeoPosition(departureAddress),
                                previousMarkersDisplayingType != markersDisplayingType);
                    }
                    return;
                }
                List<AddressAfterCreating> orderStops = order.getAddresses();
                int stopCount = orderStops.size();
                MapGeoPosition[] stops = new MapGeoPosition[stopCount];
                for (int i = 0; i < stopCount; i++) {
                    AddressAfterCreating stopAddress = orderStops.get(i);
                    if (stopAddress != null) {
                        stops[i] = new MapGeoPosition(stopAddress.getLatitude(), stopAddress.getLongitude());
                    }
                }
                if (stopCount <= 0) {
                    return;
                }
                final MapGeoPosition[] finalStops = filterValidPositions(stops);
                currentLatLng = LatLngUtils.getCenter(finalStops);
                if (currentLatLng == null) {
                    return;
                }
                final MapGeoPosition center = new MapGeoPosition(currentLatLng.latitude, currentLatLng.longitude);
                centerOnPosition(center);
                uiHandler = new Handler();
                pendingCallback = () -> showRouteDelayed(center, finalStops);
            }
            uiHandler.post(pendingCallback);
            refreshPinLayer();
        }
    }

    /**
     * Called on the main thread for each 3 s tick of the crews timer. The tick number itself is
     * not used.
     */
    private void onPeriodicTick(Long tick) throws Exception {
        refreshCrewsMarkers();
    }

    /**
     * Camera step for SPECIAL_TRANSPORT_HISTORY. currentLatLng is set to the track's center, or to
     * the located bundle address when no center can be computed. If the track has at least two
     * differing neighbouring points, the camera fits the track. Otherwise it only centers.
     */
    private void showSpecialTransportRoute() {
        SpecialTransportOrder order = AppSettings.getInstance().getHistoryOrder();
        if (order != null && order.getTrack() != null) {
            MapGeoPosition[] route = order.getTrack();
            if ((currentLatLng = LatLngUtils.getCenter(route)) == null) {
                BundleInfo bundleInfo = AppSettings.getInstance().getBundleInfo();
                if (bundleInfo != null) {
                    AddressAfterCreating bundleAddress = bundleInfo.getAddress();
                    if (bundleAddress != null && bundleAddress.hasCoordinates()) {
                        currentLatLng = new LatLng(bundleAddress.getLatitude(), bundleAddress.getLongitude());
                    }
                }
            }
            LatLng centerLatLng = currentLatLng;
            if (centerLatLng != null && !locked) {
                MapGeoPosition center = new MapGeoPosition(centerLatLng.latitude, centerLatLng.longitude);
                centerOnPosition(center);
                if (hasDistinctPoints(route)) {
                    showPositions(center, route);
                } else {
                    setMapPosition(center, true);
                }
            }
        }
    }

    /**
     * Camera step for WORK_ADDRESS_WITH_ASSIGNED_TECH. With an assigned tech order it centers on
     * the crew, or on the work address while the crew has no coordinates. Without such an order,
     * it centers on the bundle's first address, with no coordinate check.
     */
    private void showWorkAddressWithTech() {
        SpecialTransportOrder order = AppSettings.getInstance().getAssignedTechOrder();
        MapGeoPosition position;
        if (order != null) {
            Crew crew = order.getCrew();
            AddressAfterCreating address = getWorkAddress();
            if (crew == null || !crew.hasCoordinates()) {
                if (address != null && address.hasCoordinates()) {
                    setMapPosition(new MapGeoPosition(address), true);
                }
                return;
            }
            position = new MapGeoPosition(crew);
        } else {
            OrderBundle orderBundle = AppSettings.getInstance().getOrderBundle();
            if (orderBundle == null) {
                return;
            }
            List<AddressAfterCreating> addresses = orderBundle.getAddresses();
            if (addresses == null || addresses.isEmpty()) {
                return;
            }
            AddressAfterCreating address = addresses.get(0);
            position = new MapGeoPosition(address);
        }
        setMapPosition(position, true);
    }

    /**
     * Subscriber for each geocoded address. A reply is accepted only when its sequence number,
     * stamped from the request time in buildGeocodeObservable, equals lastInteractionTime. If not,
     * the selected arrival is cleared, the search flag is dropped and map-position geocoding is
     * re-enabled. An accepted address is stored according to displayType and addressTypeToSelect.
     * The listener then hears that the search finished and the address resolved, and the camera
     * updates unless the one-shot needToAnimateAfterGeocoding was turned off.
     */
    private void onAddressSelected(AddressBeforeCreating address) throws Exception {
        // A result of an outdated request is dropped
        if (lastInteractionTime != address.getSequenceNumber()) {
            OrderManager.getInstance().setSelectedArrival(null);
            AddressSearch.getInstance().setSearching(false);
            setCanGeocodeFromMapPosition(true);
            return;
        }
        // FAVORITE_ADDRESS keeps the address as the edited favorite. UPDATE_ORDER writes only into the
        // order work copy. Every other display type writes into OrderManager's order model.
        DisplayType type = this.displayType;
        if (type == DisplayType.FAVORITE_ADDRESS) {
            SavedAddressesProvider.getInstance().setCurrentAddress(address);
            SuggestedAddressesView.FavoriteAddressListener favoriteListener = favoriteAddressEditListener;
            if (favoriteListener != null) {
                favoriteListener.onFavoriteAddressSaved(address);
            }
        } else if (type == DisplayType.UPDATE_ORDER) {
            if (updatedOrderWorkCopy != null) {
                // ARRIVAL with no edited stop, which is an index of -1, stores nothing.
                if (addressTypeToSelect.equals(AddressSelectionType.ARRIVAL)) {
                    int arrivalIndex = updatedOrderWorkCopy.getEditedArrivalIndex();
                    if (arrivalIndex != -1) {
                        updatedOrderWorkCopy.setAddressAt(address, arrivalIndex);
                    }
                } else if (addressTypeToSelect.equals(AddressSelectionType.DEPARTURE)
                        || addressTypeToSelect.equals(AddressSelectionType.DEPARTURE_ENTRANCE_IN_FOCUS)) {
                    updatedOrderWorkCopy.setDepartureAddress(address);
                }
            }
        } else {
            // Any pending restored arrival is discarded before the order model is written.
            OrderManager.getInstance().setSelectedArrival(null);
            if (addressTypeToSelect.equals(AddressSelectionType.ARRIVAL)) {
                int index = OrderManager.getInstance().getArrivalIndex();
                OrderManager.getInstance().getOrderModel().setAddressAt(address, index);
            } else if (addressTypeToSelect.equals(AddressSelectionType.DEPARTURE)
                    || addressTypeToSelect.equals(AddressSelectionType.DEPARTURE_ENTRANCE_IN_FOCUS)) {
                OrderManager.getInstance().setDepartureAddress(address);
            }
        }
        // The searching flag is cleared here only when a listener is set. This matches
        // onGeocodingStarted, which raises it under the same condition.
        if (listener != null) {
            AddressSearch.getInstance().setSearching(false);
            listener.onAddressSearchFinished();
            listener.onAddressResolved();
        }
        if (needToAnimateAfterGeocoding) {
            updateMapForState();
        } else {
            needToAnimateAfterGeocoding = true;
        }
    }

    /**
     * Drops null and invalid entries and never returns null, so a null or fully invalid input
     * gives an empty array. For example, [A, null, invalid B, C] becomes [A, C]. Callers pass the
     * result to LatLngUtils.getCenter and check that result for null.
     */
    private MapGeoPosition[] filterValidPositions(MapGeoPosition[] positions) {
        if (positions != null) {
            List<MapGeoPosition> validList = new ArrayList<>();
            for (MapGeoPosition position : positions) {
                if (position != null && position.isValid()) {
                    validList.add(position);
                }
            }
            if (!validList.isEmpty()) {
                return validList.toArray(new MapGeoPosition[validList.size()]);
            }
        }
        return new MapGeoPosition[0];
    }

    /**
     * Error fallback for the geocoding chains. It logs the error and emits an address built from
     * the position itself, so the subscriber still receives a value instead of an error.
     */
    private Function<Throwable, AddressBeforeCreating> positionOnError(MapGeoPosition position) {
        return throwable -> {
            AppLogger.getInstance().logError(throwable);
            return new AddressFromPosition(position);
        };
    }

    /**
     * Picks a camera target when no route is fitted. The current map position wins when asked for,
     * while a search runs, or when there is no order model. Otherwise addressTypeToSelect decides:
     * ARRIVAL uses the stop at the arrival index when present, else the current position. The
     * departure types use the departure address and return null when it has no coordinates. NONE,
     * any other value and a null type use the current position. The departure case is the only
     * null result.
     */
    private LatLng getFallbackLatLng(boolean shouldCenterOnCurrent) {
        if (shouldCenterOnCurrent) {
            MapGeoPosition current = getCurrentPosition();
            return new LatLng(current.getLatitude(), current.getLongitude());
        }
        if (AddressSearch.getInstance().isSearching()) {
            MapGeoPosition current = getCurrentPosition();
            return new LatLng(current.getLatitude(), current.getLongitude());
        }
        OrderModel orderModel = OrderManager.getInstance().getOrderModel();
        if (orderModel == null) {
            MapGeoPosition current = getCurrentPosition();
            return new LatLng(current.getLatitude(), current.getLongitude());
        }
        if (addressTypeToSelect != null) {
            OrderModel currentModel = OrderManager.getInstance().getOrderModel();
            switch (addressTypeToSelect) {
                case ARRIVAL: {
                    AddressBeforeCreating arrival = currentModel.getAddressAt(OrderManager.getInstance().getArrivalIndex());
                    if (arrival != null) {
                        return new LatLng(arrival.getLatitude(), arrival.getLongitude());
                    }
                    MapGeoPosition current = getCurrentPosition();
                    return new LatLng(current.getLatitude(), current.getLongitude());
                }
                case NONE: {
                    MapGeoPosition current = getCurrentPosition();
                    return new LatLng(current.getLatitude(), current.getLongitude());
                }
                case DEPARTURE_ENTRANCE_IN_FOCUS:
                case DEPARTURE: {
                    AddressBeforeCreating departure = orderModel.getDepartureAddress();
                    if (departure != null && departure.hasCoordinates()) {
                        return new LatLng(departure.getLatitude(), departure.getLongitude());
                    }
                    return null;
                }
                default:
                    break;
            }
        }
        MapGeoPosition current = getCurrentPosition();
        return new LatLng(current.getLatitude(), current.getLongitude());
    }

    /**
     * Collects the current order's queue track (only with two or more points), its source point
     * when valid, and its moving-to-source track (only with two or more points). It returns them
     * in an array extraSlots entries longer than needed, or null when there is no order or nothing
     * was collected. For example, a 3-point queue track, a valid source point and a 1-point moving
     * track, which is ignored, with extraSlots 1 give an array of 5 with index 4 empty.
     */
    private MapGeoPosition[] filterValidPositionsForCount(int extraSlots) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            List positions = new ArrayList<>();
            MapGeoPosition[] queueTrack = order.getQueueTrack();
            if (queueTrack != null && queueTrack.length > 1) {
                positions.addAll(Arrays.asList(queueTrack));
            }
            MapGeoPosition sourcePoint = order.getSourcePoint();
            if (sourcePoint != null && sourcePoint.isValid()) {
                positions.add(sourcePoint);
            }
            MapGeoPosition[] movingTrack = order.getMovingToSourceTrack();
            if (movingTrack != null && movingTrack.length > 1) {
                positions.addAll(Arrays.asList(movingTrack));
            }
            if (!positions.isEmpty()) {
                // The extra slots at the end are left free for the caller
                return (MapGeoPosition[]) positions.toArray(new MapGeoPosition[positions.size() + extraSlots]);
            }
        }
        return null;
    }

    /**
     * Derives two accent-based colors. The light one gets alpha 40 of 255, about 16%, when the
     * accent's brightness is below 127, else 70, about 27%. The second is a fully transparent copy
     * of it, so the pair differs only in alpha. Runs from initMap.
     */
    private void setupOrderSelection() {
        int color;
        int alpha;
        if (BitmapUtils.getBrightness(ContextCompat.getColor(getContext(), R.color.accent)) < 127) {
            color = getResources().getColor(R.color.accent);
            alpha = 40;
        } else {
            color = getResources().getColor(R.color.accent);
            alpha = 70;
        }
        accentColorLight = ColorUtils.setAlphaComponent(color, alpha);
        accentColorTransparent = ColorUtils.setAlphaComponent(accentColorLight, 0);
    }

    /**
     * Filter for marker taps. It passes a non-null descriptor only while the display type is one
     * of the seven listed, and drops taps on any other type. markersDisplayingType must be set
     * before a tap arrives, since equals is called on it.
     */
    private boolean isMarkerShownForType(MapMarkerDescriptor descriptor) {
        return descriptor != null && (markersDisplayingType.equals(MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS)
                || markersDisplayingType.equals(MarkersDisplayType.MAIN_SCREEN_CREWS)
                || markersDisplayingType.equals(MarkersDisplayType.PRE_SCREEN_CREWS)
                || markersDisplayingType.equals(MarkersDisplayType.WORK_ADDRESS_WITH_ASSIGNED_TECH)
                || markersDisplayingType.equals(MarkersDisplayType.RIPPLE_ANIMATION)
                || markersDisplayingType.equals(MarkersDisplayType.ORDERED_CREW_AND_ARRIVAL_ADDRESS)
                || markersDisplayingType.equals(MarkersDisplayType.ORDERED_CREW_AND_DEPARTURE_ADDRESS));
    }

    /**
     * True with no order, no state, or a state of waiting_confirm or driver_refused. In that case
     * showAvailableCrewsMarkers passes the selected crew to the marker builder, and it passes null
     * once the order is past these states.
     */
    private boolean isWaitingForCrew() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order == null || order.getState() == null || order.getState().equals("waiting_confirm")
                || order.getState().equals("driver_refused");
    }

    /**
     * Ripple-screen markers for an existing order: departure (placed at the default map position
     * if it lacks coordinates), arrival, intermediate stops, available crews, navigation items and
     * the order route. AddressItem gets 0 for departure, 1 for arrival and 2 for stops, the same
     * values getAddresses uses. Crews are listed only inside SelectCrewActivity while crew info is
     * shown.
     */
    private void showOrderMarkers() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        CrewRepository crewRepository = CrewRepository.getInstance();
        List<Crew> crews = null;
        AddressAfterCreating departureAddress;
        if (order != null) {
            departureAddress = order.getDepartureAddress();
        } else {
            departureAddress = null;
        }
        AddressAfterCreating arrivalAddress;
        if (order != null) {
            arrivalAddress = order.getArrivalAddress();
        } else {
            arrivalAddress = null;
        }
        ArrayList addressMarkers = new ArrayList<>();
        if (departureAddress != null) {
            if (!departureAddress.hasCoordinates()) {
                fillAddressCoordinates(departureAddress);
            }
            MapMarkerDescriptor marker = CrewSorter.createAddressMarker(new AddressItem(new AddressBeforeCreating(departureAddress), 0));
            if (marker != null) {
                addressMarkers.add(marker);
            }
        }
        if (arrivalAddress != null && arrivalAddress.hasCoordinates()) {
            MapMarkerDescriptor marker = CrewSorter.createAddressMarker(new AddressItem(new AddressBeforeCreating(arrivalAddress), 1));
            if (marker != null) {
                addressMarkers.add(marker);
            }
        }
        if (order != null) {
            List<AddressAfterCreating> orderAddresses = order.getAddresses();
            // Intermediate stops are the indices from 1 to size-2. With 4 addresses that is
            // indices 1 and 2, and two or fewer addresses have no stops.
            if (orderAddresses != null && orderAddresses.size() > 2) {
                int lastIndex = orderAddresses.size() - 1;
                for (int i = 1; i < lastIndex; i++) {
                    AddressAfterCreating stop = orderAddresses.get(i);
                    if (stop != null && stop.hasCoordinates()) {
                        addressMarkers.add(CrewSorter.createAddressMarker(new AddressItem(new AddressBeforeCreating(stop), 2)));
                    }
                }
            }
        }
        if (getContext() instanceof SelectCrewActivity && !OrderManager.getInstance().isCrewInfoHidden()) {
            crews = crewRepository.getFilteredCrews(crewRepository.getAvailableCrews(), false);
        }
        ArrayList emptyMarkers = new ArrayList<>();
        ArrayList crewMarkers = crews != null ? CrewSorter.createCrewMarkers(crews) : emptyMarkers;
        List descriptors = new ArrayList<>();
        descriptors.addAll(addressMarkers);
        descriptors.addAll(crewMarkers);
        if (NavigationSettings.getInstance().isEnabled()) {
            List<NavigationItem> navigationItems = NavigationSettings.getInstance().getItems();
            if (!navigationItems.isEmpty()) {
                List navigationMarkers = CrewSorter.createNavigationMarkers(navigationItems);
                if (!navigationMarkers.isEmpty()) {
                    descriptors.addAll(navigationMarkers);
                }
            }
        }
        if (order != null) {
            MapGeoPosition[] route = order.getRoute();
            if (route != null && route.length > 1) {
                // -104 is also the track id getCurrentTrackId returns outside the queue and moving
                // states.
                descriptors.add(CrewSorter.createTrackMarker(route, -104));
            }
        }
        if (!descriptors.isEmpty()) {
            showCrewMarkers(descriptors, false);
        }
    }

    /**
     * Ripple-screen markers before an order exists, built from OrderManager's order model instead
     * of the order. They are the departure, arrival, stops, crews, navigation items, and the
     * preliminary track when it has two or more points. Nothing is drawn without an order model.
     */
    private void showPreliminaryMarkers() {
        OrderManager orderManager = OrderManager.getInstance();
        CrewRepository crewRepository = CrewRepository.getInstance();
        OrderModel orderModel = orderManager.getOrderModel();
        if (orderModel != null) {
            AddressBeforeCreating departureAddress = orderModel.getDepartureAddress();
            AddressBeforeCreating arrivalAddress = orderModel.getArrivalAddress();
            ArrayList addressMarkers = new ArrayList<>();
            if (departureAddress != null) {
                if (!departureAddress.hasCoordinates()) {
                    fillAddressCoordinates(departureAddress);
                }
                MapMarkerDescriptor marker = CrewSorter.createAddressMarker(new AddressItem(departureAddress, 0));
                if (marker != null) {
                    addressMarkers.add(marker);
                }
            }
            if (arrivalAddress != null && arrivalAddress.hasCoordinates()) {
                MapMarkerDescriptor marker = CrewSorter.createAddressMarker(new AddressItem(arrivalAddress, 1));
                if (marker != null) {
                    addressMarkers.add(marker);
                }
            }
            List<AddressBeforeCreating> orderAddresses = orderModel.getAddresses();
            if (orderAddresses != null && orderAddresses.size() > 2) {
                int lastIndex = orderAddresses.size() - 1;
                for (int i = 1; i < lastIndex; i++) {
                    AddressBeforeCreating stop = orderAddresses.get(i);
                    if (stop != null && stop.hasCoordinates()) {
                        addressMarkers.add(CrewSorter.createAddressMarker(new AddressItem(stop, 2)));
                    }
                }
            }
            List<Crew> crews = null;
            if (getContext() instanceof SelectCrewActivity && !OrderManager.getInstance().isCrewInfoHidden()) {
                crews = crewRepository.getFilteredCrews(crewRepository.getAvailableCrews(), false);
            }
            ArrayList emptyMarkers = new ArrayList<>();
            ArrayList crewMarkers = crews != null ? CrewSorter.createCrewMarkers(crews) : emptyMarkers;
            List descriptors = new ArrayList<>();
            descriptors.addAll(addressMarkers);
            descriptors.addAll(crewMarkers);
            if (NavigationSettings.getInstance().isEnabled()) {
                List<NavigationItem> navigationItems = NavigationSettings.getInstance().getItems();
                if (!navigationItems.isEmpty()) {
                    List navigationMarkers = CrewSorter.createNavigationMarkers(navigationItems);
                    if (!navigationMarkers.isEmpty()) {
                        descriptors.addAll(navigationMarkers);
                    }
                }
            }
            OrderPreliminaryInfo preliminaryInfo = orderManager.getPreliminaryInfo();
            if (preliminaryInfo != null) {
                MapGeoPosition[] track = preliminaryInfo.getTrack();
                if (track != null && track.length > 1) {
                    descriptors.add(CrewSorter.createTrackMarker(track, -104));
                }
            }
            if (!descriptors.isEmpty()) {
                showCrewMarkers(descriptors, false);
            }
        }
    }

    /**
     * Shows only the last known device location, after cancelling marker animations. The list is
     * passed with centering even when no location is known and the list is empty.
     */
    private void showCurrentLocationMarker() {
        List<MapMarkerDescriptor> descriptors = new ArrayList<>();
        Location location = LocationPreferences.getInstance().getLastLocation();
        if (location != null) {
            MapMarkerDescriptor locationMarker = createLocationMarker(location);
            if (locationMarker != null) {
                descriptors.add(locationMarker);
            }
        }
        clearAnimations();
        showCrewMarkers(descriptors, true);
    }

    /**
     * True as soon as two neighbouring entries differ by MapGeoPosition.equals. For example, [A,
     * A, B] is true at B, while [A, A], a single point or null is false.
     */
    private boolean hasDistinctPoints(MapGeoPosition[] positions) {
        if (positions != null && positions.length > 1) {
            MapGeoPosition previous = null;
            for (MapGeoPosition position : positions) {
                if (previous != null && !previous.equals(position)) {
                    return true;
                }
                previous = position;
            }
        }
        return false;
    }

    /**
     * Markers for DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS: the departure, the available crews for
     * the selected tab, navigation items and the order's valid source point. The departure is the
     * order's, or OrderManager's when the order has none. showCrewMarkers is first called with
     * null and then with the full list, and the crews timer is stopped afterwards.
     */
    private void showAvailableCrewsMarkers() {
        needToUpdateCrews = true;
        OrderManager manager = OrderManager.getInstance();
        Order order = manager.getCurrentOrder();
        MapGeoPosition sourcePoint = null;
        AddressAfterCreating orderDeparture;
        if (order != null) {
            orderDeparture = order.getDepartureAddress();
        } else {
            orderDeparture = null;
        }
        List<Crew> availableCrews = getAvailableCrews();
        if (!CrewRepository.getInstance().isBusy()) {
            availableCrews = getAvailableCrews();
        }
        ArrayList descriptors = new ArrayList<>();
        showCrewMarkers(null, true);
        MapMarkerDescriptor departureMarker;
        if (orderDeparture == null) {
            AddressBeforeCreating departureAddress = manager.getDepartureAddress();
            if (departureAddress != null) {
                departureMarker = new MapMarkerDescriptor(departureAddress, true);
            } else {
                departureMarker = null;
            }
        } else {
            departureMarker = new MapMarkerDescriptor(orderDeparture, true);
        }
        if (departureMarker != null) {
            descriptors.add(departureMarker);
        }
        List<Crew> crews = new ArrayList<>();
        if (availableCrews != null) {
            Crew selectedCrew = manager.getSelectedCrew();
            // The selected crew goes last
            if (selectedCrew != null && !availableCrews.isEmpty()) {
                // For example, available crews [A, B, C] with B selected give [A, C, B]. A
                // selected crew missing from the list is still appended, and with an empty list it
                // is the only entry.
                for (Crew crew : availableCrews) {
                    if (crew != null && !crew.equals(selectedCrew)) {
                        crews.add(crew);
                    }
                }
                crews.add(selectedCrew);
            } else if (!availableCrews.isEmpty()) {
                crews.addAll(availableCrews);
            } else if (selectedCrew != null) {
                crews.add(selectedCrew);
            }
            descriptors.addAll(isWaitingForCrew() ? CrewSorter.createAvailableCrewMarkers(crews, selectedCrew)
                    : CrewSorter.createAvailableCrewMarkers(crews, null));
        }
        if (NavigationSettings.getInstance().isEnabled()) {
            List<NavigationItem> navigationItems = NavigationSettings.getInstance().getItems();
            if (!navigationItems.isEmpty()) {
                List navigationMarkers = CrewSorter.createNavigationMarkers(navigationItems);
                if (!navigationMarkers.isEmpty()) {
                    descriptors.addAll(navigationMarkers);
                }
            }
        }
        if (order != null) {
            sourcePoint = order.getSourcePoint();
        }
        if (sourcePoint != null && sourcePoint.isValid()) {
            AddressBeforeCreating startPoint = new AddressBeforeCreating();
            startPoint.setLatitude(sourcePoint.getLatitude());
            startPoint.setLongitude(sourcePoint.getLongitude());
            MapMarkerDescriptor sourceMarker = CrewSorter.createSourcePointMarker(new AddressItem(startPoint, 2));
            if (sourceMarker != null) {
                descriptors.add(sourceMarker);
            }
        }
        showCrewMarkers(descriptors, true);
        // Stops the crews timer that showRippleMarkers may have started.
        disposeGeocodeSubscription();
    }

    /**
     * Markers for DRIVER_LOCATION. With a current order, the crew is placed at its live location
     * when both coordinates are non-zero, as a new Crew carrying the order crew's id and car info,
     * and otherwise at its stored coordinates. The device location and the departure are added
     * too. Without an order, the selected history item supplies the stored driver location, as a
     * crew marker with the order id as its id, and the departure. When no marker was built it
     * returns without drawing and without stopping the crews timer.
     */
    private void showDriverLocationMarkers() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        MapMarkerDescriptor addressMarker = null;
        List<MapMarkerDescriptor> descriptors;
        if (order != null) {
            Location crewLocation = order.getCrewLocation();
            MapMarkerDescriptor crewMarker;
            // A zero in either coordinate is treated as no live location.
            if (crewLocation != null && crewLocation.getLatitude() != 0.0 && crewLocation.getLongitude() != 0.0) {
                Crew orderCrew = order.getCrew();
                if (orderCrew != null) {
                    Crew movedCrew = new Crew();
                    movedCrew.setLatitude(crewLocation.getLatitude());
                    movedCrew.setLongitude(crewLocation.getLongitude());
                    movedCrew.setId(orderCrew.getId());
                    movedCrew.setCarInfo(orderCrew.getCarInfo());
                    if (movedCrew.hasCoordinates()) {
                        crewMarker = CrewSorter.createOrderedCrewMarker(movedCrew);
                    } else {
                        crewMarker = null;
                    }
                } else {
                    crewMarker = null;
                }
            } else {
                Crew orderCrew = order.getCrew();
                if (orderCrew != null && orderCrew.hasCoordinates()) {
                    crewMarker = CrewSorter.createOrderedCrewMarker(orderCrew);
                } else {
                    crewMarker = null;
                }
            }
            Location clientLocation = LocationPreferences.getInstance().getLastLocation();
            MapMarkerDescriptor clientMarker;
            if (clientLocation != null && clientLocation.getLatitude() != 0.0 && clientLocation.getLongitude() != 0.0) {
                clientMarker = createLocationMarker(clientLocation);
            } else {
                clientMarker = null;
            }
            AddressAfterCreating departureAddress = order.getDepartureAddress();
            if (departureAddress != null && departureAddress.hasCoordinates()) {
                addressMarker = new MapMarkerDescriptor(departureAddress, true);
            }
            descriptors = new ArrayList<>();
            if (crewMarker != null) {
                descriptors.add(crewMarker);
            }
            if (clientMarker != null) {
                descriptors.add(clientMarker);
            }
            if (addressMarker != null) {
                descriptors.add(addressMarker);
            }
            if (descriptors.isEmpty()) {
                return;
            }
        } else {
            OrdersHistoryItem historyItem = OrderDataManager.getInstance().getSelectedItem();
            Location driverLocation = OrderDataManager.getInstance().getDriverLocation();
            if (driverLocation == null) {
                return;
            }
            OrderHistoryDetails historyDetails;
            if (historyItem != null) {
                historyDetails = historyItem.getHistoryItemDetails();
            } else {
                historyDetails = null;
            }
            MapMarkerDescriptor crewMarker;
            if (driverLocation.getLatitude() != 0.0 && driverLocation.getLongitude() != 0.0 && historyDetails != null) {
                Crew historyCrew = new Crew();
                historyCrew.setCarInfo(historyDetails.getCarInfo());
                historyCrew.setLatitude(driverLocation.getLatitude());
                historyCrew.setLongitude(driverLocation.getLongitude());
                // The long order id is narrowed to int, so values above Integer.MAX_VALUE wrap
                // around.
                historyCrew.setId((int) historyItem.getOrderId());
                if (historyCrew.hasCoordinates()) {
                    crewMarker = CrewSorter.createHistoryCrewMarker(historyCrew);
                } else {
                    crewMarker = null;
                }
            } else {
                crewMarker = null;
            }
            if (historyItem != null) {
                AddressAfterCreating departureAddress = historyItem.getDepartureAddress();
                if (departureAddress != null && departureAddress.hasCoordinates()) {
                    addressMarker = new MapMarkerDescriptor(departureAddress, true);
                }
            }
            descriptors = new ArrayList<>();
            if (crewMarker != null) {
                descriptors.add(crewMarker);
            }
            if (addressMarker != null) {
                descriptors.add(addressMarker);
            }
            if (descriptors.isEmpty()) {
                return;
            }
        }
        disposeGeocodeSubscription();
        showCrewMarkers(descriptors, true);
    }

    /**
     * Runs for every position before the debounce, so the listener hears of a search at once even
     * though the lookup waits for the map to settle. The search flag is raised only when a
     * listener is set.
     */
    private void onGeocodingStarted(MapGeoPosition position) throws Exception {
        AppLogger.getInstance().log(getClass(), "geogcoding");
        if (listener != null) {
            AddressSearch.getInstance().setSearching(true);
            listener.onAddressSearchStarted();
        }
    }

    /**
     * Markers for MAIN_SCREEN_CREWS. Crews come from clearMissingCrews only outside special
     * transport mode and for a selected crew type that neither hides crews nor is special.
     * createMarkers combines them with the order addresses and, when crew selection is on, the
     * selected crew. The device location is added only when there are no address items and
     * addresses are hidden. CrewTypeManager's focus request is passed as the centering flag and
     * then cleared, so only the first redraw after a request recenters.
     */
    private void showMainScreenCrews() {
        selectedListTab = null;
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        List crews = !AppSettings.getInstance().isSpecialTransportMode() && crewType != null && !crewType.isCrewsHidden()
                && !crewType.isSpecial() ? CrewRepository.getInstance().clearMissingCrews() : null;
        List<AddressItem> addressItems = getAddresses();
        boolean shouldFocus = CrewTypeManager.getInstance().isFocusNeeded();
        // getOrderModel() is dereferenced directly, so an order model must exist on this screen.
        Crew selectedCrew = OrderManager.getInstance().getOrderModel().getSelectedCrew();
        List descriptors = CrewSorter.createMarkers(crews, addressItems,
                OrderManager.getInstance().isCrewSelectionEnabled() ? selectedCrew : null, true);
        Location myLocation = LocationPreferences.getInstance().getLastLocation();
        if (myLocation != null && addressItems.isEmpty() && AddressSearch.getInstance().isAddressesHidden()) {
            MapMarkerDescriptor locationMarker = createLocationMarker(myLocation);
            if (locationMarker != null) {
                descriptors.add(locationMarker);
            }
        }
        // The track marker is added for a non-special type even when the preliminary track is
        // null.
        if (crewType != null && !crewType.isSpecial()) {
            descriptors.add(CrewSorter.createTrackMarker(OrderManager.getInstance().getPreliminaryTrack(), -104));
        }
        if (NavigationSettings.getInstance().isEnabled()) {
            List<NavigationItem> navigationItems = NavigationSettings.getInstance().getItems();
            if (!navigationItems.isEmpty()) {
                List navigationMarkers = CrewSorter.createNavigationMarkers(navigationItems);
                if (!navigationMarkers.isEmpty()) {
                    descriptors.addAll(navigationMarkers);
                }
            }
        }
        clearAnimations();
        showCrewMarkers(descriptors, shouldFocus);
        if (shouldFocus) {
            CrewTypeManager.getInstance().setFocusNeeded(false);
        }
    }

    /**
     * ORDER_EDIT stops the crews timer, shows the device location marker and then asks the
     * subclass to redraw its overlays.
     */
    private void showOrderEditMarkers() {
        disposeGeocodeSubscription();
        showCurrentLocationMarker();
        updateOverlays();
    }

    /**
     * Runs after the debounce, so the listener hears only positions followed by a quiet second.
     */
    private void notifyLocationChanged(MapGeoPosition position) throws Exception {
        MapListener mapListener = listener;
        if (mapListener != null) {
            mapListener.onMapPositionChanged(position);
        }
    }

    /**
     * Markers for ORDERED_CREW_AND_ARRIVAL_ADDRESS. The crew is the order's crew, or
     * OrderManager's selected crew when the order crew has no coordinates, and hidden crew info
     * drops both. The arrival is the order's, else the order model's. When neither has coordinates
     * and the order's crew is not located, a marker at the default map position stands in.
     * Navigation items follow.
     */
    private void showArrivalOrderMarkers() {
        Crew crew = null;
        selectedListTab = null;
        List descriptors = new ArrayList<>();
        OrderManager manager = OrderManager.getInstance();
        Order order = manager.getCurrentOrder();
        Crew selectedCrew = manager.getSelectedCrew();
        AddressBeforeCreating arrivalAddress = manager.getOrderModel().getArrivalAddress();
        Crew orderCrew = order != null ? order.getCrew() : null;
        AddressAfterCreating orderArrival;
        if (order != null) {
            orderArrival = order.getArrivalAddress();
        } else {
            orderArrival = null;
        }
        if (manager.isCrewInfoHidden()) {
            selectedCrew = null;
        } else {
            crew = orderCrew;
        }
        if (crew != null && crew.hasCoordinates()) {
            descriptors.add(CrewSorter.createOrderedCrewMarker(crew));
        } else if (selectedCrew != null && selectedCrew.hasCoordinates()) {
            descriptors.add(CrewSorter.createOrderedCrewMarker(selectedCrew));
        }
        if (orderArrival != null && orderArrival.hasCoordinates()) {
            descriptors.add(new MapMarkerDescriptor(orderArrival, false));
        } else if (arrivalAddress == null || !arrivalAddress.hasCoordinates()) {
            if (crew == null || !crew.hasCoordinates()) {
                AddressBeforeCreating address = new AddressBeforeCreating();
                fillAddressCoordinates(address);
                descriptors.add(new MapMarkerDescriptor(address, false));
            }
        } else {
            descriptors.add(new MapMarkerDescriptor(arrivalAddress, false));
        }
        if (NavigationSettings.getInstance().isEnabled()) {
            List<NavigationItem> navigationItems = NavigationSettings.getInstance().getItems();
            if (!navigationItems.isEmpty()) {
                List navigationMarkers = CrewSorter.createNavigationMarkers(navigationItems);
                if (!navigationMarkers.isEmpty()) {
                    descriptors.addAll(navigationMarkers);
                }
            }
        }
        if (!descriptors.isEmpty()) {
            clearAnimations();
            showCrewMarkers(descriptors, needToUpdateCrews);
            needToUpdateCrews = false;
        }
        disposeGeocodeSubscription();
    }

    /**
     * Builds address items in route order: departure (0), intermediate stops (2), arrival (1).
     * Departure and arrival need coordinates, while stops only need to be non-null. The list is
     * empty on the pre-screen or while AddressSearch hides addresses. With a three-address model,
     * index 1 is the only stop.
     */
    private List<AddressItem> getAddresses() {
        List<AddressItem> addressItems = new ArrayList<>();
        if (markersDisplayingType == MarkersDisplayType.PRE_SCREEN_CREWS) {
            return addressItems;
        }
        if (AddressSearch.getInstance().isAddressesHidden()) {
            return addressItems;
        }
        OrderManager orderManager = OrderManager.getInstance();
        AddressBeforeCreating departureAddress = orderManager.getDepartureAddress();
        if (departureAddress != null && departureAddress.hasCoordinates()) {
            addressItems.add(new AddressItem(departureAddress, 0));
        }
        List<AddressBeforeCreating> orderStops = orderManager.getOrderModel().getAddresses();
        if (orderStops != null && orderStops.size() > 2) {
            int lastIndex = orderStops.size() - 1;
            for (int i = 1; i < lastIndex; i++) {
                AddressBeforeCreating stop = orderStops.get(i);
                if (stop != null) {
                    addressItems.add(new AddressItem(stop, 2));
                }
            }
        }
        AddressBeforeCreating arrivalAddress = orderManager.getOrderModel().getArrivalAddress();
        if (arrivalAddress != null && arrivalAddress.hasCoordinates()) {
            addressItems.add(new AddressItem(arrivalAddress, 1));
        }
        return addressItems;
    }

    /**
     * Reads crews in the order of the selected tab, storing NEAREST first when none is set.
     * FAVOURITE calls getFilteredCrews on all available crews with true. Any other tab value
     * returns null.
     */
    private List<Crew> getAvailableCrews() {
        if (selectedListTab == null) {
            selectedListTab = CrewSortOrder.NEAREST;
        }
        List<Crew> availableCrews = null;
        CrewRepository crewRepository = CrewRepository.getInstance();
        if (selectedListTab.equals(CrewSortOrder.NEAREST)) {
            availableCrews = crewRepository.getAvailableCrewsSorted();
        } else if (selectedListTab.equals(CrewSortOrder.MOST_RATED)) {
            availableCrews = crewRepository.getMostRatedCrews();
        } else if (selectedListTab.equals(CrewSortOrder.FAVOURITE)) {
            availableCrews = crewRepository.getFilteredCrews(crewRepository.getAvailableCrews(), true);
        }
        return availableCrews;
    }

    /**
     * First address of the current order bundle, or null when there is no bundle or it has no
     * addresses.
     */
    private AddressAfterCreating getWorkAddress() {
        OrderBundle orderBundle = AppSettings.getInstance().getOrderBundle();
        if (orderBundle == null) {
            return null;
        }
        List<AddressAfterCreating> orderAddresses = orderBundle.getAddresses();
        if (orderAddresses != null && !orderAddresses.isEmpty()) {
            return orderAddresses.get(0);
        }
        return null;
    }

    /**
     * Markers for ORDERED_CREW_AND_DEPARTURE_ADDRESS: the order crew or the selected crew (neither
     * when crew info is hidden), then the departure. The departure is the order's, with default
     * coordinates filled in when missing, or else the order model's. Navigation items, the queue
     * track, the source point and the moving-to-source track follow. Track ids -106 and -107 match
     * what getCurrentTrackId gives for in_queue and for crew_assigned or moving_to_source_address.
     */
    private void showDepartureOrderMarkers() {
        MapGeoPosition[] movementTrack = null;
        selectedListTab = null;
        List descriptors = new ArrayList<>();
        OrderManager manager = OrderManager.getInstance();
        Order order = manager.getCurrentOrder();
        Crew selectedCrew = manager.getSelectedCrew();
        OrderModel orderModel = manager.getOrderModel();
        Crew orderCrew;
        if (order != null) {
            orderCrew = order.getCrew();
        } else {
            orderCrew = null;
        }
        AddressAfterCreating orderDeparture;
        if (order != null) {
            orderDeparture = order.getDepartureAddress();
        } else {
            orderDeparture = null;
        }
        if (manager.isCrewInfoHidden()) {
            selectedCrew = null;
            orderCrew = null;
        }
        if (orderCrew != null && orderCrew.hasCoordinates()) {
            descriptors.add(CrewSorter.createOrderedCrewMarker(orderCrew));
        } else if (selectedCrew != null && selectedCrew.hasCoordinates()) {
            descriptors.add(CrewSorter.createOrderedCrewMarker(selectedCrew));
        }
        if (orderDeparture != null) {
            if (!orderDeparture.hasCoordinates()) {
                fillAddressCoordinates(orderDeparture);
            }
            descriptors.add(new MapMarkerDescriptor(orderDeparture, true));
        } else if (orderModel != null && orderModel.getDepartureAddress() != null) {
            AddressBeforeCreating departureAddress = orderModel.getDepartureAddress();
            descriptors.add(new MapMarkerDescriptor(departureAddress, true));
        }
        if (NavigationSettings.getInstance().isEnabled()) {
            List<NavigationItem> navigationItems = NavigationSettings.getInstance().getItems();
            if (!navigationItems.isEmpty()) {
                List navigationMarkers = CrewSorter.createNavigationMarkers(navigationItems);
                if (!navigationMarkers.isEmpty()) {
                    descriptors.addAll(navigationMarkers);
                }
            }
        }
        MapGeoPosition[] queueTrack;
        if (order != null) {
            queueTrack = order.getQueueTrack();
        } else {
            queueTrack = null;
        }
        if (queueTrack != null && queueTrack.length > 1) {
            descriptors.add(CrewSorter.createTrackMarker(queueTrack, -106));
        }
        MapGeoPosition sourcePoint;
        if (order != null) {
            sourcePoint = order.getSourcePoint();
        } else {
            sourcePoint = null;
        }
        if (sourcePoint != null && sourcePoint.isValid()) {
            AddressBeforeCreating startPoint = new AddressBeforeCreating();
            startPoint.setLatitude(sourcePoint.getLatitude());
            startPoint.setLongitude(sourcePoint.getLongitude());
            MapMarkerDescriptor sourceMarker = CrewSorter.createSourcePointMarker(new AddressItem(startPoint, 2));
            if (sourceMarker != null) {
                descriptors.add(sourceMarker);
            }
        }
        if (order != null) {
            movementTrack = order.getMovingToSourceTrack();
        }
        if (movementTrack != null && movementTrack.length > 1) {
            descriptors.add(CrewSorter.createTrackMarker(movementTrack, -107));
        }
        if (!descriptors.isEmpty()) {
            clearAnimations();
            showCrewMarkers(descriptors, false);
            needToUpdateCrews = false;
        }
        disposeGeocodeSubscription();
    }

    /**
     * Filter in the address chain that blocks geocoding while the chat map is shown. The position
     * itself is not inspected.
     */
    private boolean shouldProcessMapMove(MapGeoPosition position) throws Exception {
        return markersDisplayingType != MarkersDisplayType.CHAT;
    }

    /**
     * Markers for the orders-history types: the located departure, located stops and located
     * arrival, plus the stored order track. The arrival item's value is 3 on ORDERS_HISTORY and 4
     * otherwise. Nothing is drawn when no address is located, even if the track has points.
     */
    private void showOrdersHistoryMarkers() {
        OrdersHistoryItem ordersHistoryItem = OrderDataManager.getInstance().getSelectedItem();
        if (ordersHistoryItem == null) {
            return;
        }
        List<AddressItem> addressItems = new ArrayList<>();
        AddressAfterCreating departureAddress = ordersHistoryItem.getDepartureAddress();
        List<AddressAfterCreating> intermediateAddresses = ordersHistoryItem.getStopsAddress();
        AddressAfterCreating arrivalAddress = ordersHistoryItem.getArrivalAddress();
        if (departureAddress != null && departureAddress.hasCoordinates()) {
            addressItems.add(new AddressItem(new AddressBeforeCreating(departureAddress), 0));
        }
        if (!intermediateAddresses.isEmpty()) {
            for (AddressAfterCreating intermediateAddress : intermediateAddresses) {
                if (intermediateAddress != null && intermediateAddress.hasCoordinates()) {
                    AddressBeforeCreating address = new AddressBeforeCreating(intermediateAddress);
                    addressItems.add(new AddressItem(address, 2));
                }
            }
        }
        if (arrivalAddress != null && arrivalAddress.hasCoordinates()) {
            addressItems.add(new AddressItem(new AddressBeforeCreating(arrivalAddress),
                    markersDisplayingType == MarkersDisplayType.ORDERS_HISTORY ? 3 : 4));
        }
        if (!addressItems.isEmpty()) {
            Crew selectedCrew = OrderManager.getInstance().getOrderModel().getSelectedCrew();
            List descriptors = CrewSorter.createMarkers(null, addressItems,
                    !OrderManager.getInstance().isCrewSelectionEnabled() ? null : selectedCrew, false);
            List track = ordersHistoryItem.getOrderTrack();
            if (track != null && !track.isEmpty()) {
                MapGeoPosition[] positions = new MapGeoPosition[track.size()];
                track.toArray(positions);
                descriptors.add(CrewSorter.createTrackMarker(positions, -104));
            }
            showCrewMarkers(descriptors, true);
        }
    }

    /**
     * Markers for PRE_SCREEN_CREWS. Unlike the main screen, it also lists crews for special crew
     * types and adds a track marker with a null track. refreshMarkers calls it only for
     * PRE_SCREEN_CREWS, for which getAddresses returns an empty list. The device location marker
     * is therefore added whenever a last location exists. The focus request is consumed as on the
     * main screen.
     */
    private void showPreScreenMarkers() {
        selectedListTab = null;
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        List crews = !AppSettings.getInstance().isSpecialTransportMode() && crewType != null && !crewType.isCrewsHidden()
                ? CrewRepository.getInstance().clearMissingCrews() : null;
        List<AddressItem> addressItems = getAddresses();
        boolean shouldFocus = CrewTypeManager.getInstance().isFocusNeeded();
        Crew selectedCrew = OrderManager.getInstance().getOrderModel().getSelectedCrew();
        List descriptors = CrewSorter.createMarkers(crews, addressItems,
                !OrderManager.getInstance().isCrewSelectionEnabled() ? null : selectedCrew, true);
        Location myLocation = LocationPreferences.getInstance().getLastLocation();
        if (myLocation != null && addressItems.isEmpty()) {
            MapMarkerDescriptor locationMarker = createLocationMarker(myLocation);
            if (locationMarker != null) {
                descriptors.add(locationMarker);
            }
        }
        descriptors.add(CrewSorter.createTrackMarker(null, -104));
        if (NavigationSettings.getInstance().isEnabled()) {
            List<NavigationItem> navigationItems = NavigationSettings.getInstance().getItems();
            if (!navigationItems.isEmpty()) {
                List navigationMarkers = CrewSorter.createNavigationMarkers(navigationItems);
                if (!navigationMarkers.isEmpty()) {
                    descriptors.addAll(navigationMarkers);
                }
            }
        }
        clearAnimations();
        showCrewMarkers(descriptors, shouldFocus);
        if (shouldFocus) {
            CrewTypeManager.getInstance().setFocusNeeded(false);
        }
    }

    /**
     * Markers for RIPPLE_ANIMATION: order markers when an order exists, else preliminary ones.
     * When lastPosition is set and differs from the order's departure, the crews timer is stopped
     * and the overlays are redrawn. The timer is then started again if needed, so crew markers
     * refresh every 3 s while this screen stays.
     */
    private void showRippleMarkers() {
        selectedListTab = null;
        needToUpdateCrews = true;
        if (OrderManager.getInstance().getCurrentOrder() != null) {
            showOrderMarkers();
        } else {
            showPreliminaryMarkers();
        }
        // Update the overlays if the departure address has moved
        if (lastPosition != null) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            if (order != null) {
                AddressAfterCreating orderDeparture = order.getDepartureAddress();
                if (orderDeparture != null) {
                    MapGeoPosition newPosition = new MapGeoPosition(orderDeparture.getLatitude(),
                            orderDeparture.getLongitude());
                    if (!lastPosition.equals(newPosition)) {
                        disposeGeocodeSubscription();
                        updateOverlays();
                    }
                }
            }
        }
        startCrewsUpdateTimer();
    }

    /**
     * Post-processes a geocoded address. Whether the address keeps its own coordinates depends on
     * its distance from the searched point, and that same choice is passed to setMapCenterNeeded,
     * which centerOnDefaultPosition reads to decide on recentering. Both geocode flags are cleared
     * and the distance is logged. The address object is changed in place and returned.
     */
    private AddressBeforeCreating geocodePosition(AddressRequest request, AddressBeforeCreating address) throws Exception {
        double distance = AddressValidator.getDistance(request.getLatitude(), request.getLongitude(),
                address.getLatitude(), address.getLongitude());
        boolean shouldCenterOnCurrent;
        if (distance >= AddressGroups.getDistanceThreshold()) {
            // The found address is far away, so it keeps the searched coordinates
            address.setLatitude(request.getLatitude());
            address.setLongitude(request.getLongitude());
            shouldCenterOnCurrent = false;
        } else {
            shouldCenterOnCurrent = true;
        }
        AppLogger.getInstance().log(getClass().getSuperclass(), buildDistanceMessage(distance, shouldCenterOnCurrent));
        OrderManager.getInstance().setMapCenterNeeded(shouldCenterOnCurrent);
        setCanGeocodeFromCurrentPosition(false);
        setCanGeocodeFromMapPosition(false);
        return address;
    }

    /**
     * Markers for SPECIAL_TRANSPORT_HISTORY. With a track of distinct points, it shows the bundle
     * address and the track. With a stationary or one-point track, it shows only the bundle
     * address, and with no track it draws nothing.
     */
    private void showSpecialTransportMarkers() {
        BundleInfo bundleInfo = AppSettings.getInstance().getBundleInfo();
        List<MapMarkerDescriptor> descriptors = new ArrayList<>();
        AddressAfterCreating pickupAddress;
        MapMarkerDescriptor bundleMarker;
        if (bundleInfo != null && (pickupAddress = bundleInfo.getAddress()) != null && pickupAddress.hasCoordinates()) {
            bundleMarker = new MapMarkerDescriptor(pickupAddress, true);
            descriptors.add(bundleMarker);
        } else {
            bundleMarker = null;
        }
        SpecialTransportOrder specialOrder = AppSettings.getInstance().getHistoryOrder();
        if (specialOrder != null && specialOrder.getTrack() != null) {
            MapGeoPosition[] route = specialOrder.getTrack();
            descriptors.add(CrewSorter.createTrackMarker(route, -104));
            if (hasDistinctPoints(route)) {
                showCrewMarkers(descriptors, true);
            } else if (bundleMarker != null) {
                List<MapMarkerDescriptor> singleMarker = new ArrayList<>();
                singleMarker.add(bundleMarker);
                showCrewMarkers(singleMarker, true);
            }
        }
    }

    /**
     * One reverse-geocode request per settled position. The lookup runs on the io scheduler and
     * its result is handled on the main thread. The first non-null result becomes an address built
     * with the string map as its second argument, and an empty result becomes an address made from
     * the position. Each result is stamped with the request's time as its sequence number and
     * adjusted by geocodeSafely. Any error is replaced by an address made from the position.
     */
    private SingleSource buildGeocodeObservable(MapGeoPosition position) throws Exception {
        AddressRequest addressRequest = new AddressRequest(position);
        return AddressSearch.getInstance()
                .geocode(addressRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(addresses -> {
                    AddressBeforeCreating address;
                    if (addresses != null && !addresses.isEmpty() && addresses.get(0) != null) {
                        address = new AddressBeforeCreating(addresses.get(0), "map");
                    } else {
                        address = new AddressFromPosition(position);
                    }
                    address.setSequenceNumber(addressRequest.getRequestTime());
                    return address;
                })
                .map(address -> geocodeSafely(addressRequest, address))
                .onErrorReturn(positionOnError(position));
    }

    /**
     * Starts a 3000 ms interval that calls refreshCrewsMarkers on the main thread, and does
     * nothing while a timer handle is held. onBackpressureLatest keeps only the newest tick when
     * downstream cannot keep up. Errors are logged.
     */
    private void startCrewsUpdateTimer() {
        if (crewsUpdateSubscription == null) {
            crewsUpdateSubscription = Flowable
                    .interval(3000L, TimeUnit.MILLISECONDS)
                    .onBackpressureLatest()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(tick -> onPeriodicTick(tick), AppLogger.getInstance()::logError);
        }
    }

    /**
     * Builds the address chain without subscribing. Every position raises the search-started
     * callback at once. debounce(1000 ms) then passes a position only after a full second with
     * nothing newer, so positions at 0, 300 and 700 ms yield just the 700 ms one, at 1700 ms.
     * debounce emits on RxJava's computation scheduler, hence the second observeOn. flatMapSingle
     * does not cancel earlier lookups, so replies can overlap, and onAddressSelected's sequence
     * check sorts them out. getPinPosition is read once, here, for the outer error fallback.
     */
    private void setupAddressObservable() {
        addressSubject = currentPositionSubject
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(position -> onGeocodingStarted(position))
                .debounce(1000L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(position -> notifyLocationChanged(position))
                .filter(position -> shouldProcessMapMove(position))
                .flatMapSingle(position -> buildGeocodeObservable(position))
                .onErrorReturn(positionOnError(getPinPosition()));
    }

    /**
     * Forwards a filtered marker tap; with no listener the tap is dropped.
     */
    private void notifyMarkerSelected(MapMarkerDescriptor marker) throws Exception {
        MapListener mapListener = listener;
        if (mapListener != null) {
            mapListener.onMarkerSelected(marker);
        }
    }

    /**
     * Log text for geocodePosition: the distance in metres with ten decimals and English grouping,
     * plus one of two words for the recenter choice. For example, 1234.5 prints as
     * 1,234.5000000000.
     */
    private String buildDistanceMessage(double distance, boolean shouldCenterOnCurrent) {
        return String.format(
                Locale.ENGLISH,
                "Расстояние между найденным адресом и координатами поиска %1$,.10f м. Подвинуть центр карты: %2$s",
                distance,
                shouldCenterOnCurrent ? "да" : "нет"
        );
    }

    /**
     * Runs 1500 ms after scheduleAnimationRestore unless removeDelayCallback cancelled it first.
     */
    private void resetAnimationFlag() {
        animationEnabled = false;
    }

    /**
     * Posted by centerOnSelectedCrew, so the fit runs on a later pass of the main loop.
     */
    private void showRouteAfterLayout(MapGeoPosition position, MapGeoPosition[] path) {
        showPositions(position, path);
    }

    /**
     * Camera step for CHAT. It uses the chat location when both coordinates are non-zero, else the
     * device's last location if valid, else the order's located departure. Otherwise the camera
     * stays where it is.
     */
    private void centerOnCurrentLocation() {
        Location chatLocation = OrderManager.getInstance().getChatLocation();
        MapGeoPosition position;
        if (chatLocation != null && chatLocation.getLatitude() != 0.0 && chatLocation.getLongitude() != 0.0) {
            position = new MapGeoPosition(chatLocation);
        } else {
            Location location = LocationPreferences.getInstance().getLastLocation();
            if (location != null) {
                position = new MapGeoPosition(location);
                if (!position.isValid()) {
                    return;
                }
            } else {
                Order order = OrderManager.getInstance().getCurrentOrder();
                if (order == null) {
                    return;
                }
                AddressAfterCreating address = order.getDepartureAddress();
                if (address == null || !address.hasCoordinates()) {
                    return;
                }
                position = new MapGeoPosition(address);
            }
        }
        setMapPosition(position, true);
    }

    /**
     * Same fit through the list-based showPositionList, used by centerOnSelectedCrew when no
     * center could be computed. The path is copied into a new modifiable list.
     */
    private void showRouteWithList(MapGeoPosition position, MapGeoPosition[] path) {
        showPositionList(position, new ArrayList<>(Arrays.asList(path)));
    }

    /**
     * Fallback camera step for types without their own. It skips when auto-centering is off or
     * search is unavailable or running. It centers on the first that applies of: a pending
     * selected departure, then a pending selected arrival (only with address restore enabled),
     * each cleared after use. Next is the address being edited, only if geocoding asked for
     * recentering, a request that is then cleared. Last, when neither the order model nor the
     * order has a departure, it moves to the device location and enables current-position
     * geocoding.
     */
    private void centerOnDefaultPosition() {
        if (!autoCenterEnabled) {
            return;
        }
        if (!AddressSearch.getInstance().isAvailable()) {
            return;
        }
        if (AddressSearch.getInstance().isSearching()) {
            return;
        }
        OrderModel orderModel = OrderManager.getInstance().getOrderModel();
        Order order = OrderManager.getInstance().getCurrentOrder();
        AddressAfterCreating departureAddress = order != null ? order.getDepartureAddress() : null;
        AddressBeforeCreating selectedDeparture = OrderManager.getInstance().getSelectedDeparture();
        AddressSelectionType selectionType = addressTypeToSelect;
        AddressBeforeCreating tempAddress;
        if (selectionType != null && selectionType.equals(AddressSelectionType.ARRIVAL)) {
            int index = OrderManager.getInstance().getArrivalIndex();
            if (displayType != DisplayType.FAVORITE_ADDRESS) {
                tempAddress = orderModel.getAddressAt(index);
            } else {
                tempAddress = SavedAddressesProvider.getInstance().getCurrentAddress();
            }
        } else {
            AddressSelectionType currentType = addressTypeToSelect;
            // DEPARTURE_ENTRANCE_IN_FOCUS and NONE leave tempAddress null here; only DEPARTURE
            // reads a departure.
            if (currentType == null || !currentType.equals(AddressSelectionType.DEPARTURE)) {
                tempAddress = null;
            } else if (displayType != DisplayType.FAVORITE_ADDRESS) {
                tempAddress = OrderManager.getInstance().getDepartureAddress();
            } else {
                tempAddress = SavedAddressesProvider.getInstance().getCurrentAddress();
            }
        }
        AddressBeforeCreating selectedArrival;
        if (AppConfig.getInstance().isAddressRestoreEnabled()) {
            selectedArrival = OrderManager.getInstance().getSelectedArrival();
        } else {
            selectedArrival = null;
        }
        if (selectedDeparture != null && selectedDeparture.hasCoordinates()) {
            setMapPosition(new MapGeoPosition(selectedDeparture), true);
            OrderManager.getInstance().setSelectedDeparture(null);
        } else if (selectedArrival != null && selectedArrival.hasCoordinates()) {
            setMapPosition(new MapGeoPosition(selectedArrival), true);
            OrderManager.getInstance().setSelectedArrival(null);
        } else if (tempAddress != null && tempAddress.hasCoordinates()) {
            if (OrderManager.getInstance().isMapCenterNeeded()) {
                setMapPosition(new MapGeoPosition(tempAddress), true);
                OrderManager.getInstance().setMapCenterNeeded(false);
            }
        } else if (LocationPreferences.getInstance().getLastLocation() != null && orderModel != null
                && orderModel.getDepartureAddress() == null && (order == null || departureAddress == null)) {
            MapGeoPosition currentPosition = new MapGeoPosition(LocationPreferences.getInstance().getLastLocation());
            setCanGeocodeFromCurrentPosition(true);
            setMapPosition(currentPosition, true);
        }
    }

    /**
     * Camera step for DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS. A selected crew is centered
     * directly. Otherwise, with available crews and a located departure, the crews' positions plus
     * the departure in the last slot are fitted. The fit is centered on their computed center or,
     * when none can be computed, on MapSettings' default position. For example, 3 crews and a
     * departure give 4 positions, with the departure at index 3. Without a located departure
     * nothing moves.
     */
    private void centerOnSelectedCrew() {
        Crew selectedCrew = OrderManager.getInstance().getSelectedCrew();
        if (selectedCrew != null) {
            setMapPosition(new MapGeoPosition(selectedCrew), true);
        } else {
            List<Crew> availableCrews = CrewRepository.getInstance().getAvailableCrews();
            if (availableCrews != null && !availableCrews.isEmpty()) {
                MapGeoPosition departurePosition = null;
                AddressBeforeCreating departureAddress = OrderManager.getInstance().getDepartureAddress();
                if (departureAddress != null && departureAddress.hasCoordinates()) {
                    departurePosition = new MapGeoPosition(departureAddress);
                }
                int arraySize = availableCrews.size() + (departurePosition != null ? 1 : 0);
                MapGeoPosition[] coordinatesList = new MapGeoPosition[arraySize];
                int crewCount = availableCrews.size();
                for (int index = 0; index < crewCount; index++) {
                    coordinatesList[index] = new MapGeoPosition(availableCrews.get(index));
                }
                if (departurePosition != null) {
                    coordinatesList[arraySize - 1] = departurePosition;
                }
                if (departurePosition != null) {
                    currentLatLng = LatLngUtils.getCenter(coordinatesList);
                    if (currentLatLng != null) {
                        MapGeoPosition centerPoint = new MapGeoPosition(currentLatLng.latitude,
                                currentLatLng.longitude);
                        new Handler().post(() -> showRouteAfterLayout(centerPoint, coordinatesList));
                    } else {
                        MapGeoPosition defaultPosition = MapSettings.getInstance().getDefaultPosition();
                        new Handler().post(() -> showRouteWithList(defaultPosition, coordinatesList));
                    }
                }
            }
        }
    }

    /**
     * Posted from showOrderRoute for the in-progress track, so it runs after centerOnPosition.
     */
    private void drawRouteOnHandler(MapGeoPosition middlePoint, MapGeoPosition[] track) {
        showPositions(middlePoint, track);
    }

    /**
     * Moves the camera for the current display type. In the first stage, for every map type but
     * the one the check excludes, it jumps to initialPosition without animation and marks
     * initialization done. The excluded type is left alone in that stage. Afterwards it dispatches
     * to the per-type camera step, and a null or unlisted type uses centerOnDefaultPosition.
     */
    private void updateMapForState() {
        if (initiationState.equals(InitiationStage.FIRST_INITIATING)
                && MapSettings.getInstance().getMapType() != MapSettings.MapType.YANDEX) {
            initiationState = InitiationStage.AFTER_FIRST_INITIATING;
            setMapPosition(initialPosition, false);
        } else if (initiationState.equals(InitiationStage.AFTER_FIRST_INITIATING)) {
            MarkersDisplayType type = this.markersDisplayingType;
            if (type != null) {
                switch (type) {
                    case MAIN_SCREEN_CREWS:
                        centerOnAddressesAndCrews();
                        return;
                    case RIPPLE_ANIMATION:
                        showOrderRoute();
                        return;
                    case DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS:
                        centerOnSelectedCrew();
                        return;
                    case ORDERED_CREW_AND_DEPARTURE_ADDRESS:
                        showOrderedCrewAndDeparture();
                        return;
                    case ORDERED_CREW_AND_ARRIVAL_ADDRESS:
                        showOrderedCrewAndArrival();
                        return;
                    case WORK_ADDRESS_WITH_ASSIGNED_TECH:
                        showWorkAddressWithTech();
                        return;
                    case SPECIAL_TRANSPORT_HISTORY:
                        showSpecialTransportRoute();
                        return;
                    case ORDERS_HISTORY:
                    case ORDERS_HISTORY_DETAIL:
                        showOrdersHistoryRoute();
                        return;
                    case CHAT:
                        centerOnCurrentLocation();
                        return;
                    case ORDER_EDIT:
                        centerOnUpdatedOrder();
                        return;
                    case DRIVER_LOCATION:
                        showDriverLocationRoute();
                        return;
                    default:
                        break;
                }
            }
            centerOnDefaultPosition();
        }
    }

    /**
     * Camera step for DRIVER_LOCATION. It measures in metres, via Location.distanceBetween, from
     * the driver to the departure and to the device, and takes the larger distance. The driver is
     * the live crew location, else the crew's stored coordinates. With a positive distance it
     * centers on the driver and fits 20 random points at that radius around it. With no distance
     * it fits the departure and device location instead, or centers on whichever single one is
     * valid.
     */
    private void showDriverLocationRoute() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        MapGeoPosition addressPoint = null;
        if (order != null) {
            Location crewLocation = order.getCrewLocation();
            Crew crew = order.getCrew();
            MapGeoPosition driverPoint;
            if (crewLocation != null && crewLocation.getLatitude() != 0.0 && crewLocation.getLongitude() != 0.0) {
                driverPoint = new MapGeoPosition();
                driverPoint.setLatitude(crewLocation.getLatitude());
                driverPoint.setLongitude(crewLocation.getLongitude());
            } else if (crew != null) {
                driverPoint = new MapGeoPosition();
                driverPoint.setLatitude(crew.getLatitude());
                driverPoint.setLongitude(crew.getLongitude());
            } else {
                driverPoint = null;
            }
            Location clientLocation = LocationPreferences.getInstance().getLastLocation();
            MapGeoPosition clientPoint;
            if (clientLocation != null) {
                clientPoint = new MapGeoPosition();
                clientPoint.setLatitude(clientLocation.getLatitude());
                clientPoint.setLongitude(clientLocation.getLongitude());
            } else {
                clientPoint = null;
            }
            AddressAfterCreating address = order.getDepartureAddress();
            if (address != null) {
                addressPoint = new MapGeoPosition();
                addressPoint.setLatitude(address.getLatitude());
                addressPoint.setLongitude(address.getLongitude());
            }
            float[] distanceToAddress = new float[1];
            if (driverPoint != null && driverPoint.isValid() && addressPoint != null && addressPoint.isValid()) {
                Location.distanceBetween(driverPoint.getLatitude(), driverPoint.getLongitude(),
                        addressPoint.getLatitude(), addressPoint.getLongitude(), distanceToAddress);
            }
            float[] distanceToClient = new float[1];
            if (driverPoint != null && driverPoint.isValid() && clientPoint != null && clientPoint.isValid()) {
                Location.distanceBetween(driverPoint.getLatitude(), driverPoint.getLongitude(),
                        clientPoint.getLatitude(), clientPoint.getLongitude(), distanceToClient);
            }
            // For example, a departure 800 m and a device 300 m from the driver give a radius of
            // 800 m. A positive value arises only when driverPoint was non-null and valid, which
            // the unguarded driverPoint.isValid() calls below rely on.
            double finalDistance = Math.max(distanceToAddress[0], distanceToClient[0]);
            if (finalDistance > 0.0) {
                // Points around the driver at the largest distance keep both targets in view
                List<MapGeoPosition> targetPoints = new ArrayList<>();
                if (driverPoint.isValid()) {
                    for (int i = 0; i < 20; i++) {
                        Location startLocation = new Location("");
                        startLocation.setLatitude(driverPoint.getLatitude());
                        startLocation.setLongitude(driverPoint.getLongitude());
                        Location targetLocation = LatLngUtils.getRandomLocationAtDistance(startLocation, finalDistance);
                        if (targetLocation != null) {
                            targetPoints.add(new MapGeoPosition(targetLocation.getLatitude(),
                                    targetLocation.getLongitude()));
                        }
                    }
                }
                if (!targetPoints.isEmpty()) {
                    MapGeoPosition[] finalPoints = targetPoints.toArray(new MapGeoPosition[targetPoints.size()]);
                    if (driverPoint.isValid()) {
                        currentLatLng = new LatLng(driverPoint.getLatitude(), driverPoint.getLongitude());
                        MapGeoPosition center = new MapGeoPosition(currentLatLng.latitude, currentLatLng.longitude);
                        centerOnPosition(center);
                        showPositions(center, finalPoints);
                    }
                }
            } else {
                List<MapGeoPosition> validPoints = new ArrayList<>();
                if (addressPoint != null && addressPoint.isValid()) {
                    validPoints.add(addressPoint);
                }
                if (clientPoint != null && clientPoint.isValid()) {
                    validPoints.add(clientPoint);
                }
                if (!validPoints.isEmpty()) {
                    if (validPoints.size() == 1) {
                        MapGeoPosition firstPoint = validPoints.get(0);
                        if (firstPoint != null) {
                            // Animates only while the map is marked visible.
                            setMapPosition(firstPoint, mapVisible);
                        }
                    } else {
                        MapGeoPosition[] finalPoints = validPoints.toArray(new MapGeoPosition[validPoints.size()]);
                        currentLatLng = LatLngUtils.getCenter(finalPoints);
                        if (currentLatLng != null) {
                            MapGeoPosition center = new MapGeoPosition(currentLatLng.latitude, currentLatLng.longitude);
                            centerOnPosition(center);
                            showPositions(center, finalPoints);
                        }
                    }
                }
            }
        } else {
            // Without an order, only the selected history item's departure is measured against the
            // stored driver location. A zero distance leaves the camera unchanged.
            OrdersHistoryItem historyItem = OrderDataManager.getInstance().getSelectedItem();
            Location driverLocation = OrderDataManager.getInstance().getDriverLocation();
            OrderHistoryDetails historyDetails = historyItem != null ? historyItem.getHistoryItemDetails() : null;
            MapGeoPosition driverPoint;
            if (driverLocation != null && driverLocation.getLatitude() != 0.0 && driverLocation.getLongitude() != 0.0
                    && historyDetails != null) {
                driverPoint = new MapGeoPosition();
                driverPoint.setLatitude(driverLocation.getLatitude());
                driverPoint.setLongitude(driverLocation.getLongitude());
            } else {
                driverPoint = null;
            }
            if (historyItem != null) {
                AddressAfterCreating departureAddress = historyItem.getDepartureAddress();
                if (departureAddress != null) {
                    addressPoint = new MapGeoPosition();
                    addressPoint.setLatitude(departureAddress.getLatitude());
                    addressPoint.setLongitude(departureAddress.getLongitude());
                }
            }
            float[] distanceToStart = new float[1];
            if (driverPoint != null && driverPoint.isValid() && addressPoint != null && addressPoint.isValid()) {
                Location.distanceBetween(driverPoint.getLatitude(), driverPoint.getLongitude(),
                        addressPoint.getLatitude(), addressPoint.getLongitude(), distanceToStart);
            }
            double finalDistance = distanceToStart[0];
            if (finalDistance > 0.0) {
                List<MapGeoPosition> targetPoints = new ArrayList<>();
                if (driverPoint.isValid()) {
                    for (int i = 0; i < 20; i++) {
                        Location startLocation = new Location("");
                        startLocation.setLatitude(driverPoint.getLatitude());
                        startLocation.setLongitude(driverPoint.getLongitude());
                        Location targetLocation = LatLngUtils.getRandomLocationAtDistance(startLocation, finalDistance);
                        if (targetLocation != null) {
                            targetPoints.add(new MapGeoPosition(targetLocation.getLatitude(),
                                    targetLocation.getLongitude()));
                        }
                    }
                }
                if (!targetPoints.isEmpty()) {
                    MapGeoPosition[] finalPoints = targetPoints.toArray(new MapGeoPosition[targetPoints.size()]);
                    if (driverPoint.isValid()) {
                        currentLatLng = new LatLng(driverPoint.getLatitude(), driverPoint.getLongitude());
                        MapGeoPosition center = new MapGeoPosition(currentLatLng.latitude, currentLatLng.longitude);
                        centerOnPosition(center);
                        showPositions(center, finalPoints);
                    }
                }
            }
        }
    }

    /**
     * Tells the listener that the pre-screen crews are shown, and only while the type is
     * PRE_SCREEN_CREWS.
     */
    protected void clearMarkersRemoved() {
        MapListener mapListener = listener;
        if (mapListener != null && markersDisplayingType == MarkersDisplayType.PRE_SCREEN_CREWS) {
            mapListener.onPreScreenCrewsShown();
        }
    }

    /**
     * Every device-location marker here goes through this method, so a subclass override changes
     * all of them.
     */
    public MapMarkerDescriptor createLocationMarker(Location location) {
        return new MapMarkerDescriptor(location);
    }

    /**
     * Matches by marker id only. Entries with a null id never match, and a target with a null id
     * matches nothing.
     */
    protected boolean containsMarker(List<MapMarkerDescriptor> markers, MapMarkerDescriptor target) {
        if (markers == null || target == null) {
            return false;
        }
        for (MapMarkerDescriptor marker : markers) {
            if (marker == null) {
                continue;
            }
            Integer markerId = marker.getMarkerId();
            if (markerId == null) {
                continue;
            }
            if (markerId.equals(target.getMarkerId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the tag of the descriptor's first icon. It returns null when there are no icons or the
     * tag is not an Integer.
     */
    protected Integer getMarkerTag(MapMarkerDescriptor descriptor) {
        List<ImageView> icons;
        Object tagValue;
        if (descriptor != null && (icons = descriptor.getIcons()) != null && icons.size() > 0) {
            tagValue = icons.get(0).getTag();
        } else {
            tagValue = null;
        }
        if (tagValue instanceof Integer) {
            return (Integer) tagValue;
        }
        return null;
    }

    protected boolean isRippleAnimation() {
        MarkersDisplayType type = markersDisplayingType;
        return type != null && type.equals(MarkersDisplayType.RIPPLE_ANIMATION);
    }

    protected boolean isOrderedCrewAddressState() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return false;
        }
        MarkersDisplayType type = markersDisplayingType;
        return type == MarkersDisplayType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                || type == MarkersDisplayType.ORDERED_CREW_AND_ARRIVAL_ADDRESS;
    }

    /**
     * 0 means no selection; otherwise the selected and displayed ids must be equal.
     */
    protected boolean hasSelectedCrew() {
        int crewId = selectedCrewId;
        return crewId != 0 && displayedCrewId == crewId;
    }

    /**
     * Returns the first descriptor whose id equals id. It returns null for null or empty input, a
     * null id, or no match, and skips entries with null ids.
     */
    protected MapMarkerDescriptor findMarkerById(Integer id, List<MapMarkerDescriptor> markers) {
        if (markers != null && !markers.isEmpty() && id != null) {
            for (MapMarkerDescriptor marker : markers) {
                if (marker == null) {
                    continue;
                }
                Integer markerId = marker.getMarkerId();
                if (markerId != null && markerId.equals(id)) {
                    return marker;
                }
            }
        }
        return null;
    }

    /**
     * False on the main screen and the ripple screen, and true for every other type, including
     * null.
     */
    protected boolean isMarkerSelectable() {
        MarkersDisplayType type = markersDisplayingType;
        return type != MarkersDisplayType.MAIN_SCREEN_CREWS && type != MarkersDisplayType.RIPPLE_ANIMATION;
    }

    /**
     * Target for the pin or camera. Favorite editing uses the saved address unless the current
     * position is requested. The route-showing types listed return null. The pre-screen and the
     * remaining types use getFallbackLatLng, except that the remaining types return null when the
     * order model has more than one address. A null markersDisplayingType takes the
     * remaining-types path.
     */
    protected LatLng getTargetLatLng(boolean hasCurrentPosition) {
        if (displayType == DisplayType.FAVORITE_ADDRESS) {
            AddressBeforeCreating address = SavedAddressesProvider.getInstance().getCurrentAddress();
            if (address != null && !hasCurrentPosition) {
                return new LatLng(address.getLatitude(), address.getLongitude());
            }
            return getFallbackLatLng(hasCurrentPosition);
        }
        MarkersDisplayType type = markersDisplayingType;
        if (type != MarkersDisplayType.SPECIAL_TRANSPORT_HISTORY
                && type != MarkersDisplayType.ORDERS_HISTORY
                && type != MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                && type != MarkersDisplayType.RIPPLE_ANIMATION
                && type != MarkersDisplayType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                && type != MarkersDisplayType.ORDERED_CREW_AND_ARRIVAL_ADDRESS
                && type != MarkersDisplayType.WORK_ADDRESS_WITH_ASSIGNED_TECH) {
            if (type != MarkersDisplayType.PRE_SCREEN_CREWS) {
                OrderModel model = OrderManager.getInstance().getOrderModel();
                if (model.getAddresses() != null && model.getAddresses().size() > 1) {
                    return null;
                }
                return getFallbackLatLng(hasCurrentPosition);
            }
            return getFallbackLatLng(hasCurrentPosition);
        }
        return null;
    }

    /**
     * Removes all markers and disposes the marker-tap and address subscriptions.
     * CompositeDisposable.clear, unlike dispose, leaves the container usable, so later
     * subscriptions can be added to it again.
     */
    public void releaseSubscriptions() {
        clearMarkers();
        CompositeDisposable compositeDisposable = disposables;
        if (compositeDisposable != null) {
            compositeDisposable.clear();
        }
    }

    /**
     * Sets up the accent colors, the geocoding chain (only if setShouldUseGeocoding(true) came
     * first) and the marker-tap subscription, then creates the presenter. Each call adds another
     * marker-tap subscription.
     */
    public void initMap() {
        setupOrderSelection();
        if (shouldUseGeocoding) {
            setupAddressObservable();
            subscribeToAddressUpdates();
        }
        subscribeToMarkers();
        presenter = new MapPresenter();
    }

    /**
     * Empty hook for subclasses.
     */
    public void onMapInitialized() {}

    /**
     * Re-enables centering 500 ms later on the calling thread's Looper.
     */
    protected void scheduleAnimationReset() {
        new Handler().postDelayed(() -> resetCentering(), 500L);
    }

    /**
     * True only on the main and pre-screen types, when the order model's selected crew id equals
     * the descriptor's marker id.
     */
    protected boolean isSelectedCrew(MapMarkerDescriptor descriptor) {
        MarkersDisplayType type = markersDisplayingType;
        if (type != MarkersDisplayType.MAIN_SCREEN_CREWS && type != MarkersDisplayType.PRE_SCREEN_CREWS) {
            return false;
        }
        if (descriptor == null) {
            return false;
        }
        OrderModel orderModel = OrderManager.getInstance().getOrderModel();
        if (orderModel == null) {
            return false;
        }
        Crew selectedCrew = orderModel.getSelectedCrew();
        if (selectedCrew == null) {
            return false;
        }
        Integer descriptorId = descriptor.getMarkerId();
        if (descriptorId == null) {
            return false;
        }
        return selectedCrew.getId() == descriptorId.intValue();
    }

    /**
     * Called after the ORDER_EDIT markers are shown and when the ripple screen sees the departure
     * move.
     */
    protected abstract void updateOverlays();

    protected boolean isSystemMarker(MapMarkerDescriptor descriptor) {
        if (descriptor == null) {
            return false;
        }
        Integer descriptorId = descriptor.getMarkerId();
        if (descriptorId == null) {
            return false;
        }
        return descriptorId.intValue() == -101 || descriptorId.intValue() == -100;
    }

    public void enableAutoCenter() {
        autoCenterEnabled = true;
    }

    protected abstract boolean isMapInteractive();

    /**
     * onAddressSelected accepts a geocoded address only when its sequence number equals the value
     * recorded here.
     */
    public void markInteractionTime() {
        lastInteractionTime = System.currentTimeMillis();
    }

    /**
     * Compares this view's map type, set by setMapType, with the one MapSettings currently
     * selects.
     */
    public boolean isCurrentMapType() {
        return MapSettings.getInstance().getMapType() == getMapType();
    }

    public abstract void refreshMapView();

    public void markMapLoaded() {
        mapLoaded = true;
    }

    /**
     * True when the descriptor's id equals the current order's crew id. The descriptor's marker id
     * must not be null.
     */
    protected boolean isSelectedCrewOnOrder(MapMarkerDescriptor descriptor) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return false;
        }
        Crew crew = order.getCrew();
        if (crew == null) {
            return false;
        }
        return descriptor != null && descriptor.getMarkerId().intValue() == crew.getId();
    }

    /**
     * Treats the view as attached whenever the subclass reports the map as interactive.
     */
    @Override
    protected boolean isViewAttached() {
        return isMapInteractive();
    }

    /**
     * Converts the device's current time to server time before checking it against the range.
     */
    protected boolean isWithinTimeRange(Date startTime, Date endTime) {
        return OrderDateUtils.isInRange(ServerClock.getInstance().toServerTime(new Date()), startTime, endTime);
    }

    /**
     * Markers used when no display type is set. Outside special transport mode it takes crews from
     * clearMissingCrews, with addresses and, when selection is on, the selected crew. A marker for
     * the given location is added when it is non-null. Marker animations are cancelled and the
     * list is shown without centering, and an empty result draws nothing.
     */
    public void showCrewsForLocation(Location location) {
        boolean isSpecialTransportMode = AppSettings.getInstance().isSpecialTransportMode();
        List<Crew> availableCrews;
        if (!isSpecialTransportMode) {
            availableCrews = CrewRepository.getInstance().clearMissingCrews();
        } else {
            availableCrews = null;
        }
        List crewMarkers;
        if (availableCrews != null && !availableCrews.isEmpty()) {
            Crew selectedCrew = OrderManager.getInstance().getOrderModel().getSelectedCrew();
            boolean isSelectionEnabled = OrderManager.getInstance().isCrewSelectionEnabled();
            crewMarkers = CrewSorter.createMarkers(availableCrews, getAddresses(), isSelectionEnabled ? selectedCrew : null, true);
        } else {
            crewMarkers = new ArrayList<>();
        }
        if (location != null) {
            crewMarkers.add(createLocationMarker(location));
        }
        if (!crewMarkers.isEmpty()) {
            clearAnimations();
            showCrewMarkers(crewMarkers, false);
        }
    }

    /**
     * With a current order, compares crewId with the order's crew or, when the order has none,
     * with OrderManager's selected crew. Returns false without an order.
     */
    protected boolean isCrewAssignedTo(int crewId) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        boolean assigned = false;
        if (order != null) {
            Crew crew = order.getCrew();
            if (crew == null) {
                crew = OrderManager.getInstance().getSelectedCrew();
            }
            if (crew != null && crew.getId() == crewId) {
                assigned = true;
            }
        }
        return assigned;
    }

    /**
     * Exact coordinate match via Double.compare, with no tolerance, so 0.0 and -0.0 differ and NaN
     * equals NaN. For example, 55.7500001 and 55.75 count as different locations.
     */
    protected boolean isSameLocation(MapMarkerDescriptor first, MapMarkerDescriptor second) {
        if (first == null || second == null) {
            return false;
        }
        LatLng firstPosition = first.getPosition();
        LatLng secondPosition = second.getPosition();
        return firstPosition != null && secondPosition != null
                && Double.compare(firstPosition.latitude, secondPosition.latitude) == 0
                && Double.compare(firstPosition.longitude, secondPosition.longitude) == 0;
    }

    /**
     * Redraw entry point, which needs an interactive map and markMapLoaded. Markers are rebuilt
     * first and the camera moves second; both switch on markersDisplayingType.
     */
    @Override
    public void fillContainer() {
        if (isViewAttached() && mapLoaded) {
            refreshMarkers();
            updateMapForState();
        }
    }

    /**
     * Called with null by showAvailableCrewsMarkers and with possibly empty lists elsewhere, so
     * implementations must accept both.
     */
    protected abstract void showCrewMarkers(List<MapMarkerDescriptor> markers, boolean doCentering);

    /**
     * Centers on the OrderManager address of the given kind: the stop at the arrival index for
     * ARRIVAL, and the departure for NONE and both departure types. When that address has no
     * coordinates, it uses the current order's located departure; otherwise nothing moves.
     */
    public void centerOnAddressType(AddressSelectionType type) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        AddressBeforeCreating address;
        switch (type) {
            case ARRIVAL: {
                int index = OrderManager.getInstance().getArrivalIndex();
                address = OrderManager.getInstance().getOrderModel().getAddressAt(index);
                break;
            }
            case NONE:
            case DEPARTURE_ENTRANCE_IN_FOCUS:
            case DEPARTURE:
                address = OrderManager.getInstance().getDepartureAddress();
                break;
            default:
                address = null;
                break;
        }
        if (address != null && address.hasCoordinates()) {
            setMapPosition(new MapGeoPosition(address), true);
        } else if (order != null && order.getDepartureAddress() != null && order.getDepartureAddress().hasCoordinates()) {
            setMapPosition(new MapGeoPosition(order.getDepartureAddress()), true);
        }
    }

    /**
     * getFallbackLatLng dereferences the result without a check, so implementations must not
     * return null.
     */
    public abstract MapGeoPosition getCurrentPosition();

    /**
     * Track for the order state: the queue track for in_queue, the moving-to-source track for
     * crew_assigned and moving_to_source_address, else null. getCurrentTrackId maps the same
     * states and must stay in step with it.
     */
    protected MapGeoPosition[] getCurrentTrack() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null && order.getState() != null) {
            if (order.getState().equals("in_queue")) {
                return order.getQueueTrack();
            }
            if (order.getState().equals("crew_assigned") || order.getState().equals("moving_to_source_address")) {
                return order.getMovingToSourceTrack();
            }
        }
        return null;
    }

    protected int getCurrentTrackId() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null && order.getState() != null) {
            if (order.getState().equals("in_queue")) {
                return -106;
            }
            if (order.getState().equals("crew_assigned") || order.getState().equals("moving_to_source_address")) {
                return -107;
            }
        }
        return -104;
    }

    public abstract float getCurrentZoom();

    protected abstract LatLng getMapCurrentPoint();

    public MapSettings.MapType getMapType() {
        return mapType;
    }

    public MarkersDisplayType getMarkersDisplayingType() {
        return markersDisplayingType;
    }

    /**
     * Read once, when the address chain is built, for its outer error fallback.
     */
    protected abstract MapGeoPosition getPinPosition();

    /**
     * Adds the pin top margin and the approximate pin height, each rounded on its own. For
     * example, 24.6 and 40.6 give 25 + 41 = 66, where rounding the sum 65.2 would give 65. The
     * favorite-address screen has its own margin, and every other display type uses the pre-screen
     * one.
     */
    protected int getPinViewTopMarginPx() {
        Resources resources = getResources();
        int marginTopDimen;
        switch (displayType) {
            case FAVORITE_ADDRESS:
                marginTopDimen = R.dimen.favor_screen_position_pin_top_margin;
                break;
            default:
                marginTopDimen = R.dimen.pre_screen_position_pin_top_margin;
                break;
        }
        return Math.round(resources.getDimension(marginTopDimen))
                + Math.round(resources.getDimension(R.dimen.pin_approximate_height));
    }

    /**
     * Returns the selected-crew background, tinted with the accent color, as a bitmap. Returns
     * null when the drawable cannot be loaded.
     */
    protected Bitmap getSelectionBitmap() {
        Drawable background = BitmapUtils.getTintedDrawable(R.drawable.ic_selected_crew_background, R.color.accent);
        if (background != null) {
            return BitmapUtils.toBitmap(background);
        }
        return null;
    }

    /**
     * Midpoint of a two-finger touch in view pixels, or null for any other pointer count or a
     * missing event. Coordinates are truncated to int before averaging, so (100.9, 200) and (301,
     * 400) give (200, 300). MotionEvent throws IllegalArgumentException for a bad pointer index,
     * and that case also returns null.
     */
    protected Point getTouchEventMiddlePoint() {
        if (touchEvent == null || touchEvent.getPointerCount() != 2) {
            return null;
        }
        Point firstPoint = new Point();
        Point secondPoint = new Point();
        Point centralPoint = new Point();
        try {
            firstPoint.x = (int) touchEvent.getX(0);
            firstPoint.y = (int) touchEvent.getY(0);
            secondPoint.x = (int) touchEvent.getX(1);
            secondPoint.y = (int) touchEvent.getY(1);
            centralPoint.x = (firstPoint.x + secondPoint.x) / 2;
            centralPoint.y = (firstPoint.y + secondPoint.y) / 2;
        } catch (IllegalArgumentException ex) {
            return null;
        }
        return centralPoint;
    }

    public OrderModel getUpdatedOrderWorkCopy() {
        return updatedOrderWorkCopy;
    }

    protected abstract void showPositionList(MapGeoPosition center, List<MapGeoPosition> positions);

    protected abstract void showPositions(MapGeoPosition center, MapGeoPosition[] positions);

    public abstract void setMapPosition(MapGeoPosition position, boolean shouldAnimate);

    /**
     * Fits the preliminary track when it has points and the view is not locked. When no center can
     * be computed, showPositions receives a null center.
     */
    public void showPreliminaryRoute() {
        OrderPreliminaryInfo prelimInfo = OrderManager.getInstance().getPreliminaryInfo();
        if (prelimInfo == null) {
            return;
        }
        MapGeoPosition[] track = prelimInfo.getTrack();
        if (track != null && track.length > 0 && !locked) {
            currentLatLng = LatLngUtils.getCenter(track);
            LatLng center = currentLatLng;
            showPositions(center != null ? new MapGeoPosition(center.latitude, center.longitude) : null, track);
        }
    }

    // 1 if the point is above the upper bounds, -1 if below the lower bounds, 0 otherwise
    protected int getBoundsPosition(double x1, double x2, double y1, double y2, double x3, double y3) {
        // For example, take upper bounds x1 = 10, y1 = 10 and lower bounds x2 = 0, y2 = 0. (11, 5)
        // gives 1, since one coordinate above is enough; (-1, 5) gives 0, since below needs both;
        // (-1, -1) gives -1.
        if (x3 > x1 || y3 > y1) {
            return 1;
        } else if (x3 < x2 && y3 < y2) {
            return -1;
        }
        return 0;
    }

    /**
     * With a current order, reports whether the order route is enabled; before an order exists,
     * whether the draft route is.
     */
    protected boolean isOrderInProgress() {
        if (OrderManager.getInstance().getCurrentOrder() != null) {
            return OrderManager.getInstance().isOrderRouteEnabled();
        }
        return OrderManager.getInstance().isDraftRouteEnabled();
    }

    /**
     * Exposes geocodePosition without a checked throws clause: any throwable is rethrown unchanged
     * through sneakyThrow, not wrapped. The address it returns is the same object, adjusted in
     * place.
     */
    public AddressBeforeCreating geocodeSafely(AddressRequest request, AddressBeforeCreating address) {
        try {
            geocodePosition(request, address);
            return address;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Called every 3 s on the main thread while the crews timer runs.
     */
    protected abstract void refreshCrewsMarkers();

    public boolean canGeocode() {
        return canGeocodeFromCurrentPosition || canGeocodeFromMapPosition;
    }

    public abstract void clearMarkers();

    public abstract void moveCameraTo(MapGeoPosition position, boolean shouldAnimate);

    /**
     * Stops the crews timer before the view leaves the window, so its ticks stop refreshing
     * markers.
     */
    @Override
    protected void onDetachedFromWindow() {
        disposeGeocodeSubscription();
        super.onDetachedFromWindow();
    }

    /**
     * On the first layout pass, the camera setup runs at once unless address restore is enabled,
     * and the stage becomes AFTER_FIRST_INITIATING either way. Later layouts therefore do nothing
     * here. With restore enabled, the initial jump to initialPosition is skipped entirely.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (initiationState.equals(InitiationStage.FIRST_INITIATING)) {
            if (!AppConfig.getInstance().isAddressRestoreEnabled()) {
                updateMapForState();
            }
            initiationState = InitiationStage.AFTER_FIRST_INITIATING;
        }
    }

    /**
     * Cancels running marker animators and empties the list, then disposes everything in
     * subscriptions. The marker builders call it before redrawing.
     */
    public void clearAnimations() {
        List<ValueAnimator> animatorList = animators;
        if (animatorList != null && !animatorList.isEmpty()) {
            for (ValueAnimator animator : animators) {
                if (animator != null && animator.isRunning()) {
                    animator.cancel();
                }
            }
            animators.clear();
        }
        if (subscriptions.size() > 0) {
            subscriptions.clear();
        }
    }

    /**
     * Kept in disposables, so releaseSubscriptions ends it. An error, including one from the
     * listener, is logged and ends the subscription.
     */
    protected void subscribeToMarkers() {
        Disposable markerDisposable = markerSubject
                .filter(descriptor -> isMarkerShownForType(descriptor))
                .subscribe(descriptor -> notifyMarkerSelected(descriptor),
                        e -> AppLogger.getInstance().logError(e));
        disposables.add(markerDisposable);
    }

    /**
     * Stops the 3 s crews timer and nulls its handle so startCrewsUpdateTimer can start a new one.
     * With no live timer it does nothing.
     */
    public void disposeGeocodeSubscription() {
        Disposable subscription = crewsUpdateSubscription;
        if (subscription != null && !subscription.isDisposed()) {
            crewsUpdateSubscription.dispose();
            crewsUpdateSubscription = null;
        }
    }

    /**
     * Builds a marker view from the descriptor's layout and icons. When selected, each icon is
     * scaled to 0.65 for positive ids and ids -100 and -103, to 0.5 for -101, and left as is for
     * other ids. The scale is set on the ImageView objects themselves. The view is inflated and
     * filled before it is returned.
     */
    protected CustomMarkerView createMarkerView(MapMarkerDescriptor descriptor, boolean selected) {
        CustomMarkerView view = new CustomMarkerView(getContext());
        view.setRootViewLayoutResource(descriptor.getLayoutId());
        if (selected) {
            List<ImageView> icons = descriptor.getIcons();
            if (icons != null && !icons.isEmpty()) {
                for (ImageView icon : icons) {
                    if (icon == null) {
                        continue;
                    }
                    if (descriptor.getMarkerId().intValue() > 0 || descriptor.getMarkerId().intValue() == -100
                            || descriptor.getMarkerId().intValue() == -103) {
                        icon.setScaleX(0.65F);
                        icon.setScaleY(0.65F);
                    } else if (descriptor.getMarkerId().intValue() == -101) {
                        icon.setScaleX(0.5F);
                        icon.setScaleY(0.5F);
                    }
                }
                view.setImageViewDrawable(icons);
            }
        } else {
            view.setImageViewDrawable(descriptor.getIcons());
        }
        view.inflateMarkerLayout();
        view.fillContainer();
        return view;
    }

    public abstract void hideMarkers();

    public abstract void refreshPinLayer();

    public void setAddressTypeToSelectByMoving(AddressSelectionType addressType) {
        addressTypeToSelect = addressType;
    }

    public void setBottomPadding(int paddingBottom) {
        bottomPadding = paddingBottom;
    }

    public void setCanGeocodeFromCurrentPosition(boolean canGeocode) {
        canGeocodeFromCurrentPosition = canGeocode;
    }

    public void setCanGeocodeFromMapPosition(boolean canGeocode) {
        canGeocodeFromMapPosition = canGeocode;
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setFavoriteAddressEditListener(SuggestedAddressesView.FavoriteAddressListener listener) {
        favoriteAddressEditListener = listener;
    }

    public void setListener(MapListener mapListener) {
        listener = mapListener;
    }

    public void setMapInitialPosition(MapGeoPosition position) {
        initialPosition = position;
    }

    public void setMapType(MapSettings.MapType mapType) {
        this.mapType = mapType;
    }

    public void setMapVisible(boolean mapVisible) {
        this.mapVisible = mapVisible;
    }

    /**
     * Remembers the replaced type for showOrderRoute's animation choice. Setting the same type
     * twice makes previous and current equal, so that move is not animated.
     */
    public void setMarkersDisplayingType(MarkersDisplayType type) {
        previousMarkersDisplayingType = markersDisplayingType;
        markersDisplayingType = type;
    }

    public void setNeedToAnimateAfterGeocoding(boolean needToAnimateAfterGeocoding) {
        this.needToAnimateAfterGeocoding = needToAnimateAfterGeocoding;
    }

    public void setNeedToUpdateCrews(boolean needToUpdateCrews) {
        this.needToUpdateCrews = needToUpdateCrews;
    }

    public void setSelectedListTab(CrewSortOrder ordering) {
        selectedListTab = ordering;
    }

    public void setShouldUseCoordinatesCorrection(boolean shouldUse) {
        shouldUseCoordinatesCorrection = shouldUse;
    }

    public void setShouldUseGeocoding(boolean shouldUse) {
        shouldUseGeocoding = shouldUse;
    }

    public void setUpdatedOrderWorkCopy(OrderModel updatedOrderWorkCopy) {
        this.updatedOrderWorkCopy = updatedOrderWorkCopy;
    }

    public void setUserInteracted(boolean userInteracted) {
        this.userInteracted = userInteracted;
    }

    public abstract void setZoom(float zoom);

    /**
     * Disposes the held route subscription if it is live, then clears the handle.
     */
    protected void cancelGeocodeSubscription() {
        Disposable subscription = routeSubscription;
        if (subscription != null && !subscription.isDisposed()) {
            routeSubscription.dispose();
            routeSubscription = null;
        }
    }

    /**
     * Subscribes onAddressSelected to the address chain unless a live subscription exists, so
     * repeated calls do not double up. It is a no-op before setupAddressObservable. An error is
     * logged and clears the searching flag. A later call subscribes again once the old
     * subscription reports disposed, for example after disposeAddressSubscription.
     */
    public void subscribeToAddressUpdates() {
        if (addressSubject != null) {
            Disposable subscription = addressSubscription;
            if (subscription == null || subscription.isDisposed()) {
                addressSubscription = addressSubject.subscribe(address -> onAddressSelected(address), error -> {
                    AppLogger.getInstance().logError(error);
                    AddressSearch.getInstance().setSearching(false);
                });
                disposables.add(addressSubscription);
            }
        }
    }

    /**
     * Cancels the pending animationEnabled reset from scheduleAnimationRestore and drops both
     * references. With no pending runnable, the handler reference is left in place.
     */
    protected void removeDelayCallback() {
        Handler handler = delayHandler;
        if (handler != null) {
            Runnable runnable = delayRunnable;
            if (runnable != null) {
                handler.removeCallbacks(runnable);
                delayHandler = null;
                delayRunnable = null;
            }
        }
    }

    public abstract MapGeoPosition createPosition(double lat, double lon);

    /**
     * Posts the animationEnabled reset to run 1500 ms later and keeps the handler and runnable so
     * removeDelayCallback can cancel it. A second call replaces both references, after which only
     * the newest post can be cancelled.
     */
    protected void scheduleAnimationRestore() {
        delayRunnable = () -> resetAnimationFlag();
        (delayHandler = new Handler()).postDelayed(delayRunnable, 1500L);
    }

    /**
     * Disposes the address subscription but keeps the reference; subscribeToAddressUpdates sees it
     * as disposed and replaces it.
     */
    public void disposeAddressSubscription() {
        Disposable subscription = addressSubscription;
        if (subscription != null && !subscription.isDisposed()) {
            addressSubscription.dispose();
        }
    }

    /**
     * Writes the coordinates into the crew object that the current order returns. Nothing happens
     * without an order or a crew.
     */
    protected void updateOrderCrewPosition(double newLatitude, double newLongitude) {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        if (currentOrder != null) {
            Crew orderCrew = currentOrder.getCrew();
            if (orderCrew != null) {
                orderCrew.setLatitude(newLatitude);
                orderCrew.setLongitude(newLongitude);
            }
        }
    }

    /**
     * Marker step of fillContainer, which builds the markers for the current display type. Types
     * without a case draw nothing. A null type resets the crew tab and shows crews around the last
     * known location.
     */
    protected void refreshMarkers() {
        MarkersDisplayType type = markersDisplayingType;
        if (type != null) {
            switch (type) {
                case MAIN_SCREEN_CREWS:
                    showMainScreenCrews();
                    break;
                case PRE_SCREEN_CREWS:
                    showPreScreenMarkers();
                    break;
                case RIPPLE_ANIMATION:
                    showRippleMarkers();
                    break;
                case DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS:
                    showAvailableCrewsMarkers();
                    break;
                case ORDERED_CREW_AND_DEPARTURE_ADDRESS:
                    showDepartureOrderMarkers();
                    break;
                case ORDERED_CREW_AND_ARRIVAL_ADDRESS:
                    showArrivalOrderMarkers();
                    break;
                case WORK_ADDRESS_WITH_ASSIGNED_TECH:
                    showWorkAddressMarkers();
                    break;
                case SPECIAL_TRANSPORT_HISTORY:
                    showSpecialTransportMarkers();
                    break;
                case ORDERS_HISTORY:
                case ORDERS_HISTORY_DETAIL:
                    showOrdersHistoryMarkers();
                    break;
                case CHAT:
                    showCurrentLocationMarker();
                    break;
                case ORDER_EDIT:
                    showOrderEditMarkers();
                    break;
                case DRIVER_LOCATION:
                    showDriverLocationMarkers();
                    break;
                default:
                    break;
            }
        } else {
            selectedListTab = null;
            showCrewsForLocation(LocationPreferences.getInstance().getLastLocation());
        }
    }

    protected abstract void centerOnPosition(MapGeoPosition position);

    /**
     * Generic rethrow: the unchecked cast to T is erased, so the original throwable is thrown as
     * is, while callers infer T as RuntimeException and need no throws clause. The method never
     * returns; its RuntimeException return type only lets callers write throw sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Callbacks to the screen that hosts the map. onAddressSearchStarted fires for every raw
     * position and onMapPositionChanged for each debounced one. onAddressSearchFinished and then
     * onAddressResolved follow an accepted address. onMarkerSelected receives filtered taps, and
     * onPreScreenCrewsShown comes from clearMarkersRemoved.
     */
    public interface MapListener {
        void onPreScreenCrewsShown();

        void onMapPositionChanged(MapGeoPosition position);

        void onAddressSearchStarted();

        void onAddressResolved();

        void onMapInteraction();

        void onMarkerSelected(MapMarkerDescriptor marker);

        void onAddressSearchFinished();

        void onMapIdle();
    }
}
