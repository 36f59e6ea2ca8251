package ru.zenrenix.taxophone.core.payment.gateway.api;

import com.google.gson.JsonObject;

import java.io.IOException;

import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.api.zenrenix.errors.ApiErrorException;
import ru.zenrenix.taxophone.auth.AuthManager;

/**
 * The client's token at the payment gateway (get_payment_token: {"token": text}).
 */
public class PaymentTokenApi {

    /** Blocks until the server answers */
    public static String getToken() throws IOException {
        Response<JsonObject> response = ZenreNixApi.getInstance().request("get_payment_token",
                "auth_token", AuthManager.getInstance().getSavedUserId());
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException("get_payment_token: no answer");
        }
        JsonObject json = response.body();
        int code = json.get("code").getAsInt();
        if (code != 0) {
            if (ApiErrorException.isApiErrorCode(code)) throw new ApiErrorException();
            throw new IOException(String.valueOf(code));
        }
        JsonObject data = json.getAsJsonObject("data");
        if (data == null || !data.has("token") || data.get("token").isJsonNull()) {
            throw new IOException("get_payment_token: no token");
        }
        return data.get("token").getAsString();
    }
}
