/*
 * Gives access to the requirement group held in RequirementsHolder and to the per-crew data in
 * RequirementsStorage. getCurrent reads the holder on each call; the filter and lookup methods
 * built on it return an empty list or null while no group is held. saveAndNotify writes the holder
 * and then emits the group on a BehaviorSubject. The constructor seeds that subject with any group
 * already held, so a new subscriber to getChanges receives the latest group at once. The static
 * persist writes the holder without emitting anything.
 */
package ru.zenrenix.taxophone.provider.requirements_provider.store;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResult;
import ru.zenrenix.taxophone.provider.memory_cache.RequirementsHolder;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementGroup;

/**
 * Свойства экипажа
 */
public class RequirementsRepository {

    private RequirementsStorage store;
    /**
     * Seeded in the constructor and advanced only by saveAndNotify; persist does not emit on it.
     */
    private io.reactivex.subjects.BehaviorSubject<RequirementGroup> changesSubject;

    public RequirementsRepository() {
        this.store = RequirementsStorage.getInstance();
        this.changesSubject = io.reactivex.subjects.BehaviorSubject.create();
        RequirementGroup savedRequirementGroup = RequirementsHolder.getInstance().getRequirementGroup();
        if (savedRequirementGroup != null) {
            changesSubject.onNext(savedRequirementGroup);
        }
    }

    /**
     * Сохраняет группу требований
     *
     * @param group группа требований
     */
    public static void persist(RequirementGroup group) {
        RequirementsHolder.getInstance().setRequirementGroup(group);
    }

    /**
     * @param crewType : тип экипажа
     * @return список требований, доступных конкретному экипажу
     */
    public List<Requirement> getRequirements(CrewType crewType) {
        return store.getRequirements(crewType);
    }

    /**
     * @param accountableForState : учитывать состояние
     * @param crewType            : тип экипажа
     * @return список доступных требований
     */
    public List<Requirement> getAvailableRequirements(CrewType crewType, boolean accountableForState) {
        // The filter receives the full group list and every crew type from CrewTypesProvider, or
        // null in place of the crew types when the provider has no current data.
        if (getCurrent() == null) {
            return new ArrayList<>();
        }
        CrewTypesResult crewTypesResult = CrewTypesProvider.getInstance().getCurrentData();
        List<CrewType> plainCrewTypes = crewTypesResult != null ? crewTypesResult.getCrewTypes() : null;
        return store.filterRequirements(getCurrent().getRequirements(), plainCrewTypes, crewType, accountableForState);
    }

    /**
     * @param requirementId : идентификатор требования
     * @return копия требования, если оно есть в доступных и может использоваться для
     * передачи значения в новых заказа, иначе - null
     */
    public Requirement findRequirement(final int requirementId) {
        // Returns a new Requirement built from the first match that has this id and passes
        // canUseForOrderBundles, never the held object itself; returns null when no group is held
        // or nothing matches.
        if (getCurrent() == null) {
            return null;
        }
        final List<Requirement> requirements = getCurrent().getRequirements();
        if (requirements != null && !requirements.isEmpty()) {
            for (Requirement r : requirements) {
                if (r != null && r.getId() == requirementId && r.canUseForOrderBundles()) {
                    return new Requirement(r);
                }
            }
        }
        return null;
    }

    /**
     * Reads the holder on every call instead of caching the group in a field, so a group set
     * through persist is seen here too.
     */
    public    RequirementGroup getCurrent() {
        return RequirementsHolder.getInstance().getRequirementGroup();
    }

    /**
     * Сбрасывает требования в их значение по умолчанию.
     *
     * @param requirements : список тебований
     */
    public void resetValues(List<Requirement> requirements) {
        if (requirements != null && !requirements.isEmpty()) {
            for (Requirement r : requirements) {
                // Each list item must be non-null; its current value is set to its default value.
                r.getValue().setCurrentValue(r.getValue().getDefaultValue());
            }
        }
    }

    public void updateRequirement(Requirement r, boolean addToCacheChanges) {
        store.updateRequirement(r, addToCacheChanges);
    }

    /**
     * @param crewType    : тип экипажа
     * @param ignoreState : игнорировать состояние
     * @return список требований для типа экипажа
     */
    public List<Requirement> getRequirementsForCrew(CrewType crewType, boolean ignoreState) {
        // Makes the same call as getAvailableRequirements; the flag goes into the same
        // filterRequirements argument position.
        if (getCurrent() == null) {
            return new ArrayList<>();
        }
        CrewTypesResult crewTypesResult = CrewTypesProvider.getInstance().getCurrentData();
        List<CrewType> plainCrewTypes = crewTypesResult != null ? crewTypesResult.getCrewTypes() : null;
        return store.filterRequirements(getCurrent().getRequirements(), plainCrewTypes, crewType, ignoreState);
    }

    public void clearAll() {
        store.clearAll();
    }

    public void saveAndNotify(RequirementGroup requirementGroup) {
        // The holder is written before the emit, so a subscriber that calls getCurrent sees the
        // new group.
        RequirementsHolder.getInstance().setRequirementGroup(requirementGroup);
        changesSubject.onNext(requirementGroup);
    }

    public void clearCache() {
        store.clearCache();
    }

    public io.reactivex.subjects.BehaviorSubject<RequirementGroup> getChanges() {
        return this.changesSubject;
    }
}
