/*
 * Computes how many map markers crew tracking may need, through a lazily created singleton.
 * getMaxMarkersCount asks CrewProvider for its crew limit on every call, so the result follows
 * that limit as it changes, and adds a fixed allowance for route markers.
 */
package ru.zenrenix.taxophone.provider.tracking;

import ru.zenrenix.taxophone.provider.crew_provider.CrewProvider;

/**
 * Sizes for crew tracking on the map.
 */
public class TrackingProvider {

    /**
     * Markers besides the crews: the order's route points and its own crew.
     */
    private static final int ROUTE_MARKERS_COUNT = 10;

    private static TrackingProvider instance;

    private TrackingProvider() {
    }

    public static TrackingProvider getInstance() {
        // Checked again inside the lock so that two threads racing on the first call create only
        // one instance.
        if (instance == null) {
            synchronized (TrackingProvider.class) {
                if (instance == null) {
                    instance = new TrackingProvider();
                }
            }
        }
        return instance;
    }

    /**
     * How many markers the map shows at most: the crews on offer plus the route markers.
     */
    public int getMaxMarkersCount() {
        // A negative crew limit counts as 0: a limit of -5 gives 10, and a limit of 20 gives 30.
        return Math.max(CrewProvider.getInstance().getMaxCrewCount(), 0) + ROUTE_MARKERS_COUNT;
    }
}
