package ru.zenrenix.taxophone.provider.crew_types_provider.models;

import java.util.List;

import ru.zenrenix.taxophone.provider.base.models.BaseModel;

public class CrewTypesResult  extends BaseModel {
    private long id;
    private List<CrewType> crewTypes;

    /**
     * The Long is unboxed into a primitive field, so passing null throws here.
     */
    public CrewTypesResult(Long id, List<CrewType> crewTypes) {
        this.id = id;
        this.crewTypes = crewTypes;
    }

    public long getId() {
        return id;
    }

    public List<CrewType> getCrewTypes() {
        return crewTypes;
    }
}
