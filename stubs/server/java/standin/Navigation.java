/* Part of the stand-in server (see StandInServer): the road events shown on the map (the app's navigation points). */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Navigation {
    /** The road events: {"id": long, "updateTimestamp": long (ms), "latitude": double, "longitude": double,
     * "startTime", "endTime": yyyyMMddHHmmss on the server's clock, "description": text}. */
    public final List<JsonObject> roadEvents = new ArrayList<>();

    private Accounts accounts;

    void register(StandInServer server) {
        accounts = server.accounts;
        server.on("get_road_events", form -> list(form, "road_events", roadEvents));
    }

    private JsonObject list(Map<String, String> form, String name, List<JsonObject> items) {
        if (accounts.phoneOf(form.get("auth_token")) == null) {
            return StandInServer.error(Accounts.INVALID_SESSION, "invalid session");
        }
        JsonArray array = new JsonArray();
        for (JsonObject item : items) {
            array.add(item);
        }
        JsonObject data = new JsonObject();
        data.add(name, array);
        return StandInServer.ok(data);
    }
}
