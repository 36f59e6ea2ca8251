package ru.zenrenix.taxophone.core.navigation;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.navigation.road_events.RoadEvent;
import ru.zenrenix.taxophone.core.preferences.AppPreferences;
import ru.zenrenix.taxophone.domain.navigation.items.NavigationItem;

/**
 * Navigation points and road events shown on the map, and the settings for them. Whether they are
 * shown and whether road events may be created (by a long press on the map) are app settings
 * ("navigation_enabled", "road_events_enabled", "road_event_creation_enabled"). The navigation
 * points are the places of the road events, which come from the server (get_road_events); their
 * times are the server's wall-clock text (yyyyMMddHHmmss).
 */
public class NavigationSettings {

    /**
     * Seconds between two loads of the navigation points.
     */
    private static final long RETRY_DELAY_SECONDS = 30;

    private static NavigationSettings instance;

    private final Gson gson = new GsonBuilder().setDateFormat("yyyyMMddHHmmss").create();
    private final RoadEventsLoader roadEventsLoader = new RoadEventsLoader();

    private volatile List<RoadEvent> roadEvents = Collections.emptyList();

    private boolean messagesLoaded;
    private boolean roadEventsLoaded;
    private boolean refreshRequired;
    private boolean routeRebuildRequested;

    public static synchronized NavigationSettings getInstance() {
        if (instance == null) {
            instance = new NavigationSettings();
        }
        return instance;
    }

    public boolean isEnabled() {
        return AppPreferences.getInstance().getBoolean("navigation_enabled");
    }

    public boolean isRoadEventsEnabled() {
        return AppPreferences.getInstance().getBoolean("road_events_enabled");
    }

    public boolean isRoadEventCreationEnabled() {
        return AppPreferences.getInstance().getBoolean("road_event_creation_enabled");
    }

    /**
     * A long press on the map creates a road event, so it is enabled with road event creation.
     */
    public boolean isLongPressEnabled() {
        return isRoadEventCreationEnabled();
    }

    public boolean isMapLongPressEnabled() {
        return isLongPressEnabled();
    }

    // region Navigation points

    /**
     * The points of the last load: the road events.
     */
    public List<NavigationItem> getItems() {
        return Collections.unmodifiableList(roadEvents);
    }

    /**
     * Loads the road events; getItems returns their points afterwards.
     */
    public Single<List<NavigationItem>> getRouteSource() {
        return roadEventsLoader.load().andThen(Single.fromCallable(this::getItems));
    }

    /**
     * Loads the navigation points again every RETRY_DELAY_SECONDS.
     */
    public Observable<List<NavigationItem>> getRetryDelay() {
        return Observable.interval(RETRY_DELAY_SECONDS, RETRY_DELAY_SECONDS, TimeUnit.SECONDS)
                .flatMapSingle(tick -> getRouteSource());
    }

    public synchronized void setMessagesLoaded(boolean messagesLoaded) {
        this.messagesLoaded = messagesLoaded;
    }

    // endregion

    // region Road events

    /**
     * The road events of the last load.
     */
    public List<RoadEvent> getRoadEvents() {
        return roadEvents;
    }

    public RoadEventsLoader getRoadEventsLoader() {
        return roadEventsLoader;
    }

    /**
     * The road events the loader has loaded, to follow its load().
     */
    public Single<List<RoadEvent>> getLoadTransformer() {
        return Single.fromCallable(this::getRoadEvents);
    }

    public synchronized void setRoadEventsLoaded(boolean roadEventsLoaded) {
        this.roadEventsLoaded = roadEventsLoaded;
    }

    /**
     * True after new road events have loaded, until a map has replaced its road event markers.
     */
    public synchronized boolean isRefreshRequired() {
        return refreshRequired;
    }

    public synchronized void setRefreshRequired(boolean refreshRequired) {
        this.refreshRequired = refreshRequired;
    }

    public synchronized boolean isRouteRebuildRequested() {
        return routeRebuildRequested;
    }

    public synchronized void setRouteRebuildRequested(boolean routeRebuildRequested) {
        this.routeRebuildRequested = routeRebuildRequested;
    }

    public final class RoadEventsLoader {

        /**
         * Loads the road events; the maps then rebuild their road event markers.
         */
        public Completable load() {
            return Completable.fromAction(() -> {
                JsonObject data = requestData("get_road_events");
                roadEvents = parseList(data.get("road_events"), new TypeToken<List<RoadEvent>>() {
                });
                synchronized (NavigationSettings.this) {
                    refreshRequired = true;
                    routeRebuildRequested = true;
                }
            });
        }
    }

    // endregion

    private JsonObject requestData(String method) throws IOException {
        Response<JsonObject> response = ZenreNixApi.getInstance()
                .request(method, "auth_token", AuthManager.getInstance().getSavedUserId());
        if (response == null || response.body() == null) {
            throw new IOException(method + ": no answer");
        }
        JsonObject body = response.body();
        int code = body.get("code").getAsInt();
        if (code != 0) {
            throw new IOException(method + ": " + code + " " + (body.has("descr") ? body.get("descr").getAsString() : ""));
        }
        return body.has("data") ? body.getAsJsonObject("data") : new JsonObject();
    }

    private <T> List<T> parseList(JsonElement json, TypeToken<List<T>> type) {
        if (json == null || json.isJsonNull()) {
            return Collections.emptyList();
        }
        List<T> list = gson.fromJson(json, type.getType());
        return Collections.unmodifiableList(new ArrayList<>(list));
    }
}
