/*
 * Supplies static comparators, one ordering map items by the time of their first queued track
 * point and one ordering crew types as in the menu.
 */
package ru.zenrenix.taxophone.view.view.map.helpers;

import java.util.Calendar;
import java.util.Comparator;

import ru.zenrenix.taxophone.provider.crew_provider.models.TrackPoint;
import ru.zenrenix.taxophone.provider.crew_types_provider.groups.CrewTypeUtils;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.view.models.MapItem;

/**
 * Orders used by the map views.
 */
public final class MarkerComparators {

    /**
     * Not instantiable; only the static factories are used.
     */
    private MarkerComparators() {
    }

    /**
     * Items without a queued track point (routes, special markers) first, then by the time of
     * their first queued point, earliest first. New markers are then scheduled in that order, so
     * the delays between them are not negative.
     */
    public static Comparator<MapItem> markerComparator() {
        return (first, second) -> {
            Calendar firstTime = getFirstPointTime(first);
            Calendar secondTime = getFirstPointTime(second);
            if (firstTime == null || secondTime == null) {
                // Boolean.compare puts false before true: with no time on the first item and a
                // time on the second, compare(false, true) gives -1, so the first item goes first;
                // two items without times compare equal.
                return Boolean.compare(firstTime != null, secondTime != null);
            }
            // Calendar.compareTo compares instants, so calendars in different time zones are still
            // ordered by real time.
            return firstTime.compareTo(secondTime);
        };
    }

    /**
     * The order of crew types in the menu; a crew's marker shows its first crew type.
     */
    public static Comparator<CrewType> crewTypeComparator() {
        // Delegates to CrewTypeUtils, so the map and the menu share one order.
        return CrewTypeUtils.comparator();
    }

    private static Calendar getFirstPointTime(MapItem item) {
        // A null item, a missing queue and an empty queue all give null and sort as having no
        // queued point; only the head of the queue is read.
        if (item == null || item.getTrackQueue() == null) {
            return null;
        }
        TrackPoint point = item.getTrackQueue().peek();
        return point != null ? point.getCalendar() : null;
    }
}
