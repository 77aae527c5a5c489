/*
 * Fetches crew groups through the API singleton and maps the body with CrewTypesMapper. A null
 * response, a failed HTTP status, a null body or a nonzero "code" each end in a bare IOException.
 */
package ru.zenrenix.taxophone.provider.crew_types_provider.groups;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResult;
import ru.zenrenix.taxophone.data.mappers.CrewTypesMapper;

public class CrewTypesLoader {
    public static CrewTypesResult loadCrewTypes() throws JsonParseException, IllegalStateException, IOException {
        Response<JsonObject> groupsResponse = ZenreNixApi.getInstance().getCrewGroups();
        if (groupsResponse != null && groupsResponse.isSuccessful()) {
            JsonObject jo = groupsResponse.body();
            if (jo == null) {
                throw new IOException();
            }
            // Only a "code" of 0 counts as success.
            if (jo.get("code").getAsInt() == 0) {
                CrewTypesMapper crewTypesMapper = new CrewTypesMapper();
                return crewTypesMapper.toCrewTypesResult(jo);
            }
        }
        throw new IOException();
    }
}
