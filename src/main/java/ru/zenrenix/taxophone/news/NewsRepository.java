/*
 * Loads and keeps a group's news. loadNews fetches the server JSON when its Single is subscribed;
 * syncNews then applies the server's deleted ids, merges downloaded and stored items in the order
 * of the server's version list, writes the result to the store and to NewsPreferences, and returns
 * it. loadNewsFromCache reads only the store. Each path overwrites the shared important, regular
 * and hasNews flags that the getters expose, so they describe whichever list was processed last.
 * One lazily created instance is shared; callers set and read versionId, versionTag and firstLoad.
 */
package ru.zenrenix.taxophone.news;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.news2.NewsParser;
import ru.zenrenix.taxophone.news2.NewsPreferences;
import ru.zenrenix.taxophone.news2.NewsSyncManager;
import ru.zenrenix.taxophone.news2.NewsVersionLoader;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;
import ru.zenrenix.taxophone.provider.news_provider.models.NewsVersion;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroup;

public class NewsRepository {
    private final NewsVersionLoader api = new NewsVersionLoader();
    private final NewsSyncManager store = new NewsSyncManager();
    private final NewsParser parser = new NewsParser();
    private Long versionId;
    private String versionTag;
    private boolean important;
    private boolean regular;
    private boolean hasNews;
    private boolean firstLoad;

    private static NewsRepository instance;

    /**
     * Double-checked locking: only the first callers contend for the class lock, and later calls
     * return the existing instance without locking.
     */
    public static NewsRepository getInstance() {
        if (instance == null) {
            synchronized (NewsRepository.class) {
                if (instance == null) {
                    instance = new NewsRepository();
                }
            }
        }
        return instance;
    }

    public void setFirstLoad(boolean firstLoad) {
        this.firstLoad = firstLoad;
    }

    public void setVersion(Long version, String tag) {
        versionId = version;
        versionTag = tag;
    }

    public void deleteNews(NewsItem newsItem) {
        store.deleteNewsAsync(newsItem);
    }

    /**
     * The item was opened: it counts as read from now on.
     */
    public void markAsRead(NewsItem newsItem) {
        store.markReadAsync(newsItem);
    }

    /**
     * The only method that takes this instance's lock, so concurrent arrivals reach the store one
     * at a time.
     */
    public synchronized void onNewsArrived(NewsItem newsItem) {
        store.onNewsArrived(newsItem);
    }

    /**
     * Does nothing when no group is selected.
     */
    public void clearCurrentGroupNews() {
        VtmGroup group = VtmGroupProvider.getInstance().getCurrentGroup();
        if (group != null) {
            NewsPreferences.resetGroup(group.getId());
        }
    }

    /**
     * After a sign-in the news of the current group are those of the account: what is kept of the
     * group's news is forgotten, so the next load takes them all again.
     */
    public void applyCurrentGroup() {
        clearCurrentGroupNews();
    }

    public void dispose() {
        store.dispose();
    }

    public NewsItem parseItem(Map<String, String> data) {
        return parser.parseNewsFromMap(data);
    }

    private List<NewsItem> parseNews(String groupId, JsonObject response) {
        // Returns null, leaving the flags untouched, unless data is an object holding a primitive
        // version; a version of -100 also gives null.
        JsonElement dataElement = response.get("data");
        if (dataElement == null || !dataElement.isJsonObject() || dataElement.isJsonNull()) return null;
        JsonObject data = dataElement.getAsJsonObject();
        if (data == null || !data.isJsonObject() || data.isJsonNull()) return null;
        JsonElement version = data.get("version");
        if (version == null) return null;
        if (!version.isJsonPrimitive() || version.isJsonNull()) return null;
        if (version.getAsInt() == -100) return null;

        // important and regular are only ever set to true here, never cleared; syncNews clears
        // them before calling, so after a sync they also reflect these downloaded items.
        List<NewsItem> parsed = parser.parseNewsList(response, groupId);

        if (parsed != null) {
            for (NewsItem item : parsed) {
                if (item.isImportant()) {
                    important = true;
                } else {
                    regular = true;
                }
            }
        }
        hasNews = parsed != null && !parsed.isEmpty();

        return parsed;
    }

    private NewsItem findNews(List<NewsItem> newsItems, int id, int newVersion) {
        if (newsItems == null || newsItems.isEmpty()) return null;
        // The first non-null item with the given id is returned, whether or not its priority
        // equals newVersion; a null or empty list gives null.
        for (NewsItem newsItem : newsItems) {
            if (newsItem != null && newsItem.getPriority() != null && newsItem.getItemId() == id
                    && newsItem.getPriority() == newVersion) {
                return newsItem;
            }
            if (newsItem != null && newsItem.getItemId() == id) {
                return newsItem;
            }
        }
        return null;
    }

    // Orders news by the server's version list, preferring freshly downloaded items over cached ones
    private List<NewsItem> mergeWithVersion(NewsVersion version, List<NewsItem> cached, List<NewsItem> downloaded) {
        // Without a version list the cached list is returned as given. Otherwise items come out in
        // version-list order, and both ids that are listed but found in neither list and items the
        // list does not name are dropped. E.g. list ids 5 then 9, with 5 downloaded and 5 and 9
        // stored, gives the downloaded 5 and then the stored 9.
        if (version == null) return cached;
        List<NewsVersion.News> newsVersionList = version.getNews();
        if (newsVersionList == null || newsVersionList.isEmpty()) return cached;
        List<NewsItem> result = new ArrayList<>();
        for (NewsVersion.News n : newsVersionList) {
            if (n == null) {
                continue;
            }
            NewsItem item = findNews(downloaded, n.getId(), n.getVersion());
            if (item == null) {
                item = findNews(cached, n.getId(), n.getVersion());
            }
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }

    public void setLastSync(long timestamp) {
        String groupId = VtmGroupProvider.getInstance().getCurrentGroupId();
        if (groupId == null || groupId.isEmpty()) return;
        // A negative timestamp is stored as 0, e.g. -5 becomes 0; nothing is stored when there is
        // no current group id.
        NewsPreferences.setTimestamp(Math.max(timestamp, 0L), groupId);
    }

    public void removeCacheKey(String key) {
        NewsPreferences.removeKey(key);
    }

    /**
     * Saves under the current group, unlike syncNews, which saves under the group it loaded.
     */
    public void persistNews(List<NewsItem> transform) {
        String groupId = VtmGroupProvider.getInstance().getCurrentGroupId();
        NewsPreferences.saveCurrentNewsIds(transform, groupId);
    }

    /**
     * The store read runs on subscription, and NewsListMapper then recomputes the flags from that
     * list.
     */
    public Single<List<NewsItem>> loadNewsFromCache(String key) {
        return Single.fromCallable(() -> loadFromStore(key))
                .map(new NewsListMapper(this));
    }

    private List loadFromStore(String key) throws Exception {
        return store.getNews(key);
    }

    public List refreshFlags(List<NewsItem> news) {
        // Unlike parseNews, this resets both flags first, so they reflect only this list; e.g. one
        // important and two ordinary items set both flags and hasNews to true.
        important = false;
        regular = false;
        hasNews = !news.isEmpty();
        if (!news.isEmpty()) {
            for (NewsItem n : news) {
                if (n.isImportant()) {
                    important = true;
                } else {
                    regular = true;
                }
            }
        }
        return news;
    }

    public Long getVersionId() {
        return this.versionId;
    }

    public String getVersionTag() {
        return this.versionTag;
    }

    public long getCachedTimestamp(String groupId) {
        return NewsPreferences.getTimestamp(groupId);
    }

    public boolean isImportant() {
        return this.important;
    }

    public boolean isFirstLoad() {
        return this.firstLoad;
    }

    public boolean hasNews() {
        return this.hasNews;
    }

    public boolean isRegular() {
        return this.regular;
    }

    /**
     * Promotions (news items marked is_action) were in the last list processed.
     */
    public boolean hasActions() {
        // Returns the same flag as isImportant.
        return this.important;
    }

    /**
     * The group's settings switch the news on.
     */
    public boolean isNewsEnabled() {
        return ru.zenrenix.taxophone.core.preferences.AppPreferences.getInstance().getBoolean("news_enabled");
    }

    public long getUnreadCount(String groupId) {
        return NewsPreferences.getUnreadNum(groupId);
    }

    /**
     * Same as loadNews, for the given group.
     */
    public Single<List<NewsItem>> loadNews(String groupId) {
        // The log line is written when the Single is built; the fetch and the sync run only when
        // it is subscribed, on whatever scheduler the subscriber supplies.
        AppLogger.getInstance().debugWithTag(NewsRepository.class, "LOADING", "I started");
        return Single.fromCallable(() -> fetchNewsJson(groupId))
                .map(response -> syncNews(groupId, response));
    }

    public Single<List<NewsItem>> loadNews() {
        AppLogger.getInstance().debugWithTag(NewsRepository.class, "LOADING", "I started");
        // The group id is captured when this method is called, so if the group switches before
        // subscription, the earlier group is still loaded and saved.
        String groupId = VtmGroupProvider.getInstance().getCurrentGroupId();
        return Single.fromCallable(() -> fetchNewsJson(groupId))
                .map(response -> syncNews(groupId, response));
    }

    private JsonObject fetchNewsJson(String groupId) throws Exception {
        return api.requestNews(groupId);
    }

    private List syncNews(String groupId, JsonObject response) throws Exception {
        important = false;
        regular = false;
        JsonObject main = response.getAsJsonObject("data");
        if (main != null) {
            JsonElement deleted = main.getAsJsonArray("deleted");
            if (deleted != null && deleted.isJsonArray()) {
                JsonArray arr = deleted.getAsJsonArray();
                if (arr != null && !arr.isEmpty()) {
                    // The deleted array is read as integers, e.g. [3, 7] asks the store to remove
                    // items 3 and 7; this request comes before the store is read below.
                    Gson gson = new Gson();
                    java.lang.reflect.Type type = new TypeToken<ArrayList<Integer>>() {
                    }.getType();
                    List<Integer> list = gson.fromJson(arr, type);
                    if (list != null && !list.isEmpty()) {
                        store.removeByIds(list);
                    }
                }
            }
        }

        // Gathers the version list, the stored items and the parsed download for the merge, in
        // which downloaded items win over stored ones with the same id.
        NewsVersion version = api.getNewsVersion();
        List<NewsItem> onHand = store.getNews(groupId);
        List<NewsItem> newsItems = parseNews(groupId, response);
        List<NewsItem> incoming = mergeWithVersion(version, onHand, newsItems);

        // incoming is null only when there is no version list and the store read returned null;
        // otherwise the merged list and its ids are both saved.
        if (incoming != null) {
            // The merged list is written both to the store and to NewsPreferences under the
            // loaded group.
            store.syncNewsListAsync(incoming, groupId);
            for (NewsItem n : incoming) {
                if (n.isImportant()) {
                    important = true;
                } else {
                    regular = true;
                }
            }
            hasNews = !incoming.isEmpty();
            NewsPreferences.saveCurrentNewsIds(incoming, groupId);
            return incoming;
        }

        // The fallback reads the store a second time and recomputes the flags from that list
        // alone, on top of what parseNews may already have set.
        List<NewsItem> cachedList = store.getNews(groupId);
        for (NewsItem n : cachedList) {
            if (n.isImportant()) {
                important = true;
            } else {
                regular = true;
            }
        }
        hasNews = !cachedList.isEmpty();
        return cachedList;
    }

    private NewsRepository() {
    }
}
