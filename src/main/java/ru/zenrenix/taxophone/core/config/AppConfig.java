package ru.zenrenix.taxophone.core.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import retrofit2.Response;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.api.zenrenix.errors.ApiErrorException;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.account.AccountHolder;
import ru.zenrenix.taxophone.core.config.referral.ReferralData;
import ru.zenrenix.taxophone.core.preferences.AppPreferences;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.core.tariffs.models.Tariff;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.domain.guides.GuidesProvider;
import ru.zenrenix.taxophone.domain.time.ServerClock;
import ru.zenrenix.taxophone.managers.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroup;

/**
 * The app's config.
 * <p>
 * The static part is a key-value store of the app's own values (SharedPreferences "app_config").
 * <p>
 * The instance is the config of the current group from the server (get_config: {"api_key": ...,
 * "settings": {name: value}, "tariff": {...}, "promotion": {...}}): the API key, the group's
 * settings and tariff (kept in AppPreferences, where the feature flags are read), and, for a
 * signed-in client, their promotion: the promo code to share, its link and text, and the bonuses of
 * the first three rides. Loading it also loads the group's company and guides and synchronizes the
 * server's clock. It also keeps the state of a referral link the app was opened with.
 */
public class AppConfig {
    private static final String PREFERENCES = "app_config";

    private static final String REF_NOT_OPENED_FROM_LINK = "REF_NOT_OPENED_FROM_LINK";

    private static AppConfig instance;
    private static SharedPreferences preferences;

    private final Gson gson = new Gson();
    private final BehaviorSubject<Boolean> serverConnection = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> cardsSubject = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> statusSubject = BehaviorSubject.create();

    private volatile VtmGroup vtmGroup;
    /** True once the config of vtmGroup is loaded. */
    private volatile boolean initialized;
    private volatile String apiKey;
    private volatile Promotion promotion = new Promotion();
    private ReferralData referralData = new ReferralData();

    /** The promotion of the signed-in client, as the server gives it. */
    private static class Promotion {
        private String promoCode;
        private String promoId;
        private boolean promoActive;
        private boolean promoExpired;
        /** The code of the client who invited this one, once entered. */
        private String referralCode;
        private String link;
        private String sharingText;
        private double firstAmount;
        private double firstPercent;
        private double secondAmount;
        private double secondPercent;
        private double thirdAmount;
        private double thirdPercent;
        /** How the server took the referral link the app was opened with (REF_...). */
        private String referralStatus;
        private String referrerName;
        /** The group of the referral link, when it is not the current one. */
        private String referralGroupName;
    }

    private AppConfig() {
    }

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    // region Key-value store

    public static synchronized void init() {
        preferences = TaxophoneApplication.instance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        getInstance();
    }

    private static synchronized SharedPreferences preferences() {
        if (preferences == null) {
            init();
        }
        return preferences;
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key) {
        return preferences().getInt(key, 0);
    }

    public static void putInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long defaultValue) {
        return preferences().getLong(key, defaultValue);
    }

    public static void putLong(String key, long value) {
        preferences().edit().putLong(key, value).apply();
    }

    /** Doubles are stored as floats (putFloat). */
    public static double getDouble(String key, double defaultValue) {
        return preferences().getFloat(key, (float) defaultValue);
    }

    public static void putFloat(String key, float value) {
        preferences().edit().putFloat(key, value).apply();
    }

    public static String getString(String key) {
        return preferences().getString(key, null);
    }

    public static void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    /** A copy of the stored set, empty when none is stored. */
    public static Set<String> getStringSet(String key) {
        return new HashSet<>(preferences().getStringSet(key, new HashSet<>()));
    }

    public static void putStringSet(String key, Set<String> value) {
        preferences().edit().putStringSet(key, value).apply();
    }

    public static void remove(String key) {
        preferences().edit().remove(key).apply();
    }

    // endregion

    // region Loading

    /** The group whose config is wanted; another group than the loaded one makes it load again. */
    public synchronized void setVtmGroup(VtmGroup group) {
        String loadedId = vtmGroup != null ? vtmGroup.getId() : null;
        if (group == null || !group.getId().equals(loadedId)) {
            initialized = false;
        }
        vtmGroup = group;
    }

    /** Loads the config unless it is loaded, then synchronizes the clock; emits true. */
    public Observable<Boolean> observeInitialized() {
        return Observable.fromCallable(() -> {
            if (!initialized) {
                requestConfig();
            }
            return true;
        }).flatMap(loaded -> ServerClock.getInstance().sync().toObservable());
    }

    /** Loads the config again; emits true. */
    public Observable<Boolean> load() {
        return Observable.fromCallable(() -> {
            requestConfig();
            return true;
        });
    }

    /** Checks and restores the saved session of the client; emits its result. */
    public Observable<Boolean> observeLoginState() {
        return AuthManager.getInstance().authenticate().toObservable();
    }

    /**
     * Loads the client's data once signed in: the config with their promotion, the
     * special-transport bundles where the group has special transport (with the client info, which
     * opens the bundle screens), and the current orders (the start routes by their count); emits true.
     */
    public Observable<Boolean> observeDataState() {
        return load().flatMap(loaded -> AppSettings.getInstance().isSpecialTransportEnabled()
                ? AppSettings.getInstance().loadBundles().flatMap(bundles -> AccountHolder.getInstance().loadClientInfo())
                        .map(clients -> true).toObservable()
                : Observable.just(true))
                .flatMap(loaded -> OrderManager.getInstance().y0().toObservable().map(orders -> true));
    }

    /** Whether the server answers: emitted on every config request. */
    public Observable<Boolean> observeServerConnection() {
        return serverConnection;
    }

    /** Whether card payment is set up, emitted on every config loaded. */
    public Observable<Boolean> observeCards() {
        return cardsSubject;
    }

    /** Whether payment is available, emitted on every config loaded. */
    public Observable<Boolean> observeStatus() {
        return statusSubject;
    }

    /** Loads the config of the group set, or else of the group chosen (also before groups are loaded). */
    private synchronized void requestConfig() throws IOException {
        String groupId = vtmGroup != null ? vtmGroup.getId() : VtmGroupProvider.getInstance().getCurrentGroupId();
        String authToken = AuthManager.getInstance().getSavedUserId();
        Response<JsonObject> response = ZenreNixApi.getInstance().request("get_config",
                "group_id", groupId,
                "auth_token", TextUtils.isEmpty(authToken) ? null : authToken);
        serverConnection.onNext(response != null);
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException("get_config: no answer");
        }
        JsonObject json = response.body();
        int code = json.get("code").getAsInt();
        if (code != 0) {
            if (ApiErrorException.isApiErrorCode(code)) throw new ApiErrorException();
            throw new IOException(String.valueOf(code));
        }
        JsonObject data = json.getAsJsonObject("data");
        apiKey = data.get("api_key").getAsString();
        AppPreferences.getInstance().setSettings(data.getAsJsonObject("settings"));
        AppPreferences.getInstance().setTariff(gson.fromJson(data.get("tariff"), Tariff.class));
        Promotion loaded = gson.fromJson(data.get("promotion"), Promotion.class);
        Promotion fresh = loaded != null ? loaded : new Promotion();
        if (fresh.referralStatus == null) {
            fresh.referralStatus = promotion.referralStatus;
            fresh.referrerName = promotion.referrerName;
            fresh.referralGroupName = promotion.referralGroupName;
            if (fresh.referralCode == null) {
                fresh.referralCode = promotion.referralCode;
            }
        }
        promotion = fresh;
        TaxiCompanyProvider.getInstance().loadCompany(groupId);
        GuidesProvider.getInstance().loadGuides(groupId);
        initialized = true;
        cardsSubject.onNext(isPaymentConfigured());
        statusSubject.onNext(isPaymentAvailable());
    }

    /** True when the config is loaded and the service works for the group. */
    public static boolean isAvailable(Context context) {
        return getInstance().initialized && AppPreferences.getInstance().getBoolean("service_available");
    }

    public String getApiKey() {
        return apiKey;
    }

    // endregion

    // region Settings of the group

    public boolean isBillingEnabled() {
        return AppPreferences.getInstance().getBoolean("billing_enabled");
    }

    public boolean isBalanceInMenuEnabled() {
        return AppPreferences.getInstance().getBoolean("balance_in_menu");
    }

    public boolean isCancelReasonEnabled() {
        return AppPreferences.getInstance().getBoolean("cancel_reason_enabled");
    }

    /** The text about the terms of cancelling shown before an order is cancelled. */
    public String getCancellationInfo() {
        return AppPreferences.getInstance().getString("cancellation_info");
    }

    /** The address of the service's privacy policy. */
    public String getPrivacyPolicyUrl() {
        return AppPreferences.getInstance().getString("privacy_policy_url");
    }

    public boolean isAddressRestoreEnabled() {
        return AppPreferences.getInstance().getBoolean("address_restore_enabled");
    }

    public boolean isDefaultMapSetupDisabled() {
        return AppPreferences.getInstance().getBoolean("disable_default_map_setup");
    }

    public boolean isLocationRequestDisabled() {
        return AppPreferences.getInstance().getBoolean("disable_location_request");
    }

    public boolean isPaymentAvailable() {
        return AppPreferences.getInstance().getBoolean("payment_available");
    }

    public boolean isPaymentConfigured() {
        return AppPreferences.getInstance().getBoolean("payment_configured");
    }

    public boolean isReferralEnabled() {
        return AppPreferences.getInstance().getBoolean("referral_enabled");
    }

    public boolean isSharingEnabled() {
        return AppPreferences.getInstance().getBoolean("sharing_enabled");
    }

    /** Asking to rate the app is on in the group's settings and the client has not turned it off. */
    public boolean isRateAppEnabled() {
        return AppPreferences.getInstance().getBoolean("rate_app_enabled") && !getBoolean("rate_app_disabled", false);
    }

    public boolean canShowRateApp() {
        return isRateAppEnabled();
    }

    public void disableRateApp() {
        putBoolean("rate_app_disabled", true);
    }

    /** The sharing screen was offered after an order. */
    public void onSharingShown() {
        putLong("sharing_shown_time", System.currentTimeMillis());
    }

    // endregion

    // region Promotion

    public String getPromoCode() {
        return promotion.promoCode;
    }

    /** The promo code to share, "" when there is none. */
    public String getCodeValue() {
        return promotion.promoCode != null ? promotion.promoCode : "";
    }

    public boolean hasPromoCode() {
        return !TextUtils.isEmpty(promotion.promoCode);
    }

    public String getPromoId() {
        return promotion.promoId;
    }

    public boolean isPromoCodeActive() {
        return hasPromoCode() && promotion.promoActive;
    }

    public boolean isPromoCodeExpired() {
        return promotion.promoExpired;
    }

    public String getReferralCode() {
        return promotion.referralCode;
    }

    public boolean hasReferralCode() {
        return !TextUtils.isEmpty(promotion.referralCode);
    }

    public String getLink() {
        return promotion.link;
    }

    public String getSharingText() {
        return promotion.sharingText;
    }

    public double getFirstAmount() {
        return promotion.firstAmount;
    }

    public double getFirstPercent() {
        return promotion.firstPercent;
    }

    public double getSecondAmount() {
        return promotion.secondAmount;
    }

    public double getSecondPercent() {
        return promotion.secondPercent;
    }

    public double getThirdAmount() {
        return promotion.thirdAmount;
    }

    public double getThirdPercent() {
        return promotion.thirdPercent;
    }

    /** When the client last shared their code, in epoch milliseconds. */
    public void setShareTime(long time) {
        putLong("share_time", time);
    }

    // endregion

    // region Referral link

    /** What the referral link brings to the order. */
    public synchronized ReferralData getReferralData() {
        return referralData;
    }

    /** How the server took the referral link (REF_...), REF_NOT_OPENED_FROM_LINK without one. */
    public String getReferralStatus() {
        return promotion.referralStatus != null ? promotion.referralStatus : REF_NOT_OPENED_FROM_LINK;
    }

    public String getReferrerName() {
        return promotion.referrerName;
    }

    /** How the server took the referral link (apply_referral_link): status, inviter, code and group. */
    public synchronized void setReferralResult(String status, String referrerName, String referralCode, String groupName) {
        promotion.referralStatus = status;
        promotion.referrerName = referrerName;
        promotion.referralCode = referralCode;
        promotion.referralGroupName = groupName;
    }

    public String getWrongVtmMessage(Context context) {
        return context.getString(R.string.activity_referral_link_warning_wrong_vtm, promotion.referralGroupName);
    }

    /** Forgets what the referral link brought to the order. */
    public synchronized void reset() {
        referralData = new ReferralData();
    }

    public void clearState() {
        reset();
    }

    public void resetState() {
        reset();
    }

    // endregion
}
