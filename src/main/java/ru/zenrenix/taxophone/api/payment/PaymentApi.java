/*
 * Keeps one Retrofit client for the payment aggregator, tied to its base URL. getInstance rebuilds
 * the client whenever the configured URL has changed. Each method fills the client and payment ids
 * into the path and runs the call on the caller's thread through ApiClient.execute. A 204 answer
 * has no body, so callers go by the status code for cancel and reject.
 */
package ru.zenrenix.taxophone.api.payment;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;
import ru.zenrenix.taxophone.api.ApiClient;

/**
 * Payment aggregator (JSON:API style bodies {"data":{"type","id","attributes"}}). Each method is
 * synchronous and returns null when the server cannot be reached; cancel and reject answer 204.
 */
public class PaymentApi {

    private static final String PATH = "payment/";

    private static PaymentApi instance;

    private final String baseUrl;
    private final Service service;

    public static synchronized PaymentApi getInstance() {
        String url = ApiClient.baseUrl(PATH);
        // synchronized keeps concurrent callers from building two clients; the URL check means a
        // change to the system property takes effect on the next call.
        if (instance == null || !instance.baseUrl.equals(url)) {
            instance = new PaymentApi(url);
        }
        return instance;
    }

    private PaymentApi(String baseUrl) {
        this.baseUrl = baseUrl;
        service = ApiClient.retrofit(baseUrl, ApiClient.httpClient().build()).build().create(Service.class);
    }

    /** New payment of the client; data.id and data.attributes (status, amount...) come back. */
    public Response<JsonObject> createPayment(String clientId, JsonObject body) {
        // A non-2xx status still gives a Response, so callers check isSuccessful and read the
        // error body themselves.
        return ApiClient.execute(service.createPayment(clientId, body));
    }

    /** Cancels the payment; body names the order. 204 on success. */
    public Response<JsonObject> cancelPayment(String clientId, String paymentId, JsonObject body) {
        return ApiClient.execute(service.cancelPayment(clientId, paymentId, body));
    }

    /** Rejects the payment. 204 on success. */
    public Response<JsonObject> rejectPayment(String clientId, String paymentId) {
        // No request body is sent, unlike cancelPayment.
        return ApiClient.execute(service.rejectPayment(clientId, paymentId));
    }

    /** Retrofit interface of the aggregator. */
    interface Service {

        @POST("clients/{client_id}/payments")
        Call<JsonObject> createPayment(@Path("client_id") String clientId, @Body JsonObject body);

        @POST("clients/{client_id}/payments/{payment_id}/cancel")
        Call<JsonObject> cancelPayment(@Path("client_id") String clientId, @Path("payment_id") String paymentId,
                                       @Body JsonObject body);

        @POST("clients/{client_id}/payments/{payment_id}/reject")
        Call<JsonObject> rejectPayment(@Path("client_id") String clientId, @Path("payment_id") String paymentId);
    }
}
