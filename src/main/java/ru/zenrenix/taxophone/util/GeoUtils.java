/*
 * Geographic helpers for map and crew logic: randomizing a location, bearings, the center or
 * extreme of a point set, and each crew's distance to the pickup. The reference point is the
 * pickup of the order draft held by OrderProvider, falling back to the map position saved in
 * MapSettings. updateDistances applies that choice to the crews it is given. LatLngEvaluator lets
 * property animators move a LatLng linearly between two values.
 */
package ru.zenrenix.taxophone.util;

import android.animation.TypeEvaluator;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;
import java.util.Random;

import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.provider.map.MapSettings;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.view.view.models.GpsLocation;

public class GeoUtils {

    // Returns a random point within the given radius (in meters) around the location;
    // 111320 is the approximate number of meters in one degree.
    public static Location jitterLocation(Location loc, double radiusInMeters) {
        // A latitude or longitude of exactly 0.0 counts as no fix and yields null. The copy leaves
        // the caller's Location unchanged.
        if (loc == null || loc.getLatitude() == 0.0 || loc.getLongitude() == 0.0) {
            return null;
        }

        Location copy = new Location(loc);

        double x0 = copy.getLongitude();
        double y0 = copy.getLatitude();

        double radiusInDegrees = radiusInMeters / 111320.0;

        Random random = new Random();
        double u = random.nextDouble();
        double v = random.nextDouble();
        // Taking sqrt(u) spreads points evenly over the disk's area instead of bunching them at
        // the center, and t is a uniform angle. Example: 1113.2 m is 0.01 degrees, so w lies in
        // [0, 0.01].
        double w = radiusInDegrees * Math.sqrt(u);
        double t = 2 * Math.PI * v;
        double x = w * Math.cos(t);
        double y = w * Math.sin(t);

        double latDir = Math.toRadians(y0);
        // Degrees of longitude shrink with cos(latitude), so the east-west offset is widened to
        // cover the same meters. At 60° latitude cos is 0.5, which doubles it.
        double xNew = x / Math.cos(latDir);
        double yNew = y;

        copy.setLatitude(y0 + yNew);
        copy.setLongitude(x0 + xNew);
        return copy;
    }

    /**
     * Builds a Location with an empty provider name from the map's saved coordinates.
     */
    private static Location getSavedLocation() {
        MapSettings mapSettings = MapSettings.getInstance();
        Location savedLocation = new Location("");
        savedLocation.setLatitude(mapSettings.getLatitude());
        savedLocation.setLongitude(mapSettings.getLongitude());
        return savedLocation;
    }

    /**
     * Initial great-circle bearing from start to end in degrees, clockwise from north. atan2 gives
     * -180..180, and adding 360 then taking the remainder maps it to 0..360: due west is -90, then
     * 270. Null or identical points give 0.
     */
    public float bearingBetween(LatLng startPoint, LatLng endPoint) {
        if (startPoint == null || endPoint == null || startPoint.equals(endPoint)) {
            return 0;
        }

        double lat1 = Math.PI * startPoint.latitude / 180.0;
        double lon1 = Math.PI * startPoint.longitude / 180.0;
        double lat2 = Math.PI * endPoint.latitude / 180.0;
        double lon2 = Math.PI * endPoint.longitude / 180.0;

        double dLon = lon2 - lon1;

        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        double brng = Math.atan2(y, x);

        return (float) ((Math.toDegrees(brng) + 360) % 360);
    }

    /**
     * With isOrderNeeded the saved map position is never used, so the result is null when there is
     * no draft or its pickup has no coordinates.
     */
    public static Location getOrderOrSavedLocation(boolean isOrderNeeded) {
        OrderProvider orderProvider = OrderProvider.getInstance();
        // The pickup is read from the order draft, which holds AddressBeforeCreating points.
        Order2 order = orderProvider.getOrderDetails();
        Location savedLocation = getSavedLocation();

        if (order == null) {
            return isOrderNeeded ? null : savedLocation;
        }

        AddressBeforeCreating sourceAddress = order.getSourceAddress();
        if (sourceAddress != null && sourceAddress.hasCoordinates()) {
            Location location = new Location("");
            location.setLatitude(sourceAddress.getLatitude());
            location.setLongitude(sourceAddress.getLongitude());

            return location;
        }

        return isOrderNeeded ? null : savedLocation;
    }

    /**
     * For several points, returns the center of the bounding box of the non-null ones. A single
     * point is used as it is, and an empty array gives null.
     */
    public static LatLng getCenter(GpsLocation[] points) {
        if (points == null) {
            return null;
        } else if (points.length > 1) {

            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (GpsLocation point : points) {
                if (point != null) {
                    builder.include(new LatLng(point.getLatitude(), point.getLongitude()));
                }
            }

            return builder.build().getCenter();

        } else if (points.length == 1) {
            return new LatLng(points[0].getLatitude(), points[0].getLongitude());
        }

        return null;
    }

    /**
     * A linear scan keeps the first point with the greatest or smallest latitude or longitude for
     * the direction. Ties keep the earlier point because the comparisons are strict. EAST and WEST
     * compare raw longitudes with no wrap at 180°.
     */
    public static LatLng getExtremePoint(GpsLocation[] points, Direction direction) {
        LatLng latLng = null;

        if (points == null || points.length <= 0) {
            return latLng;
        }

        for (GpsLocation location : points) {
            switch (direction) {
                case NORTH:
                    if (latLng == null || location.getLatitude() > latLng.latitude) {
                        latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    }
                    break;

                case SOUTH:
                    if (latLng == null || location.getLatitude() < latLng.latitude) {
                        latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    }
                    break;

                case EAST:
                    if (latLng == null || location.getLongitude() > latLng.longitude) {
                        latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    }
                    break;

                case WEST:
                    if (latLng == null || location.getLongitude() < latLng.longitude) {
                        latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    }
                    break;
            }
        }
        return latLng;
    }

    /**
     * Stores on each crew the geodesic distance in meters from Location.distanceTo. Nothing
     * changes when the list is null or no reference point is available.
     */
    public static void updateDistances(List<Crew> crews, boolean isOrderNeeded) {
        if (crews == null) return;

        Location orderLocation = getOrderOrSavedLocation(isOrderNeeded);
        if (orderLocation == null) return;

        for (Crew crew : crews) {
            Location crewLocation = new Location("");
            crewLocation.setLatitude(crew.getLatitude());
            crewLocation.setLongitude(crew.getLongitude());

            float distance = crewLocation.distanceTo(orderLocation);
            crew.setDistance(distance);
        }
    }

    /**
     * Exact double equality on both coordinates; if either value is null, the result is false.
     */
    public static boolean isSameLatLng(LatLng ll1, LatLng ll2) {
        return (ll1 != null && ll2 != null) && (ll1.latitude == ll2.latitude && ll1.longitude == ll2.longitude);
    }

    /**
     * Casts both animated values to LatLng, so it only suits LatLng properties. Interpolation is
     * linear in degrees: fraction 0.5 between (0,0) and (10,20) gives (5,10).
     */
    public static class LatLngEvaluator implements TypeEvaluator {
        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            return interpolate(fraction, (LatLng) startValue, (LatLng) endValue);
        }

        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double lat = a.latitude + (b.latitude - a.latitude) * fraction;
            double lng = a.longitude + (b.longitude - a.longitude) * fraction;
            return new LatLng(lat, lng);
        }
    }

    public enum Direction {
        SOUTH,
        NORTH,
        WEST,
        EAST
    }
}
