/*
 * Wraps a Retrofit service for the geo-search catalog, whose base address comes from an override
 * in the ZenreNixApi preferences or, failing that, a string resource. getInstance rebuilds the
 * client whenever that address differs from the one used for the last build, and initService
 * records the address it used for that check. geocode and reverseGeocode run their calls
 * synchronously on the caller's thread, log the request and the response, and return null if
 * execution throws.
 */
package ru.zenrenix.taxophone.api.double_gis;

import android.content.Context;

import com.google.gson.JsonObject;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.api.zenrenix.interceptor.LoggingInterceptor;
import ru.zenrenix.taxophone.domain.address.AddressSearch;
import ru.zenrenix.taxophone.logging.AppLogger;

public class DoubleGisClient {
    /** The setting of the preferences "api" that overrides the catalog's address R.string.double_gis_base_url. */
    public static final String BASE_URL = "double_gis_url";

    private static DoubleGisClient instance = null;
    private DoubleGisApiService apiService;
    private String serviceUrl;

    /**
     * Created on first use, and again when the catalog's address changes; the service is built
     * before the instance is returned.
     */
    public static DoubleGisClient getInstance() {
        // The address is re-read on each call, so a changed preference yields a fresh client on
        // the next call, while callers still holding the old instance keep the old address.
        if (instance == null || !baseUrl().equals(instance.serviceUrl)) {
            instance = new DoubleGisClient();
            instance.initService();
        }
        return instance;
    }

    /** The catalog's address, read as ZenreNixApi reads the service's. */
    private static String baseUrl() {
        Context context = TaxophoneApplication.instance();
        return context.getSharedPreferences(ZenreNixApi.PREFERENCES, Context.MODE_PRIVATE)
                .getString(BASE_URL, context.getString(R.string.double_gis_base_url));
    }

    private void initService() {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        // Only the connect timeout is set, at 5 s; read and write timeouts keep OkHttp's defaults,
        // and failed connections are retried.
        httpClientBuilder.connectTimeout(5000, TimeUnit.MILLISECONDS);
        httpClientBuilder.retryOnConnectionFailure(true);
        httpClientBuilder.addInterceptor(new LoggingInterceptor());

        OkHttpClient httpClient = httpClientBuilder.build();

        Retrofit retrofitBuilder = new Retrofit.Builder()
                // добавляем путь
                .baseUrl(serviceUrl = baseUrl())
                // устанавливаем gson-конвертер
                .addConverterFactory(GsonConverterFactory.create())
                // устанавливаем настроенный ранее httpClient
                .client(httpClient)
                // собираем Retrofit
                .build();

        apiService = retrofitBuilder.create(DoubleGisApiService.class);
    }

    /**
     * Returns null only when execute throws; an HTTP error status still comes back as a Response
     * for the caller to check.
     */
    public Response<JsonObject> geocode(String query, double radius, String lat, String lon, String key, String duration) {
        Call<JsonObject> request = apiService.forwardGeocodeWithDoubleGisGeoSearch(query, radius, lat, lon, "1", key, "json", duration);

        Response<JsonObject> response = null;
        AppLogger.getInstance().logRequest(request.request(), "double gis api");
        try {
            response = request.execute();
            AppLogger.getInstance().logResponse(response, "double gis api");
        } catch (Exception e) {
            AppLogger.getInstance().logCaughtError(e);
            return null;
        }
        return response;
    }

    public Response<JsonObject> reverseGeocode(String lat, String lon, String key, String duration) {
        Call<JsonObject> request = apiService.reverseGeocodeWithDoubleGisGeoSearch(lat, lon, "1", key, "items.address,items.adm_div,items.geometry.selection,items.point", duration);

        Response<JsonObject> response = null;
        // Unlike geocode, this registers the call with AddressSearch before executing it.
        AddressSearch.getInstance().registerCall(request);
        AppLogger.getInstance().logRequest(request.request(), "double gis api");
        try {
            response = request.execute();
            AppLogger.getInstance().logResponse(response, "double gis api");
        } catch (Exception e) {
            AppLogger.getInstance().logCaughtError(e);
            return null;
        }
        return response;
    }
}
