/*
 * Holds one address. The search fills the fields by name through Gson from the server's or 2GIS's
 * JSON, while the four constructors copy them from a typed title, a map item, a saved address or
 * an address being created, and mark each of those as LOCAL. The validator reads only the title
 * and the coordinates checks. Several getters are pairs that return the same field.
 */
package ru.zenrenix.taxophone.domain.address.models;

import android.text.TextUtils;

import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.domain.address.utils.AddressSource;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.SavedAddress;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressItem;

/**
 * An address found by the address search or the geocoder: a house, a street or a point, with its
 * subtitle (the locality), coordinates and the source it came from. Addresses made on the device,
 * from typed text or from an address already known, count as LOCAL ones.
 */
public class Address {

    /** The order of the constants is that of AddressItem.AddressKind, which is mapped by ordinal */
    public enum Type {
        UNKNOWN,
        HOUSE,
        STREET,
        POINT
    }

    private String title;
    private String subtitle;
    private String city;
    private String district;
    private String house;
    private String entrance;
    private String comment;
    private String buildingName;
    /** Extra details of a 2GIS address, shown in brackets after the title */
    private String extraInfo;
    private String gisId;
    /**
     * Left at 0 when the JSON or a constructor gives no coordinates; with lon also 0, the address
     * reads as having none.
     */
    private double lat;
    private double lon;
    /**
     * Null when no zone is known; only the saved and the created addresses copy one in.
     */
    private Integer zone;
    private boolean hasDetails;
    /**
     * Stays null when neither the JSON nor the map item gives a type, and isStreet is then false.
     */
    private Type type;
    private AddressSource.Type source;
    private boolean saved;
    private boolean suggested;
    private boolean selected;

    public Address(String title) {
        this.title = title;
        this.source = AddressSource.Type.LOCAL;
    }

    public Address(AddressItem addressItem) {
        this.title = addressItem.getTitle();
        this.subtitle = addressItem.getSubtitle();
        this.city = addressItem.getCity();
        this.comment = addressItem.getComment();
        this.lat = addressItem.getLatitude();
        this.lon = addressItem.getLongitude();
        if (addressItem.getType() != null) {
            // The kind's position picks the constant, so a kind at ordinal 2 becomes STREET.
            this.type = Type.values()[addressItem.getType().ordinal()];
        }
        this.saved = addressItem.isSaved();
        this.suggested = addressItem.isSuggested();
        this.source = AddressSource.Type.LOCAL;
    }

    public Address(SavedAddress savedAddress) {
        this.title = savedAddress.getTitle();
        this.subtitle = savedAddress.getSubtitle();
        this.city = savedAddress.getCity();
        this.district = savedAddress.getDistrict();
        this.entrance = savedAddress.getEntrance();
        this.comment = savedAddress.getComment();
        this.buildingName = savedAddress.getBuildingName();
        // Details count as present only when the saved address names a building.
        this.hasDetails = !TextUtils.isEmpty(savedAddress.getBuildingName());
        this.lat = savedAddress.getLat();
        this.lon = savedAddress.getLon();
        this.zone = savedAddress.getZone();
        // Anything built from a saved address is marked saved, whatever else it holds.
        this.saved = true;
        this.source = AddressSource.Type.LOCAL;
    }

    public Address(AddressBeforeCreating address) {
        this.title = address.getTitle();
        // The district doubles as the subtitle here, so the locality shown is the district.
        this.subtitle = address.getDistrict();
        this.district = address.getDistrict();
        this.entrance = address.getEntrance();
        this.comment = address.getComment();
        this.buildingName = address.getBuildingName();
        this.hasDetails = address.hasDetails();
        this.lat = address.getLat();
        this.lon = address.getLon();
        this.zone = address.getZone();
        this.source = AddressSource.Type.LOCAL;
    }

    /** An address with an empty title, standing for "no address" */
    public static Address empty() {
        return new Address("");
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return subtitle;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getHouse() {
        return house;
    }

    public String getEntrance() {
        return entrance;
    }

    public String getComment() {
        return comment;
    }

    public String getBuildingName() {
        return buildingName;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public String getGisId() {
        return gisId;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lon;
    }

    public Integer getZone() {
        return zone;
    }

    public boolean hasDetails() {
        return hasDetails;
    }

    /** (0, 0) counts as no coordinates */
    public boolean hasCoordinates() {
        // For example, (0, 37.6) has coordinates, while (0, 0) does not.
        return lat != 0 || lon != 0;
    }

    public boolean isCoordinatesValid() {
        // The bounds are inclusive and (0, 0) passes. The validator therefore pairs this with
        // hasCoordinates to tell a recognized address.
        return lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180;
    }

    /** An address known only by its coordinates, with no title */
    public boolean isOnlyCoordinates() {
        // An empty or null title with (55.7, 37.6) gives true; any title gives false, even without
        // coordinates.
        return TextUtils.isEmpty(title) && hasCoordinates();
    }

    public Type getType() {
        return type;
    }

    public boolean isStreet() {
        return type == Type.STREET;
    }

    public AddressSource.Type getSource() {
        return source;
    }

    public AddressSource.Type getSourceType() {
        return source;
    }

    public boolean isSaved() {
        return saved;
    }

    public boolean isSuggestion() {
        return suggested;
    }

    public void setSuggested(boolean suggested) {
        this.suggested = suggested;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
