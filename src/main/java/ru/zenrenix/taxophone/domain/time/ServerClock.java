package ru.zenrenix.taxophone.domain.time;

import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.BehaviorSubject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.core.locale.LocaleManager;
import ru.zenrenix.taxophone.core.time.model.DefaultValues;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.bundles.ClientAssignedOrderBundleInfo;
import ru.zenrenix.taxophone.utils.OrderDateUtils;

/**
 * The server's clock (get_server_time: {"time": "yyyyMMddHHmmss", "utc_offset": minutes}).
 * <p>
 * The server gives its times as wall-clock text of its own time zone, which the app reads as
 * device-zone dates. The offset kept here is the server's wall clock minus the device clock, so
 * adding it to a device time gives the server's time read the same way (toServerTime), and
 * taking it away brings a server time to the device clock (toLocalTime). Time zones are
 * DefaultValues (offsets from UTC in minutes); a "wall clock of a zone" is a date whose device-zone
 * fields show the time of that zone.
 */
public class ServerClock {
    private static ServerClock instance;

    private final BehaviorSubject<DefaultValues> defaultValuesSubject = BehaviorSubject.create();
    private volatile long offsetMillis;
    private volatile DefaultValues timezone = DefaultValues.DEFAULT;

    /** The server's time could not be had. */
    public static class SyncException extends Exception {
        public SyncException(String message) {
            super(message);
        }
    }

    private ServerClock() {
    }

    public static synchronized ServerClock getInstance() {
        if (instance == null) {
            instance = new ServerClock();
        }
        return instance;
    }

    // region Synchronization

    /** Asks the server's time and keeps the offset; true once done. */
    public Single<Boolean> sync() {
        return Single.fromCallable(() -> requestTime() != null);
    }

    public Single<Boolean> synchronize() {
        return sync();
    }

    /** The server's time zone, asked anew. */
    public Single<DefaultValues> loadDefaultValues() {
        return Single.fromCallable(this::requestTime);
    }

    /** The time zone of the bundle; the server's when the bundle has none. */
    public Single<DefaultValues> loadDefaultValues(ClientAssignedOrderBundleInfo bundle) {
        return loadDefaultValues().map(values -> bundle.getTimeZone() != null ? bundle.getTimeZone() : values);
    }

    /** The server's time zone: the known one and every later one; asked first when none is known. */
    public Observable<DefaultValues> observeDefaultValues() {
        return Observable.defer(() -> defaultValuesSubject.hasValue()
                ? defaultValuesSubject
                : loadDefaultValues().toObservable().flatMap(values -> defaultValuesSubject));
    }

    private DefaultValues requestTime() throws SyncException {
        long sent = System.currentTimeMillis();
        Response<JsonObject> response = ZenreNixApi.getInstance().request("get_server_time");
        long received = System.currentTimeMillis();
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new SyncException("get_server_time: no answer");
        }
        JsonObject json = response.body();
        if (json.get("code").getAsInt() != 0) {
            throw new SyncException(json.get("descr").getAsString());
        }
        JsonObject data = json.getAsJsonObject("data");
        Date serverTime = OrderDateUtils.parseDate(data.get("time").getAsString());
        // The answer is taken as given halfway between sending and receiving.
        offsetMillis = serverTime.getTime() - (sent + received) / 2;
        DefaultValues values = new DefaultValues(data.get("utc_offset").getAsInt());
        timezone = values;
        defaultValuesSubject.onNext(values);
        return values;
    }

    // endregion

    // region Server and device time

    public Date toServerTime(Date date) {
        return new Date(date.getTime() + offsetMillis);
    }

    public Date toLocalTime(Date date) {
        return new Date(date.getTime() - offsetMillis);
    }

    /** The server's time zone (the device's until the server has given it). */
    public DefaultValues getTimezone() {
        return timezone;
    }

    /** Now: on the device clock when local, else on the server's. */
    public Calendar getCurrentCalendar(boolean local) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(local ? new Date() : toServerTime(new Date()));
        return calendar;
    }

    /** True when the draft is a pre-order whose time has passed on the server's clock. */
    public boolean isOrderInPast() {
        OrderModel draft = OrderManager.getInstance().getDraft();
        if (draft == null || draft.isNow() || draft.getPreOrderDate() == null) {
            return false;
        }
        return draft.getPreOrderDate().before(toServerTime(new Date()));
    }

    // endregion

    // region Time zones

    /** From the server's wall clock to the wall clock of the zone. */
    public Date convertToTimeZone(Date date, DefaultValues zone) {
        return shift(date, zone.getOffsetMinutes() - timezone.getOffsetMinutes());
    }

    /** From the wall clock of the zone to the device's. */
    public Calendar toCalendar(Date date, DefaultValues zone) {
        return toCalendar(shift(date, DefaultValues.DEFAULT.getOffsetMinutes() - zone.getOffsetMinutes()));
    }

    /** From the device's wall clock to the wall clock of the zone. */
    public Calendar toTimeZoneCalendar(Date date, DefaultValues zone) {
        return toCalendar(shift(date, zone.getOffsetMinutes() - DefaultValues.DEFAULT.getOffsetMinutes()));
    }

    /** A time picked on the device's wall clock, in the zone of the given values. */
    public Calendar applyDefaultValues(Date date, DefaultValues values) {
        return toTimeZoneCalendar(date, values);
    }

    /** The start of the bundle on the device's wall clock. */
    public Date getBundleTime(OrderBundle bundle) {
        Date start = OrderDateUtils.parseIsoCalendar(bundle.getStartDate()).getTime();
        return toCalendar(start, bundle.getTimeZone()).getTime();
    }

    /** The time of the order in its own zone (the device's when it has none). */
    public Date getScheduledTime(Order order) {
        Date date = OrderDateUtils.parseDate(order.getDate());
        return convertToTimeZone(date, order.getTimeZoneOffset() != null ? order.getTimeZoneOffset() : DefaultValues.DEFAULT);
    }

    private static Date shift(Date date, int minutes) {
        return new Date(date.getTime() + minutes * 60000L);
    }

    private static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    // endregion

    // region Minutes

    /** Drops the seconds and milliseconds. */
    public void adjustCalendar(Calendar calendar) {
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /** The date without seconds and milliseconds. */
    public Date normalizeDate(Date date) {
        Calendar calendar = toCalendar(date);
        adjustCalendar(calendar);
        return calendar.getTime();
    }

    /** A pre-order time as the order screens show it, e.g. "24.12.2024 18:30". */
    public String formatDate(Date date) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", LocaleManager.getInstance().getLocale()).format(date);
    }

    // endregion
}
