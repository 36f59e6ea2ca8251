/*
 * Tells whether a text order id matches an order held by OrderManager that has a positive id and a
 * non-empty state.
 */
package ru.zenrenix.taxophone.view.activities.base;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.view.activities.load.SplashActivity;

public abstract class OrderIdValidationActivity extends SplashActivity {
    protected boolean hasOrderWithId(String orderIdStr)
    {
        if(orderIdStr == null || orderIdStr.isEmpty()) {
            return false;
        }

        // -1 is the rejection marker: unparsable text leaves it as is. For example, "12a" is
        // logged and gives false, and "-5" parses but gives false too.
        long orderId = -1;

        try {
            orderId = Long.parseLong(orderIdStr);
        } catch (NumberFormatException e) {
            AppLogger.getInstance().logCaughtError(e);
        }

        if(orderId < 0) {
            return false;
        }

        // First keeps only orders with a positive id and a non-empty state, so an order with id 0
        // or no state never matches.
        List<Order> orders = OrderManager.getInstance().getOrderList();
        List<Order> ordersReleased = new ArrayList<>();
        for(Order order : orders) {
            if(order != null
                    && order.getOrderId() > 0
                    && order.getState() != null && !order.getState().isEmpty()) {
                ordersReleased.add(order);
            }
        }

        // Linear search; the first order with an equal id gives true.
        for(Order order : ordersReleased) {
            if(order != null
                    && order.getOrderId() == orderId) {
                return true;
            }
        }

        return false;
    }
}
