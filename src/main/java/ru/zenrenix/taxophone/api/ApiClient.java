/*
 * Builds each API's base URL from one system property, and supplies the shared OkHttp timeouts, a
 * Retrofit builder with the Gson converter, and a blocking execute that turns failures into null.
 * The API singletons call baseUrl on every getInstance and build a new client when the URL has
 * changed.
 */
package ru.zenrenix.taxophone.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Shared plumbing of the API classes: the one server address setting, the Retrofit builder and
 * the synchronous call.
 */
public final class ApiClient {

    /** System property holding the servers' address; every API class appends its own path. */
    public static final String URL_PROPERTY = "taxophone.api.url";
    /**
     * Used only when the system property is not set.
     */
    public static final String DEFAULT_URL = "http://127.0.0.1:8385/";

    private ApiClient() {
    }

    /**
     * Base URL for one API: the configured address plus its path prefix (e.g. "zenrenix/").
     */
    public static String baseUrl(String prefix) {
        String url = System.getProperty(URL_PROPERTY, DEFAULT_URL);
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        return url + prefix;
    }

    public static Retrofit.Builder retrofit(String baseUrl, OkHttpClient client) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create());
    }

    public static OkHttpClient.Builder httpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS);
    }

    /**
     * Runs the call on the current thread. An I/O failure or a body that is not JSON gives null.
     */
    public static Response<JsonObject> execute(Call<JsonObject> call) {
        try {
            // An HTTP error status still returns a Response, with isSuccessful false; only a
            // transport failure or a body that fails to parse gives null.
            return call.execute();
        } catch (IOException | JsonParseException e) {
            return null;
        }
    }
}
