/*
 * Does the minute arithmetic behind TimeZoneProvider, moving dates between the device clock, the
 * configured server zone, the server clock and an order's zone. Most methods take the configured
 * zone from TimeZoneProvider.createCurrentTimeZone and the order from OrderProvider. Their results
 * therefore depend on that shared state at call time, not only on the arguments. Every shift goes
 * through a device Calendar with TimeZoneInfo minute offsets, so a returned Date is the input
 * instant moved by the computed minutes. subtractOffset and addOffset also fold in
 * getOffsetDifference, which is non-zero only for a pre-order.
 */
package ru.zenrenix.taxophone.provider.timezone.support;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.EditableOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneProvider;
import ru.zenrenix.taxophone.provider.timezone.models.TimeZoneInfo;

public class TimeZoneConverter {

    // Minutes between the device time zone and the configured one, only for a pre-order
    private static int getOffsetDifference() {
        Order2 order = OrderProvider.getInstance().getOrderDetails();
        if (order != null && order.isPreorder()) {
            TimeZoneInfo tmTimeZone = TimeZoneProvider.getInstance().createCurrentTimeZone();
            TimeZoneInfo phoneTimeZone = new TimeZoneInfo(getOffsetMinutes(Calendar.getInstance()));
            if (!tmTimeZone.equals(phoneTimeZone)) {
                // Example: phone at +180 and configured zone at +120 gives 60.
                return phoneTimeZone.getOffsetMinutes() - tmTimeZone.getOffsetMinutes();
            }
        }
        return 0;
    }

    public static String formatOrderDate(Order2 order, boolean isRoundedUp) {
        TimeZoneInfo currentTimeZone = TimeZoneProvider.getInstance().createCurrentTimeZone();
        TimeZoneInfo orderTimeZone = order.getTimeZone();

        // Each of these cases returns the order's source time string untouched, including a
        // missing zone on either side.
        if (!isRoundedUp || order.isTimeChanged() || currentTimeZone == null || orderTimeZone == null || currentTimeZone.equals(orderTimeZone)) {
            return order.getSourceTime();
        }

        // Example: configured +180 and order +120 shift the order date forward 60 minutes; with no
        // order date the shift is applied to the current time.
        int offsetDifference = currentTimeZone.getOffsetMinutes() - orderTimeZone.getOffsetMinutes();

        Calendar calendar = Calendar.getInstance();
        if (order.getDate() != null) {
            calendar.setTime(order.getDate());
            calendar.add(Calendar.MINUTE, offsetDifference);
        }

        // Same pattern fetchServerTime parses, fixed to Locale.US so the digits don't depend on
        // the device locale.
        return new SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.US).format(calendar.getTime());
    }

    public static Calendar roundUpToFiveMinutes(Calendar date) {
        // Changes only the minute field of the given calendar: 12:07 gives mod 2 and becomes
        // 12:10, 12:58 rolls to 13:00, 12:10 is kept, and seconds stay as they are.
        int mod = date.get(Calendar.MINUTE) % 5;
        if (mod != 0) {
            date.add(Calendar.MINUTE, 5 - mod);
        }
        return date;
    }

    /**
     * The flag selects the editable order's zone, or ZERO when there is no editable order, instead
     * of the order details' zone.
     */
    private static Calendar adjustCalendar(Calendar date, boolean fromEditableOrder) {
        TimeZoneInfo orderTimeZone = null;
        if (fromEditableOrder) {
            EditableOrder editableOrder = OrderProvider.getInstance().getEditableOrder();
            if (editableOrder != null) {
                orderTimeZone = editableOrder.getTimeZone();
            } else {
                orderTimeZone = TimeZoneInfo.ZERO;
            }
        } else {
            Order2 order = OrderProvider.getInstance().getOrderDetails();
            orderTimeZone = order.getTimeZone();
        }

        TimeZoneInfo currentTimeZone = TimeZoneProvider.getInstance().createCurrentTimeZone();
        TimeZoneInfo deviceTimeZone = new TimeZoneInfo(getOffsetMinutes(Calendar.getInstance()));

        // Starts with device minus configured minutes, then removes device minus order minutes.
        // Example: device +180, configured +120, order +300 gives 60 - (-120) = 180, which is
        // order minus configured. With no order zone, only device minus configured remains.
        int offsetDelta = 0;
        if (!currentTimeZone.equals(deviceTimeZone)) {
            offsetDelta = deviceTimeZone.getOffsetMinutes() - currentTimeZone.getOffsetMinutes();
        }

        if (orderTimeZone != null && !orderTimeZone.equals(deviceTimeZone)) {
            offsetDelta -= deviceTimeZone.getOffsetMinutes() - orderTimeZone.getOffsetMinutes();
        }

        if (offsetDelta != 0) {
            date.add(Calendar.MINUTE, offsetDelta);
        }

        return date;
    }

    /**
     * First moves the server time back to device time with subtractOffset, then applies the zone
     * adjustment.
     */
    public static Calendar getCalendarWithOffset(Date date, double offsetHours, boolean isRoundedUp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(subtractOffset(date, offsetHours));
        return adjustCalendar(calendar, isRoundedUp);
    }

    public static Date subtractOffset(Date date, double offsetHours) {
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(date);
        // Whole hours and leftover minutes are applied separately because Calendar.add takes
        // integers: 1.5 hours is -1 hour then -30 minutes, and -1.5 is +1 hour then +30 minutes.
        calendar.add(Calendar.HOUR_OF_DAY, -(int) offsetHours);

        int offsetMinutes = (int) Math.round((offsetHours - (int) offsetHours) * 60);
        // The pre-order difference is subtracted along with the fractional minutes.
        offsetMinutes += getOffsetDifference();

        calendar.add(Calendar.MINUTE, -offsetMinutes);

        return calendar.getTime();
    }

    public static Date convertToTimeZone(Date date, TimeZoneInfo targetTimeZone) {
        if (targetTimeZone == null) {
            return date;
        }
        TimeZoneInfo currentTimeZone = TimeZoneProvider.getInstance().createCurrentTimeZone();

        // With no configured zone, or one equal to the target, the same Date object is returned.
        if (currentTimeZone == null || currentTimeZone.equals(targetTimeZone)) {
            return date;
        }

        // Example: target +300 and configured +180 move the date forward 120 minutes; a null date
        // shifts the current time instead.
        int offsetMinutes = targetTimeZone.getOffsetMinutes() - currentTimeZone.getOffsetMinutes();

        Calendar calendar = Calendar.getInstance();
        if (date != null) {
            calendar.setTime(date);
        }
        calendar.add(Calendar.MINUTE, offsetMinutes);

        return calendar.getTime();
    }

    /**
     * Called before the new zone is stored on the order. If the order details already had a
     * different zone, their date is reset to now rounded up to five minutes and marked changed. A
     * first zone, where the old one is null, leaves the date alone.
     */
    public static void updateOrderTimeZone(TimeZoneInfo timeZoneInfo) {
        Order2 order = OrderProvider.getInstance().getOrderDetails();
        TimeZoneInfo orderTimeZone = order.getTimeZone();

        if (orderTimeZone != null && !orderTimeZone.equals(timeZoneInfo)) {
            Calendar calendar = Calendar.getInstance();
            calendar = TimeZoneProvider.getInstance().roundToFiveMinutes(calendar);
            Date adjustedDate = calendar.getTime();

            order.setTimeChanged(true);
            order.setDate(adjustedDate);
        }
    }

    public static boolean isBeforeOrderTime(Date orderDate) {
        // Once the time has been changed by a zone switch, the pre-order is never reported as
        // past.
        if (!OrderProvider.getInstance().getOrderDetails().isTimeChanged()) {
            Order2 order = OrderProvider.getInstance().getOrderDetails();
            TimeZoneInfo tmTimeZone = TimeZoneProvider.getInstance().createCurrentTimeZone();
            TimeZoneInfo currentOrderTimeZone = order.getTimeZone();
            Calendar calendar = Calendar.getInstance();
            // Starts from the device's current time moved onto the server clock, which is the
            // value compared when the order has no date.
            calendar.setTime(TimeZoneProvider.getInstance().toServerTime(calendar.getTime()));
            Date preOrderDate = order.getDate();

            // The pre-order date is shifted only when the two zones differ, by
            // configured minus order minutes. A missing pre-order date compares the current time
            // on the server's clock instead, as orderDate is a server time.
            if (tmTimeZone != null && currentOrderTimeZone != null && !tmTimeZone.equals(currentOrderTimeZone)) {
                int offsetMinutes = tmTimeZone.getOffsetMinutes() - currentOrderTimeZone.getOffsetMinutes();
                if (preOrderDate != null) {
                    calendar.setTime(preOrderDate);
                    calendar.add(Calendar.MINUTE, offsetMinutes);
                }
            } else if (preOrderDate != null) {
                calendar.setTime(preOrderDate);
            }

            // True only when the adjusted time is strictly earlier than the fetched server time;
            // equal times count as not past.
            return calendar.getTime().compareTo(orderDate) < 0;
        }
        return false;
    }

    /**
     * Includes daylight saving at the calendar's own instant; milliseconds are divided by 60000,
     * so 10800000 gives 180, and a null calendar counts as zero.
     */
    public static int getOffsetMinutes(Calendar date) {
        if (date == null) {
            return 0;
        }
        return date.getTimeZone().getOffset(date.getTimeInMillis()) / 60000;
    }

    public static String formatGmtOffset(TimeZoneInfo stationTimeZone) {
        if (stationTimeZone == null) {
            // A null zone gives an empty label.
            return "";
        }
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, stationTimeZone.getOffsetMinutes());

        int offsetMs = stationTimeZone.getOffsetMinutes() * 60000;

        // Integer division keeps the sign on both parts: -330 minutes gives hours -5 and minutes
        // -30, printed through Math.abs as GMT-05:30.
        int hours = offsetMs / 3600000;
        int minutes = offsetMs / 60000 % 60;

        String timeStr = String.format(java.util.Locale.US, "%02d:%02d", Math.abs(hours), Math.abs(minutes));
        String sign = offsetMs >= 0 ? "+" : "-";
        String gmtLabel = "GMT" + sign + timeStr;

        String tzName = stationTimeZone.getName();

        // The name is appended only when it differs from the label, compared without case.
        if (tzName.toLowerCase().equals(gmtLabel.toLowerCase())) {
            return gmtLabel;
        } else {
            return gmtLabel + " " + tzName;
        }
    }

    public static Calendar toCalendarInTimeZone(Date date, TimeZoneInfo timeZoneInfo) {
        TimeZoneInfo currentTimeZone = TimeZoneProvider.getInstance().createCurrentTimeZone();

        int offsetMinutes = 0;
        if (currentTimeZone != null && timeZoneInfo != null) {
            // A null zone on either side means no shift, but seconds and milliseconds are still
            // cleared below.
            offsetMinutes = timeZoneInfo.getOffsetMinutes() - currentTimeZone.getOffsetMinutes();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MINUTE, offsetMinutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar;
    }

    public static Date toSpecialTransportDate(Date date) {
        TimeZoneInfo currentTimeZone = TimeZoneProvider.getInstance().createCurrentTimeZone();
        Order2 order = OrderProvider.getInstance().getOrderDetails();
        TimeZoneInfo orderTimeZone = order.getTimeZone();

        int offsetMinutes = 0;
        if (currentTimeZone != null && orderTimeZone != null) {
            // Opposite sign to toCalendarInTimeZone: configured +180 and order +120 move the date
            // 60 minutes later.
            offsetMinutes = currentTimeZone.getOffsetMinutes() - orderTimeZone.getOffsetMinutes();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MINUTE, offsetMinutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    /**
     * Mirror of subtractOffset: 1.5 hours adds 1 hour then 30 minutes, plus getOffsetDifference
     * for a pre-order.
     */
    public static Date addOffset(Date date, double offsetHours) {
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(date);
        calendar.add(Calendar.HOUR_OF_DAY, (int) offsetHours);

        int minutes = (int) Math.round((offsetHours - (int) offsetHours) * 60);
        minutes += getOffsetDifference();

        calendar.add(Calendar.MINUTE, minutes);

        return calendar.getTime();
    }
}
