/*
 * Decides whether an order point falls inside the company's service circle. The radius comes from
 * MapPreferences and the centre from MapSettings on every call, so changed settings apply at once
 * and nothing is cached.
 */
package ru.zenrenix.taxophone.business.orders.area;

import ru.zenrenix.taxophone.provider.map.MapSettings;
import ru.zenrenix.taxophone.provider.map.prefs.MapPreferences;
import ru.zenrenix.taxophone.util.geo.GeoMath;

/**
 * The taxi company's service area: a circle around the company's map centre with the
 * "radius_of_taxi_service" radius in metres.
 */
public final class OrderManager {

    private OrderManager() {
    }

    /**
     * True when the point lies within the service radius of the map centre. Without a configured
     * radius (0 or less) or centre (0,0) every point counts as inside.
     */
    public static boolean isInServiceArea(double latitude, double longitude) {
        int radius = MapPreferences.getTaxiServiceRadius();
        MapSettings mapSettings = MapSettings.getInstance();
        double centerLatitude = mapSettings.getLatitude();
        double centerLongitude = mapSettings.getLongitude();
        if (radius <= 0 || (centerLatitude == 0 && centerLongitude == 0)) {
            return true;
        }
        // A point exactly on the boundary counts as inside, because the distance test uses <=.
        return GeoMath.distanceBetween(latitude, longitude, centerLatitude, centerLongitude) <= radius;
    }
}
