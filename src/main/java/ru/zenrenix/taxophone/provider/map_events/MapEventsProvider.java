/*
 * Shares one volatile flag through a lazily created singleton, so a write from one thread is seen
 * by reads on any other.
 */
package ru.zenrenix.taxophone.provider.map_events;

/**
 * Whether a camera or zoom event of the map is in progress; marker icons are not swapped while it
 * is.
 */
public class MapEventsProvider {

    private static MapEventsProvider instance;

    /**
     * Starts false and is never reset here, so whoever sets it to true must set it back to false
     * when the event ends.
     */
    private volatile boolean eventPending;

    private MapEventsProvider() {
    }

    public static MapEventsProvider getInstance() {
        if (instance == null) {
            synchronized (MapEventsProvider.class) {
                if (instance == null) {
                    instance = new MapEventsProvider();
                }
            }
        }
        return instance;
    }

    public boolean isEventPending() {
        return eventPending;
    }

    public void setEventPending(boolean eventPending) {
        this.eventPending = eventPending;
    }
}
