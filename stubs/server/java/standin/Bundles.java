/* Part of the stand-in server (see StandInServer): special transport. The service's dispatcher assigns a client
 * bundles of work (assignBundle, addOrder, setOrderState and closeBundle are the dispatcher's acts; tests call
 * them), each with its orders. The app follows the client's open bundles (get_bundles, get_bundle_orders), cancels
 * one (cancel_bundle: the bundle closes and its open orders are aborted), asks the driver of an order to call
 * (request_driver_call) and reviews all the client's bundles (get_bundles_history). A client with a bundle has
 * bundles in its client info. A client may also ask for a bundle itself (create_bundle: a work type, a start and a
 * duration at the departure address, the attributes of the work, and the vehicles chosen among those offered, each
 * with its work window); it is NEW until the dispatcher adds an order to it. A fresh server offers two work types
 * (get_work_types) and has no bundles; a group with special transport (enableFor) offers two vehicles with them. */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bundles {
    public static final int BUNDLE_NOT_FOUND = 131;
    public static final int BAD_REQUEST = 132;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /** One bundle as the server keeps it. */
    public static class Bundle {
        public long id;
        public String owner;
        /** NEW until it has an order, then ACTIVE, CLOSED when done or cancelled. */
        public String state = "NEW";
        public int workTypeId;
        public LocalDateTime start;
        public int offsetMinutes;
        public int durationHours;
        /** The attributes of the work the client asked for (the work type's requirements with the values set). */
        public final JsonArray requirements = new JsonArray();
        /** The client's comment on a bundle the client asked for. */
        public String comment;
        public final JsonArray addresses = new JsonArray();
        public final List<JsonObject> orders = new ArrayList<>();
        /** The vehicles the client chose. */
        public final List<Vehicle> vehicles = new ArrayList<>();
    }

    /** A vehicle of a bundle the client asked for: its id and its work window. */
    public static class Vehicle {
        public int id;
        public LocalDateTime start;
        public LocalDateTime finish;
    }

    /** The bundles by id. */
    public final Map<Long, Bundle> bundles = new LinkedHashMap<>();
    /** How many times the app asked the driver of each order to call. */
    public final Map<Long, Integer> driverCalls = new HashMap<>();
    /** The work types of special transport the service offers. */
    public final JsonArray workTypes = new JsonArray();
    /** The vehicles of special transport each group offers. */
    public final Map<String, JsonArray> vehicles = new HashMap<>();
    private long nextBundleId = 501;
    private long nextOrderId = 9001;
    private Orders orders;
    private Accounts accounts;
    private Clients clients;
    private Config config;
    private Fleet fleet;

    public Bundles() {
        JsonObject crane = workType(1, "Crane truck", 4);
        crane.getAsJsonArray("requirements").add(requirement(7, "Outrigger pads"));
        workTypes.add(crane);
        workTypes.add(workType(2, "Tow truck", 2));
    }

    void register(StandInServer server) {
        orders = server.orders;
        accounts = server.accounts;
        clients = server.clients;
        config = server.config;
        fleet = server.fleet;
        server.on("get_bundles", this::getBundles);
        server.on("get_bundle_orders", this::getBundleOrders);
        server.on("get_bundles_history", this::getBundlesHistory);
        server.on("cancel_bundle", this::cancelBundle);
        server.on("request_driver_call", this::requestDriverCall);
        server.on("get_work_types", this::getWorkTypes);
        server.on("create_bundle", this::createBundle);
    }

    /**
     * The group offers special transport: its config turns the special-transport request on, and its crew types
     * gain one of special transport.
     */
    public void enableFor(String groupId) {
        config.settings(groupId).addProperty("special_transport_enabled", true);
        JsonObject crewType = new JsonObject();
        crewType.addProperty("id", 50);
        crewType.addProperty("name", "Special machinery");
        crewType.addProperty("description", "Special machinery");
        crewType.addProperty("details", "Cranes and tow trucks by the hour");
        crewType.addProperty("minimalCost", 0);
        crewType.addProperty("groupProperties", "NORMAL");
        crewType.addProperty("enabled", true);
        crewType.addProperty("allowed", true);
        crewType.addProperty("available", true);
        crewType.addProperty("specialTransport", true);
        fleet.crewTypes(groupId).add(crewType);
        JsonArray offered = vehicles.computeIfAbsent(groupId, id -> new JsonArray());
        offered.add(vehicle(11, "Crane 25 t"));
        offered.add(vehicle(12, "Flatbed tow truck"));
    }

    /** An attribute of the work that is on or off, off unless the client turns it on. */
    private static JsonObject requirement(int id, String name) {
        JsonObject value = new JsonObject();
        value.addProperty("valueType", "BOOL");
        value.addProperty("defaultValue", false);
        value.addProperty("needToShowAttr", true);
        JsonObject requirement = new JsonObject();
        requirement.addProperty("requirementId", id);
        requirement.addProperty("name", name);
        requirement.add("value", value);
        return requirement;
    }

    private static JsonObject vehicle(int id, String name) {
        JsonObject type = new JsonObject();
        type.addProperty("id", id);
        type.addProperty("name", name);
        JsonObject vehicle = new JsonObject();
        vehicle.add("transportType", type);
        return vehicle;
    }

    private static JsonObject workType(int id, String name, int hours) {
        JsonObject type = new JsonObject();
        type.addProperty("id", id);
        type.addProperty("name", name);
        type.addProperty("busy", false);
        type.addProperty("duration", 0);
        type.addProperty("defaultDuration", hours);
        type.addProperty("durationEditable", true);
        type.add("requirements", new JsonArray());
        return type;
    }

    /**
     * The dispatcher assigns the client (by session token) a bundle of work at one address; from then on the client's
     * person has bundles (get_client_info), which opens the bundle screens in the app.
     */
    public Bundle assignBundle(String authToken, int workTypeId, LocalDateTime start, int durationHours,
                               String address, double lat, double lon) {
        Bundle bundle = new Bundle();
        bundle.id = nextBundleId++;
        bundle.owner = authToken;
        bundle.workTypeId = workTypeId;
        bundle.start = start;
        bundle.offsetMinutes = ZoneId.systemDefault().getRules().getOffset(start).getTotalSeconds() / 60;
        bundle.durationHours = durationHours;
        JsonObject point = new JsonObject();
        point.addProperty("address", address);
        point.addProperty("lat", lat);
        point.addProperty("lon", lon);
        bundle.addresses.add(point);
        bundles.put(bundle.id, bundle);
        clients.clientsOf(accounts.phoneOf(authToken)).get(0).addProperty("bundles", true);
        return bundle;
    }

    /**
     * The client asks for a bundle: the work type, its start (yyyyMMddHHmmss on the server's clock), the hours of
     * work and the address. The bundle is NEW until the dispatcher adds an order.
     */
    private JsonObject createBundle(Map<String, String> form) {
        String token = form.get("auth_token");
        String type = form.get("work_type_id");
        String start = form.get("start_date");
        String duration = form.get("duration");
        String address = form.get("address");
        if (accounts.phoneOf(token) == null) {
            return StandInServer.error(Accounts.INVALID_SESSION, "invalid session");
        }
        if (type == null || start == null || duration == null || address == null || address.isEmpty()
                || Integer.parseInt(duration) <= 0 || findWorkType(Integer.parseInt(type)) == null) {
            return StandInServer.error(BAD_REQUEST, "incomplete request");
        }
        Bundle bundle = assignBundle(token, Integer.parseInt(type), LocalDateTime.parse(start, TIME),
                Integer.parseInt(duration), address, Double.parseDouble(form.get("lat")),
                Double.parseDouble(form.get("lon")));
        bundle.comment = form.get("comment");
        if (form.get("requirements") != null) {
            bundle.requirements.addAll(JsonParser.parseString(form.get("requirements")).getAsJsonArray());
        }
        if (form.get("vehicles") != null) {
            for (JsonElement element : JsonParser.parseString(form.get("vehicles")).getAsJsonArray()) {
                JsonObject chosen = element.getAsJsonObject();
                Vehicle vehicle = new Vehicle();
                vehicle.id = chosen.getAsJsonObject("transportType").get("id").getAsInt();
                vehicle.start = LocalDateTime.parse(chosen.get("startDate").getAsString(), TIME);
                vehicle.finish = LocalDateTime.parse(chosen.get("finishDate").getAsString(), TIME);
                bundle.vehicles.add(vehicle);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("bundle_id", bundle.id);
        return StandInServer.ok(data);
    }

    private JsonObject findWorkType(int id) {
        for (int i = 0; i < workTypes.size(); i++) {
            if (workTypes.get(i).getAsJsonObject().get("id").getAsInt() == id) {
                return workTypes.get(i).getAsJsonObject();
            }
        }
        return null;
    }

    /** The dispatcher adds an order (one vehicle) to the bundle; the bundle becomes active. */
    public long addOrder(long bundleId) {
        Bundle bundle = bundles.get(bundleId);
        JsonObject order = new JsonObject();
        long id = nextOrderId++;
        order.addProperty("id", id);
        order.addProperty("state", "new");
        order.addProperty("status", "new");
        order.addProperty("startDate", isoDate(bundle.start, bundle.offsetMinutes));
        order.addProperty("durationMinutes", bundle.durationHours * 60);
        order.addProperty("durationInMinutes", false);
        bundle.orders.add(order);
        bundle.state = "ACTIVE";
        return id;
    }

    /** The dispatcher moves an order on; from crew_assigned on the first crew of the service does the work. */
    public void setOrderState(long orderId, String state) {
        JsonObject order = findOrder(orderId);
        order.addProperty("state", state);
        order.addProperty("status", state);
        if ("crew_assigned".equals(state) && !order.has("crew")) {
            order.add("crew", orders.crews.get(0).getAsJsonObject().deepCopy());
        }
    }

    /** The dispatcher closes a bundle whose work is done. */
    public void closeBundle(long bundleId) {
        bundles.get(bundleId).state = "CLOSED";
    }

    /** The state of the order with this id (tests read it), or null. */
    public String orderStateOf(long orderId) {
        JsonObject order = findOrder(orderId);
        return order != null ? order.get("state").getAsString() : null;
    }

    private JsonObject findOrder(long orderId) {
        for (Bundle bundle : bundles.values()) {
            for (JsonObject order : bundle.orders) {
                if (order.get("id").getAsLong() == orderId) {
                    return order;
                }
            }
        }
        return null;
    }

    private static String isoDate(LocalDateTime time, int offsetMinutes) {
        // the offset always as +hh:mm (never "Z"), as the service writes it
        return time.atOffset(ZoneOffset.ofTotalSeconds(offsetMinutes * 60))
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"));
    }

    /** The client's bundle named by the form, or null. */
    private Bundle find(Map<String, String> form) {
        String id = form.get("bundle_id");
        if (id == null || id.isEmpty()) {
            return null;
        }
        Bundle bundle = bundles.get(Long.parseLong(id));
        return bundle != null && bundle.owner.equals(form.get("auth_token")) ? bundle : null;
    }

    private JsonObject bundleJson(Bundle bundle) {
        JsonObject json = new JsonObject();
        json.addProperty("id", bundle.id);
        json.addProperty("state", bundle.state);
        json.addProperty("crewId", bundle.workTypeId);
        json.addProperty("startDate", isoDate(bundle.start, bundle.offsetMinutes));
        json.addProperty("durationHours", bundle.durationHours);
        JsonObject zone = new JsonObject();
        zone.addProperty("offsetMinutes", bundle.offsetMinutes);
        json.add("timeZone", zone);
        json.add("addresses", bundle.addresses.deepCopy());
        json.add("requirements", bundle.requirements.deepCopy());
        return json;
    }

    private static JsonArray ordersJson(Bundle bundle) {
        JsonArray list = new JsonArray();
        for (JsonObject order : bundle.orders) {
            list.add(order.deepCopy());
        }
        return list;
    }

    private JsonObject getBundles(Map<String, String> form) {
        JsonArray list = new JsonArray();
        for (Bundle bundle : bundles.values()) {
            if (bundle.owner.equals(form.get("auth_token")) && !"CLOSED".equals(bundle.state)) {
                JsonObject entry = new JsonObject();
                entry.add("bundle", bundleJson(bundle));
                entry.add("orders", ordersJson(bundle));
                list.add(entry);
            }
        }
        JsonObject data = new JsonObject();
        data.add("bundles", list);
        return StandInServer.ok(data);
    }

    private JsonObject getBundleOrders(Map<String, String> form) {
        Bundle bundle = find(form);
        if (bundle == null) {
            return StandInServer.error(BUNDLE_NOT_FOUND, "no such bundle");
        }
        JsonObject info = new JsonObject();
        info.add("address", bundle.addresses.get(0).deepCopy());
        JsonObject data = new JsonObject();
        data.add("orders", ordersJson(bundle));
        data.add("bundle_info", info);
        return StandInServer.ok(data);
    }

    private JsonObject getBundlesHistory(Map<String, String> form) {
        JsonArray list = new JsonArray();
        for (Bundle bundle : bundles.values()) {
            if (bundle.owner.equals(form.get("auth_token"))) {
                list.add(bundleJson(bundle));
            }
        }
        JsonObject data = new JsonObject();
        data.add("bundles", list);
        return StandInServer.ok(data);
    }

    private JsonObject cancelBundle(Map<String, String> form) {
        Bundle bundle = find(form);
        if (bundle == null) {
            return StandInServer.error(BUNDLE_NOT_FOUND, "no such bundle");
        }
        for (JsonObject order : bundle.orders) {
            String state = order.get("state").getAsString();
            if (!"finished".equals(state) && !"aborted".equals(state)) {
                order.addProperty("state", "aborted");
                order.addProperty("status", "aborted");
            }
        }
        bundle.state = "CLOSED";
        return StandInServer.ok(null);
    }

    private JsonObject requestDriverCall(Map<String, String> form) {
        Bundle bundle = find(form);
        String orderId = form.get("order_id");
        if (bundle == null || orderId == null || orderId.isEmpty()) {
            return StandInServer.error(BUNDLE_NOT_FOUND, "no such bundle");
        }
        long id = Long.parseLong(orderId);
        driverCalls.merge(id, 1, Integer::sum);
        return StandInServer.ok(null);
    }

    private JsonObject getWorkTypes(Map<String, String> form) {
        JsonObject info = new JsonObject();
        info.add("items", vehicles.getOrDefault(form.get("group_id"), new JsonArray()).deepCopy());
        info.add("parentWorkTypes", new JsonArray());
        JsonObject data = new JsonObject();
        data.add("work_types", workTypes.deepCopy());
        data.add("info", info);
        return StandInServer.ok(data);
    }
}
