package ru.zenrenix.taxophone.api.zenrenix;

import com.google.gson.JsonObject;

import retrofit2.Response;

/** The news part of the taxi service's API, on the same server as ZenreNixApi. */
public class ApiClient {
    private static ApiClient instance = null;

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /** data: {"version": int, "news": [{"id": int, "version": int}]}. */
    public Response<JsonObject> requestNewsVersion(String senderId) {
        return ZenreNixApi.getInstance().request("news_version", "sender_id", senderId);
    }

    /** data: {"version": int, "news": [...], "deleted": [...]}, the news newer than the version ("0": all). */
    public Response<JsonObject> requestNews(String senderId, String version) {
        return ZenreNixApi.getInstance().request("news", "sender_id", senderId, "version", version);
    }
}
