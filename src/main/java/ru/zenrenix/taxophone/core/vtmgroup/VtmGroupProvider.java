package ru.zenrenix.taxophone.core.vtmgroup;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.core.preferences.AppPreferences;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.City;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroup;

/**
 * The cities the service works in and its groups (the taxi companies of a city, "VTM groups"), as
 * the server gives them (get_vtm_groups: {"cities": [...], "groups": [...]}), and the city and
 * group the client chose. The choice is kept in AppPreferences, so it survives a restart.
 * <p>
 * When the server has one city, it is chosen without asking; when the chosen city has one group,
 * that group is chosen without asking too. If such a city later gets more groups, the client has
 * to choose among them (hasSeveralGroups).
 */
public class VtmGroupProvider {
    private static final String SELECTED_CITY = "selected_city";
    private static final String SELECTED_GROUP = "selected_group_id";
    private static final String GROUP_AUTO_SELECTED = "group_auto_selected";

    private static VtmGroupProvider instance;

    private final PublishSubject<VtmGroup> groupChanges = PublishSubject.create();
    /**
     * The complete choices (city, group id, whether the group was chosen without asking) to go
     * back to while a new choice is unfinished.
     */
    private final Deque<String[]> history = new ArrayDeque<>();
    private List<City> cities = new ArrayList<>();
    private List<VtmGroup> groups = new ArrayList<>();
    private volatile boolean loaded;

    /** The server answered the groups request with an error code. */
    public static class ServiceException extends Exception {
        public ServiceException(String message) {
            super(message);
        }
    }

    private VtmGroupProvider() {
    }

    public static synchronized VtmGroupProvider getInstance() {
        if (instance == null) {
            instance = new VtmGroupProvider();
        }
        return instance;
    }

    // region Loading

    /** Loads the cities and groups; completes once the choice is updated with them. */
    public Completable loadGroups() {
        return Completable.fromAction(this::requestGroups);
    }

    public Completable load() {
        return loadGroups();
    }

    /** Loads the cities and groups again in the background. */
    public void refresh() {
        loadGroups()
                .subscribeOn(Schedulers.io())
                .subscribe(() -> { }, AppLogger.getInstance()::logCaughtError);
    }

    /**
     * The location settings were opened: the loaded data is taken as stale, so the next start
     * loads it again.
     */
    public void onLocationSettingsOpened() {
        loaded = false;
    }

    /** True until the cities and groups are loaded in this run of the app. */
    public boolean needsInitialization() {
        return !loaded;
    }

    private void requestGroups() throws IOException, ServiceException {
        Response<JsonObject> response = ZenreNixApi.getInstance().request("get_vtm_groups");
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException("get_vtm_groups: no answer");
        }
        JsonObject json = response.body();
        if (json.get("code").getAsInt() != 0) {
            throw new ServiceException(json.get("descr").getAsString());
        }
        JsonObject data = json.getAsJsonObject("data");
        Gson gson = new Gson();
        List<City> loadedCities = gson.fromJson(data.get("cities"), new TypeToken<List<City>>() { }.getType());
        List<VtmGroup> loadedGroups = gson.fromJson(data.get("groups"), new TypeToken<List<VtmGroup>>() { }.getType());
        onGroupsLoaded(loadedCities, loadedGroups);
    }

    private synchronized void onGroupsLoaded(List<City> loadedCities, List<VtmGroup> loadedGroups) {
        cities = loadedCities;
        groups = loadedGroups;
        loaded = true;

        // A city or group the server no longer has is dropped from the choice.
        if (getSelectedCity() == null) {
            saveCity(cities.size() == 1 ? cities.get(0).getName() : null);
        }
        if (getCurrentGroup() == null) {
            resetSelection();
            List<VtmGroup> cityGroups = getGroups();
            if (getSelectedCity() != null && cityGroups.size() == 1) {
                selectGroup(cityGroups.get(0), true);
            }
        }
    }

    // endregion

    // region Cities

    /**
     * The cities of the service in a new list, which the caller may change; with withGroups only
     * those that have a group.
     */
    public synchronized List<City> getCities(boolean withGroups) {
        List<City> result = new ArrayList<>();
        for (City city : cities) {
            if (!withGroups || hasGroups(city.getName())) {
                result.add(city);
            }
        }
        return result;
    }

    private boolean hasGroups(String cityName) {
        for (VtmGroup group : groups) {
            if (TextUtils.equals(group.getCity(), cityName)) {
                return true;
            }
        }
        return false;
    }

    /** The chosen city, or null while none is chosen or the cities are not loaded. */
    public synchronized City getSelectedCity() {
        String name = AppPreferences.getInstance().getString(SELECTED_CITY);
        for (City city : cities) {
            if (TextUtils.equals(city.getName(), name)) {
                return city;
            }
        }
        return null;
    }

    /** The name of the chosen city as stored, "" when none was chosen. */
    public String getSavedSelectedCity() {
        String name = AppPreferences.getInstance().getString(SELECTED_CITY);
        return name == null ? "" : name;
    }

    public synchronized boolean isCitySelectionAvailable() {
        return cities.size() > 1;
    }

    public boolean isCitySelectionRequired() {
        return getSelectedCity() == null;
    }

    public boolean needsCitySelection() {
        return isCitySelectionRequired();
    }

    /**
     * Chooses the city (the city choice screen). The group is chosen anew: at once when the city
     * has one group. Until a group is chosen, goBack returns to the previous choice.
     */
    public synchronized void selectCity(City city) {
        String previousCity = AppPreferences.getInstance().getString(SELECTED_CITY);
        String previousGroup = AppPreferences.getInstance().getString(SELECTED_GROUP);
        if (previousCity != null && previousGroup != null) {
            history.push(new String[]{previousCity, previousGroup,
                    String.valueOf(AppPreferences.getInstance().getBoolean(GROUP_AUTO_SELECTED))});
        }
        saveCity(city.getName());
        resetSelection();
        List<VtmGroup> cityGroups = getGroups();
        if (cityGroups.size() == 1) {
            selectGroup(cityGroups.get(0), true);
        }
    }

    private void saveCity(String name) {
        if (name == null) {
            AppPreferences.getInstance().remove(SELECTED_CITY);
        } else {
            AppPreferences.getInstance().putString(SELECTED_CITY, name);
        }
    }

    // endregion

    // region Groups

    /** The groups of the chosen city. */
    public synchronized List<VtmGroup> getGroups() {
        List<VtmGroup> result = new ArrayList<>();
        String cityName = AppPreferences.getInstance().getString(SELECTED_CITY);
        for (VtmGroup group : groups) {
            if (cityName != null && cityName.equals(group.getCity())) {
                result.add(group);
            }
        }
        return result;
    }

    /** The chosen group, or null while none is chosen or the groups are not loaded. */
    public synchronized VtmGroup getCurrentGroup() {
        String id = getCurrentGroupId();
        for (VtmGroup group : getGroups()) {
            if (TextUtils.equals(group.getId(), id)) {
                return group;
            }
        }
        return null;
    }

    public VtmGroup getCurrentVtmGroup() {
        return getCurrentGroup();
    }

    public VtmGroup getSelectedGroup() {
        return getCurrentGroup();
    }

    /** The id of the chosen group as stored (also before the groups are loaded), or null. */
    public String getCurrentGroupId() {
        return AppPreferences.getInstance().getString(SELECTED_GROUP);
    }

    public String getCurrentVtmGroupId() {
        return getCurrentGroupId();
    }

    /** The key of the chosen group, which keys its news. */
    public String getTmKey() {
        return getCurrentGroupId();
    }

    /** The id of the chosen group, which keys the order settings stored per group. */
    public String getCrewGroupId() {
        return getCurrentGroupId();
    }

    /**
     * Chooses the group with this id (the group choice screen, or a push of another group); its
     * city becomes the chosen city.
     */
    public synchronized void setCurrentGroupId(String id) {
        for (VtmGroup group : groups) {
            if (TextUtils.equals(group.getId(), id)) {
                saveCity(group.getCity());
                selectGroup(group, false);
                return;
            }
        }
        AppPreferences.getInstance().putString(SELECTED_GROUP, id);
        AppPreferences.getInstance().remove(GROUP_AUTO_SELECTED);
    }

    private void selectGroup(VtmGroup group, boolean automatically) {
        AppPreferences.getInstance().putString(SELECTED_GROUP, group.getId());
        AppPreferences.getInstance().putBoolean(GROUP_AUTO_SELECTED, automatically);
        history.clear();
        groupChanges.onNext(group);
    }

    public boolean isVtmSelectionRequired() {
        return getSelectedCity() != null && getCurrentGroup() == null;
    }

    public boolean needsVtmSelection() {
        return isVtmSelectionRequired();
    }

    /**
     * True when the group was chosen without asking, because the city had one, and the city now
     * has several.
     */
    public boolean hasSeveralGroups() {
        return AppPreferences.getInstance().getBoolean(GROUP_AUTO_SELECTED) && getGroups().size() > 1;
    }

    public boolean isSingleVtm() {
        return getGroups().size() == 1;
    }

    /** Forgets the chosen group (the city stays chosen). */
    public void resetSelection() {
        AppPreferences.getInstance().remove(SELECTED_GROUP);
        AppPreferences.getInstance().remove(GROUP_AUTO_SELECTED);
    }

    /** Every group chosen from now on. */
    public Observable<VtmGroup> getGroupChanges() {
        return groupChanges;
    }

    // endregion

    // region Going back

    /** True while a new choice is unfinished and a previous complete choice can be returned to. */
    public synchronized boolean canGoBack() {
        return !history.isEmpty();
    }

    /** Returns to the previous complete choice of city and group. */
    public synchronized void goBack() {
        String[] previous = history.pop();
        saveCity(previous[0]);
        AppPreferences.getInstance().putString(SELECTED_GROUP, previous[1]);
        AppPreferences.getInstance().putBoolean(GROUP_AUTO_SELECTED, Boolean.parseBoolean(previous[2]));
        VtmGroup group = getCurrentGroup();
        if (group != null) {
            groupChanges.onNext(group);
        }
    }

    /** Forgets the choices to go back to. */
    public synchronized void reset() {
        history.clear();
    }

    // endregion
}
