package ru.zenrenix.taxophone.domain.requests;

import com.google.gson.JsonObject;

import io.reactivex.Completable;

import java.io.IOException;

import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.api.zenrenix.errors.ApiErrorException;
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
            Response<JsonObject> response = ZenreNixApi.getInstance().request("cancel_order",
                    "auth_token", AuthManager.getInstance().getSavedUserId(), "order_id", order.getId());
            if (response == null || !response.isSuccessful() || response.body() == null) {
                throw new IOException("cancel_order: no answer");
            }
            int code = response.body().get("code").getAsInt();
            if (code != 0) {
                if (ApiErrorException.isApiErrorCode(code)) throw new ApiErrorException();
                throw new IOException(String.valueOf(code));
            }
        });
    }
}
