package ru.zenrenix.taxophone.domain.address.utils;

import android.text.TextUtils;

import ru.zenrenix.taxophone.domain.address.models.Address;
import ru.zenrenix.taxophone.order_sync.settings.FeatureFlags;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.SavedAddress;

/**
 * Checks whether an address may go into an order. An address is recognized when it has valid
 * coordinates. The departure, and the arrival where the service needs one, are required
 * addresses; the server's settings tell whether an empty or an unrecognized address is allowed
 * for a required and for an optional one.
 */
public class AddressValidator {

    private static final double EARTH_RADIUS = 6371000;

    /** The great-circle distance between two points, in metres */
    public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** An address with no title is supported where it is optional or empty required ones are allowed */
    public static boolean isSupported(Address address, boolean required) {
        if (address == null || TextUtils.isEmpty(address.getTitle())) {
            return !required || FeatureFlags.isAllowEmptyRequiredAddresses();
        }
        return true;
    }

    public static boolean isAddressRecognizable(Address address, boolean required) {
        return isSupported(address, required);
    }

    /**
     * A titled address is valid when it is recognized or unrecognized addresses are allowed for
     * its kind; an untitled one only when allowEmpty is set.
     */
    public static boolean isValid(Address address, boolean required, boolean allowEmpty) {
        if (address == null || TextUtils.isEmpty(address.getTitle())) {
            return allowEmpty;
        }
        boolean recognized = address.hasCoordinates() && address.isCoordinatesValid();
        return recognized || isUnrecognizedAllowed(required);
    }

    public static boolean isAddressValidated(Address address, boolean required, boolean allowEmpty) {
        return isValid(address, required, allowEmpty);
    }

    public static boolean isValid(SavedAddress address, boolean required, boolean allowEmpty) {
        if (address == null || TextUtils.isEmpty(address.getTitle())) {
            return allowEmpty;
        }
        boolean recognized = (address.getLat() != 0 || address.getLon() != 0)
                && Math.abs(address.getLat()) <= 90 && Math.abs(address.getLon()) <= 180;
        return recognized || isUnrecognizedAllowed(required);
    }

    private static boolean isUnrecognizedAllowed(boolean required) {
        return required ? FeatureFlags.isAllowUnrecognizedRequiredAddresses()
                : FeatureFlags.isAllowUnrecognizedOptionalAddresses();
    }
}
