package ru.zenrenix.taxophone.core.search.models;

import ru.zenrenix.taxophone.view.view.mapmodel.MapGeoPosition;

/**
 * A request of the address search: a street (with a house or a district) in a city, or, for the
 * geocoder, a position on the map. The request time tells the results of an outdated request from
 * the current ones.
 */
public class AddressRequest {

    private String city;
    private String district;
    private String street;
    private String house;
    private double latitude;
    private double longitude;
    private long requestTime;

    public AddressRequest() {
        this.requestTime = System.currentTimeMillis();
    }

    public AddressRequest(MapGeoPosition position) {
        this.latitude = position.getLatitude();
        this.longitude = position.getLongitude();
        // the time of the map move, which tells the answer to the latest move from older ones
        this.requestTime = position.getTimestamp();
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getHouse() {
        return house;
    }

    /** The text the request narrows the search to: its street */
    public String getSearchText() {
        return street;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getRequestTime() {
        return requestTime;
    }
}
