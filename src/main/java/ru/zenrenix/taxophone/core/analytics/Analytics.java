/*
 * Records analytics events and user properties in memory and echoes each one to the debug log.
 * Every named tracking method funnels into logEvent with a fixed event name and an optional
 * Bundle. logEvent copies the params, drops the oldest event at the cap and counts the events
 * added since the last send. sendPendingEvents then logs exactly that tail and resets the count.
 * User properties pass through setUserProperty, which overwrites by name, and share the same
 * instance lock as events.
 */
package ru.zenrenix.taxophone.core.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.account.AccountHolder;
import ru.zenrenix.taxophone.core.account.client.BonusInfo;
import ru.zenrenix.taxophone.core.analytics.screens.Screens;
import ru.zenrenix.taxophone.core.locale.LocaleManager;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.managers.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.City;

/**
 * The app's analytics, kept on the device: no analytics service is used. Events go into a list of
 * the last MAX_EVENTS events and to AppLogger's debug output; user properties are kept by name.
 * sendPendingEvents (also flush and flushEvents) writes out the events logged since the last call.
 */
public class Analytics {

    /**
     * Cap on the stored events; the list never grows past it.
     */
    private static final int MAX_EVENTS = 100;
    private static final String TAG = "ANALYTICS";

    private static Analytics instance;

    /**
     * Oldest first; read and changed only under the instance lock.
     */
    private final List<Event> events = new ArrayList<>();
    /**
     * LinkedHashMap keeps first-insertion order: setting a name again replaces its value but keeps
     * its place. Null values are stored as they are.
     */
    private final Map<String, String> userProperties = new LinkedHashMap<>();
    /**
     * Number of events at the tail of events not yet sent. It is kept no larger than
     * events.size(), so the start index of the send loop is never negative.
     */
    private int pendingCount;
    /**
     * One-shot source for the next crew selection event; reading it clears it.
     */
    private String crewSelectionSource;

    public static Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    // region Events

    public synchronized void logEvent(String name, Bundle params) {
        // The Bundle is copied, so later changes to the caller's params do not alter the stored
        // event.
        Event event = new Event(name, params != null ? new Bundle(params) : new Bundle(), System.currentTimeMillis());
        // Checked before adding: with 100 events held, the oldest goes and the size stays at 100.
        if (events.size() == MAX_EVENTS) {
            events.remove(0);
        }
        events.add(event);
        // At the cap with 100 pending, a new event gives min(101, 100) = 100. The dropped event
        // was pending and is never sent.
        pendingCount = Math.min(pendingCount + 1, events.size());
        AppLogger.getInstance().debugWithTag(Analytics.class, TAG, event.toString());
    }

    public void logEvent(String name) {
        logEvent(name, new Bundle());
    }

    public void logEventWithParams(String name, Bundle params) {
        logEvent(name, params);
    }

    /**
     * With no service behind it, sending writes the pending events to the debug output.
     */
    public synchronized void sendPendingEvents() {
        AppLogger.getInstance().debugWithTag(Analytics.class, TAG, "sending " + pendingCount + " events");
        // Sends the tail: with 10 events and pendingCount 3, indexes 7, 8 and 9 are logged, oldest
        // first.
        for (int i = events.size() - pendingCount; i < events.size(); i++) {
            AppLogger.getInstance().debugWithTag(Analytics.class, TAG, "sent " + events.get(i));
        }
        // Reset so that the next send covers only newer events.
        pendingCount = 0;
    }

    public void flush() {
        sendPendingEvents();
    }

    public void flushEvents() {
        sendPendingEvents();
    }

    /**
     * Errors that reach RxJava's error handler while logging is off.
     */
    public void reportError(Throwable throwable) {
        Bundle params = new Bundle();
        // getMessage may be null; the Bundle then holds null, and Event.toString prints
        // message=null.
        params.putString("error", throwable.getClass().getName());
        params.putString("message", throwable.getMessage());
        logEvent("app_error", params);
    }

    // endregion

    // region Screens

    public void logScreenView(Activity activity, Screens screen, Class<?> screenClass, Bundle params) {
        Bundle screenParams = params != null ? new Bundle(params) : new Bundle();
        // Locale.US keeps the lower-casing free of the device language. The two keys are put after
        // the copy, so they replace any screen_name or screen_class the caller passed.
        screenParams.putString("screen_name", screen.name().toLowerCase(Locale.US));
        screenParams.putString("screen_class", screenClass.getSimpleName());
        logEvent("screen_view", screenParams);
    }

    /**
     * logScreen, openScreen and trackScreen pass their arguments unchanged to logScreenView.
     */
    public void logScreen(Activity activity, Screens screen, Class<?> screenClass, Bundle params) {
        logScreenView(activity, screen, screenClass, params);
    }

    public void openScreen(Activity activity, Screens screen, Class<?> screenClass, Bundle params) {
        logScreenView(activity, screen, screenClass, params);
    }

    public void trackScreen(Activity activity, Screens screen, Class<?> screenClass, Bundle params) {
        logScreenView(activity, screen, screenClass, params);
    }

    public void logScreenRestart() {
        logEvent("on_screen_restart");
    }

    // endregion

    // region User properties

    public void initUserProperties() {
        // Stored as the text true or false.
        setUserProperty("authorized", String.valueOf(AuthManager.getInstance().hasAuthToken()));
    }

    public void initDeviceProperties() {
        setUserProperty("device", Build.MANUFACTURER + " " + Build.MODEL);
        setUserProperty("os_version", Build.VERSION.RELEASE);
    }

    public void initAppProperties() {
        Context context = TaxophoneApplication.instance();
        // If the package lookup fails, the error is logged and app_version keeps its earlier
        // value, or stays unset on a first call.
        try {
            setUserProperty("app_version",
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.getInstance().logCaughtError(e);
        }
    }

    public void initLocaleProperties() {
        // Locale.toString form, such as ru_RU.
        setUserProperty("locale", LocaleManager.getInstance().getLocale().toString());
    }

    public void initNotificationProperties() {
        // A snapshot taken at call time; later changes to the system setting show up only after
        // another call.
        setUserProperty("notifications_enabled",
                String.valueOf(NotificationManagerCompat.from(TaxophoneApplication.instance()).areNotificationsEnabled()));
    }

    /**
     * Refreshes the two properties that depend on sign-in and the chosen client.
     */
    public void updateUserProperties() {
        initUserProperties();
        setClientProperty();
    }

    public void setAuthorizedUser() {
        setUserProperty("user_type", "authorized");
    }

    public void setAnonymousUser() {
        setUserProperty("user_type", "anonymous");
    }

    public void setCityProperty() {
        City city = VtmGroupProvider.getInstance().getSelectedCity();
        // With no city chosen, the property is stored as null rather than removed.
        setUserProperty("city", city != null ? city.getName() : null);
    }

    public void setCompanyProperty() {
        setUserProperty("company", TaxiCompanyProvider.getInstance().getCompanyName());
    }

    public void setVtmProperty() {
        setUserProperty("vtm_group", VtmGroupProvider.getInstance().getCurrentGroupId());
    }

    public void setServerProperty() {
        Context context = TaxophoneApplication.instance();
        // Same preference lookup as ZenreNixApi uses for its base url, so this reports the server
        // the API client is calling.
        setUserProperty("server", context.getSharedPreferences(ZenreNixApi.PREFERENCES, Context.MODE_PRIVATE)
                .getString(ZenreNixApi.BASE_URL, context.getString(R.string.api_base_url)));
    }

    public void setCurrencyProperty() {
        setUserProperty("currency", PaymentManager.getInstance().getPaymentCurrency());
    }

    public void setClientProperty() {
        BonusInfo client = AccountHolder.getInstance().getCurrentClient();
        // No client stores null; a client with a null type stores the text null.
        setUserProperty("client_type", client != null ? String.valueOf(client.getType()) : null);
    }

    public void setCrewGroupChanged(boolean changed) {
        setUserProperty("crew_group_changed", String.valueOf(changed));
    }

    /**
     * Synchronized like logEvent, so properties and events share one lock.
     */
    private synchronized void setUserProperty(String name, String value) {
        userProperties.put(name, value);
        AppLogger.getInstance().debugWithTag(Analytics.class, TAG, "property " + name + " = " + value);
    }

    // endregion

    // region App start, menu and settings

    public void logAppLaunched() {
        // Each method in this region logs one fixed event name with no params.
        logEvent("on_app_launch");
    }

    public void logMenuScreenOpened() {
        logEvent("on_menu_open");
    }

    public void logPaymentOptionsOpened() {
        logEvent("on_menu_payment_options");
    }

    public void logFavoriteAddressesOpened() {
        logEvent("on_menu_favorite_addresses");
    }

    public void logSharingOpened() {
        logEvent("on_menu_sharing");
    }

    public void logTaxiCompanyOpened() {
        logEvent("on_menu_taxi_company");
    }

    public void logTariffsOpened() {
        logEvent("on_menu_tariffs_open");
    }

    public void logNewsOpened() {
        logEvent("on_menu_news");
    }

    public void logGuidesOpened() {
        logEvent("on_guides_open");
    }

    public void trackCityListOpened() {
        logEvent("on_city_list_open");
    }

    public void trackLanguageListOpened() {
        logEvent("on_language_list_open");
    }

    // endregion

    // region Main screen

    public void trackMapSearchOpened() {
        logEvent("on_map_search_open");
    }

    public void trackArrivalSelectionOpened() {
        logEvent("on_arrival_selection_open");
    }

    public void logTrackListOpened() {
        logEvent("on_track_list_open");
    }

    public void logTrackOpened() {
        logEvent("on_track_open");
    }

    public void trackBackPressed() {
        logEvent("on_back_pressed");
    }

    public void logCrewTypeDetailsOpened() {
        logEvent("on_crew_type_details_open");
    }

    public void logPreScreenCategoryClick() {
        logEvent("on_pre_screen_category_click");
    }

    public void logAddressesEditingShown() {
        logEvent("on_addresses_editing_show");
    }

    public void logAllAddressesEdited() {
        logEvent("on_all_addresses_edit");
    }

    public void trackStopAdded() {
        logEvent("on_stop_added");
    }

    public void trackStopRemoved() {
        logEvent("on_stop_removed");
    }

    /**
     * Logs on_track_stop_removed, a different name from the on_stop_removed of trackStopRemoved,
     * so the two are counted apart.
     */
    public void reportStopMoved() {
        logEvent("on_track_stop_moved");
    }

    public void reportStopRemoved() {
        logEvent("on_track_stop_removed");
    }

    public void onFavoriteTabOpened() {
        logEvent("on_favorite_tab_open");
    }

    public void onMapTabOpened() {
        logEvent("on_map_tab_open");
    }

    public void onFavoriteAdded() {
        logEvent("on_favorite_add");
    }

    public void logSpecialAddressSelected() {
        logEvent("on_special_address_select");
    }

    public void trackPreOrderTabSelected() {
        logEvent("on_pre_order_tab_select");
    }

    public void trackRequirementsTabSelected() {
        logEvent("on_requirements_tab_select");
    }

    public void logPartnerSelected() {
        logEvent("on_partner_select");
    }

    public void logFramePartnerSelected() {
        logEvent("on_frame_partner_select");
    }

    public void logPartnerConfirmed() {
        logEvent("on_partner_confirm");
    }

    // endregion

    // region Order

    /**
     * The next trackCrewSelected reports this source once.
     */
    public synchronized void setCrewSelectionSource(String source) {
        crewSelectionSource = source;
    }

    public void trackCrewSelected() {
        Bundle params = new Bundle();
        // The source is read and cleared under the lock, so two racing selections report it at
        // most once. With none set, source is null.
        synchronized (this) {
            params.putString("source", crewSelectionSource);
            crewSelectionSource = null;
        }
        // Called outside the block; logEvent takes the same lock itself.
        logEvent("on_crew_select", params);
    }

    public void trackOrderCleared() {
        logEvent("on_order_clear");
    }

    public void reportClientComing() {
        logEvent("on_client_coming");
    }

    public void reportAcceleration() {
        logEvent("on_order_acceleration");
    }

    public void reportOrderCancelled() {
        logEvent("on_order_cancelled");
    }

    public void onOrderFinished() {
        logEvent("on_order_finished");
    }

    public void logOrderClosed() {
        logEvent("on_order_close");
    }

    public void logOrderCompletionOpen() {
        logEvent("on_order_completion_open");
    }

    public void logRating(int rating) {
        Bundle params = new Bundle();
        params.putInt("rating", rating);
        logEvent("on_rating", params);
    }

    public void logRateAppAction(String action) {
        Bundle params = new Bundle();
        params.putString("action", action);
        logEvent("on_rate_app", params);
    }

    public void logActionButtonClick() {
        logEvent("on_action_button_click");
    }

    public void updateBlackList() {
        logEvent("on_black_list_update");
    }

    public void updateFavourites() {
        logEvent("on_favourites_update");
    }

    public void logSharingOpen() {
        logEvent("on_order_finish_sharing");
    }

    // endregion

    // region Payment

    public void logPaymentOptions(List<String> paymentTypes) {
        Bundle params = new Bundle();
        // The list is copied because putStringArrayList takes an ArrayList; null gives an empty
        // list.
        params.putStringArrayList("payment_types", paymentTypes != null ? new ArrayList<>(paymentTypes) : new ArrayList<>());
        logEvent("on_payment_options", params);
    }

    public void logPaymentOptionsOpen() {
        logEvent("on_order_finish_payment_options");
    }

    public void logPaymentSuccess() {
        logEvent("on_payment_success");
    }

    public void trackPaymentOptionsOpened() {
        logEvent("on_payment_options_list_open");
    }

    public void trackCardsCount(int count) {
        // Kept as a property rather than an event, so only the latest count remains.
        setUserProperty("cards_count", String.valueOf(count));
    }

    public void trackCardAdded() {
        logEvent("on_card_added");
    }

    public void trackGooglePaySelected() {
        logEvent("on_google_pay_select");
    }

    // endregion

    private static final class Event {
        /**
         * Immutable record of one event; the time is in epoch milliseconds.
         */
        private final String name;
        private final Bundle params;
        private final long time;

        Event(String name, Bundle params, long time) {
            this.name = name;
            this.params = params;
            this.time = time;
        }

        @Override
        public String toString() {
            // Gives text such as "on_rating at <millis> rating=5", with a key=value pair for each
            // param.
            StringBuilder text = new StringBuilder(name).append(" at ").append(time);
            for (String key : params.keySet()) {
                text.append(' ').append(key).append('=').append(params.get(key));
            }
            return text.toString();
        }
    }
}
