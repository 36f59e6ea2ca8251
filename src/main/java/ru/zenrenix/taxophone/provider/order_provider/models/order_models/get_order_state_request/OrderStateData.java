/*
 * Holds a read-only snapshot of an order's state: the status string, times, flags, route, cost,
 * payment, client and crew data, requirement values and an optional track. Two nested holders
 * group the cost figures and the pay system. Every member is a getter except setTrack, so the
 * track is the one part a caller can attach later. cost and stops start non-null, while
 * paymentInfo, payment, crew, crewInfo, stateHistory and track start null.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.address.AddressAfterCreating;
import ru.zenrenix.taxophone.core.time.model.DefaultValues;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.view.view.mapmodel.MapGeoPosition;

/**
 * The state of an order as the server reports it. Times are server times in the form
 * yyyyMMddHHmmss; the state is one of "new", "in_queue", "crew_assigned", ..., "finished",
 * "aborted".
 */
public class OrderStateData {

    /** The cost of the order: the base sum, the estimate and the final sum */
    public static class Cost {

        /**
         * base is a long, so it holds no fraction; estimate and finalCost are doubles and keep
         * theirs.
         */
        private long base;
        private double estimate;
        private double finalCost;
        private boolean fixed;
        private boolean discount;

        public long getBase() {
            return base;
        }

        public double getEstimate() {
            return estimate;
        }

        /**
         * Returns finalCost; the getter's name differs from the field's.
         */
        public double getFinal() {
            return finalCost;
        }

        public boolean isFixed() {
            return fixed;
        }

        public boolean hasDiscount() {
            return discount;
        }
    }

    /** How the order is paid */
    public static class PaymentInfo {

        /**
         * Null when nothing set it. It uses the same PaySystem enum as history items.
         */
        private OrdersHistoryItem.PaySystem paySystem;

        public OrdersHistoryItem.PaySystem getPaySystem() {
            return paySystem;
        }
    }

    private long orderId;
    private String requestId;
    private String state;
    private String createTime;
    private String sourceTime;
    private String finishTime;
    private boolean preOrder;
    private boolean urgent;
    private boolean accepted;
    private boolean notified;
    private long lastUpdate;
    /**
     * Starts as an empty Cost, so getCost does not return null unless the field is replaced. In
     * that empty Cost all numbers are 0 and both flags are false.
     */
    private Cost cost = new Cost();
    /**
     * paymentInfo and payment have no initial value and may be null.
     */
    private PaymentInfo paymentInfo;
    private DefaultValues payment;
    private String sourceAddress;
    private String destination;
    /**
     * Starts as an empty list, so callers can iterate it without a null check as long as nothing
     * replaced it.
     */
    private List<AddressAfterCreating> stops = new ArrayList<>();
    private int routeLength;
    private int zoneId;
    private int seats;
    private String comment;
    private String clientName;
    private String clientPhone;
    /**
     * crewId is a plain int kept apart from crew, so it can be read even when crew is null.
     */
    private int crewId;
    private Crew crew;
    private CrewInfo crewInfo;
    private String carMark;
    private String carColor;
    private String carNumber;
    /** Minutes before the arrival time by which a pre-order must be decided on */
    private int acceptDelay;
    /**
     * Unlike stops, stateHistory and track are not initialised and may be null.
     */
    private List<OrderStateItem> stateHistory;
    private ArrayList<MapGeoPosition> track;
    /** The service's message to the client when the order is cancelled */
    private String cancelMessage;
    /** The name of the cashless account the order is paid from, when the service gives one */
    private String cashlessType;

    public long getOrderId() {
        return orderId;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getState() {
        return state;
    }

    /**
     * Returns the same field as getState.
     */
    public String getStatus() {
        return state;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getSourceTime() {
        return sourceTime;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public boolean isPreOrder() {
        return preOrder;
    }

    public boolean isUrgent() {
        return urgent;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public boolean isNotified() {
        return notified;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public Cost getCost() {
        return cost;
    }

    public PaymentInfo getPaymentInfo() {
        return paymentInfo;
    }

    public DefaultValues getPayment() {
        return payment;
    }

    public String getSourceAddress() {
        return sourceAddress;
    }

    public String getDestination() {
        return destination;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it change this object.
     */
    public List<AddressAfterCreating> getStops() {
        return stops;
    }

    public int getRouteLength() {
        return routeLength;
    }

    public int getZoneId() {
        return zoneId;
    }

    public int getSeats() {
        return seats;
    }

    public String getComment() {
        return comment;
    }

    public String getClientName() {
        return clientName;
    }

    public String getClientPhone() {
        return clientPhone;
    }

    public int getCrewId() {
        return crewId;
    }

    public Crew getCrew() {
        return crew;
    }

    public CrewInfo getCrewInfo() {
        return crewInfo;
    }

    public String getCarMark() {
        return carMark;
    }

    public String getCarColor() {
        return carColor;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public int getAcceptDelay() {
        return acceptDelay;
    }

    public List<OrderStateItem> getStateHistory() {
        return stateHistory;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public String getCashlessType() {
        return cashlessType;
    }

    public ArrayList<MapGeoPosition> getTrack() {
        return track;
    }

    /**
     * Stores the given list itself, so later changes to that list show through getTrack; passing
     * null makes getTrack return null.
     */
    public void setTrack(ArrayList<MapGeoPosition> track) {
        this.track = track;
    }
}
