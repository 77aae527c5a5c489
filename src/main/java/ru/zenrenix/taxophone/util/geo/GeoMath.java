package ru.zenrenix.taxophone.util.geo;

import android.location.Location;

import ru.zenrenix.taxophone.provider.vtm.model.Credentials;
import ru.zenrenix.taxophone.provider.vtm.model.GeoObject;
import ru.zenrenix.taxophone.util.location.source.ProviderSource;

/**
 * Distance checks on plain coordinates.
 */
public final class GeoMath {

    private GeoMath() {
    }

    /**
     * True when the point lies inside the service circle of a geo object. The radius comes from
     * the source; the centre from the source when it has one, else from the credentials' valid
     * coordinates. Without a radius or a centre the point is outside.
     */
    public static boolean isWithinRadius(double latitude, double longitude, ProviderSource source, Credentials credentials) {
        if (source == null || source.getRadius() <= 0) {
            return false;
        }

        double centerLatitude;
        double centerLongitude;
        GeoObject.GeoPoint coordinates = credentials != null ? credentials.getCoordinates() : null;
        if (source.hasCenter()) {
            centerLatitude = source.getLatitude();
            centerLongitude = source.getLongitude();
        } else if (coordinates != null && coordinates.isValid()) {
            centerLatitude = coordinates.getLatitude();
            centerLongitude = coordinates.getLongitude();
        } else {
            return false;
        }

        return distanceBetween(latitude, longitude, centerLatitude, centerLongitude) <= source.getRadius();
    }

    /**
     * Distance in metres along the earth's surface.
     */
    public static float distanceBetween(double latitude1, double longitude1, double latitude2, double longitude2) {
        float[] results = new float[1];
        Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, results);
        return results[0];
    }
}
