package ru.zenrenix.taxophone.core.navigation.road_events;

import ru.zenrenix.taxophone.domain.navigation.items.NavigationItem;

/**
 * An event on the road shown on the map: the navigation item at its place, with the description
 * given when it was reported. Its id and updateTimestamp (the time of its last change, in
 * milliseconds) are those of the item.
 */
public class RoadEvent extends NavigationItem {

    private String description;

    public String getDescription() {
        return description;
    }
}
