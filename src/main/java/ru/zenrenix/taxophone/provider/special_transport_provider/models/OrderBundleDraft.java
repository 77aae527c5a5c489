/*
 * Assembles the body for creating an order bundle from an Order2 and the CheckOrderResult of its
 * availability check. Duration and bundle type come from the option selected in
 * SpecialTransportRepository. Priority and vehicles come from the check result, and addresses from
 * the order. The start time is reformatted as ISO 8601 in the device's current time zone.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneProvider;
import ru.zenrenix.taxophone.provider.timezone.models.TimeZoneInfo;
import ru.zenrenix.taxophone.util.DateUtils;

public class OrderBundleDraft {

    @SerializedName("order_bundle_type_id")
    private int orderBundleTypeId;

    @SerializedName("duration")
    private int duration;

    @SerializedName("start_time_iso8601")
    private String startTime;

    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;

    @SerializedName("vehicles")
    private List<VehicleAssignment> vehicles;

    @SerializedName("comment")
    private String comment;

    @SerializedName("priority")
    private int priority;

    /**
     * Used when a slot has no start or end time, so that vehicle entry carries a null string for
     * the missing time.
     */
    public static final String NULL_VALUE = null;

    /**
     * Takes the order time from TimeZoneProvider as fourteen digits: four for the year, then two
     * each for month, day, hour, minute and second. It copies them into a Calendar field by field
     * and formats the result with the current zone's offset.
     */
    private static String formatStartTime(Order2 order) {
        String startTimeString = TimeZoneProvider.getInstance().formatOrderTime(order, false);
        Pattern pattern = Pattern.compile("^(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})$");
        Matcher matcher = pattern.matcher(startTimeString);
        // If the string does not match the pattern, the calendar keeps the current moment, and
        // that moment is formatted instead of the order time.
        Calendar c = Calendar.getInstance();
        TimeZoneInfo timeZone = TimeZoneProvider.getInstance().createCurrentTimeZone();

        // groupCount is fixed at 6 by this pattern, so the match alone decides.
        if (matcher.matches() && matcher.groupCount() == 6) {
            c.set(Calendar.YEAR, Integer.parseInt(matcher.group(1)));
            // Следует вычесть 1 из-за того что месяц начинается с нуля
            c.set(Calendar.MONTH, Integer.parseInt(matcher.group(2)) - 1);
            c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(matcher.group(3)));
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(matcher.group(4)));
            c.set(Calendar.MINUTE, Integer.parseInt(matcher.group(5)));
            c.set(Calendar.SECOND, Integer.parseInt(matcher.group(6)));
        }
        return DateUtils.formatIso8601(c.getTime(), timeZone);
    }

    public OrderBundleDraft(Order2 order, CheckOrderResult result) {
        this.comment = order.getComment();
        // With no selected option, duration and bundle type id remain zero.
        BundleType bundleType = SpecialTransportRepository.getInstance().getSelectedOption();

        if (bundleType != null) {
            this.duration = bundleType.getDuration();
            this.orderBundleTypeId = bundleType.getId();
        }

        this.priority = result.getPriority();
        this.startTime = formatStartTime(order);
        // Vehicles becomes null rather than an empty list when the result has no slots.
        this.vehicles = buildVehicles(result);
        this.addresses = new ArrayList<>();
        // Null addresses in the order are skipped; each other address is converted to the
        // after-creating form.
        for (final AddressBeforeCreating address : order.getAddresses()) {
            if (address != null) {
                this.addresses.add(new AddressAfterCreating(address));
            }
        }
    }

    /**
     * Converts each slot into a VehicleAssignment. Each assignment gets the slot's crew type id,
     * its times formatted in the device's current zone, and the car, driver and crew ids from the
     * slot's crew.
     */
    private List<VehicleAssignment> buildVehicles(final CheckOrderResult result) {
        final List<VehicleAssignment> assignments = new ArrayList<>();
        final List<VehicleSlot> slots = result.getSlots();

        // Returns null before any time-zone lookup, so an empty slot list never reaches the
        // exception below.
        if (slots.isEmpty()) {
            return null;
        }
        TimeZoneInfo timeZone = TimeZoneProvider.getInstance().createCurrentTimeZone();
        if (timeZone == null) {
            throw new IllegalStateException("required parameter not exists");
        }

        for (final VehicleSlot slot : slots) {
            // Slots without a crew type are skipped. Each remaining slot needs a non-null
            // crewInfo; slots that CheckOrderResult builds from vehicles always have one.
            if (slot == null || slot.crewType == null) continue;

            String start = slot.startDate != null ?
                    DateUtils.formatIso8601(slot.startDate, timeZone) : OrderBundleDraft.NULL_VALUE;
            String end = slot.endDate != null ?
                    DateUtils.formatIso8601(slot.endDate, timeZone) : OrderBundleDraft.NULL_VALUE;
            assignments.add(new VehicleAssignment(
                    slot.crewType.getId(),
                    start,
                    end,
                    slot.crewInfo.getCarId(),
                    slot.crewInfo.getDriverId(),
                    slot.crewInfo.getId()));
        }
        return assignments;
    }
}
