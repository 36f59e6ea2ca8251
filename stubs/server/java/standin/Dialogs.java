/* Part of the stand-in server (see StandInServer): the calls the app's dialogs make themselves. A road event
 * reported on the map joins the road events that get_road_events answers (Navigation). */
package standin;

import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

public class Dialogs {
    /** How long a reported road event stays in force. */
    static final int ROAD_EVENT_HOURS = 1;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private Accounts accounts;
    private Navigation navigation;

    void register(StandInServer server) {
        accounts = server.accounts;
        navigation = server.navigation;
        server.on("create_road_event", this::createRoadEvent);
    }

    /** Form: auth_token, lat, lon, description. */
    private JsonObject createRoadEvent(Map<String, String> form) {
        if (accounts.phoneOf(form.get("auth_token")) == null) {
            return StandInServer.error(Accounts.INVALID_SESSION, "invalid session");
        }
        long id = 1;
        for (JsonObject existing : navigation.roadEvents) {
            id = Math.max(id, existing.get("id").getAsLong() + 1);
        }
        JsonObject event = new JsonObject();
        event.addProperty("id", id);
        event.addProperty("updateTimestamp", System.currentTimeMillis());
        event.addProperty("latitude", Double.parseDouble(form.get("lat")));
        event.addProperty("longitude", Double.parseDouble(form.get("lon")));
        LocalDateTime now = LocalDateTime.now();
        event.addProperty("startTime", now.format(TIME));
        event.addProperty("endTime", now.plusHours(ROAD_EVENT_HOURS).format(TIME));
        event.addProperty("description", form.get("description"));
        navigation.roadEvents.add(event);
        JsonObject data = new JsonObject();
        data.addProperty("id", id);
        return StandInServer.ok(data);
    }
}
