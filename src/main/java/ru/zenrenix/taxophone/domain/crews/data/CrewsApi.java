package ru.zenrenix.taxophone.domain.crews.data;

import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.domain.crews.data.prefs.CrewPrefs;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;

/**
 * The crews of the current group around the departure of the order being made, from the
 * service's API (get_crews: {"crews": [...]}, at most CrewPrefs.getMaxCrewCount() of them), and
 * their photos through Glide. Without a departure with coordinates the service answers the crews
 * of the whole group. The last list received is kept as the cache.
 */
public class CrewsApi {
    private static volatile List<Crew> cachedCrews = new ArrayList<>();

    /** One request of the crews; blocks, so it runs on a background thread */
    private static List<Crew> requestCrews() throws IOException {
        AddressBeforeCreating source = OrderManager.getInstance().getSourceAddress();
        boolean hasPoint = source != null && source.hasCoordinates();
        JsonObject data = ZenreNixApi.getInstance().requestData("get_crews",
                "auth_token", AuthManager.getInstance().getSavedUserId(),
                "group_id", VtmGroupProvider.getInstance().getCurrentGroupId(),
                "lat", hasPoint ? source.getLat() : null,
                "lon", hasPoint ? source.getLon() : null,
                "count", CrewPrefs.getMaxCrewCount());
        List<Crew> crews = new Gson().fromJson(data.get("crews"),
                new TypeToken<List<Crew>>() { }.getType());
        if (crews == null) {
            crews = new ArrayList<>();
        }
        cachedCrews = crews;
        CrewPrefs.setLastUpdateTime(System.currentTimeMillis());
        return crews;
    }

    /** Requests the crews every CrewPrefs.getCheckInterval() seconds while subscribed */
    private static Flowable<List<Crew>> pollCrews() {
        return Flowable.interval(0, CrewPrefs.getCheckInterval(), TimeUnit.SECONDS, Schedulers.io())
                .onBackpressureDrop()
                .map(tick -> requestCrews())
                .retry(CrewPrefs.getMaxRetries());
    }

    public static Single<List<Crew>> loadCrews() {
        return Single.fromCallable(CrewsApi::requestCrews);
    }

    public static Flowable<List<Crew>> observeCrews() {
        return pollCrews();
    }

    /** The crews once, with everything the service knows of them */
    public static Flowable<List<Crew>> observeCrewDetails() {
        return loadCrews().toFlowable();
    }

    public static Flowable<List<Crew>> observeAvailableCrews() {
        return pollCrews();
    }

    /** The last crews received, without a request */
    public static Flowable<List<Crew>> observeCachedCrews() {
        return Flowable.fromCallable(() -> new ArrayList<>(cachedCrews));
    }

    /** Loads the car photo into Glide's caches; a crew without a photo is left as it is */
    public static void loadPhoto(Crew crew, int width, int height) throws Exception {
        if (crew != null && !TextUtils.isEmpty(crew.getCrewPhotoUrl())) {
            await(Glide.with(TaxophoneApplication.instance()).load(crew.getCrewPhotoUrl()).submit(width, height));
        }
    }

    public static void loadDriverPhoto(Crew crew, int size) throws Exception {
        if (crew != null && !TextUtils.isEmpty(crew.getDriverPhotoUrl())) {
            await(Glide.with(TaxophoneApplication.instance()).load(crew.getDriverPhotoUrl()).submit(size, size));
        }
    }

    /** Downloads the car photo into Glide's disk cache only */
    public static void downloadPhoto(Crew crew, int width, int height) throws Exception {
        if (crew != null && !TextUtils.isEmpty(crew.getCrewPhotoUrl())) {
            await(Glide.with(TaxophoneApplication.instance()).downloadOnly().load(crew.getCrewPhotoUrl()).submit(width, height));
        }
    }

    /** Waits for the load, then releases the request so that its resource goes back to Glide's caches */
    private static void await(FutureTarget<?> target) throws Exception {
        try {
            target.get();
        } finally {
            Glide.with(TaxophoneApplication.instance()).clear(target);
        }
    }
}
