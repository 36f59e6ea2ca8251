/* Part of the stand-in server (see StandInServer): the clients of each signed-in phone (the person and the legal
 * entities it orders for, with their balances and bonuses), the e-mail of the account, and the order history. The
 * history holds the orders of the phone that the orders part closed (Orders), the latest first, then the orders tests
 * add with addHistoryOrder; deleting an order hides it from the history. */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Clients {
    public static final int NO_SUCH_ORDER = 131;

    /** The clients of each phone, in the order they are listed; the person comes first. */
    public final Map<String, List<JsonObject>> clients = new HashMap<>();
    /** The e-mail of each phone's account. */
    public final Map<String, String> emails = new HashMap<>();
    /** The e-mails whose owner opened the confirmation link sent to them. */
    public final Set<String> confirmedEmails = new HashSet<>();
    /** Phones whose account may pay only in cash. */
    public final java.util.Set<String> cashOnly = new java.util.HashSet<>();
    /** Orders of each phone's history besides those of the orders part, the latest first. */
    public final Map<String, List<JsonObject>> history = new HashMap<>();
    /** The ids of the orders each phone deleted from its history. */
    public final Map<String, Set<Long>> deleted = new HashMap<>();

    private Accounts accounts;
    private Orders orders;
    private Fleet fleet;

    void register(StandInServer server) {
        accounts = server.accounts;
        orders = server.orders;
        fleet = server.fleet;
        server.on("get_client_info", this::clientInfo);
        server.on("update_profile", this::updateProfile);
        server.on("check_mail", this::checkMail);
        server.on("get_orders_history", this::ordersHistory);
        server.on("delete_history_order", this::deleteHistoryOrder);
    }

    /** The clients of the phone; a phone seen for the first time gets its person, with no money on the account. */
    public List<JsonObject> clientsOf(String phone) {
        return clients.computeIfAbsent(phone, p -> {
            JsonObject person = new JsonObject();
            person.addProperty("id", p);
            person.addProperty("type", "INDIVIDUAL");
            person.addProperty("name", "");
            person.addProperty("phone", p);
            person.addProperty("comment", "");
            person.addProperty("mailingEnabled", false);
            person.addProperty("balance", 0.0);
            person.addProperty("availableBonus", 0.0);
            person.addProperty("enabled", true);
            person.addProperty("available", true);
            person.addProperty("bonusAccount", true);
            person.addProperty("balanceAvailable", true);
            person.addProperty("paymentAllowed", true);
            person.addProperty("addFundsAvailable", true);
            person.addProperty("tipsAllowed", true);
            List<JsonObject> list = new ArrayList<>();
            list.add(person);
            return list;
        });
    }

    /** The dispatcher sets the bonuses the phone's person may spend. */
    public void setBonus(String phone, double bonus) {
        clientsOf(phone).get(0).addProperty("availableBonus", bonus);
    }

    /** The dispatcher lets the phone order for a company (a legal entity) too, with no bonuses of its own. */
    public void addCompany(String phone, String id, String name) {
        JsonObject company = clientsOf(phone).get(0).deepCopy();
        company.addProperty("id", id);
        company.addProperty("type", "ENTITY");
        company.addProperty("name", name);
        company.addProperty("availableBonus", 0.0);
        clientsOf(phone).add(company);
    }

    /** Puts an order (a history item: orderId, createTime, departureAddress, ...) first among the added ones. */
    public void addHistoryOrder(String phone, JsonObject order) {
        history.computeIfAbsent(phone, p -> new ArrayList<>()).add(0, order);
    }

    private JsonObject clientInfo(Map<String, String> form) {
        String phone = accounts.phoneOf(form.get("auth_token"));
        if (phone == null) {
            return StandInServer.error(Accounts.INVALID_SESSION, "invalid session");
        }
        JsonArray array = new JsonArray();
        for (JsonObject client : clientsOf(phone)) {
            array.add(client);
        }
        JsonObject data = new JsonObject();
        data.add("clients", array);
        data.addProperty("email", emails.get(phone));
        data.addProperty("paid", !cashOnly.contains(phone));
        return StandInServer.ok(data);
    }

    /** The name, comment and mailing flag belong to the person; the e-mail to the account. */
    private JsonObject updateProfile(Map<String, String> form) {
        String phone = accounts.phoneOf(form.get("auth_token"));
        if (phone == null) {
            return StandInServer.error(Accounts.INVALID_SESSION, "invalid session");
        }
        JsonObject person = clientsOf(phone).get(0);
        if (form.containsKey("name")) {
            person.addProperty("name", form.get("name"));
        }
        if (form.containsKey("comment")) {
            person.addProperty("comment", form.get("comment"));
        }
        if (form.containsKey("mailing")) {
            person.addProperty("mailingEnabled", Boolean.parseBoolean(form.get("mailing")));
        }
        if (form.containsKey("email")) {
            emails.put(phone, form.get("email"));
        }
        return StandInServer.ok(null);
    }

    /** The owner opens the link mailed to an account's e-mail; false when no account has that e-mail. */
    public boolean openMailLink(String email) {
        if (!emails.containsValue(email)) {
            return false;
        }
        confirmedEmails.add(email);
        return true;
    }

    /** The e-mail of the account and whether its owner confirmed it. */
    private JsonObject checkMail(Map<String, String> form) {
        String phone = accounts.phoneOf(form.get("auth_token"));
        if (phone == null) {
            return StandInServer.error(Accounts.INVALID_SESSION, "invalid session");
        }
        String email = emails.get(phone);
        JsonObject data = new JsonObject();
        data.addProperty("email", email);
        data.addProperty("confirmed", email != null && confirmedEmails.contains(email));
        return StandInServer.ok(data);
    }

    /** The history of the phone, as get_orders_history gives it. */
    public List<JsonObject> historyOf(String phone) {
        Set<Long> hidden = deleted.getOrDefault(phone, Collections.emptySet());
        List<JsonObject> result = new ArrayList<>();
        List<Orders.Order> all = new ArrayList<>(orders.orders.values());
        Collections.reverse(all);
        for (Orders.Order order : all) {
            if (order.closed && phone.equals(accounts.phoneOf(order.owner)) && !hidden.contains(order.id)) {
                result.add(historyItem(order));
            }
        }
        for (JsonObject item : history.getOrDefault(phone, new ArrayList<>())) {
            if (!hidden.contains(item.get("orderId").getAsLong())) {
                result.add(item);
            }
        }
        return result;
    }

    /** An order of the orders part as a history item: route, times, crew, requirements, sum, pay system and feedback. */
    private JsonObject historyItem(Orders.Order order) {
        JsonObject item = new JsonObject();
        item.addProperty("orderId", order.id);
        if (order.createTime != null) {
            item.addProperty("createTime", LocalDateTime.parse(order.createTime, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                    .format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
        }
        int size = order.stops.size();
        if (size > 0) {
            item.add("departureAddress", order.stops.get(0).deepCopy());
        }
        if (size > 1) {
            item.add("arrivalAddress", order.stops.get(size - 1).deepCopy());
        }
        JsonArray stops = new JsonArray();
        for (int i = 1; i < size - 1; i++) {
            stops.add(order.stops.get(i).deepCopy());
        }
        item.add("stopsAddress", stops);
        item.addProperty("totalSum", order.cost);
        item.addProperty("paySystem", order.paySystem);
        JsonObject details = new JsonObject();
        if (order.crew != null) {
            item.add("assignedCrew", order.crew.deepCopy());
            details.addProperty("carInfo", order.crew.get("carMark").getAsString() + " " + order.crew.get("carNumber").getAsString());
        }
        item.add("historyItemDetails", details);
        JsonObject crewType = order.crewTypeId != null ? fleet.crewType(order.crewTypeId) : null;
        if (crewType != null) {
            item.add("crewGroup", crewType.deepCopy());
        }
        JsonArray requirements = new JsonArray();
        JsonArray titles = new JsonArray();
        for (JsonElement element : order.requirements) {
            if (element.isJsonObject() && element.getAsJsonObject().has("requirementId")) {
                requirements.add(element.deepCopy());
                JsonObject requirement = fleet.requirement(element.getAsJsonObject().get("requirementId").getAsInt());
                if (requirement != null) {
                    titles.add(requirement.get("name").getAsString());
                }
            }
        }
        item.add("requirements", requirements);
        item.add("requirementsList", titles);
        item.addProperty("comment", order.comment);
        JsonObject feedback = new JsonObject();
        feedback.addProperty("rating", order.rating);
        feedback.addProperty("comment", order.feedback);
        item.add("feedback", feedback);
        return item;
    }

    private JsonObject ordersHistory(Map<String, String> form) {
        String phone = accounts.phoneOf(form.get("auth_token"));
        if (phone == null) {
            return StandInServer.error(Accounts.INVALID_SESSION, "invalid session");
        }
        JsonArray array = new JsonArray();
        for (JsonObject order : historyOf(phone)) {
            array.add(order);
        }
        JsonObject data = new JsonObject();
        data.add("orders", array);
        return StandInServer.ok(data);
    }

    private JsonObject deleteHistoryOrder(Map<String, String> form) {
        String phone = accounts.phoneOf(form.get("auth_token"));
        if (phone == null) {
            return StandInServer.error(Accounts.INVALID_SESSION, "invalid session");
        }
        for (JsonObject order : historyOf(phone)) {
            long id = order.get("orderId").getAsLong();
            if (String.valueOf(id).equals(form.get("order_id"))) {
                deleted.computeIfAbsent(phone, p -> new HashSet<>()).add(id);
                return StandInServer.ok(null);
            }
        }
        return StandInServer.error(NO_SUCH_ORDER, "no such order in the history");
    }
}
