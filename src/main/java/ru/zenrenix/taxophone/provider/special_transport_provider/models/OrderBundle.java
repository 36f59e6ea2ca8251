package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.address.AddressAfterCreating;
import ru.zenrenix.taxophone.core.time.model.DefaultValues;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * A bundle of special transport: work of one type (crewId) for durationHours from the start
 * date, at the given addresses, with its requirements. The start date is an ISO 8601 string in the
 * bundle's time zone. Two bundles are the same when their ids are equal.
 */
public class OrderBundle {

    public enum State {
        NEW,
        ACTIVE,
        CLOSED
    }

    private long id;
    private State state;
    private int crewId;
    private String startDate;
    private int durationHours;
    private DefaultValues timeZone;
    private List<AddressAfterCreating> addresses = new ArrayList<>();
    private List<Requirement> requirements = new ArrayList<>();
    private Date time;

    public OrderBundle() {
    }

    public OrderBundle(OrderBundle bundle) {
        this.id = bundle.id;
        this.state = bundle.state;
        this.crewId = bundle.crewId;
        this.startDate = bundle.startDate;
        this.durationHours = bundle.durationHours;
        this.timeZone = bundle.timeZone;
        this.addresses = bundle.addresses;
        this.requirements = bundle.requirements;
        this.time = bundle.time;
    }

    public long getId() {
        return id;
    }

    public State getState() {
        return state;
    }

    /** From the client's request (NEW, before any order) until the bundle is closed. */
    public boolean isActive() {
        return state != State.CLOSED;
    }

    public int getCrewId() {
        return crewId;
    }

    public String getStartDate() {
        return startDate;
    }

    public int getDurationHours() {
        return durationHours;
    }

    public DefaultValues getTimeZone() {
        return timeZone;
    }

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OrderBundle)) return false;
        return id == ((OrderBundle) o).id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
}
