/*
 * Constants for the map's address-selection setting; the create-order screen passes NONE.
 */
package ru.zenrenix.taxophone.view.view.mapmodel;

public enum AddressSelectionType {
    DEPARTURE,
    DEPARTURE_ENTRANCE_IN_FOCUS,
    ARRIVAL,
    NONE,
    FAVORITE
}
