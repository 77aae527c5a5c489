/*
 * Holds a requirement option read from JSON through the Gson field names below, with a nested
 * Value that describes its typed limits and carries a current and a default value. A Requirement
 * is identified by its id and name. The copy constructor gives the copy its own Value, so the
 * copy's current value can change without touching the source. Value's typed getters check the
 * current value against valueType and return false, 0 or null instead of throwing. Its limit
 * getters replace zero settings with wide defaults, and isValueChanged and isNeedToShowAttr
 * compare the current value with the default.
 */
package ru.zenrenix.taxophone.provider.requirements_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.logging.Logger;

public class Requirement {

    /**
     * Identity key used by equals, hashCode and hasId.
     */
    @SerializedName("id")
    private long id;

    @SerializedName("name")
    private String name = "";

    @SerializedName("crew_groups")
    private List<Integer> crewGroups;

    @SerializedName("car_search_acceleration")
    private boolean carSearchAcceleration;

    @SerializedName("can_use_in_orders")
    private boolean canUseInOrders;

    @SerializedName("can_use_for_order_bundles")
    private boolean canUseForOrderBundles;

    @SerializedName("value")
    private Value value;

    @SerializedName("index")
    private int index;

    /**
     * Not shown to the client in order details ("hidden").
     */
    @SerializedName("hidden")
    private boolean hidden;

    public Requirement() {
    }

    /**
     * Copies every field, but only Value is duplicated: crewGroups, and the option lists inside
     * Value, stay shared with the source, so editing those lists affects both objects. The source
     * must have a non-null value, because it is passed straight into the Value copy constructor.
     */
    public Requirement(Requirement sourceRequirement) {
        id = sourceRequirement.id;
        name = sourceRequirement.name;
        crewGroups = sourceRequirement.crewGroups;
        carSearchAcceleration = sourceRequirement.carSearchAcceleration;
        canUseInOrders = sourceRequirement.canUseInOrders;
        canUseForOrderBundles = sourceRequirement.canUseForOrderBundles;
        value = new Value(sourceRequirement.value);
        index = sourceRequirement.index;
        hidden = sourceRequirement.hidden;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public List<Integer> getCrewGroups() {
        return crewGroups;
    }

    public boolean isCarSearchAcceleration() {
        return carSearchAcceleration;
    }

    public boolean canUseForOrderBundles() {
        return canUseForOrderBundles;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean canUseInOrders() {
        return canUseInOrders;
    }

    public Value getValue() {
        return value;
    }

    /**
     * Uses the id alone, cast to int, which stays consistent with equals because equal objects
     * always share an id; ids that differ only above the low 32 bits give the same hash.
     */
    @Override
    public int hashCode() {
        return (int) id;
    }

    @Override
    public boolean equals(Object anotherObject) {
        if (anotherObject instanceof Requirement) {
            return ((Requirement) anotherObject).getId() == this.id
                    && ((Requirement) anotherObject).getName().equals(this.name);
        }

        return false;
    }

    /**
     * An object built with the no-arg constructor has id 0, so it reports no id until setId stores
     * a positive value; zero or negative ids count as unassigned.
     */
    public boolean hasId() {
        return id > 0;
    }

    @Override
    public String toString() {
        // Prints id, name and the Value's own text, with an empty string in place of a missing
        // Value, e.g. "5 Child seat BOOL true".
        return id + " " + name + " " + (value == null ? "" : value);
    }

    @Keep
    public enum ValueType {
        @SerializedName("bool")
        BOOL,
        @SerializedName("num")
        NUM,
        @SerializedName("num_list")
        NUM_LIST,
        @SerializedName("str")
        STR,
        @SerializedName("enum")
        ENUM
    }

    /**
     * One enum choice: the name that is listed and matched against the current string, and the
     * integer that getValueByName returns for it.
     */
    public static class EnumOption {
        @SerializedName("name")
        public String name;

        @SerializedName("value")
        public int value;
    }

    @Keep
    public static class Value {

        public static final int GROUP_SIZE = 3;

        public static final String EMPTY_STRING_LIST_VALUE = "-";

        public static final int INTEGER = 0;

        /**
         * Step returned by getTypeNumIncrement when the data gives an increment of 0.
         */
        private static final double MINIMUM_INCREMENT = 1;

        @SerializedName("value_type")
        private ValueType valueType;

        @SerializedName("type_num_frac_len")
        private int typeNumFracLen;

        @SerializedName("type_num_increment")
        private double typeNumIncrement;

        @SerializedName("type_num_min_value")
        private double typeNumMinValue;

        @SerializedName("type_num_max_value")
        private double typeNumMaxValue;

        @SerializedName("type_numlist_values")
        private List<Double> typeNumListValues;

        @SerializedName("type_str_max_len")
        private int typeStrMaxLen;

        @SerializedName("type_enum_values")
        private List<EnumOption> typeStrListValues;

        /**
         * Typed as Object so it can hold a Boolean, number or String; isValueChanged compares it
         * with the current value in Boolean, Long, Double and String forms.
         */
        @SerializedName("default_value")
        private Object defaultValue;

        /**
         * Has no wire name here and is filled through setCurrentValue; the typed getters read it
         * only when its runtime class matches valueType.
         */
        private Object currentValue;

        /**
         * Shallow copy: the current and default value objects and both option lists are the same
         * references as in the source.
         */
        Value(Value sourceValue) {
            valueType = sourceValue.valueType;
            typeNumFracLen = sourceValue.typeNumFracLen;
            typeNumIncrement = sourceValue.typeNumIncrement;
            typeNumMinValue = sourceValue.typeNumMinValue;
            typeNumMaxValue = sourceValue.typeNumMaxValue;
            typeNumListValues = sourceValue.typeNumListValues;
            typeStrMaxLen = sourceValue.typeStrMaxLen;
            typeStrListValues = sourceValue.typeStrListValues;
            currentValue = sourceValue.currentValue;
            defaultValue = sourceValue.defaultValue;
        }

        public boolean getBooleanValue() {
            if (valueType == ValueType.BOOL && currentValue instanceof Boolean) {
                try {
                    return (boolean) currentValue;
                } catch (ClassCastException cce) {
                    Logger.getInstance().logException(cce);
                }
            }
            return false;
        }

        public Object getCurrentValue() {
            return currentValue;
        }

        /**
         * Returns the value only for NUM or NUM_LIST held as Double or Float; a whole number
         * stored as Long gives 0 here and must be read with getNumberValue.
         */
        public double getDecimalValue() {
            if ((valueType == ValueType.NUM
                    || valueType == ValueType.NUM_LIST)) {
                if (currentValue instanceof Double) {
                    try {
                        return (double) currentValue;
                    } catch (ClassCastException cce) {
                        Logger.getInstance().logException(cce);
                    }
                } else if (currentValue instanceof Float) {
                    try {
                        return (float) currentValue;
                    } catch (ClassCastException cce) {
                        Logger.getInstance().logException(cce);
                    }
                }
            }

            return 0;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }

        /**
         * Counterpart of getDecimalValue for values held as Long; a Double such as 2.5 gives 0
         * here.
         */
        public long getNumberValue() {
            if ((valueType == ValueType.NUM
                    || valueType == ValueType.NUM_LIST)
                    && currentValue instanceof Long) {
                try {
                    return (long) currentValue;
                } catch (ClassCastException cce) {
                    Logger.getInstance().logException(cce);
                }
            }

            return 0;
        }

        /**
         * The result is trimmed, so "  Yes " comes back as "Yes"; a non-String value or another
         * value type gives null rather than an empty string.
         */
        public String getStringValue() {
            if ((valueType == ValueType.STR
                    || valueType == ValueType.ENUM)
                    && currentValue instanceof String) {
                try {
                    return ((String) currentValue).trim();
                } catch (ClassCastException cce) {
                    Logger.getInstance().logException(cce);
                }
            }

            return null;
        }

        public List<EnumOption> getTypeEnumValues() {
            return typeStrListValues;
        }

        public int getTypeNumFracLen() {
            return typeNumFracLen;
        }

        public double getTypeNumIncrement() {
            return typeNumIncrement == 0 ? MINIMUM_INCREMENT : typeNumIncrement;
        }

        public List<Double> getTypeNumListValues() {
            return typeNumListValues;
        }

        // Если обе границы равны 0, границы считаются не заданными и берутся границы int
        public double getTypeNumMaxValue() {
            // Example: min 0 and max 0 gives 2147483647 here, while min 0 and max 10 keeps 10, so
            // a fixed range of exactly 0 to 0 reads as unbounded.
            if (typeNumMaxValue == 0 && typeNumMinValue == 0) {
                return (long) Integer.MAX_VALUE;
            } else {
                return typeNumMaxValue;
            }
        }

        // Если обе границы равны 0, границы считаются не заданными и берутся границы int
        public double getTypeNumMinValue() {
            // With both bounds 0 this gives -2147483648, which makes negativeValuesAllowed true
            // for such a requirement.
            if (typeNumMaxValue == 0 && typeNumMinValue == 0) {
                return (long) Integer.MIN_VALUE;
            } else {
                return typeNumMinValue;
            }
        }

        /**
         * Returns the option names in list order and skips null options; a non-ENUM type or a
         * missing or empty list gives null, not an empty list.
         */
        public List<String> getTypeStrListValues() {
            if (valueType == ValueType.ENUM) {
                if (typeStrListValues != null && !typeStrListValues.isEmpty()) {
                    List<String> names = new ArrayList<>(typeStrListValues.size());
                    for (EnumOption typeStrListValue : typeStrListValues) {
                        if (typeStrListValue != null) {
                            names.add(typeStrListValue.name);
                        }
                    }
                    return names;
                }
            }
            return null;
        }

        public int getTypeStrMaxLen() {
            // A maximum length of 0 is read as no limit and reported as Integer.MAX_VALUE.
            return typeStrMaxLen == 0 ? Integer.MAX_VALUE : typeStrMaxLen;
        }

        /**
         * Maps the current string back to its option's integer by matching names without regard to
         * case. For example, current "economy" matches option "Economy" with value 2 and returns
         * 2. When nothing matches it also returns 0, the same result as an option whose value is
         * 0.
         */
        public int getValueByName() {
            if (valueType == ValueType.ENUM
                    && typeStrListValues != null && !typeStrListValues.isEmpty()) {
                String currentValueName = getStringValue();
                for (EnumOption typeStrListValue : typeStrListValues) {
                    // getStringValue may return null here, which equalsIgnoreCase treats as no
                    // match.
                    if (typeStrListValue != null && typeStrListValue.name.equalsIgnoreCase(currentValueName)) {
                        return typeStrListValue.value;
                    }
                }
            }
            return 0;
        }

        public ValueType getValueType() {
            return valueType;
        }


        /**
         * Decides whether the attribute should be displayed. Nothing is shown unless both current
         * and default values are set. A BOOL is shown only when true, a STR only when its trimmed
         * text is non-empty, and any ENUM, NUM or NUM_LIST always.
         */
        public boolean isNeedToShowAttr() {
            if (valueType == null) return false;

            if (currentValue == null || defaultValue == null) return false;

            switch (valueType) {
                case BOOL: {
                    return getBooleanValue();
                }
                case ENUM:
                case NUM:
                case NUM_LIST:
                    return true;
                case STR:
                    return !TextUtils.isEmpty(getStringValue());
                default:
                    return false;
            }
        }

        public boolean isValueChanged() {
            if (valueType == null) return false;

            if (currentValue == null || defaultValue == null) return false;

            switch (valueType) {
                case BOOL: {
                    // Both values are cast straight to boolean here, so for BOOL they must be held
                    // as Boolean.
                    return (boolean) currentValue != (boolean) defaultValue;
                }
                case ENUM:
                case STR: {
                    // ENUM and STR go on to the case-insensitive string comparison below, so "Yes"
                    // against "yes" counts as unchanged.
                    break;
                }
                case NUM:
                case NUM_LIST: {
                    // Mixed Long and Double pairs are compared numerically: current Long 3 against
                    // default Double 3.0 is not a change, while 3 against 3.5 is. Any other
                    // pairing, such as a Float, goes on to the string check below and ends as
                    // unchanged.
                    if (currentValue instanceof Double
                            && defaultValue instanceof Double) {
                        return (double) currentValue != (double) defaultValue;
                    }

                    if (currentValue instanceof Long
                            && defaultValue instanceof Long) {
                        return (long) currentValue != (long) defaultValue;
                    }

                    if (currentValue instanceof Long
                            && defaultValue instanceof Double) {
                        return (long) currentValue != (double) defaultValue;
                    }

                    if (currentValue instanceof Double
                            && defaultValue instanceof Long) {
                        return (double) currentValue != (long) defaultValue;
                    }

                    break;
                }
            }

            // Для всех типов, кроме BOOL, строковые значения сравниваются без учёта регистра
            if (currentValue instanceof String
                    && defaultValue instanceof String) {
                return !(((String) currentValue).equalsIgnoreCase((String) defaultValue));
            }

            return false;
        }

        public boolean isDecimalValue() {
            // A value counts as decimal when decimals are configured or the current value is a
            // non-zero Double or Float; a Long current value with typeNumFracLen 0 counts as
            // whole, and so does a Double 0.0.
            return typeNumFracLen > 0 || getDecimalValue() != 0;
        }

        /**
         * Answers from the configured bounds, not from the current value. For example, min -5 and
         * max 10 allows negatives and min 0 and max 10 does not. Bounds that are both 0 allow
         * them, because they widen to the int range.
         */
        public boolean negativeValuesAllowed() {
            if (valueType == ValueType.NUM || valueType == ValueType.NUM_LIST) {
                if (isDecimalValue()) {
                    double minValue = getTypeNumMinValue();
                    double maxValue = getTypeNumMaxValue();

                    return minValue < 0 || maxValue < 0;
                } else {
                    // The cast truncates toward zero, so a min of -0.5 becomes 0 here and
                    // negatives are reported as not allowed for a whole-number value.
                    long minValue = (long) getTypeNumMinValue();
                    long maxValue = (long) getTypeNumMaxValue();

                    return minValue < 0 || maxValue < 0;
                }
            }

            return false;
        }

        public void setCurrentValue(Object currentValue) {
            this.currentValue = currentValue;
        }

        public void setDefaultValue(Object defaultValue) {
            this.defaultValue = defaultValue;
        }

        @Override
        public String toString() {
            // Prints the type and the raw current value, e.g. "NUM 3", or "NUM null" when no
            // current value is set.
            return getValueType() + " " + getCurrentValue();
        }
    }
}
