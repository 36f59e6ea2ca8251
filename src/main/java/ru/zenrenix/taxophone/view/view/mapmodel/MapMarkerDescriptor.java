/*
 * Describes one marker for the map views: its id, position, icon views, layout, visibility and
 * selection. It also carries crew data (key-point queue, speed, state, start and end times) and a
 * road-event id. The constructors build the current-location marker and route-address pins with
 * fixed ids. Equality and hashing go by markerId alone, so descriptors with the same id stand for
 * the same marker. getCrewTypeIconId finds an icon through the shared CrewTypeManager by matching
 * the speed field against crew type ids.
 */
package ru.zenrenix.taxophone.view.view.mapmodel;

import android.location.Location;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.address.AddressBase;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypeGroup;
import ru.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.mapscreens.createorder.MarkerViewFactory;

public class MapMarkerDescriptor {
    /**
     * Boxed so it can stay null; a descriptor without an id equals only itself.
     */
    private Integer markerId;
    private LatLng position;
    private int speed;
    private Queue<KeyPoint> crewQueue;
    private KeyPoint crew;
    private Date startTime;
    private Date endTime;
    private List<ImageView> icons;
    @SerializedName("state")
    private String state;
    private boolean selected;
    private int layoutId;
    private boolean visible;
    /**
     * Stays -1 until setUpdateTimestamp is called.
     */
    private long updateTimestamp = -1L;
    /**
     * The road event the marker stands for; -1 for any other marker.
     */
    private long roadEventId = -1L;

    public MapMarkerDescriptor() {
    }

    public MapMarkerDescriptor(Location location) {
        // A null location returns here, leaving markerId, position and icons null.
        if (location == null)
            return;

        layoutId = R.layout.layout_address_marker_view;
        position = new LatLng(location.getLatitude(), location.getLongitude());
        // Fixed id -102 marks the current-location marker, so a newer descriptor built from a
        // later location equals the earlier one.
        markerId = -102;

        ImageView imageView = new ImageView(TaxophoneApplication.instance());
        imageView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_current_location));

        icons = new ArrayList<>();
        icons.add(imageView);
    }

    public MapMarkerDescriptor(AddressBase startAddress, int addressCounter, boolean focused) {
        layoutId = R.layout.layout_address_marker_view;

        // идентификатор маркера зависит от порядкового номера адреса
        switch (addressCounter) {
            // Counter 1 gives -101 and counter 2 gives -103; 3 and 4 keep their own numbers. Any
            // other value, 0 included, gets -100, the same id as the departure pin of the
            // two-argument constructor, so those descriptors compare equal. Counter 1 likewise
            // shares -101 with the non-departure simple pin.
            case 1:
                markerId = -101;
                break;

            case 2:
                markerId = -103;
                break;

            case 3:
                markerId = 3;
                break;

            case 4:
                markerId = 4;
                break;

            default:
                markerId = -100;
                break;
        }

        layoutId = R.layout.layout_pin_marker_view;
        // The icon depends on both counter and focus, but the id depends only on the counter, so a
        // pin rebuilt with another focus keeps its identity.
        ImageView iconView = MarkerViewFactory.createPinIcon(addressCounter, focused);
        icons = new ArrayList<>();
        icons.add(iconView);
        // startAddress must be non-null; this constructor has no null check.
        position = new LatLng(startAddress.getLat(), startAddress.getLon());
    }

    public MapMarkerDescriptor(AddressBase startAddress, boolean departure) {
        layoutId = R.layout.layout_address_marker_view;
        markerId = departure ? -100 : -101;
        layoutId = R.layout.layout_pin_marker_view;
        ImageView iconView = MarkerViewFactory.createSimplePinIcon(departure);
        icons = new ArrayList<>();
        icons.add(iconView);
        position = new LatLng(startAddress.getLat(), startAddress.getLon());
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public int getSpeed() {
        return speed;
    }

    public Queue<KeyPoint> getCrewQueue() {
        // Never returns null. When no queue is set, each call returns a fresh empty LinkedList, so
        // anything added to it is not kept.
        return crewQueue == null ? new LinkedList<>() : crewQueue;
    }

    public KeyPoint getCrew() {
        return crew;
    }

    public Integer getMarkerId() {
        return markerId;
    }

    public List<ImageView> getIcons() {
        return icons;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        if (other == this) {
            return true;
        }

        if (other instanceof MapMarkerDescriptor) {
            // Both ids must be non-null and equal. The instanceof test lets subclass instances
            // with a matching id compare equal here.
            return this.getMarkerId() != null
                    && ((MapMarkerDescriptor) other).getMarkerId() != null
                    && this.getMarkerId().equals(((MapMarkerDescriptor) other).getMarkerId());
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same id as equals; a null id hashes to 0.
        return markerId == null ? 0 : markerId.hashCode();
    }

    public int getCrewTypeIconId(int defaultRes) {
        // Reads the group from the shared CrewTypeManager on every call. With no group, a null or
        // empty type list, or no id matching speed, defaultRes is returned.
        CrewTypeGroup group = CrewTypeManager.getInstance().getCrewTypeGroup();

        if (group == null) {
            return defaultRes;
        }

        List<CrewType> crewTypes = group.getCrewTypes();
        if (crewTypes != null && !crewTypes.isEmpty()) {
            for (CrewType crewType : crewTypes) {
                // Here speed holds a crew type id: speed 3 matches the crew type whose id is 3,
                // and the first match wins.
                if (crewType.getId().intValue() == getSpeed()) {
                    return crewType.getIconResId();
                }
            }
        }

        return defaultRes;
    }

    public Date getEndTime() {
        return endTime;
    }

    public long getUpdateTimestamp() {
        return updateTimestamp;
    }

    public Date getStartTime() {
        return startTime;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public LatLng getPosition() {
        return position;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Route descriptors have no position, so they have no coordinates; nor has a position at
     * exactly 0,0.
     */
    public boolean hasCoordinates() {
        return position != null && (position.latitude != 0 || position.longitude != 0);
    }

    public boolean isFree() {
        // A null state counts as free, so isFree is false only for a non-null state other than
        // "free".
        return state == null || state.equals("free");
    }

    public boolean isTappable() {
        // True for plain descriptors; RouteMarkerDescriptor overrides it to false.
        return true;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setCrewQueue(Queue<KeyPoint> crewQueue) {
        this.crewQueue = crewQueue;
    }

    public void setCrew(KeyPoint crew) {
        this.crew = crew;
    }

    public void setMarkerId(int markerId) {
        this.markerId = markerId;
    }

    public long getRoadEventId() {
        return roadEventId;
    }

    public void setRoadEventId(long roadEventId) {
        this.roadEventId = roadEventId;
    }

    @Override
    public String toString() {
        return "MapMarkerDescriptor{" +
                "class=" + getClass().getSimpleName() +
                "id=" + markerId +
                '}';
    }

    public void setIcons(List<ImageView> icons) {
        this.icons = icons;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setUpdateTimestamp(long updateTimestamp) {
        this.updateTimestamp = updateTimestamp;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
