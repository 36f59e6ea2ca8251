package ru.zenrenix.taxophone.domain.address.utils;

import android.text.TextUtils;

import java.util.ArrayList;

import ru.zenrenix.taxophone.core.preferences.AppPreferences;

/**
 * Settings of the address search: how long a typed query must be before it is searched, how far
 * a found address may lie from the point on the map, and the names of the localities (address
 * groups) of the service's address base, which the server's setting "address_groups" lists,
 * separated by commas.
 */
public class AddressGroups {

    private static final int MIN_QUERY_LENGTH = 3;
    /** In metres */
    private static final double DISTANCE_THRESHOLD = 100;

    public static int getMinQueryLength() {
        return MIN_QUERY_LENGTH;
    }

    public static int getMinSearchLength() {
        return MIN_QUERY_LENGTH;
    }

    /**
     * A found address at least this far (in metres) from the point that was geocoded does not
     * stand for that point.
     */
    public static double getDistanceThreshold() {
        return DISTANCE_THRESHOLD;
    }

    /** The names in their order, without blanks; empty when the server gives none */
    public static ArrayList<String> getGroupNames() {
        ArrayList<String> names = new ArrayList<>();
        String groups = AppPreferences.getInstance().getString("address_groups");
        if (TextUtils.isEmpty(groups)) {
            return names;
        }
        for (String name : groups.split(",")) {
            String trimmed = name.trim();
            if (!trimmed.isEmpty()) {
                names.add(trimmed);
            }
        }
        return names;
    }
}
