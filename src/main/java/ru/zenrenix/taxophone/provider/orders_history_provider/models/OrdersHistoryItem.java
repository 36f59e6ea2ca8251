/*
 * Holds one order from the client's history as fields with getters. A static lookup pairs a
 * requirement with its stored value state. The lists start empty and are handed out as the same
 * objects, not copies. The details field stays null until it is set from outside this class, and
 * isDetailsLoaded reports only that. setOrderTrack is the only setter.
 */
package ru.zenrenix.taxophone.provider.orders_history_provider.models;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.address.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderFeedback;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderStateItem;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.view.view.mapmodel.MapGeoPosition;

/**
 * An order of the client's history: its route, times, crew, requirements, the sum paid and the
 * client's feedback. The details are loaded apart from the list; until then
 * getHistoryItemDetails() is null. Times are ISO 8601 strings.
 */
public class OrdersHistoryItem {

    /** The system the order was paid by, when not in cash */
    public enum PaySystem {
        CARD,
        GOOGLE_PAY,
        APPLE_PAY
    }

    private long orderId;
    private String createTime;
    private String movingSourceAddressTime;
    private String clientInsideTime;
    private String finishTimeIso;
    private AddressAfterCreating departureAddress;
    private AddressAfterCreating arrivalAddress;
    /**
     * stopsAddress, orderTrack, requirements and requirementsList start empty, so they are not
     * null unless replaced; the addresses, crew, crew group, tips requirement, feedback and
     * details start null.
     */
    private List<AddressAfterCreating> stopsAddress = new ArrayList<>();
    private ArrayList<MapGeoPosition> orderTrack = new ArrayList<>();
    /**
     * Defaults to 0.0 when nothing set it.
     */
    private double totalSum;
    private Crew assignedCrew;
    private CrewType crewGroup;
    /**
     * Holds value states keyed by requirement id. Pair them with Requirement objects through
     * getTheSameRequirementForState or OrderStateItem.findRequirement.
     */
    private List<OrderStateItem> requirements = new ArrayList<>();
    /** Titles of the requirements of the order */
    private List<String> requirementsList = new ArrayList<>();
    /**
     * A single Requirement kept apart from the requirements list.
     */
    private Requirement tipsRequirement;
    private OrderFeedback feedback;
    private OrderHistoryDetails historyItemDetails;
    private String comment;
    /** Null for an order paid in cash */
    private PaySystem paySystem;

    /** The state of the requirement among the given states; null when there is none */
    public static OrderStateItem getTheSameRequirementForState(List<OrderStateItem> states, Requirement requirement) {
        // Walks the states in order, skips null entries and returns the first whose requirement id
        // equals the requirement's, so among duplicates the earlier one wins. For example, with
        // ids [3, 5, 5] and a requirement of id 5, the second state is returned. A null list gives
        // null. A null requirement also gives null, because matchesRequirement returns false for
        // it.
        if (states != null) {
            for (OrderStateItem state : states) {
                if (state != null && state.matchesRequirement(requirement)) {
                    return state;
                }
            }
        }
        return null;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getMovingSourceAddressTime() {
        return movingSourceAddressTime;
    }

    public String getClientInsideTime() {
        return clientInsideTime;
    }

    public String getFinishTimeIso() {
        return finishTimeIso;
    }

    public AddressAfterCreating getDepartureAddress() {
        return departureAddress;
    }

    public AddressAfterCreating getArrivalAddress() {
        return arrivalAddress;
    }

    public List<AddressAfterCreating> getStopsAddress() {
        return stopsAddress;
    }

    /**
     * Returns the stored list itself, so callers that change it change this item.
     */
    public ArrayList<MapGeoPosition> getOrderTrack() {
        return orderTrack;
    }

    /**
     * Replaces the list reference; passing null makes getOrderTrack return null.
     */
    public void setOrderTrack(ArrayList<MapGeoPosition> orderTrack) {
        this.orderTrack = orderTrack;
    }

    public double getTotalSum() {
        return totalSum;
    }

    public Crew getAssignedCrew() {
        return assignedCrew;
    }

    public CrewType getCrewGroup() {
        return crewGroup;
    }

    public List<OrderStateItem> getRequirements() {
        return requirements;
    }

    public List<String> getRequirementsList() {
        return requirementsList;
    }

    public Requirement getTipsRequirement() {
        return tipsRequirement;
    }

    public OrderFeedback getFeedback() {
        return feedback;
    }

    public OrderHistoryDetails getHistoryItemDetails() {
        return historyItemDetails;
    }

    /**
     * True as soon as historyItemDetails is non-null; it says nothing about what the details
     * contain.
     */
    public boolean isDetailsLoaded() {
        return historyItemDetails != null;
    }

    public String getComment() {
        return comment;
    }

    public PaySystem getPaySystem() {
        return paySystem;
    }
}
