/*
 * Represents one order attribute: an id plus one value held in a Boolean, Double or String field.
 * Gson fills it from JSON, or it is built by copying another attribute or by converting a
 * Requirement according to its value type. A converted Requirement fills only the field that fits
 * its type and leaves the others null. Matching against requirements and equals both compare ids
 * only, so values never affect identity.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.details;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class OrderAttribute implements Serializable {
    @SerializedName("id")
    private long attributeId; //attribute id

    @SerializedName(value = "bool_value")
    private Boolean boolValue;

    @SerializedName(value = "num_value")
    private Double numValue;

    @SerializedName(value = "str_value")
    private String strValue;

    public OrderAttribute() {
    }

    /**
     * Copies all four fields. A null argument gives an attribute with id 0 and every value null,
     * the same as the no-argument constructor.
     */
    public OrderAttribute(OrderAttribute value) {
        if (value != null) {
            this.attributeId = value.attributeId;
            this.boolValue = value.boolValue;
            this.numValue = value.numValue;
            this.strValue = value.strValue;
        }
    }

    /**
     * Converts a requirement's current value into attribute form. The id is always copied when the
     * requirement is non-null, while the value fields depend on the requirement's value type.
     */
    public OrderAttribute(Requirement requirement) {
        if (requirement != null) {
            attributeId = requirement.getId();

            Requirement.Value reqValue = requirement.getValue();
            if (reqValue != null) {
                switch (reqValue.getValueType()) {
                    case ENUM:
                        List<Requirement.EnumOption> enumOptions = reqValue.getTypeEnumValues();
                        // ENUM values are stored as the number of the option whose name equals the
                        // requirement's string value. For example, a string "B" with options A=1
                        // and B=2 gives numValue 2.0. With no match, numValue stays null.
                        if (!enumOptions.isEmpty()) {
                            for (Requirement.EnumOption opt : enumOptions) {
                                if (opt.name.equals(requirement.getValue().getStringValue())) {
                                    numValue = (double) opt.value;
                                    break;
                                }
                            }
                        } else {
                            // When there are no options, the constructor returns with only the id
                            // set and every value null.
                            return;
                        }
                        break;
                    case NUM_LIST:
                    case NUM:
                        if (reqValue.isValueChanged()) {
                            // A changed value prefers the decimal part. Decimal 2.5 gives 2.5.
                            // Decimal 0 with number 3 gives 3.0. Both zero, or an unchanged value,
                            // give 0.0, so NUM and NUM_LIST never leave numValue null.
                            if (reqValue.getDecimalValue() != 0) numValue = reqValue.getDecimalValue();
                            else if (reqValue.getNumberValue() != 0) numValue = (double) reqValue.getNumberValue();
                            else numValue = 0.0;
                        } else {
                            numValue = 0.0;
                        }
                        break;

                    case BOOL:
                        // BOOL and STR copy their value straight across. Neither touches numValue.
                        boolValue = reqValue.getBooleanValue();
                        break;

                    case STR:
                        strValue = reqValue.getStringValue();
                        break;
                }
            }
        }
    }

    public long getAttributeId() {
        return attributeId;
    }

    /**
     * Compares ids only. A null requirement never matches.
     */
    public boolean matchesRequirement(Requirement requirement) {
        if (requirement == null) return false;
        return requirement.getId() == attributeId;
    }

    /**
     * Returns the first requirement in list order with the same id, skipping null entries. Returns
     * null for a null or empty list, or when nothing matches.
     */
    public Requirement findMatchingRequirement(List<Requirement> requirements) {
        if (requirements == null || requirements.isEmpty()) return null;

        for (Requirement req : requirements) {
            if (req == null) continue;
            if (matchesRequirement(req)) {
                return req;
            }
        }
        return null;
    }

    public void setBoolValue(Boolean boolValue) {
        this.boolValue = boolValue;
    }

    public void setNumValue(Double numValue) {
        this.numValue = numValue;
    }

    public void setStrValue(String strValue) {
        this.strValue = strValue;
    }

    public Boolean getBoolValue() {
        return boolValue;
    }

    public Double getNumValue() {
        return numValue;
    }

    public String getStrValue() {
        return strValue;
    }

    /**
     * Equality uses only the attribute id. Two attributes with the same id but different bool,
     * number or string values count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OrderAttribute that = (OrderAttribute) o;
        return getAttributeId() == that.getAttributeId();
    }

    @Override
    public String toString() {
        // The printed label says RequirementState and uses different field names than this class.
        // Keep that in mind when searching logs.
        return "RequirementState{" +
                "id=" + attributeId +
                ", booleanValue=" + boolValue +
                ", numberValue=" + numValue +
                ", stringValue='" + strValue + '\'' +
                '}';
    }
}
