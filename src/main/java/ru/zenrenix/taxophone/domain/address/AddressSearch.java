package ru.zenrenix.taxophone.domain.address;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Single;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;
import ru.zenrenix.taxophone.api.double_gis.DoubleGisClient;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.preferences.AppPreferences;
import ru.zenrenix.taxophone.core.search.models.AddressRequest;
import ru.zenrenix.taxophone.domain.address.models.Address;
import ru.zenrenix.taxophone.domain.address.utils.AddressSource;
import ru.zenrenix.taxophone.domain.address.utils.AddressValidator;
import ru.zenrenix.taxophone.map.MapSettings;
import ru.zenrenix.taxophone.map.source.MapPreferences;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressSelectionType;

/**
 * The address search: suggestions for a typed query or a street and house, and the address at a
 * point of the map (reverse geocoding). It searches through the taxi service's server
 * (search_addresses, reverse_geocode; data {"addresses": [...]}) and through the 2GIS catalog when
 * the map settings choose 2GIS; the 2GIS key is the server's setting "double_gis_key".
 * <p>
 * It also holds the state of the search that the address views and the map share: the typed
 * query, whether the field is empty, whether geocoding of the map position runs, whether the
 * address is being picked on the map, and the last point sent to the geocoder.
 */
public class AddressSearch {

    /** Points closer than this (in metres) to the last one are not geocoded again */
    private static final double SAME_POINT_DISTANCE = 1;

    private static AddressSearch instance;

    private final Gson gson = new Gson();

    private String query;
    private volatile boolean searching;
    private boolean queryEmpty = true;
    private boolean mapSearchActive;
    private boolean suggestionEdited;
    private Address selectedAddress;
    private LatLng lastPoint;
    private Call<JsonObject> pendingCall;

    public static synchronized AddressSearch getInstance() {
        if (instance == null) {
            instance = new AddressSearch();
        }
        return instance;
    }

    // ================= Search =================

    /**
     * Searches the text, or, when the text is null, the street (with its house or district) of the
     * request. The result is the found addresses, best first.
     */
    public Single<ArrayList<Address>> search(String text, AddressRequest request, AddressSelectionType selectionType) {
        return Single.fromCallable(() -> {
            if (isDoubleGisUsed()) {
                return searchDoubleGis(text != null ? text : requestText(request));
            }
            Object type = selectionType != null ? selectionType.name() : null;
            JsonObject data;
            if (text != null) {
                data = requestData("search_addresses", "auth_token", getToken(), "text", text, "type", type);
            } else {
                data = requestData("search_addresses", "auth_token", getToken(),
                        "city", request != null ? request.getCity() : null,
                        "district", request != null ? request.getDistrict() : null,
                        "street", request != null ? request.getStreet() : null,
                        "house", request != null ? request.getHouse() : null,
                        "type", type);
            }
            return parseAddresses(data);
        });
    }

    /** The addresses at the position of the request, nearest first; empty when none is near */
    public Single<List<Address>> geocode(AddressRequest request) {
        return Single.fromCallable(() -> {
            if (isDoubleGisUsed()) {
                return reverseGeocodeDoubleGis(request.getLatitude(), request.getLongitude());
            }
            JsonObject data = requestData("reverse_geocode", "auth_token", getToken(),
                    "lat", request.getLatitude(), "lon", request.getLongitude());
            return parseAddresses(data);
        });
    }

    /** Whether a geocoder can be used: the server always, 2GIS with its key */
    public boolean isAvailable() {
        return !isDoubleGisUsed() || !TextUtils.isEmpty(getDoubleGisKey());
    }

    /**
     * A point is geocoded only when it is not the point geocoded last; an accepted point becomes
     * the last one.
     */
    public synchronized boolean shouldGeocode(LatLng point) {
        if (point == null) {
            return false;
        }
        if (lastPoint != null && AddressValidator.getDistance(lastPoint.latitude, lastPoint.longitude,
                point.latitude, point.longitude) < SAME_POINT_DISTANCE) {
            return false;
        }
        lastPoint = point;
        return true;
    }

    public boolean shouldProcess(LatLng point) {
        return shouldGeocode(point);
    }

    /** The running reverse geocoding call of 2GIS, which cancel() stops */
    public synchronized void registerCall(Call<JsonObject> call) {
        pendingCall = call;
    }

    /** Stops the reverse geocoding call that is running, if any */
    public synchronized void cancel() {
        if (pendingCall != null) {
            pendingCall.cancel();
            pendingCall = null;
        }
    }

    public void clearResults() {
        cancel();
    }

    // ================= State =================

    public String getQuery() {
        return query;
    }

    /** The text typed in the address field; null when no text search is going on */
    public void setQuery(String query) {
        this.query = query;
    }

    /** Whether the address field is empty: the views tell their listener only of an emptied field */
    public void setQueryEmpty(boolean queryEmpty) {
        this.queryEmpty = queryEmpty;
    }

    public void setEnabled(boolean enabled) {
        setQueryEmpty(enabled);
    }

    /** True while a typed query is being searched by the view itself */
    public boolean isQuerySuppressed() {
        return !queryEmpty;
    }

    public boolean isBusy() {
        return isQuerySuppressed();
    }

    /** Whether the address at the map position is being looked up */
    public void setSearching(boolean searching) {
        this.searching = searching;
    }

    public void setInProgress(boolean inProgress) {
        setSearching(inProgress);
    }

    public boolean isSearching() {
        return searching;
    }

    public boolean isActive() {
        return isSearching();
    }

    /** The client picks the address by moving the map; the markers of the order's addresses are hidden meanwhile */
    public void setMapSearchActive(boolean active) {
        this.mapSearchActive = active;
    }

    public void setMapSearchEnabled(boolean enabled) {
        setMapSearchActive(enabled);
    }

    public boolean isAddressesHidden() {
        return mapSearchActive;
    }

    /**
     * Whether the text of a chosen suggestion is being edited; the suggestions then refine it and
     * keep its own entry.
     */
    public void setSuggestionEdited(boolean edited) {
        this.suggestionEdited = edited;
    }

    public boolean isRefining() {
        return suggestionEdited;
    }

    public boolean isLoaded() {
        return suggestionEdited;
    }

    /** The address chosen in another way than on the map, which ends picking on the map */
    public void setSelectedAddress(Address address) {
        this.selectedAddress = address;
        this.mapSearchActive = false;
    }

    // ================= Server =================

    private static String getToken() {
        return AuthManager.getInstance().getSavedUserId();
    }

    private static JsonObject requestData(String method, Object... fields) throws IOException {
        return ZenreNixApi.getInstance().requestData(method, fields);
    }

    private ArrayList<Address> parseAddresses(JsonObject data) {
        ArrayList<Address> addresses = gson.fromJson(data.get("addresses"), new TypeToken<ArrayList<Address>>() { }.getType());
        return addresses != null ? addresses : new ArrayList<>();
    }

    private static String requestText(AddressRequest request) {
        if (request == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (String part : new String[]{request.getCity(), request.getDistrict(), request.getStreet(), request.getHouse()}) {
            if (!TextUtils.isEmpty(part)) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(part);
            }
        }
        return text.toString();
    }

    // ================= 2GIS =================

    private static boolean isDoubleGisUsed() {
        return MapSettings.getInstance().getMapType() == MapSettings.MapType.DOUBLE_GIS;
    }

    private static String getDoubleGisKey() {
        return AppPreferences.getInstance().getString("double_gis_key");
    }

    private ArrayList<Address> searchDoubleGis(String text) throws IOException {
        MapSettings settings = MapSettings.getInstance();
        Response<JsonObject> response = DoubleGisClient.getInstance().geocode(text, MapPreferences.getTaxiServiceRadius(),
                String.valueOf(settings.getLatitude()), String.valueOf(settings.getLongitude()), getDoubleGisKey(), null);
        return parseDoubleGis(response);
    }

    private ArrayList<Address> reverseGeocodeDoubleGis(double lat, double lon) throws IOException {
        Response<JsonObject> response = DoubleGisClient.getInstance().reverseGeocode(String.valueOf(lat),
                String.valueOf(lon), getDoubleGisKey(), null);
        synchronized (this) {
            pendingCall = null;
        }
        return parseDoubleGis(response);
    }

    /**
     * Reads the items of a 2GIS catalog answer: {"result": {"items": [{"id", "name",
     * "address_name", "building_name", "type", "point": {"lat", "lon"}, "adm_div": [{"type",
     * "name"}], "address": {"components": [{"number"}]}}]}}. No items give an empty list.
     */
    private ArrayList<Address> parseDoubleGis(Response<JsonObject> response) throws IOException {
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException("2gis: no answer");
        }
        ArrayList<Address> addresses = new ArrayList<>();
        JsonObject result = response.body().has("result") && response.body().get("result").isJsonObject()
                ? response.body().getAsJsonObject("result") : null;
        if (result == null || !result.has("items") || !result.get("items").isJsonArray()) {
            return addresses;
        }
        for (JsonElement element : result.getAsJsonArray("items")) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject item = element.getAsJsonObject();
            JsonObject address = new JsonObject();
            String title = text(item, "address_name");
            address.addProperty("title", TextUtils.isEmpty(title) ? text(item, "name") : title);
            address.addProperty("gisId", text(item, "id"));
            address.addProperty("extraInfo", text(item, "building_name"));
            address.addProperty("source", AddressSource.Type.DOUBLE_GIS.name());
            String type = text(item, "type");
            address.addProperty("type", ("building".equals(type) ? Address.Type.HOUSE
                    : "street".equals(type) ? Address.Type.STREET : Address.Type.POINT).name());
            if (item.has("point") && item.get("point").isJsonObject()) {
                JsonObject point = item.getAsJsonObject("point");
                address.addProperty("lat", point.get("lat").getAsDouble());
                address.addProperty("lon", point.get("lon").getAsDouble());
            }
            if (item.has("adm_div") && item.get("adm_div").isJsonArray()) {
                JsonArray divisions = item.getAsJsonArray("adm_div");
                for (JsonElement division : divisions) {
                    if (!division.isJsonObject()) {
                        continue;
                    }
                    String divisionType = text(division.getAsJsonObject(), "type");
                    String name = text(division.getAsJsonObject(), "name");
                    if ("city".equals(divisionType)) {
                        address.addProperty("city", name);
                        address.addProperty("subtitle", name);
                    } else if ("district".equals(divisionType)) {
                        address.addProperty("district", name);
                    }
                }
            }
            if (item.has("address") && item.get("address").isJsonObject()
                    && item.getAsJsonObject("address").has("components")
                    && item.getAsJsonObject("address").get("components").isJsonArray()) {
                for (JsonElement component : item.getAsJsonObject("address").getAsJsonArray("components")) {
                    if (component.isJsonObject() && !TextUtils.isEmpty(text(component.getAsJsonObject(), "number"))) {
                        address.addProperty("house", text(component.getAsJsonObject(), "number"));
                        break;
                    }
                }
            }
            addresses.add(gson.fromJson(address, Address.class));
        }
        return addresses;
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }
}
