/*
 * Parses the server's crew requirement and crew group answers by handing the whole JSON body to
 * Gson with a custom deserializer registered for the target type. That deserializer does the
 * actual field reading.
 */
package ru.zenrenix.taxophone.data.mappers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import ru.zenrenix.taxophone.provider.crew_types_provider.groups.CrewTypesDeserializer;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResult;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementGroup;
import ru.zenrenix.taxophone.provider.requirements_provider.store.RequirementsDeserializer;

/**
 * Turns the server's catalogue answers into models. Both answers carry a top-level "timestamp"
 * that becomes the model id.
 */
public class CrewTypesMapper {

    public CrewTypesMapper() {
    }

    /**
     * Crew requirements answer {code, timestamp, data:{crew_props:[...]}} to a RequirementGroup.
     */
    public RequirementGroup map(JsonObject body) throws JsonParseException, IllegalStateException {
        // A fresh Gson is built on each call, and the registered RequirementsDeserializer receives
        // the full body, not only its data member.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(RequirementGroup.class, new RequirementsDeserializer())
                .create();
        return gson.fromJson(body, RequirementGroup.class);
    }

    /**
     * Crew groups answer {code, timestamp, data:{crew_groups:[...]}} to a CrewTypesResult. A
     * missing timestamp is taken as 0.
     */
    public CrewTypesResult toCrewTypesResult(JsonObject body) throws JsonParseException, IllegalStateException {
        if (!body.has("timestamp") || body.get("timestamp").isJsonNull()) {
            // The body is copied first so the caller's object is left unchanged; without deepCopy,
            // the added timestamp would appear in the JSON the caller still holds.
            body = body.deepCopy();
            body.addProperty("timestamp", 0L);
        }
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(CrewTypesResult.class, new CrewTypesDeserializer())
                .create();
        // Parse failures raised by CrewTypesDeserializer reach the caller unchanged.
        return gson.fromJson(body, CrewTypesResult.class);
    }
}
