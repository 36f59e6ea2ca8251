/*
 * Exposes application settings as typed static accessors over AppPreferences, one key per method.
 * Every call reads the preference again, so results always follow the currently stored values.
 * Most methods return a stored boolean or string directly. The entrance_field and app_mode checks
 * interpret a stored integer as a mode, and three numeric getters replace out-of-range values with
 * defaults.
 */
package ru.zenrenix.taxophone.order_sync.settings;

import ru.zenrenix.taxophone.core.preferences.AppPreferences;

/**
 * Флаги и параметры из настроек приложения.
 */
public class FeatureFlags {

    /**
     * Поле подъезда в режиме 2 (обязательное).
     */
    public static boolean isEntranceFieldMandatory() {
        // entrance_field is read as a mode: 0 disables the field, 1 makes it optional and 2
        // mandatory. Any other non-zero value counts as enabled but neither optional nor
        // mandatory.
        return AppPreferences.getInstance().getInt("entrance_field") == 2;
    }

    public static boolean isEntranceFieldOptional() {
        return AppPreferences.getInstance().getInt("entrance_field") == 1;
    }

    public static boolean isEstimateFinal() {
        return AppPreferences.getInstance().getBoolean("estimate_is_final");
    }

    public static boolean isDisplayTimeOnFeedMarker() {
        return AppPreferences.getInstance().getBoolean("display_time_on_feed_marker");
    }

    public static boolean isNotifyNoCarsFoundInCurrentCrewGroup() {
        return AppPreferences.getInstance().getBoolean("notify_no_cars_found_in_current_crew_group");
    }

    public static boolean isPriorOrderNotGuaranteed() {
        return AppPreferences.getInstance().getBoolean("prior_order_not_guaranted");
    }

    public static boolean isEnablePrevDisplay() {
        return AppPreferences.getInstance().getBoolean("enable_prev_display");
    }

    public static boolean isNotifySourceAddressNotRecognized() {
        return AppPreferences.getInstance().getBoolean("notify_source_address_not_recognized");
    }

    public static boolean isTripCostShownOnCompletion() {
        // The stored key is inverted: the cost is shown unless
        // disable_trip_cost_on_completion_screen is true.
        return false == AppPreferences.getInstance().getBoolean("disable_trip_cost_on_completion_screen");
    }

    public static boolean isSyncOrdersFromTm() {
        return AppPreferences.getInstance().getBoolean("sync_orders_from_tm");
    }

    public static boolean isUseFlightNumber() {
        return AppPreferences.getInstance().getBoolean("use_flight_number");
    }

    public static boolean isUseHourMinuteFormatForCashless() {
        return AppPreferences.getInstance().getBoolean("use_hourminute_format_for_cashless");
    }

    public static boolean isUseMilesAndFeet() {
        return AppPreferences.getInstance().getBoolean("use_miles_and_feet");
    }

    public static boolean isDisplayChooseCrewOnMainScreen() {
        return AppPreferences.getInstance().getBoolean("display_choose_crew_on_main_screen");
    }

    public static boolean isUseClientFinishedOrderState() {
        return AppPreferences.getInstance().getBoolean("use_client_finished_order_state");
    }

    public static boolean isUseFlat() {
        return AppPreferences.getInstance().getBoolean("use_flat");
    }

    public static boolean isUseOrderComment() {
        return AppPreferences.getInstance().getBoolean("use_order_comment");
    }

    public static boolean isUseConnectClientAndDriver() {
        return AppPreferences.getInstance().getBoolean("use_connect_client_and_driver");
    }

    public static boolean isUseDestination() {
        return AppPreferences.getInstance().getBoolean("use_destination");
    }

    public static boolean isEntranceFieldEnabled() {
        // True for modes 1 and 2, and for any other non-zero value.
        return AppPreferences.getInstance().getInt("entrance_field") != 0;
    }

    public static boolean isUseSimultaneousOrders() {
        return AppPreferences.getInstance().getBoolean("use_simultaneous_orders");
    }

    public static boolean isUsePriorOrders() {
        return AppPreferences.getInstance().getBoolean("use_prior_orders");
    }

    public static boolean isUseCalcOrderCost() {
        return AppPreferences.getInstance().getBoolean("use_calc_order_cost");
    }

    public static boolean isUseStops() {
        return AppPreferences.getInstance().getBoolean("use_stops");
    }

    public static boolean isUseUpdateOrder() {
        return AppPreferences.getInstance().getBoolean("use_update_order");
    }

    public static boolean isDisableOrderFriend() {
        return AppPreferences.getInstance().getBoolean("disable_order_friend");
    }

    public static boolean isAllowEmptyRequiredAddresses() {
        return AppPreferences.getInstance().getBoolean("allow_empty_required_addresses");
    }

    public static boolean isAllowUnrecognizedOptionalAddresses() {
        return AppPreferences.getInstance().getBoolean("allow_unrecognized_optional_addresses");
    }

    public static boolean isAllowUnrecognizedRequiredAddresses() {
        return AppPreferences.getInstance().getBoolean("allow_unrecognized_required_addresses");
    }

    public static String getDistanceFormat() {
        return AppPreferences.getInstance().getString("distance_format");
    }

    public static String getAttributesIds() {
        return AppPreferences.getInstance().getString("attributes_ids");
    }

    public static int getPriorOrderDaysBeforeLimit() {
        int prior = AppPreferences.getInstance().getInt("prior_order_days_before_limit");
        // A stored 0 returns the default of 30 days, so a limit of zero days cannot be set.
        // Negative values pass through unchanged.
        return prior == 0 ? 30 : prior;
    }

    public static int getMinTimeLimitForPriorOrder() {
        // Negative values are raised to 0; for example, -5 returns 0 and 15 stays 15.
        return Math.max(AppPreferences.getInstance().getInt("min_time_limit_for_prior_order"), 0);
    }

    public static int getSimultaneousOrders() {
        int orders = AppPreferences.getInstance().getInt("simultaneous_orders");
        // At least one order is always allowed: 0 or a negative value returns 1, while 3 stays 3.
        return orders < 1 ? 1 : orders;
    }

    public static boolean isHideAttributesUnlessUseStops() {
        return AppPreferences.getInstance().getBoolean("hide_attributes_unless_use_stops");
    }

    public static boolean isHideCancelButtonForCrewAtPlace() {
        return AppPreferences.getInstance().getBoolean("hide_cancel_button_for_crew_at_place");
    }

    public static boolean isAppModeDriver() {
        // app_mode 1 means driver and 0 means client. Any other value makes both isAppModeDriver
        // and isAppModeClient return false.
        return AppPreferences.getInstance().getInt("app_mode") == 1;
    }

    public static boolean isAppModeClient() {
        return AppPreferences.getInstance().getInt("app_mode") == 0;
    }

    public static boolean isDestinationRequired() {
        return AppPreferences.getInstance().getBoolean("destination_required");
    }
}
