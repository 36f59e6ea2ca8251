package ru.zenrenix.taxophone.core.location;

import android.location.Location;

import ru.zenrenix.taxophone.core.preferences.AppPreferences;

/**
 * The client's last location and the time of the last location request, kept in AppPreferences so
 * that they survive a restart, and the location settings of the current group from the server's
 * config: "location_api" (0 the device's location manager, 1 Google's fused provider, 2 Yandex),
 * "location_fallback", "use_gps" and "location_settings_dialog".
 */
public class LocationPreferences {
    private static final String LATITUDE = "last_location_latitude";
    private static final String LONGITUDE = "last_location_longitude";
    private static final String PROVIDER = "last_location_provider";
    private static final String TIME = "last_location_time";
    private static final String LAST_REQUEST_TIME = "last_location_request_time";

    private static LocationPreferences instance;

    /** True once the start has waited for the first location (or given up waiting) in this run. */
    private volatile boolean locationChecked;

    private LocationPreferences() {
    }

    public static synchronized LocationPreferences getInstance() {
        if (instance == null) {
            instance = new LocationPreferences();
        }
        return instance;
    }

    // region Location

    public void saveLocation(Location location) {
        AppPreferences preferences = AppPreferences.getInstance();
        preferences.putString(LATITUDE, String.valueOf(location.getLatitude()));
        preferences.putString(LONGITUDE, String.valueOf(location.getLongitude()));
        preferences.putString(PROVIDER, location.getProvider());
        preferences.putString(TIME, String.valueOf(location.getTime()));
    }

    /** Saves the location; null forgets the saved one. */
    public void setLastLocation(Location location) {
        if (location == null) {
            AppPreferences preferences = AppPreferences.getInstance();
            preferences.remove(LATITUDE);
            preferences.remove(LONGITUDE);
            preferences.remove(PROVIDER);
            preferences.remove(TIME);
        } else {
            saveLocation(location);
        }
    }

    /** The saved location, or null. */
    public Location getLastLocation() {
        AppPreferences preferences = AppPreferences.getInstance();
        String latitude = preferences.getString(LATITUDE);
        String longitude = preferences.getString(LONGITUDE);
        if (latitude == null || longitude == null) {
            return null;
        }
        Location location = new Location(preferences.getString(PROVIDER));
        location.setLatitude(Double.parseDouble(latitude));
        location.setLongitude(Double.parseDouble(longitude));
        location.setTime(Long.parseLong(preferences.getString(TIME)));
        return location;
    }

    public Location getSavedLocation() {
        return getLastLocation();
    }

    public long getLastRequestTime() {
        String time = AppPreferences.getInstance().getString(LAST_REQUEST_TIME);
        return time == null ? 0 : Long.parseLong(time);
    }

    public void setLastRequestTime(long time) {
        AppPreferences.getInstance().putString(LAST_REQUEST_TIME, String.valueOf(time));
    }

    public void setLocationChecked(boolean locationChecked) {
        this.locationChecked = locationChecked;
    }

    /** Forgets the saved location, the request time and the start's check. */
    public void clear() {
        setLastLocation(null);
        AppPreferences.getInstance().remove(LAST_REQUEST_TIME);
        locationChecked = false;
    }

    // endregion

    // region Settings

    public boolean isDeviceApiEnabled() {
        return AppPreferences.getInstance().getInt("location_api") == 0;
    }

    public boolean isGoogleApiEnabled() {
        return AppPreferences.getInstance().getInt("location_api") == 1;
    }

    public boolean isYandexApiEnabled() {
        return AppPreferences.getInstance().getInt("location_api") == 2;
    }

    public boolean isFallbackEnabled() {
        return AppPreferences.getInstance().getBoolean("location_fallback");
    }

    public boolean isGpsUsed() {
        return AppPreferences.getInstance().getBoolean("use_gps");
    }

    public boolean isSettingsDialogAllowed() {
        return AppPreferences.getInstance().getBoolean("location_settings_dialog");
    }

    // endregion
}
