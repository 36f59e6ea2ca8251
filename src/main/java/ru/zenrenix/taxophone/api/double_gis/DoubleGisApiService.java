/*
 * Declares the two Retrofit calls to the 2GIS geocode endpoint. Retrofit builds their
 * implementation, and each call hands back the whole JSON answer as a JsonObject for the caller to
 * read.
 */
package ru.zenrenix.taxophone.api.double_gis;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/** The 2GIS catalog's geocoder, as DoubleGisClient calls it. */
public interface DoubleGisApiService {
    /**
     * Forward geocoding searches the text query within radius of the point lat, lon. Each argument
     * becomes a query parameter of the given name, and Retrofit leaves a null one out of the URL.
     */
    @GET("3.0/items/geocode")
    Call<JsonObject> forwardGeocodeWithDoubleGisGeoSearch(@Query("q") String query, @Query("radius") double radius,
                                                         @Query("lat") String lat, @Query("lon") String lon,
                                                         @Query("page") String page, @Query("key") String key,
                                                         @Query("format") String format,
                                                         @Query("duration") String duration);

    /**
     * Reverse geocoding finds what lies at the point lat, lon; fields asks for extra fields in
     * each item of the answer.
     */
    @GET("3.0/items/geocode")
    Call<JsonObject> reverseGeocodeWithDoubleGisGeoSearch(@Query("lat") String lat, @Query("lon") String lon,
                                                         @Query("page") String page, @Query("key") String key,
                                                         @Query("fields") String fields,
                                                         @Query("duration") String duration);
}
