/*
 * Turns a requirement-group JSON object into a RequirementGroup. parse reads timestamp as the
 * group id and reads the data.crew_props array; parseRequirements maps each element with a plain
 * Gson instance and then fills the current and default values from value.default_value. The
 * default arrives either as an object holding str_value, num_value or bool_value, or as a bare
 * primitive. A bare primitive is first rewritten into the object form, so one switch can then
 * apply it per value type. Requirements with no default_value entry, or of a type the switches
 * don't list, are left out.
 */
package ru.zenrenix.taxophone.provider.requirements_provider.store;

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

import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementGroup;

/**
 * Десериализатор группы требований
 */

public class RequirementsDeserializer implements JsonDeserializer<RequirementGroup> {
    /**
     * The Gson instance built below skips fields that are final, static or transient, so only
     * ordinary instance fields are read from the JSON.
     */
    private static final int EXCLUDED_FLAGS = Modifier.FINAL | Modifier.STATIC | Modifier.TRANSIENT;

    /**
     * Returns an empty list for a null or empty array. A JsonParseException or
     * NullPointerException inside the loop is logged and ends parsing, so the list then holds only
     * the requirements accepted before the failing element.
     */
    private List<Requirement> parseRequirements(JsonArray jsonRequirements) {
        List<Requirement> parsedRequirement = new ArrayList<>();

        try {
            if (jsonRequirements != null && jsonRequirements.size() > 0) {

                // The Gson instance and the target type are built once per call and reused for
                // every array element.
                final Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(EXCLUDED_FLAGS)
                        .create();
                final Type type = new TypeToken<Requirement>() {}.getType();

                for (final JsonElement requirement : jsonRequirements) {

                    // JSON null entries are skipped rather than handed to Gson.
                    if (requirement == null || requirement.isJsonNull()) {
                        continue;
                    }

                    Requirement value = gson.fromJson(requirement, type);
                    // The value type read by Gson decides both how a primitive default is
                    // rewritten below and which key of the default object is applied.
                    Requirement.ValueType valueType  = value.getValue().getValueType();
                    JsonObject defaultValue;
                    try {
                        // This succeeds when default_value is an object or is absent; an absent
                        // key yields null here, which later keeps the requirement out of the
                        // result.
                        defaultValue = requirement.getAsJsonObject()
                                .getAsJsonObject("value")
                                .getAsJsonObject("default_value");
                    } catch (ClassCastException ex) {
                        // в некоторых требованиях приходит некорректный JSON объект
                        // вида: ..., "value" : { "value_type" : "bool", "default_value" : true, ... }
                        // метод getAsJsonObject("default_value") в таком случае вызовет exception
                        // в связи с этим ошибочный JSON приводим к корректному, фактические значения остаются без изменений
                        JsonObject res = null;

                        // Wraps the bare primitive under the key the second switch reads for this
                        // type; for example, a bool requirement with default_value true becomes
                        // {"bool_value": true}. A type not listed here leaves res null.
                        switch (valueType) {
                            case STR:
                                res = new JsonObject();
                                res.addProperty("str_value", requirement.getAsJsonObject()
                                                                .getAsJsonObject("value")
                                                                .getAsJsonPrimitive("default_value")
                                                                .getAsString());
                                break;
                            case BOOL:
                                res = new JsonObject();
                                res.addProperty("bool_value", requirement.getAsJsonObject()
                                                                .getAsJsonObject("value")
                                                                .getAsJsonPrimitive("default_value")
                                                                .getAsBoolean());
                                break;
                            case NUM:
                            // NUM and NUM_LIST both store the primitive as a double under
                            // num_value.
                            case NUM_LIST:
                                res = new JsonObject();
                                res.addProperty("num_value", requirement.getAsJsonObject()
                                                                .getAsJsonObject("value")
                                                                .getAsJsonPrimitive("default_value")
                                                                .getAsDouble());
                                break;
                            // An enum default arrives as an option name and is replaced by that
                            // option's value under num_value, which the ENUM case below uses as a
                            // position in the string list. If no name matches, res stays an empty
                            // object and the requirement is still kept.
                            case ENUM:
                                String enumValue = requirement.getAsJsonObject()
                                        .getAsJsonObject("value")
                                        .getAsJsonPrimitive("default_value")
                                        .getAsString();
                                res = new JsonObject();
                                List<Requirement.EnumOption> options = value.getValue().getTypeEnumValues();
                                if (options != null && !options.isEmpty()) {
                                    for (Requirement.EnumOption option : options) {
                                        if (option.name.equals(enumValue)) {
                                            res.addProperty("num_value", option.value);
                                            break;
                                        }
                                    }
                                }
                                break;
                        }

                        defaultValue = res;
                    }

                    // A null default, whether from an absent default_value or from a type unlisted
                    // in the rewrite switch, drops the requirement here.
                    if (defaultValue != null && defaultValue.isJsonObject()) {

                        switch (valueType) {
                            // Every case sets current and default to the same value, so a freshly
                            // parsed requirement starts at its default.
                            case STR:
                                JsonElement str_value_json = defaultValue.get("str_value");
                                if (str_value_json != null) {
                                    value.getValue().setCurrentValue(str_value_json.getAsString());
                                    value.getValue().setDefaultValue(str_value_json.getAsString());
                                }
                                break;
                            case NUM:
                                // isDecimalValue selects double or long parsing of num_value. A
                                // missing num_value only breaks out of the switch, so the
                                // requirement is still added with its values as Gson set them.
                                if (value.getValue().isDecimalValue()) {
                                    JsonElement decimal_value_json_d = defaultValue.get("num_value");
                                    if (decimal_value_json_d == null) {
                                        break;
                                    }
                                    value.getValue().setCurrentValue(decimal_value_json_d.getAsDouble());
                                    value.getValue().setDefaultValue(decimal_value_json_d.getAsDouble());
                                    break;
                                } else {
                                    JsonElement long_value_json_d = defaultValue.get("num_value");
                                    if (long_value_json_d == null) {
                                        break;
                                    }
                                    value.getValue().setCurrentValue(long_value_json_d.getAsLong());
                                    value.getValue().setDefaultValue(long_value_json_d.getAsLong());
                                    break;
                                }

                            // The default is applied only when it equals one of the allowed
                            // values; with allowed [1.0, 2.5], a default of 2.5 is set while 3.0
                            // is ignored, and the requirement is kept either way.
                            case NUM_LIST:
                                List<Double> type_num_list_values = value.getValue().getTypeNumListValues();
                                JsonElement num_value_json_d = defaultValue.get("num_value");
                                if (num_value_json_d != null) {
                                    double num_value_d = num_value_json_d.getAsDouble();
                                    //проверим, что такое значение есть в списке возможных значений
                                    if (type_num_list_values != null && !type_num_list_values.isEmpty()) {
                                        if (type_num_list_values.contains(num_value_d)) {
                                            value.getValue().setCurrentValue(num_value_d);
                                            value.getValue().setDefaultValue(num_value_d);
                                        }
                                    }
                                }
                                break;
                            case BOOL:
                                JsonElement bool_value_json = defaultValue.get("bool_value");
                                value.getValue().setCurrentValue(bool_value_json.getAsBoolean());
                                value.getValue().setDefaultValue(bool_value_json.getAsBoolean());
                                break;
                            case ENUM:
                                // num_value is used as a position in the string list: with values
                                // ["a", "b", "c"] and num_value 1, both values become "b". A
                                // position at or past the list size is ignored.
                                List<String> type_enum_values = value.getValue().getTypeStrListValues();
                                JsonElement type_enum_value_json_i = defaultValue.get("num_value");
                                if (type_enum_value_json_i != null) {
                                    int type_enum_value_i = type_enum_value_json_i.getAsInt();
                                    //проверим, что такое значение есть в списке возможных значений
                                    if (type_enum_values != null && !type_enum_values.isEmpty()) {
                                        if (type_enum_value_i < type_enum_values.size()) {
                                            value.getValue().setCurrentValue(type_enum_values.get(type_enum_value_i));
                                            value.getValue().setDefaultValue(type_enum_values.get(type_enum_value_i));
                                        }
                                    }
                                }
                                break;
                            // The continue skips the add below for any value type not listed
                            // above.
                            default:
                                // требования неизвестного типа не сохраняем
                                continue;
                        }

                        parsedRequirement.add(value);
                    }
                }
            }
        } catch (JsonParseException | NullPointerException ex) {
            Logger.getInstance().logException(ex);
        }

        return parsedRequirement;
    }

    /**
     * @param json    элемент json
     * @param typeOfT тип
     * @param ctx     контекст
     * @return десериализованный объект
     * @throws JsonParseException JsonParseException
     */
    public RequirementGroup parse(JsonElement json, @SuppressWarnings("unused") Type typeOfT, @SuppressWarnings("unused") JsonDeserializationContext ctx) throws JsonParseException {
        // Expects timestamp and data.crew_props at the top level; an exception from a missing or
        // mistyped key here reaches the caller, since only parseRequirements catches.
        final JsonObject jsonObject = json.getAsJsonObject();
        final JsonElement timestampJson = jsonObject.get("timestamp");
        final long timestamp = timestampJson.getAsLong();
        final JsonArray jsonRequirements = jsonObject
                .get("data")
                .getAsJsonObject()
                .get("crew_props")
                .getAsJsonArray();
        final RequirementGroup result = new RequirementGroup();

        // The timestamp becomes the group id, which RequirementsSerializer writes back under
        // timestamp.
        result.setId(timestamp);
        result.setRequirements(parseRequirements(jsonRequirements));
        return result;
    }

    /**
     * Gson entry point; forwards its arguments unchanged to parse.
     */
    public RequirementGroup deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parse(json, typeOfT, context);
    }
}
