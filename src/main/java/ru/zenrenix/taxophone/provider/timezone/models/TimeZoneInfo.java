/*
 * A value type for a UTC offset, read by Gson from "timezone" and "utc_offset" or built in code.
 * Comparison, equality, hash and text all go through getOffsetMinutes. For DEFAULT, that method
 * asks TimeZoneProvider each time instead of using the stored field. DEFAULT's equality and hash
 * therefore follow the company setting and can change after a reload.
 */
package ru.zenrenix.taxophone.provider.timezone.models;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.provider.timezone.TimeZoneProvider;

/**
 * A time zone as the geo service reports it: a name and the UTC offset in minutes. Two zones are
 * equal when their offsets are equal; the name is only for display.
 */
public class TimeZoneInfo {

    /**
     * UTC, used for points without coordinates.
     */
    public static final TimeZoneInfo ZERO = new TimeZoneInfo("", 0);

    /**
     * Stands for the zone configured for the taxi company; its offset is read from the settings
     * each time, so it follows a settings reload.
     */
    public static final TimeZoneInfo DEFAULT = new TimeZoneInfo(true);

    @SerializedName("timezone")
    private String name;

    @SerializedName("utc_offset")
    private int offsetMinutes;

    /**
     * Final, so Gson neither writes nor reads it; only DEFAULT has it set.
     */
    private final boolean configured;

    /**
     * The name is "" rather than null.
     */
    public TimeZoneInfo(int offsetMinutes) {
        this("", offsetMinutes);
    }

    public TimeZoneInfo(String name, int offsetMinutes) {
        this.name = name;
        this.offsetMinutes = offsetMinutes;
        this.configured = false;
    }

    /**
     * offsetMinutes stays 0 here and is never read, because configured makes getOffsetMinutes ask
     * TimeZoneProvider.
     */
    private TimeZoneInfo(boolean configured) {
        this.name = "";
        this.configured = configured;
    }

    /**
     * Offset from UTC in minutes, e.g. 180 for UTC+3 and -330 for UTC-5:30.
     */
    public int getOffsetMinutes() {
        if (configured) {
            // A new current zone is created on every call, so each equals, hashCode or compareWith
            // on DEFAULT does the same.
            return TimeZoneProvider.getInstance().createCurrentTimeZone().getOffsetMinutes();
        }
        return offsetMinutes;
    }

    /**
     * Never null; "" when the zone has no name.
     */
    public String getName() {
        // Gson leaves the name null when the "timezone" key is missing.
        return name != null ? name : "";
    }

    /**
     * Positive when this zone is ahead of the other one, negative when behind, 0 when the offsets
     * are equal.
     */
    public int compareWith(TimeZoneInfo other) {
        // For example 180 against 120 gives a positive number, and -330 against 0 a negative one.
        return Integer.compare(getOffsetMinutes(), other.getOffsetMinutes());
    }

    @Override
    public boolean equals(Object obj) {
        // Names are ignored, so two zones with different names but offset 180 are equal. DEFAULT
        // equals ZERO whenever the company offset is 0.
        return obj instanceof TimeZoneInfo && ((TimeZoneInfo) obj).getOffsetMinutes() == getOffsetMinutes();
    }

    @Override
    public int hashCode() {
        return getOffsetMinutes();
    }

    @Override
    public String toString() {
        // For example ZERO gives " (0 min)" and a zone named "MSK" with offset 180 gives "MSK (180
        // min)".
        return getName() + " (" + getOffsetMinutes() + " min)";
    }
}
