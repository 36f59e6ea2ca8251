package ru.zenrenix.taxophone.address;

import ru.zenrenix.taxophone.utils.Geolocated;
import ru.zenrenix.taxophone.utils.HasTitle;

/**
 * Shared contract for both address forms: settable coordinates, district and title.
 */
abstract public class AddressBase implements Geolocated, HasTitle {
    abstract public void setLat(double lat);

    abstract public void setLon(double lon);

    abstract public String getDistrict();

    @Override
    abstract public String getTitle();

}
