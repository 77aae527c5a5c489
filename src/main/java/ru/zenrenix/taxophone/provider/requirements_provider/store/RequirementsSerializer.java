/*
 * Writes a RequirementGroup as {timestamp, data: {crew_props: [...]}}, the layout that
 * RequirementsDeserializer.parse reads back. The group id goes into timestamp, and each
 * requirement is serialized through the Gson context.
 */
package ru.zenrenix.taxophone.provider.requirements_provider.store;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementGroup;

/**
 * Сериализатор группы требований
 */
public class RequirementsSerializer implements JsonSerializer<RequirementGroup> {

    public JsonElement serializeRequirements(RequirementGroup requirementGroup, Type typeOfSrc, JsonSerializationContext ctx) {
        JsonObject jsonRequirements = new JsonObject();
        jsonRequirements.addProperty("timestamp", requirementGroup.getId());
        JsonArray jsonArray = new JsonArray();
        for (Requirement requirement : requirementGroup.getRequirements()) {
            // Each requirement goes through the context, so any adapter registered for Requirement
            // on the Gson instance applies to it.
            jsonArray.add(ctx.serialize(requirement));
        }
        JsonObject jsonData = new JsonObject();
        jsonData.add("crew_props", jsonArray);
        jsonRequirements.add("data", jsonData);
        return jsonRequirements;
    }

    /**
     * Gson entry point; delegates unchanged to serializeRequirements.
     */
    @Override
    public JsonElement serialize(RequirementGroup requirementGroup, Type type, JsonSerializationContext jsonSerializationContext) {
        return serializeRequirements(requirementGroup, type, jsonSerializationContext);
    }
}
