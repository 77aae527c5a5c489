package ru.zenrenix.taxophone.provider.orderhistory;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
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
import ru.zenrenix.taxophone.provider.order_provider.json.OrderStatusFetcher;
import ru.zenrenix.taxophone.provider.order.data.Order;

/**
 * Вызовы API, необходимые для получания списка заказов из истории, а также
 * удаления выбранного заказа.
 */
public class OrderHistoryApi {
    /**
     * Создает данные, необходимые серверу для удаления заказа из истории.
     */
    private static JsonObject buildOrderIdJson(Order pOrder) {
        try {
            JsonObject json = new JsonObject();
            // A null order gives an empty object, and an id of 0 or less is left out. Either way
            // the request carries no order_id.
            if (pOrder == null) {
                return json;
            }
            if (pOrder.getOrderId() > 0) {
                json.addProperty("order_id", pOrder.getOrderId());
            }
            return json;
        } catch (JsonSyntaxException pException) {
            Logger.getInstance().logException(pException);
            return null;
        }
    }

    /**
     * Запрашивает с сервера список заказов данного клиента.
     *
     * @param pSecurityKey - ключ сессии, который необходимо передать на сервер.
     * @param pHidden - флаг, передаваемый серверу в запросе.
     * @param pLastModified - дата, передаваемая серверу в запросе.
     * @param pCompleteState - состояние заказа.
     * @return список заказов.
     * @throws JsonParseException - исключение, которое будет кинуто в случае ошибки парсинга
     *                            json-объекта с данными принятыми с сервера.
     * @throws IllegalStateException - исключение, которое будет кинуто при неожиданной
     *                               структуре ответа сервера.
     * @throws IOException - исключение, которое будет кинуто в случае невозможности получить список.
     */
    public static List<Order> fetchOrderHistory(
            String pSecurityKey,
            boolean pHidden,
            String pLastModified,
            int pCompleteState)
            throws JsonParseException, IllegalStateException, IOException{
        // Checked before any network call. When not authorized, an IOException is thrown and no
        // request is sent.
        if (!AuthProvider.getInstance().isAuthorized()) {
            throw new IOException(
                    "Для выполнения запроса необходима авторизация");
        }
        Response<JsonObject> response =
                ZenreNixApi.getInstance().getOrdersHistory(
                        pSecurityKey, pHidden, pLastModified, pCompleteState);
        // A null or unsuccessful response, or a code other than 0, ends in the IOException at the
        // bottom.
        if (response != null && response.isSuccessful()) {
            JsonObject jsonResponse = response.body();
            if (jsonResponse == null) {
                throw new IOException();
            }
            // Expected shape: {"code": 0, "data": {"orders": [...]}}. An element of the wrong type
            // makes Gson's getAs* calls throw IllegalStateException.
            int resultCode = jsonResponse.get("code").getAsInt();
            if (resultCode == 0) {
                JsonArray ordersArray =
                        jsonResponse.get("data").getAsJsonObject().get("orders").getAsJsonArray();
                // Final, transient and static fields of Order are not filled from the JSON.
                return new GsonBuilder()
                        .excludeFieldsWithModifiers(
                                Modifier.FINAL,
                                Modifier.TRANSIENT,
                                Modifier.STATIC)
                        .create()
                        .fromJson(
                                ordersArray,
                                new TypeToken<ArrayList<Order>>() {
                                }.getType());
            }
        }
        throw new IOException();
    }

    /**
     * Запрашивает с сервера удаление заказа из истории данного клиента.
     *
     * @param pSecurityKey - ключ сессии, который необходимо передать на сервер.
     * @param pOrder - объект заказа.
     * @throws IOException - исключение, которое будет кинуто, в случае невыполнения запроса.
     */
    public static void deleteOrderFromHistory(String pSecurityKey, Order pOrder)
            throws IOException {
        JsonObject jsonQuery = buildOrderIdJson(pOrder);
        // With an empty session key the failure is logged, no request is sent and IOException is
        // thrown. The JSON above is built either way.
        if (TextUtils.isEmpty(pSecurityKey)) {
            Logger.getInstance().logDebug(
                    OrderStatusFetcher.class,
                    "Не удается выполнить удаление заказа из истории, " +
                            "отсутсвуют необходимые параметры");
        } else {
            Response<JsonObject> response =
                    ZenreNixApi.getInstance().deleteOrderFromHistory(
                            pSecurityKey, jsonQuery);
            // A missing response or body is logged and ends in IOException.
            if (response == null || response.body() == null) {
                Logger.getInstance().logDebug(
                        OrderStatusFetcher.class,
                        "Не удается выполнить удаление заказа из истории, " +
                                "response или response.body = null");
            } else {
                JsonObject jsonResponse = response.body();
                int resultCode;
                try {
                    resultCode =
                            jsonResponse.get("code").getAsInt();
                    // Only code 0 counts as success. A malformed code is logged and also ends in
                    // IOException.
                    if (resultCode == 0) {
                        return;
                    }
                } catch (JsonParseException | IllegalStateException ex) {
                    Logger.getInstance().logException(ex);
                }
            }
        }
        throw new IOException("Ошибка удаления заказа из истории. " +
                "Проверьте параметры запроса");
    }
}
