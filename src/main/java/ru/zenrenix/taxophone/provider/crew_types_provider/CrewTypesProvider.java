package ru.zenrenix.taxophone.provider.crew_types_provider;

import android.util.SparseArray;

import io.reactivex.Maybe;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.groups.CrewTypeCache;
import ru.zenrenix.taxophone.provider.crew_types_provider.groups.CrewTypeUtils;
import ru.zenrenix.taxophone.provider.crew_types_provider.groups.CrewTypesLoader;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResult;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.provider.base.models.BaseModel.NetworkState;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.provider.vtm.model.TaxiCompany;

/**
 * Singleton over CrewTypeCache. The crew types themselves are read from RequirementsHolder through
 * the cache; this class adds configuration filtering, sorting and an id-to-name lookup.
 */
public class CrewTypesProvider
{
	private static CrewTypesProvider instance;

	private CrewTypesProvider()
	{
	}

	private SparseArray<String> names = new SparseArray<>();

	private CrewTypeCache cache = new CrewTypeCache();

	/**
	 * Created lazily; the lock is taken only while instance is still null.
	 */
	public static CrewTypesProvider getInstance()
	{
		if (instance == null)
		{
			synchronized (CrewTypesProvider.class)
			{
				if (instance == null)
				{
					instance = new CrewTypesProvider();
				}
			}
		}

		return instance;
	}

	/**
	 * Names accumulate by id and are never removed here, so a type missing from a later result
	 * keeps its name. A null result or list leaves names unchanged.
	 */
	private void updateNames(CrewTypesResult result) {
		if (result == null) return;
		List<CrewType> crewTypes = result.getCrewTypes();
		if (crewTypes == null) return;
		for (CrewType type : crewTypes) {
			names.put(type.getId(), type.getName());
		}
	}

	/**
	 * Outdated when there is no result or its id differs from the company's crew-groups timestamp.
	 * For example, id 5 with timestamp 5 gives false, and a null result gives true. config is read
	 * only when result is non-null.
	 */
	public static boolean isOutdated(CrewTypesResult result, TaxiCompany config) {
		return !(result != null && result.getId() == config.getCrewGroupsTimestamp());
	}

	/**
	 * Reindexing comes before storing, so the stored copy and the selection that updateCrewTypes
	 * reapplies both see the reindexed list. Names are refreshed last from the same result.
	 */
	private CrewTypesResult applyCrewTypes(CrewTypesResult result) throws Exception
	{
		result.setNetworkState(NetworkState.NETWORK_VALID);
		CrewTypeUtils.reindexCrewTypes(result);
		CrewTypeCache.storeCrewTypes(result);
		cache.updateCrewTypes(result);
		updateNames(result);
		return result;
	}

	/**
	 * Returns the subGroups by parentId from specified list of crew types
	 */
	public List<CrewType> getSubGroups(CrewType parentCrewType) {
		return CrewTypeUtils.getSubGroups(getCurrentData(), parentCrewType);
	}


	/**
	 * Returns specified list of filtered crewTypes
	 */
	public List<CrewType> getCrewTypes(boolean withSpecialTransport) {
		// Reads the unfiltered stored data, unlike getCurrentData, so client-configuration
		// filtering does not apply here. Returns null when nothing is stored.
		final CrewTypesResult types = CrewTypeUtils.filterSpecialTypes(cache.getStoredData(), withSpecialTransport);
		if (types == null) {
			return null;
		} else {
			return types.getCrewTypes();
		}
	}

	/**
	 * returns filtered a sorted list of crew types
	 */
	public List<CrewType> getSortedCrewTypes(boolean withoutSpecialTransport, boolean withoutGroups) {
		final List<CrewType> crewTypes = CrewTypeUtils.filterCrewTypes(getCurrentData(), withoutSpecialTransport, withoutGroups);
		if (crewTypes != null && !crewTypes.isEmpty()) {
			// Sorts the list returned by filterCrewTypes in place.
			Collections.sort(crewTypes, CrewTypeUtils.comparator());
		}
		return crewTypes;
	}


	/**
	 * Selects crew type provided by id
	 * @param id found crew type id
	 */
	public void selectCrewTypeById(int id) {
		final CrewType crewType = getCrewTypeById(id);
		if (crewType != null) {
			setSelectedCrewType(crewType);
		} else {
			// For an unknown id the selection falls back to applyCrewTypes with isRequest false,
			// which uses the stored preference or the first type.
			cache.applyCrewTypes(getCurrentData(), false);
		}
	}

	public void setNetworkState(NetworkState networkState) {
		CrewTypesResult crewTypesResult = getData();
		if (crewTypesResult != null)
		{
			crewTypesResult.setNetworkState(networkState);
		}
		// A null result reaches updateCrewTypes, which ignores it.
		cache.updateCrewTypes(crewTypesResult);
	}

	/**
	 * Set by setSelectedCrewType and setCrewTypesChanged; read only through isCrewTypesChanged.
	 */
	private boolean crewTypesChanged = false;

	/**
	 * Loads crew types and applies the result.
	 * @return rx source of the applied crew types
	 */
	public Maybe<CrewTypesResult> loadCrewTypes()
	{
        Logger.getInstance().logTagged(CrewTypesProvider.class, "LOADING", "I started");
        return Maybe.fromCallable(CrewTypesLoader::loadCrewTypes).map(this::applyCrewTypes);
    }

    /**
     * Same object as cache.stream at construction time; a later reassignment of cache.stream is
     * not seen here.
     */
    private BehaviorSubject<CrewTypesResult> stream = cache.stream;

    /**
     * Returns crew type by another one with necessary parent
     */
    public CrewType getCrewTypeByType(CrewType crewType) {
        return CrewTypeUtils.findParentGroup(getSortedCrewTypesForSelection(), crewType);
    }

    public void setCrewTypesChanged(boolean changed) {
		crewTypesChanged = changed;
	}

	/**
	 * Returns crew type by id
	 */
	public CrewType getCrewTypeById(int crewTypeId) {
		CrewTypesResult data = cache.getStoredData();
		if (data == null) {
			return null;
		} else {
			for (CrewType crewType : data.getCrewTypes()) {
				if (crewType.getId().equals(crewTypeId)) {
					return crewType;
				}
			}
			return null;
		}
	}


	/**
	 *  returns current crew types result without configuration filtering
	 */
	public CrewTypesResult getData() {
		return cache.getStoredData();
	}

	/** Selects crewType and saves it into local store */
	public void setSelectedCrewType(CrewType selected)
	{
		// Set even for a null or special-transport selection. OrderModel is updated only for
		// non-null, non-special types, so choosing special transport leaves the order's previous
		// crew type.
		crewTypesChanged = true;

		cache.saveSelected(selected);

		final OrderModel orderModel = OrderModel.getInstance();

		if (orderModel != null && selected != null && !selected.isSpecialTransport())
		{
			orderModel.setCrewType(selected);
		}
	}


	/** returns true if there are crew types to choose from */
	public boolean hasCrewTypes(boolean withSpecialTransport)
	{
        List<CrewType> crewTypes;

        // With special transport the display list is checked; otherwise special types are filtered
        // out first.
        if (withSpecialTransport)
            crewTypes = CrewTypeUtils.buildDisplayList(getCurrentData());
        else
            crewTypes = CrewTypeUtils.filterCrewTypes(getCurrentData(), true, false);

        return crewTypes != null && !crewTypes.isEmpty();
	}


	/**
	 * Returns the stored data filtered by configuration.
	 * Updates names from the unfiltered stored data as a side effect.
	 */
	public CrewTypesResult getCurrentData()
	{
		final CrewTypesResult data = cache.getStoredData();

		// Names come from the unfiltered data, so ids hidden by the configuration still resolve to
		// a name.
		updateNames(data);

		return CrewTypeUtils.filterByConfig(data);
	}

	public List<Integer> getSpecialTransportIds() {
		final List<Integer> crewTypesIds = new ArrayList<>();

		final List<CrewType> crewTypes = getCrewTypes(false);

		if (crewTypes != null) {
			for (CrewType crewType : crewTypes) {
				if (crewType != null && crewType.isSpecialTransport()) {
					crewTypesIds.add(crewType.getId());
				}
			}
		}
		return crewTypesIds;
	}

	public List<Integer> getRegularTypeIds()
	{
		final List<Integer> crewTypesIds = new ArrayList<>();
		CrewTypesResult data = CrewTypesProvider.getInstance().getCurrentData();

		if (data == null) {
			return crewTypesIds;
		}

		List<CrewType> crewTypes = data.getCrewTypes();
		if (crewTypes != null && !crewTypes.isEmpty()) {
			for(CrewType crewType : crewTypes) {
				if (crewType != null && !crewType.isSpecialTransport()) {
					crewTypesIds.add(crewType.getId());
				}
			}
		}

		return crewTypesIds;
	}


	// Доступны ли экипажи заказа
	public boolean isCrewTypesAvailable()
	{
		final List<CrewType> crewTypes = getCrewTypes(false);
		return crewTypes != null && !crewTypes.isEmpty();
	}

	public CrewType getSelectedCrewType() {
		return cache.getSelectedCrewType();
	}

	/**
	 * 0 when nothing is selected.
	 */
	public int getSelectedCrewTypeId() { return cache.getSelectedCrewType() != null ? cache.getSelectedCrewType().getId() : 0; }

	/**
	 * Re-applies the crew type selection to the current data.
	 */
	public void reapplyCrewTypes() {
		cache.applyCrewTypes(getCurrentData(), true);
	}

	public void clearInstance() {
		// Clears only the static reference; callers holding the old instance keep using it.
		instance = null;
	}

	public BehaviorSubject<CrewTypesResult> getStream() {
		return stream;
	}

	/** 
	 * Selects the crew type preferred by the client configuration
	 */
	public void selectPreferredCrewType()
	{
		cache.selectPreferred();
	}

	/**
	 * Selects the preferred crew type if the current one is not allowed.
	 */
	public void selectNextCrewType()
	{
		cache.selectNext();
	}

	public SparseArray<String> getNames() {
		return names;
	}

    public boolean isCrewTypesChanged() {
		return crewTypesChanged;
	}

	public void clearCache()
	{
		CrewTypeUtils.selectDefaultCrewType();
	}

    public void clearCrewTypes() {
        CrewTypeUtils.ensureSpecialTransport();
    }

	public boolean isNormalCrewTypeSelected() {
		final CrewType crewType = getSelectedCrewType();
		return crewType != null &&
				crewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.NORMAL;
	}

    public List<CrewType> getAllCrewTypes() {
		return CrewTypeUtils.getNonSpecialCrewTypes();
    }

	public List<CrewType> getSortedCrewTypesForSelection() {
		final List<CrewType> crewTypes = CrewTypeUtils.buildDisplayList(getCurrentData());
		if (crewTypes != null && !crewTypes.isEmpty()) {
			Collections.sort(crewTypes, CrewTypeUtils.comparator());
		}
		return crewTypes;
	}

	/**
	 * The selected crew type, or the default one when none is selected.
	 */
	public CrewType getDefaultCrewType() {
		CrewType selected = getSelectedCrewType();
		return selected != null ? selected : new DefaultCrewType();
	}

	public boolean hasSpecialTransportCrewTypes() {
		return !getSpecialTransportIds().isEmpty();
	}

	/**
	 * True when there are no regular crew types to choose from.
	 */
	public boolean isEmptyCrewList() {
		return !hasCrewTypes(false);
	}

	/**
	 * The selection is a super group, so one of its sub groups must still be picked.
	 */
	public boolean isGroupSelectionRequired() {
		CrewType selected = getSelectedCrewType();
		return selected != null && selected.isSuperGroup() && selected.getParentGroupId() == null
				&& !getSubGroups(selected).isEmpty();
	}

	/**
	 * True when no cost can be shown for the route, which is how the footer's callers read it
	 * (they then show the plain or the "from" text instead of the estimate): with no selection,
	 * special transport or a hidden cost; in full mode with no crew types; otherwise when the
	 * selected type's cost is unknown.
	 */
	public boolean isCostAvailable(boolean fullMode) {
		CrewType selected = getSelectedCrewType();
		if (selected == null || selected.isSpecialTransport() || selected.isCostHidden()) {
			return true;
		}
		return fullMode ? !hasCrewTypes(false) : selected.isCostUnknown();
	}

	/**
	 * After the client's account changed: the selection is applied again and replaced when the
	 * account does not allow it.
	 */
	public void reloadCrewTypes() {
		reapplyCrewTypes();
		selectNextCrewType();
	}

	/**
	 * Picks the stored (or first) crew type again and forgets that it was changed.
	 */
	public void resetCrewTypes() {
		crewTypesChanged = false;
		cache.applyCrewTypes(getCurrentData(), false);
	}
}
