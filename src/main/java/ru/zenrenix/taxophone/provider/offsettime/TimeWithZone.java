/*
 * Holds a long time value together with the TimeZoneInfo it belongs to, set only by the
 * constructor and read back through the two getters.
 */
package ru.zenrenix.taxophone.provider.offsettime;

import ru.zenrenix.taxophone.provider.base.models.BaseModel;
import ru.zenrenix.taxophone.provider.timezone.models.TimeZoneInfo;

public class TimeWithZone extends BaseModel {

    private long time;

    private TimeZoneInfo timeZone;


    public TimeWithZone(long time, TimeZoneInfo timeZone) {
        this.time = time;
        this.timeZone = timeZone;
    }

    public long getTime() {
        return time;
    }

    public TimeZoneInfo getTimeZone() {
        return timeZone;
    }
}
