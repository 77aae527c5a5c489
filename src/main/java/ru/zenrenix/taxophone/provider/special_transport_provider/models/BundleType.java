/*
 * A mutable bean for a work type, filled through setters. getDurationHours merges the user's
 * choice with the server default. Equality and hash use only the id, so two instances with
 * different names or durations count as the same type in lists and sets.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import java.util.List;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * A special-transport work type ("order_bundle_types" item), built by ServiceTypeDeserializer.
 * Durations are in hours. The duration is the one the user chose; it stays 0 until set, and the
 * default duration stands in for it then.
 */
public class BundleType {

    private int id;

    private String name;

    private int defaultDuration;

    private int duration;

    private boolean canChangeDuration;

    private List<Requirement> requirements;

    public BundleType() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDefaultDuration() {
        return defaultDuration;
    }

    public void setDefaultDuration(int defaultDuration) {
        this.defaultDuration = defaultDuration;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * The chosen duration, or the default one while none is chosen.
     */
    public int getDurationHours() {
        // 0 marks "not chosen", so a chosen value of 0 cannot be told from none. For example
        // default 4 with duration 0 gives 4, and duration 6 gives 6.
        return duration != 0 ? duration : defaultDuration;
    }

    public boolean isDurationEditable() {
        return canChangeDuration;
    }

    public void setCanChangeDuration(boolean canChangeDuration) {
        this.canChangeDuration = canChangeDuration;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    /**
     * Two work types are equal when their ids match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        // The getClass check means an instance of a subclass is never equal to a plain BundleType
        // with the same id.
        return id == ((BundleType) o).id;
    }

    @Override
    public int hashCode() {
        // Matches equals. Since the id has a setter, it must not change while the object sits in a
        // hash-based collection, or lookups miss it.
        return id;
    }
}
