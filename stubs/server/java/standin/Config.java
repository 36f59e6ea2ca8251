/* Part of the stand-in server (see StandInServer): cities and groups, the config, company and guides of each
 * group, the server's clock and the push tokens. A fresh server has one city with one group, so a fresh install
 * starts without a choice of city or group; tests add more with addCity/addGroup. */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Config {
    public static final int UNKNOWN_GROUP = 2;

    public static final String CITY = "Demo City";
    public static final String GROUP = "1";

    /** The key of the 2GIS geocoder (DoubleGis) the config gives the app (setting double_gis_key). */
    public static final String DOUBLE_GIS_KEY = "standin-2gis-key";

    /** The API key the config gives the app. */
    public String apiKey = "standin-api-key";
    /** Added to the machine's clock to make the server's. */
    public long clockOffsetMillis;
    /** The push token and the push setting each phone registered last. */
    public final Map<String, String> pushTokens = new HashMap<>();
    public final Map<String, Boolean> pushEnabled = new HashMap<>();

    private final JsonArray cities = new JsonArray();
    private final JsonArray groups = new JsonArray();
    private final Map<String, JsonObject> settings = new LinkedHashMap<>();
    private final Map<String, JsonObject> companies = new LinkedHashMap<>();
    private final Map<String, JsonObject> guides = new LinkedHashMap<>();
    private final Set<String> activePromoCodes = new HashSet<>();
    private Accounts accounts;

    public Config() {
        addCity(CITY);
        addGroup(GROUP, "Taxophone", CITY);
    }

    void register(StandInServer server) {
        accounts = server.accounts;
        server.on("get_vtm_groups", this::getGroups);
        server.on("get_config", this::getConfig);
        server.on("get_company_info", this::getCompanyInfo);
        server.on("get_guides", this::getGuides);
        server.on("get_server_time", this::getServerTime);
        server.on("register_push_token", this::registerPushToken);
    }

    /** The dispatcher turns the promo code of a client (by phone) on or off; the config tells it as promoActive. */
    public void setPromoCodeActive(String phone, boolean active) {
        if (active) {
            activePromoCodes.add(phone);
        } else {
            activePromoCodes.remove(phone);
        }
    }

    public void addCity(String name) {
        JsonObject city = new JsonObject();
        city.addProperty("name", name);
        cities.add(city);
    }

    /** A group of the city, with the default settings, company and (no) guides. */
    public void addGroup(String id, String name, String city) {
        JsonObject group = new JsonObject();
        group.addProperty("id", id);
        group.addProperty("name", name);
        group.addProperty("city", city);
        groups.add(group);
        settings.put(id, defaultSettings());
        companies.put(id, defaultCompany(name));
        JsonObject groupGuides = new JsonObject();
        groupGuides.addProperty("version", 1);
        groupGuides.add("guides", new JsonArray());
        guides.put(id, groupGuides);
    }

    /** The settings of the group (name to value), as the config gives them; tests may change them. */
    public JsonObject settings(String groupId) {
        return settings.get(groupId);
    }

    /** The company of the group (name, phone, infoUrl, updateUrl, tariffs, contact, personalData). */
    public JsonObject company(String groupId) {
        return companies.get(groupId);
    }

    /** The guides of the group: version, guides [{image, preview}], guides_background, discounts_image, ... */
    public JsonObject guides(String groupId) {
        return guides.get(groupId);
    }

    private static JsonObject defaultSettings() {
        JsonObject values = new JsonObject();
        values.addProperty("service_available", true);
        // the service takes orders from signed-in clients only
        values.addProperty("auth_required", true);
        values.addProperty("app_mode", 0);
        values.addProperty("use_destination", true);
        values.addProperty("use_stops", true);
        values.addProperty("use_prior_orders", true);
        values.addProperty("use_order_comment", true);
        values.addProperty("use_calc_order_cost", true);
        values.addProperty("entrance_field", 1);
        values.addProperty("payment_available", true);
        values.addProperty("payment_configured", true);
        values.addProperty("billing_enabled", true);
        values.addProperty("balance_in_menu", true);
        values.addProperty("referral_enabled", true);
        values.addProperty("sharing_enabled", true);
        values.addProperty("rate_app_enabled", true);
        values.addProperty("guides_enabled", true);
        values.addProperty("news_enabled", true);
        values.addProperty("location_api", 0);
        values.addProperty("privacy_policy_url", "https://taxophone.example/privacy");
        // The map opens on the city centre until the location is known.
        values.addProperty("map_latitude", "55.751244");
        values.addProperty("map_longitude", "37.618423");
        values.addProperty("map_zoom", 16);
        // The service area: 50 km (in metres) around the city centre.
        values.addProperty("radius_of_taxi_service", 50000);
        values.addProperty("double_gis_key", DOUBLE_GIS_KEY);
        // The main screen in its plain form: tariffs on the first screen, no extra screens or
        // options.
        values.addProperty("work_mode", 0);
        values.addProperty("middle_screen", false);
        values.addProperty("pre_screen", false);
        values.addProperty("tabbed_menu", false);
        values.addProperty("super_groups", false);
        values.addProperty("non_city_orders", false);
        values.addProperty("hide_crew_info", false);
        values.addProperty("auto_pay", false);
        values.addProperty("accelerations", "[]");
        values.addProperty("use_passenger_count", false);
        values.addProperty("use_child_count", false);
        // Payment: cash and bound cards (through the gateway's card form); Google Pay is off
        // unless a test turns it on.
        values.addProperty("payment_amount_format", "%.2f \u20bd");
        values.addProperty("payment_number_format", "%.2f");
        values.addProperty("payment_card_mask", "**** %s");
        values.addProperty("payment_cards_limit", 5);
        values.addProperty("payment_merchant_id", "standin-merchant");
        values.addProperty("payment_merchant_key", "");
        values.addProperty("payment_merchant_name", "Taxophone");
        values.addProperty("payment_form", "webform");
        values.addProperty("payment_gateway", "standin");
        values.addProperty("payment_type", "card");
        values.addProperty("payment_calc_mode", false);
        values.addProperty("payment_card_disabled", false);
        values.addProperty("payment_cards_enabled", true);
        values.addProperty("payment_cashless_enabled", false);
        values.addProperty("payment_cashless_only", false);
        values.addProperty("payment_entity_allowed", false);
        values.addProperty("payment_google_pay_enabled", false);
        values.addProperty("payment_postpay", true);
        values.addProperty("payment_prepay_required", false);
        values.addProperty("payment_terminal_enabled", false);
        values.addProperty("payment_test_mode", false);
        values.addProperty("payment_feature_calc", false);
        values.addProperty("payment_feature_fast_checkout", false);
        values.addProperty("payment_feature_postpayment", true);
        values.addProperty("payment_feature_prepayment", false);
        values.addProperty("payment_feature_terminal", false);
        values.addProperty("client_payment_currency", "RUB");
        values.addProperty("client_payment_base_amount", 0);
        values.addProperty("client_payment_max_tip", 500);
        values.addProperty("client_payment_tips_percent", 10);
        values.addProperty("client_payment_card_allowed", true);
        values.addProperty("client_payment_card_tips_allowed", true);
        values.addProperty("client_payment_cash_allowed", true);
        values.addProperty("client_payment_cash_only", false);
        values.addProperty("client_payment_cashless_allowed", false);
        return values;
    }

    private static JsonObject defaultCompany(String name) {
        JsonObject company = new JsonObject();
        company.addProperty("name", name);
        company.addProperty("phone", "+70000000000");
        company.addProperty("tariffs", "<h3>Economy</h3><p>Boarding 100, then 20 a kilometre.</p>");
        JsonObject contact = new JsonObject();
        contact.addProperty("name", "Support");
        company.add("contact", contact);
        JsonObject personalData = new JsonObject();
        personalData.addProperty("name", "Personal data");
        personalData.addProperty("requestAddress", "privacy@taxophone.example");
        company.add("personalData", personalData);
        return company;
    }

    private JsonObject getGroups(Map<String, String> form) {
        JsonObject data = new JsonObject();
        data.add("cities", cities.deepCopy());
        data.add("groups", groups.deepCopy());
        return StandInServer.ok(data);
    }

    private JsonObject getConfig(Map<String, String> form) {
        JsonObject groupSettings = settings.get(form.get("group_id"));
        if (groupSettings == null) {
            return StandInServer.error(UNKNOWN_GROUP, "unknown group");
        }
        JsonObject data = new JsonObject();
        data.addProperty("api_key", apiKey);
        data.add("settings", groupSettings.deepCopy());
        data.add("tariff", new JsonObject());
        String phone = form.containsKey("auth_token") ? accounts.phoneOf(form.get("auth_token")) : null;
        if (phone != null) {
            data.add("promotion", promotion(phone));
        }
        return StandInServer.ok(data);
    }

    /** The promo code of a client: TX and the last four digits of the phone. */
    private JsonObject promotion(String phone) {
        String digits = phone.replaceAll("\\D", "");
        String code = "TX" + digits.substring(Math.max(0, digits.length() - 4));
        JsonObject promotion = new JsonObject();
        promotion.addProperty("promoCode", code);
        promotion.addProperty("promoId", code);
        promotion.addProperty("promoActive", activePromoCodes.contains(phone));
        promotion.addProperty("link", "https://taxophone.example/invite/" + code);
        promotion.addProperty("sharingText", "Ride with Taxophone: enter my code " + code);
        promotion.addProperty("firstAmount", 100);
        promotion.addProperty("secondAmount", 50);
        promotion.addProperty("thirdAmount", 50);
        return promotion;
    }

    private JsonObject getCompanyInfo(Map<String, String> form) {
        JsonObject company = companies.get(form.get("group_id"));
        return company == null ? StandInServer.error(UNKNOWN_GROUP, "unknown group") : StandInServer.ok(company.deepCopy());
    }

    private JsonObject getGuides(Map<String, String> form) {
        JsonObject groupGuides = guides.get(form.get("group_id"));
        return groupGuides == null ? StandInServer.error(UNKNOWN_GROUP, "unknown group") : StandInServer.ok(groupGuides.deepCopy());
    }

    private JsonObject getServerTime(Map<String, String> form) {
        ZoneId zone = ZoneId.systemDefault();
        LocalDateTime now = LocalDateTime.now(zone).plusNanos(clockOffsetMillis * 1_000_000L);
        JsonObject data = new JsonObject();
        data.addProperty("time", now.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        data.addProperty("utc_offset", zone.getRules().getOffset(now.atZone(zone).toInstant()).getTotalSeconds() / 60);
        return StandInServer.ok(data);
    }

    private JsonObject registerPushToken(Map<String, String> form) {
        String phone = accounts.phoneOf(form.get("auth_token"));
        if (phone == null) {
            return StandInServer.error(Accounts.INVALID_SESSION, "invalid session");
        }
        pushTokens.put(phone, form.get("token"));
        pushEnabled.put(phone, Boolean.parseBoolean(form.get("enabled")));
        return StandInServer.ok(null);
    }
}
