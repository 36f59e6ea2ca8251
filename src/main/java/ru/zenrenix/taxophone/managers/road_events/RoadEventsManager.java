package ru.zenrenix.taxophone.managers.road_events;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.core.navigation.NavigationSettings;
import ru.zenrenix.taxophone.core.navigation.road_events.RoadEvent;

/**
 * The road events shown on the order screen's map.
 */
public class RoadEventsManager {

    private static RoadEventsManager instance;

    public static synchronized RoadEventsManager getInstance() {
        if (instance == null) {
            instance = new RoadEventsManager();
        }
        return instance;
    }

    /** The road events of the last load; empty before the first */
    public List<RoadEvent> getEvents() {
        List<RoadEvent> events = NavigationSettings.getInstance().getRoadEvents();
        return events != null ? events : new ArrayList<>();
    }
}
