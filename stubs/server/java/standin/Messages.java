/* Part of the stand-in server (see StandInServer): the chat of each order with its driver (what the client sent and
 * what tests add as the driver's messages), and the client's feedback to the taxi service. */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Messages {
    /** The messages of each order's chat, in the order they were written. */
    public final Map<Long, List<String>> chats = new HashMap<>();
    /** The feedback each phone wrote to the service, in the order it was written. */
    public final Map<String, List<String>> feedbacks = new HashMap<>();

    private Accounts accounts;

    void register(StandInServer server) {
        accounts = server.accounts;
        server.on("get_order_chat", this::orderChat);
        server.on("send_chat_message", this::sendChatMessage);
        server.on("get_service_feedbacks", this::serviceFeedbacks);
        server.on("send_service_feedback", this::sendServiceFeedback);
    }

    /** A message in the order's chat: the client's, or the driver's as a test writes it. */
    public void addMessage(long orderId, String text) {
        chats.computeIfAbsent(orderId, id -> new ArrayList<>()).add(text);
    }

    private JsonObject orderChat(Map<String, String> form) {
        if (accounts.phoneOf(form.get("auth_token")) == null) {
            return StandInServer.error(Accounts.INVALID_SESSION, "invalid session");
        }
        long orderId = Long.parseLong(form.getOrDefault("order_id", "0"));
        JsonObject data = new JsonObject();
        data.add("messages", toArray(chats.getOrDefault(orderId, new ArrayList<>())));
        return StandInServer.ok(data);
    }

    private JsonObject sendChatMessage(Map<String, String> form) {
        if (accounts.phoneOf(form.get("auth_token")) == null) {
            return StandInServer.error(Accounts.INVALID_SESSION, "invalid session");
        }
        long orderId = Long.parseLong(form.getOrDefault("order_id", "0"));
        addMessage(orderId, form.getOrDefault("text", ""));
        return StandInServer.ok(null);
    }

    private JsonObject serviceFeedbacks(Map<String, String> form) {
        String phone = accounts.phoneOf(form.get("auth_token"));
        if (phone == null) {
            return StandInServer.error(Accounts.INVALID_SESSION, "invalid session");
        }
        return feedbacksOf(phone);
    }

    private JsonObject sendServiceFeedback(Map<String, String> form) {
        String phone = accounts.phoneOf(form.get("auth_token"));
        if (phone == null) {
            return StandInServer.error(Accounts.INVALID_SESSION, "invalid session");
        }
        feedbacks.computeIfAbsent(phone, p -> new ArrayList<>()).add(form.getOrDefault("text", ""));
        return feedbacksOf(phone);
    }

    private JsonObject feedbacksOf(String phone) {
        JsonObject data = new JsonObject();
        data.add("feedbacks", toArray(feedbacks.getOrDefault(phone, new ArrayList<>())));
        return StandInServer.ok(data);
    }

    private static JsonArray toArray(List<String> texts) {
        JsonArray array = new JsonArray();
        for (String text : texts) {
            array.add(text);
        }
        return array;
    }
}
