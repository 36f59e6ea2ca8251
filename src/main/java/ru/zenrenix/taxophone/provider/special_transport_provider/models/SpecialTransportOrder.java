/*
 * Holds one order of a bundle and maps order state strings to the texts the user sees. Closing is
 * judged only from the state string, while status is a separate field returned as is.
 * getStatusText resolves its text through the application instance, so it needs the application to
 * be running.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.view.view.mapmodel.MapGeoPosition;

/**
 * An order of a special transport bundle: the crew doing the work, its start and duration, its
 * state (the states of an order: "new", "in_queue", ..., "finished", "aborted") and track, and the
 * taxi orders it is served by.
 */
public class SpecialTransportOrder {

    private long id;
    /**
     * A null state makes isCanceled, isCompleted and isClosed all false, because the comparisons
     * call equals on the literal.
     */
    private String state;
    private String status;
    private Crew crew;
    private String startDate;
    private int durationMinutes;
    private boolean durationInMinutes;
    private MapGeoPosition[] track;
    private transient List<Order> orders;

    /** The text shown for an order state; null stands for a bundle still waiting for its order */
    public static String getStatusText(String state) {
        // Left unassigned until the branch below picks a resource; every path either sets it or
        // returns early.
        int textRes;
        // Checked first because a switch on a null String throws NullPointerException.
        if (state == null) {
            textRes = R.string.orders_list_new_bundle;
        } else {
            switch (state) {
                // Cases with no break share a text: "new" and "in_queue" both give the queue text.
                case "new":
                case "in_queue":
                    textRes = R.string.on_order_status_queue;
                    break;
                case "crew_assigned":
                case "moving_to_source_address":
                    textRes = R.string.on_order_status_moving_to_source_address;
                    break;
                case "crew_at_place":
                    textRes = R.string.available_crews_status_crew_arrived_to_departure_address;
                    break;
                case "client_inside":
                    textRes = R.string.available_crews_status_on_the_way;
                    break;
                case "driver_refused":
                    textRes = R.string.order_state_driver_refused_desc;
                    break;
                case "pay_type_defined":
                    textRes = R.string.order_state_pay_type_defined_desc;
                    break;
                case "aborted":
                    textRes = R.string.available_crews_status_unavailable_status;
                    break;
                case "finished":
                    textRes = R.string.order_list_state_complete;
                    break;
                default:
                    // Any other state returns an empty string directly, without looking up a
                    // resource.
                    return "";
            }
        }
        return TaxophoneApplication.instance().getString(textRes);
    }

    public long getId() {
        return id;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getStatus() {
        return status;
    }

    public boolean isCanceled() {
        return "aborted".equals(state);
    }

    public boolean isCompleted() {
        return "finished".equals(state);
    }

    /**
     * True for "aborted" or "finished" only; "driver_refused" and the other states count as open.
     */
    public boolean isClosed() {
        return isCanceled() || isCompleted();
    }

    public Crew getCrew() {
        return crew;
    }

    public String getStartDate() {
        return startDate;
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public boolean isDurationInMinutes() {
        return durationInMinutes;
    }

    public MapGeoPosition[] getTrack() {
        return track;
    }

    public void setOrders(List<Order> orders) {
        this.orders = orders;
    }
}
