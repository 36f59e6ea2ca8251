/*
 * Five constants for an address's role: departure, arrival, suggested, stop or favourite.
 */
package ru.zenrenix.taxophone.view.view.mapmodel;

public enum AddressType {
    DEPARTURE,
    ARRIVAL,
    SUGGESTED,
    STOP,
    FAVORITE
}
