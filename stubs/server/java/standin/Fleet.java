/* Part of the stand-in server (see StandInServer): the crew types (tariffs) and requirements (order options) of each
 * group, and the crews around a point. Every group starts with the same three crew types (Economy, Comfort, Minivan)
 * and four requirements (child seat, pet, a price raise for a waiting order, tips); tests may change a group's lists.
 * The crews are the service's crews of the orders part (Orders.crews), so the crews on the map are those that take
 * the orders; while the dispatcher offers a client crews to choose from for an order, that client is answered those. */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Fleet {
    /** Kilometres a crew drives in a minute in town. */
    private static final double KM_A_MINUTE = 0.5;

    /** The crew types of each group, as get_crew_types gives them. */
    private final Map<String, JsonArray> crewTypes = new HashMap<>();
    /** The requirements of each group, as get_requirements gives them. */
    private final Map<String, JsonArray> requirements = new HashMap<>();
    private JsonArray crews = new JsonArray();
    private Orders orders;

    public Fleet() {
        crewTypes(Config.GROUP);
        requirements(Config.GROUP);
    }

    void register(StandInServer server) {
        crews = server.orders.crews;
        orders = server.orders;
        // The crew settings of the seeded group (read by the app's CrewPrefs): crews are requested and listed.
        JsonObject settings = server.config.settings(Config.GROUP);
        settings.addProperty("crews_sync_enabled", true);
        settings.addProperty("crew_list_enabled", true);
        settings.addProperty("crew_driver_info_enabled", true);
        settings.addProperty("crews_check_interval", 10);
        settings.addProperty("crew_rating_primary_text", "The driver is among your favourites");
        settings.addProperty("crew_rating_secondary_text", "What went wrong?");
        settings.addProperty("crew_rating_tertiary_text", "Thank you for the rating!");
        server.on("get_crew_types", this::getCrewTypes);
        server.on("get_requirements", this::getRequirements);
        server.on("get_crews", this::getCrews);
    }

    /** The crew types of the group (the default ones for a group seen for the first time); tests may change them. */
    public JsonArray crewTypes(String groupId) {
        return crewTypes.computeIfAbsent(groupId, id -> defaultCrewTypes());
    }

    /** The requirements of the group (the default ones for a group seen for the first time); tests may change them. */
    public JsonArray requirements(String groupId) {
        return requirements.computeIfAbsent(groupId, id -> defaultRequirements());
    }

    /** The crew type with this id in any group, or null. */
    public JsonObject crewType(int id) {
        for (JsonArray list : crewTypes.values()) {
            for (JsonElement element : list) {
                JsonObject crewType = element.getAsJsonObject();
                if (crewType.get("id").getAsInt() == id) {
                    return crewType;
                }
            }
        }
        return null;
    }

    /** The requirement with this id in any group, or null. */
    public JsonObject requirement(int id) {
        for (JsonArray list : requirements.values()) {
            for (JsonElement element : list) {
                JsonObject requirement = element.getAsJsonObject();
                if (requirement.get("requirementId").getAsInt() == id) {
                    return requirement;
                }
            }
        }
        return null;
    }

    private static JsonArray defaultCrewTypes() {
        JsonArray list = new JsonArray();
        list.add(crewType(1, "Economy", "Up to 4 passengers", 100));
        list.add(crewType(2, "Comfort", "Newer cars, up to 4 passengers", 150));
        list.add(crewType(3, "Minivan", "Up to 7 passengers", 250));
        return list;
    }

    private static JsonObject crewType(int id, String name, String details, double minimalCost) {
        JsonObject crewType = new JsonObject();
        crewType.addProperty("id", id);
        crewType.addProperty("name", name);
        crewType.addProperty("description", name);
        crewType.addProperty("details", details);
        crewType.addProperty("minimalCost", minimalCost);
        crewType.addProperty("groupProperties", "NORMAL");
        crewType.addProperty("enabled", true);
        crewType.addProperty("allowed", true);
        crewType.addProperty("available", true);
        return crewType;
    }

    private static JsonArray defaultRequirements() {
        JsonArray list = new JsonArray();
        list.add(requirement(1, "Child seat", "BOOL", false, 0, 0, 0));
        list.add(requirement(2, "Pet", "BOOL", false, 0, 0, 0));
        JsonObject raise = requirement(3, "Raise the price", "NUM", 0, 0, 500, 50);
        raise.addProperty("acceleration", true);
        list.add(raise);
        JsonObject tips = requirement(4, "Tips", "NUM", 0, 0, 1000, 10);
        tips.addProperty("tips", true);
        list.add(tips);
        return list;
    }

    /** A requirement of all three crew types; min, max and step matter for a NUM one only. */
    private static JsonObject requirement(int id, String name, String valueType, Object defaultValue,
                                          double min, double max, double step) {
        JsonObject value = new JsonObject();
        value.addProperty("valueType", valueType);
        if (defaultValue instanceof Boolean) {
            value.addProperty("defaultValue", (Boolean) defaultValue);
        } else {
            value.addProperty("defaultValue", (Number) defaultValue);
            value.addProperty("typeNumMinValue", min);
            value.addProperty("typeNumMaxValue", max);
            value.addProperty("typeNumIncrement", step);
            value.addProperty("typeNumFracLen", 0);
        }
        JsonArray crewGroups = new JsonArray();
        crewGroups.add(1);
        crewGroups.add(2);
        crewGroups.add(3);
        JsonObject requirement = new JsonObject();
        requirement.addProperty("requirementId", id);
        requirement.addProperty("name", name);
        requirement.add("crewGroups", crewGroups);
        requirement.add("value", value);
        return requirement;
    }

    /** Great-circle distance in kilometres. */
    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private JsonObject getCrewTypes(Map<String, String> form) {
        String groupId = form.get("group_id");
        if (groupId == null) {
            return StandInServer.error(Config.UNKNOWN_GROUP, "unknown group");
        }
        JsonObject groups = new JsonObject();
        groups.add("crew_groups", crewTypes(groupId).deepCopy());
        JsonObject data = new JsonObject();
        data.addProperty("timestamp", System.currentTimeMillis());
        data.add("data", groups);
        return StandInServer.ok(data);
    }

    private JsonObject getRequirements(Map<String, String> form) {
        String groupId = form.get("group_id");
        if (groupId == null) {
            return StandInServer.error(Config.UNKNOWN_GROUP, "unknown group");
        }
        JsonObject data = new JsonObject();
        data.add("requirements", requirements(groupId).deepCopy());
        return StandInServer.ok(data);
    }

    /**
     * The crews nearest to lat, lon first, each with its arrival time in minutes (at least 1), at most count of them;
     * without a point, all crews with no arrival time. A client offered crews for an order gets those.
     */
    private JsonObject getCrews(Map<String, String> form) {
        boolean hasPoint = form.containsKey("lat") && form.containsKey("lon");
        double lat = hasPoint ? Double.parseDouble(form.get("lat")) : 0;
        double lon = hasPoint ? Double.parseDouble(form.get("lon")) : 0;
        int count = form.containsKey("count") ? Integer.parseInt(form.get("count")) : Integer.MAX_VALUE;
        List<JsonObject> found = new ArrayList<>();
        JsonArray offered = orders.offeredTo(form.get("auth_token"));
        for (JsonElement element : offered != null ? offered : crews) {
            JsonObject crew = element.getAsJsonObject().deepCopy();
            if (hasPoint) {
                double distance = km(lat, lon, crew.get("latitude").getAsDouble(), crew.get("longitude").getAsDouble());
                crew.addProperty("arrivalTime", Math.max(1, (int) Math.ceil(distance / KM_A_MINUTE)));
            }
            found.add(crew);
        }
        if (hasPoint) {
            found.sort((first, second) -> Integer.compare(first.get("arrivalTime").getAsInt(), second.get("arrivalTime").getAsInt()));
        }
        JsonArray list = new JsonArray();
        for (JsonObject crew : found.subList(0, Math.min(count, found.size()))) {
            list.add(crew);
        }
        JsonObject data = new JsonObject();
        data.add("crews", list);
        return StandInServer.ok(data);
    }
}
