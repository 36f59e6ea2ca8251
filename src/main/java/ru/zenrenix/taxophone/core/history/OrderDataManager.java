package ru.zenrenix.taxophone.core.history;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Response;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.address.AddressAfterCreating;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.api.zenrenix.errors.ApiErrorException;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.order_sync.settings.FeatureFlags;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderStateData;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderStateItem;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsList;
import ru.zenrenix.taxophone.view.view.mapmodel.MapGeoPosition;

/**
 * The client's order history: the list the service's API gives (get_orders_history:
 * {"orders": [...]}), kept in storage so that it shows before it loads again, the item being
 * looked at, and the crews of the history, cached by id. Items are told apart by order id. It also
 * puts a history order back into the order being made (the restore methods), so it can be
 * repeated, and formats the dates and numbers of the history.
 */
public class OrderDataManager {
    private static final String PREFERENCES = "orders_history";
    private static final String HISTORY_ITEMS = "history_items";
    /** Separates the parts of an address comment: passengers, children and baggage */
    private static final String COMMENT_SEPARATOR = "*";

    private static OrderDataManager instance;

    private final Gson gson = new Gson();
    /** One list for the whole app: the history adapter holds it by reference */
    private final List<OrdersHistoryItem> historyItems = new ArrayList<>();
    private final Map<Long, OrdersHistoryItem> itemCache = new HashMap<>();
    private final Map<Integer, Crew> crewCache = new HashMap<>();
    private OrdersHistoryItem currentItem;

    private OrderDataManager() {
        historyItems.addAll(readStoredItems());
    }

    public static synchronized OrderDataManager getInstance() {
        if (instance == null) {
            instance = new OrderDataManager();
        }
        return instance;
    }

    // region Server

    private static JsonObject requestData(String method, Object... fields) throws IOException {
        return ZenreNixApi.getInstance().requestData(method, fields);
    }

    /** Loads the history, which then replaces the list and the stored items */
    public Single<List<OrdersHistoryItem>> loadHistoryItems() {
        return Single.fromCallable(() -> {
            JsonObject data = requestData("get_orders_history", "auth_token", AuthManager.getInstance().getSavedUserId());
            List<OrdersHistoryItem> orders = gson.fromJson(data.get("orders"), new TypeToken<List<OrdersHistoryItem>>() { }.getType());
            if (orders == null) {
                orders = new ArrayList<>();
            }
            List<OrdersHistoryItem> loaded = orders;
            if (Looper.myLooper() == Looper.getMainLooper()) {
                setHistoryItems(loaded);
            } else {
                new Handler(Looper.getMainLooper()).post(() -> setHistoryItems(loaded));
            }
            saveHistoryItems(orders);
            return getHistoryItems();
        });
    }

    /** Removes the order from the history the service keeps */
    public Completable deleteOrder(OrdersHistoryItem item) {
        return Completable.fromAction(() -> requestData("delete_history_order",
                "auth_token", AuthManager.getInstance().getSavedUserId(),
                "order_id", item.getOrderId()));
    }

    /** The state of the history order, with its route data */
    public Single<OrderStateData> requestOrderState(OrdersHistoryItem item) {
        return Single.fromCallable(() -> {
            Response<JsonObject> response = ZenreNixApi.getInstance().GET_ORDER_STATE(
                    AuthManager.getInstance().getSavedUserId(), String.valueOf(item.getOrderId()), true, null, false, false);
            if (response == null || !response.isSuccessful() || response.body() == null) {
                throw new IOException("get_order_state: no answer");
            }
            JsonObject json = response.body();
            int code = json.get("code").getAsInt();
            if (code != 0) {
                if (ApiErrorException.isApiErrorCode(code)) throw new ApiErrorException();
                throw new IOException(String.valueOf(code));
            }
            return new GsonBuilder()
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .create()
                    .fromJson(json.getAsJsonObject("data"), OrderStateData.class);
        });
    }

    /** Gives the history item the route of the state (when the state has one); passes the state on */
    public Single<OrderStateData> mergeOrderState(OrderStateData state, OrdersHistoryItem item) {
        if (state.getTrack() != null) {
            item.setOrderTrack(state.getTrack());
        }
        return Single.just(state);
    }

    // endregion

    // region The list and its storage

    private SharedPreferences preferences() {
        return TaxophoneApplication.instance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private List<OrdersHistoryItem> readStoredItems() {
        String json = preferences().getString(HISTORY_ITEMS, null);
        List<OrdersHistoryItem> items = json != null
                ? gson.<List<OrdersHistoryItem>>fromJson(json, new TypeToken<List<OrdersHistoryItem>>() { }.getType())
                : null;
        return items != null ? items : new ArrayList<>();
    }

    public synchronized List<OrdersHistoryItem> getHistoryItems() {
        return historyItems;
    }

    /** Replaces the content of the one history list */
    public synchronized void setHistoryItems(List<OrdersHistoryItem> items) {
        if (items == historyItems) {
            return;
        }
        historyItems.clear();
        historyItems.addAll(items);
    }

    public synchronized void saveHistoryItems(List<OrdersHistoryItem> items) {
        preferences().edit().putString(HISTORY_ITEMS, gson.toJson(items)).apply();
    }

    /** Removes the order from storage; true when storage had it */
    public Single<Boolean> deleteFromStorage(OrdersHistoryItem item) {
        return Single.fromCallable(() -> {
            synchronized (this) {
                List<OrdersHistoryItem> stored = readStoredItems();
                boolean removed = false;
                for (int i = stored.size() - 1; i >= 0; i--) {
                    if (stored.get(i) != null && item != null && stored.get(i).getOrderId() == item.getOrderId()) {
                        stored.remove(i);
                        removed = true;
                    }
                }
                saveHistoryItems(stored);
                return removed;
            }
        });
    }

    /** Removes the crew from the crews of the history; true when they had it */
    public Single<Boolean> deleteFromStorage(Crew crew) {
        return Single.fromCallable(() -> {
            synchronized (this) {
                return crew != null && crewCache.remove(crew.getId()) != null;
            }
        });
    }

    /** Keeps the loaded item, and puts it in the place of the list's item with its order id */
    public synchronized void refreshItem(OrdersHistoryItem item) {
        itemCache.put(item.getOrderId(), item);
        for (int i = 0; i < historyItems.size(); i++) {
            OrdersHistoryItem listed = historyItems.get(i);
            if (listed != null && listed.getOrderId() == item.getOrderId()) {
                historyItems.set(i, item);
            }
        }
    }

    public synchronized void removeFromCache(OrdersHistoryItem item) {
        if (item != null) {
            itemCache.remove(item.getOrderId());
        }
    }

    public synchronized void removeFromCache(Crew crew) {
        if (crew != null) {
            crewCache.remove(crew.getId());
        }
    }

    public synchronized void saveCrew(Crew crew) {
        if (crew != null) {
            crewCache.put(crew.getId(), crew);
        }
    }

    /** The crew with the id of the given one as the history knows it; the given crew otherwise */
    public synchronized Crew getCachedCrew(Crew crew) {
        Crew cached = crew != null ? crewCache.get(crew.getId()) : null;
        return cached != null ? cached : crew;
    }

    public synchronized boolean containsCrew(Crew crew) {
        return crew != null && crewCache.containsKey(crew.getId());
    }

    /** Forgets the list, the caches and the item looked at; storage is kept */
    public synchronized void clear() {
        historyItems.clear();
        itemCache.clear();
        crewCache.clear();
        currentItem = null;
    }

    // endregion

    // region The item looked at

    public void setCurrentItem(OrdersHistoryItem item) {
        this.currentItem = item;
    }

    public OrdersHistoryItem getSelectedItem() {
        return currentItem;
    }

    public OrdersHistoryItem getCurrentOrder() {
        return currentItem;
    }

    /** Where the crew of the item looked at was last: its crew, else the end of its route */
    public Location getDriverLocation() {
        OrdersHistoryItem item = currentItem;
        if (item == null) {
            return null;
        }
        Location location = new Location("");
        Crew crew = item.getAssignedCrew();
        List<MapGeoPosition> track = item.getOrderTrack();
        if (crew != null && crew.hasLocation()) {
            location.setLatitude(crew.getLatitude());
            location.setLongitude(crew.getLongitude());
        } else if (track != null && !track.isEmpty()) {
            MapGeoPosition last = track.get(track.size() - 1);
            location.setLatitude(last.getLatitude());
            location.setLongitude(last.getLongitude());
        } else {
            return null;
        }
        return location;
    }

    /** The name of the requirement with this id; null when the requirements have none */
    public String getRequirementTitle(int requirementId) {
        RequirementsList list = RequirementsManager.getInstance().getRequirementsList();
        if (list != null && list.getRequirements() != null) {
            for (Requirement requirement : list.getRequirements()) {
                if (requirement != null && requirement.getRequirementId() == requirementId) {
                    return requirement.getName();
                }
            }
        }
        return null;
    }

    // endregion

    // region Settings

    public boolean isUnrecognizedDepartureAllowed() {
        return FeatureFlags.isAllowUnrecognizedRequiredAddresses();
    }

    public boolean isUnrecognizedArrivalAllowed() {
        return FeatureFlags.isAllowUnrecognizedOptionalAddresses();
    }

    // endregion

    // region Repeating an order

    private static OrderModel getDraft() {
        return OrderManager.getInstance().getDraft();
    }

    /**
     * The route of the history order becomes the route of the order being made: as it was, or
     * reversed (arrival first) when forward is false; its price is then estimated again.
     */
    public void restoreAddresses(OrdersHistoryItem item, boolean forward) {
        List<AddressAfterCreating> points = new ArrayList<>();
        points.add(item.getDepartureAddress());
        if (item.getStopsAddress() != null) {
            points.addAll(item.getStopsAddress());
        }
        points.add(item.getArrivalAddress());
        if (!forward) {
            Collections.reverse(points);
        }
        List<AddressBeforeCreating> addresses = new ArrayList<>();
        for (AddressAfterCreating point : points) {
            if (point != null) {
                addresses.add(new AddressBeforeCreating(point));
            }
        }
        getDraft().setAddresses(addresses);
        OrderManager.getInstance().refreshDraft();
    }

    private static CrewType findCrewType(OrdersHistoryItem item) {
        CrewType crewType = item.getCrewGroup();
        return crewType != null && crewType.getId() != null
                ? CrewTypeManager.getInstance().getCrewType(crewType.getId()) : null;
    }

    /** Chooses the group of the order's crew type, when it has one */
    public void restoreTariff(OrdersHistoryItem item) {
        CrewType group = CrewTypeManager.getInstance().getGroupFor(findCrewType(item));
        if (group != null) {
            CrewTypeManager.getInstance().setSelectedCrewType(group);
        }
    }

    /** Chooses the order's crew type, when the group still has it */
    public void restoreCarClass(OrdersHistoryItem item) {
        CrewType crewType = findCrewType(item);
        if (crewType != null) {
            CrewTypeManager.getInstance().setSelectedCrewType(crewType);
        }
    }

    /** The requirements of the order's crew type take the values the order had */
    public void restoreServices(OrdersHistoryItem item) {
        CrewType crewType = findCrewType(item);
        List<OrderStateItem> states = item.getRequirements();
        if (crewType == null || states == null) {
            return;
        }
        ArrayList<Requirement> requirements = new ArrayList<>(RequirementsManager.getInstance().getDefaultRequirements(crewType));
        for (Requirement requirement : requirements) {
            OrderStateItem state = OrdersHistoryItem.getTheSameRequirementForState(states, requirement);
            Requirement.Value value = requirement.getValue();
            if (state == null || value == null || value.getValueType() == null) {
                continue;
            }
            switch (value.getValueType()) {
                case BOOL:
                    value.setCurrentValue(state.getBoolValue());
                    break;
                case NUM:
                case NUM_LIST:
                    value.setCurrentValue(state.getNumValue());
                    break;
                case STR:
                    value.setCurrentValue(state.getStrValue());
                    break;
                case ENUM:
                    Double index = state.getNumValue();
                    List<String> values = value.getTypeStrListValues();
                    if (index != null && index >= 0 && index < values.size()) {
                        value.setCurrentValue(values.get(index.intValue()));
                    }
                    break;
            }
        }
        RequirementsManager.getInstance().saveRequirements(crewType, requirements);
    }

    public void restoreComment(OrdersHistoryItem item) {
        getDraft().setComment(item.getComment());
    }

    /** Google Pay stays Google Pay, a card payment takes the first saved card, anything else is cash */
    public void restorePaymentType(OrdersHistoryItem item) {
        PaymentOptions options = PaymentManager.getInstance().getOptions();
        if (options == null) {
            return;
        }
        OrdersHistoryItem.PaySystem paySystem = item.getPaySystem();
        if (paySystem == OrdersHistoryItem.PaySystem.GOOGLE_PAY) {
            options.selectGooglePay();
        } else if (paySystem == OrdersHistoryItem.PaySystem.CARD) {
            options.setDefaultPayment();
        } else {
            options.selectCash();
        }
    }

    /** The time of the history order has passed, so the repeated order is for now */
    public void restoreOrderTime(OrdersHistoryItem item) {
        getDraft().setDepartureTime(null);
    }

    /**
     * The parts of an address comment, e.g. "2*1*suitcase" gives passengers "2", children "1" and
     * baggage "suitcase"; null for an empty comment.
     */
    public String[] splitComment(String comment) {
        if (TextUtils.isEmpty(comment)) {
            return null;
        }
        String[] parts = comment.split("\\" + COMMENT_SEPARATOR, -1);
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }

    // endregion

    // region Dates and numbers

    /** Reads an ISO 8601 time, with or without its time zone; null when it is not one */
    public Date toDateTime(String time) {
        if (TextUtils.isEmpty(time)) {
            return null;
        }
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(time);
            } catch (ParseException e) {
                // the next pattern may fit
            }
        }
        return null;
    }

    /** The date and time in the short form of the device's locale; null for no date */
    public String formatDateTime(Date date) {
        return date != null ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date) : null;
    }

    /** The creation time of a history order; null when it is not a time */
    public Calendar parseCreateTime(String createTime) {
        Date date = toDateTime(createTime);
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /** The day in the long form of the device's locale; null for no day */
    public String formatCreateDate(Calendar calendar) {
        return calendar != null ? DateFormat.getDateInstance(DateFormat.LONG).format(calendar.getTime()) : null;
    }

    /** The number of the order as shown, e.g. "№ 1024" */
    public String getOrderNumber(OrdersHistoryItem item) {
        return formatOrderKey(String.valueOf(item.getOrderId()));
    }

    public String getOrderTitle(OrdersHistoryItem item) {
        return TaxophoneApplication.instance().getString(R.string.history_order_title, String.valueOf(item.getOrderId()));
    }

    public String getOrderIdText(Order order) {
        return formatOrderKey(String.valueOf(order.getId()));
    }

    /** The number of the history order created at this time; null when the history has none */
    public synchronized String findOrderKey(String createTime) {
        if (createTime == null) {
            return null;
        }
        for (OrdersHistoryItem item : historyItems) {
            if (item != null && createTime.equals(item.getCreateTime())) {
                return String.valueOf(item.getOrderId());
            }
        }
        return null;
    }

    /** The number with its sign; null for no number */
    public String formatOrderKey(String key) {
        return key != null ? TaxophoneApplication.instance().getString(R.string.history_order_number, key) : null;
    }

    // endregion
}
