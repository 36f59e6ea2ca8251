/*
 * Holds one device-stored address with its display lines, coordinates, zone, usage count and
 * last-use time, and offers two comparators for sorting lists of them by recency or by name. An
 * instance built from an AddressBeforeCreating copies the address fields and stamps the current
 * time as its last use.
 */
package ru.zenrenix.taxophone.provider.saved_addresses_provider.models;

import java.util.Comparator;

import ru.zenrenix.taxophone.address.AddressBeforeCreating;

/**
 * An address kept on the device: a recent address of the client's orders or, when it has a
 * favoriteId, a favourite address under its own name. The subtitle is the locality line of the
 * address.
 */
public class SavedAddress {

    /** The most recently used first */
    public static class ByDateComparator implements Comparator<SavedAddress> {
        @Override
        public int compare(SavedAddress a, SavedAddress b) {
            // The arguments are swapped so larger times sort first: a.date=100 and b.date=200 give
            // Long.compare(200, 100)=1, placing a after b. Long.compare also avoids the overflow a
            // subtraction could hit.
            return Long.compare(b.date, a.date);
        }
    }

    /** By name, ignoring case; unnamed ones last */
    public static class ByNameComparator implements Comparator<SavedAddress> {
        @Override
        public int compare(SavedAddress a, SavedAddress b) {
            if (a.name == null) {
                // Two unnamed addresses compare equal, and an unnamed a returns 1 so it goes after
                // any named b.
                return b.name == null ? 0 : 1;
            }
            if (b.name == null) {
                return -1;
            }
            // Case is ignored, so "apple" comes before "Banana".
            return a.name.compareToIgnoreCase(b.name);
        }
    }

    /**
     * Boxed, so it stays null until setId is called.
     */
    private Long id;
    private Integer favoriteId;
    private String name;
    private String title;
    private String subtitle;
    private String city;
    private String entrance;
    private String comment;
    private String buildingName;
    private String source;
    private double lat;
    private double lon;
    private Integer zone;
    private int usageCount;
    /** Time of the last use, in milliseconds */
    private long date;

    public SavedAddress() {
    }

    /**
     * Only the address fields are copied. Id, favoriteId, name, city and usageCount keep their
     * defaults, and the district becomes the subtitle.
     */
    public SavedAddress(AddressBeforeCreating address) {
        this.title = address.getTitle();
        this.subtitle = address.getDistrict();
        this.entrance = address.getEntrance();
        this.comment = address.getComment();
        this.buildingName = address.getBuildingName();
        this.source = address.getSource();
        this.lat = address.getLat();
        this.lon = address.getLon();
        this.zone = address.getZone();
        // The creation time counts as the last use, so a new instance sorts first under
        // ByDateComparator.
        this.date = System.currentTimeMillis();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getFavoriteId() {
        return favoriteId;
    }

    public void setFavoriteId(Integer favoriteId) {
        this.favoriteId = favoriteId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Returns the subtitle, so setSubtitle changes getSubtitle, getAddress and getDistrict
     * together.
     */
    public String getAddress() {
        return subtitle;
    }

    public String getDistrict() {
        return subtitle;
    }

    public String getCity() {
        return city;
    }

    public String getEntrance() {
        return entrance;
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    public String getComment() {
        return comment;
    }

    public String getBuildingName() {
        return buildingName;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    /**
     * Same value as getLat; getLongitude below likewise mirrors getLon.
     */
    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lon;
    }

    public Integer getZone() {
        return zone;
    }

    public int getUsageCount() {
        return usageCount;
    }

    public void setUsageCount(int usageCount) {
        this.usageCount = usageCount;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
