/* Part of the stand-in server (see StandInServer): the clients' orders. A created order is kept with what the app
 * sent, and every state request moves it one step on after answering: new, crew_assigned, moving_to_source_address,
 * crew_at_place, client_inside, calc_completed, finished. With selfDriving off, the order stays where it is until the
 * dispatcher (a test) moves it on (assignCrew, offerCrews, moveTo, finish). Cancelling aborts it; cancelling or rating closes it,
 * and a closed order leaves the orders list. A fresh server has two crews, the first of which takes every order. */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Orders {
    public static final int ORDER_NOT_FOUND = 104;

    /** The states an order goes through, one step a state request while selfDriving is on. */
    public static final List<String> STATES = Arrays.asList("new", "crew_assigned", "moving_to_source_address",
            "crew_at_place", "client_inside", "calc_completed", "finished");

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /** One order as the server keeps it. */
    public static class Order {
        public long id;
        public String owner;
        public String state = "new";
        public boolean closed;
        public String requestId;
        public JsonArray stops = new JsonArray();
        public String comment;
        public String phone;
        public String date;
        public Integer crewTypeId;
        public JsonArray requirements = new JsonArray();
        public String bundleId;
        public String createTime;
        public long lastUpdate;
        public double cost;
        public JsonObject crew;
        public boolean clientComing;
        public int callbacks;
        public int rating;
        public String feedback;
        /** How the client pays for the order online: CARD or GOOGLE_PAY; null for cash */
        public String paySystem;
        /** The client's choice: payment type (cash, card, ...), bonuses and their sum, client, flight */
        public String paymentType;
        public boolean useBonus;
        public double bonusSum;
        public String clientId;
        public String flightNumber;
        /** What the client added to the price to have the order taken sooner (the accelerations' sum) */
        public double raise;
        /** The crews the dispatcher offers the client to choose from (see offerCrews) */
        public JsonArray offered = new JsonArray();
        /** What cancelling the order costs the client now (the dispatcher sets it; 0: free) */
        public double cancelCost;
    }

    /** The orders by id. */
    public final Map<Long, Order> orders = new LinkedHashMap<>();
    /** The crews of the service; the first takes the orders. */
    public final JsonArray crews = new JsonArray();
    /** Whether each state request moves the order one step on; off, only the dispatcher methods move it. */
    public boolean selfDriving = true;
    /** How long a price (calc_order_cost) takes to count, in ms. */
    public long costDelay;
    private long nextId = 1001;
    private Accounts accounts;
    private Fleet fleet;

    public Orders() {
        crews.add(crew(1, "Ivan", "Skoda Octavia", "white", "A123BC", "+70000000001", 55.7520, 37.6170));
        crews.add(crew(2, "Petr", "Kia Rio", "grey", "B456CD", "+70000000002", 55.7560, 37.6210));
    }

    void register(StandInServer server) {
        accounts = server.accounts;
        fleet = server.fleet;
        server.on("calc_order_cost", this::calcOrderCost);
        server.on("create_order", this::createOrder);
        server.on("get_order_state", this::getOrderState);
        server.on("get_orders", this::getOrders);
        server.on("update_order", this::updateOrder);
        server.on("cancel_order", this::cancelOrder);
        server.on("get_cancel_cost", this::getCancelCost);
        server.on("restart_search", this::restartSearch);
        server.on("client_inside", this::clientInside);
        server.on("request_callback", this::requestCallback);
        server.on("send_feedback", this::sendFeedback);
        server.on("get_order_track", this::getOrderTrack);
        server.on("get_available_crews", this::getAvailableCrews);
        server.on("select_order_crew", this::selectOrderCrew);
    }

    /** The state of the order with this id (tests read it), or null. */
    public String stateOf(long id) {
        Order order = orders.get(id);
        return order != null ? order.state : null;
    }

    private static JsonObject crew(int id, String driver, String car, String color, String number, String phone,
                                   double lat, double lon) {
        JsonObject crew = new JsonObject();
        crew.addProperty("id", id);
        crew.addProperty("crewTypeId", 1);
        crew.addProperty("name", driver);
        crew.addProperty("driverName", driver);
        crew.addProperty("firstName", driver);
        crew.addProperty("lastName", "");
        crew.addProperty("crewNumber", String.valueOf(100 + id));
        crew.addProperty("carMark", car);
        crew.addProperty("carColor", color);
        crew.addProperty("carNumber", number);
        crew.addProperty("driverPhone", phone);
        crew.addProperty("phone", phone);
        crew.addProperty("latitude", lat);
        crew.addProperty("longitude", lon);
        // the client's list the driver is on: usual, favourite or black
        crew.addProperty("status", "usual");
        return crew;
    }

    private static JsonArray array(String json) {
        if (json == null || json.isEmpty()) {
            return new JsonArray();
        }
        JsonElement element = JsonParser.parseString(json);
        return element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    /** Length of the route through the points that have coordinates, in kilometres. */
    private static double routeKm(JsonArray points) {
        double km = 0;
        JsonObject previous = null;
        for (JsonElement element : points) {
            JsonObject point = element.getAsJsonObject();
            if (!point.has("lat") || !point.has("lon")) {
                continue;
            }
            if (previous != null) {
                double lat1 = Math.toRadians(previous.get("lat").getAsDouble());
                double lat2 = Math.toRadians(point.get("lat").getAsDouble());
                double dLat = lat2 - lat1;
                double dLon = Math.toRadians(point.get("lon").getAsDouble() - previous.get("lon").getAsDouble());
                double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                        + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
                km += 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            }
            previous = point;
        }
        return km;
    }

    /** Boarding 100, then 20 a kilometre (the tariff of the default company), rounded. */
    private static double cost(JsonArray points) {
        return Math.round(100 + 20 * routeKm(points));
    }

    private static JsonArray track(JsonArray points) {
        JsonArray track = new JsonArray();
        for (JsonElement element : points) {
            JsonObject point = element.getAsJsonObject();
            if (point.has("lat") && point.has("lon")) {
                JsonObject position = new JsonObject();
                position.addProperty("lat", point.get("lat").getAsDouble());
                position.addProperty("lon", point.get("lon").getAsDouble());
                track.add(position);
            }
        }
        return track;
    }

    /** The order of this client named by the form, or null. */
    private Order find(Map<String, String> form) {
        String id = form.get("order_id");
        if (id == null || id.isEmpty()) {
            return null;
        }
        Order order = orders.get(Long.parseLong(id));
        return order != null && order.owner.equals(form.get("auth_token")) ? order : null;
    }

    private JsonObject state(Order order) {
        JsonObject data = new JsonObject();
        data.addProperty("orderId", order.id);
        data.addProperty("requestId", order.requestId);
        data.addProperty("state", order.state);
        data.addProperty("createTime", order.createTime);
        data.addProperty("sourceTime", order.date != null ? order.date : order.createTime);
        data.addProperty("preOrder", order.date != null);
        data.addProperty("accepted", !"new".equals(order.state));
        data.addProperty("lastUpdate", order.lastUpdate);
        JsonObject cost = new JsonObject();
        cost.addProperty("base", 100);
        cost.addProperty("estimate", order.cost);
        // the order's sum as it stands (the app lists current orders by it, marked approximate)
        cost.addProperty("finalCost", order.cost);
        data.add("cost", cost);
        data.add("stops", order.stops);
        if (order.stops.size() > 0) {
            data.addProperty("sourceAddress", order.stops.get(0).getAsJsonObject().get("address").getAsString());
        }
        if (order.stops.size() > 1) {
            data.addProperty("destination",
                    order.stops.get(order.stops.size() - 1).getAsJsonObject().get("address").getAsString());
        }
        data.addProperty("routeLength", (int) Math.round(routeKm(order.stops) * 1000));
        data.addProperty("comment", order.comment);
        data.addProperty("clientPhone", order.phone);
        if (order.crewTypeId != null) {
            // the app reads the order's crew type from this field
            data.addProperty("seats", order.crewTypeId);
        }
        if (order.paySystem != null) {
            JsonObject paymentInfo = new JsonObject();
            paymentInfo.addProperty("paySystem", order.paySystem);
            data.add("paymentInfo", paymentInfo);
        }
        if (order.crew != null) {
            data.addProperty("crewId", order.crew.get("id").getAsInt());
            data.add("crew", order.crew);
            data.add("carMark", order.crew.get("carMark"));
            data.add("carColor", order.crew.get("carColor"));
            data.add("carNumber", order.crew.get("carNumber"));
        }
        return data;
    }

    /** Moves the order one state on; the crew joins it when it is assigned. */
    private void advance(Order order) {
        int index = STATES.indexOf(order.state);
        if (index < 0 || index == STATES.size() - 1) {
            return;
        }
        moveTo(order.id, STATES.get(index + 1));
    }

    /** The dispatcher: the first crew takes the order with this id. */
    public void assignCrew(long id) {
        moveTo(id, "crew_assigned");
    }

    /** The dispatcher: the order with this id goes to the state (one of STATES); an assigned state brings the crew. */
    public void moveTo(long id, String state) {
        Order order = orders.get(id);
        order.state = state;
        order.lastUpdate++;
        if (STATES.indexOf(state) > 0 && order.crew == null) {
            order.crew = crews.get(0).getAsJsonObject().deepCopy();
        }
    }

    /** The dispatcher: cancelling the order with this id costs the client this much from now on. */
    public void setCancelCost(long id, double cost) {
        orders.get(id).cancelCost = cost;
    }

    /**
     * The dispatcher: no driver took the order with this id ("driver_refused"), and the client may choose one of
     * the crews with these ids; the chosen crew then has to confirm ("waiting_confirm").
     */
    public void offerCrews(long id, int... crewIds) {
        Order order = orders.get(id);
        order.offered = new JsonArray();
        for (int crewId : crewIds) {
            for (JsonElement crew : crews) {
                if (crew.getAsJsonObject().get("id").getAsInt() == crewId) {
                    order.offered.add(crew.deepCopy());
                }
            }
        }
        order.crew = null;
        order.state = "driver_refused";
        order.lastUpdate++;
    }

    /** The crews on offer to the client with this token, for the open order that has some; null when none. */
    public JsonArray offeredTo(String token) {
        for (Order order : orders.values()) {
            if (order.owner.equals(token) && !order.closed && order.offered.size() > 0) {
                return order.offered;
            }
        }
        return null;
    }

    /** The dispatcher: the order with this id is finished and its cost is final. */
    public void finish(long id) {
        moveTo(id, "finished");
    }

    /** The id of the last order created, or 0. */
    public long lastOrderId() {
        long last = 0;
        for (long id : orders.keySet()) {
            last = id;
        }
        return last;
    }

    /** The tariff in force for every crew type: NORMAL, INCREASED or REDUCED (the dispatcher sets it). */
    public String tariffKind = "NORMAL";

    private JsonObject calcOrderCost(Map<String, String> form) {
        try {
            Thread.sleep(costDelay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        JsonArray points = array(form.get("addresses"));
        double cost = cost(points);
        JsonArray costs = new JsonArray();
        for (JsonElement id : array(form.get("crew_type_ids"))) {
            JsonObject item = new JsonObject();
            item.add("crewTypeId", id);
            item.addProperty("cost", cost);
            item.addProperty("tariffKind", tariffKind);
            costs.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("costs", costs);
        data.add("track", track(points));
        return StandInServer.ok(data);
    }

    private JsonObject createOrder(Map<String, String> form) {
        String token = form.get("auth_token");
        if (accounts.phoneOf(token) == null) {
            return StandInServer.error(Accounts.INVALID_SESSION, "invalid session");
        }
        JsonObject data = new JsonObject();
        JsonArray points = array(form.get("addresses"));
        if (points.size() == 0) {
            data.addProperty("result", "data_error");
            data.addProperty("message", "no departure address");
            return StandInServer.ok(data);
        }
        Order order = new Order();
        order.id = nextId++;
        order.owner = token;
        order.requestId = form.get("request_id");
        order.stops = points;
        order.comment = form.get("comment");
        order.phone = form.get("phone");
        order.date = form.get("date");
        order.crewTypeId = form.get("crew_type_id") != null ? Integer.valueOf(form.get("crew_type_id")) : null;
        order.requirements = array(form.get("requirements"));
        order.bundleId = form.get("bundle_id");
        order.paySystem = form.get("pay_system");
        order.paymentType = form.get("payment_type");
        order.useBonus = Boolean.parseBoolean(form.get("use_bonus"));
        order.bonusSum = form.get("bonus_sum") != null ? Double.parseDouble(form.get("bonus_sum")) : 0;
        order.clientId = form.get("client_id");
        order.flightNumber = form.get("flight_number");
        order.createTime = LocalDateTime.now().format(TIME);
        order.cost = cost(points);
        orders.put(order.id, order);
        data.addProperty("result", "ok");
        data.addProperty("orderId", order.id);
        return StandInServer.ok(data);
    }

    private JsonObject getOrderState(Map<String, String> form) {
        Order order = find(form);
        if (order == null) {
            return StandInServer.error(ORDER_NOT_FOUND, "no such order");
        }
        JsonObject data = state(order);
        if ("true".equals(form.get("include_route_data"))) {
            data.add("track", track(order.stops));
        }
        if (selfDriving) {
            advance(order);
        }
        return StandInServer.ok(data);
    }

    private JsonObject getOrders(Map<String, String> form) {
        String token = form.get("auth_token");
        String bundleId = form.get("bundle_id");
        JsonArray list = new JsonArray();
        for (Order order : orders.values()) {
            if (order.owner.equals(token) && !order.closed
                    && (bundleId == null || bundleId.equals(order.bundleId))) {
                list.add(state(order));
            }
        }
        JsonObject data = new JsonObject();
        data.add("orders", list);
        return StandInServer.ok(data);
    }

    private JsonObject updateOrder(Map<String, String> form) {
        Order order = find(form);
        if (order == null) {
            return StandInServer.error(ORDER_NOT_FOUND, "no such order");
        }
        JsonArray points = array(form.get("addresses"));
        if (points.size() > 0) {
            order.stops = points;
        }
        order.raise = 0;
        for (JsonElement element : array(form.get("accelerations"))) {
            JsonObject acceleration = element.getAsJsonObject();
            JsonObject requirement = fleet.requirement(acceleration.get("requirementId").getAsInt());
            if (requirement != null && requirement.has("acceleration") && acceleration.has("numValue")) {
                order.raise += acceleration.get("numValue").getAsDouble();
            }
        }
        order.cost = cost(order.stops) + order.raise;
        order.comment = form.get("comment");
        order.phone = form.get("phone");
        order.date = form.get("date");
        if (form.get("crew_type_id") != null) {
            order.crewTypeId = Integer.valueOf(form.get("crew_type_id"));
        }
        order.requirements = array(form.get("requirements"));
        order.lastUpdate++;
        JsonObject data = new JsonObject();
        data.addProperty("message", "The order is changed");
        return StandInServer.ok(data);
    }

    private JsonObject getCancelCost(Map<String, String> form) {
        Order order = find(form);
        if (order == null) {
            return StandInServer.error(ORDER_NOT_FOUND, "no such order");
        }
        JsonObject data = new JsonObject();
        data.addProperty("cost", order.cancelCost);
        return StandInServer.ok(data);
    }

    private JsonObject cancelOrder(Map<String, String> form) {
        Order order = find(form);
        if (order == null) {
            return StandInServer.error(ORDER_NOT_FOUND, "no such order");
        }
        if (!"finished".equals(order.state)) {
            order.state = "aborted";
        }
        order.closed = true;
        order.lastUpdate++;
        return StandInServer.ok(null);
    }

    private JsonObject restartSearch(Map<String, String> form) {
        Order order = find(form);
        if (order == null) {
            return StandInServer.error(ORDER_NOT_FOUND, "no such order");
        }
        order.state = "new";
        order.crew = null;
        order.lastUpdate++;
        return StandInServer.ok(null);
    }

    private JsonObject clientInside(Map<String, String> form) {
        Order order = find(form);
        if (order == null) {
            return StandInServer.error(ORDER_NOT_FOUND, "no such order");
        }
        order.clientComing = true;
        return StandInServer.ok(null);
    }

    private JsonObject requestCallback(Map<String, String> form) {
        Order order = find(form);
        if (order == null) {
            return StandInServer.error(ORDER_NOT_FOUND, "no such order");
        }
        order.callbacks++;
        return StandInServer.ok(null);
    }

    private JsonObject sendFeedback(Map<String, String> form) {
        Order order = find(form);
        if (order == null) {
            return StandInServer.error(ORDER_NOT_FOUND, "no such order");
        }
        order.rating = form.get("rating") != null ? Integer.parseInt(form.get("rating")) : 0;
        order.feedback = form.get("comment");
        if (form.get("crew_status") != null && order.crew != null) {
            // the list the client put the driver on holds for the driver's later orders too
            order.crew.addProperty("status", form.get("crew_status"));
            for (JsonElement crew : crews) {
                if (crew.getAsJsonObject().get("id").equals(order.crew.get("id"))) {
                    crew.getAsJsonObject().addProperty("status", form.get("crew_status"));
                }
            }
        }
        order.closed = true;
        return StandInServer.ok(null);
    }

    private JsonObject getOrderTrack(Map<String, String> form) {
        Order order = find(form);
        JsonObject data = new JsonObject();
        data.add("track", order != null ? track(order.stops) : new JsonArray());
        return StandInServer.ok(data);
    }

    /**
     * The client chooses one of the crews on offer for the order: the order waits for that crew's confirmation.
     * Answers whether the crew was on offer (without a crew_id: whether any crew is).
     */
    private JsonObject selectOrderCrew(Map<String, String> form) {
        Order order = find(form);
        if (order == null) {
            return StandInServer.error(ORDER_NOT_FOUND, "no such order");
        }
        JsonObject data = new JsonObject();
        String crewId = form.get("crew_id");
        data.addProperty("available", crewId == null && order.offered.size() > 0);
        for (JsonElement crew : order.offered) {
            if (crewId != null && crew.getAsJsonObject().get("id").getAsString().equals(crewId)) {
                order.crew = crew.getAsJsonObject().deepCopy();
                order.offered = new JsonArray();
                order.state = "waiting_confirm";
                order.lastUpdate++;
                data.addProperty("available", true);
                break;
            }
        }
        return StandInServer.ok(data);
    }

    /** The crews on offer for the client's order (see offerCrews). */
    private JsonObject getAvailableCrews(Map<String, String> form) {
        if (accounts.phoneOf(form.get("auth_token")) == null) {
            return StandInServer.error(Accounts.INVALID_SESSION, "invalid session");
        }
        Order order = find(form);
        if (order == null) {
            return StandInServer.error(ORDER_NOT_FOUND, "no such order");
        }
        JsonObject data = new JsonObject();
        data.add("crews", order.offered.deepCopy());
        return StandInServer.ok(data);
    }
}
