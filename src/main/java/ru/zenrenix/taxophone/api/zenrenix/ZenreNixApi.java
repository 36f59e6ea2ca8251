package ru.zenrenix.taxophone.api.zenrenix;

import android.content.Context;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.errors.ApiErrorException;
import ru.zenrenix.taxophone.api.zenrenix.interceptor.LoggingInterceptor;
import ru.zenrenix.taxophone.logging.AppLogger;

/**
 * The client of the taxi service's API. Every method is one form POST to {base url}/{method} and blocks until the
 * answer: an envelope {"code": int, "descr": text, "data": {...}} with code 0 for success. A failure to connect
 * gives null; non-2xx answers are returned as they are.
 * The base url is the setting "base_url" of the preferences "api", by default R.string.api_base_url.
 */
public class ZenreNixApi {
    public static final String PREFERENCES = "api";
    public static final String BASE_URL = "base_url";

    private interface Service {
        @FormUrlEncoded
        @POST("{method}")
        Call<JsonObject> call(@Path("method") String method, @FieldMap Map<String, String> fields);
    }

    /** The server refused the request: the code is the message, the answer's "descr" is the reason to show. */
    public static class RefusedException extends IOException {
        public final String reason;

        public RefusedException(int code, String reason) {
            super(String.valueOf(code));
            this.reason = reason;
        }
    }

    private static ZenreNixApi instance = null;
    private Service service;
    private String serviceUrl;

    public static synchronized ZenreNixApi getInstance() {
        if (instance == null) {
            instance = new ZenreNixApi();
        }
        return instance;
    }

    private synchronized Service service() {
        Context context = TaxophoneApplication.instance();
        String url = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(BASE_URL, context.getString(R.string.api_base_url));
        if (service == null || !url.equals(serviceUrl)) {
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(5000, TimeUnit.MILLISECONDS)
                    .retryOnConnectionFailure(true)
                    .addInterceptor(new LoggingInterceptor())
                    .build();
            service = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient)
                    .build()
                    .create(Service.class);
            serviceUrl = url;
        }
        return service;
    }

    /** One call of the API; fields are name, value pairs, and a null value is left out. */
    public Response<JsonObject> request(String method, Object... fields) {
        Map<String, String> form = new LinkedHashMap<>();
        for (int i = 0; i + 1 < fields.length; i += 2) {
            if (fields[i + 1] != null) {
                form.put(String.valueOf(fields[i]), String.valueOf(fields[i + 1]));
            }
        }
        Call<JsonObject> call = service().call(method, form);
        AppLogger.getInstance().logRequest(call.request(), "zenrenix api");
        try {
            Response<JsonObject> response = call.execute();
            AppLogger.getInstance().logResponse(response, "zenrenix api");
            return response;
        } catch (Exception e) {
            AppLogger.getInstance().logCaughtError(e);
            return null;
        }
    }

    /**
     * One call of the API for its data: throws when there is no answer (IOException), or when the code is not 0
     * (ApiErrorException for the codes that refuse the request itself, else RefusedException with the code as message).
     */
    public JsonObject requestData(String method, Object... fields) throws IOException {
        Response<JsonObject> response = request(method, fields);
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException(method + ": no answer");
        }
        JsonObject json = response.body();
        int code = json.get("code").getAsInt();
        if (code != 0) {
            if (ApiErrorException.isApiErrorCode(code)) throw new ApiErrorException();
            throw new RefusedException(code, json.has("descr") ? json.get("descr").getAsString() : null);
        }
        return json.has("data") && json.get("data").isJsonObject() ? json.getAsJsonObject("data") : new JsonObject();
    }

    /** Checks the SMS code sent to the phone. */
    public Response<JsonObject> verifyCode(String code, String phone) {
        return request("verify_code", "code", code, "phone", phone);
    }

    /** Signs in a known phone; data.auth_token on success. */
    public Response<JsonObject> login(String apiKey, String phone, String name, String surname, boolean hasSurname) {
        return request("login", "api_key", apiKey, "phone", phone, "name", name, "surname", surname,
                "has_surname", hasSurname);
    }

    /** Registers the phone with its SMS code; data.auth_token on success. */
    public Response<JsonObject> register(String apiKey, String phone, String code, String isFirstLaunch,
                                         String name, String surname, boolean hasSurname) {
        return request("register", "api_key", apiKey, "phone", phone, "code", code, "is_first_launch", isFirstLaunch,
                "name", name, "surname", surname, "has_surname", hasSurname);
    }

    /** Code 0 while the session of this token is valid. */
    public Response<JsonObject> checkSession(String authToken, String apiKey, String sessionId) {
        return request("check_session", "auth_token", authToken, "api_key", apiKey, "session_id", sessionId);
    }

    /** The state of an order; data is an OrderStateData. */
    public Response<JsonObject> GET_ORDER_STATE(String authToken, String orderId, boolean includeRouteData,
                                                String orderDate, boolean stops, boolean isQueue) {
        return request("get_order_state", "auth_token", authToken, "order_id", orderId,
                "include_route_data", includeRouteData, "order_date", orderDate, "stops", stops, "is_queue", isQueue);
    }
}
