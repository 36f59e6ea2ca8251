/* Part of the stand-in server (see StandInServer): the news and promotions of the taxi service. Each news item has
 * an id and the version it was published or changed in; the app asks for the versions (news_version) and then for
 * the items newer than the version it holds (news, "0" for all). A fresh server has no news; tests publish them. */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class News {
    /** The news items by id: id, version, header, body, create_time, is_action, picture_url, valid_date. */
    private final Map<Long, JsonObject> items = new LinkedHashMap<>();
    /** The ids of the items removed since the server started. */
    private final List<Long> deleted = new ArrayList<>();
    private long lastId;
    /** The version of the last change. */
    private int version;

    void register(StandInServer server) {
        server.on("news_version", this::getVersions);
        server.on("news", this::getNews);
    }

    /** Publishes a news item (isAction: a promotion) and gives its id. */
    public long publish(String header, String body, boolean isAction) {
        return publish(header, body, isAction, "");
    }

    /** As publish, with the item's picture (null: none, sent as JSON null). */
    public long publish(String header, String body, boolean isAction, String pictureUrl) {
        long id = ++lastId;
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("version", ++version);
        item.addProperty("header", header);
        item.addProperty("body", body);
        item.addProperty("create_time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        item.addProperty("is_action", isAction);
        item.addProperty("picture_url", pictureUrl);
        items.put(id, item);
        return id;
    }

    /** Changes the text of a published item; it gets a new version. */
    public void edit(long id, String header, String body) {
        JsonObject item = items.get(id);
        if (item != null) {
            item.addProperty("header", header);
            item.addProperty("body", body);
            item.addProperty("version", ++version);
        }
    }

    public void remove(long id) {
        if (items.remove(id) != null) {
            deleted.add(id);
            version++;
        }
    }

    private JsonObject getVersions(Map<String, String> form) {
        JsonArray news = new JsonArray();
        for (JsonObject item : items.values()) {
            JsonObject entry = new JsonObject();
            entry.add("id", item.get("id"));
            entry.add("version", item.get("version"));
            news.add(entry);
        }
        JsonObject data = new JsonObject();
        data.addProperty("version", version);
        data.add("news", news);
        return StandInServer.ok(data);
    }

    private JsonObject getNews(Map<String, String> form) {
        int since;
        try {
            since = Integer.parseInt(form.getOrDefault("version", "0"));
        } catch (NumberFormatException e) {
            return StandInServer.error(2, "bad version");
        }
        JsonArray news = new JsonArray();
        for (JsonObject item : items.values()) {
            if (item.get("version").getAsInt() > since) {
                news.add(item.deepCopy());
            }
        }
        JsonArray removed = new JsonArray();
        for (Long id : deleted) {
            removed.add(id);
        }
        JsonObject data = new JsonObject();
        data.addProperty("version", version);
        data.add("news", news);
        data.add("deleted", removed);
        return StandInServer.ok(data);
    }
}
