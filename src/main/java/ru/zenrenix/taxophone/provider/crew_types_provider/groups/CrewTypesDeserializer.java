/*
 * Rebuilds a CrewTypesResult from JSON, reading "timestamp" as the result id and the
 * "data"."crew_groups" array as its crew types, the layout CrewTypesSerializer writes.
 */
package ru.zenrenix.taxophone.provider.crew_types_provider.groups;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResult;

public class CrewTypesDeserializer implements JsonDeserializer<CrewTypesResult> {

    @Override
    public CrewTypesResult deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject jo = json.getAsJsonObject();
        // JsonObject.get returns null for a missing key, so a missing "timestamp", "data" or
        // "crew_groups" ends in a NullPointerException.
        Long timestamp = jo.get("timestamp").getAsLong();

        final JsonArray crewTypesJson = jo.get("data").getAsJsonObject().get("crew_groups").getAsJsonArray();
        GsonBuilder gsonBuilder = new GsonBuilder();
        int flags = Modifier.STATIC | Modifier.TRANSIENT;
        // A fresh Gson skips final, static and transient fields, and adapters on the calling Gson,
        // reachable through context, are not used for CrewType.
        Gson gson = gsonBuilder.excludeFieldsWithModifiers(Modifier.FINAL, flags).create();

        Type tp = new TypeToken<ArrayList<CrewType>>() {
        }.getType();
        List<CrewType> crewTypesList = gson.fromJson(crewTypesJson, tp);

        return new CrewTypesResult(timestamp, crewTypesList);
    }
}
