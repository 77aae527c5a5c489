/*
 * Gson fills the server fields; the transient fields are set and read during animation and are
 * never serialized. Ordering uses getTimestamp, and nearness uses isCloseTo with a ten-metre
 * radius measured by Android's distanceBetween. Exact identity uses equals over latitude,
 * longitude and time. The copy constructor carries over the server data and the distance but
 * leaves position, start time and remaining time unset.
 */
package ru.zenrenix.taxophone.provider.crew_provider.models;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;

/**
 * One point of a crew's track as the server sends it ({lat, lon, time, duration, course}), plus
 * the state the map views keep while animating the marker along it. Two points are equal when
 * their coordinates and time are equal.
 */
public class TrackPoint {

    /**
     * Points closer than this many metres count as the same place.
     */
    private static final float CLOSE_DISTANCE_METERS = 10f;

    @SerializedName("lat")
    private double latitude;

    @SerializedName("lon")
    private double longitude;

    @SerializedName("time")
    private Date time;

    /**
     * Milliseconds the marker takes to move from this point to the next one.
     */
    @SerializedName("duration")
    private long duration;

    /**
     * Heading in degrees clockwise from north as the crew's device reported it; -1 when unknown.
     */
    @SerializedName("course")
    private float course = -1;

    /**
     * Metres covered, as balanced between neighbouring points.
     */
    private transient double distance;

    /**
     * The marker's animated position; starts at the point's own coordinates.
     */
    private transient LatLng position;

    /**
     * Set when a segment's animation begins; 0 until then and in a fresh copy.
     */
    private transient long animationStartTime;

    /**
     * Time left of a segment whose animation was cancelled; 0 when none.
     */
    private transient long remainingTime;

    /**
     * Used by Gson, so the field initializer sets course to -1 and a point whose JSON lacks course
     * reads as unknown.
     */
    public TrackPoint() {
    }

    /**
     * Duration, course and distance keep their starting values of 0, -1 and 0.
     */
    public TrackPoint(double latitude, double longitude, Date time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
    }

    /**
     * Copies the server data and the distance; the animation state starts fresh.
     */
    public TrackPoint(TrackPoint other) {
        this.latitude = other.latitude;
        this.longitude = other.longitude;
        this.time = other.time;
        this.duration = other.duration;
        this.course = other.course;
        this.distance = other.distance;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * When the crew was at this point; null when the server gave no time.
     */
    public Date getTime() {
        return time;
    }

    /**
     * The time, for ordering points; a point without a time sorts first.
     */
    public Date getTimestamp() {
        // new Date(0) is the epoch, so a point without a time compares earlier than any real one.
        return time != null ? time : new Date(0);
    }

    /**
     * The time as a calendar; the current time when the point has none.
     */
    public Calendar getCalendar() {
        // A fresh Calendar starts at the current time, which is what remains when time is null.
        Calendar calendar = Calendar.getInstance();
        if (time != null) {
            calendar.setTime(time);
        }
        return calendar;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * Coordinates present: 0 in either one counts as none.
     */
    public boolean isValid() {
        // For example, (55.75, 0) is invalid although the latitude is set.
        return latitude != 0 && longitude != 0;
    }

    public boolean isCloseTo(TrackPoint other) {
        // Strictly under 10 m: points 9.9 m apart are close, and points 10 m apart are not.
        return other != null && distanceTo(other) < CLOSE_DISTANCE_METERS;
    }

    public boolean hasSamePosition(TrackPoint other) {
        // Exact double comparison, unlike isCloseTo, so points a millimetre apart differ here.
        return other != null && latitude == other.latitude && longitude == other.longitude;
    }

    /**
     * The heading reported with this point for the move to the next one; -1 when the point
     * carries none (or there is no next point), so the caller computes it from the positions.
     */
    public float getBearingTo(TrackPoint next) {
        // The next point is only checked for presence; its position plays no part.
        if (next == null || course < 0) {
            return -1;
        }
        return course;
    }

    public LatLng getLatLng() {
        if (position == null) {
            // Built lazily from the server coordinates and cached, so later setLatLng calls
            // replace what this returns.
            position = new LatLng(latitude, longitude);
        }
        return position;
    }

    public void setLatLng(LatLng position) {
        this.position = position;
    }

    public long getAnimationStartTime() {
        return animationStartTime;
    }

    public void setAnimationStartTime(long animationStartTime) {
        this.animationStartTime = animationStartTime;
    }

    public long getRemainingTime() {
        return remainingTime;
    }

    public void setRemainingTime(long remainingTime) {
        this.remainingTime = remainingTime;
    }

    private float distanceTo(TrackPoint other) {
        float[] results = new float[1];
        // Fills results[0] with the distance in metres on the ellipsoid; a one-element array is
        // enough because no bearings are asked for.
        Location.distanceBetween(latitude, longitude, other.latitude, other.longitude, results);
        return results[0];
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TrackPoint)) {
            return false;
        }
        TrackPoint other = (TrackPoint) obj;
        // Time is part of equality, so the same spot reported at two times gives two points.
        // Duration, course and animation state are ignored.
        return latitude == other.latitude && longitude == other.longitude
                && (time != null ? time.equals(other.time) : other.time == null);
    }

    @Override
    public int hashCode() {
        // Mixes both coordinates' bits with the time's hash, matching equals, so equal points
        // always hash alike.
        long bits = Double.doubleToLongBits(latitude) * 31 + Double.doubleToLongBits(longitude);
        return (int) (bits ^ (bits >>> 32)) * 31 + (time != null ? time.hashCode() : 0);
    }
}
