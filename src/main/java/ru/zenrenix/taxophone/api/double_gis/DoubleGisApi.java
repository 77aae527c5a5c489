/*
 * Keeps one Retrofit client for the catalogue search, tied to its base URL. getInstance recomputes
 * the URL from the system property and replaces the instance when the URL differs. Both search
 * methods fill the same items query and leave their unused parameters null, so Retrofit drops
 * those parameters from the URL. Each call then runs on the caller's thread through
 * ApiClient.execute.
 */
package ru.zenrenix.taxophone.api.double_gis;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;
import ru.zenrenix.taxophone.api.ApiClient;

/**
 * 2GIS catalogue search (answers read by DoubleGisParser: meta.code and result.items).
 * Each method is synchronous and returns null when the server cannot be reached.
 */
public class DoubleGisApi {

    private static final String PATH = "2gis/";

    private static DoubleGisApi instance;

    private final String baseUrl;
    private final Service service;

    public static synchronized DoubleGisApi getInstance() {
        String url = ApiClient.baseUrl(PATH);
        // synchronized keeps two threads from building two instances at once. A changed URL
        // property gives a fresh client, while callers that still hold the old instance keep using
        // the old address.
        if (instance == null || !instance.baseUrl.equals(url)) {
            instance = new DoubleGisApi(url);
        }
        return instance;
    }

    private DoubleGisApi(String baseUrl) {
        this.baseUrl = baseUrl;
        service = ApiClient.retrofit(baseUrl, ApiClient.httpClient().build()).build().create(Service.class);
    }

    /**
     * Text search near location ("lon,lat"). The caller (SearchProvider) passes the result limit
     * as fields, so it is sent as page_size.
     */
    public Response<JsonObject> searchText(String query, String location, String fields, String key) {
        return ApiClient.execute(service.items(query, location, null, null, null, fields, key));
    }

    /** Search within radius metres of location ("lon,lat"), of the given type(s) and fields. */
    public Response<JsonObject> searchNearby(String query, double radius, String location, String fields,
                                             String type, String key) {
        // Here fields is sent as fields and page_size is left out, the opposite of searchText.
        return ApiClient.execute(service.items(query, location, radius, type, fields, null, key));
    }

    /** Retrofit interface of the catalogue. */
    interface Service {

        /**
         * A null query value is dropped from the request, which is why radius is a boxed Double
         * instead of a double.
         */
        @GET("3.0/items")
        Call<JsonObject> items(@Query("q") String query, @Query("location") String location,
                               @Query("radius") Double radius, @Query("type") String type,
                               @Query("fields") String fields, @Query("page_size") String pageSize,
                               @Query("key") String key);
    }
}
