package ru.zenrenix.taxophone.domain.requests;


import io.reactivex.Completable;

import java.io.IOException;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;

/**
 * Requests about the current order that the client confirms on the order screen.
 */
public class RequestsManager {

    private static RequestsManager instance;

    public static synchronized RequestsManager getInstance() {
        if (instance == null) {
            instance = new RequestsManager();
        }
        return instance;
    }

    /**
     * Sends the confirmed cancellation of the current order (cancel_order); completes once the
     * server has cancelled it. Without a current order it fails.
     */
    public Completable confirmCancel() {
        return Completable.fromAction(() -> {
            Order order = OrderManager.getInstance().getCurrentOrder();
            if (order == null) {
                throw new IOException("no current order");
            }
            ZenreNixApi.getInstance().requestData("cancel_order",
                    "auth_token", AuthManager.getInstance().getSavedUserId(), "order_id", order.getId());
        });
    }
}
