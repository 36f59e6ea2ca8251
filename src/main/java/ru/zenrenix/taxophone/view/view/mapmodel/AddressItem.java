/*
 * Holds one address as shown in address lists and on the map: title, subtitle, city, coordinates,
 * kind, and flags for suggested, saved, coordinates-only and favourite. Each of the four
 * source-specific constructors fills a different subset of fields. A null source returns before
 * any field is set, so getters can yield null, false or 0. getFullTitle and getFavoriteAddress
 * join title and subtitle into one display line in different ways.
 */
package ru.zenrenix.taxophone.view.view.mapmodel;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.domain.order.addresses.models.SuggestedAddress;
import ru.zenrenix.taxophone.utils.HasTitle;

public class AddressItem implements HasTitle {

    public enum AddressKind {
        UNKNOWN,
        HOUSE,
        STREET,
        POINT
    }

    private String title;
    private String subtitle;
    private String city;
    /**
     * Only the SavedAddress constructor sets coordinates; the other constructors leave 0,0.
     */
    private double latitude = 0d;
    private double longitude = 0d;
    /**
     * Also returned by getKind. It stays null unless the domain Address constructor is given an
     * address with a type.
     */
    private AddressKind type;

    private String comment;

    private boolean suggested;

    private boolean saved;

    private boolean onlyCoordinates;

    /**
     * Set only when built from a saved address that is a favourite.
     */
    private boolean favorite;
    private String favoriteName;

    /**
     * Set by the (address, index) constructor for a map pin: the address, and its place in the
     * route, 0 departure, 1 arrival, 2 a stop.
     */
    public AddressBeforeCreating address;
    public int index;

    public String getCity() {
        return this.city;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public AddressKind getType() {
        return this.type;
    }

    public String getComment() {
        return this.comment;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public String getFullTitle() {
        // Every comma is stripped from the title before joining, so title "Main St, 5" with
        // subtitle "Centre" gives "Main St 5, Centre". A null title makes replaceAll throw
        // NullPointerException.
        return String.format("%1$s, %2$s", this.title.replaceAll(",", ""), this.subtitle);
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    public boolean isSaved() {
        return this.saved;
    }

    public boolean isSuggested() {
        return this.suggested;
    }

    public AddressKind getKind() {
        return this.type;
    }

    public String getDescription() {
        return this.subtitle;
    }

    public boolean isOnlyCoordinates() {
        return this.onlyCoordinates;
    }

    public boolean isFavorite() {
        return this.favorite;
    }

    public String getFavoriteName() {
        return this.favoriteName;
    }

    /**
     * The favourite's address, its title and locality, shown under the favourite's name.
     */
    public String getFavoriteAddress() {
        // Falls back to whichever part is non-empty and, unlike getFullTitle, keeps the title's
        // commas. When both parts are empty the title itself is returned.
        if (TextUtils.isEmpty(this.subtitle)) {
            return this.title;
        }
        if (TextUtils.isEmpty(this.title)) {
            return this.subtitle;
        }
        return String.format("%1$s, %2$s", this.title, this.subtitle);
    }

    public AddressItem() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public AddressItem(@Nullable ru.zenrenix.taxophone.domain.address.models.Address address) {
        if (address == null) {
            return;
        }
        this.title = address.getTitle();
        this.subtitle = address.getSubtitle();
        this.city = null;
        if (address.getType() != null) {
            // Maps by ordinal, so the domain type's constants must keep the same order as
            // AddressKind. An ordinal past POINT throws ArrayIndexOutOfBoundsException.
            this.type = AddressKind.values()[address.getType().ordinal()];
        }
        this.saved = address.isSaved();
        this.comment = address.getComment();
        this.onlyCoordinates = address.isOnlyCoordinates();
    }

    public AddressItem(@Nullable ru.zenrenix.taxophone.address.AddressBeforeCreating address) {
        if (address == null) {
            return;
        }
        this.title = address.getTitle();
        // The district serves as both subtitle and city.
        this.subtitle = address.getDistrict();
        this.city = address.getDistrict();
        this.suggested = address instanceof SuggestedAddress;
        // Here "saved" means the address has details, and the building name becomes the comment.
        this.saved = address.hasDetails();
        this.comment = address.getBuildingName();
        this.onlyCoordinates = address.isOnlyCoordinates();
    }

    public AddressItem(AddressBeforeCreating address, int index) {
        // Runs the AddressBeforeCreating constructor first. With a null address that constructor
        // sets nothing, but address and index are still stored.
        this(address);
        this.address = address;
        this.index = index;
    }

    public AddressItem(ru.zenrenix.taxophone.provider.saved_addresses_provider.models.SavedAddress savedAddress) {
        if (savedAddress == null)
            return;

        this.title = savedAddress.getTitle();
        this.subtitle = savedAddress.getSubtitle();
        this.city = savedAddress.getCity();
        // Saved is derived from a non-empty comment, so an empty comment leaves both saved false
        // and comment null.
        this.saved = !TextUtils.isEmpty(savedAddress.getComment());
        if (!TextUtils.isEmpty(savedAddress.getComment())) {
            this.comment = savedAddress.getComment();
        }
        this.longitude = savedAddress.getLongitude();
        this.latitude = savedAddress.getLatitude();
        // A non-null favourite id marks the item as a favourite; the name is copied in every case.
        this.favorite = savedAddress.getFavoriteId() != null;
        this.favoriteName = savedAddress.getName();
    }
}
