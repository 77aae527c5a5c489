/*
 * Writes a CrewTypesResult as an object with the result id under "timestamp" and the crew types
 * under "data"."crew_groups", the layout CrewTypesDeserializer reads back.
 */
package ru.zenrenix.taxophone.provider.crew_types_provider.groups;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResult;

public class CrewTypesSerializer implements JsonSerializer<CrewTypesResult> {

    @Override
    public JsonElement serialize(CrewTypesResult crewTypesResult, Type typeOfSrc, final JsonSerializationContext context) {
        JsonObject resultChild = new JsonObject();
        resultChild.addProperty("timestamp", crewTypesResult.getId());
        JsonArray dataArray = new JsonArray();
        // Each entry is serialized through the context, so adapters registered on the calling Gson
        // apply. A null crew type list throws NullPointerException here.
        for (CrewType crewType : crewTypesResult.getCrewTypes()) {
            JsonElement crewTypeJsonElement = context.serialize(crewType);
            dataArray.add(crewTypeJsonElement);
        }
        JsonObject data = new JsonObject();
        data.add("crew_groups", dataArray);
        resultChild.add("data", data);
        return resultChild;
    }
}
