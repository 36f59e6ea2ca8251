package ru.zenrenix.taxophone.core.navigation.road_events;

/**
 * An event on the road shown on the map. updateTimestamp is the time of its last change, in
 * milliseconds.
 */
public class RoadEvent {

    private long id;
    private long updateTimestamp;

    public long getId() {
        return id;
    }

    public long getUpdateTimestamp() {
        return updateTimestamp;
    }
}
