/*
 * Lazily created singleton over two stores: a RequirementsCache of the values chosen per crew
 * type, and a RequirementsRepository that holds the loaded requirement group and publishes it
 * through a BehaviorSubject. loadRequirements fetches the group, marks it NETWORK_VALID, persists
 * it and hands it to the repository, whose changes reach subscribers of getUpdates. Most readers
 * return the stores' lists sorted by requirement index, with a null crew type replaced by
 * DefaultCrewType where they check for it. reset clears the repository and drops the instance, so
 * the next getInstance builds new stores.
 */
package ru.zenrenix.taxophone.provider.requirements_provider;

import io.reactivex.Completable;
import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.zenrenix.taxophone.provider.base.models.BaseModel;
import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.requirements_provider.store.RequirementsCache;
import ru.zenrenix.taxophone.provider.requirements_provider.store.RequirementsFetcher;
import ru.zenrenix.taxophone.provider.requirements_provider.store.RequirementsHelper;
import ru.zenrenix.taxophone.provider.requirements_provider.store.RequirementsRepository;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementGroup;
import ru.zenrenix.taxophone.provider.vtm.model.TaxiCompany;

public class RequirementsProvider {

    private static RequirementsProvider instance;
    private final RequirementsCache cache;
    private final RequirementsRepository storage;
    /**
     * Taken once from the repository in the constructor and handed out unchanged by getUpdates.
     */
    private final io.reactivex.subjects.BehaviorSubject<RequirementGroup> updates;

    private RequirementsProvider() {
        cache = new RequirementsCache();
        storage = new RequirementsRepository();
        updates = storage.getChanges();
    }

    public static RequirementsProvider getInstance() {
        if (instance == null) {
            synchronized (RequirementsProvider.class) {
                // Checked again under the lock so that a thread which waited here does not build a
                // second instance.
                if (instance == null) {
                    instance = new RequirementsProvider();
                }
            }
        }
        return instance;
    }

    private static int compareRequirements(Requirement firstReq, Requirement secondReq) {
        // Ascending by index: indexes 3 and 7 give -4, so 3 sorts first.
        return firstReq.getIndex() - secondReq.getIndex();
    }

    private RequirementGroup markValidAndSave(RequirementGroup requirements) throws Exception {
        // The state is set before both saves so the persisted and the published group carry
        // NETWORK_VALID.
        requirements.setNetworkState(BaseModel.NetworkState.NETWORK_VALID);
        RequirementsRepository.persist(requirements);
        storage.saveAndNotify(requirements);

        return requirements;
    }

    public static boolean isChanged(RequirementGroup actual, TaxiCompany current) {
        // True when nothing is loaded or the group's id differs from the company's requirements
        // timestamp; current must not be null when actual is non-null.
        return actual == null
                || actual.getId() != current.getRequirementsTimestamp();
    }

    private void resetStorage() {
        storage.clearAll();
    }

    public List<Requirement> getCachedRequirements(Boolean isChanged) {
        // The list is sorted in place and a null result is passed through.
        List<Requirement> requirements = cache.getChangedRequirements(isChanged);
        if (requirements != null) {
            Collections.sort(requirements, getComparator());
        }

        return requirements;
    }

    public List<Requirement> getRequirementsForCrew(CrewType crew) {
        // Each non-null requirement is returned as a copy, so caller edits do not reach the stored
        // objects; an empty list is returned as it came.
        List<Requirement> list = storage.getAvailableRequirements(crew, false);
        Collections.sort(list, getComparator());
        List<Requirement> result = new ArrayList<>();
        if (list == null || list.isEmpty()) {
            return list;
        }

        for (Requirement requirement : list) {
            if (requirement == null) {
                continue;
            }
            result.add(new Requirement(requirement));
        }

        return result;
    }

    public List<Requirement> getAllRequirements(CrewType type, Boolean isChanged) {
        List<Requirement> result = new ArrayList<>();
        // Changed values come first, then the crew's remaining ones; removeAll relies on
        // Requirement.equals, so a changed entry displaces its original only when equals matches
        // them.
        List<Requirement> changedRequirements = cache.getChangedRequirements(isChanged);
        List<Requirement> actualRequirements = cache.getRequirementsForCrew(type, isChanged);

        if (changedRequirements != null && !changedRequirements.isEmpty()) {
            result.addAll(changedRequirements);
        }

        if (actualRequirements != null && !actualRequirements.isEmpty()) {
            // a changed requirement goes out once, with its changed value
            actualRequirements.removeAll(result);
            result.addAll(actualRequirements);
        }

        return result;
    }

    public List<Requirement> getRequirementsByType(CrewType crew, boolean isChanged) {
        // Callers may pass null; it falls back to the default crew type.
        if (crew == null) {
            crew = new DefaultCrewType();
        }

        List<Requirement> list = cache.getRequirementsForCrew(crew, isChanged);
        if (list != null) {
            Collections.sort(list, getComparator());
        }

        return list;
    }

    public Requirement getRequirementAt(int index) {
        return storage.findRequirement(index);
    }

    public void saveRequirements(List<Requirement> requirements) {
        storage.resetValues(requirements);
    }

    /**
     * Кешируем
     */
    public void cacheRequirements(CrewType type, List<Requirement> requirements) {
        if (type == null) {
            type = new DefaultCrewType();
        }

        // An empty or null list is ignored, so this cannot clear a crew's values; clearCacheFor
        // does that.
        if (requirements == null || requirements.isEmpty()) {
            return;
        }

        cache.putRequirements(type, requirements);
    }

    public void cacheRequirement(CrewType type, Requirement requirement) {
        if (type == null) {
            type = new DefaultCrewType();
        }

        if (requirement == null) {
            return;
        }

        cache.putRequirement(type, requirement);
    }

    public void updateValidation(BaseModel.NetworkState state) {
        RequirementGroup requirementGroup = getRequirementModel();
        // The current group must exist. It is the object the holder already keeps, so storing it
        // again only publishes the new state.
        requirementGroup.setNetworkState(state);
        storage.saveAndNotify(requirementGroup);
    }

    public void storeRequirement(Requirement unit, boolean isFresh) {
        storage.updateRequirement(unit, isFresh);
    }

    /**
     * Загружаем требования, помечаем их валидными и сохраняем
     */
    public Completable loadRequirements() {
        Logger.getInstance().logTagged(RequirementsProvider.class, "LOADING", "I started");
        // The fetch runs only on subscription; a null result completes empty with nothing saved,
        // and exceptions from fetching or saving surface as the Completable's error.
        return Maybe.fromCallable(RequirementsFetcher::fetchRequirements)
                .map(this::markValidAndSave)
                .ignoreElement();
    }

    public List<Requirement> getStoredRequirements(CrewType crew) {
        // Unlike getRequirementsForCrew, this returns the stored objects themselves, sorted, with
        // the flag set to true.
        List<Requirement> values = storage.getRequirementsForCrew(crew, true);
        Collections.sort(values, getComparator());
        return values;
    }

    /**
     * Сохраняем
     */
    public void storeAll(List<Requirement> requirements) {
        if (requirements == null) {
            return;
        }

        for (Requirement requirement : requirements) {
            // Each requirement is stored as fresh.
            storeRequirement(requirement, true);
        }
    }

    public Comparator<Requirement> getComparator() {
        return RequirementsProvider::compareRequirements;
    }

    public List<Requirement> getRequirementsOrEmpty(CrewType crew) {
        List<Requirement> list = storage.getRequirements(crew);
        // Never returns null, so callers can iterate without a check.
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * Кешируем
     */
    public void replaceCache(List<Requirement> requirements) {
        cache.addRequirements(requirements);
    }

    public void clearCacheFor(CrewType crew) {
        cache.removeCrew(crew);
    }

    public boolean hasRequirements() {
        // Builds copies for the selected crew type only to test whether any exist.
        return !getRequirementsForCrew(CrewTypesProvider.getInstance().getSelectedCrewType()).isEmpty();
    }

    public RequirementGroup getRequirementModel() {
        return storage.getCurrent();
    }

    public void resetCrewRequirements(CrewType actCrewType) {
        RequirementsHelper.addRelatedCrewTypes(cache, actCrewType);
        RequirementsHelper.syncRequirements(cache, actCrewType);
    }

    public List<Requirement> getRequirementsForCurrentCrew() {
        return getRequirementsOrEmpty(CrewTypesProvider.getInstance().getSelectedCrewType());
    }

    public void clearSavedRequirements() {
        storage.clearCache();
    }

    public void reset() {
        resetStorage();
        // Callers holding the old instance keep using its cleared repository; getInstance returns
        // a new one.
        instance = null;
    }

    public io.reactivex.subjects.BehaviorSubject<RequirementGroup> getUpdates() {
        return updates;
    }

    public boolean isRequirementsRequired() {
        // Required when the selected crew type has requirements or the order provider reports
        // orders or a pending order with requirements.
        if (hasRequirements()) {
            return true;
        }

        if (OrderProvider.getInstance().hasOrdersWithRequirements()) {
            return true;
        }

        if (OrderProvider.getInstance().hasPendingOrderRequirements()) {
            return true;
        }

        return false;
    }

    public void clearCache() {
        cache.clearRequirements();
    }

    public void clearAllCaches() {
        cache.clearRequirements();
        cache.removeCrew(null);
    }

    /**
     * The whole loaded catalogue, or with usableInOrdersOnly only the requirements an order may
     * carry; null when nothing is loaded.
     */
    public List<Requirement> getRequirements(boolean usableInOrdersOnly) {
        RequirementGroup group = getRequirementModel();
        // Returns a new list of the group's own objects, not copies; null entries are dropped.
        if (group == null || group.getRequirements() == null) {
            return null;
        }
        List<Requirement> result = new ArrayList<>();
        for (Requirement requirement : group.getRequirements()) {
            if (requirement != null && (!usableInOrdersOnly || requirement.canUseInOrders())) {
                result.add(requirement);
            }
        }
        return result;
    }

    /**
     * Same as getRequirementsByType(crew, false): the values chosen for the crew type.
     */
    public List<Requirement> getSelectedRequirements(CrewType crew) {
        return getRequirementsByType(crew, false);
    }

    /**
     * Puts back chosen values (e.g. from the cached order) for the selected crew type.
     */
    public void setSelectedRequirements(List<Requirement> requirements) {
        // Goes through cacheRequirements, so an empty or null list changes nothing.
        cacheRequirements(CrewTypesProvider.getInstance().getSelectedCrewType(), requirements);
    }

}
