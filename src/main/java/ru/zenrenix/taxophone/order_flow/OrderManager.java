package ru.zenrenix.taxophone.order_flow;

import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import retrofit2.Response;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.address.AddressAfterCreating;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.core.preferences.AppPreferences;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.crews.cache.CrewRepository;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.order_sync.OrderRouteSync;
import ru.zenrenix.taxophone.order_sync.settings.FeatureFlags;
import ru.zenrenix.taxophone.order_sync.settings.OrderPreferences;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CrewSelection;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderCache;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderFeedbackItem;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.AvailableCrew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderStateData;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderStateItem;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.view.view.mapmodel.MapGeoPosition;

/**
 * The client's orders as one process-wide object: the order being composed on the main screen
 * (the draft, an OrderModel, which also serves as the working copy of a created order being
 * edited), the created orders with the current one among them (kept in OrderCache), the
 * preliminary cost, the crew chosen for the order, and the settings that decide what the order
 * screens offer.
 * <p>
 * Server calls go through ZenreNixApi.request and block, so the Single/Completable/Flowable
 * members must be subscribed on a background scheduler; the plain getters never touch the
 * network.
 * <p>
 * The order id set by setOrderId is the order the order screen is to show (a push names it).
 */
public class OrderManager {

    private static OrderManager instance;

    private static final Gson GSON = new GsonBuilder()
            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
            .create();

    /** Ready-made remarks offered with a low rating (0-2 stars) */
    private static final List<Integer> NEGATIVE_REMARKS = Arrays.asList(
            R.string.finish_order_choice_0_bad_msg,
            R.string.finish_order_choice_1_bad_msg,
            R.string.finish_order_choice_2_bad_msg,
            R.string.finish_order_choice_3_bad_msg);

    /** Ready-made remarks offered with a high rating (4-5 stars) */
    private static final List<Integer> POSITIVE_REMARKS = Arrays.asList(
            R.string.finish_order_choice_0_good_msg,
            R.string.finish_order_choice_1_good_msg,
            R.string.finish_order_choice_2_good_msg,
            R.string.finish_order_choice_3_good_msg);

    /** Server error code for an order the server does not know */
    private static final int ORDER_NOT_FOUND = 104;

    // ================= Draft =================

    /** The order being composed, or the working copy of the created order being edited */
    private OrderModel draft = new OrderModel();
    /** The order as the server last received it, to tell what the working copy changed */
    private OrderModel sentModel;
    /** The client's own draft while the working model holds a created order */
    private OrderModel savedDraft;
    /** The draft's route points saved by copyDraftStops */
    private List<AddressBeforeCreating> savedStops;
    /** Index of the route point being edited; -1 for the arrival */
    private int selectedStopIndex = -1;
    private AddressBeforeCreating selectedDeparture;
    private AddressBeforeCreating selectedArrival;
    private boolean arrivalRequired;
    private boolean mapCenterNeeded;
    private boolean searchEnabled;
    private boolean editing;
    /** The created order's edit waiting to be sent */
    private OrderModel pendingOrder;
    private CrewSelection crewSelection;

    // ================= Preliminary cost =================

    private OrderPreliminaryInfo preliminaryInfo;
    /** The preliminary info kept over a change of the order screen */
    private OrderPreliminaryInfo cachedPreliminaryInfo;
    private boolean costOutdated;
    private boolean tariffOutdated;
    private Disposable costDisposable;
    private final PublishSubject<OrderPreliminaryInfo> preliminaryInfoSubject = PublishSubject.create();
    private final PublishSubject<Boolean> bonusSubject = PublishSubject.create();
    private final PublishSubject<OrderModel> orderSubject = PublishSubject.create();

    // ================= Created orders =================

    /** Id of the order the order screen shows; 0 for none */
    private long orderId;
    /** How long OrderStateRepository's last state request took, in milliseconds */
    private long stateRequestTime;
    private volatile boolean creatingOrder;
    private volatile boolean canceling;
    private boolean routeChanged;
    private boolean routeLocked;
    private boolean priceLocked;
    private boolean resetPending;
    private boolean openedFromPush;
    private boolean openedFromOrdersList;
    private boolean shouldOpenOrdersList;
    /** Time (yyyyMMddHHmmss) of the assigned crew's last known position */
    private String crewPositionTime;
    /** A point of the map chosen to be sent to the driver */
    private Location chatLocation;
    private final List<String> chatMessages = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> savedRouteKeys = new HashSet<>();
    private final Map<Long, Double> orderAwards = new HashMap<>();
    private final Map<Long, ArrayList<MapGeoPosition>> tracks = new HashMap<>();
    /** Remarks the client picked for the rating */
    private final List<OrderFeedbackItem> selectedRemarks = new ArrayList<>();

    private OrderManager() {
    }

    public static synchronized OrderManager getInstance() {
        if (instance == null) {
            instance = new OrderManager();
        }
        return instance;
    }

    /** Drops the whole state: the next getInstance starts afresh */
    public void destroyInstance() {
        if (costDisposable != null) {
            costDisposable.dispose();
        }
        synchronized (OrderManager.class) {
            instance = null;
        }
    }

    // ================= Server =================

    /** One API call; the data object of a code-0 answer, or an IOException carrying the code (a refusal its reason too) */
    private static JsonObject call(String method, Object... fields) throws IOException {
        Response<JsonObject> response = ZenreNixApi.getInstance().request(method, fields);
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException();
        }
        JsonObject body = response.body();
        int code = body.get("code").getAsInt();
        if (code != 0) {
            AppLogger.getInstance().debug(OrderManager.class, method + ": code " + code);
            throw new ZenreNixApi.RefusedException(code, body.has("descr") ? body.get("descr").getAsString() : null);
        }
        JsonElement data = body.get("data");
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
    }

    private static String authToken() {
        return AuthManager.getInstance().getSavedUserId();
    }

    private static String toJson(List<AddressBeforeCreating> addresses) {
        List<AddressAfterCreating> points = new ArrayList<>();
        for (AddressBeforeCreating address : addresses) {
            if (address != null) {
                points.add(new AddressAfterCreating(address));
            }
        }
        return GSON.toJson(points);
    }

    private OrderStateData fetchState(long id) throws IOException {
        Order current = getCurrentOrder();
        boolean isQueue = current != null && current.getId() == id && current.getState() != null
                && (current.getState().equals("in_queue") || current.getState().equals("crew_assigned")
                || current.getState().equals("moving_to_source_address"));
        JsonObject data = call("get_order_state", "auth_token", authToken(), "order_id", id,
                "include_route_data", true, "stops", hasMultipleStops(), "is_queue", isQueue);
        return GSON.fromJson(data, OrderStateData.class);
    }

    /** Puts the order of the state into the cache, keeping what only the client knows of it */
    private Order storeState(OrderStateData state, boolean select) {
        OrderCache cache = OrderCache.getInstance();
        Order order = new Order(state);
        Order old = null;
        for (Order cached : cache.getAllOrders()) {
            if (cached != null && cached.getId() == order.getId()) {
                old = cached;
            }
        }
        if (old != null) {
            order.setPayment(old.getPayment());
            order.setStartLocation(old.getStartLocation());
            order.setEndLocation(old.getEndLocation());
            order.setCrewIds(old.getCrewIds());
            order.setSelectedExtras(old.getSelectedExtras());
        }
        if (state.getTrack() != null && !state.getTrack().isEmpty()) {
            // the route the state brings (include_route_data) is the order's route on the map
            order.setSelectedExtras(state.getTrack().toArray(new MapGeoPosition[0]));
        }
        order.setVisible(isOrderChanged(old, order));
        cache.addOrder(order);
        if (select) {
            cache.selectOrder(order.getId(), null);
        }
        return order;
    }

    private List<Order> fetchOrders(Long bundleId) throws IOException {
        JsonObject data = call("get_orders", "auth_token", authToken(), "bundle_id", bundleId);
        List<Order> orders = new ArrayList<>();
        JsonArray array = data.getAsJsonArray("orders");
        if (array != null) {
            for (JsonElement element : array) {
                orders.add(new Order(GSON.fromJson(element, OrderStateData.class)));
            }
        }
        return orders;
    }

    private List<AvailableCrew> fetchAvailableCrews() throws IOException {
        JsonObject data = call("get_available_crews", "auth_token", authToken(), "order_id", orderId);
        List<AvailableCrew> crews = new ArrayList<>();
        JsonArray array = data.getAsJsonArray("crews");
        if (array != null) {
            for (JsonElement element : array) {
                crews.add(GSON.fromJson(element, AvailableCrew.class));
            }
        }
        return crews;
    }

    /** The messages of the order's chat, the client's and the driver's, in the order they were written */
    private List<String> fetchChat(long id) throws IOException {
        JsonObject data = call("get_order_chat", "auth_token", authToken(), "order_id", id);
        List<String> messages = new ArrayList<>();
        JsonArray array = data.getAsJsonArray("messages");
        if (array != null) {
            for (JsonElement element : array) {
                messages.add(element.getAsString());
            }
        }
        return messages;
    }

    private ArrayList<MapGeoPosition> fetchTrack(long id) throws IOException {
        JsonObject data = call("get_order_track", "auth_token", authToken(), "order_id", id);
        ArrayList<MapGeoPosition> track = new ArrayList<>();
        JsonArray array = data.getAsJsonArray("track");
        if (array != null) {
            for (JsonElement element : array) {
                track.add(GSON.fromJson(element, MapGeoPosition.class));
            }
        }
        return track;
    }

    // ================= Draft =================

    public OrderModel getDraft() {
        return draft;
    }

    public OrderModel getOrder() {
        return draft;
    }

    public OrderModel getOrderDraft() {
        return draft;
    }

    public OrderModel getOrderModel() {
        return draft;
    }

    public OrderModel getOrderDetails() {
        return draft;
    }

    public OrderModel getUncreatedOrder() {
        return draft;
    }

    /** The edited order: the working model, whose status follows the current order */
    public OrderModel getEditedOrder() {
        return draft;
    }

    /** The draft as an entry of the orders list, of the chosen crew type, when it holds an address; null otherwise */
    public OrderModel getDraftOrder() {
        if (draft.getFilledAddresses().isEmpty()) {
            return null;
        }
        OrderModel pending = new OrderModel(draft);
        pending.setCrewType(CrewTypeManager.getInstance().getSelectedCrewType());
        return pending;
    }

    public void setDraft(OrderModel draft) {
        this.draft = draft;
        refreshDraft();
    }

    /** Replaces the working model with the edited one and tells the order screen */
    public void setOrderDetails(OrderModel orderDetails) {
        this.draft = orderDetails;
        orderSubject.onNext(orderDetails);
    }

    /** Makes the working model a copy of the current order, to be edited */
    public void createOrderModel() {
        Order order = getCurrentOrder();
        if (order != null) {
            draft = buildModel(order);
            sentModel = new OrderModel(draft);
        }
    }

    private OrderModel buildModel(Order order) {
        OrderModel model = new OrderModel();
        if (order.getStops() != null) {
            model.setStops(order.getStops());
        }
        model.setComment(order.getComment());
        model.setSelectedCrew(order.getCrew());
        model.setStatus(order.getState());
        model.setCreated(true);
        return model;
    }

    /** Gives the draft a new creation request id, so that the next creation is a new order */
    public void generateDraftId() {
        draft.setCreationRequest(UUID.randomUUID().toString());
    }

    /** Readies the draft for creation */
    public void generateDraft() {
        generateDraftId();
        draft.setStatus("new");
    }

    /** Recounts the preliminary cost after the draft's route changed */
    public void refreshDraft() {
        if (!isCostEstimationEnabled()) {
            return;
        }
        AddressBeforeCreating departure = draft.getDeparture();
        if (departure == null || departure.isEmptyAddress()) {
            return;
        }
        if (costDisposable != null) {
            costDisposable.dispose();
        }
        costDisposable = requestPreliminaryCost(draft)
                .subscribeOn(Schedulers.io())
                .subscribe(info -> { }, AppLogger.getInstance()::logCaughtError);
    }

    /** Puts back the client's own draft after a created order was shown in its place */
    public void restoreDraft() {
        if (savedDraft != null) {
            draft = savedDraft;
            savedDraft = null;
        }
    }

    /** Puts back the draft the client composed before the order screen */
    public static void restoreDraftStops() {
        OrderManager manager = getInstance();
        if (manager.savedDraft != null) {
            manager.restoreDraft();
        } else if (manager.savedStops != null) {
            manager.draft.setStops(manager.savedStops);
        }
        manager.savedStops = null;
    }

    /** Keeps a copy of the draft's route points for restoreDraftStops */
    public void copyDraftStops() {
        savedStops = new ArrayList<>(draft.getAddresses());
    }

    /** Starts a new empty draft after the order was done with */
    public void clearOrderDraft() {
        draft = new OrderModel();
        savedDraft = null;
        savedStops = null;
        sentModel = null;
        selectedStopIndex = -1;
        selectedRemarks.clear();
    }

    /** The stops that have a place: an address or coordinates */
    public List<AddressAfterCreating> filterValidStops(List<AddressAfterCreating> stops) {
        List<AddressAfterCreating> valid = new ArrayList<>();
        for (AddressAfterCreating stop : stops) {
            if (stop != null && (!TextUtils.isEmpty(stop.getTitle()) || stop.hasCoordinates())) {
                valid.add(stop);
            }
        }
        return valid;
    }

    public AddressBeforeCreating getDeparture() {
        return draft.getDeparture();
    }

    public AddressBeforeCreating getDepartureAddress() {
        return draft.getDeparture();
    }

    public AddressBeforeCreating getSourceAddress() {
        return draft.getDeparture();
    }

    public AddressBeforeCreating getDestinationAddress() {
        return draft.getArrival();
    }

    public void setDeparture(AddressBeforeCreating address) {
        setDepartureAddress(address);
    }

    public void setStartAddress(AddressBeforeCreating address) {
        setDepartureAddress(address);
    }

    public void setFirstStop(AddressBeforeCreating address) {
        setDepartureAddress(address);
    }

    public void setDepartureAddress(AddressBeforeCreating address) {
        draft.setDeparture(address);
        selectedDeparture = address;
        refreshDraft();
    }

    /** Puts a new departure in place, keeping the entrance typed for the old one */
    public void replaceDepartureAddress(AddressBeforeCreating address) {
        AddressBeforeCreating old = draft.getDeparture();
        if (old != null && address != null && TextUtils.isEmpty(address.getEntrance())) {
            address.setEntrance(old.getEntrance());
        }
        draft.updateDepartureAddress(address);
        refreshDraft();
    }

    public void setArrival(AddressBeforeCreating address) {
        draft.setArrival(address);
        selectedArrival = address;
        refreshDraft();
    }

    public void setDestinationStop(AddressBeforeCreating address) {
        setArrival(address);
    }

    /**
     * Puts a stop into the route at the index, before the point there; an index just past the end
     * adds it, after an empty departure when the route has none
     */
    public void setStopAt(int index, AddressBeforeCreating address) {
        List<AddressBeforeCreating> stops = new ArrayList<>(draft.getAddresses());
        if (stops.isEmpty()) {
            stops.add(new AddressBeforeCreating());
        }
        if (index >= 0 && index <= stops.size()) {
            stops.add(index, address);
            draft.setStops(stops);
        }
        refreshDraft();
    }

    public AddressBeforeCreating getSelectedDeparture() {
        return selectedDeparture;
    }

    public void setSelectedDeparture(AddressBeforeCreating address) {
        selectedDeparture = address;
    }

    public AddressBeforeCreating getSelectedArrival() {
        return selectedArrival;
    }

    public void setSelectedArrival(AddressBeforeCreating address) {
        selectedArrival = address;
    }

    /** Forgets the addresses picked by the search that the map has not shown yet */
    public void clearSearchAddress() {
        selectedDeparture = null;
        selectedArrival = null;
    }

    public boolean isMapCenterNeeded() {
        return mapCenterNeeded;
    }

    public void setMapCenterNeeded(boolean mapCenterNeeded) {
        this.mapCenterNeeded = mapCenterNeeded;
    }

    /** Index of the edited route point, the departure being 0; -1 when the arrival is edited */
    public int getSelectedStopIndex() {
        return selectedStopIndex;
    }

    public void setSelectedStopIndex(int index) {
        selectedStopIndex = index;
    }

    /** Index of the edited route point; the arrival's when none is chosen */
    public int getCurrentStopIndex() {
        return selectedStopIndex >= 0 ? selectedStopIndex : getStopLimit() - 1;
    }

    public int getArrivalIndex() {
        return getCurrentStopIndex();
    }

    /** Number of the route points, counting the arrival even before it is given */
    public int getStopLimit() {
        return Math.max(2, draft.getAddressCount());
    }

    public boolean hasAddresses() {
        return !draft.getFilledAddresses().isEmpty();
    }

    /** True when the route has stops between the departure and the arrival */
    public boolean hasStops() {
        return !draft.getIntermediateAddresses().isEmpty();
    }

    /** A route with stops is shown as a list of points rather than two address fields */
    public boolean isBusyDraft() {
        return draft.getAddressCount() > 2;
    }

    /** True when a stop between the departure and the arrival has no address yet */
    public boolean hasIncompleteStops() {
        for (AddressBeforeCreating stop : draft.getIntermediateAddresses()) {
            if (stop == null || stop.isEmptyAddress()) {
                return true;
            }
        }
        return false;
    }

    /** True when a stop between the departure and the arrival has no place on the map */
    public boolean hasInvalidStops() {
        for (AddressBeforeCreating stop : draft.getIntermediateAddresses()) {
            if (stop == null || !stop.hasCoordinates()) {
                return true;
            }
        }
        return false;
    }

    /** Whether the current order or the draft has more than two route points */
    public boolean hasMultipleStops() {
        Order order = getCurrentOrder();
        if (order != null && order.getStops() != null) {
            return order.getStops().size() > 2;
        }
        return draft.getAddressCount() > 2;
    }

    /** The addresses are all on the map (the check that may be skipped) */
    public boolean isStopsValid() {
        for (AddressBeforeCreating address : draft.getFilledAddresses()) {
            if (!address.hasCoordinates()) {
                return false;
            }
        }
        return true;
    }

    /** The order can be created: a departure, and an arrival where one is required */
    public boolean validateOrder() {
        AddressBeforeCreating departure = draft.getDeparture();
        if (departure == null || departure.isEmptyAddress()) {
            return false;
        }
        AddressBeforeCreating arrival = draft.getArrival();
        return !FeatureFlags.isDestinationRequired() || (arrival != null && !arrival.isEmptyAddress());
    }

    /** True when the departure is set but its entrance is not */
    public boolean hasValidDeparture() {
        AddressBeforeCreating departure = draft.getDeparture();
        return departure != null && !departure.isEmptyAddress() && TextUtils.isEmpty(departure.getEntrance());
    }

    public String getComment() {
        return draft.getComment() != null ? draft.getComment() : "";
    }

    public String getOrderComment() {
        return getComment();
    }

    public void setComment(String comment) {
        draft.setComment(comment);
    }

    /** The phone the driver is to call, when the order is for someone else */
    public String getPhone() {
        return draft.getPhoneToDial();
    }

    public void setSearchQuery(String phone) {
        draft.setPhone(phone);
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    public void setSearchEnabled(boolean searchEnabled) {
        this.searchEnabled = searchEnabled;
    }

    public boolean isPreOrder() {
        return draft.isPreOrder();
    }

    public void resetPreOrder() {
        draft.setDepartureTime(null);
    }

    /** Ids of the requirements chosen for the order */
    public List<Long> getOrderIdList() {
        return idsOf(draft);
    }

    public void clearOptions() {
        draft.getRequirementStates().clear();
    }

    /** Whether the working copy of the created order differs from what the server has */
    public boolean hasChanges(OrderModel.OrderField field) {
        if (sentModel == null) {
            return false;
        }
        boolean addressesChanged = !draft.getAddresses().equals(sentModel.getAddresses());
        if (field == OrderModel.OrderField.ADDRESSES) {
            return addressesChanged;
        }
        return addressesChanged
                || !TextUtils.equals(draft.getComment(), sentModel.getComment())
                || !TextUtils.equals(draft.getPhoneToDial(), sentModel.getPhoneToDial())
                || !TextUtils.equals(draft.getDate(), sentModel.getDate())
                || !getOrderIdList().equals(idsOf(sentModel))
                || draft.getCrewType() != sentModel.getCrewType();
    }

    /** The requirements the client set for the crew type of the new order, as the server takes them */
    private static List<OrderStateItem> requirementStates(CrewType crewType) {
        List<OrderStateItem> states = new ArrayList<>();
        for (ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement requirement
                : ru.zenrenix.taxophone.core.requirements.RequirementsManager.getInstance().getSelectedRequirements(crewType, true, false)) {
            states.add(new OrderStateItem(requirement));
        }
        return states;
    }

    /** The accelerations the client set on the created order, as the server takes them */
    private static List<OrderStateItem> accelerationStates() {
        List<OrderStateItem> states = new ArrayList<>();
        for (ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement acceleration
                : ru.zenrenix.taxophone.core.requirements.RequirementsManager.getInstance().getRequirements(true)) {
            states.add(new OrderStateItem(acceleration));
        }
        return states;
    }

    private static List<Long> idsOf(OrderModel model) {
        List<Long> ids = new ArrayList<>();
        for (OrderStateItem state : model.getRequirementStates()) {
            if (state != null) {
                ids.add((long) state.getRequirementId());
            }
        }
        return ids;
    }

    public boolean isRequirementSelected(OrderModel.OrderField field) {
        return hasChanges(field);
    }

    public void setPendingOrder(OrderModel pendingOrder) {
        this.pendingOrder = pendingOrder;
    }

    // ================= Crew of the order =================

    public Crew getSelectedCrew() {
        return draft.getSelectedCrew();
    }

    public int getSelectedCrewId() {
        Crew crew = draft.getSelectedCrew();
        return crew != null ? crew.getId() : 0;
    }

    /** Chooses the crew for the order; null drops the choice */
    public void setOrderCrew(Crew crew) {
        draft.setSelectedCrew(crew);
        if (crew == null) {
            crewSelection = null;
        } else {
            crewSelection = new CrewSelection();
            crewSelection.setSelectedCrew(crew);
        }
    }

    public CrewSelection getCrewSelection() {
        return crewSelection;
    }

    public void clearSelectedCrew() {
        setOrderCrew(null);
    }

    public void clearCrews() {
        pendingOrder = null;
        crewSelection = null;
    }

    /** The crew of the edit waiting to be sent */
    public Crew getPendingCrew() {
        return pendingOrder != null ? pendingOrder.getSelectedCrew() : null;
    }

    public void applyPendingCrew(Crew crew) {
        setOrderCrew(crew);
        pendingOrder = null;
    }

    /** The crew assigned to the current order */
    public Crew getAssignedCrew() {
        Order order = getCurrentOrder();
        return order != null ? order.getCrew() : null;
    }

    public Crew getCrewInfo() {
        return getAssignedCrew();
    }

    public boolean isCrewFavourite(Crew crew) {
        return crew != null && crew.isFavorite();
    }

    public boolean hasCrewsAvailable() {
        return CrewRepository.getInstance().hasAvailableCrews();
    }

    public boolean hasCrews() {
        return hasCrewsAvailable();
    }

    /** Deselects the crew when the route is locked */
    public void setCrewSelected(boolean crewSelected) {
        if (!crewSelected) {
            draft.setSelectedCrew(null);
        }
    }

    public void setRouteLocked(boolean routeLocked) {
        this.routeLocked = routeLocked;
    }

    public boolean isStopsLocked() {
        return routeLocked;
    }

    public boolean isPriceLocked() {
        return priceLocked;
    }

    public void setPriceLocked(boolean priceLocked) {
        this.priceLocked = priceLocked;
    }

    // ================= Preliminary cost =================

    public OrderPreliminaryInfo getPreliminaryInfo() {
        return preliminaryInfo;
    }

    public void setPreliminaryInfo(OrderPreliminaryInfo preliminaryInfo) {
        this.preliminaryInfo = preliminaryInfo;
    }

    public Observable<OrderPreliminaryInfo> getPreliminaryInfoObservable() {
        return preliminaryInfoSubject;
    }

    public OrderPreliminaryInfo getCachedPreliminaryInfo() {
        return cachedPreliminaryInfo;
    }

    /** Keeps the preliminary cost for the order screen shown next */
    public void saveCostCache() {
        cachedPreliminaryInfo = preliminaryInfo;
    }

    /** Keeps the preliminary cost the order was created with */
    public void initCostCache(OrderForCreatingResponse response) {
        cachedPreliminaryInfo = preliminaryInfo;
    }

    public void resetCostHolder() {
        cachedPreliminaryInfo = null;
    }

    public void resetPreliminaryCost() {
        preliminaryInfo = null;
        draft.setRoute(null);
    }

    public void setCostOutdated(boolean costOutdated) {
        this.costOutdated = costOutdated;
        if (costOutdated) {
            refreshDraft();
        }
    }

    public void setTariffOutdated(boolean tariffOutdated) {
        this.tariffOutdated = tariffOutdated;
    }

    /** Counts the cost of the order for every crew type, and the route it is counted along */
    public Single<OrderPreliminaryInfo> requestPreliminaryCost(OrderModel order) {
        return Single.fromCallable(() -> {
            List<Integer> crewTypeIds = new ArrayList<>();
            List<CrewType> crewTypes = CrewTypeManager.getInstance().getCrewTypes(true, true);
            if (crewTypes != null) {
                for (CrewType crewType : crewTypes) {
                    crewTypeIds.add(crewType.getId());
                }
            }
            JsonObject data = call("calc_order_cost", "auth_token", authToken(),
                    "addresses", toJson(order.getAddresses()), "crew_type_ids", GSON.toJson(crewTypeIds),
                    "date", order.getDate());
            OrderPreliminaryInfo info = GSON.fromJson(data, OrderPreliminaryInfo.class);
            preliminaryInfo = info;
            costOutdated = false;
            tariffOutdated = false;
            order.setRoute(info.getTrack());
            preliminaryInfoSubject.onNext(info);
            return info;
        });
    }

    /** The route the preliminary cost was counted along */
    public MapGeoPosition[] getPreliminaryTrack() {
        return preliminaryInfo != null ? preliminaryInfo.getTrack() : null;
    }

    public MapGeoPosition[] getPreliminaryOptions() {
        return getPreliminaryTrack();
    }

    /** The route of the order being composed or edited */
    public MapGeoPosition[] getOrderRoute() {
        return draft.getRoute();
    }

    public boolean isRouteSaved() {
        return draft.getRoute() != null;
    }

    /** A route of the order is known */
    public boolean hasRouteSet() {
        return draft.getRoute() != null;
    }

    public void clearRoute() {
        draft.setRoute(null);
    }

    public void clearRoutePoints() {
        draft.setRoute(null);
        preliminaryInfo = null;
    }

    public void clearOrderRoute() {
        draft.setRoute(null);
        routeChanged = false;
    }

    public boolean areRoutesEqual(MapGeoPosition[] first, MapGeoPosition[] second) {
        if (first == null || second == null) {
            return first == second;
        }
        if (first.length != second.length) {
            return false;
        }
        for (int i = 0; i < first.length; i++) {
            if (first[i] == null || second[i] == null) {
                if (first[i] != second[i]) {
                    return false;
                }
            } else if (first[i].getLatitude() != second[i].getLatitude()
                    || first[i].getLongitude() != second[i].getLongitude()) {
                return false;
            }
        }
        return true;
    }

    public boolean isRouteChanged(MapGeoPosition[] first, MapGeoPosition[] second) {
        return !areRoutesEqual(first, second);
    }

    /** True after an update changed the route of the created order, until clearRouteChanged */
    public boolean isRouteChanged() {
        return routeChanged;
    }

    public void clearRouteChanged() {
        routeChanged = false;
    }

    public PublishSubject<Boolean> getBonusSubject() {
        return bonusSubject;
    }

    /** The edited models of the created order, as they are set */
    public Observable<OrderModel> getOrderSubject() {
        return orderSubject;
    }

    /** Ready to be priced: a departure and a preliminary cost */
    public boolean isOrderReady() {
        AddressBeforeCreating departure = draft.getDeparture();
        return preliminaryInfo != null && departure != null && !departure.isEmptyAddress();
    }

    public boolean isOrderReadyForCrew() {
        AddressBeforeCreating departure = draft.getDeparture();
        return departure != null && !departure.isEmptyAddress();
    }

    // ================= Creating and changing orders =================

    /** Creates the order from the draft; on success the new order becomes the current one */
    public Single<OrderForCreatingResponse> createOrderAsync() {
        return Single.fromCallable(() -> {
            creatingOrder = true;
            try {
                CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
                Crew crew = draft.getSelectedCrew();
                JsonObject data = call("create_order", "auth_token", authToken(),
                        "request_id", draft.getCreationRequest(),
                        "addresses", toJson(draft.getAddresses()),
                        "comment", draft.getComment(),
                        "phone", draft.getPhoneToDial(),
                        "date", draft.getDate(),
                        "crew_type_id", crewType != null ? crewType.getId() : null,
                        "crew_id", crew != null ? crew.getId() : null,
                        "requirements", GSON.toJson(requirementStates(crewType)),
                        "pay_system", isGooglePayUsed() ? "GOOGLE_PAY" : PaymentManager.getInstance().getOptions().isCardPayment() ? "CARD" : null,
                        "payment_type", PaymentManager.getInstance().getOptions().getPaymentType(),
                        "use_bonus", PaymentManager.getInstance().getOptions().isBonusUsed(),
                        "bonus_sum", PaymentManager.getInstance().getOptions().getBonusAmount(),
                        "client_id", ru.zenrenix.taxophone.core.account.AccountHolder.getInstance().getSelectedClient() != null
                                ? ru.zenrenix.taxophone.core.account.AccountHolder.getInstance().getSelectedClient().getId() : null,
                        "flight_number", draft.getFlightNumber());
                OrderForCreatingResponse response = GSON.fromJson(data, OrderForCreatingResponse.class);
                if (response.isCreated()) {
                    copyDraftStops();
                    orderId = response.getOrderId();
                    ru.zenrenix.taxophone.core.requirements.RequirementsManager.getInstance().updateForCrewType(crewType);
                    storeState(fetchState(orderId), true);
                    draft.setStops(getCurrentOrder().getStops());
                    draft.setCrewType(crewType);
                    sentModel = new OrderModel(draft);
                    draft.setStatus(getCurrentOrder().getState());
                }
                return response;
            } finally {
                creatingOrder = false;
            }
        });
    }

    public boolean isCreatingOrder() {
        return creatingOrder;
    }

    public boolean isInProgress() {
        return creatingOrder;
    }

    public void setWaiting(boolean waiting) {
        creatingOrder = waiting;
    }

    public boolean isCrewsRequestSuppressed() {
        return creatingOrder;
    }

    /** Sends the working copy's changes to the created order */
    public Single<OrderModel.Update> requestOrderUpdate() {
        return Single.fromCallable(() -> {
            boolean addressesChanged = hasChanges(OrderModel.OrderField.ADDRESSES);
            boolean crewTypeChanged = sentModel != null && draft.getCrewType() != sentModel.getCrewType();
            JsonObject data = call("update_order", "auth_token", authToken(), "order_id", orderId,
                    "addresses", toJson(draft.getAddresses()),
                    "comment", draft.getComment(),
                    "phone", draft.getPhoneToDial(),
                    "date", draft.getDate(),
                    "crew_type_id", draft.getCrewType() != null ? draft.getCrewType().getId() : null,
                    "requirements", GSON.toJson(draft.getRequirementStates()),
                    "accelerations", GSON.toJson(accelerationStates()));
            sentModel = new OrderModel(draft);
            if (addressesChanged) {
                routeChanged = true;
            }
            String message = data.has("message") && !data.get("message").isJsonNull()
                    ? data.get("message").getAsString() : null;
            return new OrderModel.Update(crewTypeChanged && !addressesChanged
                    ? OrderModel.CREW_CHANGED : OrderModel.ORDER_STATE_CHANGED, message);
        });
    }

    /** Tells the server the client is coming out to the car */
    public Completable sendClientInside() {
        return Completable.fromAction(() -> call("client_inside", "auth_token", authToken(), "order_id", orderId));
    }

    /** Asks the service to call the client back */
    public Completable requestCallback() {
        return Completable.fromAction(() -> call("request_callback", "auth_token", authToken(), "order_id", orderId));
    }

    /** Sends the order back to the crew search */
    public Completable restartSearch() {
        return Completable.fromAction(() -> {
            call("restart_search", "auth_token", authToken(), "order_id", orderId);
            storeState(fetchState(orderId), true);
        });
    }

    /** Closes out the current order on the server and drops it from the orders */
    public Completable submitOrder() {
        return Completable.fromAction(() -> {
            canceling = true;
            try {
                long id = orderId;
                call("cancel_order", "auth_token", authToken(), "order_id", id);
                removeOrder(id);
            } finally {
                canceling = false;
            }
        });
    }

    public boolean isCanceling() {
        return canceling;
    }

    /** What cancelling the current order would cost the client now; 0 when it is free */
    public Single<Double> requestCancelCost() {
        return Single.fromCallable(() -> {
            JsonObject data = call("get_cancel_cost", "auth_token", authToken(), "order_id", orderId);
            return data.has("cost") ? data.get("cost").getAsDouble() : 0.0;
        });
    }

    /**
     * Sends the rating and the remarks of the current order, with the list the client put its driver
     * on (the crew's status: usual, favourite or black); the server closes the order
     */
    public Completable sendCrewMessage(int rating, String comment) {
        return Completable.fromAction(() -> {
            Order order = getCurrentOrder();
            call("send_feedback", "auth_token", authToken(), "order_id", order != null ? order.getId() : orderId,
                    "rating", rating, "comment", comment,
                    "crew_status", order != null && order.getCrew() != null ? order.getCrew().getStatus() : null);
        });
    }

    // ================= Current order =================

    public Order getCurrentOrder() {
        return OrderCache.getInstance().getSelectedOrder();
    }

    /** The current order, or else the first order still in progress */
    public Order getActiveOrder() {
        Order current = getCurrentOrder();
        if (current != null) {
            return current;
        }
        for (Order order : getOrderList()) {
            if (isInProgress(order)) {
                return order;
            }
        }
        return null;
    }

    public boolean hasCurrentOrder() {
        return getCurrentOrder() != null;
    }

    /** Id of the order the order screen is to show */
    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public long getStateRequestTime() {
        return stateRequestTime;
    }

    public void setStateRequestTime(long stateRequestTime) {
        this.stateRequestTime = stateRequestTime;
    }

    /** The order to show, or -1 when there is none */
    public long getLastOrderId() {
        return orderId > 0 ? orderId : -1;
    }

    /** Makes the order with this id the current one */
    public void setCurrentOrderId(long id) {
        orderId = id;
        OrderCache.getInstance().selectOrder(id, null);
    }

    public void refreshOrderById(long id) {
        setCurrentOrderId(id);
    }

    public void clearCurrentOrder() {
        OrderCache.getInstance().clearSelection();
        orderId = 0;
    }

    public void clearOrder() {
        clearCurrentOrder();
    }

    /** Drops what was shown of the current order, keeping the id of the order to show */
    public void clearOrderData() {
        OrderCache.getInstance().clearSelection();
        setOrderCrew(null);
        pendingOrder = null;
        preliminaryInfo = null;
        cachedPreliminaryInfo = null;
        crewPositionTime = null;
        chatLocation = null;
        chatMessages.clear();
        routeChanged = false;
    }

    /** Makes the current order the working model, keeping the client's own draft aside */
    public void loadCurrentOrder() {
        Order order = getCurrentOrder();
        if (order != null) {
            if (savedDraft == null) {
                savedDraft = draft;
            }
            createOrderModel();
        }
    }

    /** Gives the working model the state of the current order ("new" for none) */
    public void updateCurrentOrderState() {
        Order order = getCurrentOrder();
        draft.setStatus(order != null ? order.getState() : "new");
    }

    public String getLastOrderStatus() {
        Order order = getCurrentOrder();
        return order != null ? order.getState() : null;
    }

    /** Time of the current order, sent with the state requests */
    public String getOrderDateString() {
        Order order = getCurrentOrder();
        return order != null ? order.getAcceptTime() : null;
    }

    public void removeOrder(long id) {
        OrderCache cache = OrderCache.getInstance();
        for (Order order : cache.getAllOrders()) {
            if (order != null && order.getId() == id) {
                cache.removeOrder(order);
            }
        }
        if (orderId == id) {
            orderId = 0;
        }
    }

    /** Whether an order fresh from the server is to be shown: not older than the cached one */
    public boolean isOrderChanged(Order oldOrder, Order newOrder) {
        return oldOrder == null || oldOrder.getId() != newOrder.getId()
                || newOrder.getLastUpdate() >= oldOrder.getLastUpdate();
    }

    /** The state of the order to show, from the server; the order becomes the current one */
    public Single<Long> loadOrder(long id) {
        return Single.fromCallable(() -> {
            storeState(fetchState(id), true);
            orderId = id;
            return id;
        });
    }

    /** The state of an order from the server; the order becomes the current one */
    public Single<OrderStateData> getOrderState(String id) {
        return Single.fromCallable(() -> {
            OrderStateData state = fetchState(Long.parseLong(id));
            storeState(state, true);
            return state;
        });
    }

    /** The state of an order of the history, from the server */
    public Single<OrderStateData> loadOrderState(String id) {
        return Single.fromCallable(() -> fetchState(Long.parseLong(id)));
    }

    /** The state with the track the order went along */
    public Single<OrderStateData> loadTrackForState(OrderStateData state) {
        return loadOrderTrack(state.getOrderId()).map(track -> {
            state.setTrack(track);
            return state;
        });
    }

    public Single<ArrayList<MapGeoPosition>> loadOrderTrack(long id) {
        return Single.fromCallable(() -> {
            ArrayList<MapGeoPosition> track = tracks.get(id);
            if (track == null) {
                track = fetchTrack(id);
                tracks.put(id, track);
            }
            return track;
        });
    }

    public void releaseHistoryData() {
        tracks.clear();
    }

    /** One state request of the order to show; the order becomes the current one, and its chat comes with a crew */
    public Flowable<Order> observeOrders() {
        return Flowable.defer(() -> {
            if (orderId <= 0) {
                return Flowable.<Order>empty();
            }
            Order order = storeState(fetchState(orderId), true);
            if (order.hasCrew()) {
                List<String> messages = fetchChat(order.getId());
                synchronized (chatMessages) {
                    chatMessages.clear();
                    chatMessages.addAll(messages);
                }
            }
            return Flowable.just(order);
        });
    }

    /** The current order as the server reports it, every five seconds */
    public Flowable<Order> observeCurrentOrder() {
        return Flowable.interval(0, 5, TimeUnit.SECONDS)
                .filter(tick -> getCurrentOrder() != null)
                .concatMap(tick -> {
                    Order current = getCurrentOrder();
                    return current != null
                            ? Flowable.just(storeState(fetchState(current.getId()), true))
                            : Flowable.<Order>empty();
                });
    }

    /** Whether the current order is still in progress on the server */
    public Single<Boolean> checkActiveOrder() {
        return Single.fromCallable(() -> {
            Order order = getCurrentOrder();
            if (order == null) {
                return false;
            }
            return isInProgress(storeState(fetchState(order.getId()), true));
        });
    }

    /**
     * Sends the crew the client chose among the offered ones for the order (none chosen: asks whether any crew is
     * offered); whether the crew is available, the order then waits for its confirmation
     */
    public Single<Boolean> checkPaymentOptions() {
        return Single.fromCallable(() -> {
            Crew crew = draft.getSelectedCrew();
            JsonObject data = call("select_order_crew", "auth_token", authToken(), "order_id", orderId,
                    "crew_id", crew != null ? crew.getId() : null);
            return data.has("available") && data.get("available").getAsBoolean();
        });
    }

    /** The crews offered for the order */
    public Observable<List<AvailableCrew>> loadOrdersObservable() {
        return Observable.fromCallable(this::fetchAvailableCrews);
    }

    /**
     * Opens the order a link names (its last path segment or the order_id parameter); gives the
     * order's comment.
     */
    public Single<String> loadOrderFromUri(Uri uri) {
        return Single.fromCallable(() -> {
            String id = uri.getQueryParameter("order_id");
            if (TextUtils.isEmpty(id)) {
                id = uri.getLastPathSegment();
            }
            long parsedId = Long.parseLong(id);
            Order order = storeState(fetchState(parsedId), true);
            orderId = parsedId;
            return order.getComment() != null ? order.getComment() : "";
        });
    }

    // ================= Orders list =================

    /** The client's orders from the server, which replace the cached ones */
    public Flowable<List<Order>> y0() {
        return Flowable.fromCallable(() -> {
            List<OrderStateData> states = new ArrayList<>();
            JsonObject data = call("get_orders", "auth_token", authToken());
            JsonArray array = data.getAsJsonArray("orders");
            if (array != null) {
                for (JsonElement element : array) {
                    states.add(GSON.fromJson(element, OrderStateData.class));
                }
            }
            OrderCache.getInstance().updateOrders(states);
            return getOrderList();
        });
    }

    public List<Order> getOrderList() {
        return OrderCache.getInstance().getAllOrders();
    }

    public List<Order> getOrders() {
        return getOrderList();
    }

    public int getOrdersCount() {
        return getOrderList().size();
    }

    private static boolean isInProgress(Order order) {
        String state = order.getState();
        return state != null && (Order.getActiveStates().contains(state) || Order.getPendingStates().contains(state));
    }

    /** Orders not yet over */
    public int getActiveOrdersCount() {
        int count = 0;
        for (Order order : getOrderList()) {
            if (order != null && isInProgress(order)) {
                count++;
            }
        }
        return count;
    }

    public int getPendingOrderCount() {
        return getActiveOrdersCount();
    }

    public boolean hasActiveOrder() {
        return getActiveOrdersCount() > 0;
    }

    public boolean hasHappyOrder() {
        return hasActiveOrder();
    }

    public boolean hasMultipleOrders() {
        return getOrdersCount() > 1;
    }

    public boolean hasAnyOrders() {
        return getOrdersCount() > 0;
    }

    /** How many orders may be in progress at once */
    public int getMaxOrdersCount() {
        return isMultipleOrdersAllowed() ? FeatureFlags.getSimultaneousOrders() : 1;
    }

    public int getMaxActiveOrdersCount() {
        return getMaxOrdersCount();
    }

    /** Whether another order may be made: the limit of orders in progress is not reached */
    public boolean needsOrderUpdate() {
        return getActiveOrdersCount() < getMaxOrdersCount();
    }

    /** A finished order waiting for payment */
    public boolean hasUnpaidOrder() {
        for (Order order : getOrderList()) {
            if (order != null && (order.isCalcCompleted() || order.isPayTypeDefined())) {
                return true;
            }
        }
        return false;
    }

    public boolean isUnpaidOrderBlocking() {
        return FeatureFlags.isUseClientFinishedOrderState();
    }

    /** The orders of a bundle of special transport, from the server */
    public List<Order> getLastOrders(long bundleId) throws IOException {
        return fetchOrders(bundleId);
    }

    public Single<ArrayList<Order>> loadLastOrders(long bundleId) {
        return Single.fromCallable(() -> new ArrayList<>(fetchOrders(bundleId)));
    }

    // ================= State of the current order =================

    private String currentState() {
        Order order = getCurrentOrder();
        return order != null ? order.getState() : null;
    }

    public boolean hasCreatedOrder() {
        Order order = getCurrentOrder();
        return order != null && order.getId() > 0;
    }

    /** Whether an existing order is to be shown rather than a new one made */
    public boolean isPreorder() {
        return hasCreatedOrder();
    }

    public boolean isPriorOrder() {
        Order order = getCurrentOrder();
        return order != null && order.isPreOrder();
    }

    /** Created and waiting for a crew */
    public boolean isOrderCreated() {
        return hasCreatedOrder() && Order.getQueueStates().contains(currentState());
    }

    public boolean isSearchingCrew() {
        return getCurrentOrder() == null || Order.getQueueStates().contains(currentState());
    }

    public boolean isNewOrder() {
        return getCurrentOrder() == null || "new".equals(currentState());
    }

    public boolean isOrderAssigned() {
        return Order.getAssignedStates().contains(currentState());
    }

    public boolean isCarAssigned() {
        Order order = getCurrentOrder();
        return order != null && order.hasCrew();
    }

    public boolean isCarWaiting() {
        return "crew_at_place".equals(currentState());
    }

    public boolean isDriverRefused() {
        return "driver_refused".equals(currentState());
    }

    public boolean isOrderActive() {
        return Order.getActiveStates().contains(currentState());
    }

    public boolean isOrderPending() {
        return Order.getPendingStates().contains(currentState());
    }

    public boolean isOrderInProgress() {
        Order order = getCurrentOrder();
        return order != null && isInProgress(order);
    }

    public boolean isWaitingForCrew() {
        return isOrderInProgress();
    }

    public boolean isOrderFinal() {
        return Order.getFinalizingStates().contains(currentState());
    }

    /** The ride is over: it is being paid for or finished */
    public boolean isOrderFinished() {
        Order order = getCurrentOrder();
        return order != null && order.isPaymentStage();
    }

    public boolean shouldFinishOrder() {
        return isOrderFinished();
    }

    /** The order's payment is done: the server's result for it said paid (a finished order may still be unpaid) */
    public boolean isOrderPaid() {
        return PaymentManager.getInstance().isPaymentConfirmed();
    }

    public boolean isOrderCanceled() {
        return "aborted".equals(currentState());
    }

    public boolean isOrderAccepted() {
        Order order = getCurrentOrder();
        return order != null && order.isAccepted();
    }

    /** The current order is the one to show and has come from the server */
    public boolean isOrderLoaded() {
        Order order = getCurrentOrder();
        return order != null && order.getId() == orderId && order.getState() != null;
    }

    /** The order can still be cancelled */
    public boolean isOrderRefusable() {
        return Order.getCancelableStates().contains(currentState());
    }

    public boolean isActiveOrderState() {
        return isOrderRefusable();
    }

    public boolean canCancel() {
        return isOrderRefusable() && isSearchAvailable();
    }

    /** The cancel button is offered: not hidden for a crew at the place */
    public boolean isSearchAvailable() {
        return !(FeatureFlags.isHideCancelButtonForCrewAtPlace() && "crew_at_place".equals(currentState()));
    }

    public boolean isEditableStatus() {
        return Order.getEditableStates().contains(currentState());
    }

    /** The created order may be changed */
    public boolean isEditable() {
        return FeatureFlags.isUseUpdateOrder() && isEditableStatus();
    }

    public boolean canUpdate() {
        return isEditable();
    }

    public boolean isFixedOrder() {
        Order order = getCurrentOrder();
        return order != null && order.hasFixedCostFlag();
    }

    /** The requirements of a created order are being shown */
    public boolean isTaxiNowEnabled() {
        return hasCreatedOrder();
    }

    public boolean isSpecialTransportOrder() {
        return AppSettings.getInstance().isSpecialTransportMode();
    }

    public boolean isOnlineOrder() {
        return draft.isOnline();
    }

    public void setStartLocation(Location location) {
        Order order = getCurrentOrder();
        if (order != null) {
            order.setStartLocation(location);
        }
    }

    /** A point of the map chosen to be sent to the driver */
    public void setDriverLocation(Location location) {
        chatLocation = location;
    }

    public void setOrderLocation(Location location) {
        chatLocation = location;
    }

    public Location getChatLocation() {
        return chatLocation;
    }

    public List<String> getChatMessages() {
        return chatMessages;
    }

    /** Number shown on the chat badge when no message is unread */
    public int getOrderPriority() {
        return chatMessages.size();
    }

    public void resetOrderCounter() {
        chatMessages.clear();
    }

    public void resetOrderCache() {
        sentModel = null;
        pendingOrder = null;
    }

    /** Puts the current order back into the cache of orders */
    public void saveOrderToCache() {
        Order order = getCurrentOrder();
        if (order != null) {
            OrderCache.getInstance().addOrder(order);
        }
    }

    /** Marks the current order to have its completion shown */
    public void storeOrderTimer() {
        Order order = getCurrentOrder();
        if (order != null) {
            OrderPreferences.addNeedToShowCompletionOrderId(order.getId());
        }
    }

    public void stopOrderUpdates() {
        if (costDisposable != null) {
            costDisposable.dispose();
            costDisposable = null;
        }
    }

    /** Time (yyyyMMddHHmmss) of the crew's last known position */
    public void setCrewPositionTime(String crewPositionTime) {
        this.crewPositionTime = crewPositionTime;
    }

    /** The crew's position is more than a minute old */
    private boolean isCrewLocationStale() {
        return crewPositionTime != null && !OrderRouteSync.clampToOneMinuteAgo(crewPositionTime).equals(crewPositionTime);
    }

    public boolean shouldDimOrderedCrew() {
        return isCrewLocationStale();
    }

    public boolean isRetryDelayed() {
        return isCrewLocationStale();
    }

    public boolean isResetPending() {
        return resetPending;
    }

    public void setResetPending(boolean resetPending) {
        this.resetPending = resetPending;
    }

    public void setOpenedFromPush(boolean openedFromPush) {
        this.openedFromPush = openedFromPush;
    }

    public void setOpenedFromOrdersList(boolean openedFromOrdersList) {
        this.openedFromOrdersList = openedFromOrdersList;
    }

    public void setShouldOpenOrdersList(boolean shouldOpenOrdersList) {
        this.shouldOpenOrdersList = shouldOpenOrdersList;
    }

    // ================= Per-order marks =================

    /** Marks that the client said they are coming out to the car */
    public void saveSearchQuery(String orderId) {
        OrderPreferences.setIAmComingStatus(orderId);
    }

    public boolean isOrderSaved(String orderId) {
        return OrderPreferences.isIAmComingStatus(orderId);
    }

    public void saveOrderStatus(String orderId) {
        OrderPreferences.clearIAmComingStatus(orderId);
    }

    public void saveFinishedOrderId(String orderId) {
        OrderPreferences.addFinishedOrderId(Long.parseLong(orderId));
    }

    public void saveRouteKey(String orderId) {
        savedRouteKeys.add(orderId);
    }

    public boolean isSavedRoute(String orderId) {
        return savedRouteKeys.contains(orderId);
    }

    /** Whether the hold success of the current order was shown */
    public boolean isOrderCached() {
        Order order = getCurrentOrder();
        return order != null && OrderPreferences.isHoldSuccessMsgShown(String.valueOf(order.getId()), "");
    }

    public void saveCurrentOrderId() {
        Order order = getCurrentOrder();
        if (order != null) {
            OrderPreferences.setHoldSuccessMsgShown(String.valueOf(order.getId()), "");
        }
    }

    public boolean isPenaltyShown() {
        Order order = getCurrentOrder();
        return order != null && OrderPreferences.isPenaltyMsgShown(String.valueOf(order.getId()), "");
    }

    public void markPenaltyShown() {
        Order order = getCurrentOrder();
        if (order != null) {
            OrderPreferences.setPenaltyMsgShown(String.valueOf(order.getId()), "");
        }
    }

    // ================= Payment and tips =================

    /** What the client has paid on top of the current order: the tip given (the finish screen's tip link shows it) */
    public double getOrderCost() {
        return getTipsAmount();
    }

    public void setOrderAward(long orderId, double amount) {
        orderAwards.put(orderId, amount);
    }

    /** The tip already given for the order */
    public double getGivenTipFor(long orderId) {
        Double award = orderAwards.get(orderId);
        return award != null ? award : 0;
    }

    public double getTipsAmount() {
        Order order = getCurrentOrder();
        return order != null ? getGivenTipFor(order.getId()) : 0;
    }

    public boolean isGooglePayUsed() {
        return PaymentManager.getInstance().getOptions().isGooglePaySelected();
    }

    public boolean isUsingCash() {
        return PaymentManager.getInstance().getOptions().isCashSelected();
    }

    /** A card payment needs the card checked before the order */
    public boolean isOrderRestricted() {
        return PaymentManager.getInstance().getOptions().isCardPayment();
    }

    public boolean isCrewCodeRequired() {
        return PaymentManager.getInstance().getOptions().isDepositPayment();
    }

    // ================= Feedback =================

    private static List<OrderFeedbackItem> remarks(List<Integer> texts) {
        List<OrderFeedbackItem> items = new ArrayList<>();
        for (int text : texts) {
            items.add(new OrderFeedbackItem(text));
        }
        return items;
    }

    /** Remarks for a low rating */
    public List<OrderFeedbackItem> getOrderStopsList() {
        return remarks(NEGATIVE_REMARKS);
    }

    /** Remarks for a high rating */
    public List<OrderFeedbackItem> getOrderStopsFirst() {
        return remarks(POSITIVE_REMARKS);
    }

    /** Remarks for a middle rating: both kinds */
    public List<OrderFeedbackItem> getCombinedStops() {
        List<OrderFeedbackItem> items = remarks(NEGATIVE_REMARKS);
        items.addAll(remarks(POSITIVE_REMARKS));
        return items;
    }

    /** The remarks the client picked */
    public List<OrderFeedbackItem> getOrderStops() {
        return selectedRemarks;
    }

    public boolean containsStop(OrderFeedbackItem item) {
        return selectedRemarks.contains(item);
    }

    public void addStop(OrderFeedbackItem item) {
        selectedRemarks.add(item);
    }

    public void removeStop(OrderFeedbackItem item) {
        selectedRemarks.remove(item);
    }

    public void clearOrderStops() {
        selectedRemarks.clear();
    }

    // ================= Settings =================

    /** The main screen works in the full mode (groups, then the final screen) */
    public boolean isFullMode() {
        return AppPreferences.getInstance().getInt("work_mode") == 1;
    }

    /** The main screen works in the fast mode (tariffs on the first screen) */
    public boolean isFastMode() {
        return !isFullMode();
    }

    public boolean isTariffVisible() {
        return isFastMode();
    }

    public boolean isCoordinateTracking() {
        return isFullMode();
    }

    public boolean isMiddleScreenEnabled() {
        return AppPreferences.getInstance().getBoolean("middle_screen");
    }

    public boolean isPreScreenEnabled() {
        return AppPreferences.getInstance().getBoolean("pre_screen");
    }

    public boolean isTabbedMenu() {
        return AppPreferences.getInstance().getBoolean("tabbed_menu");
    }

    public boolean isSuperGroupMode() {
        return AppPreferences.getInstance().getBoolean("super_groups");
    }

    public boolean usesCrewGroups() {
        return CrewTypeManager.getInstance().hasGroups();
    }

    public boolean usesCrewTypes() {
        return !usesCrewGroups();
    }

    /** Orders out of town are offered */
    public boolean isNonCityOrder() {
        return AppPreferences.getInstance().getBoolean("non_city_orders");
    }

    public boolean hasAdditionalOptions() {
        return isCommentEnabled() || isLocationEnabled() || isNonCityOrder();
    }

    public boolean hasOrderOptions() {
        return hasAdditionalOptions();
    }

    public boolean hasAdditionalGroup() {
        return hasAdditionalOptions();
    }

    public boolean isAdditionalGroupVisible() {
        return !isTabbedMenu();
    }

    /** The crew of the order is not shown on the map */
    public boolean isCrewInfoHidden() {
        return AppPreferences.getInstance().getBoolean("hide_crew_info");
    }

    /** The accelerations the client set on the order, a JSON array of {id, num_value, bool_value} */
    public String getOrderTag() {
        JsonArray tag = new JsonArray();
        for (OrderStateItem state : accelerationStates()) {
            JsonObject acceleration = new JsonObject();
            acceleration.addProperty("id", state.getRequirementId());
            acceleration.addProperty("num_value", state.getNumValue());
            acceleration.addProperty("bool_value", state.getBoolValue());
            tag.add(acceleration);
        }
        return tag.toString();
    }

    public boolean isAutoPayEnabled() {
        return AppPreferences.getInstance().getBoolean("auto_pay");
    }

    public boolean shouldRefreshMarkerIcons() {
        return isAutoPayEnabled();
    }

    /** Height the bottom panel keeps above the screen's lower edge */
    public int getPanelOffset() {
        return 0;
    }

    public boolean isDefaultTariffSet() {
        return AppPreferences.getInstance().getTariff() != null;
    }

    /** No crew type is chosen for the order */
    public boolean isOrderWithoutCrew() {
        return CrewTypeManager.getInstance().getSelectedCrewType() == null;
    }

    /** Launcher shortcuts exist from Android 7.1 */
    public boolean areShortcutsEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    }

    // Addresses

    /** The arrival is used */
    public boolean isArrivalEnabled() {
        return FeatureFlags.isUseDestination();
    }

    public boolean hasArrivalAddresses() {
        return isArrivalEnabled();
    }

    public boolean isCardPaymentBlocked() {
        return isArrivalEnabled();
    }

    public boolean isCrewTypeShown() {
        return isArrivalEnabled();
    }

    public boolean isOrderSynced() {
        return isArrivalEnabled();
    }

    public boolean isDestinationNeeded() {
        return isArrivalEnabled();
    }

    public boolean isOrderRouteEnabled() {
        return isArrivalEnabled();
    }

    public boolean isDraftRouteEnabled() {
        return isArrivalEnabled();
    }

    /** The arrival must be given */
    public boolean isArrivalRequired() {
        return arrivalRequired || FeatureFlags.isDestinationRequired();
    }

    public void setArrivalRequired(boolean arrivalRequired) {
        this.arrivalRequired = arrivalRequired;
    }

    public boolean isAutoCalcEnabled() {
        return isArrivalRequired();
    }

    public boolean isRouteRequired() {
        return FeatureFlags.isDestinationRequired();
    }

    /** Stops between the departure and the arrival are used */
    public boolean isReferralEnabled() {
        return FeatureFlags.isUseStops();
    }

    public boolean isRouteEditEnabled() {
        return FeatureFlags.isUseStops();
    }

    public boolean isRouteEditEnabledWithoutCrewType() {
        return FeatureFlags.isUseStops();
    }

    public boolean allowsEmptyRequired() {
        return FeatureFlags.isAllowEmptyRequiredAddresses();
    }

    public boolean isAddressEditingAllowed() {
        return allowsEmptyRequired();
    }

    public boolean allowsUnrecognizedRequired() {
        return FeatureFlags.isAllowUnrecognizedRequiredAddresses();
    }

    public boolean isRouteEditingEnabled() {
        return allowsUnrecognizedRequired();
    }

    public boolean isInaccurateAddressAllowed() {
        return allowsUnrecognizedRequired();
    }

    public boolean allowsUnrecognizedOptional() {
        return FeatureFlags.isAllowUnrecognizedOptionalAddresses();
    }

    public boolean hasDeparture() {
        return allowsUnrecognizedOptional();
    }

    /** The entrance of the departure is asked for */
    public boolean isEntranceEnabled() {
        return FeatureFlags.isEntranceFieldEnabled();
    }

    public boolean isFavouriteAllowed() {
        return isEntranceEnabled();
    }

    public boolean isEntranceMandatory() {
        return FeatureFlags.isEntranceFieldMandatory();
    }

    public boolean isPromoEnabled() {
        return isEntranceMandatory();
    }

    public boolean isOrderConfirmed() {
        return FeatureFlags.isEntranceFieldOptional();
    }

    /** The apartment of the departure is asked for */
    public boolean isMapRouteEnabled() {
        return FeatureFlags.isUseFlat();
    }

    public boolean isEntranceCommentEnabled() {
        return isMapRouteEnabled();
    }

    public boolean isAddressEditable() {
        return isEntranceEnabled() || isMapRouteEnabled();
    }

    // Order options

    public boolean isCommentEnabled() {
        return FeatureFlags.isUseOrderComment();
    }

    public boolean isExtendedModeEnabled() {
        return isCommentEnabled();
    }

    /** An order may be made for another person's phone */
    public boolean isPhoneEnabled() {
        return !FeatureFlags.isDisableOrderFriend();
    }

    /** Pre-orders are offered */
    public boolean isLocationEnabled() {
        return FeatureFlags.isUsePriorOrders();
    }

    public boolean isPreOrderAvailable() {
        return isLocationEnabled();
    }

    public boolean isFlightNumberRequired() {
        return FeatureFlags.isUseFlightNumber();
    }

    public boolean isAirportOrder() {
        return isFlightNumberRequired();
    }

    /** The number of passengers may be given with the address */
    public boolean isPassengerCountEnabled() {
        return AppPreferences.getInstance().getBoolean("use_passenger_count");
    }

    /** The number of children may be given with the address */
    public boolean isChildCountEnabled() {
        return AppPreferences.getInstance().getBoolean("use_child_count");
    }

    public boolean isMultipleOrdersAllowed() {
        return FeatureFlags.isUseSimultaneousOrders();
    }

    // Cost

    /** The cost is counted before the order */
    public boolean isCostEstimationEnabled() {
        return FeatureFlags.isUseCalcOrderCost();
    }

    public boolean isDriverCallEnabled() {
        return isCostEstimationEnabled();
    }

    public boolean isCostVisible() {
        return isCostEstimationEnabled();
    }

    public boolean isRecalculated() {
        return !FeatureFlags.isEstimateFinal();
    }

    /** Sums are shown as time (hours and minutes) */
    public boolean isCostInTime() {
        return FeatureFlags.isUseHourMinuteFormatForCashless();
    }

    public boolean isCustomCostFormat() {
        return isCostInTime();
    }

    public boolean useCurrencyFormat() {
        return !isCostInTime();
    }

    public boolean isCurrencyFormatUsed() {
        return useCurrencyFormat();
    }

    public boolean isTotalSumShown() {
        return FeatureFlags.isTripCostShownOnCompletion();
    }

    // Changing the created order

    public boolean isOnline() {
        return FeatureFlags.isUseUpdateOrder();
    }

    public boolean isSingleAddressEditEnabled() {
        return isOnline();
    }

    // Crews and the driver

    public boolean isCrewsTimeEnabled() {
        return FeatureFlags.isDisplayTimeOnFeedMarker();
    }

    public boolean isCrewSelectionEnabled() {
        return FeatureFlags.isDisplayChooseCrewOnMainScreen();
    }

    /** The client and the driver may call and write to each other */
    public boolean isEditAllowed() {
        return FeatureFlags.isUseConnectClientAndDriver();
    }

    public boolean isChatAllowed() {
        return isEditAllowed();
    }

    public boolean isChatVisible() {
        return isEditAllowed() && hasCreatedOrder();
    }
}
