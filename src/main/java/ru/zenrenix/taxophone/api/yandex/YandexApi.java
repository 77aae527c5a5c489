/*
 * Wraps a Retrofit service for two Yandex endpoints under ApiClient's base URL plus "yandex/": a
 * GET geocoder used for both text search and reverse lookup, and a form-encoded POST locator.
 * getInstance caches one instance and replaces it whenever ApiClient reports a different base URL,
 * so callers should fetch it through getInstance each time rather than keep it. Every public
 * method builds a Call and hands it straight to ApiClient.execute.
 */
package ru.zenrenix.taxophone.api.yandex;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import ru.zenrenix.taxophone.api.ApiClient;

/**
 * Yandex geocoder (JSON answers read by YandexResponseParser) and the Yandex locator.
 * Each method is synchronous and returns null when the server cannot be reached.
 */
public class YandexApi {

    private static final String PATH = "yandex/";
    private static final String FORMAT = "json";

    private static YandexApi instance;

    private final String baseUrl;
    private final Service service;

    public static synchronized YandexApi getInstance() {
        String url = ApiClient.baseUrl(PATH);
        // Comparing URLs, not only checking for null, means a changed base URL replaces the cached
        // service; the old instance is simply dropped.
        if (instance == null || !instance.baseUrl.equals(url)) {
            instance = new YandexApi(url);
        }
        return instance;
    }

    private YandexApi(String baseUrl) {
        this.baseUrl = baseUrl;
        service = ApiClient.retrofit(baseUrl, ApiClient.httpClient().build()).build().create(Service.class);
    }

    /**
     * Text search. sw and locale are the geocode options the caller passes: the search area
     * ("lon,lat" of its south-west corner or centre) and the answer language (e.g. ru_RU).
     */
    public Response<JsonObject> geocode(String query, String sw, String locale) {
        // Passing null for results leaves that parameter out of the URL, because Retrofit skips
        // null query values, so a text search sends no result limit.
        return ApiClient.execute(service.geocode(query, sw, locale, FORMAT, null));
    }

    /** Reverse geocoding of a point given as "lon,lat"; only the first result is used. */
    public Response<JsonObject> reverseGeocode(String lonLat) {
        // The point goes in the same geocode parameter that text search uses; sw and lang are null
        // and so left out, and results=1 is sent.
        return ApiClient.execute(service.geocode(lonLat, null, null, FORMAT, 1));
    }

    /** Locator: the body (cells, wifi networks, ip) is sent as the form field json. */
    public Response<JsonObject> locate(JsonObject body) {
        // String.valueOf turns the object into its JSON text; a null body becomes the text null
        // instead of throwing.
        return ApiClient.execute(service.locate(String.valueOf(body)));
    }

    /** Retrofit interface of the geocoder and the locator. */
    interface Service {

        @GET("geocode")
        Call<JsonObject> geocode(@Query("geocode") String geocode, @Query("sw") String sw,
                                 @Query("lang") String lang, @Query("format") String format,
                                 @Query("results") Integer results);

        @FormUrlEncoded
        @POST("geolocation")
        Call<JsonObject> locate(@Field("json") String json);
    }
}
