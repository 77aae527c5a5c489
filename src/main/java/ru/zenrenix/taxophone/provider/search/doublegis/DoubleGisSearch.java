/*
 * Runs a 2GIS nearby search through the DoubleGisApi singleton and converts the response with a
 * shared parser. A null, unsuccessful or bodiless response is logged and turned into null. The
 * parser maps that null to an empty list, so searchNearby returns an empty list rather than null
 * on failure.
 */
package ru.zenrenix.taxophone.provider.search.doublegis;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.double_gis.DoubleGisApi;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.logging.Logger;

public class DoubleGisSearch {

    /**
     * Shared by all calls, since the parser keeps no per-call state.
     */
    private static DoubleGisParser instance = new DoubleGisParser();

    public static ArrayList<Address> searchNearby(String query,
                                                         double radius,
                                                         String location,
                                                         String fields,
                                                         String type,
                                                         String key) {

        JsonObject response = requestGisResponse(query, radius, location, fields, type, key);

        return instance.parseItems(response);
    }

    /**
     * Returns the body only when the response exists, is successful and has a body. Otherwise it
     * logs a tagged message and returns null.
     */
    private static JsonObject requestGisResponse(String query,
                                                        double radius,
                                                        String location,
                                                        String fields,
                                                        String type,
                                                        String key) {

        Response<JsonObject> response = DoubleGisApi.getInstance()
                .searchNearby(query, radius, location, fields, type, key);

        if ((response == null) || (response.body() == null) || !response.isSuccessful()) {
            // Произошла ошибка при запросе.
            Logger.getInstance().logTagged(DoubleGisSearch.class,
                    "double gis api", "response или response.body null");

            return null;
        }

        // Успех.
        return response.body();
    }
}
