/*
 * Common base for both address models: subclasses keep coordinates and title, and the
 * latitude/longitude accessors here only forward to getLat, getLon, setLat and setLon.
 */
package ru.zenrenix.taxophone.address;

import ru.zenrenix.taxophone.utils.Geolocated;
import ru.zenrenix.taxophone.utils.HasTitle;

abstract public class AddressBase implements Geolocated, HasTitle {
    abstract public void setLat(double lat);

    abstract public void setLon(double lon);

    abstract public String getDistrict();

    @Override
    abstract public String getTitle();

    public double getLatitude() {
        return getLat();
    }

    public double getLongitude() {
        return getLon();
    }

    public void setLatitude(double latitude) {
        setLat(latitude);
    }

    public void setLongitude(double longitude) {
        setLon(longitude);
    }

}
