package ru.zenrenix.taxophone.core.settings;

import android.content.res.Resources;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.core.preferences.AppPreferences;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportCrew;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportInfo;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportRequest;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.bundles.BundleInfo;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.bundles.ClientAssignedOrderBundleInfo;

/**
 * The screens' settings and the special-transport state.
 * <p>
 * The settings are those of the current group in AppPreferences (from the server's config).
 * <p>
 * The special-transport state is held for this run of the app: the client's bundles with their
 * orders (get_bundles: {"bundles": [{"bundle": {...}, "orders": [...]}]}), the current bundle and
 * order, the bundle history (get_bundles_history), the work types (get_work_types: {"work_types":
 * [...], "info": {...}}) and the request being composed.
 */
public class AppSettings {
    /** How often the orders of the current bundle are asked while followed, in seconds. */
    private static final long ORDERS_SYNC_PERIOD = 10;

    private static AppSettings instance;

    private final Gson gson = new Gson();
    private final PublishSubject<SpecialTransportRequest> requestChanges = PublishSubject.create();

    private final ConcurrentHashMap<OrderBundle, List<SpecialTransportOrder>> bundles = new ConcurrentHashMap<>();
    private volatile List<ClientAssignedOrderBundleInfo> bundleHistory = new ArrayList<>();
    private volatile BundleInfo bundleInfo;
    private volatile long currentBundleId;
    private volatile OrderBundle currentBundle;
    private volatile SpecialTransportOrder currentOrder;

    private volatile List<SpecialTransportCrew> workTypes = new ArrayList<>();
    private volatile SpecialTransportCrew selectedWorkType;
    private volatile SpecialTransportInfo specialTransportInfo;
    private volatile SpecialTransportRequest request;

    private volatile boolean bundleMode;
    private volatile boolean creatingNewBundle;
    private volatile boolean bundleSelected;
    private volatile boolean bundleStatusShown;
    private volatile boolean resetRequired;
    private volatile boolean addingTransport;
    private volatile boolean specialTransportModeActive;
    private volatile boolean specialGroupSelected;
    private volatile boolean departureConfirmed;
    private volatile boolean workTimeChanged;
    private volatile boolean stopsReset;

    private AppSettings() {
    }

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    // region Settings of the group

    private static boolean setting(String key) {
        return AppPreferences.getInstance().getBoolean(key);
    }

    public boolean isAvailableCrewLayoutEnabled() {
        return setting("available_crew_layout");
    }

    public int getVisibleCrewCount() {
        return AppPreferences.getInstance().getInt("visible_crew_count");
    }

    public boolean isCompactPanelEnabled() {
        return setting("compact_panel");
    }

    public boolean isCompactMode() {
        return setting("compact_mode");
    }

    public boolean isHintPinned() {
        return setting("hint_pinned");
    }

    public boolean isShortcutsDisabled() {
        return setting("disable_shortcuts");
    }

    public boolean isDestinationDisabled() {
        return setting("disable_destination");
    }

    public boolean isEntranceEnabled() {
        return AppPreferences.getInstance().getInt("entrance_field") != 0;
    }

    public boolean isDriverCommentDisabled() {
        return setting("disable_driver_comment");
    }

    /** The comment field is offered for every order. */
    public boolean isEnabledForOrder() {
        return setting("comment_for_order");
    }

    public boolean isAutoOrderEnabled() {
        return setting("auto_order");
    }

    public boolean isNewDesignEnabled() {
        return setting("new_design");
    }

    public boolean isMapEnabled() {
        return setting("map_enabled");
    }

    public boolean isArrivalEnabled() {
        return setting("arrival_enabled");
    }

    public boolean isArrivalAllowed() {
        return setting("arrival_allowed");
    }

    public boolean isCashForTripEnabled() {
        return setting("cash_for_trip");
    }

    public boolean isPaymentDetailsHidden() {
        return setting("hide_payment_details");
    }

    public boolean hasPrepay() {
        return setting("prepay");
    }

    /** The group's setting to hide the stops, until a screen lifts it for this run. */
    public boolean isStopsDisabled() {
        return !stopsReset && setting("disable_stops");
    }

    public void resetStopsDisabled() {
        stopsReset = true;
    }

    public boolean isSpecialTransportEnabled() {
        return setting("special_transport_enabled");
    }

    /** The height of the system navigation bar, in pixels. */
    public int getBottomBarHeight() {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    // endregion

    // region Special-transport mode

    /** The group has special-transport crew types. */
    public boolean hasSpecialTransport() {
        return !CrewTypeManager.getInstance().getSpecialTransportCrewTypes(true).isEmpty();
    }

    public boolean isSpecialTransportMode() {
        return specialTransportModeActive;
    }

    public void setSpecialTransportModeActive(boolean active) {
        specialTransportModeActive = active;
    }

    /** The client is adding a vehicle to a bundle: the screens stay in transport mode. */
    public boolean isTransportModeForced() {
        return addingTransport;
    }

    public void setAddingTransport(boolean addingTransport) {
        this.addingTransport = addingTransport;
    }

    public void setSpecialGroupSelected(boolean selected) {
        specialGroupSelected = selected;
    }

    public void setBundleMode(boolean bundleMode) {
        this.bundleMode = bundleMode;
    }

    public void setCreatingNewBundle(boolean creatingNewBundle) {
        this.creatingNewBundle = creatingNewBundle;
    }

    public void setBundleSelected(boolean bundleSelected) {
        this.bundleSelected = bundleSelected;
    }

    public boolean isBundleStatusShown() {
        return bundleStatusShown;
    }

    public void setBundleStatusShown(boolean shown) {
        bundleStatusShown = shown;
    }

    public void setResetRequired(boolean resetRequired) {
        this.resetRequired = resetRequired;
    }

    public void setDepartureConfirmed(boolean confirmed) {
        departureConfirmed = confirmed;
    }

    public void setWorkTimeChanged(boolean changed) {
        workTimeChanged = changed;
    }

    // endregion

    // region Bundles

    /** The client's bundles, each with its orders. */
    public Map<OrderBundle, List<SpecialTransportOrder>> getBundles() {
        return bundles;
    }

    /** The client's past bundles, as fetchBundles() last loaded them. */
    public List<ClientAssignedOrderBundleInfo> getBundleHistory() {
        return bundleHistory;
    }

    public ConcurrentHashMap<OrderBundle, List<SpecialTransportOrder>> getOrdersByBundle() {
        return bundles;
    }

    public int getBundlesCount() {
        return bundles.size();
    }

    /** The orders of all the bundles. */
    public int getBundleOrdersCount() {
        int count = 0;
        for (List<SpecialTransportOrder> orders : bundles.values()) {
            count += orders.size();
        }
        return count;
    }

    public long getCurrentBundleId() {
        return currentBundleId;
    }

    public void setCurrentBundleId(long id) {
        currentBundleId = id;
    }

    public void setSelectedBundleId(long id) {
        setCurrentBundleId(id);
    }

    public OrderBundle getCurrentBundle() {
        return currentBundle;
    }

    public OrderBundle getOrderBundle() {
        return currentBundle;
    }

    public OrderBundle getSpecialTransportOrderBundle() {
        return currentBundle;
    }

    public void setCurrentBundle(OrderBundle bundle) {
        currentBundle = bundle;
    }

    public void setSelectedBundle(OrderBundle bundle) {
        setCurrentBundle(bundle);
    }

    public SpecialTransportOrder getCurrentOrder() {
        return currentOrder;
    }

    /** The order of a past bundle that the bundle history shows. */
    public SpecialTransportOrder getHistoryOrder() {
        return currentOrder;
    }

    public void setCurrentOrder(SpecialTransportOrder order) {
        currentOrder = order;
    }

    public void setSelectedOrder(SpecialTransportOrder order) {
        setCurrentOrder(order);
    }

    /** The orders of the current bundle. */
    public List<SpecialTransportOrder> getOrders() {
        List<SpecialTransportOrder> orders = currentBundle != null ? bundles.get(currentBundle) : null;
        return orders != null ? orders : new ArrayList<>();
    }

    public List<SpecialTransportOrder> getSpecialTransportOrders() {
        return getOrders();
    }

    /** The first order of the current bundle that has a vehicle assigned, or null. */
    public SpecialTransportOrder getAssignedTechOrder() {
        for (SpecialTransportOrder order : getOrders()) {
            if (order.getCrew() != null) {
                return order;
            }
        }
        return null;
    }

    /** The bundle the bundle history shows in detail. */
    public BundleInfo getBundleInfo() {
        return bundleInfo;
    }

    /** Forgets the current bundle and order. */
    public void resetCurrentBundle() {
        currentBundleId = 0;
        currentBundle = null;
        currentOrder = null;
    }

    /** Forgets what the bundle history showed. */
    public void clear() {
        bundleHistory = new ArrayList<>();
        bundleInfo = null;
        resetCurrentBundle();
    }

    /** Loads the client's bundles with their orders. */
    public Single<Map<OrderBundle, List<SpecialTransportOrder>>> loadBundles() {
        return Single.fromCallable(() -> {
            JsonObject data = request("get_bundles",
                    "group_id", VtmGroupProvider.getInstance().getCurrentGroupId());
            Map<OrderBundle, List<SpecialTransportOrder>> loadedBundles = new HashMap<>();
            for (JsonElement element : data.getAsJsonArray("bundles")) {
                JsonObject entry = element.getAsJsonObject();
                loadedBundles.put(gson.fromJson(entry.get("bundle"), OrderBundle.class), parseOrders(entry.get("orders")));
            }
            synchronized (bundles) {
                bundles.keySet().retainAll(loadedBundles.keySet());
                for (Map.Entry<OrderBundle, List<SpecialTransportOrder>> entry : loadedBundles.entrySet()) {
                    bundles.remove(entry.getKey());
                    bundles.put(entry.getKey(), entry.getValue());
                }
            }
            // the current bundle follows the server: its new state, or null once the server no longer lists it
            if (currentBundle != null) {
                OrderBundle loaded = null;
                for (OrderBundle bundle : bundles.keySet()) {
                    if (bundle.equals(currentBundle)) {
                        loaded = bundle;
                    }
                }
                currentBundle = loaded;
            }
            // and so does the current order: its new state and crew
            for (SpecialTransportOrder order : getOrders()) {
                if (currentOrder != null && order.getId() == currentOrder.getId()) {
                    currentOrder = order;
                }
            }
            return getBundles();
        });
    }

    public Single<Map<OrderBundle, List<SpecialTransportOrder>>> refreshBundles() {
        return loadBundles();
    }

    public Single<Map<OrderBundle, List<SpecialTransportOrder>>> syncBundles() {
        return loadBundles();
    }

    /** The orders of the bundle with this id, as last loaded. */
    public Single<List<SpecialTransportOrder>> getBundleOrders(long bundleId) {
        return Single.fromCallable(() -> {
            for (Map.Entry<OrderBundle, List<SpecialTransportOrder>> entry : bundles.entrySet()) {
                if (entry.getKey().getId() == bundleId) {
                    return entry.getValue();
                }
            }
            return new ArrayList<>();
        });
    }

    /** Loads the orders of the bundle with this id. */
    public Single<List<SpecialTransportOrder>> loadBundleOrders(long bundleId) {
        return Single.fromCallable(() -> requestBundleOrders(bundleId));
    }

    /** Loads the orders of the current bundle. */
    public Single<List<SpecialTransportOrder>> loadOrders() {
        return Single.fromCallable(() -> requestBundleOrders(currentBundleId));
    }

    /** The orders of the current bundle, asked every ORDERS_SYNC_PERIOD seconds while subscribed. */
    public Flowable<List<SpecialTransportOrder>> syncOrders() {
        return Flowable.interval(0, ORDERS_SYNC_PERIOD, TimeUnit.SECONDS, Schedulers.io())
                .onBackpressureDrop()
                .map(tick -> requestBundleOrders(currentBundleId));
    }

    /** The orders of the bundle that are not closed yet. */
    public Single<List<SpecialTransportOrder>> loadActiveOrders(long bundleId) {
        return loadBundleOrders(bundleId).map(orders -> {
            List<SpecialTransportOrder> active = new ArrayList<>();
            for (SpecialTransportOrder order : orders) {
                if (!order.isClosed()) {
                    active.add(order);
                }
            }
            return active;
        });
    }

    private List<SpecialTransportOrder> requestBundleOrders(long bundleId) throws IOException {
        JsonObject data = request("get_bundle_orders", "bundle_id", bundleId);
        List<SpecialTransportOrder> orders = parseOrders(data.get("orders"));
        synchronized (bundles) {
            for (OrderBundle bundle : bundles.keySet()) {
                if (bundle.getId() == bundleId) {
                    bundles.put(bundle, orders);
                }
            }
        }
        return orders;
    }

    private List<SpecialTransportOrder> parseOrders(JsonElement json) {
        List<SpecialTransportOrder> orders = gson.fromJson(json, new TypeToken<List<SpecialTransportOrder>>() { }.getType());
        return orders != null ? orders : new ArrayList<>();
    }

    /** Cancels the current bundle; true when the server cancelled it. */
    public Single<Boolean> cancelCurrentBundle() {
        return Single.fromCallable(() -> {
            request("cancel_bundle", "bundle_id", currentBundleId);
            return true;
        });
    }

    /** Asks the driver of the current order to call the client. */
    public Completable requestDriverCall() {
        return Completable.fromAction(() -> request("request_driver_call",
                "bundle_id", currentBundleId,
                "order_id", currentOrder != null ? currentOrder.getId() : null));
    }

    /** Loads the client's past bundles, and the work types they name if none are loaded yet. */
    public Single<List<ClientAssignedOrderBundleInfo>> fetchBundles() {
        return Single.fromCallable(() -> {
            if (workTypes.isEmpty()) {
                prepareWorkTypes(loadWorkTypes().blockingGet());
            }
            JsonObject data = request("get_bundles_history",
                    "group_id", VtmGroupProvider.getInstance().getCurrentGroupId());
            List<ClientAssignedOrderBundleInfo> history = gson.fromJson(data.get("bundles"),
                    new TypeToken<List<ClientAssignedOrderBundleInfo>>() { }.getType());
            bundleHistory = history != null ? history : new ArrayList<>();
            return bundleHistory;
        });
    }

    /** Loads the orders of a past bundle, and the bundle's details. */
    public Single<List<SpecialTransportOrder>> fetchBundleOrders(long bundleId) {
        return Single.fromCallable(() -> {
            JsonObject data = request("get_bundle_orders", "bundle_id", bundleId);
            bundleInfo = gson.fromJson(data.get("bundle_info"), BundleInfo.class);
            return parseOrders(data.get("orders"));
        });
    }

    // endregion

    // region Work types and the request

    /** Loads the work types of special transport and the request types. */
    public Single<List<SpecialTransportCrew>> loadWorkTypes() {
        return Single.fromCallable(() -> {
            JsonObject data = request("get_work_types",
                    "group_id", VtmGroupProvider.getInstance().getCurrentGroupId());
            specialTransportInfo = gson.fromJson(data.get("info"), SpecialTransportInfo.class);
            List<SpecialTransportCrew> loaded = gson.fromJson(data.get("work_types"),
                    new TypeToken<List<SpecialTransportCrew>>() { }.getType());
            return loaded != null ? loaded : new ArrayList<>();
        });
    }

    /** Takes the loaded work types as the ones offered, and gives them back to show. */
    public List<SpecialTransportCrew> prepareWorkTypes(List<SpecialTransportCrew> loaded) {
        workTypes = new ArrayList<>(loaded);
        return workTypes;
    }

    public List<SpecialTransportCrew> getWorkTypes() {
        return workTypes;
    }

    public List<SpecialTransportCrew> getCrews() {
        return workTypes;
    }

    /** The work type of the current bundle, or null. */
    public SpecialTransportCrew getCurrentCrew() {
        OrderBundle bundle = currentBundle;
        if (bundle != null) {
            for (SpecialTransportCrew crew : workTypes) {
                if (crew.getId() == bundle.getCrewId()) {
                    return crew;
                }
            }
        }
        return null;
    }

    public SpecialTransportCrew getSelectedWorkType() {
        return selectedWorkType;
    }

    /** Chooses the work type; a request is composed from the first choice on. */
    public void setSelectedWorkType(SpecialTransportCrew workType) {
        selectedWorkType = workType;
        if (request == null) {
            request = new SpecialTransportRequest();
        }
    }

    public void resetWorkTypeSelection() {
        selectedWorkType = null;
    }

    public SpecialTransportCrew getSelectedCrew() {
        return selectedWorkType;
    }

    public void saveSelectedCrew(SpecialTransportCrew crew) {
        setSelectedWorkType(crew);
    }

    /** Puts the chosen work type into the request; true when one is chosen. */
    public Single<Boolean> saveSelectedWorkType() {
        return Single.fromCallable(() -> {
            notifyRequestChanged();
            return selectedWorkType != null;
        });
    }

    public SpecialTransportInfo getSpecialTransportInfo() {
        return specialTransportInfo;
    }

    public SpecialTransportInfo getSelectedRequestType() {
        return specialTransportInfo;
    }

    public boolean isRequestTypeSelected() {
        return specialTransportInfo != null && specialTransportInfo.hasSelection();
    }

    public SpecialTransportRequest getRequest() {
        return request;
    }

    public SpecialTransportRequest getCurrentRequest() {
        return request;
    }

    public boolean isRequestActive() {
        return request != null;
    }

    /** Every change of the request. */
    public Observable<SpecialTransportRequest> observeRequest() {
        return requestChanges;
    }

    public void notifyRequestChanged() {
        if (request != null) {
            requestChanges.onNext(request);
        }
    }

    /**
     * Sends the composed request: the chosen work type and its hours, from the draft's time at the draft's
     * departure, with its attributes, its comment and the vehicles chosen with their work windows (create_bundle:
     * {"bundle_id": id}); the id of the new bundle.
     */
    public Single<Long> createBundle(OrderModel draft) {
        return Single.fromCallable(() -> {
            SpecialTransportCrew workType = selectedWorkType;
            AddressBeforeCreating address = draft.getDeparture();
            JsonObject data = request("create_bundle",
                    "group_id", VtmGroupProvider.getInstance().getCurrentGroupId(),
                    "work_type_id", workType != null ? workType.getId() : null,
                    "duration", workType != null ? workType.getDuration() : null,
                    "start_date", draft.getPriorDate(),
                    "address", address != null ? address.getTitle() : null,
                    "lat", address != null ? address.getLat() : null,
                    "lon", address != null ? address.getLon() : null,
                    "comment", OrderManager.getInstance().getOrderComment(),
                    "requirements", workType != null ? gson.toJson(workType.getRequirements()) : null,
                    "vehicles", specialTransportInfo != null ? new GsonBuilder().setDateFormat("yyyyMMddHHmmss").create()
                            .toJson(specialTransportInfo.getChosenItems()) : null);
            return data.get("bundle_id").getAsLong();
        });
    }

    /** Forgets the request being composed. */
    public void clearDraftOrder() {
        request = null;
        selectedWorkType = null;
        specialTransportInfo = null;
        addingTransport = false;
        workTimeChanged = false;
    }

    // endregion

    /** One call of the server for the signed-in client; the data of the answer. */
    private static JsonObject request(String method, Object... fields) throws IOException {
        Object[] all = new Object[fields.length + 2];
        all[0] = "auth_token";
        all[1] = AuthManager.getInstance().getSavedUserId();
        System.arraycopy(fields, 0, all, 2, fields.length);
        return ZenreNixApi.getInstance().requestData(method, all);
    }
}
