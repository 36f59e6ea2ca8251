package ru.zenrenix.taxophone.core.navigation.road_events;

import ru.zenrenix.taxophone.domain.navigation.items.NavigationItem;

/**
 * An event on the road shown on the map: the navigation item at its place. Its id and
 * updateTimestamp (the time of its last change, in milliseconds) are those of the item.
 */
public class RoadEvent extends NavigationItem {
}
