/*
 * Finds a crew for a history order by scanning the crew list held by the CrewProvider singleton.
 * One lazily created instance of this class serves all callers and holds no state of its own.
 */
package ru.zenrenix.taxophone.provider.order;

import java.util.List;

import ru.zenrenix.taxophone.provider.crew_provider.CrewProvider;
import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;

/**
 * Looks up crew details for history orders among the crews the app currently knows.
 */
public class OrderInfoProvider {
    private static OrderInfoProvider instance;

    private OrderInfoProvider() {
    }

    public static OrderInfoProvider getInstance() {
        if (instance == null) {
            // The second null check inside the lock stops two threads that both saw null outside
            // it from each building an instance.
            synchronized (OrderInfoProvider.class) {
                if (instance == null) {
                    instance = new OrderInfoProvider();
                }
            }
        }
        return instance;
    }

    /**
     * The first known crew of the order's tariff (crew type), or null. Crews carry no zone, so
     * the zone id does not narrow the search.
     */
    public Crew getCrew(int zoneId, int tariffId) {
        List<Crew> crews = CrewProvider.getInstance().getCrews();
        // When the provider has no list yet, the result is null, the same as when no crew matches.
        if (crews == null) {
            return null;
        }
        // The scan runs in list order and skips null entries, so among several crews of the tariff
        // the one nearest the front is returned.
        for (Crew crew : crews) {
            if (crew != null && crew.getCrewTypeId() == tariffId) {
                return crew;
            }
        }
        return null;
    }
}
