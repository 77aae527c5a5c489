/*
 * Gson data class for the service circle. Its fields map to the JSON keys lat, lon and radius, and
 * a missing key leaves 0. GeoMath reads it through getRadius and hasCenter to decide whether a
 * point is served.
 */
package ru.zenrenix.taxophone.util.location.source;

import com.google.gson.annotations.SerializedName;

/**
 * Service area of a geo object (city) as the server sends it: a circle given by its centre and
 * radius in metres. The centre may be absent, in which case the geo object's own coordinates are
 * the centre.
 */
public class ProviderSource {

    @SerializedName("lat")
    private double latitude;

    @SerializedName("lon")
    private double longitude;

    @SerializedName("radius")
    private double radius;

    public ProviderSource() {
    }

    public ProviderSource(double latitude, double longitude, double radius) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Radius in metres; 0 or less means the area is unknown.
     */
    public double getRadius() {
        return radius;
    }

    /**
     * Only 0,0 counts as no centre.
     */
    public boolean hasCenter() {
        // A centre on the equator or on the prime meridian still counts: 0,37.6 has a centre.
        return latitude != 0 || longitude != 0;
    }
}
