/*
 * A lazily created singleton that serves as the app's entry point for time zone work, wrapping
 * TimeZoneLoader's Single sources and TimeZoneConverter's arithmetic. Each load method on success
 * pushes the resolved zone into the matching order model or repository through a doOnSuccess side
 * effect. loadCurrentTime stores the server clock in orderDate and its distance from the device
 * clock in offsetHours. isPreOrderInPast, getAdjustedCalendar, toServerTime and toLocalTime read
 * those fields, so their results mean something only after that Single has succeeded. The
 * converter calls back into getInstance, so both classes share this one instance's state.
 */
package ru.zenrenix.taxophone.provider.timezone;

import android.text.format.DateFormat;

import io.reactivex.Single;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.EditableOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundleData;
import ru.zenrenix.taxophone.provider.timezone.models.TimeZoneInfo;
import ru.zenrenix.taxophone.provider.timezone.support.TimeZoneConverter;
import ru.zenrenix.taxophone.provider.timezone.support.TimeZoneLoader;

public class TimeZoneProvider {

    /**
     * Server time minus device time in hours, possibly fractional; written by setPreOrderDate and
     * read by getAdjustedCalendar, toServerTime and toLocalTime.
     */
    private double offsetHours;
    /**
     * Last server time fetched by loadCurrentTime; null until that succeeds, and the reference
     * point isPreOrderInPast compares against.
     */
    private Date orderDate;

    private static TimeZoneProvider instance;

    /**
     * Creates the instance on first use; the second null check inside the lock keeps two threads
     * that both saw null from each creating one.
     */
    public static TimeZoneProvider getInstance() {
        if (instance == null) {
            synchronized (TimeZoneProvider.class) {
                if (instance == null) {
                    instance = new TimeZoneProvider();
                }
            }
        }
        return instance;
    }

    /**
     * Thrown by TimeZoneLoader.fetchServerTime when the server time can't be read, which makes
     * loadCurrentTime's Single end with an error.
     */
    public static class TimeZoneException extends RuntimeException {
    }

    /**
     * Resolves the zone from the order details' source address and on success applies it to the
     * editable order; nothing is written when there is no editable order.
     */
    public Single<TimeZoneInfo> loadSpecialTimeZone() {
        return TimeZoneLoader.loadCurrentTimeZone()
                .doOnSuccess((timeZoneInfo -> setOrderGroupTimeZone(timeZoneInfo)));
    }

    /**
     * Same lookup as loadSpecialTimeZone, but the result is applied to the order details instead
     * of the editable order.
     */
    public Single<TimeZoneInfo> loadCurrentTimeZone() {
        return TimeZoneLoader.loadCurrentTimeZone()
                .doOnSuccess((timeZoneInfo -> setTimeZoneOnOrder(timeZoneInfo)));
    }

    /**
     * The callable runs on subscription; a failed fetch surfaces as TimeZoneException and leaves
     * offsetHours and orderDate unchanged.
     */
    public Single<Date> loadCurrentTime() {
        return Single.fromCallable((Callable<Date>) TimeZoneLoader::fetchServerTime)
                .doOnSuccess((currentTime -> setPreOrderDate(currentTime)));
    }

    /**
     * The stored setting is in whole hours, so 3 becomes 180 minutes.
     */
    private int getTimeZoneOffsetMinutes() {
        return TimeZoneLoader.getServerTimeZoneOffset() * 60;
    }

    public TimeZoneInfo getTimeZoneInfo(Order order) {
        return TimeZoneLoader.timeZoneFromOrder(order);
    }

    public TimeZoneInfo getTimeZoneInfoFromGroup(OrderBundle specialTransportGroup) {
        return TimeZoneLoader.timeZoneFromBundle(specialTransportGroup);
    }

    /**
     * Returns the data's cached zone when present, skipping the geocoder; otherwise the loaded
     * zone is written back through the data's setTimeZone.
     */
    public Single<TimeZoneInfo> getTimeZoneInfoFromGroupData(OrderBundleData specialTransportGroupData) {
        if (specialTransportGroupData.getCachedTimeZone() != null) {
            return Single.just(specialTransportGroupData.getCachedTimeZone());
        }
        return TimeZoneLoader.loadTimeZoneForRequest(specialTransportGroupData)
                .doOnSuccess((timeZoneInfo -> setRequestTimeZone(specialTransportGroupData, timeZoneInfo)));
    }

    private static void setRequestTimeZone(OrderBundleData specialTransportGroupData, TimeZoneInfo timeZoneInfo) throws Exception {
        if (timeZoneInfo != null) {
            specialTransportGroupData.setTimeZone(timeZoneInfo);
        }
    }

    public TimeZoneInfo getTimeZoneInfo(ru.zenrenix.taxophone.provider.order_provider.models.order_models.details.Order orderItem) {
        return TimeZoneLoader.timeZoneFromOrderItem(orderItem);
    }

    /**
     * The current order is read again when the result arrives, so the zone lands on whatever order
     * is current then, if any.
     */
    public Single<TimeZoneInfo> loadOrderGroupTimeZone() {
        return TimeZoneLoader.loadOrderTimeZone()
                .doOnSuccess((timeZoneInfo -> sendOrderTimeZone(timeZoneInfo)));
    }

    /**
     * On success the zone is stored in SpecialTransportRepository, the same repository that
     * supplied the bundle the lookup started from.
     */
    public Single<TimeZoneInfo> loadSpecialTransportTimeZone() {
        return TimeZoneLoader.loadSpecialTransportTimeZone()
                .doOnSuccess((timeZoneInfo -> sendSpecialTransportTimeZone(timeZoneInfo)));
    }

    private static void sendOrderTimeZone(TimeZoneInfo timeZoneInfo) throws Exception {
        if (timeZoneInfo != null) {
            Order order = OrderProvider.getInstance().getCurrentOrder();
            if (order != null) {
                order.setTimeZone(timeZoneInfo);
            }
        }
    }

    private static void sendSpecialTransportTimeZone(TimeZoneInfo timeZoneInfo) throws Exception {
        if (timeZoneInfo != null) {
            SpecialTransportRepository.getInstance().setTimeZone(timeZoneInfo);
        }
    }

    private void setOrderGroupTimeZone(TimeZoneInfo timeZoneInfo) throws Exception {
        if (timeZoneInfo != null) {
            EditableOrder editableOrder = OrderProvider.getInstance().getEditableOrder();
            if (editableOrder != null) {
                // updateOrderTimeZone checks the order details, not the editable order, for a zone
                // change and may move their date.
                setOrderTimeZone(timeZoneInfo);
                editableOrder.setTimeZone(timeZoneInfo);
            }
        }
    }

    private void setTimeZoneOnOrder(TimeZoneInfo timeZoneInfo) throws Exception {
        if (timeZoneInfo != null) {
            Order2 orderDetails = OrderProvider.getInstance().getOrderDetails();
            if (orderDetails != null) {
                // Runs before orderDetails.setTimeZone because updateOrderTimeZone compares this
                // order's old zone with the new one; swapping the lines would make them equal and
                // skip the date reset.
                setOrderTimeZone(timeZoneInfo);
                orderDetails.setTimeZone(timeZoneInfo);
            }
        }
    }

    private void setOrderTimeZone(TimeZoneInfo timeZoneInfo) {
        TimeZoneConverter.updateOrderTimeZone(timeZoneInfo);
    }

    // Stores the server time and its difference to the device time in hours
    private void setPreOrderDate(Date currentTime) throws Exception {
        orderDate = currentTime;
        Date currentDate = new Date();
        // 3.6E06 is milliseconds per hour, so a server clock 90 minutes ahead gives 1.5 and one 30
        // minutes behind gives -0.5.
        offsetHours = (double) (currentTime.getTime() - currentDate.getTime()) / 3.6E06;
    }

    /**
     * Built from the configured server zone, not from the device or an address; it is the fallback
     * used throughout the loader.
     */
    public TimeZoneInfo createCurrentTimeZone() {
        return new TimeZoneInfo(getTimeZoneOffsetMinutes());
    }

    /**
     * Returns the order's source time string unless the flag is set and the configured and order
     * zones differ; see formatOrderDate.
     */
    public String formatOrderTime(Order2 order, boolean isApplyServerOffset) {
        return TimeZoneConverter.formatOrderDate(order, isApplyServerOffset);
    }

    public String formatServerTime(Date date) {
        // Shifts a server time back to device time with offsetHours before formatting it.
        return formatTimeZoneLabel(getInstance().toLocalTime(date));
    }

    private String formatTimeZoneLabel(Date value) {
        // Uses the device's own time and date formats, joined as time then date and inserted into
        // the pre-order format resource.
        String timeString = DateFormat.getTimeFormat(TaxophoneApplication.getAppContext()).format(value);
        String dateString = DateFormat.getDateFormat(TaxophoneApplication.getAppContext()).format(value);
        return TaxophoneApplication.getAppContext().getString(R.string.requirements_views_pre_order_time_format, timeString + " " + dateString);
    }

    public String formatTimeZone(TimeZoneInfo timeZoneInfo) {
        return TimeZoneConverter.formatGmtOffset(timeZoneInfo);
    }

    /**
     * Needs loadCurrentTime to have set orderDate first; false whenever the order's time was
     * already marked changed.
     */
    public boolean isPreOrderInPast() {
        return TimeZoneConverter.isBeforeOrderTime(orderDate);
    }

    /**
     * The flag selects the editable order's zone when true and the order details' zone when false
     * for the final adjustment.
     */
    public Calendar getAdjustedCalendar(boolean isRoundedUp) {
        return TimeZoneConverter.getCalendarWithOffset(orderDate, offsetHours, isRoundedUp);
    }

    public Date toServerTime(Date date) {
        return TimeZoneConverter.addOffset(date, offsetHours);
    }

    /**
     * Applies the same hour and minute parts as toServerTime with the opposite sign.
     */
    public Date toLocalTime(Date date) {
        return TimeZoneConverter.subtractOffset(date, offsetHours);
    }

    /**
     * Moves the date by configured minus order-details minutes with seconds cleared, the reverse
     * direction of toCalendar.
     */
    public Date toServerDate(Date date) {
        return TimeZoneConverter.toSpecialTransportDate(date);
    }

    /**
     * A null zone is replaced by ZERO, so the date moves by minus the configured offset instead of
     * being returned unchanged, as convertToTimeZone does for null.
     */
    public Date convertDate(Date date, TimeZoneInfo timeZoneInfo) {
        if (timeZoneInfo != null) {
            return TimeZoneConverter.convertToTimeZone(date, timeZoneInfo);
        } else {
            return TimeZoneConverter.convertToTimeZone(date, TimeZoneInfo.ZERO);
        }
    }

    /**
     * Mutates and returns the same calendar object.
     */
    public Calendar roundToFiveMinutes(Calendar calendar) {
        return TimeZoneConverter.roundUpToFiveMinutes(calendar);
    }

    public int getOffsetMinutes(Calendar calendar) {
        return TimeZoneConverter.getOffsetMinutes(calendar);
    }

    /**
     * Shifts by target minus configured minutes and zeroes seconds and milliseconds.
     */
    public Calendar toCalendar(Date date, TimeZoneInfo timeZoneInfo) {
        return TimeZoneConverter.toCalendarInTimeZone(date, timeZoneInfo);
    }
}
