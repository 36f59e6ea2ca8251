package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * A work type of special transport (a kind of vehicle and work) with its requirements and the
 * duration of the work in hours: the one chosen (0 for none), which a time window is counted with,
 * and the default one.
 */
public class SpecialTransportCrew {

    private int id;
    private String name;
    private boolean busy;
    private int duration;
    private int defaultDuration;
    private boolean durationEditable;
    private List<Requirement> requirements = new ArrayList<>();

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isBusy() {
        return busy;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDefaultDuration() {
        return defaultDuration;
    }

    public int getDurationHours() {
        return duration;
    }

    public boolean isDurationEditable() {
        return durationEditable;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }
}
