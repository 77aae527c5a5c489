/*
 * Runs a 2GIS text search through the DoubleGisApi singleton and converts the JSON body into
 * addresses with a shared parser. A failed, unsuccessful or bodiless response is logged and passed
 * on as null, which yields an empty list.
 */
package ru.zenrenix.taxophone.provider.search.doublegis;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.double_gis.DoubleGisApi;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.logging.Logger;

public class DoubleGisTextSearch {

    private static DoubleGisParser instance = new DoubleGisParser();

    public static ArrayList<Address> searchText(final String query,
                                                       final String location,
                                                       final String fields,
                                                       final String key) {
        final JsonObject response = requestTextResponse(query, location, fields, key);

        // The parsed list is copied into a new ArrayList before it is returned.
        return new ArrayList<>(instance.parseItems(response));
    }

    /**
     * The body is returned only for a non-null, successful response with a body; every other case
     * logs and returns null.
     */
    private static JsonObject requestTextResponse(final String query,
                                                         final String location,
                                                         final String fields,
                                                         final String key) {
        final Response<JsonObject> response = DoubleGisApi.getInstance().searchText(query, location, fields, key);

        if ((response == null) || (response.body() == null) || !response.isSuccessful()) {
            // Произошла ошибка при запросе.
            Logger.getInstance().logTagged(DoubleGisTextSearch.class,
                    "double gis api", "response или response.body null");

            return null;
        }

        // Успех.
        return response.body();
    }
}
