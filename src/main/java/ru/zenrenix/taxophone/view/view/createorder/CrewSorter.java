package ru.zenrenix.taxophone.view.view.createorder;

import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.domain.navigation.items.NavigationItem;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressItem;
import ru.zenrenix.taxophone.view.view.mapmodel.MapGeoPosition;
import ru.zenrenix.taxophone.view.view.mapmodel.MapMarkerDescriptor;
import ru.zenrenix.taxophone.view.view.mapmodel.RouteMarkerDescriptor;

/**
 * Turns crews, addresses, routes and navigation points into map marker descriptors, and orders
 * the descriptors for drawing.
 * <p>
 * Marker ids: a crew marker has the crew id (positive), an address pin -100 (departure), -101
 * (arrival) or -103 (stop and source point), a route -104, -106 or -107, a navigation point -105.
 */
public class CrewSorter {

    private static final int NAVIGATION_MARKER_ID = -105;

    /**
     * Markers without queued key points come first, the rest by the time of their first key
     * point, earliest first. The map views stagger the marker animations in this order.
     */
    private static final Comparator<MapMarkerDescriptor> COMPARATOR = (first, second) -> {
        KeyPoint firstPoint = first != null ? first.getCrewQueue().peek() : null;
        KeyPoint secondPoint = second != null ? second.getCrewQueue().peek() : null;
        if (firstPoint == null || secondPoint == null) {
            return Boolean.compare(firstPoint != null, secondPoint != null);
        }
        return firstPoint.getDate().compareTo(secondPoint.getDate());
    };

    public static Comparator<MapMarkerDescriptor> getComparator() {
        return COMPARATOR;
    }

    /**
     * The crew types of the current group.
     */
    public static List<CrewType> getCrewTypes() {
        return CrewTypeManager.getInstance().getCrewTypes(false);
    }

    /**
     * The icon of the selected crew type, which crew markers of an unknown type fall back to.
     */
    public static int getCurrentCrewTypeId() {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        int iconRes = crewType != null ? crewType.getIconResId() : 0;
        return iconRes != 0 ? iconRes : R.drawable.ic_crew_marker;
    }

    public static MapMarkerDescriptor createAddressMarker(AddressItem item) {
        return createAddressMarker(item, false);
    }

    /**
     * The start point of the crew's way to the departure, drawn as a stop pin.
     */
    public static MapMarkerDescriptor createSourcePointMarker(AddressItem item) {
        return createAddressMarker(item, false);
    }

    public static ArrayList<MapMarkerDescriptor> createCrewMarkers(List<Crew> crews) {
        return createAvailableCrewMarkers(crews, null);
    }

    /**
     * The selected crew, when given and in the list, gets a selected marker.
     */
    public static ArrayList<MapMarkerDescriptor> createAvailableCrewMarkers(List<Crew> crews, Crew selectedCrew) {
        ArrayList<MapMarkerDescriptor> markers = new ArrayList<>();
        if (crews == null) {
            return markers;
        }
        for (Crew crew : crews) {
            MapMarkerDescriptor marker = createCrewMarker(crew, crew != null && crew.equals(selectedCrew));
            if (marker != null) {
                markers.add(marker);
            }
        }
        return markers;
    }

    /**
     * The crew of the order, always drawn as selected.
     */
    public static MapMarkerDescriptor createOrderedCrewMarker(Crew crew) {
        return createCrewMarker(crew, true);
    }

    /**
     * The crew of a past order; its id is the order id.
     */
    public static MapMarkerDescriptor createHistoryCrewMarker(Crew crew) {
        return createCrewMarker(crew, false);
    }

    public static MapMarkerDescriptor createSpecialTransportCrewMarker(Crew crew) {
        return createCrewMarker(crew, false);
    }

    /**
     * A null route gives an empty one, which draws nothing.
     */
    public static MapMarkerDescriptor createTrackMarker(MapGeoPosition[] route, int id) {
        return new RouteMarkerDescriptor(route != null ? route : new MapGeoPosition[0], id);
    }

    public static List<MapMarkerDescriptor> createNavigationMarkers(List<NavigationItem> items) {
        List<MapMarkerDescriptor> markers = new ArrayList<>();
        if (items == null) {
            return markers;
        }
        for (NavigationItem item : items) {
            if (item == null) {
                continue;
            }
            MapMarkerDescriptor marker = new MapMarkerDescriptor();
            marker.setMarkerId(NAVIGATION_MARKER_ID);
            marker.setPosition(new LatLng(item.getLatitude(), item.getLongitude()));
            marker.setRoadEventId(item.getId());
            marker.setUpdateTimestamp(item.getUpdateTimestamp());
            marker.setStartTime(item.getStartTime());
            marker.setEndTime(item.getEndTime());
            marker.setLayoutId(R.layout.layout_address_marker_view);
            marker.setIcons(createIcons(R.drawable.ic_navigation_marker));
            marker.setVisible(true);
            markers.add(marker);
        }
        return markers;
    }

    /**
     * Address pins first, then the crews. The list is a new one, so callers may add to it.
     *
     * @param focusAddresses draws the address pins in the accent colour
     */
    public static List<MapMarkerDescriptor> createMarkers(List<Crew> crews, List<AddressItem> addressItems,
                                                          Crew selectedCrew, boolean focusAddresses) {
        List<MapMarkerDescriptor> markers = new ArrayList<>();
        if (addressItems != null) {
            for (AddressItem item : addressItems) {
                MapMarkerDescriptor marker = createAddressMarker(item, focusAddresses);
                if (marker != null) {
                    markers.add(marker);
                }
            }
        }
        markers.addAll(createAvailableCrewMarkers(crews, selectedCrew));
        return markers;
    }

    private static MapMarkerDescriptor createAddressMarker(AddressItem item, boolean focused) {
        if (item == null || item.address == null) {
            return null;
        }
        MapMarkerDescriptor marker = new MapMarkerDescriptor(item.address, item.index, focused);
        marker.setVisible(true);
        return marker;
    }

    /**
     * Null for a crew without coordinates. The crew type id is kept in the speed field, which
     * getCrewTypeIconId reads.
     */
    private static MapMarkerDescriptor createCrewMarker(Crew crew, boolean selected) {
        if (crew == null || !crew.hasCoordinates()) {
            return null;
        }
        MapMarkerDescriptor marker = new MapMarkerDescriptor();
        marker.setMarkerId(crew.getId());
        marker.setPosition(new LatLng(crew.getLatitude(), crew.getLongitude()));
        marker.setSpeed(crew.getCrewTypeId());
        marker.setState(crew.getStatus());
        marker.setCrewQueue(crew.getKeyPoints() != null ? new LinkedList<>(crew.getKeyPoints()) : null);
        marker.setLayoutId(R.layout.layout_address_marker_view);
        marker.setIcons(createIcons(marker.getCrewTypeIconId(getCurrentCrewTypeId())));
        marker.setSelected(selected);
        marker.setVisible(true);
        return marker;
    }

    private static List<ImageView> createIcons(int drawableRes) {
        ImageView iconView = new ImageView(TaxophoneApplication.instance());
        // a crew type without an icon of its own is drawn with the default marker
        iconView.setImageDrawable(BitmapUtils.getDrawable(drawableRes != 0 ? drawableRes : R.drawable.ic_crew_marker));
        List<ImageView> icons = new ArrayList<>();
        icons.add(iconView);
        return icons;
    }
}
