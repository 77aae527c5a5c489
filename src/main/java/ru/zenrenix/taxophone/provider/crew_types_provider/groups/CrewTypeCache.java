/*
 * Keeps the selected crew type and picks it from the unfiltered crew type result held in
 * RequirementsHolder. The choice draws on the id remembered in PreferenceStorage, the client's
 * crew group restrictions and the special transport state, and the callers shown pass the result
 * through CrewTypeUtils.filterByConfig first. updateCrewTypes stores new data, reselects and only
 * then emits on stream. selectPreferred and selectNext adjust the choice later from client info,
 * and every selection change goes through saveSelected.
 */
package ru.zenrenix.taxophone.provider.crew_types_provider.groups;

import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.provider.client.ClientTypeManager;
import ru.zenrenix.taxophone.provider.client.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResult;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.provider.memory_cache.RequirementsHolder;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.preferences.PreferenceStorage;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;

/**
 * Crew types cache model
 */
public class CrewTypeCache {


    /**
     * CrewTypesProvider exposes this same subject, which carries the unfiltered result and replays
     * the latest value to new subscribers.
     */
    public BehaviorSubject<CrewTypesResult> stream = BehaviorSubject.create();
    /**
     * Set only through saveSelected, and every path of the constructor's applyCrewTypes call fills
     * it.
     */
    private CrewType selectedCrewType;

    /**
     * Restores the selection from the last stored result. The stream gets a first value only when
     * a stored result exists, so with none, subscribers wait for updateCrewTypes.
     */
    public CrewTypeCache() {
        CrewTypesResult data = RequirementsHolder.getInstance().getCrewTypesResult();
        applyCrewTypes(CrewTypeUtils.filterByConfig(data), false);
        if (data != null) stream.onNext(data);
    }

    /**
     * Lets client restrictions override a candidate, which comes back unchanged with no client
     * info, no restrictions or no positive preferred id. Example: candidate 5, allowed [3, 7],
     * preferred 7: 5 is not allowed, so the type with id 7 is returned, or the first filtered type
     * if 7 is absent.
     */
    private CrewType resolveCrewType(CrewType decoded, boolean isRequest) {
        if(decoded == null) return new DefaultCrewType();

        ClientInfo clientInfo = ClientTypeManager.getInstance().getCurrentClientInfo();
        if (clientInfo == null) {
            return decoded;
        }

        if (!clientInfo.hasCrewGroupRestrictions()) {
            return decoded;
        }

        int configPreferredCrewTypeId = clientInfo.getPreferredCrewTypeId();
        if (configPreferredCrewTypeId <= 0) {
            return decoded;
        }

        List<Integer> allowedIds = Collections.unmodifiableList(clientInfo.getAllowedCrewTypeIds());
        // An empty allowed list counts as allowing every id.
        boolean selectedAllowed = allowedIds.isEmpty() || allowedIds.contains(decoded.getId());

        // Replacement also happens whenever isRequest is true, even for an allowed candidate.
        if (!(selectedAllowed && !isRequest)) {
            CrewTypesResult data = CrewTypeUtils.filterByConfig(getStoredData());
            if (data == null) {
                return new DefaultCrewType();
            }
            List<CrewType> crewTypes = Collections.unmodifiableList(data.getCrewTypes());
            if (crewTypes.isEmpty()) {
                return new DefaultCrewType();
            }

            for (CrewType type : crewTypes) {
                if (type != null && type.getId() == configPreferredCrewTypeId) {
                    return type;
                }
            }
            if (crewTypes.get(0) != null) {
                return crewTypes.get(0);
            } else {
                return new DefaultCrewType();
            }
        }

        return decoded;
    }

    /**
     * Only writes the shared result and neither reselects nor emits; CrewTypesProvider follows it
     * with updateCrewTypes, which does both.
     */
    public static void storeCrewTypes(CrewTypesResult data) {
        RequirementsHolder.getInstance().setCrewTypesResult(data);
    }

    private boolean containsSpecialTransport(final CrewTypesResult data)
    {
        if (data == null) {
            return false;
        }

        final List<CrewType> allTypes = data.getCrewTypes();

        if (allTypes == null || allTypes.isEmpty())
        {
            return false;
        }

        for(CrewType type : allTypes)
        {
            if (type != null && type.isSpecialTransport()) {
                return true;
            }
        }

        return false;
    }


    /**
     * An empty stored value gives -1, the same "no preference" value that saveSelected writes for
     * the default type, while -100 leads applyCrewTypes into its special transport branch.
     */
    private int getPreferredCrewGroupType() {
        String cachedValue = PreferenceStorage.getString("PreferdeCrewGroupType");

        if (cachedValue.equalsIgnoreCase("")) {
            return -1;
        } else {
            return Integer.valueOf(cachedValue);

        }
    }

    public CrewTypesResult getStoredData() {
        return RequirementsHolder.getInstance().getCrewTypesResult();
    }

    public void saveSelected(CrewType selected) {
        // The default type is stored as -1 and any other type as its id, which
        // getPreferredCrewGroupType reads back on the next applyCrewTypes.
        String storeValue = (selected instanceof DefaultCrewType) ? "-1" : String.valueOf(selected.getId());
        PreferenceStorage.putString("PreferdeCrewGroupType", storeValue);
        selectedCrewType = selected;
    }

    /**
     * Selection order: the default type when there is no result or no types, then the special
     * transport item when the stored id is -100 and the client may use it, then the active
     * non-special type with the stored id, and otherwise the first active type.
     */
    public void applyCrewTypes(CrewTypesResult result, boolean isRequest) {
        CrewType defType = new DefaultCrewType();
        if (result != null) {
                List<CrewType> crewTypes = result.getCrewTypes();
                int preferredCrewGroupType = getPreferredCrewGroupType();

                // Empty crew types
                if (crewTypes == null || crewTypes.isEmpty())
                {
                    saveSelected(defType);
                    SpecialTransportRepository.getInstance().setActive(false);
                    return;
                }
                // Get only active crew types
                List<CrewType> activeCrewTypes;

                // Hidden types are dropped only when there are several, so [A hidden, B] gives [B]
                // while a lone hidden [A] stays [A].
                if (crewTypes.size() > 1)
                {
                    activeCrewTypes = new ArrayList<>(crewTypes.size());
                    for (final CrewType crewType : crewTypes)
                    {
                        if (crewType != null && crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.HIDE)
                            activeCrewTypes.add(crewType);
                    }
                }
                else
                {
                    activeCrewTypes = new ArrayList<>(crewTypes);
                }

                // Special Transport
                if (preferredCrewGroupType == -100)
                {
                    // Without access or special transport data, special transport is switched off
                    // and selection falls through to the first-type logic below.
                    final ClientInfo clientInfo = ClientTypeManager.getInstance().getCurrentClientInfo();
                    if (clientInfo != null && clientInfo.hasSpecialTransportAccess() && containsSpecialTransport(result))
                    {
                        CrewType selectedCrewType = CrewTypeUtils.createSpecialTransportItem();
                        SpecialTransportRepository.getInstance().setActive(true);

                        saveSelected(selectedCrewType);
                        return;
                    }
                    else
                    {
                        SpecialTransportRepository.getInstance().setActive(false);
                    }
                }
                // Not Default
                else if (preferredCrewGroupType != -1)
                {
                    for (CrewType activeCrewType : activeCrewTypes)
                    {
                        if (activeCrewType.getId().equals(preferredCrewGroupType) && !activeCrewType.isSpecialTransport())
                        {
                            CrewType selectedCrewType = resolveCrewType(activeCrewType, isRequest);
                            saveSelected(selectedCrewType);
                            // Delivery mode follows the matched type even when resolveCrewType
                            // returned a different one.
                            OrderProvider.getInstance().setDeliveryMode(activeCrewType.isDelivery());
                            return;
                        }
                    }
                }

                // Special transport can be active here only from an earlier call, because the -100
                // branch has just switched it off when it falls through.
                if (SpecialTransportRepository.getInstance().isActive())
                {
                    if (activeCrewTypes.get(0).isSpecialTransport())
                    {
                        saveSelected(resolveCrewType(activeCrewTypes.get(0), isRequest));
                    }
                    else
                    {
                        saveSelected(defType);
                    }
                }
                else
                {
                    // Reads activeCrewTypes, falling back to crewTypes only when no type is active.
                    CrewType firstType = activeCrewTypes.isEmpty() ? crewTypes.get(0) : activeCrewTypes.get(0);
                    // A special transport first type is not selected itself; the generic special
                    // transport item is saved and special transport is turned on.
                    if (!firstType.isSpecialTransport()) {
                        CrewType selectedCrewType = resolveCrewType(firstType, isRequest);
                        saveSelected(selectedCrewType);
                        OrderProvider.getInstance().setDeliveryMode(firstType.isDelivery());
                    }
                    else
                    {
                        CrewType selectedCrewType = CrewTypeUtils.createSpecialTransportItem();

                        saveSelected(selectedCrewType);
                        SpecialTransportRepository.getInstance().setActive(true);
                    }
                }
        } else {
            saveSelected(defType);
            SpecialTransportRepository.getInstance().setActive(false);
        }
    }

    public CrewType getSelectedCrewType() {
        return selectedCrewType;
    }

    /**
     * Null data is ignored. Reselection runs before onNext, so subscribers that read
     * getSelectedCrewType see the new choice.
     */
    public void updateCrewTypes(CrewTypesResult data)
    {
        if (data != null) {
            RequirementsHolder.getInstance().setCrewTypesResult(data);
            applyCrewTypes(CrewTypeUtils.filterByConfig(data), false);
            stream.onNext(data);
        }
    }

	/**
	 * Forces the client's preferred type, falling back to the first filtered type when it is
	 * missing and to the default type when there is no data.
	 */
	public void selectPreferred()
	{
		ClientInfo clientInfo = ClientTypeManager.getInstance().getCurrentClientInfo();

		if (clientInfo == null) {
			return;
		}

		if (!clientInfo.hasCrewGroupRestrictions()) {
			return;
		}

		int configPreferredCrewTypeId = clientInfo.getPreferredCrewTypeId();

		if (configPreferredCrewTypeId <= 0) {
			return;
		}

		CrewTypesResult data = CrewTypeUtils.filterByConfig(getStoredData());
		CrewType selected = null;
		if (data == null) {
			selected = new DefaultCrewType();
		} else {
			List<CrewType> crewTypes = Collections.unmodifiableList(data.getCrewTypes());
			if (crewTypes.isEmpty()) {
				selected = new DefaultCrewType();
			} else {
				boolean found = false;
				for (CrewType ct : crewTypes) {
					if (ct != null && ct.getId() == configPreferredCrewTypeId) {
						selected = ct;
						found = true;
						break;
					}
				}
				if (!found) {
					selected = crewTypes.get(0);
				}
			}
		}
		saveSelected(selected);
	}

	/**
	 * Acts only when the selection is not in the allowed ids. Unlike selectPreferred, it keeps the
	 * current selection when the preferred id is absent from the data.
	 */
	public void selectNext()
	{
		ClientInfo clientInfo = ClientTypeManager.getInstance().getCurrentClientInfo();

		if (clientInfo == null)
		{
			return;
		}

		if (!clientInfo.hasCrewGroupRestrictions())
		{
			return;
		}

		CrewType selectedCrewType = getSelectedCrewType();
        if (Collections.unmodifiableList(clientInfo.getAllowedCrewTypeIds())
                .contains(selectedCrewType.getId())) {
            return;
        }

		int configPreferredCrewTypeId = clientInfo.getPreferredCrewTypeId();

		if (configPreferredCrewTypeId <= 0) {
			return;
		}

		CrewTypesResult data = CrewTypeUtils.filterByConfig(getStoredData());
		CrewType selected = null;
		if (data == null) {
			selected = new DefaultCrewType();
		} else {
			List<CrewType> crewTypes = Collections.unmodifiableList(data.getCrewTypes());
			if (crewTypes.isEmpty()) {
				selected = new DefaultCrewType();
			} else {
				// An id of -100 is the value applyCrewTypes reads as the special transport
				// preference, and that selection is kept while the client has access and the data
				// still holds special transport.
				if (selectedCrewType.getId() == -100 && clientInfo.hasSpecialTransportAccess())
				{
					for (CrewType ct : crewTypes)
					{
						if (ct != null && ct.isSpecialTransport())
						{
							return;
						}
					}
				}

				boolean found = false;
				for (CrewType ct : crewTypes) {
					if (ct != null && ct.getId() == configPreferredCrewTypeId) {
						selected = ct;
						found = true;
						break;
					}
				}
				if (!found) {
					return;
				}
			}
		}
		saveSelected(selected);
		// Pushed after saveSelected so that client info subscribers see the new selection.
		ClientTypeManager.getInstance().getClientInfoStream().onNext(clientInfo);
	}
}
