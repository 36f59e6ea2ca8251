package ru.zenrenix.taxophone.domain.crews.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.preferences.AppPreferences;

/**
 * Settings of the crews shown to the client. The flags, counts and texts come from the service's
 * settings (AppPreferences); a count the settings leave out (0 or less) takes its default. The time
 * of the last crews update is kept by the app itself.
 */
public class CrewPrefs {
    private static final String PREFERENCES = "crews";
    private static final String LAST_UPDATE_TIME = "last_update_time";

    private static final int DEFAULT_CHECK_INTERVAL = 10;
    private static final int DEFAULT_CREW_COUNT = 10;
    private static final int DEFAULT_MAX_CREW_COUNT = 20;
    private static final int DEFAULT_MAX_RETRIES = 3;

    private static int getInt(String key, int defaultValue) {
        int value = AppPreferences.getInstance().getInt(key);
        return value > 0 ? value : defaultValue;
    }

    private static SharedPreferences preferences() {
        return TaxophoneApplication.instance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Seconds between two requests of the crews around the departure */
    public static int getCheckInterval() {
        return getInt("crews_check_interval", DEFAULT_CHECK_INTERVAL);
    }

    /** How many crews the map expects to show */
    public static int getCrewCount() {
        return getInt("crews_count", DEFAULT_CREW_COUNT);
    }

    /** The most crews one request brings */
    public static int getMaxCrewCount() {
        return getInt("crews_max_count", DEFAULT_MAX_CREW_COUNT);
    }

    /** How many times a failed crews request is repeated */
    public static int getMaxRetries() {
        return getInt("crews_max_retries", DEFAULT_MAX_RETRIES);
    }

    public static long getLastUpdateTime() {
        return preferences().getLong(LAST_UPDATE_TIME, 0L);
    }

    public static void setLastUpdateTime(long time) {
        preferences().edit().putLong(LAST_UPDATE_TIME, time).apply();
    }

    /** Shown under a five-star rating of a favourite crew */
    public static String getPrimaryPreference() {
        return AppPreferences.getInstance().getString("crew_rating_primary_text");
    }

    /** Shown under a rating below four stars */
    public static String getSecondaryPreference() {
        return AppPreferences.getInstance().getString("crew_rating_secondary_text");
    }

    /** Shown under a rating of four or five stars */
    public static String getTertiaryPreference() {
        return AppPreferences.getInstance().getString("crew_rating_tertiary_text");
    }

    public static boolean isPhotoEnabled() {
        return AppPreferences.getInstance().getBoolean("crew_photo_enabled");
    }

    public static boolean isCrewListEnabled() {
        return AppPreferences.getInstance().getBoolean("crew_list_enabled");
    }

    public static boolean isDriverInfoEnabled() {
        return AppPreferences.getInstance().getBoolean("crew_driver_info_enabled");
    }

    public static boolean isCrewCallEnabled() {
        return AppPreferences.getInstance().getBoolean("crew_call_enabled");
    }

    public static boolean isRouteEnabled() {
        return AppPreferences.getInstance().getBoolean("crew_route_enabled");
    }

    public static boolean isChatEnabled() {
        return AppPreferences.getInstance().getBoolean("crew_chat_enabled");
    }

    public static boolean isAdditionalInfoEnabled() {
        return AppPreferences.getInstance().getBoolean("crew_additional_info_enabled");
    }

    public static boolean isTariffEnabled() {
        return AppPreferences.getInstance().getBoolean("crew_tariff_enabled");
    }

    public static boolean isStatusEnabled() {
        return AppPreferences.getInstance().getBoolean("crew_status_enabled");
    }

    /** Whether the crews around the departure are requested and shown at all */
    public static boolean isSyncEnabled() {
        return AppPreferences.getInstance().getBoolean("crews_sync_enabled");
    }
}
