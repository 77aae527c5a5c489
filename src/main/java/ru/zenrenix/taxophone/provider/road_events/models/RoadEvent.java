/*
 * Gson model that RoadEventProvider reads from both the list response and the create response.
 * Fields are filled from the JSON names in the annotations and exposed read-only. A field missing
 * from the JSON stays 0 if numeric and null if a string.
 */
package ru.zenrenix.taxophone.provider.road_events.models;

import com.google.gson.annotations.SerializedName;

/**
 * An event on the road reported to the company (accident, road works, traffic jam...), as the
 * server lists it in "road_events".
 */
public class RoadEvent {

    /**
     * 0 when the server omits the id.
     */
    @SerializedName("id")
    private long id;

    @SerializedName("type")
    private String type;

    @SerializedName("lat")
    private double latitude;

    @SerializedName("lon")
    private double longitude;

    @SerializedName("text")
    private String text;

    /**
     * Kept as raw text: nothing here parses or validates the timestamp.
     */
    @SerializedName("create_time_iso8601")
    private String createTime;

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getText() {
        return text;
    }

    /**
     * ISO 8601 with offset, e.g. 2017-09-26T16:56:00+03:00; may be null.
     */
    public String getCreateTime() {
        return createTime;
    }
}
