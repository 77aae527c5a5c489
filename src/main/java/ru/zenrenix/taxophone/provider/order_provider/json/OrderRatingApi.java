/*
 * Sends the user's rating of the current order to the server. It succeeds only when the response
 * is successful and has a body whose "code" is 0. The request carries the score, the text, the
 * current order's id and the driver's favourite kind, all read from OrderProvider when the call is
 * made.
 */
package ru.zenrenix.taxophone.provider.order_provider.json;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;

public class OrderRatingApi {
    public static void sendRating(int ratingScore, String ratingText) throws IOException {
        String userKey = AuthProvider.getInstance().getAuthToken();
        JsonObject requestJson = buildRatingRequest(ratingScore, ratingText);
        Response<JsonObject> response = ZenreNixApi.getInstance().postRating(userKey, requestJson);

        // The two IOExceptions thrown inside the try escape it, because the catch only handles
        // parse and state errors. A caught error is logged and then reaches the final IOException,
        // so callers see every failure the same way.
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject body = response.body();
                if (body == null)
                    throw new IOException();

                if (body.get("code").getAsInt() != 0)
                    throw new IOException();

                return;
            } catch (JsonParseException | IllegalStateException e) {
                Logger.getInstance().logException(e);
            }
        }

        throw new IOException();
    }

    private static JsonObject buildRatingRequest(int score, String ratingText) {
        JsonObject requestJson = new JsonObject();

        requestJson.addProperty("rating", score);

        Order order = OrderProvider.getInstance().getCurrentOrder();

        // With no current order, order_id is 0 and the kind is read from a new Crew. The value
        // "usual" is sent only when an order exists but has no driver.
        requestJson.addProperty("order_id", order != null ? order.getId() : 0L);
        requestJson.addProperty("text", ratingText);

        Crew driver = order != null ? order.getDriver() : new Crew();
        requestJson.addProperty("favourite_kind", driver != null ? driver.getFavouriteKind() : "usual");

        return requestJson;
    }
}
