/*
 * Formats and parses dates in three forms: the server wire format (yyyyMMddHHmmss), display
 * strings, and ISO 8601 strings with an offset. Order times pass through getOrderDate or
 * getScheduledDate. Each parses the source time as a server date, converts it with
 * TimeZoneProvider using the order's zone or TimeZoneInfo.DEFAULT, and then formats it with
 * formatDateTimeWithPrefix or the system date and time formats. Display formats mostly take their
 * locale from LocaleProvider, while server formats use Locale.US. Formatters are created inside
 * each call rather than kept in static fields, so no formatter state is shared between calls.
 */
package ru.zenrenix.taxophone.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.locale.LocaleProvider;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.EditableOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneProvider;
import ru.zenrenix.taxophone.provider.timezone.models.TimeZoneInfo;

public class DateUtils {
    /**
     * The wire format is 14 digits with no separators: 26 Sep 2017 16:56:00 becomes
     * 20170926165600. Locale.US keeps the digits ASCII whatever the user's locale, and the fields
     * are rendered in the device's default time zone.
     */
    public static String formatServerDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        return format.format(date);
    }

    /**
     * Date and time for display, e.g. "26.09.2017 16:56". A null date is formatted as the current
     * time.
     */
    public static String formatDateTime(Date date) {
        Locale locale = LocaleProvider.getInstance().getLocale();
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm", locale);
        return format.format(date != null ? date : new Date());
    }

    /**
     * Builds the maintenance notice from a string resource. Without cancelOrder, one template gets
     * the date and time. With cancelOrder, a second template also gets the duration as a third
     * argument. A null date means now. The chosen template must accept exactly what is passed: two
     * strings, plus an integer when cancelOrder is set.
     */
    public static String getTechWorkMessage(Date date, int duration, boolean cancelOrder) {
        if (date == null) {
            date = new Date();
        }

        String message = TaxophoneApplication.getAppContext().getResources()
                .getString(R.string.special_transport_create_order_tech_work_time);

        if (cancelOrder) {
            message = TaxophoneApplication.getAppContext().getResources().getString(R.string.special_transport_create_order_tech_work_time_duration);
        }

        Locale locale = LocaleProvider.getInstance().getLocale();

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", locale);
        String dateStr = dateFormat.format(date);

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", locale);
        String timeStr = timeFormat.format(date);

        if (cancelOrder) {
            return String.format(message, dateStr, timeStr, duration);
        } else {
            return String.format(message, dateStr, timeStr);
        }
    }

    /**
     * Fills the tech-work message resource with the text. Null or empty text gives an empty string
     * instead of a template with a blank in it.
     */
    public static String formatTechWorkMessage(String text) {
        if (!TextUtils.isEmpty(text)) {
            return String.format(TaxophoneApplication.getAppContext().getResources()
                            .getString(R.string.special_transport_create_order_tech_work_time_msg)
                    , text);
        }

        return "";
    }

    /**
     * Same as formatDateTime but with a slash between date and time, e.g. 26.09.2017/16:56. A null
     * date formats the current time.
     */
    public static String formatDateTimeSlash(Date date) {
        Locale locale = LocaleProvider.getInstance().getLocale();
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy/HH:mm", locale);
        if (date != null) {
            return format.format(date);
        } else {
            return format.format(new Date());
        }
    }

    /**
     * Formats the date as an ISO 8601 string with the offset of the given time zone.
     * Sample: 2017-09-26T16:56:00+03:00
     */
    public static String formatIso8601(Date date,
                                       TimeZoneInfo timeZoneInfo) {
        // Year to second are read from a Calendar in the device's default zone. Only the suffix
        // comes from timeZoneInfo, and nothing converts the fields into that zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        DecimalFormat df = new DecimalFormat("00");

        // Worked offsets: -90 minutes gives sign '-', hours abs(-90/60)=1 and minutes
        // abs(-90%60)=30, so the suffix is -01:30; 180 gives +03:00. An offset of exactly 0 takes
        // the '-' branch and yields -00:00.
        return String.format(Locale.ENGLISH, "%1$s-%2$s-%3$sT%4$s:%5$s:%6$s%7$s%8$s:%9$s"
                , cal.get(Calendar.YEAR)
                , df.format(cal.get(Calendar.MONTH) + 1)
                , df.format(cal.get(Calendar.DAY_OF_MONTH))
                , df.format(cal.get(Calendar.HOUR_OF_DAY))
                , df.format(cal.get(Calendar.MINUTE))
                , df.format(cal.get(Calendar.SECOND))
                , (timeZoneInfo.getOffsetMinutes() > 0 ? "+" : "-")
                , df.format(Math.abs(timeZoneInfo.getOffsetMinutes() / 60))
                , df.format(Math.abs(timeZoneInfo.getOffsetMinutes() % 60))
        );
    }

    /**
     * An unparseable string is logged and replaced by the current time, so callers never see a
     * ParseException. A bad server value shows up as now.
     */
    public static Date parseServerDate(String dateStr) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        try {
            return format.parse(dateStr);
        } catch (ParseException e) {
            Logger.getInstance().logException(e);
            return new Date();
        }
    }

    /**
     * Same fallback as parseServerDate, with an extra guard that also maps a null parse result to
     * the current time.
     */
    public static Date parseServerDateOrNow(String dateStr) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        try {
            Date date = format.parse(dateStr);
            return date != null ? date : new Date();
        } catch (ParseException e) {
            Logger.getInstance().logException(e);
            return new Date();
        }
    }

    /**
     * A null order gives null, which getOrderDateTime and getOrderTimeWithZone pass on as a null
     * string.
     */
    private static Date getOrderDate(Order order) {
        if (order == null) {
            return null;
        }

        // The order's source time string is parsed as a server date. It is then converted with the
        // order's time zone data, or the default when none is set.
        Date orderDateTime = DateUtils.parseServerDate(order.getSourceTime());
        return order.getTimeZone() != null
                ? TimeZoneProvider.getInstance().convertDate(orderDateTime, order.getTimeZone())
                : TimeZoneProvider.getInstance().convertDate(orderDateTime, TimeZoneInfo.DEFAULT);
    }

    /**
     * Same conversion as getOrderDate, for an editable order's source time string. An unparseable
     * string becomes the current time before the zone conversion.
     */
    private static Date getScheduledDate(EditableOrder order) {
        if (order == null) {
            return null;
        }
        Date orderDateTime = parseServerDate(order.getSourceTimeString());
        if (order.getTimeZone() != null) {
            return TimeZoneProvider.getInstance().convertDate(orderDateTime, order.getTimeZone());
        } else {
            return TimeZoneProvider.getInstance().convertDate(orderDateTime, TimeZoneInfo.DEFAULT);
        }
    }

    /**
     * Uses the user's system short date and time formats, joined by a comma and a line break so
     * date and time appear on two lines. A null order gives null.
     */
    public static String getOrderDateTime(Order order) {
        String orderDateTime = null;
        Date orderDate = getOrderDate(order);
        if (orderDate != null) {
            orderDateTime = DateFormat.getDateFormat(TaxophoneApplication.getAppContext()).format(orderDate) + ", \n" + DateFormat.getTimeFormat(TaxophoneApplication.getAppContext()).format(orderDate);
        }

        return orderDateTime;
    }

    /**
     * With timeZoneSet, the time is filled into the prefix template and the taxi time zone note is
     * appended in parentheses. Without it, the result is just dd.MM.yy HH:mm.
     */
    public static String getOrderTimeWithZone(Order order, boolean timeZoneSet) {
        String orderDateTime = null;
        Date orderDate = getOrderDate(order);
        if (orderDate != null) {
            orderDateTime = formatDateTimeWithPrefix(orderDate, timeZoneSet)
                    + (timeZoneSet ? " (" + TaxophoneApplication.getAppContext().getString(R.string.taxi_time_zone_msg) + ")" : "");
        }

        return orderDateTime;
    }

    /**
     * Same as getOrderTimeWithZone, for an editable order's scheduled time.
     */
    public static String getScheduledTimeWithZone(EditableOrder order, boolean timeZoneSet) {
        String orderDateTime = null;
        Date orderDate = getScheduledDate(order);
        if (orderDate != null) {
            orderDateTime = formatDateTimeWithPrefix(orderDate, timeZoneSet)
                    + (timeZoneSet ? " (" + TaxophoneApplication.getAppContext().getString(R.string.taxi_time_zone_msg) + ")" : "");
        }

        return orderDateTime;
    }

    /**
     * Uses the device default locale, not LocaleProvider (the lint warning is suppressed for
     * that). When timeZoneSet is true, the plain "date time" result is replaced by the prefix
     * template, filled with date then time.
     */
    @SuppressLint("SimpleDateFormat")
    private static String formatDateTimeWithPrefix(Date date, boolean timeZoneSet) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");
        String strDate = dateFormat.format(date);

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        String strTime = timeFormat.format(date);

        String result = strDate + " " + strTime;
        if (timeZoneSet) {
            result = String.format(TaxophoneApplication.getAppContext().getString(R.string.prior_order_time_prefix), strDate, strTime);
        }

        return result;
    }

    // Returns the current server time minus 90 seconds
    public static Date getCutoffTime() {
        // The device time is first shifted to server time by TimeZoneProvider. Then 90 seconds are
        // subtracted through Calendar so minute and hour rollovers are handled, e.g. 12:01:00
        // becomes 11:59:30.
        long timeS = 90;

        Date serverDate = TimeZoneProvider.getInstance().toServerTime(new Date());

        Calendar cal = Calendar.getInstance();
        cal.setTime(serverDate);
        cal.add(Calendar.SECOND, (int) -timeS);
        Date dateBefore = cal.getTime();

        return dateBefore;
    }


    /**
     * Both bounds are exclusive. A null end makes the range open, and then only actDate after
     * startDate is checked.
     */
    public static boolean isBetween(Date actDate, Date startDate, Date endDate) {
        // A null actDate or startDate yields false rather than throwing.
        if (actDate == null || startDate == null) {
            return false;
        }

        if (endDate == null) {
            return actDate.after(startDate);
        }

        return actDate.after(startDate) && actDate.before(endDate);
    }

    /**
     * Parses the date and time of an ISO 8601 string into a calendar; the offset is ignored.
     * Sample: 2017-09-26T16:56:00+03:00
     */
    public static Calendar parseIsoToCalendar(String fullDate) {
        // Starts from the current time, so empty or non-matching input returns now. A matched
        // string keeps the current milliseconds, since only year to second are set.
        Calendar result = Calendar.getInstance();

        if (TextUtils.isEmpty(fullDate)) {
            return result;
        }

        //    2017-09-28T18:11:00+03:00
        Pattern pattern = Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})([+-])(\\d{2}):(\\d{2})$");

        Matcher matcher = pattern.matcher(fullDate);
        if (matcher.matches() && matcher.groupCount() == 9) {
            try {
                result.set(Calendar.YEAR, Integer.parseInt(matcher.group(1)));
                // Calendar months are zero-based, hence the minus one: "09" becomes 8, September.
                result.set(Calendar.MONTH, Integer.parseInt(matcher.group(2)) - 1);
                result.set(Calendar.DAY_OF_MONTH, Integer.parseInt(matcher.group(3)));
                result.set(Calendar.HOUR_OF_DAY, Integer.parseInt(matcher.group(4)));
                result.set(Calendar.MINUTE, Integer.parseInt(matcher.group(5)));
                result.set(Calendar.SECOND, Integer.parseInt(matcher.group(6)));
            } catch (NumberFormatException | NullPointerException e) {
                Logger.getInstance().logException(e);
            }
        }

        return result;
    }

    /**
     * Parses the offset of an ISO 8601 string into a time zone offset in minutes.
     * Sample: 2017-09-26T16:56:00+03:00
     */
    public static TimeZoneInfo parseIsoOffset(String fullDate) {
        // Uses the same pattern as parseIsoToCalendar but reads only the sign and offset groups. A
        // string that does not match leaves the sign null and both parts 0, so the offset is 0
        // minutes.
        String offsetSign = null;
        int offsetHours = 0;
        int offsetMins = 0;

        Pattern pattern = Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})([+-])(\\d{2}):(\\d{2})$");

        Matcher matcher = pattern.matcher(fullDate);
        if (matcher.matches() && matcher.groupCount() == 9) {
            offsetSign = matcher.group(7);
            offsetHours = Integer.parseInt(matcher.group(8));
            offsetMins = Integer.parseInt(matcher.group(9));
        }

        // Example: +03:00 gives 3*60+0 = 180, and -05:30 gives 330 negated to -330.
        int result = offsetHours * 60 + offsetMins;

        if (TextUtils.equals(offsetSign, "-")) {
            result = -result;
        }

        return new TimeZoneInfo(result);
    }

    /**
     * Delegates to parseIsoToCalendar and zeroes every time field, including milliseconds. The
     * result is midnight of the parsed date in the device zone, or of today when parsing fails.
     */
    public static Calendar parseIsoToStartOfDay(String fullDate) {
        Calendar calendar = parseIsoToCalendar(fullDate);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
