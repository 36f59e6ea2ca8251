package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.address.AddressAfterCreating;
import ru.zenrenix.taxophone.address.AddressBase;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.core.time.model.DefaultValues;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderStateItem;
import ru.zenrenix.taxophone.utils.OrderDateUtils;
import ru.zenrenix.taxophone.view.view.mapmodel.MapGeoPosition;

/**
 * The order being composed, or the working copy of a created order being edited: its route, time,
 * crew type, requirements, comment and phone.
 * <p>
 * The route is one list of points: the departure first, the arrival last when there is one, the
 * stops between them. Every index below is an index into that list. The points of a draft are
 * AddressBeforeCreating; the working copy of a created order may hold the created order's
 * AddressAfterCreating points, which getStops() hands out as they are and the other getters turn
 * into AddressBeforeCreating. The edited point is given by its index, -1 for none.
 * <p>
 * The date is the time of a pre-order, server time in the form yyyyMMddHHmmss; a draft without a
 * date is an order for now.
 */
public class OrderModel implements OrderItem {

    /** Kinds of update of a created order reported by the server */
    public static final int ORDER_STATE_CHANGED = 1;
    public static final int CREW_CHANGED = 2;

    /** An update of a created order: its kind and the message that comes with it */
    public static class Update {

        public final int type;
        public final String param;

        public Update(int type, String param) {
            this.type = type;
            this.param = param;
        }
    }

    /** The parts of the order whose changes are tracked */
    public enum OrderField {
        ALL,
        ADDRESSES
    }

    private static final String DATE_FORMAT = "yyyyMMddHHmmss";

    private List<AddressBase> stops = new ArrayList<>();
    private int editedAddressIndex = -1;
    private String date;
    private boolean urgent;
    private DefaultValues defaultValues;
    private String flightNumber;
    private Integer crewTypeId;
    private CrewType crewType;
    private Crew crew;
    private MapGeoPosition[] route;
    private List<OrderStateItem> requirementStates = new ArrayList<>();
    private String comment;
    private String phone;
    private String creationRequest;
    private boolean online;
    private boolean locked;
    private boolean readOnly;
    private boolean created;
    private boolean timeChanged;
    private boolean crewSelectable;
    private AddressBeforeCreating selectedStop;
    /** State of the created order this model edits; "new" for a draft */
    private String status = "new";
    /** Id of the created order this model edits; 0 for a draft */
    private long orderId;

    public OrderModel() {
    }

    /** A bare working copy of the created order with this id */
    public OrderModel(long orderId) {
        this.orderId = orderId;
    }

    public OrderModel(OrderModel order) {
        this.orderId = order.orderId;
        this.stops = new ArrayList<>(order.stops);
        this.editedAddressIndex = order.editedAddressIndex;
        this.date = order.date;
        this.urgent = order.urgent;
        this.defaultValues = order.defaultValues;
        this.flightNumber = order.flightNumber;
        this.crewTypeId = order.crewTypeId;
        this.crewType = order.crewType;
        this.crew = order.crew;
        this.route = order.route;
        this.requirementStates = new ArrayList<>(order.requirementStates);
        this.comment = order.comment;
        this.phone = order.phone;
        this.creationRequest = order.creationRequest;
        this.online = order.online;
        this.locked = order.locked;
        this.readOnly = order.readOnly;
        this.created = order.created;
        this.timeChanged = order.timeChanged;
        this.crewSelectable = order.crewSelectable;
        this.selectedStop = order.selectedStop;
        this.status = order.status;
    }

    /** A draft has no id of its own (0); a working copy has that of its created order */
    @Override
    public long getId() {
        return orderId;
    }

    @Override
    public OrderItem.Type getType() {
        return OrderItem.Type.UNCREATED;
    }

    // ================= Route =================

    private static AddressBeforeCreating toBeforeCreating(AddressBase address) {
        if (address instanceof AddressAfterCreating) {
            return new AddressBeforeCreating((AddressAfterCreating) address);
        }
        return (AddressBeforeCreating) address;
    }

    /** The point as it is stored: as a created order's point when the route holds such points */
    private AddressBase toStoredPoint(AddressBeforeCreating address) {
        if (address != null) {
            for (AddressBase point : stops) {
                if (point instanceof AddressAfterCreating) {
                    return new AddressAfterCreating(address);
                }
            }
        }
        return address;
    }

    /** The route points as they are stored */
    @SuppressWarnings("rawtypes")
    public List getStops() {
        return stops;
    }

    public void setStops(List<? extends AddressBase> stops) {
        this.stops = new ArrayList<>(stops);
    }

    /**
     * The route points. The list of a draft is the model's own list; points of a created order
     * come in a new list.
     */
    @SuppressWarnings("unchecked")
    public List<AddressBeforeCreating> getAddresses() {
        for (AddressBase address : stops) {
            if (address instanceof AddressAfterCreating) {
                List<AddressBeforeCreating> addresses = new ArrayList<>();
                for (AddressBase point : stops) {
                    addresses.add(toBeforeCreating(point));
                }
                return addresses;
            }
        }
        return (List<AddressBeforeCreating>) (List<?>) stops;
    }

    public void setAddresses(List<AddressBeforeCreating> addresses) {
        setStops(addresses);
    }

    /** The route points that are set and not empty */
    public List<AddressBeforeCreating> getFilledAddresses() {
        List<AddressBeforeCreating> addresses = new ArrayList<>();
        for (AddressBeforeCreating address : getAddresses()) {
            if (address != null && !address.isEmptyAddress()) {
                addresses.add(address);
            }
        }
        return addresses;
    }

    public int getAddressCount() {
        return stops.size();
    }

    public int getAddressesCount() {
        return stops.size();
    }

    public int getPointsCount() {
        return stops.size();
    }

    /** The point at the index; null outside the route */
    public AddressBeforeCreating getAddress(int index) {
        if (index < 0 || index >= stops.size()) {
            return null;
        }
        return toBeforeCreating(stops.get(index));
    }

    /**
     * The departure address.
     */
    public AddressBeforeCreating getAddress() {
        return getDepartureAddress();
    }

    public AddressBeforeCreating getAddressAt(int index) {
        return getAddress(index);
    }

    public AddressBeforeCreating getStop(int index) {
        return getAddress(index);
    }

    public AddressBeforeCreating getStopAddress(int index) {
        return getAddress(index);
    }

    /**
     * Puts the point at the index; an index just past the end adds it, others are ignored. Among a
     * created order's points it is put as one of them (AddressAfterCreating), as the views that
     * read getStops() of the working copy take them.
     */
    public void setAddress(AddressBeforeCreating address, int index) {
        AddressBase point = toStoredPoint(address);
        if (index >= 0 && index < stops.size()) {
            stops.set(index, point);
        } else if (index == stops.size()) {
            stops.add(point);
        }
    }

    public void setAddressAt(AddressBeforeCreating address, int index) {
        setAddress(address, index);
    }

    public void setStop(AddressBeforeCreating address, int index) {
        setAddress(address, index);
    }

    public void addAddress(AddressBeforeCreating address) {
        stops.add(address);
    }

    /** Adds a point after the last one, after an empty departure when the route has none */
    public void addDestination(AddressBeforeCreating address) {
        if (stops.isEmpty()) {
            stops.add(new AddressBeforeCreating());
        }
        stops.add(address);
    }

    public void removeAddress(int index) {
        if (index >= 0 && index < stops.size()) {
            stops.remove(index);
        }
    }

    public void removeStop(int index) {
        removeAddress(index);
    }

    /** The number of points after the departure */
    public int getStopCount() {
        return Math.max(0, stops.size() - 1);
    }

    public void setSelectedStop(AddressBeforeCreating selectedStop) {
        this.selectedStop = selectedStop;
    }

    /** The points between the departure and the arrival */
    public List<AddressBeforeCreating> getIntermediateAddresses() {
        List<AddressBeforeCreating> addresses = new ArrayList<>();
        for (int i = 1; i < stops.size() - 1; i++) {
            addresses.add(toBeforeCreating(stops.get(i)));
        }
        return addresses;
    }

    public List<AddressBeforeCreating> getStopAddresses() {
        return getIntermediateAddresses();
    }

    /** The first point after the departure */
    public AddressBeforeCreating getFirstArrival() {
        return getAddress(1);
    }

    public AddressBeforeCreating getDeparture() {
        return getAddress(0);
    }

    public AddressBeforeCreating getDepartureAddress() {
        return getAddress(0);
    }

    public void setDeparture(AddressBeforeCreating address) {
        AddressBase point = toStoredPoint(address);
        if (stops.isEmpty()) {
            stops.add(point);
        } else {
            stops.set(0, point);
        }
    }

    public void setDepartureAddress(AddressBeforeCreating address) {
        setDeparture(address);
    }

    public void updateDepartureAddress(AddressBeforeCreating address) {
        setDeparture(address);
    }

    /** Puts the given address, null included, in the place of the departure */
    public void clearDeparture(AddressBeforeCreating address) {
        setDeparture(address);
    }

    /** The last point of a route of two or more points; null otherwise */
    public AddressBeforeCreating getArrival() {
        return stops.size() > 1 ? getAddress(stops.size() - 1) : null;
    }

    public AddressBeforeCreating getArrivalAddress() {
        return getArrival();
    }

    public AddressBeforeCreating getDestination() {
        return getArrival();
    }

    /**
     * Sets the arrival, after an empty departure when the route has none. Null removes the
     * arrival.
     */
    public void setArrival(AddressBeforeCreating address) {
        if (address == null) {
            if (stops.size() > 1) {
                stops.remove(stops.size() - 1);
            }
            return;
        }
        if (stops.isEmpty()) {
            stops.add(new AddressBeforeCreating());
        }
        if (stops.size() > 1) {
            stops.set(stops.size() - 1, address);
        } else {
            stops.add(address);
        }
    }

    public void setDestination(AddressBeforeCreating address) {
        setArrival(address);
    }

    public MapGeoPosition[] getRoute() {
        return route;
    }

    public void setRoute(MapGeoPosition[] route) {
        this.route = route;
    }

    public void clearRoute() {
        route = null;
    }

    // ================= Edited point =================

    public void setEditedAddressIndex(int index) {
        this.editedAddressIndex = index;
    }

    public void setSelectedIndex(int index) {
        this.editedAddressIndex = index;
    }

    public int getCurrentStopIndex() {
        return editedAddressIndex;
    }

    public int getStopIndex() {
        return editedAddressIndex;
    }

    public int getActiveStopIndex() {
        return editedAddressIndex;
    }

    public int getEditedArrivalIndex() {
        return editedAddressIndex;
    }

    public int getCurrentPointIndex() {
        return editedAddressIndex;
    }

    // ================= Time =================

    public String getDate() {
        return date;
    }

    public String getPriorDate() {
        return date;
    }

    public Date getPreOrderDate() {
        return date != null ? OrderDateUtils.parseDate(date) : null;
    }

    public Date getDepartureTime() {
        return getPreOrderDate();
    }

    public void setDepartureTime(Date time) {
        this.date = time != null ? new SimpleDateFormat(DATE_FORMAT, Locale.US).format(time) : null;
    }

    public void setTime(Date time) {
        setDepartureTime(time);
    }

    /** Marks that the time was changed since it was last sent */
    public void setTimeChanged(boolean timeChanged) {
        this.timeChanged = timeChanged;
    }

    public boolean isNow() {
        return date == null;
    }

    public boolean isPreOrder() {
        return date != null;
    }

    /** For now: marked so, or without a time yet */
    public boolean isUrgent() {
        return urgent || isNow();
    }

    public void setUrgent(boolean urgent) {
        this.urgent = urgent;
    }

    /** The time values (time zone) of the server for the order; a draft has none from the server yet and is in the device's */
    public DefaultValues getDefaultValues() {
        return defaultValues != null ? defaultValues : DefaultValues.DEFAULT;
    }

    public DefaultValues getTimeZone() {
        return getDefaultValues();
    }

    public DefaultValues getTimezone() {
        return getDefaultValues();
    }

    public DefaultValues getTimeZoneOffset() {
        return getDefaultValues();
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    // ================= Crew =================

    public Integer getCrewTypeId() {
        return crewTypeId;
    }

    public CrewType getCrewType() {
        return crewType;
    }

    /** Sets the crew type and its id together */
    public void setCrewType(CrewType crewType) {
        this.crewType = crewType;
        this.crewTypeId = crewType != null ? crewType.getId() : null;
    }

    public Crew getCrew() {
        return crew;
    }

    public Crew getCrewData() {
        return crew;
    }

    public Crew getSelectedCrew() {
        return crew;
    }

    public void setSelectedCrew(Crew crew) {
        this.crew = crew;
    }

    /** Whether the client chooses the crew among the offered ones */
    public boolean hasCrewSelection() {
        return crewSelectable;
    }

    public void setCrewSelectable(boolean crewSelectable) {
        this.crewSelectable = crewSelectable;
    }

    // ================= Requirements =================

    public List<OrderStateItem> getRequirementStates() {
        return requirementStates;
    }

    public List<OrderStateItem> getRequirements() {
        return requirementStates;
    }

    public List<OrderStateItem> getSelectedRequirements() {
        return requirementStates;
    }

    public void addRequirementState(OrderStateItem state) {
        requirementStates.add(state);
    }

    /** Puts the state in the place of the one of the same requirement, or adds it */
    public void putRequirementState(OrderStateItem state) {
        for (int i = 0; i < requirementStates.size(); i++) {
            OrderStateItem item = requirementStates.get(i);
            if (item != null && item.getRequirementId() == state.getRequirementId()) {
                requirementStates.set(i, state);
                return;
            }
        }
        requirementStates.add(state);
    }

    public void removeRequirementState(OrderStateItem state) {
        for (int i = requirementStates.size() - 1; i >= 0; i--) {
            OrderStateItem item = requirementStates.get(i);
            if (item != null && item.getRequirementId() == state.getRequirementId()) {
                requirementStates.remove(i);
            }
        }
    }

    // ================= Comment, phone, state =================

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /** The phone the driver calls */
    public String getPhoneToDial() {
        return phone;
    }

    public String getCreationRequest() {
        return creationRequest;
    }

    public void setCreationRequest(String creationRequest) {
        this.creationRequest = creationRequest;
    }

    /** Whether this is the working copy of an order already created */
    public boolean isCreated() {
        return created;
    }

    public void setCreated(boolean created) {
        this.created = created;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isReadOnly() {
        return readOnly;
    }
}
