/*
 * Carries a list of crew types under a numeric id, with a version number for stored copies, as a
 * BaseModel.
 */
package ru.zenrenix.taxophone.provider.crew_types_provider.models;

import java.util.List;

import ru.zenrenix.taxophone.provider.base.models.BaseModel;

public class CrewTypesResult  extends BaseModel {
    private long id;
    private List<CrewType> crewTypes;
    /**
     * Format version of a stored copy; 0 when not set.
     */
    private int version;

    public CrewTypesResult(Long id, List<CrewType> crewTypes) {
        // The Long is unboxed into a long, so passing null throws NullPointerException.
        this.id = id;
        this.crewTypes = crewTypes;
    }

    public long getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public List<CrewType> getCrewTypes() {
        return crewTypes;
    }
}
