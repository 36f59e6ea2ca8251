/*
 * Two constants for which route address is being selected.
 */
package ru.zenrenix.taxophone.view.view.mapmodel;

public enum AddressTarget {
    SELECTING_ARRIVAL_ADDRESS,
    SELECTING_DEPARTURE_ADDRESS
}
