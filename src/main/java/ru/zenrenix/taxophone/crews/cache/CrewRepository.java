/*
 * Process-wide singleton that caches crews in two lists, crews and availableCrews, plus a selected
 * crew id, a busy flag, a time-based cache key and a check timeout. Rx sources from CrewsApi are
 * mapped through small Function classes that write each emitted list into one of these lists as a
 * side effect and pass it on unchanged. Photo loads wrap CrewsApi calls in Single.fromCallable or
 * Completable, so no work happens until a subscriber arrives. The feature flags and limits are
 * read from CrewPrefs on every call, not stored here, and list work such as filter, merge, sort
 * and unique goes to CrewListUtils.
 */
package ru.zenrenix.taxophone.crews.cache;

import android.text.TextUtils;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.domain.crews.data.CrewListUtils;
import ru.zenrenix.taxophone.domain.crews.data.CrewsApi;
import ru.zenrenix.taxophone.domain.crews.data.prefs.CrewPrefs;
import ru.zenrenix.taxophone.order_sync.OrderRouteSync;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import ru.zenrenix.taxophone.utils.OrderDateUtils;

public class CrewRepository {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built object;
     * resetInstance sets it back to null.
     */
    private static volatile CrewRepository instance;
    /**
     * Zero until setCheckTimeout runs; only getConnectionTimeout reads it.
     */
    private long checkTimeout;
    /**
     * Copy-on-write, so the loop in clearMissingCrews walks a snapshot while other threads write;
     * getCrews hands out this live list.
     */
    private final CopyOnWriteArrayList<Crew> crews = new CopyOnWriteArrayList<>();
    /**
     * A plain list that replaceAvailableCrews can swap for the caller's own list object, so later
     * merges and clearAvailableCrews act on whatever list was last installed.
     */
    private List<Crew> availableCrews = new ArrayList<>();
    /**
     * Starts as the adjusted server time in compact form; getCacheKey rebuilds it when empty and
     * stores the clamped result back.
     */
    private String cacheKey = buildCacheKey();
    private boolean busy;
    /**
     * The crew chosen for the order, 0 when none.
     */
    private int selectedCrewId;

    /**
     * Private so that instances come only from getInstance.
     */
    private CrewRepository() {
    }

    private String buildCacheKey() {
        return OrderDateUtils.formatCompactDateTime(OrderDateUtils.getAdjustedServerTime());
    }

    public static CrewRepository getInstance() {
        // The outer check skips locking once the instance exists; the inner one stops two threads
        // that both saw null from each building one.
        if (instance == null) {
            synchronized (CrewRepository.class) {
                if (instance == null) {
                    instance = new CrewRepository();
                }
            }
        }
        return instance;
    }

    private List mergeAvailableCrews(List list) {
        mergeInto(this.availableCrews, list);
        return list;
    }

    private List mergeCrews(List list) {
        mergeInto(this.crews, list);
        return list;
    }

    /**
     * Does the same merge as mergeAvailableCrews and appendAvailableCrewsBatch; each returns its
     * argument so the Rx map step can emit it.
     */
    private List appendAvailableCrews(List list) {
        mergeInto(this.availableCrews, list);
        return list;
    }

    private List appendAvailableCrewsBatch(List list) {
        mergeInto(this.availableCrews, list);
        return list;
    }

    private List<Crew> filterCrews(List<Crew> list) {
        return CrewListUtils.filter(list);
    }

    /**
     * Keeps the caller's list itself as the cache, with no copy.
     */
    private List setAvailableCrews(List list) {
        this.availableCrews = list;
        return list;
    }

    private void mergeInto(List<Crew> list, List<Crew> list2) {
        CrewListUtils.merge(list, list2);
    }

    public List<Crew> getUniqueCrews(List<Crew> list) {
        return CrewListUtils.unique(list);
    }

    /**
     * Returns the CrewListUtils filter result for crews and, as a side effect, empties the key
     * points of every crew the filter dropped.
     */
    public List<Crew> clearMissingCrews() {
        List<Crew> filteredCrews = filterCrews(this.crews);
        CopyOnWriteArrayList<Crew> copyOnWriteArrayList = this.crews;
        if (copyOnWriteArrayList != null) {
            // Crews left out by the filter lose their key points.
            for (Crew crew : copyOnWriteArrayList) {
                // Membership is decided by Crew.equals through List.contains.
                if (crew != null && !filteredCrews.contains(crew)) {
                    crew.setKeyPoints(new LinkedList<>());
                }
            }
        }
        return filteredCrews;
    }

    public int getCrewCount() {
        return CrewPrefs.getCrewCount();
    }

    public List<Crew> getAvailableCrewsCopy() {
        return CrewListUtils.copy(this.availableCrews);
    }

    public List<Crew> copyCrews(List<Crew> list) {
        return CrewListUtils.copy(list);
    }

    public List<Crew> getAvailableCrewsSorted() {
        return CrewListUtils.sort(this.availableCrews);
    }

    /**
     * Picks from the filtered crews, not from the raw list.
     */
    public Crew getFirstCrew() {
        return CrewListUtils.first(filterCrews(this.crews));
    }

    public boolean isPhotoEnabled() {
        return CrewPrefs.isPhotoEnabled();
    }

    public boolean isCrewListEnabled() {
        return CrewPrefs.isCrewListEnabled();
    }

    public boolean isDriverInfoEnabled() {
        return CrewPrefs.isDriverInfoEnabled();
    }

    public boolean isBusy() {
        return this.busy;
    }

    public boolean containsCrew(List<Crew> list, Crew crew) {
        return CrewListUtils.contains(list, crew);
    }

    public boolean isCrewCallEnabled() {
        return CrewPrefs.isCrewCallEnabled();
    }

    public boolean isRouteEnabled() {
        return CrewPrefs.isRouteEnabled();
    }

    public boolean isChatEnabled() {
        return CrewPrefs.isChatEnabled();
    }

    public boolean isAdditionalInfoEnabled() {
        return CrewPrefs.isAdditionalInfoEnabled();
    }

    public boolean isTariffEnabled() {
        return CrewPrefs.isTariffEnabled();
    }

    public boolean isStatusEnabled() {
        return CrewPrefs.isStatusEnabled();
    }

    public List updateAvailableCrews(List list) {
        return mergeAvailableCrews(list);
    }

    public boolean areCrewListsEqual(List<Crew> list, List<Crew> list2) {
        return CrewListUtils.areEqual(list, list2);
    }

    public boolean hasAvailableCrews() {
        List<Crew> list = this.availableCrews;
        // False for both a null and an empty list.
        return list != null && list.size() > 0;
    }

    public boolean hasNamedCrew() {
        // Reads the list through getInstance(), so after resetInstance it checks the current
        // singleton's list rather than this object's; returns true at the first non-null crew with
        // a non-empty name.
        List<Crew> availableCrews = getInstance().getAvailableCrews();
        if (availableCrews == null || availableCrews.isEmpty()) {
            return false;
        }
        for (Crew crew : availableCrews) {
            if (crew != null && !TextUtils.isEmpty(crew.getName())) {
                return true;
            }
        }
        return false;
    }

    public void clearAvailableCrews() {
        // Clears in place, so a list installed by replaceAvailableCrews is emptied for its other
        // holders as well.
        List<Crew> list = this.availableCrews;
        if (list != null) {
            list.clear();
        }
    }

    public List updateCrews(List list) {
        return mergeCrews(list);
    }

    public void clearCrews() {
        CopyOnWriteArrayList<Crew> copyOnWriteArrayList = this.crews;
        if (copyOnWriteArrayList != null) {
            copyOnWriteArrayList.clear();
        }
    }

    public List applyAvailableCrews(List list) {
        return appendAvailableCrews(list);
    }

    public void resetInstance() {
        // Only drops the static reference; this object keeps its lists, and anyone still holding
        // it sees the old state while the next getInstance builds an empty one.
        instance = null;
    }

    public void refreshCacheKey() {
        this.cacheKey = buildCacheKey();
    }

    public List refreshAvailableCrews(List list) {
        return appendAvailableCrewsBatch(list);
    }

    public List<Crew> getFilteredCrews(List<Crew> list, boolean flag) {
        // The status-enabled flag from CrewPrefs is passed along with the caller's flag.
        return CrewListUtils.filterByStatus(list, isStatusEnabled(), flag);
    }

    public List<Crew> getCrews() {
        return this.crews;
    }

    public List replaceAvailableCrews(List list) {
        return setAvailableCrews(list);
    }

    public Integer getCrewIndex(List<Crew> list, Crew crew) {
        return CrewListUtils.indexOf(list, crew);
    }

    public Single<List<Crew>> loadCrews() {
        // Each list CrewsApi emits is merged into availableCrews before it reaches the subscriber.
        return CrewsApi.loadCrews().map(new AvailableCrewsUpdater(this));
    }

    public List<Crew> getAvailableCrews() {
        return this.availableCrews;
    }

    public Single<Crew> loadCrewPhoto(Crew crew) {
        Callable callable;
        // The layout flag picks the size pair: with it on, width is extra_large_margin and height
        // is available_crew_item_photo_height. getDimension gives pixels as a float, and the cast
        // truncates, so 72.6 becomes 72.
        if (AppSettings.getInstance().isAvailableCrewLayoutEnabled()) {
            int dimension = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.extra_large_margin);
            int dimension2 = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.available_crew_item_photo_height);
            callable = new CrewImageCropTask(crew, dimension, dimension2);
        } else {
            int dimension3 = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.crew_info_image_width);
            int dimension4 = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.driver_photo_size);
            callable = new CrewImageLoadTask(crew, dimension3, dimension4);
        }
        return Single.fromCallable(callable);
    }

    public String getAvailableCrewIds() {
        return CrewListUtils.joinIds(this.availableCrews);
    }

    public Single<Crew> loadDriverPhoto(Crew crew) {
        return Single.fromCallable(new CrewRefreshTask(crew, (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.driver_photo_size)));
    }

    public String getCacheKey() {
        if (TextUtils.isEmpty(this.cacheKey)) {
            this.cacheKey = buildCacheKey();
        }
        OrderDateUtils.parseDateOrNow(this.cacheKey);
        // Clamping through OrderRouteSync and then storing the result means the next call starts
        // from the clamped key.
        String clamped = OrderRouteSync.clampToOneMinuteAgo(this.cacheKey);
        this.cacheKey = clamped;
        return clamped;
    }

    public io.reactivex.Completable downloadCrewPhoto(Crew crew, int width, int height) {
        // Completes without a value; the download runs each time the Completable is subscribed.
        return io.reactivex.Completable.fromAction(() -> CrewsApi.downloadPhoto(crew, width, height));
    }

    public long getLastUpdateTime() {
        return CrewPrefs.getLastUpdateTime();
    }

    public io.reactivex.Flowable<List<Crew>> loadAvailableCrews() {
        // Despite the name, each emission goes through CrewsUpdater into crews, not
        // availableCrews.
        return CrewsApi.observeCrews().map(new CrewsUpdater(this));
    }

    public Single<Crew> downloadAvailableCrewPhoto(Crew crew) {
        // Uses the same size pair as the crop branch of loadCrewPhoto.
        int dimension = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.extra_large_margin);
        int dimension2 = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.available_crew_item_photo_height);
        // CrewPassThroughTask turns the finished download into a Single that emits this crew.
        return io.reactivex.Completable.fromAction(() -> CrewsApi.downloadPhoto(crew, dimension, dimension2)).toSingle(new CrewPassThroughTask(crew));
    }

    public io.reactivex.Flowable<List<Crew>> loadCrewsWithDetails() {
        // Each emission is merged into availableCrews through applyAvailableCrews.
        return CrewsApi.observeCrewDetails().map(new AvailableCrewsMerger(this));
    }

    public Crew getAvailableCrewAt(int index) {
        return CrewListUtils.getAt(this.availableCrews, index);
    }

    public io.reactivex.Flowable<List<Crew>> reloadAvailableCrews() {
        // Each emission is merged into availableCrews through refreshAvailableCrews.
        return CrewsApi.observeAvailableCrews().map(new AvailableCrewsRefresher(this));
    }

    public String getPrimaryPreference() {
        return CrewPrefs.getPrimaryPreference();
    }

    public io.reactivex.Flowable<List<Crew>> loadCrewsFromCache() {
        // Each emission replaces availableCrews with the emitted list object itself.
        return CrewsApi.observeCachedCrews().map(new AvailableCrewsSetter(this));
    }

    public String getSecondaryPreference() {
        return CrewPrefs.getSecondaryPreference();
    }

    public void processCrewQueue(Queue<KeyPoint> queue) {
        CrewListUtils.processQueue(queue);
    }

    public String getTertiaryPreference() {
        return CrewPrefs.getTertiaryPreference();
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public int getSelectedCrewId() {
        return this.selectedCrewId;
    }

    public void setSelectedCrewId(int selectedCrewId) {
        this.selectedCrewId = selectedCrewId;
    }

    public int getMaxCrewCount() {
        return CrewPrefs.getMaxCrewCount();
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public double getCheckIntervalMillis() {
        // Scales the CrewPrefs value by 1000, so 30 becomes 30000.0.
        return CrewPrefs.getCheckInterval() * 1000.0d;
    }

    public void setCheckTimeout(long checkTimeout) {
        this.checkTimeout = checkTimeout;
    }

    public List<Crew> getAvailableCrewsView() {
        return this.availableCrews;
    }

    public boolean isSyncEnabled() {
        return CrewPrefs.isSyncEnabled();
    }

    public int getMaxRetries() {
        return CrewPrefs.getMaxRetries();
    }

    public long getConnectionTimeout() {
        // Caps the stored timeout by the check_connection_timeout resource: with 15000 stored and
        // 10000 there, 10000 is returned, and before setCheckTimeout runs the result is 0 whenever
        // the resource is not negative.
        return Math.min(this.checkTimeout, TaxophoneApplication.instance().getResources().getInteger(R.integer.check_connection_timeout));
    }

    public List<Crew> getUniqueAvailableCrews() {
        return CrewListUtils.unique(this.availableCrews);
    }

    /** The available crews, each once, the best rated first */
    public List<Crew> getMostRatedCrews() {
        List<Crew> sorted = CrewListUtils.unique(this.availableCrews);
        // The arguments are swapped so a higher rating sorts first: ratings 4.2 and 4.9 come out
        // as 4.9, 4.2; Collections.sort is stable, so equal ratings keep their order from unique.
        java.util.Collections.sort(sorted, (first, second) -> Double.compare(second.getRating(), first.getRating()));
        return sorted;
    }

    public boolean isSameList(List<Crew> list, List<Crew> list2) {
        return areCrewListsEqual(list, list2);
    }

    /** The crew of the list equal to the given one, or null when the list has none */
    public Crew findCrew(List<Crew> list, Crew crew) {
        Integer index = getCrewIndex(list, crew);
        // Both a null index and a negative one give null.
        return index != null && index >= 0 ? list.get(index) : null;
    }

    /** The crews have been loaded at least once */
    public boolean isLoaded() {
        return getLastUpdateTime() > 0;
    }

    /** The last load of the crews is not older than the check interval */
    public boolean isActual() {
        // With a 30000 ms interval and a last load 20000 ms ago this is true; when nothing has
        // been loaded yet the stored time is 0, the difference is the whole current time, and the
        // result is false.
        return System.currentTimeMillis() - getLastUpdateTime() < getCheckIntervalMillis();
    }

    /** The crew panel starts collapsed where the crew list is not shown */
    public boolean isCollapsedByDefault() {
        return !isCrewListEnabled();
    }

    /** Loads the crew's photo into the crew */
    public Single<Crew> loadCrew(Crew crew) {
        // Uses the same layout-dependent size choice as loadCrewPhoto.
        return loadCrewPhoto(crew);
    }

    /** Loads the driver's photo into the crew */
    public Single<Crew> loadCrewDetails(Crew crew) {
        return loadDriverPhoto(crew);
    }
}
