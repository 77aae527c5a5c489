package ru.zenrenix.taxophone.provider.offsettime;

import ru.zenrenix.taxophone.provider.common.models.BaseModel;

public class TimeWithZone extends BaseModel {

    private long time;

    private TimeZoneData timeZone;


    /**
     * Pairs a time value with its zone; neither field is reassigned after construction.
     */
    public TimeWithZone(long time, TimeZoneData timeZone) {
        this.time = time;
        this.timeZone = timeZone;
    }

    public long getTime() {
        return time;
    }

    public TimeZoneData getTimeZone() {
        return timeZone;
    }
}
