/*
 * Lazily created singleton with a single check. isLocationValid rejects null, NaN and exact 0,0
 * positions, then bounds latitude by MAX_LATITUDE and longitude by 180, both in absolute value.
 */
package ru.zenrenix.taxophone.provider.region;

import com.google.android.gms.maps.model.LatLng;

/**
 * The region a map position may be reported from: real coordinates inside the part of the globe
 * the maps draw (Web Mercator stops at about 85 degrees of latitude). 0,0 is the maps' value for
 * "no position" and is left out.
 */
public class RegionProvider {

    private static final double MAX_LATITUDE = 85.05112878;

    private static final double MAX_LONGITUDE = 180.0;

    private static RegionProvider instance;

    private RegionProvider() {
    }

    public static RegionProvider getInstance() {
        if (instance == null) {
            synchronized (RegionProvider.class) {
                if (instance == null) {
                    instance = new RegionProvider();
                }
            }
        }
        return instance;
    }

    public boolean isLocationValid(LatLng position) {
        if (position == null || Double.isNaN(position.latitude) || Double.isNaN(position.longitude)) {
            return false;
        }
        // Both values must be zero to be rejected: 0,37.6 still reaches the range check.
        if (position.latitude == 0 && position.longitude == 0) {
            return false;
        }
        // The bounds are inclusive, so a longitude of -180 passes while a latitude of 85.1 fails.
        return Math.abs(position.latitude) <= MAX_LATITUDE && Math.abs(position.longitude) <= MAX_LONGITUDE;
    }
}
