/*
 * Forward-geocodes a text query. YandexApi is called with the query, a location string and a
 * locale, and the JSON body goes to a shared static YandexResponseParser, which turns the
 * featureMember entries into Address objects. A failed call, or one with no body, is logged and
 * passed on as null, which the parser turns into an empty list.
 */
package ru.zenrenix.taxophone.provider.yandex.geocode;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.yandex.YandexApi;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.logging.Logger;

public class YandexGeocodeSearch {
    private static YandexResponseParser parser = new YandexResponseParser();

    public static ArrayList<Address> geocode(String query, String location, String locale) {
        JsonElement response = fetchGeocodeResponse(query, location, locale);
        return parser.parseSearchResults(response);
    }

    private static JsonElement fetchGeocodeResponse(String query, String sw, String locale) {
        Response<JsonObject> response = YandexApi.getInstance().geocode(query, sw, locale);

        return response != null && response.body() != null && response.isSuccessful()
                ? response.body()
                : logWarningAndReturnNull("response null");
    }

    private static JsonElement logWarningAndReturnNull(String message) {
        Logger.getInstance().logTagged(YandexReverseGeocoder.class, "yandex api", message);
        return null;
    }
}
