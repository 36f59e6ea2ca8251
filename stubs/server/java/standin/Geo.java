/* Part of the stand-in server (see StandInServer): the address base of the seeded city (Config.CITY), searched by
 * text or by street and house (search_addresses), and the address at a point (reverse_geocode). An address is as
 * the app reads it: title, subtitle, city, district, house, lat, lon, type (HOUSE, STREET or POINT) and source.
 * The 2GIS geocoder's stand-in (DoubleGis) answers from it too. */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Geo {
    /** How far (in metres) from a point the address at that point may lie. */
    public static final double REVERSE_RADIUS = 500;
    /** The most addresses one search gives. */
    public static final int MAX_RESULTS = 10;

    /** The address base. */
    public final List<JsonObject> addresses = new ArrayList<>();

    public Geo() {
        addStreet("Main Street", "Central", 55.7542, 37.6205);
        addHouse("Main Street", "1", "Central", 55.7540, 37.6200);
        addHouse("Main Street", "5", "Central", 55.7545, 37.6212);
        addHouse("Main Street", "12", "Central", 55.7551, 37.6226);
        addStreet("Park Avenue", "Riverside", 55.7502, 37.6105);
        addHouse("Park Avenue", "10", "Riverside", 55.7500, 37.6100);
        addHouse("Park Avenue", "24", "Riverside", 55.7511, 37.6131);
        addHouse("River Embankment", "3", "Riverside", 55.7490, 37.6230);
        addHouse("Station Square", "2", "Central", 55.7580, 37.6250);
        addPoint("Demo City Airport", "North", 55.9726, 37.4146);
    }

    void register(StandInServer server) {
        server.on("search_addresses", this::search);
        server.on("reverse_geocode", this::reverseGeocode);
    }

    public void addStreet(String street, String district, double lat, double lon) {
        addresses.add(address(street, "STREET", null, district, lat, lon));
    }

    public void addHouse(String street, String house, String district, double lat, double lon) {
        addresses.add(address(street + ", " + house, "HOUSE", house, district, lat, lon));
    }

    public void addPoint(String name, String district, double lat, double lon) {
        addresses.add(address(name, "POINT", null, district, lat, lon));
    }

    private static JsonObject address(String title, String type, String house, String district, double lat, double lon) {
        JsonObject address = new JsonObject();
        address.addProperty("title", title);
        address.addProperty("subtitle", Config.CITY);
        address.addProperty("city", Config.CITY);
        address.addProperty("district", district);
        if (house != null) {
            address.addProperty("house", house);
        }
        address.addProperty("lat", lat);
        address.addProperty("lon", lon);
        address.addProperty("type", type);
        address.addProperty("source", "TAXI_MASTER");
        return address;
    }

    private static String text(JsonObject address, String name) {
        return address.has(name) ? address.get(name).getAsString() : "";
    }

    private static String lower(String text) {
        return text == null ? "" : text.toLowerCase(Locale.ROOT).trim();
    }

    /**
     * By text: the addresses whose title holds every word of it. By street: the houses of the street
     * (the one with the house number when given), after the street itself when no house is given;
     * a city or district given must match.
     */
    private JsonObject search(Map<String, String> form) {
        List<JsonObject> found = new ArrayList<>();
        String text = form.get("text");
        if (text != null) {
            found = withWords(text);
        } else {
            String street = lower(form.get("street"));
            String house = lower(form.get("house"));
            String city = lower(form.get("city"));
            String district = lower(form.get("district"));
            for (JsonObject address : addresses) {
                if (!city.isEmpty() && !city.equals(lower(text(address, "city")))) {
                    continue;
                }
                if (!district.isEmpty() && !district.equals(lower(text(address, "district")))) {
                    continue;
                }
                String title = lower(text(address, "title"));
                boolean ofStreet = "STREET".equals(text(address, "type")) ? title.equals(street)
                        : title.startsWith(street + ",");
                if (!ofStreet) {
                    continue;
                }
                if (house.isEmpty() || house.equals(lower(text(address, "house")))) {
                    found.add(address);
                }
            }
        }
        JsonArray list = new JsonArray();
        for (JsonObject address : found.subList(0, Math.min(found.size(), MAX_RESULTS))) {
            list.add(address.deepCopy());
        }
        JsonObject data = new JsonObject();
        data.add("addresses", list);
        return StandInServer.ok(data);
    }

    /** The addresses whose title holds every word of the text. */
    List<JsonObject> withWords(String text) {
        List<JsonObject> found = new ArrayList<>();
        String[] words = lower(text).split("[\\s,]+");
        for (JsonObject address : addresses) {
            String title = lower(text(address, "title"));
            boolean all = true;
            for (String word : words) {
                if (!word.isEmpty() && !title.contains(word)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                found.add(address);
            }
        }
        return found;
    }

    /** The house or place nearest to the point, if it lies within REVERSE_RADIUS; else null. */
    JsonObject nearest(double lat, double lon) {
        return addresses.stream()
                .filter(address -> !"STREET".equals(text(address, "type")))
                .min(Comparator.comparingDouble(address -> distance(lat, lon, address)))
                .filter(address -> distance(lat, lon, address) <= REVERSE_RADIUS)
                .orElse(null);
    }

    /** The house or place nearest to the point, if it lies within REVERSE_RADIUS; else none. */
    private JsonObject reverseGeocode(Map<String, String> form) {
        JsonArray list = new JsonArray();
        try {
            JsonObject nearest = nearest(Double.parseDouble(form.get("lat")), Double.parseDouble(form.get("lon")));
            if (nearest != null) {
                list.add(nearest.deepCopy());
            }
        } catch (NullPointerException | NumberFormatException e) {
            return StandInServer.error(400, "bad point");
        }
        JsonObject data = new JsonObject();
        data.add("addresses", list);
        return StandInServer.ok(data);
    }

    static double distance(double lat, double lon, JsonObject address) {
        double lat2 = address.get("lat").getAsDouble();
        double lon2 = address.get("lon").getAsDouble();
        double dLat = Math.toRadians(lat2 - lat);
        double dLon = Math.toRadians(lon2 - lon);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
