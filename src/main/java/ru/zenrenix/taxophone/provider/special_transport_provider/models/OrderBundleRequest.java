/*
 * Request body sent for an order bundle: type id, ISO start time, duration, addresses, vehicle
 * stops, an optional client id and requirement values. The constructor stores everything as given
 * except the requirements. It converts those into id-plus-typed-value entries.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class OrderBundleRequest {

    @SerializedName("order_bundle_type_id")
    private int orderBundleTypeId;

    @SerializedName("start_time_iso8601")
    private String startTime;

    @SerializedName("duration")
    private int duration;

    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;

    @SerializedName("vehicles")
    private List<BundleStop> vehicles;

    /**
     * Boxed, so that a missing client can be passed as null.
     */
    @SerializedName("client_id")
    private Integer clientId;

    @SerializedName("requirements")
    private List<RequirementValue> requirements;

    public OrderBundleRequest(int orderBundleTypeId, String startTime, int duration,
                              List<AddressAfterCreating> addresses, List<BundleStop> vehicles,
                              Integer clientId, List<Requirement> requirements) {
        this.orderBundleTypeId = orderBundleTypeId;
        this.startTime = startTime;
        this.duration = duration;
        this.addresses = addresses;
        this.vehicles = vehicles;
        this.clientId = clientId;
        this.requirements = convertRequirements(requirements);
    }

    /**
     * For each requirement, its value type chooses which one of the three value fields is filled.
     * The fields are declared as Object so each keeps whatever type the Requirement getter
     * returns.
     */
    public static class RequirementValue {

        @SerializedName("id")
        long id;

        @SerializedName("bool_value")
        Object boolValue;

        @SerializedName("num_value")
        Object numValue;

        @SerializedName("str_value")
        Object strValue;
    }

    /**
     * Returns null for a null or empty input, so no requirements list is set at all. Entries that
     * are null, or that lack a value or a value type, are dropped. Every other entry is added,
     * even if the chosen getter returns null.
     */
    private List<RequirementValue> convertRequirements(List<Requirement> requirements) {
        if (requirements == null || requirements.isEmpty()) {
            return null;
        }
        List<RequirementValue> converted = new ArrayList<>();
        for (Requirement requirement : requirements) {
            if (requirement == null) continue;
            Requirement.Value value = requirement.getValue();
            if (value == null) continue;
            Requirement.ValueType valueType = value.getValueType();
            if (valueType == null) continue;
            RequirementValue requirementValue = new RequirementValue();
            requirementValue.id = requirement.getId();
            switch (valueType) {
                case BOOL:
                    requirementValue.boolValue = value.getBooleanValue();
                    break;
                case NUM:
                    requirementValue.numValue = value.getCurrentValue();
                    break;
                case STR:
                    requirementValue.strValue = value.getStringValue();
                    break;
                case ENUM:
                    // An ENUM value is sent in the numeric field, taken from getValueByName.
                    requirementValue.numValue = value.getValueByName();
                    break;
                case NUM_LIST:
                    // When no current number is chosen, the first allowed value is sent. With
                    // allowed values 2.0 and 4.0 and no current value, numValue becomes 2.0. With
                    // a null or empty list, numValue stays null.
                    if (value.getCurrentValue() != null) {
                        requirementValue.numValue = value.getCurrentValue();
                    } else {
                        List<Double> listValues = value.getTypeNumListValues();
                        if (listValues != null && !listValues.isEmpty()) {
                            requirementValue.numValue = listValues.get(0);
                        }
                    }
                    break;
            }
            converted.add(requirementValue);
        }
        return converted;
    }
}
