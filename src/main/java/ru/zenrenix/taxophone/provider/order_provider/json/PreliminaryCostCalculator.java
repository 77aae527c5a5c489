/*
 * Asks the server for a preliminary cost of an order and stores the parsed result in OrderProvider
 * before returning it. The request object is serialized with Gson, parsed back as a JsonObject and
 * extended under "attribute_values" through OrderApiClient. The requirements come from the
 * editable order when one is given, and from the crew requirements otherwise. A request that
 * cannot be built, a missing body, a nonzero code or a caught parse error all end in an
 * IOException.
 */
package ru.zenrenix.taxophone.provider.order_provider.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.EditableOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderRequest;

import static java.lang.reflect.Modifier.FINAL;
import static java.lang.reflect.Modifier.STATIC;
import static java.lang.reflect.Modifier.TRANSIENT;

public class PreliminaryCostCalculator {
    public static OrderPreliminaryInfo calculate(OrderRequest orderRequest,
                                                 EditableOrder editableOrder) throws IOException {
        String auth = AuthProvider.getInstance().getAuthToken();

        JsonObject requestJson = null;
        try {
            // Converting to a string and back gives a JsonObject tree that requirements can be
            // added to. If addRequirements throws one of the caught exceptions, requestJson keeps
            // the parsed request without requirements, and the cost request is still sent.
            String orderRequestJson = new Gson().toJson(orderRequest);
            JsonParser parser = new JsonParser();
            requestJson = (JsonObject) parser.parse(orderRequestJson);

            if (requestJson != null) {
                requestJson = OrderApiClient.addRequirements(requestJson,
                        editableOrder != null
                                ? OrderApiClient.mergeOrderRequirements(editableOrder)
                                : OrderApiClient.getCrewRequirements(),
                        "attribute_values", null, false);
            }
        } catch (JsonParseException | IllegalStateException e) {
            Logger.getInstance().logException(e);
        }

        if (requestJson == null) {
            Logger.getInstance().logTagged(PreliminaryCostCalculator.class, "расчет предварительной стоимости",
                    "невозможно произвести расчет стоимости, нет необходимых параметров");
            throw new IOException();
        }

        Response<JsonObject> response = ZenreNixApi.getInstance().calculateCost(auth, requestJson);
        // isSuccessful is not checked here. Retrofit returns a null body for non-2xx responses, so
        // those end at the null check, whose IOException escapes the catch with the message
        // "response body == null".
        if (response != null) {
            try {
                JsonObject body = response.body();
                if (body == null) {
                    throw new IOException("response body == null");
                }

                // A nonzero code goes straight to the final IOException without logging. The
                // caught exceptions are logged first, including a NullPointerException from a
                // missing "code" or "data".
                if (body.get("code").getAsInt() == 0) {
                    JsonObject dataObject = body.get("data").getAsJsonObject();
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                            FINAL, TRANSIENT, STATIC
                    ).create();
                    OrderPreliminaryInfo orderPreliminaryInfo =
                            gson.fromJson(dataObject, OrderPreliminaryInfo.class);

                    // Every successful calculation is saved in OrderProvider before it is
                    // returned.
                    OrderProvider.getInstance().setPreliminaryInfo(orderPreliminaryInfo);
                    return orderPreliminaryInfo;
                }
            } catch (JsonParseException | IllegalStateException | NullPointerException | ClassCastException e) {
                Logger.getInstance().logException(e);
            }
        }

        throw new IOException();
    }
}
