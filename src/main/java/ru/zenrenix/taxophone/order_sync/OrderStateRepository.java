/*
 * Fetches the current order's state from the ZenreNix API and turns the JSON reply into
 * OrderStateData. pollOrderState repeats the full request every ten seconds; getOrderState and
 * getOrderStateSimple each wrap one request in a Single. fetchOrderState also stores the request's
 * round-trip time in OrderManager, where OrderRouteSync reads it when rescaling crew routes.
 * Through applyLastCrewTime it stores the time of the crew's last key point as well. Failures are
 * thrown as IOException or ApiErrorException inside the Rx callbacks, so they end the stream or
 * Single with an error.
 */
package ru.zenrenix.taxophone.order_sync;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.api.zenrenix.errors.ApiErrorException;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.domain.connection.ConnectionMonitor;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderStateData;
import ru.zenrenix.taxophone.utils.OrderDateUtils;

/**
 * Единый репозиторий для получения состояния заказа.
 */
public class OrderStateRepository {

    // ── Поллинг ─────────────────────────────────────────────────────────────

    /**
     * Возвращает бесконечный поток с интервалом 10 секунд, первый запрос выполняется сразу.
     */
    public static Flowable<OrderStateData> pollOrderState() {
        // The order id is read once, when this method is called, not on each tick. With no current
        // order, every request uses "0".
        final Order order = OrderManager.getInstance().getCurrentOrder();
        final String orderId = String.valueOf(order != null ? order.getId() : 0);

        // The first emission is at 0 ms, then one every 10000 ms. Each tick makes a blocking
        // network call inside map on the interval's scheduler, and any exception thrown ends the
        // stream.
        return Flowable.interval(0, 10000, TimeUnit.MILLISECONDS)
                .map(i -> fetchOrderState(orderId, false, true));
    }

    // ── Точечные запросы ──────────────────────────────────────────────────────

    /**
     * Однократный запрос состояния с минимальным набором параметров.
     */
    public static Single<OrderStateData> getOrderStateSimple(String orderId) {
        // fromCallable defers the call until subscription, and each new subscription repeats it.
        return Single.fromCallable(() -> fetchOrderStateSimple(orderId));
    }

    /**
     * Однократный запрос состояния заказа.
     */
    public static Single<OrderStateData> getOrderState(String orderId) {
        // This variant requests route data but sends no order date.
        return Single.fromCallable(() -> fetchOrderState(orderId, true, false));
    }

    // ── Реализация ────────────────────────────────────────────────────────────

    /**
     * Унифицированная реализация запроса состояния заказа.
     *
     * @param orderId          ID заказа
     * @param includeRouteData флаг, передаваемый в запрос состояния
     * @param sendRouteLength  если true — передаёт в запрос дату заказа
     */
    private static OrderStateData fetchOrderState(String orderId,
                                                  boolean includeRouteData, boolean sendRouteLength) throws IOException {
        // A non-empty order id without a saved user id fails at once. An empty id passes this
        // check even when there is no user id.
        if (!TextUtils.isEmpty(orderId) && AuthManager.getInstance().getSavedUserId() == null) {
            AppLogger.getInstance().log(OrderStateRepository.class,
                    "Не удается выполнить удаление заказа из истории, отсутсвуют необходимые параметры");
            throw new IOException();
        }

        // Only the polling path sends the order date.
        String orderDate = sendRouteLength ? OrderManager.getInstance().getOrderDateString() : null;
        String driverId = AuthManager.getInstance().getSavedUserId();
        // The timer covers only the API call. The elapsed time is stored before any response
        // check, so a failed response still updates it; an exception from the call itself skips
        // the update.
        long startTime = System.currentTimeMillis();
        boolean stops = OrderManager.getInstance().hasMultipleStops();

        // Заказ ещё ожидает подачи машины
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        // True while the car is still on its way: in queue, crew assigned, or moving to the pickup
        // address.
        boolean isQueue = currentOrder != null && currentOrder.getState() != null &&
                (currentOrder.getState().equals("in_queue") || currentOrder.getState().equals("crew_assigned") ||
                        currentOrder.getState().equals("moving_to_source_address"));
        Response<JsonObject> response = ZenreNixApi.getInstance()
                .GET_ORDER_STATE(driverId, orderId, includeRouteData, orderDate, stops, isQueue);

        long endTime = System.currentTimeMillis();
        OrderManager.getInstance().setStateRequestTime(endTime - startTime);

        if (response == null || !response.isSuccessful() || response.body() == null) {
            AppLogger.getInstance().log(OrderStateRepository.class,
                    "Не удается выполнить удаление заказа из истории, response или response.body = null");
            throw new IOException();
        }
        // The connection counts as successful once the HTTP exchange succeeds, even if the code
        // below reports an error.
        ConnectionMonitor.getInstance().onSuccessfulResponse();

        JsonObject json = response.body();
        // If the body has no "code" member, get() returns null and the call fails with an
        // unchecked exception rather than IOException.
        int code = json.get("code").getAsInt();
        if (code == 0) {
            JsonObject data = json.get("data").getAsJsonObject();
            // Setting the excluded modifiers replaces Gson's default of transient and static, so
            // final fields are skipped as well.
            OrderStateData orderData = new GsonBuilder()
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .create()
                    .fromJson(data, OrderStateData.class);


            return applyLastCrewTime(orderData);
        }
        AppLogger.getInstance().log(OrderStateRepository.class,
                String.format(Locale.US, "Не удается выполнить метод проверки статуса заказа, код ошибки %d", code));
        // Codes recognised as API errors raise ApiErrorException. Any other non-zero code becomes
        // an IOException with the code as its message.
        if (ApiErrorException.isApiErrorCode(code)) throw new ApiErrorException();
        throw new IOException(String.valueOf(code));
    }

    /**
     * Реализация однократного запроса состояния.
     */
    private static OrderStateData fetchOrderStateSimple(String orderId) throws IOException {
        if (!TextUtils.isEmpty(orderId) && AuthManager.getInstance().getSavedUserId() == null) {
            AppLogger.getInstance().log(OrderStateRepository.class,
                    "Не удается выполнить удаление заказа из истории, отсутсвуют необходимые параметры");
            throw new IOException();
        }

        // Same request as fetchOrderState, but with no route data, order date, queue flag, timing
        // or applyLastCrewTime.
        String driverId = AuthManager.getInstance().getSavedUserId();
        {
            boolean stops = OrderManager.getInstance().hasMultipleStops();

            Response<JsonObject> response = ZenreNixApi.getInstance()
                    .GET_ORDER_STATE(driverId, orderId, false, null, stops,
                            false
                    );


            if (response == null || !response.isSuccessful() || response.body() == null) {
                AppLogger.getInstance().log(OrderStateRepository.class,
                        "Не удается выполнить удаление заказа из истории, response или response.body = null");
                throw new IOException();
            }
            ConnectionMonitor.getInstance().onSuccessfulResponse();

            JsonObject json = response.body();
            int code = json.get("code").getAsInt();
            if (code == 0) {
                JsonObject data = json.get("data").getAsJsonObject();
                return new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create()
                        .fromJson(data, OrderStateData.class);
            }
            AppLogger.getInstance().log(OrderStateRepository.class,
                    String.format(Locale.US, "Не удается выполнить метод проверки статуса заказа, код ошибки %d", code));
            // Unlike fetchOrderState, every non-zero code here ends in IOException.
            throw new IOException(String.valueOf(code));
        }
    }

    /**
     * Устанавливает время последней точки маршрута в ValidationText заказа.
     */
    private static OrderStateData applyLastCrewTime(OrderStateData orderData) {
        // Returns the same object unchanged; its only effect is the write to OrderManager.
        CrewInfo crewInfo = orderData.getCrewInfo();
        if (crewInfo == null) return orderData;

        List<KeyPoint> keyPoints = crewInfo.getKeyPoints();
        if (keyPoints == null || keyPoints.isEmpty()) return orderData;

        KeyPoint lastPoint = keyPoints.get(keyPoints.size() - 1);
        if (lastPoint == null) return orderData;

        // The last key point in the list is taken as the crew's latest position, and its date is
        // stored in compact format.
        Date lastTime = lastPoint.getDate();
        OrderManager.getInstance().setCrewPositionTime(
                OrderDateUtils.formatCompactDateTime(lastTime));

        return orderData;
    }
}
