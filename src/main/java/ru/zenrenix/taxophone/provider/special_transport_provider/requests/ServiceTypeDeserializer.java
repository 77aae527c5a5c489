/*
 * Turns one service-type JSON object into a BundleType, registered with Gson as a deserializer,
 * reading id, default_duration, name, can_change_duration and a requirements array. Each
 * requirement entry carries only an id plus a typed value. The id is looked up through
 * RequirementsProvider, and the value from JSON is written onto the returned Requirement as both
 * its current and its default value. Most parse problems are logged through Logger rather than
 * thrown, so callers get a partial list or a null result.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.requests;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.requirements_provider.RequirementsProvider;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleType;

public class ServiceTypeDeserializer implements JsonDeserializer<BundleType> {
    /**
     * Public and static so other parsers can reuse it. A null element gives an empty list, and
     * entries that parseRequirement cannot resolve are dropped, so the result never holds nulls.
     */
    public static List<Requirement> parseRequirements(JsonElement object) {
        List<Requirement> result = new ArrayList<>();

        try {
            if (object == null) {
                return result;
            }
            // getAsJsonArray throws IllegalStateException for a non-array element, which the catch
            // below logs; the method then returns the empty list.
            JsonArray jsonArray = object.getAsJsonArray();
            if (jsonArray != null && jsonArray.size() > 0) {
                for (JsonElement jsonElement : jsonArray) {
                    Requirement requirement = parseRequirement(jsonElement);
                    if (requirement != null) {
                        result.add(requirement);
                    }
                }
            }
        } catch (JsonParseException | NullPointerException | IllegalStateException | UnsupportedOperationException e) {
            // Entries added before a failure stay in the returned list.
            Logger.getInstance().logException(e);
        }
        return result;
    }

    @Override
    public BundleType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseServiceType(json, typeOfT, context);
    }

    /**
     * Returns null for a null element, a non-object element, an id unknown to
     * RequirementsProvider, or a caught parse exception; otherwise it returns the provider's
     * Requirement after applying the JSON value to it.
     */
    private static Requirement parseRequirement(JsonElement object) {
        if (object != null) {
            try {
                JsonObject jsonObject = object.getAsJsonObject();
                if (jsonObject != null) {
                    // A missing "id" key makes get return null, and the resulting
                    // NullPointerException is caught below, giving null.
                    int requirementId = jsonObject.get("id").getAsInt();
                    Requirement requirement = RequirementsProvider.getInstance().getRequirementAt(requirementId);
                    if (requirement != null) {
                        // The JSON key is chosen by the requirement's value type: bool_value,
                        // num_value or str_value, with ENUM also reading num_value. An absent key
                        // leaves the requirement as the provider returned it.
                        switch (requirement.getValue().getValueType()) {
                            case BOOL: {
                                JsonElement val = jsonObject.get("bool_value");
                                if (val != null) {
                                    requirement.getValue().setCurrentValue(val.getAsBoolean());
                                    requirement.getValue().setDefaultValue(val.getAsBoolean());
                                }
                                break;
                            }
                            case NUM: {
                                // Decimal requirements keep a double, and the others keep a long,
                                // so 2.7 stays 2.7 only when isDecimalValue is true.
                                if (requirement.getValue().isDecimalValue()) {
                                    JsonElement val = jsonObject.get("num_value");
                                    if (val != null) {
                                        requirement.getValue().setCurrentValue(val.getAsDouble());
                                        requirement.getValue().setDefaultValue(val.getAsDouble());
                                    }
                                } else {
                                    JsonElement val = jsonObject.get("num_value");
                                    if (val != null) {
                                        requirement.getValue().setCurrentValue(val.getAsLong());
                                        requirement.getValue().setDefaultValue(val.getAsLong());
                                    }
                                }
                                break;
                            }
                            case NUM_LIST: {
                                List<Double> values = requirement.getValue().getTypeNumListValues();
                                JsonElement val = jsonObject.get("num_value");
                                if (val != null) {
                                    // The value is accepted only if it is one of the allowed list
                                    // entries: with [1.0, 2.5], a num_value of 2.5 is stored,
                                    // while 3 is ignored.
                                    double v = val.getAsDouble();
                                    if (values != null && !values.isEmpty() && values.contains(v)) {
                                        requirement.getValue().setCurrentValue(v);
                                        requirement.getValue().setDefaultValue(v);
                                    }
                                }
                                break;
                            }
                            case STR: {
                                JsonElement val = jsonObject.get("str_value");
                                if (val != null) {
                                    requirement.getValue().setCurrentValue(val.getAsString());
                                    requirement.getValue().setDefaultValue(val.getAsString());
                                }
                                break;
                            }
                            case ENUM: {
                                List<String> typeStrValues = requirement.getValue().getTypeStrListValues();
                                JsonElement val = jsonObject.get("num_value");
                                if (val != null) {
                                    // For ENUM, num_value is an index into the string list: with
                                    // ["a","b","c"], 1 selects "b", and 3 fails the size check and
                                    // leaves the value unchanged.
                                    int v = val.getAsInt();
                                    if (typeStrValues != null && !typeStrValues.isEmpty() && typeStrValues.size() > v) {
                                        requirement.getValue().setCurrentValue(typeStrValues.get(v));
                                        requirement.getValue().setDefaultValue(typeStrValues.get(v));
                                    }
                                }
                                break;
                            }
                        }
                        return requirement;
                    }
                }
            } catch (JsonParseException | NullPointerException | IllegalStateException | UnsupportedOperationException e) {
                Logger.getInstance().logException(e);
            }
        }
        return null;
    }

    /**
     * Each of the four scalar keys is required. If any is missing, get returns null and the
     * NullPointerException is logged, and the method returns null instead of a half-filled
     * BundleType.
     */
    public BundleType parseServiceType(JsonElement data, Type type, JsonDeserializationContext context) throws JsonParseException {
        BundleType result = new BundleType();
        JsonObject rootData = data.getAsJsonObject();
        if (rootData != null) {
            try {
                result.setId(rootData.get("id").getAsInt());
                result.setDefaultDuration(rootData.get("default_duration").getAsInt());
                result.setName(rootData.get("name").getAsString());
                result.setCanChangeDuration(rootData.get("can_change_duration").getAsBoolean());
                // Requirements are optional here, because parseRequirements turns a missing key
                // into an empty list.
                result.setRequirements(parseRequirements(rootData.get("requirements")));
            } catch (JsonParseException | NullPointerException e) {
                Logger.getInstance().logException(e);
                return null;
            }
        }
        return result;
    }

}
