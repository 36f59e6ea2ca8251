/*
 * Holds a crew type's description as plain values with almost no logic between them. Apart from
 * routeSaved, no field has a setter, so an instance keeps the values it was built with, and the
 * getters only hand them out, several of them reading the same field under different names. The
 * only work done here is turning the Base64 image into a Bitmap, resolving the icon name into a
 * drawable id at call time, and comparing by id, which also lets a CrewTypeSpecial equal a plain
 * crew type with the same id.
 */
package ru.zenrenix.taxophone.provider.crew_types_provider.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.BitmapUtils;

/**
 * A crew type (tariff group) of the taxi service, as the server describes it: what the client may
 * order with it, how its cost is shown and how it sits among the other types (a group, a sub-group
 * of parentName, a super group of partners). The image comes as Base64 data or as an URL; the map
 * icon is a drawable of the app, named by icon. Two crew types are the same when their ids are
 * equal.
 */
public class CrewType {

    /**
     * Nothing in this class gives groupProperties a default, so getGroupProperties returns null
     * for a crew type built without it.
     */
    public enum CrewGroupProperties {
        NORMAL,
        SUPER_GROUP,
        PARTNER,
        FRAME_PARTNER
    }

    /**
     * A boxed Integer, so it may be null; equals and hashCode handle that case, and
     * OrderModel.setCrewType copies it as it is, null included.
     */
    private Integer id;
    private String name;
    private String parentName;
    private String description;
    private String details;
    /**
     * Starts as "" rather than null, so a crew type built without a URL reports an empty string
     * unless the field is given another value.
     */
    private String imageUrl = "";
    private String imageData;
    private String icon;
    private double minimalCost;
    private CrewGroupProperties groupProperties;

    private boolean enabled;
    private boolean allowed;
    private boolean available;
    private boolean temporary;
    private boolean restricted;

    private boolean group;
    private boolean subGroup;
    private boolean superType;
    private boolean specialGroup;
    private boolean combined;
    private boolean extended;
    private boolean longDistance;
    private boolean partner;
    private boolean company;
    private boolean universal;
    private boolean optional;
    private boolean deselectable;

    private boolean special;
    private boolean specialService;
    private boolean specialTransport;
    private boolean forBundles;
    private boolean cargo;
    private boolean delivery;

    private boolean fixedCost;
    private boolean unknownCost;
    private boolean withoutCost;
    private boolean costHidden;
    private boolean preliminaryCostHidden;
    private boolean minimalCostPreferred;

    private boolean withoutRoute;
    private boolean customArrival;
    private boolean crewsHidden;
    private boolean apartmentRequired;
    private boolean addressEditAllowed;
    private boolean destinationEditAllowed;
    private boolean stopEditAllowed;
    private boolean routeEditAllowed;
    /** The route of the order is saved, so the crew type shows it as set (not from the server) */
    private transient boolean routeSaved;

    /** Decodes an image sent as Base64; null for no data */
    public static Bitmap loadBitmap(String imageData) {
        if (TextUtils.isEmpty(imageData)) {
            return null;
        }
        // Base64.decode throws IllegalArgumentException on text that is not valid Base64, and
        // decodeByteArray returns null when the bytes are not an image format it knows, so a
        // caller can get either outcome.
        byte[] bytes = Base64.decode(imageData, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Nothing here caches the result, so each call goes through BitmapUtils again for the given
     * drawable id.
     */
    public static Bitmap getMarkerBitmap(int iconResId) {
        return BitmapUtils.toBitmap(BitmapUtils.getDrawable(iconResId));
    }

    /**
     * Gives the same result as getMarkerBitmap for the same id.
     */
    public static Bitmap getIcon(int iconResId) {
        return getMarkerBitmap(iconResId);
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getParentName() {
        return parentName;
    }

    public String getDescription() {
        return description;
    }

    public String getDetails() {
        return details;
    }

    /**
     * Returns the same field as getDetails.
     */
    public String getDetailsText() {
        return details;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImageData() {
        return imageData;
    }

    /** The drawable named by icon; 0 when there is none */
    public int getIconResId() {
        // The lookup is by name on every call: with icon "ic_car" the id of R.drawable.ic_car in
        // the app's package comes back, and getIdentifier also gives 0 when no drawable has that
        // name, so 0 covers both an unset and an unknown icon.
        if (TextUtils.isEmpty(icon)) {
            return 0;
        }
        Context context = TaxophoneApplication.instance();
        return context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
    }

    public double getMinimalCost() {
        return minimalCost;
    }

    public CrewGroupProperties getGroupProperties() {
        return groupProperties;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isTemporary() {
        return temporary;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public boolean isGroup() {
        return group;
    }

    public boolean isSubGroup() {
        return subGroup;
    }

    public boolean isSuperType() {
        return superType;
    }

    public boolean isSpecialGroup() {
        return specialGroup;
    }

    public boolean isCombined() {
        return combined;
    }

    public boolean isExtended() {
        return extended;
    }

    public boolean isLongDistance() {
        return longDistance;
    }

    public boolean isPartner() {
        return partner;
    }

    public boolean isCompany() {
        return company;
    }

    public boolean isUniversal() {
        return universal;
    }

    public boolean isOptional() {
        return optional;
    }

    public boolean isDeselectable() {
        return deselectable;
    }

    public boolean isSpecial() {
        return special;
    }

    public boolean isSpecialService() {
        return specialService;
    }

    public boolean isSpecialTransport() {
        return specialTransport;
    }

    public boolean isForBundles() {
        return forBundles;
    }

    public boolean isCargo() {
        return cargo;
    }

    public boolean isDelivery() {
        return delivery;
    }

    public boolean isFixedCost() {
        return fixedCost;
    }

    /**
     * hasFixedCost and isFixedPrice read the same field as isFixedCost.
     */
    public boolean hasFixedCost() {
        return fixedCost;
    }

    public boolean isFixedPrice() {
        return fixedCost;
    }

    public boolean hasUnknownCost() {
        return unknownCost;
    }

    public boolean isWithoutCost() {
        return withoutCost;
    }

    public boolean isCostHidden() {
        return costHidden;
    }

    public boolean isPreliminaryCostHidden() {
        return preliminaryCostHidden;
    }

    public boolean isMinimalCostPreferred() {
        return minimalCostPreferred;
    }

    public boolean isWithoutRoute() {
        return withoutRoute;
    }

    public boolean hasCustomArrival() {
        return customArrival;
    }

    public boolean isCrewsHidden() {
        return crewsHidden;
    }

    public boolean isApartmentRequired() {
        return apartmentRequired;
    }

    public boolean allowsAddressEdit() {
        return addressEditAllowed;
    }

    public boolean allowsDestinationEdit() {
        return destinationEditAllowed;
    }

    public boolean allowsStopEdit() {
        return stopEditAllowed;
    }

    public boolean allowsRouteEdit() {
        return routeEditAllowed;
    }

    /**
     * routeSaved starts false and is the only state an instance changes after it is built; being
     * transient, Gson leaves it out by default when reading or writing a crew type.
     */
    public boolean isRouteSaved() {
        return routeSaved;
    }

    public void setRouteSaved(boolean routeSaved) {
        this.routeSaved = routeSaved;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CrewType)) return false;
        CrewType other = (CrewType) o;
        // Compares ids only, so two types with null ids are equal, and the instanceof test lets a
        // CrewTypeSpecial equal a CrewType with the same id, in either order.
        return id != null ? id.equals(other.id) : other.id == null;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, in line with equals, so crew types behave correctly as keys of
        // hash sets and maps.
        return id != null ? id.hashCode() : 0;
    }
}
