package ru.zenrenix.taxophone.domain.guides;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Response;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.core.preferences.AppPreferences;
import ru.zenrenix.taxophone.logging.AppLogger;

/**
 * The guides of the current group (pages of images that show how to use the app) and the
 * discounts image, as the server gives them (get_guides: {"version": n, "guides": [{"image": url,
 * "preview": url}], "guides_background": url, "discounts_image": url, "discounts_background": url}).
 * The guides count as unseen until their version is marked seen. Their images are kept in a file
 * cache, named after their URLs.
 */
public class GuidesProvider {
    private static final String SEEN_VERSION = "guides_seen_version";

    private static GuidesProvider instance;

    private final OkHttpClient httpClient = new OkHttpClient();
    private volatile List<String> guides = new ArrayList<>();
    /** The preview image of each guide image. */
    private volatile Map<String, String> previews = new HashMap<>();
    private volatile int version;
    private volatile String guidesBackgroundUrl;
    private volatile String discountsImageUrl;
    private volatile String discountsBackgroundUrl;

    private GuidesProvider() {
    }

    public static synchronized GuidesProvider getInstance() {
        if (instance == null) {
            instance = new GuidesProvider();
        }
        return instance;
    }

    // region Loading

    /**
     * Loads the guides of the group with this id (blocks); their images are then cached in the
     * background.
     */
    public void loadGuides(String groupId) throws IOException {
        JsonObject data = ZenreNixApi.getInstance().requestData("get_guides",
                "group_id", groupId);
        List<String> images = new ArrayList<>();
        Map<String, String> imagePreviews = new HashMap<>();
        for (JsonElement element : data.getAsJsonArray("guides")) {
            JsonObject guide = element.getAsJsonObject();
            String image = guide.get("image").getAsString();
            images.add(image);
            if (guide.has("preview")) {
                imagePreviews.put(image, guide.get("preview").getAsString());
            }
        }
        guides = images;
        previews = imagePreviews;
        version = data.get("version").getAsInt();
        guidesBackgroundUrl = optString(data, "guides_background");
        discountsImageUrl = optString(data, "discounts_image");
        discountsBackgroundUrl = optString(data, "discounts_background");

        Completable.fromAction(this::cacheImages)
                .subscribeOn(Schedulers.io())
                .subscribe(() -> { }, AppLogger.getInstance()::logCaughtError);
    }

    private static String optString(JsonObject data, String name) {
        JsonElement value = data.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    // endregion

    // region Guides

    /** The image URLs of the guide pages. */
    public List<String> getGuides() {
        return guides;
    }

    public boolean hasGuides() {
        return !guides.isEmpty();
    }

    /** The guides are shown at start when the group's settings allow it. */
    public boolean isGuidesEnabled() {
        return AppPreferences.getInstance().getBoolean("guides_enabled");
    }

    public boolean hasUnseenGuides() {
        return hasGuides() && version != AppPreferences.getInstance().getInt(SEEN_VERSION);
    }

    /** The guides of this version were shown (the guides screen calls it). */
    public void markGuidesSeen() {
        AppPreferences.getInstance().putString(SEEN_VERSION, String.valueOf(version));
    }

    public String getGuideImageUrl(int page) {
        return guides.get(page);
    }

    public String getGuidesBackgroundUrl() {
        return guidesBackgroundUrl;
    }

    public String getDiscountsImageUrl() {
        return discountsImageUrl;
    }

    public String getDiscountsBackgroundUrl() {
        return discountsBackgroundUrl;
    }

    /** The small image shown while the guide image loads, or null when it has none. */
    public String getPreviewUrl(String imageUrl) {
        return previews.get(imageUrl);
    }

    // endregion

    // region Image cache

    /** The name of the cached file of the image at this URL. */
    public String getFileName(String url) {
        return Integer.toHexString(String.valueOf(url).hashCode()) + ".img";
    }

    /** The file URI of the cached file of this name. */
    public String getFilePath(String fileName) {
        return "file://" + new File(getCacheDir(), fileName).getAbsolutePath();
    }

    public boolean isImageCached(String fileName) {
        return new File(getCacheDir(), fileName).exists();
    }

    private File getCacheDir() {
        File dir = new File(TaxophoneApplication.instance().getCacheDir(), "guides");
        dir.mkdirs();
        return dir;
    }

    private void cacheImages() {
        List<String> urls = new ArrayList<>(guides);
        urls.addAll(previews.values());
        urls.add(guidesBackgroundUrl);
        urls.add(discountsImageUrl);
        urls.add(discountsBackgroundUrl);
        for (String url : urls) {
            if (url != null && !isImageCached(getFileName(url))) {
                try {
                    download(url);
                } catch (IOException | IllegalArgumentException e) {
                    AppLogger.getInstance().logCaughtError(e);
                }
            }
        }
    }

    /** Written to a part file first, so that a broken download never counts as cached. */
    private void download(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        try (okhttp3.Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException(url + ": " + response.code());
            }
            File file = new File(getCacheDir(), getFileName(url));
            File part = new File(file.getPath() + ".part");
            try (OutputStream out = new FileOutputStream(part)) {
                out.write(response.body().bytes());
            }
            if (!part.renameTo(file)) {
                throw new IOException("cannot store " + file);
            }
        }
    }

    // endregion
}
