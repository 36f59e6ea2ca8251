/*
 * Adjusts the crew route data shown for an order. clampToOneMinuteAgo pulls a server time back to
 * at most one minute before the device clock. scaleQueueTimes rescales the durations of a queue of
 * route key points toward a target total. copyCrewRoute ties them together: it extends one order's
 * crew route with another order's key points, passes the queue to CrewRepository.processCrewQueue,
 * rescales it to 10000 using the last state request time recorded by OrderStateRepository, and
 * installs it on the target crew. All methods are static and keep no state of their own.
 */
package ru.zenrenix.taxophone.order_sync;

import java.util.Date;
import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.crews.cache.CrewRepository;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.domain.time.ServerClock;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.utils.OrderDateUtils;

/**
 * Утилиты синхронизации маршрута и времени между состоянием заказа
 * и отображаемыми данными.
 */
public class OrderRouteSync {

    /**
     * Ограничивает время минутой назад (защита от несинхронных часов).
     *
     * @param timeText исходное время в текстовом виде
     * @return исходное или откорректированное время
     */
    public static String clampToOneMinuteAgo(String timeText) {
        // Text that cannot be parsed falls back to the current time, which gives a difference near
        // zero, so such text is returned unchanged.
        Date parsed = OrderDateUtils.parseDateOrNow(timeText);
        Date clockedNow = ServerClock.getInstance().toLocalTime(parsed);
        Date realNow = new Date();

        // The difference is positive when the converted time lies in the past. A time five minutes
        // ago gives 300000, so the method returns now minus 60000, formatted. Future times, and
        // gaps of 60000 or less, return the original text untouched.
        long diff = realNow.getTime() - clockedNow.getTime();
        if (diff > 60000) { // > 1 минута разницы
            Date corrected = new Date();
            corrected.setTime(realNow.getTime() - 60000);
            return OrderDateUtils.formatCompactDateTime(corrected);
        }
        return timeText;
    }

    /**
     * Масштабирует время точек маршрута под целевое время.
     *
     * @param crewQueue        queue точек маршрута
     * @param currentRouteTime целевое суммарное время маршрута
     * @param orderId          величина, распределяемая между точками маршрута
     */
    public static void scaleQueueTimes(Queue<KeyPoint> crewQueue,
                                        float currentRouteTime, long orderId) {
        if (crewQueue == null) return;

        long totalTime = 0;
        for (KeyPoint point : crewQueue) {
            if (point == null) continue;
            totalTime += point.getDuration();
        }

        // The third argument is split across the gaps between points: 5 points and 400 give 100
        // per point. Queues of one or two points use a divisor of 1, so each point gets the whole
        // value. The correction is added only inside the two branches below.
        long timeCorrectionPerPoint = orderId / (crewQueue.size() > 2 ? (crewQueue.size() - 1) : 1);
        // This branch stretches the route. Durations 2000 and 3000 against a target of 10000 give
        // a factor of 2.0, so 4000 and 6000; a correction of 300 then makes them 4300 and 6300.
        // Null points are skipped but still counted in size.
        if (totalTime > 0 && totalTime < currentRouteTime) {
            float deltaRouteTime = currentRouteTime / (float) totalTime;
            for (KeyPoint point : crewQueue) {
                if (point == null) continue;
                // The long cast truncates the scaled value before the correction is added.
                point.setDuration((long) (point.getDuration() * deltaRouteTime));
                point.setDuration(point.getDuration() + timeCorrectionPerPoint);
            }
        } else if (totalTime > 0 && totalTime > currentRouteTime * 1.25 && crewQueue.size() > 2) {
            float deltaRouteTime = currentRouteTime / (float) totalTime;
            for (KeyPoint point : crewQueue) {
                if (point == null) continue;
                point.setDuration((long) (point.getDuration() * deltaRouteTime));
                point.setDuration(point.getDuration() + timeCorrectionPerPoint);
            }
        }
    }

    /**
     * Дополняет очередь точек маршрута экипажа crewOrder новыми точками targetOrder
     * и передаёт её экипажу targetOrder.
     */
    public static void copyCrewRoute(Order crewOrder, Order targetOrder) {
        // Nothing happens unless both orders have a crew with a route.
        if (crewOrder == null) return;
        if (targetOrder == null) return;

        Crew oldCrew = crewOrder.getCrew();
        if (oldCrew == null || !oldCrew.hasRoute()) return;

        Crew resultCrew = targetOrder.getCrew();
        if (resultCrew == null || !resultCrew.hasRoute()) return;

        CrewInfo resultCrewInfo = targetOrder.getCrewInfo();
        // The queue is extended in place. The contains() check keeps points already queued, and
        // repeats within the new list, from being added twice.
        Queue<KeyPoint> queue = oldCrew.getRouteQueue();
        if (resultCrewInfo != null) {
            List<KeyPoint> points = resultCrewInfo.getKeyPoints();
            if (points != null) {
                for (KeyPoint point : points) {
                    if (queue.contains(point)) continue;
                    queue.offer(point);
                }

                if (!points.isEmpty()) {
                    KeyPoint point = points.get(points.size() - 1);
                    // The target crew moves to the last new key point only when both of its
                    // coordinates are non-zero.
                    if (point != null && point.getLatitude() != 0 && point.getLongitude() != 0) {
                        resultCrew.setLatitude(point.getLatitude());
                        resultCrew.setLongitude(point.getLongitude());
                    }
                }
            }
        }

        // This runs even when the target has no crew info, so the old route is still processed and
        // rescaled before being handed over.
        CrewRepository.getInstance().processCrewQueue(queue);
        // The per-point value is the measured duration, in milliseconds, of the last order state
        // request.
        scaleQueueTimes(queue, 10000, OrderManager.getInstance().getStateRequestTime());
        resultCrew.setRouteQueue(queue);
    }
}
