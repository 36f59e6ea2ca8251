/*
 * Mutable address as the user edits it before an order exists: title, district, coordinates and
 * per-stop details such as entrance, apartment, comment and passenger counts. Constructors fill it
 * from a domain Address, a SavedAddress, a map AddressItem, any AddressBase, or an
 * AddressAfterCreating whose packed string is split back into title, group name and entrance.
 * joinAddressParts picks detail fields by the same OrderManager settings as
 * AddressAfterCreating.buildEntranceSuffix. equals and hashCode use title, district and exact
 * coordinates.
 */
package ru.zenrenix.taxophone.address;

import android.content.res.Resources;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.domain.address.models.Address;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.SavedAddress;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressItem;

public class AddressBeforeCreating extends AddressBase {

    @SerializedName("address")
    private String address;

    @SerializedName("lat")
    private double lat;

    @SerializedName("lon")
    private double lon;

    /**
     * Gson's default settings skip transient fields, so the details marked transient are not
     * written or read from JSON.
     */
    private transient String source;

    private transient String district;

    private transient String apartment;

    private transient String comment;

    private transient String entrance;

    private String buildingName;

    /**
     * The packed AddressAfterCreating string this object came from; AddressAfterCreating's
     * constructor uses it when formatTitle yields ''.
     */
    private String originalAddress;

    private long sequenceNumber;

    private Integer zone;

    private boolean hasDetails;

    private transient Integer favoriteId;

    private transient String passengerCount;

    private transient String childCount;

    private transient String baggage;

    public AddressBeforeCreating() {
    }

    public AddressBeforeCreating(String address) {
        this.address = address;
    }

    public AddressBeforeCreating(Address address, String source) {
        this.address = address.getTitle();
        this.district = address.getDistrict();
        this.lat = address.getLat();
        this.lon = address.getLon();
        this.source = source;
        zone = address.getZone();
        hasDetails = address.hasDetails();
        buildingName = address.getBuildingName();
        entrance = address.getEntrance();
    }

    /**
     * Reads only base-type getters; for an AddressAfterCreating the district comes back null and
     * the title is its cleaned string.
     */
    public AddressBeforeCreating(AddressBase addressBase) {
        this.address = addressBase.getTitle();
        this.lat = addressBase.getLat();
        this.lon = addressBase.getLon();
        this.district = addressBase.getDistrict();
    }

    /**
     * Unpacks a stored stop. The ARRIVAL form with starSuffix ' ', which has no details, becomes
     * the title, or '' for an empty address. The matched group name becomes the district, and the
     * getStarSuffix text minus the entrance abbreviation becomes the entrance.
     */
    public AddressBeforeCreating(AddressAfterCreating addressAfterCreating) {

        this.address = TextUtils.isEmpty(addressAfterCreating.getFormattedAddress()) ? "" : addressAfterCreating.buildFullAddress(AddressAfterCreating.Direction.ARRIVAL, " ");
        this.district = addressAfterCreating.findGroupName();
        this.entrance = removeEntranceAbbreviation(addressAfterCreating.getStarSuffix());
        this.lat = addressAfterCreating.getLat();
        this.lon = addressAfterCreating.getLon();
        this.originalAddress = addressAfterCreating.getAddress();
        this.source = "search";

    }

    /**
     * hasDetails follows whether the saved address has a building name.
     */
    public AddressBeforeCreating(SavedAddress savedAddress) {
        this.address = savedAddress.getTitle();
        this.district = savedAddress.getDistrict();
        this.entrance = savedAddress.getEntrance();
        this.lat = savedAddress.getLat();
        this.lon = savedAddress.getLon();
        this.source = savedAddress.getSource();
        zone = savedAddress.getZone();
        hasDetails = !TextUtils.isEmpty(savedAddress.getBuildingName());
        buildingName = savedAddress.getBuildingName();
        entrance = savedAddress.getEntrance();
        favoriteId = savedAddress.getFavoriteId();
    }

    /**
     * The map item's subtitle becomes the district and its comment the building name.
     */
    public AddressBeforeCreating(AddressItem addressItem) {
        this.address = addressItem.getTitle();
        this.district = addressItem.getSubtitle();
        this.lat = addressItem.getLatitude();
        this.lon = addressItem.getLongitude();
        source = "map";
        hasDetails = !TextUtils.isEmpty(addressItem.getComment());
        buildingName = addressItem.getComment();
    }

    /**
     * Builds a regex from the entrance_abbreviation resource by deleting ', ' and the '%s'
     * placeholder, then deletes its matches from the text; empty input gives ''.
     */
    private String removeEntranceAbbreviation(String entranceFromAddress) {
        if (TextUtils.isEmpty(entranceFromAddress))
            return "";

        String regex = TaxophoneApplication.instance().getString(R.string.entrance_abbreviation)
                .replaceAll(", ", "")
                .replaceAll("%s", "");

        return entranceFromAddress.replaceAll(regex, "");
    }


    public void setSequenceNumber(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public double getLon() {
        return lon;
    }

    @Override
    public boolean hasCoordinates() {
        return lat != 0 || lon != 0;
    }

    @Override
    public double getLat() {
        return lat;
    }

    @Override
    public void setLat(double lat) {
        this.lat = lat;
    }

    @Override
    public String getDistrict() {
        return district;
    }

    @Override
    public void setLon(double lon) {
        this.lon = lon;
    }

    @Override
    public String getTitle() {
        return address;
    }

    /**
     * Joins the detail fields chosen by OrderManager settings with bare commas, then removes one
     * leading and one trailing comma left by skipped fields. E.g. favourites only, no entrance,
     * comment 'gate' gives ',gate' and then 'gate'. '' when neither setting is on.
     */
    public String joinAddressParts() {
        boolean isFavoritesAllowed = OrderManager.getInstance().isFavouriteAllowed();
        boolean isMapRouteEnabled = OrderManager.getInstance().isMapRouteEnabled();

        StringBuilder builder = new StringBuilder();

        if (isMapRouteEnabled && isFavoritesAllowed) {
            if (!TextUtils.isEmpty(entrance)) {
                builder.append(entrance);
            }
            if (!TextUtils.isEmpty(apartment)) {
                builder.append(",");
                builder.append(apartment);
            }
            if (!TextUtils.isEmpty(comment)) {
                builder.append(",");
                builder.append(comment);
            }
        } else if (isFavoritesAllowed) {
            if (!TextUtils.isEmpty(entrance)) {
                builder.append(entrance);
            }
            if (!TextUtils.isEmpty(comment)) {
                builder.append(",");
                builder.append(comment);
            }
        } else if (isMapRouteEnabled) {
            if (!TextUtils.isEmpty(apartment)) {
                builder.append(apartment);
            }

            if (!TextUtils.isEmpty(comment)) {
                builder.append(",");
                builder.append(comment);
            }
        }

        String fullAddress = builder.toString();

        if (fullAddress.startsWith(",")) {
            fullAddress = fullAddress.substring(1);
        }
        if (fullAddress.endsWith(",")) {
            fullAddress = fullAddress.substring(0, fullAddress.length() - 1);
        }

        return fullAddress.trim();
    }

    public String getApartment() {
        return apartment;
    }

    public String getComment() {
        return comment;
    }

    public Integer getZone() {
        return zone;
    }

    public void setApartment(String apartment) {
        this.apartment = apartment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getEntrance() {
        return entrance;
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public String getBuildingName() {
        return buildingName;
    }

    /**
     * A null source reads as 'search', the value the AddressAfterCreating constructor also sets.
     */
    public String getSource() {
        if (source != null) {
            return source;
        } else {
            return "search";
        }
    }


    public String formatTitleWithDistrict() {
        // All commas in the title are removed first, e.g. 'Lenina, 5' with 'Center' gives 'Lenina
        // 5, Center'; a null district prints as 'null'.
        return String.format("%1$s, %2$s", address.replaceAll(",", ""), district);
    }

    public String getOriginalAddress() {
        return originalAddress;
    }

    public boolean isOnlyCoordinates() {
        Resources resources = TaxophoneApplication.instance().getResources();
        String onlyCoordinates = resources.getString(R.string.address_view_only_coordinates);

        // Only-coordinates placeholder: the fixed literal compared exactly or the resource text
        // ignoring case, with no district and a location.
        return address != null
                && (address.equals("По координатам") || address.equalsIgnoreCase(onlyCoordinates))
                && TextUtils.isEmpty(district)
                && hasCoordinates();
    }

    @Override
    public String toString() {
        return "AddressBeforeCreating = " + district + ", " + address + ", " + entrance;
    }

    /**
     * Apartment and comment are not considered; only title, district, entrance and location.
     */
    public boolean isEmptyAddress() {
        return TextUtils.isEmpty(address)
                && TextUtils.isEmpty(district)
                && TextUtils.isEmpty(entrance)
                && !hasCoordinates();
    }

    public boolean hasNoTitle() {
        return TextUtils.isEmpty(address);
    }

    public boolean isEmpty() {
        return isEmptyAddress();
    }

    /**
     * The id of the favorite this address was taken from, null for other addresses.
     */
    public Integer getFavoriteId() {
        return favoriteId;
    }

    public String getPassengerCount() {
        return passengerCount;
    }

    public void setPassengerCount(String passengerCount) {
        this.passengerCount = passengerCount;
    }

    public String getChildCount() {
        return childCount;
    }

    public void setChildCount(String childCount) {
        this.childCount = childCount;
    }

    public String getBaggage() {
        return baggage;
    }

    public void setBaggage(String baggage) {
        this.baggage = baggage;
    }

    /**
     * A recognised address: one that has a location, whatever its title.
     */
    public boolean isValid() {
        return hasCoordinates();
    }

    public boolean hasDetails() {
        return hasDetails;
    }

    /**
     * Accepts subclasses via instanceof. Coordinates are compared with ==, so 0.0 and -0.0 count
     * as equal, which hashCoordinate mirrors.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null) {
            return false;
        }

        if (o instanceof AddressBeforeCreating) {

            boolean isAddressEqual = false;
            boolean isDistrictEqual = false;
            boolean isLatEqual = false;
            boolean isLonEqual = false;

            AddressBeforeCreating other = (AddressBeforeCreating) o;

            if ((other.getTitle() == null && address == null) || (other.getTitle() != null && other.getTitle().equals(address))) {
                isAddressEqual = true;
            }

            if ((other.getDistrict() == null && district == null) || (other.getDistrict() != null && other.getDistrict().equals(district))) {
                isDistrictEqual = true;
            }

            if (other.getLat() == lat) {
                isLatEqual = true;
            }

            if (other.getLon() == lon) {
                isLonEqual = true;
            }

            return isAddressEqual && isDistrictEqual && isLatEqual && isLonEqual;
        }

        return false;
    }

    @Override
    public int hashCode() {
        int result = address != null ? address.hashCode() : 0;
        result = 31 * result + (district != null ? district.hashCode() : 0);
        result = 31 * result + hashCoordinate(lat);
        result = 31 * result + hashCoordinate(lon);
        return result;
    }

    /**
     * Maps -0.0 to 0.0, since the two are equal under == in equals, then folds the 64 bits into 32
     * the way Double.hashCode does.
     */
    private static int hashCoordinate(double value) {
        long bits = Double.doubleToLongBits(value == 0 ? 0d : value);
        return (int) (bits ^ (bits >>> 32));
    }

}
