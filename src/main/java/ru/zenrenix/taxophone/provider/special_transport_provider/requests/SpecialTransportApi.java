/*
 * Performs two backend calls through ZenreNixApi: fetchBundleTypes loads the available bundle
 * types, and createOrderBundle posts the body built by OrderBundleUtils.buildRequestBody and wraps
 * the reply in a CheckOrderResult. Both accept a reply only when HTTP succeeded and its "code"
 * field is 0, then parse its "data" object with Gson set to skip final, transient and static
 * fields. A failed HTTP reply, an empty body or a nonzero code ends in an IOException.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.requests;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleType;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CheckOrderResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CheckOrderResult;

/**
 * Provider that contains logic of the operations with the backend.
 */

public class SpecialTransportApi {

    public static List<BundleType> fetchBundleTypes(String sessionId, String lang) throws JsonParseException, IllegalStateException, IOException {
        Response<JsonObject> response = ZenreNixApi.getInstance().getOrderBundleTypes(sessionId, lang);

        if(response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();

            if(jsonObject == null)
                throw new IOException("response == null");

            int code = jsonObject.get("code").getAsInt();
            // A nonzero code skips the parsing and falls through to the IOException below, with
            // the same message as an unsuccessful HTTP reply.
            if(code == 0) {
                JsonObject data = jsonObject.get("data").getAsJsonObject();
                JsonArray jsonOptions = data.get("order_bundle_types").getAsJsonArray();

                Type optionsType = new TypeToken<ArrayList<BundleType>>(){}.getType();
                // Each array element goes through ServiceTypeDeserializer; listing the modifiers
                // replaces Gson's default exclusion, so final fields are skipped as well as
                // transient and static ones.
                Gson gson = new GsonBuilder().registerTypeAdapter(BundleType.class, new ServiceTypeDeserializer())
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create();
                List<BundleType> bundleTypes = gson.fromJson(jsonOptions, optionsType);

                return bundleTypes;
            }
        }

        throw new IOException("response == null or unsuccessful");
    }

    public static CheckOrderResult createOrderBundle(String sessionId, String lang) throws JsonParseException, IllegalStateException, IOException  {
        // Built before any network call, so a missing selected option, order, order date, address
        // list or time zone throws IllegalStateException without sending a request.
        JsonObject requestParams = OrderBundleUtils.buildRequestBody();

        Response<JsonObject> response = ZenreNixApi.getInstance().checkOrderBundle(sessionId, lang, requestParams);

        if(response != null && response.isSuccessful()) {
            JsonObject json = response.body();
            if(json == null)
                throw new IOException("response == null");

            int code = json.get("code").getAsInt();
            if(code == 0) {
                JsonObject data = json.get("data").getAsJsonObject();

                Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create();

                Type responseType = new TypeToken<CheckOrderResponse>(){}.getType();
                CheckOrderResponse checkOrderResponse = gson.fromJson(data, responseType);
                // The response is mapped by Gson's default reflection, with no custom adapter,
                // before being wrapped.
                CheckOrderResult checkOrderResult = new CheckOrderResult(checkOrderResponse);
                return checkOrderResult;
            }
        }

        throw new IOException("response == null or unsuccessful");
    }
}
