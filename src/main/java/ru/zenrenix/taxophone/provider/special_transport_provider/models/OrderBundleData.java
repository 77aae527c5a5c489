/*
 * A mutable holder for one bundle's details, filled by setters and read by the history screens.
 * The address list is kept whole but is read only through getFirstAddress. The time zone stays
 * null until a caller sets it, and getCachedTimeZone returns whatever was set without any lookup.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import java.util.List;

import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.timezone.models.TimeZoneInfo;

/**
 * A past or active bundle as parsed by OrderBundleDetailsDeserializer (bundle history). Times are
 * ISO-8601 strings, the duration is in hours. The time zone is filled in once it is resolved from
 * the bundle's address.
 */
public class OrderBundleData {

    private long id;

    private BundleType bundleType;

    private String startTime;

    private String finishTime;

    private int duration;

    private String comment;

    /**
     * The list passed to setAddresses is stored as is, so later changes to it show through
     * getFirstAddress.
     */
    private List<AddressAfterCreating> addresses;

    private List<Requirement> requirements;

    private TimeZoneInfo timeZone;

    public OrderBundleData() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Null when the bundle's type is not among the cached work types.
     */
    public BundleType getBundleType() {
        return bundleType;
    }

    public void setBundleType(BundleType bundleType) {
        this.bundleType = bundleType;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setAddresses(List<AddressAfterCreating> addresses) {
        this.addresses = addresses;
    }

    /**
     * The bundle's address: the server sends one, and only the first is kept. Null when there is
     * none.
     */
    public AddressAfterCreating getFirstAddress() {
        // A null or empty list gives null; otherwise entry 0 is returned and any others are
        // ignored.
        if (addresses == null || addresses.isEmpty()) {
            return null;
        }
        return addresses.get(0);
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    public void setTimeZone(TimeZoneInfo timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * The time zone resolved earlier, or null while it has not been looked up.
     */
    public TimeZoneInfo getCachedTimeZone() {
        // No lookup happens here; resolving the zone and calling setTimeZone is up to the caller.
        return timeZone;
    }
}
