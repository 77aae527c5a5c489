/*
 * Represents one order as read by Gson from order_id, finish_time, sum and addresses. Callers
 * attach details later through setDetails and mark them with setDetailsLoaded. Most accessors that
 * reach into details return null while details is null. buildRequirementLines and getCrewType
 * instead check only the flag and then dereference details, so details must be set whenever the
 * flag is true. Those two methods compare the details against singleton providers: the requirement
 * catalogue, to list the options that differ from their requirement values, and the crew type
 * list, to resolve the crew type. Equality and hashing rest on orderId alone.
 */
package ru.zenrenix.taxophone.provider.order.data;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResult;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.provider.order.OrderInfoProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.details.Feedback;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.details.OrderAttribute;
import ru.zenrenix.taxophone.provider.requirements_provider.RequirementsProvider;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementGroup;
import ru.zenrenix.taxophone.util.DecimalFormatFactory;
import ru.zenrenix.taxophone.util.DecimalFormatter;
import ru.zenrenix.taxophone.util.NumberUtils;
import ru.zenrenix.taxophone.util.StringUtils;
import ru.zenrenix.taxophone.view.view.models.GpsLocation;

public class Order implements Serializable {
    /**
     * Both formats are static and shared by every order. The NUM branch of buildRequirementLines
     * changes decimalFormat's settings in place.
     */
    private static final DecimalFormat integerFormat = DecimalFormatFactory.createIntegerFormat();
    private static final DecimalFormat decimalFormat = DecimalFormatFactory.createDecimalFormat();

    @SerializedName("order_id")
    private long orderId;
    @SerializedName("finish_time")
    private String finishTime;
    @SerializedName("sum")
    private double sum;
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;

    /**
     * Set by callers, independently of setDetails. buildRequirementLines and getCrewType gate on
     * this flag rather than on details being non-null.
     */
    private boolean detailsLoaded;
    private OrderDetails details;
    /**
     * Transient, so it is left out of Java serialization and comes back null after a round trip.
     * Gson also skips transient fields by default.
     */
    private transient List<GpsLocation> viewItems;

    public long getOrderId() {
        return orderId;
    }

    public void setSum(double sum) {
        this.sum = sum;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }

    public void setAddresses(List<AddressAfterCreating> addresses) {
        this.addresses = addresses;
    }

    public void setDetails(OrderDetails details) {
        this.details = details;
    }

    public void setDetailsLoaded(boolean detailsLoaded) {
        this.detailsLoaded = detailsLoaded;
    }

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    public void setViewItems(List<GpsLocation> viewItems) {
        this.viewItems = viewItems;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public double getSum() {
        return sum;
    }

    public boolean isDetailsLoaded() {
        return detailsLoaded;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        Order order = (Order) other;

        // Only orderId takes part, so two copies of the same order with different sums or details
        // compare equal. This matches hashCode.
        return orderId == order.orderId;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits of the id into the low 32, which is the same result Long.hashCode
        // gives.
        return (int) (orderId ^ (orderId >>> 32));
    }

    public OrderDetails getDetails() {
        return details;
    }

    /**
     * The crew info is keyed by the zone and tariff ids in details, so without details there is
     * nothing to look up.
     */
    public Crew getZoneInfo() {
        if (details == null)
            return null;
        return OrderInfoProvider.getInstance().getCrew(details.getZoneId(), details.getTariffId());
    }

    public List<OrderAttribute> getOptions() {
        return details == null ? null : details.getOptions();
    }

    public Feedback getPriceDetails() {
        return details == null ? null : details.getPriceDetails();
    }

    public Fare getFare() {
        return details == null ? null : details.getFare();
    }

    public String getComment() {
        return details == null ? null : details.getComment();
    }

    public AddressAfterCreating getFirstAddress() {
        if (addresses == null || addresses.isEmpty())
            return null;
        return addresses.get(0);
    }

    public AddressAfterCreating getLastAddress() {
        if (addresses == null || addresses.isEmpty())
            return null;
        return addresses.get(addresses.size() - 1);
    }

    public List<AddressAfterCreating> getIntermediateAddresses() {
        List<AddressAfterCreating> result = new ArrayList<>();
        // With fewer than three addresses there is no stop between the first and the last, and the
        // list stays empty rather than null. Example: 4 addresses return the ones at indexes 1 and
        // 2.
        if (addresses != null && addresses.size() > 2) {
            int rightBoundary = addresses.size() - 1;
            for (int i = 1; i < rightBoundary; i++) {
                result.add(addresses.get(i));
            }
        }

        return result;
    }

    /**
     * Builds "name - value" lines for the order options whose values differ from the requirement values.
     */
    public List<String> buildRequirementLines() {
        // Each early exit returns null rather than an empty list. An empty list means the
        // requirements were checked and none of them produced a line.
        if (!detailsLoaded) {
            return null;
        }

        if (details.getOptions() == null || details.getOptions().isEmpty()) {
            return null;
        }

        RequirementGroup requirementGroup = RequirementsProvider.getInstance().getRequirementModel();
        if (requirementGroup == null) {
            return null;
        }

        List<Requirement> requirements = requirementGroup.getRequirements();
        if (requirements == null || requirements.isEmpty()) {
            return null;
        }

        List<String> result = new ArrayList<>();

        // The loop walks the requirement catalogue, not the options, so output follows catalogue
        // order. Options with no matching requirement never appear, and car search acceleration
        // entries are skipped.
        for (Requirement requirement : requirements) {
            if (requirement == null || requirement.isCarSearchAcceleration()) {
                continue;
            }

            Requirement.Value requirementVal = requirement.getValue();
            if (requirementVal == null) {
                continue;
            }

            // Takes the first option whose matchesRequirement accepts this requirement. Any
            // further matching options are ignored.
            OrderAttribute orderAttribute = findOption(details.getOptions(), requirement);
            if (orderAttribute == null) {
                continue;
            }

            String requirementValueString = null;
            switch (requirementVal.getValueType()) {
                case BOOL:
                    boolean orderAttrBoolVal = false;
                    if (orderAttribute.getBoolValue() != null) {
                        orderAttrBoolVal = orderAttribute.getBoolValue();
                    }
                    // A line appears only when the option is true and the requirement's value is
                    // false, and the line shows the name alone. A false or missing option never
                    // produces a line.
                    if (orderAttrBoolVal && orderAttrBoolVal != requirementVal.getBooleanValue()) {
                        requirementValueString = requirement.getName();
                    }
                    break;

                case ENUM:
                    // A missing number is treated as index 0.
                    double orderAttrEnumVal = 0;
                    if (orderAttribute.getNumValue() != null) {
                        orderAttrEnumVal = orderAttribute.getNumValue();
                    }
                    List<String> typeStrListValues = requirementVal.getTypeStrListValues();
                    // The size check guards the list lookup. With 3 values, an index of 3 or more
                    // skips the line.
                    if (typeStrListValues == null || typeStrListValues.size() <= orderAttrEnumVal) {
                        break;
                    }

                    String originalValue = requirementVal.getStringValue();
                    // The double is truncated to an index, so 1.7 selects entry 1.
                    String orderAttrVal = typeStrListValues.get((int) orderAttrEnumVal);
                    // When the selected entry equals the requirement's string value there is
                    // nothing to show. An empty or null entry is displayed as -.
                    if (orderAttrVal != null && orderAttrVal.equals(originalValue)) {
                        break;
                    }
                    requirementValueString = String.format("%1$s - %2$s", requirement.getName(), TextUtils.isEmpty(orderAttrVal) ? "-" : orderAttrVal);
                    break;

                case NUM_LIST:
                    double orderAttrDoubleVal = 0;
                    if (orderAttribute.getNumValue() != null) {
                        orderAttrDoubleVal = orderAttribute.getNumValue();
                    }
                    double decimalValue = requirementVal.getDecimalValue();
                    // A requirement value with no fractional part selects integer output. Example:
                    // requirement 2.0 and option 3.0 give name - 3, with the option truncated to
                    // long.
                    if (decimalValue - (int) decimalValue == 0) {
                        if (requirementVal.getDecimalValue() == orderAttrDoubleVal) {
                            break;
                        }
                        requirementValueString = String.format("%1$s - %2$s", requirement.getName(), integerFormat.format((long) orderAttrDoubleVal));
                    } else {
                        if (requirementVal.getDecimalValue() == orderAttrDoubleVal) {
                            break;
                        }
                        String orderAttrValStr = String.valueOf(orderAttrDoubleVal);
                        if (TextUtils.isEmpty(orderAttrValStr)) {
                            break;
                        }
                        // Decimal places are counted on the float form of the option value, and
                        // that count goes with decimalFormat into DecimalFormatter.
                        int decimalPlaces = NumberUtils.countDecimalPlaces((float) orderAttrDoubleVal);
                        final DecimalFormatter decimalFormatter = new DecimalFormatter(decimalFormat, decimalPlaces);
                        requirementValueString = String.format("%1$s - %2$s", requirement.getName(), decimalFormatter.formatKeepingScale(orderAttrValStr, orderAttrDoubleVal));
                    }
                    break;

                case NUM:
                    double val = 0;
                    if (orderAttribute.getNumValue() != null) {
                        val = orderAttribute.getNumValue();
                    }
                    // Decimal requirements compare with exact double equality. Integer ones
                    // truncate the requirement to long first, so a requirement of 2.9 matches an
                    // option of 2.0 and no line is added.
                    if (requirementVal.isDecimalValue()) {
                        if (requirementVal.getDecimalValue() == val) {
                            break;
                        }
                        String orderAttrValStr = String.valueOf(val);
                        if (TextUtils.isEmpty(orderAttrValStr)) {
                            break;
                        }
                        int decimalPlaces = NumberUtils.countDecimalPlaces((float) val);
                        if (decimalPlaces > 0) {
                            // This changes the shared static format, and the new minimum stays in
                            // effect for later calls until another value overwrites it.
                            decimalFormat.setMinimumFractionDigits(decimalPlaces);
                            DecimalFormatter decimalFormatter = new DecimalFormatter(decimalFormat, decimalPlaces);
                            String formatted = decimalFormatter.formatKeepingScale(orderAttrValStr, val);
                            // Takes the text after the first decimal separator of decimalFormat.
                            // If there is no separator, indexOf returns -1 and the whole string is
                            // taken.
                            String digitsAfterDecimal = formatted.substring(formatted.indexOf(decimalFormat.getDecimalFormatSymbols().getDecimalSeparator()) + 1);
                            // pad the fraction with zeros up to the expected number of decimal places
                            if (formatted.endsWith(NumberUtils.getDecimalSeparatorString())) {
                                requirementValueString = String.format("%1$s - %2$s", requirement.getName(), formatted + StringUtils.repeat("0", decimalPlaces));
                            } else if (digitsAfterDecimal.length() < decimalPlaces) {
                                // Example: with decimalPlaces 2 and a formatted string holding one
                                // fraction digit, exactly one zero is appended.
                                requirementValueString = String.format("%1$s - %2$s", requirement.getName(), formatted + StringUtils.repeat("0", decimalPlaces - digitsAfterDecimal.length()));
                            } else {
                                requirementValueString = String.format("%1$s - %2$s", requirement.getName(), decimalFormatter.formatKeepingScale(orderAttrValStr, val));
                            }
                        } else {
                            // With no fraction digits the value is cast to int here, unlike the
                            // long casts used in the other branches.
                            requirementValueString = String.format("%1$s - %2$s", requirement.getName(), integerFormat.format((int) val));
                        }
                    } else {
                        if ((long) requirementVal.getDecimalValue() == val) {
                            break;
                        }
                        requirementValueString = String.format("%1$s - %2$s", requirement.getName(), integerFormat.format((long) val));
                    }
                    break;

                case STR:
                    // A missing option string counts as empty. If the requirement's string value
                    // is null, a line is always added. An empty option is displayed as -.
                    String orderAttrStrVal = "";
                    if (orderAttribute.getStrValue() != null) {
                        orderAttrStrVal = orderAttribute.getStrValue();
                    }
                    if (requirementVal.getStringValue() != null && requirementVal.getStringValue().equals(orderAttrStrVal)) {
                        break;
                    }
                    requirementValueString = String.format("%1$s - %2$s", requirement.getName(), TextUtils.isEmpty(orderAttrStrVal) ? "-" : orderAttrStrVal);
                    break;
            }
            // Every branch that breaks early leaves the string null, so only real differences are
            // added.
            if (requirementValueString != null) {
                result.add(requirementValueString);
            }
        }

        return result;
    }

    /**
     * Only an order whose details are not loaded returns null. Several cases each fall back to a
     * new DefaultCrewType: crew type id 0, no provider data, an empty list, or no id match.
     */
    public CrewType getCrewType() {
        if (!detailsLoaded) {
            return null;
        }

        if (details.getCrewTypeId() == 0) {
            return new DefaultCrewType();
        }

        CrewTypesResult crewTypesResult = CrewTypesProvider.getInstance().getData();
        if (crewTypesResult == null) {
            return new DefaultCrewType();
        }

        List<CrewType> crewTypes = crewTypesResult.getCrewTypes();
        if (crewTypes == null || crewTypes.isEmpty()) {
            return new DefaultCrewType();
        }

        for (CrewType crewType : crewTypes) {
            // The first crew type with a matching id is returned.
            if (crewType.getId() == details.getCrewTypeId()) {
                return crewType;
            }
        }

        return new DefaultCrewType();
    }

    /**
     * Returns the first non-null option that matchesRequirement accepts. A null or empty option
     * list, or a null requirement, gives null.
     */
    public static OrderAttribute findOption(List<OrderAttribute> options, Requirement requirement) {
        if (options == null || options.isEmpty() || requirement == null) {
            return null;
        }

        for (OrderAttribute option: options) {
            if (option != null && option.matchesRequirement(requirement)) {
                return option;
            }
        }

        return null;
    }

    public List<GpsLocation> getViewItems() {
        return viewItems;
    }
}
