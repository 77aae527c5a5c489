/*
 * Orders bundles by start time. Each bundle's time is shifted by the difference between its own
 * time-zone offset and the device's current offset, so both times are compared on one scale. Null
 * bundles sort after all others.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import java.util.Calendar;
import java.util.Comparator;

import ru.zenrenix.taxophone.provider.timezone.TimeZoneProvider;
import ru.zenrenix.taxophone.provider.timezone.models.TimeZoneInfo;
import ru.zenrenix.taxophone.util.DateUtils;

public class OrderBundleComparator implements Comparator {

    public int compareBundles(OrderBundle o1, OrderBundle o2) {

        if (o1 == null && o2 == null) {
            return 0;
        } else if (o1 == null) {
            return 1;
        } else if (o2 == null) {
            return -1;
        }

        TimeZoneInfo systemTimeZone = TimeZoneProvider.getInstance()
                .createCurrentTimeZone();

        Calendar c1 = DateUtils.parseIsoToCalendar(o1.getStartTime());
        Calendar c2 = DateUtils.parseIsoToCalendar(o2.getStartTime());

        // With a bundle offset of 180 minutes and a system offset of 120, c1 moves forward 60
        // minutes before the comparison. A bundle with no time zone is compared as parsed.
        if (o1.getTimeZone() != null && o1.getTimeZone() != systemTimeZone) {
            c1.add(Calendar.MINUTE, o1.getTimeZone().getOffsetMinutes() - systemTimeZone.getOffsetMinutes());
        }
        if (o2.getTimeZone() != null && o2.getTimeZone() != systemTimeZone) {
            c2.add(Calendar.MINUTE, o2.getTimeZone().getOffsetMinutes() - systemTimeZone.getOffsetMinutes());
        }

        return c1.compareTo(c2);
    }

    @Override
    public int compare(Object o1, Object o2) {
        // The raw Comparator casts both arguments, so only OrderBundle instances or nulls may be
        // sorted with it.
        return compareBundles((OrderBundle) o1, (OrderBundle) o2);
    }
}
