/*
 * Holds one coordinate pair with an optional capture time and converts it to the Google Maps
 * LatLng. It can be built empty for Gson, from two numbers, or from a GeoObject.GeoPoint.
 */
package ru.zenrenix.taxophone.view.view.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.provider.vtm.model.GeoObject;

/**
 * A point on the map. Gson reads route points from the server as {"lat": .., "lon": ..}.
 */
public class GpsLocation {

    @SerializedName("lat")
    private double latitude;

    @SerializedName("lon")
    private double longitude;

    /**
     * When the point was taken, in ms; 0 when unknown. Not sent to or read from the server.
     */
    private transient long time;

    /**
     * An empty instance is (0, 0), which isValid reports as no point until both setters have given
     * it non-zero values.
     */
    public GpsLocation() {
    }

    public GpsLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public GpsLocation(GeoObject.GeoPoint point) {
        this(point.getLatitude(), point.getLongitude());
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * An exact 0 in either coordinate counts as no point, as in GeoObject.GeoPoint.isValid.
     */
    public boolean isValid() {
        return latitude != 0 && longitude != 0;
    }

    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }

    @Override
    public String toString() {
        // Gives "lat,lon" in Java's default double format, such as 55.75,37.61, with no space.
        return latitude + "," + longitude;
    }
}
