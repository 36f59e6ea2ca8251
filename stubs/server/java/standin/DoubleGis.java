/* Stand-in for the 2GIS catalog's geocoder (https://catalog.api.2gis.ru/), which can't be reached here: a small working
 * replacement of the two calls the app declares in ru.zenrenix.taxophone.api.double_gis.DoubleGisApiService, both a GET
 * of 3.0/items/geocode: forward (q, within radius metres of lat, lon) and reverse (lat, lon). It answers from the
 * stand-in's own addresses (Geo) in the catalog's shape, {"meta": {"code"}, "result": {"total", "items": [{"id", "name",
 * "address_name", "type", "point": {"lat", "lon"}, "adm_div": [{"type", "name"}], "address": {"components":
 * [{"number"}]}}]}}, and only to the key the stand-in's config gives (Config.DOUBLE_GIS_KEY, the setting double_gis_key).
 * StandInServer serves it on its own port; the app's preference "double_gis_url" of the preferences "api" points
 * DoubleGisClient at it. */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DoubleGis {
    public static final String PATH = "/3.0/items/geocode";

    private final StandInServer server;

    DoubleGis(StandInServer server) {
        this.server = server;
    }

    void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = StandInServer.parseForm(
                new ByteArrayInputStream((query != null ? query : "").getBytes(StandardCharsets.UTF_8)));
        JsonObject answer;
        synchronized (server) {
            answer = answer(params);
        }
        int status = answer.getAsJsonObject("meta").get("code").getAsInt();
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status == 404 ? 200 : status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject answer(Map<String, String> params) {
        if (!Config.DOUBLE_GIS_KEY.equals(params.get("key"))) {
            return meta(403);
        }
        List<JsonObject> found = new ArrayList<>();
        try {
            double lat = Double.parseDouble(params.get("lat"));
            double lon = Double.parseDouble(params.get("lon"));
            if (params.containsKey("q")) {
                double radius = Double.parseDouble(params.getOrDefault("radius", "0"));
                for (JsonObject address : server.geo.withWords(params.get("q"))) {
                    if (radius <= 0 || Geo.distance(lat, lon, address) <= radius) {
                        found.add(address);
                    }
                }
            } else if (server.geo.nearest(lat, lon) != null) {
                found.add(server.geo.nearest(lat, lon));
            }
        } catch (NullPointerException | NumberFormatException e) {
            return meta(400);
        }
        if (found.isEmpty()) {
            return meta(404);
        }
        JsonArray items = new JsonArray();
        for (JsonObject address : found.subList(0, Math.min(found.size(), Geo.MAX_RESULTS))) {
            items.add(item(address));
        }
        JsonObject result = new JsonObject();
        result.addProperty("total", found.size());
        result.add("items", items);
        JsonObject answer = meta(200);
        answer.add("result", result);
        return answer;
    }

    /** An address of Geo as a catalog item: a house is a building, a street a street, a place an attraction. */
    private static JsonObject item(JsonObject address) {
        String title = address.get("title").getAsString();
        String type = address.get("type").getAsString();
        JsonObject item = new JsonObject();
        item.addProperty("id", Integer.toHexString(title.hashCode()));
        item.addProperty("name", title);
        item.addProperty("type", "HOUSE".equals(type) ? "building" : "STREET".equals(type) ? "street" : "attraction");
        JsonObject point = new JsonObject();
        point.addProperty("lat", address.get("lat").getAsDouble());
        point.addProperty("lon", address.get("lon").getAsDouble());
        item.add("point", point);
        JsonArray divisions = new JsonArray();
        divisions.add(division("city", address.get("city").getAsString()));
        divisions.add(division("district", address.get("district").getAsString()));
        item.add("adm_div", divisions);
        if (address.has("house")) {
            item.addProperty("address_name", title);
            JsonObject number = new JsonObject();
            number.addProperty("type", "street_number");
            number.addProperty("number", address.get("house").getAsString());
            JsonArray components = new JsonArray();
            components.add(number);
            JsonObject houseAddress = new JsonObject();
            houseAddress.add("components", components);
            item.add("address", houseAddress);
        }
        return item;
    }

    private static JsonObject division(String type, String name) {
        JsonObject division = new JsonObject();
        division.addProperty("type", type);
        division.addProperty("name", name);
        return division;
    }

    private static JsonObject meta(int code) {
        JsonObject meta = new JsonObject();
        meta.addProperty("code", code);
        JsonObject answer = new JsonObject();
        answer.add("meta", meta);
        return answer;
    }
}
