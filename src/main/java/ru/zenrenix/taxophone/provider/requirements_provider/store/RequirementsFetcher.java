/*
 * Performs one synchronous crew-properties request and maps a successful answer into a
 * RequirementGroup through CrewTypesMapper. A null response, an unsuccessful HTTP status or an
 * empty body ends in an IOException with no message.
 */
package ru.zenrenix.taxophone.provider.requirements_provider.store;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;

import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.data.mappers.CrewTypesMapper;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementGroup;

/**
 * Получение свойств экипажа
 */

public class RequirementsFetcher {

    public static RequirementGroup fetchRequirements() throws JsonParseException, IllegalStateException, IOException {
        final Response<JsonObject> response = ZenreNixApi.getInstance().getCrewProperties();
        if (response != null && response.isSuccessful()) {
            final JsonObject body = response.body();
            if (body == null) {
                throw new IOException();
            }

            // Only code 0 counts as success; any other code falls through to the IOException
            // below.
            if (body.get("code").getAsInt() == 0) {
                return new CrewTypesMapper().map(body);
            }
        }

        throw new IOException();
    }
}
