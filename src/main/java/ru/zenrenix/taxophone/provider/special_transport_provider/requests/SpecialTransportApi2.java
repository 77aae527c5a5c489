/*
 * Client-side wrapper over ZenreNixApi calls for bundled special-transport orders: listing bundles
 * and their orders, creating a bundle from an order draft, checking, cancelling, and requesting a
 * driver connection. Every call reads the "code" field of the response body, treats 0 as success
 * and signals other outcomes mostly with IOException. Gson instances are built per call, and most
 * of them skip final, transient and static fields. Two calls depend on state in
 * SpecialTransportRepository. createOrderBundle attaches the requirements of the currently
 * selected BundleType, and isAvailable uses the stored bundle id, so both must be set beforehand.
 * sendOrder takes its token from AuthProvider.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.requests;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.json.OrderApiClient;
import ru.zenrenix.taxophone.provider.order_provider.json.OrderStatusFetcher;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleType;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CheckOrderResult;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BaseResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundleDraft;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundleIdResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundleListResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderListResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.TransportOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundleData;
import ru.zenrenix.taxophone.util.NumberUtils;

/**
 * Holds no fields; each call builds its own Gson, so the methods share no state apart from the
 * singletons they query.
 */
public class SpecialTransportApi2 {
    /**
     * Load order bundles
     */
    public List<OrderBundleData> loadOrderBundles(int limit, String clid, String ssToken)
            throws JsonParseException, IOException {
        Response<JsonObject> response = ZenreNixApi.getInstance().getOrderBundles(limit, clid, ssToken);
        if (response != null && response.body() != null) {
            JsonObject jsonResponse = response.body();
            int code = jsonResponse.get("code").getAsInt();
            if (code == 0) {
                try {
                    // Only the data.order_bundles array is deserialized, and any other part of the
                    // response is ignored.
                    JsonArray jsonData = jsonResponse.get("data")
                            .getAsJsonObject()
                            .get("order_bundles")
                            .getAsJsonArray();
                    // OrderBundleData entries go through OrderBundleDetailsDeserializer instead of
                    // field-by-field reflection.
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(OrderBundleData.class, new OrderBundleDetailsDeserializer())
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create();
                    return gson.fromJson(jsonData, new TypeToken<ArrayList<OrderBundleData>>() {
                    }.getType());
                } catch (JsonSyntaxException e) {
                    // A syntax error is only logged here, after which control reaches the final
                    // throw, so it surfaces as the same IOException used for a missing body.
                    Logger.getInstance().logException(e);
                }
            } else {
                throw new IOException("unsuccessful request");
            }
        }
        // Reached both when there is no response body and after a logged parse failure.
        throw new IOException("request body = null");
    }

    /**
     * Load bundled orders
     */
    public List<TransportOrder> loadOrders(long bundleId, String clid, String ssToken)
            throws JsonParseException, IOException {
        Response<JsonObject> response = ZenreNixApi.getInstance().getOrders(bundleId, clid, ssToken);
        if (response != null && response.body() != null) {
            JsonObject jsonResponse = response.body();
            int code = jsonResponse.get("code").getAsInt();
            if (code == 0) {
                try {
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create();
                    // The whole response object is mapped onto OrderListResponse, which exposes
                    // the orders list.
                    OrderListResponse orderListResponse = gson.fromJson(jsonResponse, OrderListResponse.class);
                    if (orderListResponse != null) {
                        // A null mapping result falls through to the final IOException.
                        return orderListResponse.getOrders();
                    }
                } catch (JsonSyntaxException e) {
                    Logger.getInstance().logException(e);
                }
            } else {
                throw new IOException("unsuccessful request");
            }
        }
        throw new IOException("request body = null");
    }

    /**
     * Create order bundle
     */
    public OrderBundleIdResponse createOrderBundle(String clid, Order2 newOrder, CheckOrderResult data)
            throws JsonParseException, IllegalStateException, IOException {
        // Both checks run before any JSON is built, because the order guid is sent alongside the
        // params in the create request.
        if (newOrder == null) {
            throw new IllegalStateException("uncreated order cannot be null");
        }
        if (newOrder.getGuid() == null) {
            throw new IllegalStateException("order creation guid cannot be null");
        }

        // The draft JSON also carries the requirements of the option selected in
        // SpecialTransportRepository; null here means the draft could not be serialized or parsed
        // back.
        JsonObject params = buildDraftJson(newOrder, data);
        if (params != null) {
            Response<JsonObject> response = ZenreNixApi.getInstance().createOrder(clid, newOrder.getGuid().toString(), params);
            if (response != null && response.body() != null) {
                JsonObject jsonResponse = response.body();
                int code = jsonResponse.get("code").getAsInt();
                if (code == 0) {
                    try {
                        Gson gson = new GsonBuilder()
                                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                                .create();
                        // Unlike loadOrderBundles, a parse failure here is rethrown as its own
                        // IOException rather than falling through.
                        return gson.fromJson(jsonResponse, OrderBundleIdResponse.class);
                    } catch (JsonSyntaxException e) {
                        Logger.getInstance().logException(e);
                        throw new IOException("response parsing error");
                    }
                } else {
                    // Codes 123 and 124 get their own messages; every other non-zero code gives
                    // the generic one.
                    if (code == 123) {
                        throw new IOException("special transport restricted");
                    }
                    if (code == 124) {
                        throw new IOException("special transport unavailable");
                    }

                    throw new IOException("unsuccessful request");
                }
            } else {
                throw new IOException("request body = null");
            }
        } else {
            throw new IllegalStateException("Error creating request params");
        }
    }

    /**
     * Check order bundle
     */
    public boolean isAvailable(String clid, String ssToken)
            throws JsonParseException, IllegalStateException, IOException {
        // The bundle id comes from SpecialTransportRepository rather than a parameter, and a
        // non-positive stored id ends the call with IllegalStateException before any request.
        JsonObject bundleIdParams = buildBundleIdJson();
        if (bundleIdParams != null) {
            Response<JsonObject> response = ZenreNixApi.getInstance().checkBundle(clid, ssToken, bundleIdParams);
            if (response != null && response.body() != null) {
                JsonObject jsonResponse = response.body();
                int code = jsonResponse.get("code").getAsInt();
                // Returns true only when the code is 0 and BaseResponse reports success. A
                // non-zero code returns false instead of throwing, unlike the other calls in this
                // class.
                if (code == 0) {
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create();
                    BaseResponse response1 = gson.fromJson(jsonResponse, BaseResponse.class);
                    if (response1 != null && response1.isSuccess()) {
                        return true;
                    }
                }
            } else {
                throw new IOException("request body = null");
            }
        } else {
            throw new IllegalStateException("incorrect bundle id");
        }

        return false;
    }

    /**
     * Fetch bundle list
     */
    public List<OrderBundle> loadBundles(String ssToken, String clid)
            throws JsonParseException, IOException {
        // Parameters are passed to ZenreNixApi in the order ssToken, clid, the reverse of the
        // other loaders.
        Response<JsonObject> response = ZenreNixApi.getInstance().getOrderBundleList(ssToken, clid);
        if (response != null && response.body() != null) {
            JsonObject jsonResponse = response.body();
            int returnCode = jsonResponse.get("code").getAsInt();
            if (returnCode == 0) {
                try {
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(OrderBundle.class, new OrderBundleDeserializer())
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create();
                    OrderBundleListResponse resp = gson.fromJson(jsonResponse, OrderBundleListResponse.class);
                    if (resp != null) {
                        return resp.getOrderBundles();
                    }
                } catch (JsonSyntaxException e) {
                    Logger.getInstance().logException(e);
                    throw new IOException("incorrect response");
                }
            } else {
                throw new IOException("unsuccessful request");
            }
        } else {
            throw new IOException("request body = null");
        }

        // Only reachable when Gson maps the body to null.
        throw new IOException("request body = null");
    }

    /**
     * Cancel order bundle. Succeeds only on code 0; a non-positive id fails before any request.
     */
    public void cancelBundle(long bundleId, String sessionKey, String city)
            throws JsonParseException, IllegalStateException, IOException {
        if (bundleId <= 0) {
            throw new IllegalStateException("incorrect bundle id");
        }
        JsonObject params = new JsonObject();
        params.addProperty("order_bundle_id", bundleId);

        Response<JsonObject> response = ZenreNixApi.getInstance().cancelOrderBundle(sessionKey, city, params);
        if (response != null && response.body() != null) {
            // A missing code field is not caught here, so only an explicit non-zero code produces
            // the IOException.
            int code = response.body().get("code").getAsInt();
            if (code != 0) {
                throw new IOException("unsuccessful request");
            }
            return;
        }
        throw new IOException("request body = null");
    }

    /**
     * Request a connection with the driver
     */
    public void sendOrder(TransportOrder order) throws IOException, OrderApiClient.OrderConnectException {
        // The token is read from AuthProvider at call time; without it no request is sent.
        String ssToken = AuthProvider.getInstance().getAuthToken();
        if (ssToken == null || ssToken.isEmpty()) {
            Logger.getInstance().logDebug(OrderStatusFetcher.class, "Не удается выполнить запрос соеденения с водителем, отсутсвуют необходимые параметры");
            throw new IOException();
        }

        // Only the order id is sent; the rest of the TransportOrder is not used.
        JsonObject params = toOrderIdJson(order.getOrderId());
        Response<JsonObject> response = ZenreNixApi.getInstance().connectWithDriver(ssToken, params);
        if (response != null && response.body() != null) {
            JsonObject jsonResponse = response.body();
            try {
                int code = jsonResponse.get("code").getAsInt();
                if (code != 0) {
                    // OrderConnectException is not one of the caught types, so it reaches the
                    // caller directly. Only parse failures and a missing body end in the plain
                    // IOException below.
                    throw new OrderApiClient.OrderConnectException();
                }
                return;
            } catch (JsonParseException | IllegalStateException e) {
                Logger.getInstance().logException(e);
            }
        } else {
            Logger.getInstance().logDebug(OrderStatusFetcher.class, "Не удается выполнить запрос соеденения с водителем, response или response.body null");
        }
        throw new IOException();
    }

    /**
     * Returns null for a null or empty list, which makes addRequirements omit the key entirely.
     * Null entries are skipped, but one entry with a null value or value type discards the whole
     * array.
     */
    private JsonArray toRequirementsJson(List<Requirement> requirements) {
        if (requirements == null || requirements.isEmpty()) {
            return null;
        }

        JsonArray result = new JsonArray();
        for (Requirement requirement : requirements) {
            if (requirement == null) {
                continue;
            }
            JsonObject object = new JsonObject();
            object.addProperty("id", requirement.getId());
            Requirement.Value value = requirement.getValue();
            if (value == null || value.getValueType() == null) {
                return null;
            }
            switch (value.getValueType()) {
                case STR:
                    object.addProperty("str_value", value.getStringValue());
                    break;
                case BOOL:
                    object.addProperty("bool_value", value.getBooleanValue());
                    break;
                case NUM:
                    // Decimal values are sent as doubles and the others as longs, mirroring how
                    // ServiceTypeDeserializer reads num_value back.
                    object.addProperty("num_value", value.isDecimalValue() ? (Number) value.getDecimalValue() : Long.valueOf(value.getNumberValue()));
                    break;
                case ENUM:
                    object.addProperty("num_value", value.getValueByName());
                    break;
                case NUM_LIST:
                    // The first write uses the decimal value, as a truncated int when
                    // countDecimalPlaces reports zero places. For example, 2.0 is sent as 2, while
                    // a value with places is kept as a double.
                    int steps = NumberUtils.countDecimalPlaces((float) value.getDecimalValue());
                    object.addProperty("num_value", steps != 0 ? (Number) value.getDecimalValue() : (int) value.getDecimalValue());

                    // The code below overwrites num_value, because addProperty replaces an
                    // existing key. A Number current value wins, and a non-Number current value
                    // sends 0. With no current value, the first list entry is sent, so with [1.0,
                    // 2.0] the result is 1.0. Only with no current value and no list does the
                    // first write survive.
                    Number value1 = 0;
                    if (value.getCurrentValue() != null) {
                        if (value.getCurrentValue() instanceof Number) {
                            value1 = (Number) value.getCurrentValue();
                        }
                    } else {
                        List<Double> values = value.getTypeNumListValues();
                        if (values != null && !values.isEmpty()) {
                            value1 = values.get(0);
                        } else {
                            // no list values: keep the value written above
                            break;
                        }
                    }

                    object.addProperty("num_value", value1);
                    break;
            }
            result.add(object);
        }
        return result;
    }

    /**
     * Builds the {"order_id": id} body for sendOrder.
     */
    private JsonObject toOrderIdJson(long orderId) {
        try {
            JsonObject ret = new JsonObject();
            ret.addProperty("order_id", orderId);
            return ret;
        } catch (JsonSyntaxException e) {
            Logger.getInstance().logException(e);
        }
        return null;
    }

    private JsonObject buildBundleIdJson() {
        // The stored id must be positive; otherwise null tells isAvailable to fail with
        // IllegalStateException.
        long bundleId = SpecialTransportRepository.getInstance().getBundleId();
        if (bundleId <= 0) {
            return null;
        }
        JsonObject result = new JsonObject();
        result.addProperty("order_bundle_id", bundleId);
        return result;
    }

    /**
     * Mutates and returns the same object it receives, casting it to JsonObject. When there are no
     * requirements to send, the draft goes out without a requirements key.
     */
    private JsonObject addRequirements(JsonElement check) {
        if (check != null) {
            JsonObject object = (JsonObject) check;

            JsonArray requirements = toRequirementsJson(getRequirements());
            if (requirements != null) {
                object.add("requirements", requirements);
            }

            return object;
        }

        return null;
    }

    /**
     * Null when no option is selected, which leaves the draft without requirements.
     */
    private List<Requirement> getRequirements() {
        BundleType bundleType = SpecialTransportRepository.getInstance().getSelectedOption();
        if (bundleType == null) {
            return null;
        }
        return bundleType.getRequirements();
    }

    /**
     * The draft is serialized to a string and parsed back into a tree so that the requirements
     * array can be added to it before sending. Parse failures are logged and give null.
     */
    private JsonObject buildDraftJson(Order2 order, CheckOrderResult data) {
        final OrderBundleDraft draft = new OrderBundleDraft(order, data);
        // A default Gson is used here, without the modifier exclusions configured elsewhere in
        // this class.
        String cache = new Gson().toJson(draft);
        try {
            JsonElement check = new JsonParser().parse(cache);
            if (check != null) {
                return addRequirements(check);
            }
        } catch (JsonParseException e) {
            Logger.getInstance().logException(e);
        }

        return null;
    }
}
