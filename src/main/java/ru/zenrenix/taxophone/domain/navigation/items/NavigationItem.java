package ru.zenrenix.taxophone.domain.navigation.items;

/**
 * A navigation point shown on the map with the crews.
 */
public class NavigationItem {

    private double latitude;
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
