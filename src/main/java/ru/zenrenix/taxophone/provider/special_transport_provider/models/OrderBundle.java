/*
 * Gson model of one order bundle in a list. It is built either from server JSON or from an
 * OrderBundleData. Identity is the bundle id alone in both equals and hashCode, so list lookups
 * and removals match bundles by id whatever their other fields hold. State labels come from string
 * resources resolved once, when the class is first used.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import android.os.Build;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.timezone.models.TimeZoneInfo;

/**
 * An order-bundle item in a list
 */
public class OrderBundle {

    /**
     * Kept so that code shrinking does not strip or rename the constants that Gson maps from the
     * lowercase names.
     */
    @Keep
    public enum State {

        @SerializedName("new")
        NEW,

        @SerializedName("confirmed")
        CONFIRMED,

        @SerializedName("completed")
        COMPLETED
    }

    @SerializedName("id")
    private long bundleId;

    @SerializedName("state")
    private State state;

    @SerializedName("duration")
    private int duration;

    @SerializedName("start_time_iso8601")
    private String startTime;

    @SerializedName("comment")
    private String comment;

    @SerializedName("order_bundle_type_id")
    private int bundleTypeId;

    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;

    private TimeZoneInfo timeZone;

    private List<Requirement> requirements;

    /**
     * Indexed by State ordinal, so the labels must follow the declaration order NEW, CONFIRMED,
     * COMPLETED, and adding a state needs a label here. The labels are resolved at class load
     * through the application context, which must already exist by then.
     */
    private static final String[] STATE_LABELS = {
            TaxophoneApplication.getAppContext().getString(R.string.special_transport_list_state_new),
            TaxophoneApplication.getAppContext().getString(R.string.special_transport_list_state_confirmed),
            TaxophoneApplication.getAppContext().getString(R.string.special_transport_list_state_completed)};

    public OrderBundle() {

    }

    public OrderBundle(OrderBundleData data) {
        // Only the first address is copied, and addresses stays null when there is none. State and
        // comment are not set from the data.
        if (data != null) {
            bundleId = data.getId();
            if (data.getBundleType() != null) {
                bundleTypeId = data.getBundleType().getId();
            }
            startTime = data.getStartTime();
            duration = data.getDuration();
            if (data.getFirstAddress() != null) {
                addresses = new ArrayList<>();
                addresses.add(data.getFirstAddress());
            }
            timeZone = data.getCachedTimeZone();
            if (data.getRequirements() != null) {
                // Copies the requirement list, so later changes to the source list do not reach
                // this bundle.
                requirements = new ArrayList<>(data.getRequirements());
            }
        }
    }

    public long getBundleId() {
        return bundleId;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setBundleId(long bundleId) {
        this.bundleId = bundleId;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setAddresses(List<AddressAfterCreating> addresses) {
        this.addresses = addresses;
    }

    public void setState(State state) {
        this.state = state;
    }

    public void setTimeZone(TimeZoneInfo timeZone) {
        this.timeZone = timeZone;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setBundleTypeId(int bundleTypeId) {
        this.bundleTypeId = bundleTypeId;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    public int getDuration() {
        return duration;
    }

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    public int getBundleTypeId() {
        return bundleTypeId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        OrderBundle bundle = (OrderBundle) o;

        // Equality ignores everything but the id, so two copies of one bundle with different
        // states or times compare equal.
        return bundleId == bundle.bundleId;
    }

    public TimeZoneInfo getTimeZone() {
        return timeZone;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public State getState() {
        return state;
    }

    @Override
    public int hashCode() {
        // Both branches hash by the id. Below API level 24, where Long.hashCode is unavailable,
        // the cast keeps the low 32 bits; an id of 5, for example, hashes to 5 either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Long.hashCode(bundleId);
        } else {
            return (int) bundleId;
        }
    }

    /**
     * Returns true if the state is {@link State#NEW}
     */
    public boolean isNew() {
        // False when the state is null, as for a bundle built from OrderBundleData.
        return state != null && state == State.NEW;
    }

    public String getStateLabel() {
        // Returns an empty string when no state is set, for example for bundles built from
        // OrderBundleData.
        if (state != null) {
            return STATE_LABELS[state.ordinal()];
        } else {
            return "";
        }
    }
}
