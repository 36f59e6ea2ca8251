package ru.zenrenix.taxophone.managers.route;

import java.util.LinkedList;

import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;

/**
 * The route the crew of the current order drives along on the map.
 */
public class RouteManager {

    private static RouteManager instance;

    public static synchronized RouteManager getInstance() {
        if (instance == null) {
            instance = new RouteManager();
        }
        return instance;
    }

    /** Drops the route points of the current order's crew, so no old route is drawn again */
    public void reset() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null && order.getCrew() != null) {
            order.getCrew().setRouteQueue(new LinkedList<>());
        }
    }
}
