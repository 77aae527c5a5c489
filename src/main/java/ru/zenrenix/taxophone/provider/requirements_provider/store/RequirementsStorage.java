/*
 * Singleton that joins three sources: the requirement group held by RequirementsHolder, the crew
 * type list from CrewTypesProvider, and its own map of user-changed copies. getRequirements reads
 * the first two and passes them to filterRequirements. That method walks the group's list in
 * order, drops entries that do not apply, and substitutes a stored copy wherever one exists for
 * the same id. updateRequirement fills or empties the map, clearCache empties it, and clearAll
 * also empties the holder, after which getRequirements returns an empty list. The methods that
 * touch the map are synchronized on the instance.
 */
package ru.zenrenix.taxophone.provider.requirements_provider.store;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResult;
import ru.zenrenix.taxophone.provider.memory_cache.RequirementsHolder;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementGroup;

/**
 * Picks the requirements of the loaded group that apply to a crew type, and keeps the values the
 * user has changed (by requirement id) on top of the group's own values.
 */
public class RequirementsStorage {

    private static RequirementsStorage instance;

    /**
     * Changed copies by requirement id; filterRequirements returns these in place of the group's
     * entries.
     */
    private final Map<Long, Requirement> changes = new LinkedHashMap<>();

    private RequirementsStorage() {
    }

    public static RequirementsStorage getInstance() {
        if (instance == null) {
            synchronized (RequirementsStorage.class) {
                if (instance == null) {
                    instance = new RequirementsStorage();
                }
            }
        }
        return instance;
    }

    /**
     * Requirements of the loaded group for the crew type; empty when no group is loaded.
     */
    public List<Requirement> getRequirements(CrewType crewType) {
        RequirementGroup group = RequirementsHolder.getInstance().getRequirementGroup();
        if (group == null) {
            return new ArrayList<>();
        }
        CrewTypesResult crewTypesResult = CrewTypesProvider.getInstance().getCurrentData();
        // With no crew type data, crewTypes is null and the super-group step in isApplicable is
        // skipped.
        List<CrewType> crewTypes = crewTypesResult != null ? crewTypesResult.getCrewTypes() : null;
        return filterRequirements(group.getRequirements(), crewTypes, crewType, false);
    }

    /**
     * Keeps the requirements that apply to crewType, in their order. A null or default crew type
     * takes every requirement usable in orders; special transport takes those usable for bundles.
     * A requirement without crew groups applies to every crew type; a super group takes the
     * requirements of its sub groups found in crewTypes. With accountForState only the
     * car-search acceleration requirements, the ones that can change on a created order, are
     * kept. Changed values replace the group's entries. Never null.
     */
    public synchronized List<Requirement> filterRequirements(List<Requirement> all, List<CrewType> crewTypes,
                                                             CrewType crewType, boolean accountForState) {
        List<Requirement> result = new ArrayList<>();
        if (all == null) {
            return result;
        }
        for (Requirement requirement : all) {
            if (requirement == null) {
                continue;
            }
            // This check runs before the crew type check, so with accountForState a
            // non-acceleration requirement is dropped even if it applies to the crew type.
            if (accountForState && !requirement.isCarSearchAcceleration()) {
                continue;
            }
            if (!isApplicable(requirement, crewTypes, crewType)) {
                continue;
            }
            // The lookup uses the group entry's id, so a stored copy whose id is no longer in the
            // group is never returned.
            Requirement changed = changes.get(requirement.getId());
            result.add(changed != null ? changed : requirement);
        }
        return result;
    }

    private static boolean isApplicable(Requirement requirement, List<CrewType> crewTypes, CrewType crewType) {
        // Special transport is decided first and by canUseForOrderBundles alone. Neither
        // canUseInOrders nor the crew groups are consulted for it.
        if (crewType != null && crewType.isSpecialTransport()) {
            return requirement.canUseForOrderBundles();
        }
        if (!requirement.canUseInOrders()) {
            return false;
        }
        List<Integer> crewGroups = requirement.getCrewGroups();
        // A crew type with a null or 0 id counts as the default one and takes every order-usable
        // requirement.
        if (crewType == null || crewType.getId() == null || crewType.getId() == 0
                || crewGroups == null || crewGroups.isEmpty()) {
            return true;
        }
        if (crewGroups.contains(crewType.getId())) {
            return true;
        }
        // Example: the crew type has id 10, crewTypes holds a type with id 12 whose parent group
        // id is 10, and the crew groups are [12]. The requirement applies to 10.
        if (crewTypes != null) {
            for (CrewType subType : crewTypes) {
                if (subType != null && crewType.getId().equals(subType.getParentGroupId())
                        && crewGroups.contains(subType.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With addToCacheChanges a copy of the requirement, with its current value, is kept as a
     * change; without it a kept change for that id is dropped.
     */
    public synchronized void updateRequirement(Requirement requirement, boolean addToCacheChanges) {
        if (requirement == null) {
            return;
        }
        if (addToCacheChanges) {
            // The copy is stored, not the caller's object. A second call with the same id replaces
            // the earlier copy.
            changes.put(requirement.getId(), new Requirement(requirement));
        } else {
            changes.remove(requirement.getId());
        }
    }

    /**
     * Drops the changes and the loaded group.
     */
    public synchronized void clearAll() {
        changes.clear();
        // With the holder emptied, getRequirements returns an empty list until a group is set
        // again.
        RequirementsHolder.getInstance().setRequirementGroup(null);
    }

    /**
     * Drops the changes only.
     */
    public synchronized void clearCache() {
        changes.clear();
    }
}
