/*
 * Static helpers that narrow requirement caches to one crew type. addRelatedCrewTypes removes from
 * a RequirementsCache every crew type, other than the given one, that CrewTypesProvider lists for
 * the given type's delivery flag. syncRequirements rebuilds the RequirementsProvider cache so that
 * it holds only car-search-acceleration requirements that are also stored for that crew type. Both
 * do nothing when the crew type is null.
 */
package ru.zenrenix.taxophone.provider.requirements_provider.store;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.requirements_provider.RequirementsProvider;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class RequirementsHelper {

    /**
     * Удаляет из кэша требования смежных с текущим экипажей.
     *
     * @param requirementsCache - Кэш требований
     * @param crewType          - Текущий экипаж
     */
    public static void addRelatedCrewTypes(RequirementsCache requirementsCache, CrewType crewType) {
        // Nothing is removed while OrderProvider has no crew types cache.
        if (OrderProvider.getInstance().getCrewTypesCache() != null) {
            if (crewType != null) {
                List<CrewType> relatedCrewTypes = CrewTypesProvider.getInstance().getSortedCrewTypes(false, crewType.isDelivery());
                if (relatedCrewTypes != null && !relatedCrewTypes.isEmpty()) {
                    for (CrewType relatedCrewType : relatedCrewTypes) {
                        // Types are compared by id, so the current type's entry stays even when
                        // the list holds a different object with the same id.
                        if (relatedCrewType != null && !relatedCrewType.getId().equals(crewType.getId())) {
                            requirementsCache.removeCrew(relatedCrewType);
                        }
                    }
                }
            }
        }
    }

    /**
     * Оставляет в кэше только те требования ускорения поиска автомобиля, которые доступны передаваемому типу экипажа
     *
     * @param requirementsCache - кэш требований
     * @param crewType          - экипаж, для которого надо оставить требования
     */
    public static void syncRequirements(RequirementsCache requirementsCache, CrewType crewType) {
        if (requirementsCache != null && crewType != null) {
            List<Requirement> storedRequirements = RequirementsProvider.getInstance().getStoredRequirements(crewType);

            // The cached requirements are copied into new objects before clearCache below, so the
            // copies survive the clear.
            List<Requirement> cachedRequirements = RequirementsProvider.getInstance().getCachedRequirements(false);
            List<Requirement> updateRequirements = new ArrayList<>();
            if (cachedRequirements != null && !cachedRequirements.isEmpty()) {

                for (Requirement requirement : cachedRequirements) {
                    if (requirement != null) {
                        updateRequirements.add(new Requirement(requirement));
                    }
                }
            }

            // The cache is emptied even when nothing will be put back, so a crew type with no
            // matching requirements ends up with an empty cache.
            RequirementsProvider.getInstance().clearCache();

            List<Requirement> cachedUpdateRequirements = new ArrayList<>();
            //Находим обновляемые требования
            if (!updateRequirements.isEmpty()) {
                for (Requirement requirement : updateRequirements) {
                    if (requirement != null && requirement.isCarSearchAcceleration()) {
                        // contains relies on Requirement equality, so a copy matches a stored
                        // requirement that is equal to it.
                        if (storedRequirements.contains(requirement)) {
                            cachedUpdateRequirements.add(requirement);
                        }
                    }
                }
            }
            if (!cachedUpdateRequirements.isEmpty()) {
                RequirementsProvider.getInstance().replaceCache(cachedUpdateRequirements);
            }
        }
    }
}
