/*
 * Keeps two catalogues in volatile fields of a lazily created singleton. Whoever loads them stores
 * them with the setters, and readers get the last stored object or null. Nothing here loads,
 * expires or copies them, so a value stays until the process ends or a setter replaces it.
 */
package ru.zenrenix.taxophone.provider.memory_cache;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResult;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementGroup;

/**
 * Process-wide memory cache of the catalogues loaded from the server: crew types and crew
 * requirements. Both are null until loaded.
 */
public class RequirementsHolder {

    private static RequirementsHolder instance;

    /**
     * Volatile, so a value set on a background thread is visible to reads on the main thread.
     */
    private volatile RequirementGroup requirementGroup;

    private volatile CrewTypesResult crewTypesResult;

    private RequirementsHolder() {
    }

    public static RequirementsHolder getInstance() {
        if (instance == null) {
            synchronized (RequirementsHolder.class) {
                if (instance == null) {
                    instance = new RequirementsHolder();
                }
            }
        }
        return instance;
    }

    public RequirementGroup getRequirementGroup() {
        return requirementGroup;
    }

    public void setRequirementGroup(RequirementGroup requirementGroup) {
        this.requirementGroup = requirementGroup;
    }

    public CrewTypesResult getCrewTypesResult() {
        return crewTypesResult;
    }

    public void setCrewTypesResult(CrewTypesResult crewTypesResult) {
        this.crewTypesResult = crewTypesResult;
    }
}
