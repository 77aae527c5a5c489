/*
 * Assigns a crew to the current order through the set_crew API call. setCrew builds the request
 * from OrderProvider and AuthProvider state, serializes it with Gson into a JsonObject, sends it
 * and parses the reply into SetCrewResponse. A missing selected crew, current order or auth token
 * stops it before any request. A missing response or body makes it return false.
 */
package ru.zenrenix.taxophone.provider.order_provider.json;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.set_crew.SetCrewRequest;
import ru.zenrenix.taxophone.provider.order_provider.models.set_crew.SetCrewResponse;

public class CrewRequest {
    /**
     * Установить исполнителя (водителя) заказа.
     *
     * @return true, если запрос set_crew выполнен успешно
     */
    public boolean setCrew() {
        SetCrewRequest requestModel = buildRequestModel();

        if (requestModel != null) {
            JsonObject object = sendSetCrewRequest(requestModel);
            SetCrewResponse response = parseSetCrewResponse(object);
            // Gson turns a null element into a null object, so a failed send arrives here as null
            // and the method returns false.
            return response != null && response.isSuccessful();
        } else {
            Logger.getInstance().logDebug(CrewRequest.class, "Не удается выполнить запрос set_crew, недостаточно параметров");
            return false;
        }
    }

    /**
     * Собирает модель запроса set_crew.
     */
    private SetCrewRequest buildRequestModel() {
        SetCrewRequest model = new SetCrewRequest();

        int crewId = 0;
        // When the order accepts any crew, id 0 is sent and no selected crew is needed; otherwise
        // a selected crew is required and its id is sent.
        if (OrderProvider.getInstance().getOrderDetails() != null && OrderProvider.getInstance().getOrderDetails().isAnyCrew())
            crewId = 0;
        else {
            Crew crew = OrderProvider.getInstance().getSelectedCrew();
            if (crew != null)
                crewId = crew.getId();
            else
                return null;
        }
        model.crewId = crewId;

        Order order = OrderProvider.getInstance().getCurrentOrder();
        // The any-crew flag comes from getOrderDetails, but the order id comes from the separate
        // getCurrentOrder, and it is cast from its long id to int.
        if (order != null)
            model.orderId = (int) order.getId();
        else
            return null;

        // The token is read twice from AuthProvider, once for the null check and once for the
        // assignment.
        if (AuthProvider.getInstance().getAuthToken() != null)
            model.authToken = AuthProvider.getInstance().getAuthToken();
        else
            return null;

        return model;
    }

    /**
     * Парсит ответ после запроса set_crew.
     */
    private SetCrewResponse parseSetCrewResponse(JsonObject response) {
        return new Gson().fromJson(response, SetCrewResponse.class);
    }

    /**
     * Выполняет запрос set_crew.
     */
    private JsonObject sendSetCrewRequest(SetCrewRequest requestModel) {
        // Сериализуем данные запроса в JSON
        String jsonStr = new Gson().toJson(requestModel);
        // The round-trip through a string turns the model's fields, under their Gson names, into
        // the JsonObject the API call takes as parameters.
        JsonObject params = (JsonObject) new JsonParser().parse(jsonStr);

        // Выполняем запрос на сервер
        Response<JsonObject> objectResponse = ZenreNixApi.getInstance().setCrew(
                requestModel.authToken, params);
        // Returning null here leads setCrew to report failure instead of throwing.
        if (objectResponse == null || objectResponse.body() == null) {
            Logger.getInstance().logDebug(CrewRequest.class, "Не удается выполнить запрос set_crew, " +
                    "response или response.body null");
            return null;
        }
        return objectResponse.body();
    }
}
