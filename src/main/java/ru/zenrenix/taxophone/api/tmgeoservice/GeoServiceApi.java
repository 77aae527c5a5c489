/*
 * Keeps one Retrofit client for the geo service, tied to its base URL. getInstance rebuilds the
 * client whenever the configured URL has changed. Reverse geocoding, free-text search and
 * structured lookup each map to one GET endpoint. The short search overload fills in fixed
 * defaults and forwards to the same Retrofit call as the full one. Every call runs on the caller's
 * thread through ApiClient.execute, and a failure to reach the server gives null.
 */
package ru.zenrenix.taxophone.api.tmgeoservice;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;
import ru.zenrenix.taxophone.api.ApiClient;

/**
 * TM geo service. Its answers have no envelope. Each method is synchronous and returns null when
 * the server cannot be reached.
 */
public class GeoServiceApi {

    private static final String PATH = "geo/";

    private static GeoServiceApi instance;

    private final String baseUrl;
    private final Service service;

    public static synchronized GeoServiceApi getInstance() {
        String url = ApiClient.baseUrl(PATH);
        // Comparing the URL on every call means a change to the system property switches servers
        // at the next getInstance; synchronized keeps two threads from building two clients at
        // once.
        if (instance == null || !instance.baseUrl.equals(url)) {
            instance = new GeoServiceApi(url);
        }
        return instance;
    }

    private GeoServiceApi(String baseUrl) {
        this.baseUrl = baseUrl;
        service = ApiClient.retrofit(baseUrl, ApiClient.httpClient().build()).build().create(Service.class);
    }

    /**
     * Time zone of a point, with the nearest known addresses:
     * {"timezone": "Europe/Moscow", "utc_offset": minutes, "addresses": [address...]}.
     */
    public Response<JsonObject> reverseGeocode(double lat, double lon) {
        return ApiClient.execute(service.reverseGeocode(lat, lon));
    }

    /**
     * Free-text address search ("street, house" or a place name), nearest to lat/lon first,
     * within radius metres (0 = anywhere), optionally in one city (null = any):
     * {"addresses": [{kind (house|street|point), name, city, district, street, house, lat, lon,
     * distance}]}.
     */
    public Response<JsonObject> search(String query, String city, int limit, double lat, double lon, double radius) {
        // No categories are sent and the mode is "wild", so points of any category are kept and
        // partial words match.
        return ApiClient.execute(service.search(query, city, null, "wild", limit, lat, lon, radius));
    }

    /**
     * As search, and: categories is a comma list of place categories to keep points of (e.g.
     * "airport,railway,metro"; null = any; houses and streets are always kept), mode "wild"
     * lets typed words match the start of a word, null needs whole words.
     */
    public Response<JsonObject> search(String query, String city, String categories, String mode, int limit,
                                       double lat, double lon, double radius) {
        // A null city, categories or mode is left out of the query; limit, lat, lon and radius are
        // primitives and always sent, so a radius of 0 goes out as 0.
        return ApiClient.execute(service.search(query, city, categories, mode, limit, lat, lon, radius));
    }

    /**
     * Structured lookup by city, street and house (each may be null): same answer as search.
     */
    public Response<JsonObject> lookup(String city, String street, String house, int limit) {
        return ApiClient.execute(service.lookup(city, street, house, limit));
    }

    /** Retrofit interface of the geo service. */
    interface Service {

        /**
         * Both coordinates are primitives, so they always appear in the query.
         */
        @GET("reverse")
        Call<JsonObject> reverseGeocode(@Query("lat") double lat, @Query("lon") double lon);

        /**
         * Only the String parameters can be omitted, and only when they are null; the numeric ones
         * always appear in the URL.
         */
        @GET("search")
        Call<JsonObject> search(@Query("q") String query, @Query("city") String city,
                                @Query("categories") String categories, @Query("mode") String mode,
                                @Query("limit") int limit, @Query("lat") double lat, @Query("lon") double lon,
                                @Query("radius") double radius);

        /**
         * A null city, street or house is dropped from the query, while limit is always sent.
         */
        @GET("lookup")
        Call<JsonObject> lookup(@Query("city") String city, @Query("street") String street,
                                @Query("house") String house, @Query("limit") int limit);
    }
}
