package ru.zenrenix.taxophone.core.payment.gateway.api;

import com.google.gson.JsonObject;

import java.io.IOException;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.auth.AuthManager;

/**
 * The client's token at the payment gateway (get_payment_token: {"token": text}).
 */
public class PaymentTokenApi {

    /** Blocks until the server answers */
    public static String getToken() throws IOException {
        JsonObject data = ZenreNixApi.getInstance().requestData("get_payment_token",
                "auth_token", AuthManager.getInstance().getSavedUserId());
        if ( !data.has("token") || data.get("token").isJsonNull()) {
            throw new IOException("get_payment_token: no token");
        }
        return data.get("token").getAsString();
    }
}
