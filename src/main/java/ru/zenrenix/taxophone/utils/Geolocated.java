package ru.zenrenix.taxophone.utils;

/**
 * Something with a point on the map. (0, 0) counts as no coordinates.
 */
public interface Geolocated {
    double getLat();

    double getLon();

    boolean hasCoordinates();
}
