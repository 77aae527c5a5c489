/*
 * Filters, groups and orders the crew types held in a CrewTypesResult for the current city and
 * client. filterByConfig and filterSpecialTypes narrow a result by city binding, the client's
 * allowed group ids and special transport access. filterByConfig also folds all matching special
 * transport entries into one synthetic item, and buildDisplayList replaces SUPER_GROUP entries
 * with one synthetic header per parent id. reindexCrewTypes writes list positions into each
 * entry's order, which compareCrewTypes, exposed through comparator, later reads.
 * selectDefaultCrewType and ensureSpecialTransport read and write the selection kept by the
 * CrewTypesProvider singleton.
 */
package ru.zenrenix.taxophone.provider.crew_types_provider.groups;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.cleaner.AppCleaner;
import ru.zenrenix.taxophone.provider.client.ClientTypeManager;
import ru.zenrenix.taxophone.provider.client.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResult;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;
import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.provider.vtm.model.GeoObject;

public class CrewTypeUtils {

    /**
     * Ranks first by the ordinal of CrewGroupProperties, then by order. Two NORMAL entries compare
     * by order. A pair of different kinds, or two entries of the same kind other than NORMAL and
     * SUPER_GROUP, gets the ordinal comparison, so two DELIVERY entries compare equal. A null
     * argument gives 0, and a null kind on either side falls through to a plain order comparison.
     */
    private static int compareCrewTypes(CrewType ct1, CrewType ct2) {
        if (ct1 == null || ct2 == null) {
            return 0;
        }

        CrewType.CrewGroupProperties prop1 = ct1.getCrewGroupProperties();
        CrewType.CrewGroupProperties prop2 = ct2.getCrewGroupProperties();
        if (prop1 != null && prop2 != null) {
            int compare = Integer.compare(prop1.ordinal(), prop2.ordinal());
            if (prop1 == CrewType.CrewGroupProperties.NORMAL && prop2 == CrewType.CrewGroupProperties.NORMAL) {
                return Integer.compare(ct1.getOrder(), ct2.getOrder());
            } else if (prop1 != CrewType.CrewGroupProperties.SUPER_GROUP || prop2 != CrewType.CrewGroupProperties.SUPER_GROUP) {
                return compare;
            }
            // Super groups are ordered by their first sub group
            List<CrewType> ctListOne = CrewTypesProvider.getInstance().getSubGroups(ct1);
            List<CrewType> ctListTwo = CrewTypesProvider.getInstance().getSubGroups(ct2);
            if (ctListOne.isEmpty() || ctListTwo.isEmpty()) {
                return compare;
            }
            ct1 = ctListOne.get(0);
            ct2 = ctListTwo.get(0);
        }
        return Integer.compare(ct1.getOrder(), ct2.getOrder());
    }


    /**
     * Collects the SUPER_GROUP entries whose parent group id equals crewType's id, in input order,
     * and skips an entry that is its own parent. Null arguments or an empty list give an empty
     * list, never null.
     */
    public static List<CrewType> getSubGroups(CrewTypesResult crewTypesResult, CrewType crewType) {
        List<CrewType> result = new ArrayList<>();
        if (crewTypesResult == null || crewType == null
                || crewTypesResult.getCrewTypes() == null || crewTypesResult.getCrewTypes().isEmpty()) {
            return result;
        }
        List<CrewType> crewTypeList = crewTypesResult.getCrewTypes();
        for (CrewType ct : crewTypeList) {
            if (ct != null) {
                if (ct.getCrewGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP
                        && ct.getParentGroupId() != null && ct.getParentGroupId().equals(crewType.getId())
                        && !ct.getParentGroupId().equals(ct.getId())) {
                    result.add(ct);
                }
            }
        }
        return result;
    }

    /**
     * Returns null, not an empty list, when the result or its list is null or empty. NORMAL
     * entries are always kept and DELIVERY entries only with includeDelivery. Any other entry is
     * kept only when includeSpecialTransport is set and it is special transport, and a DELIVERY
     * entry that fails the second test still reaches that third one.
     */
    public static List<CrewType> filterCrewTypes(CrewTypesResult crewTypesResult,
                                                 boolean includeSpecialTransport,
                                                 boolean includeDelivery) {
        if (crewTypesResult == null) {
            return null;
        }
        List<CrewType> crewTypes = crewTypesResult.getCrewTypes();
        if (crewTypes == null || crewTypes.isEmpty()) {
            return null;
        }
        List<CrewType> crewTypeList = new ArrayList<>();
        for (CrewType ct : crewTypes) {
            if (ct != null) {
                CrewType.CrewGroupProperties properties = ct.getCrewGroupProperties();
                if (properties == CrewType.CrewGroupProperties.NORMAL) {
                    crewTypeList.add(ct);
                } else if (properties == CrewType.CrewGroupProperties.DELIVERY
                        && includeDelivery) {
                    crewTypeList.add(ct);
                } else if (includeSpecialTransport && ct.isSpecialTransport()) {
                    crewTypeList.add(ct);
                }
            }
        }
        return crewTypeList;
    }

    /**
     * Builds the synthetic entry that filterByConfig and ensureSpecialTransport use for special
     * transport. Integer.valueOf throws NumberFormatException if the id string resource is not a
     * decimal number. The crew group id -100 differs from the -101 used by createSuperGroup, so
     * the two synthetic kinds never share a group id.
     */
    static CrewType createSpecialTransportItem() {
        CrewType specialTransport = new CrewType();
        specialTransport.setId(Integer.valueOf(TaxophoneApplication.getAppContext().getString(R.string.special_transport_item_item_id)));
        specialTransport.setName(TaxophoneApplication.getAppContext().getString(R.string.special_transport_request_title));
        specialTransport.setCrewGroupId(Integer.valueOf(-100));
        specialTransport.setSpecialTransport(true);
        specialTransport.setCrewMapIcon(7);
        specialTransport.setCrewGroupProperties(CrewType.CrewGroupProperties.SPECIAL_TRANSPORT);

        return specialTransport;
    }

    /**
     * A NORMAL type is its own parent, and the list is not consulted for it. Otherwise returns the
     * first entry whose id equals the parent group id. Returns null when the parent id is null or
     * nothing matches.
     */
    public static CrewType findParentGroup(List<CrewType> crewTypeList, CrewType crewTypeItem) {
        if (crewTypeItem != null && crewTypeItem.getCrewGroupProperties() == CrewType.CrewGroupProperties.NORMAL) {
            return crewTypeItem;
        }
        if (crewTypeList == null || crewTypeList.isEmpty() || crewTypeItem == null
                || crewTypeItem.getParentGroupId() == null) {
            return null;
        }
        for (CrewType ct : crewTypeList) {
            if (ct == null) {
                continue;
            }
            if (crewTypeItem.getParentGroupId().equals(ct.getId())) {
                return ct;
            }
        }
        return null;
    }

    /**
     * The header takes the sub group's parent id as its own id. Sub groups that share a parent
     * therefore map to headers with equal ids, which containsCrewGroup uses to keep only one of
     * them. No name is set, and subGroupItem must be non-null.
     */
    private static CrewType createSuperGroup(CrewType subGroupItem) {
        CrewType superGroupItem = new CrewType();
        superGroupItem.setCrewGroupProperties(CrewType.CrewGroupProperties.SUPER_GROUP);
        superGroupItem.setId(subGroupItem.getParentGroupId());
        superGroupItem.setCrewGroupId(Integer.valueOf(-101));
        return superGroupItem;
    }

    //FILTER CREW TYPES//
    public static CrewTypesResult filterByConfig(CrewTypesResult pCrewTypesResult) {
        // Returns the input object itself when it has no entries, there is no current city or the
        // city id is 0. Otherwise it returns a new CrewTypesResult with the same id and version.
        // Special transport entries are never copied one by one: if any of them matches the city
        // and the client has access, one synthetic item is appended at the end.
        if (pCrewTypesResult == null
                || pCrewTypesResult.getCrewTypes() == null
                || pCrewTypesResult.getCrewTypes().isEmpty()) {
            return pCrewTypesResult;
        }
        GeoObject city = CityProvider.getInstance().getCurrentCity();
        List<CrewType> crewTypeList = pCrewTypesResult.getCrewTypes();
        boolean isSpecialTransport = false;
        List<CrewType> newCrewTypeList = new ArrayList<>();
        if (city == null) {
            return pCrewTypesResult;
        } else if (city.getId() == 0) {
            return pCrewTypesResult;
        }
        final int crewTypeListSize = crewTypeList.size();
        CrewType crewTypeItem;
        ClientInfo client = ClientTypeManager.getInstance().getCurrentClientInfo();
        // An empty allowed-id list counts as no restriction and falls through to the loop below.
        // Example: allowed ids [3, 5] and city-matching A (group 3), B (group 4) and special S,
        // with access, give [A, special item].
        if (client != null && client.hasCrewGroupRestrictions()) {
            List<Integer> GTypes = Collections.unmodifiableList(client.getAllowedCrewTypeIds());
            if (!GTypes.isEmpty()) {
                for (int i = 0; i < crewTypeListSize; i++) {
                    crewTypeItem = crewTypeList.get(i);
                    // Entries must be non-null and have a non-null crew group id, because the
                    // Integer is unboxed here.
                    int id = crewTypeItem.getCrewGroupId();
                    if (crewTypeItem.isSpecialTransport()) {
                        if (isMatchingGeoObject(city, crewTypeItem)
                                && isSpecialTransportAllowed(client, crewTypeItem)) {
                            isSpecialTransport = true;
                        }
                    } else if (isMatchingGeoObject(city, crewTypeItem) && GTypes.contains(id)) {
                        newCrewTypeList.add(crewTypeList.get(i));
                    }
                }
                if (isSpecialTransport) {
                    CrewType crewType = createSpecialTransportItem();
                    if (!newCrewTypeList.contains(crewType)) {
                        newCrewTypeList.add(crewType);
                    }
                }
                CrewTypesResult filteredData = new CrewTypesResult(pCrewTypesResult.getId(), newCrewTypeList);
                filteredData.setVersion(pCrewTypesResult.getVersion());
                return filteredData;
            }
        }
        // With a null client, isSpecialTransportAllowed is false, so only the non-special entries
        // bound to the city remain.
        for (int i = 0; i < crewTypeListSize; i++) {
            crewTypeItem = crewTypeList.get(i);
            if (!crewTypeItem.isSpecialTransport()) {
                if (isMatchingGeoObject(city, crewTypeItem)) {
                    newCrewTypeList.add(crewTypeList.get(i));
                }
            } else {
                if (isMatchingGeoObject(city, crewTypeItem)
                        && isSpecialTransportAllowed(client, crewTypeItem)) {
                    isSpecialTransport = true;
                }
            }
        }
        if (isSpecialTransport) {
            CrewType crewType = createSpecialTransportItem();
            if (!newCrewTypeList.contains(crewType)) {
                newCrewTypeList.add(crewType);
            }
        }
        CrewTypesResult filteredData = new CrewTypesResult(pCrewTypesResult.getId(), newCrewTypeList);
        filteredData.setVersion(pCrewTypesResult.getVersion());
        return filteredData;
    }

    /**
     * Keeps only the special transport entries bound to the current city, one by one and in input
     * order. The group-id restriction applies only when filterByClientInfo is set and the client
     * has a non-empty allowed list. The client's special transport access is not checked. The
     * early returns hand back the input unchanged.
     */
    public static CrewTypesResult filterSpecialTypes(CrewTypesResult pCrewTypesResult, boolean filterByClientInfo) {
        if (pCrewTypesResult == null
                || pCrewTypesResult.getCrewTypes() == null
                || pCrewTypesResult.getCrewTypes().isEmpty()) {
            return pCrewTypesResult;
        }
        GeoObject city = CityProvider.getInstance().getCurrentCity();
        List<CrewType> crewTypeList = pCrewTypesResult.getCrewTypes();
        List<CrewType> newCrewTypeList = new ArrayList<>();
        if (city == null) {
            return pCrewTypesResult;
        } else if (city.getId() == 0) {
            return pCrewTypesResult;
        }

        final int crewTypeListSize = crewTypeList.size();
        ClientInfo client = ClientTypeManager.getInstance().getCurrentClientInfo();
        if (client != null && client.hasCrewGroupRestrictions() && filterByClientInfo) {
            List<Integer> GTypes = Collections.unmodifiableList(client.getAllowedCrewTypeIds());
            if (!GTypes.isEmpty()) {
                for (int i = 0; i < crewTypeListSize; i++) {
                    CrewType crewTypeItem = crewTypeList.get(i);
                    int id = crewTypeItem.getCrewGroupId();
                    if (crewTypeItem.isSpecialTransport() && isMatchingGeoObject(city, crewTypeItem) && GTypes.contains(id)) {
                        newCrewTypeList.add(crewTypeList.get(i));
                    }
                }
                CrewTypesResult filteredData = new CrewTypesResult(pCrewTypesResult.getId(), newCrewTypeList);
                filteredData.setVersion(pCrewTypesResult.getVersion());
                return filteredData;
            }
        }

        for (int i = 0; i < crewTypeListSize; i++) {
            CrewType crewTypeItem = crewTypeList.get(i);
            if (crewTypeItem.isSpecialTransport() && isMatchingGeoObject(city, crewTypeItem)) {
                newCrewTypeList.add(crewTypeList.get(i));
            }
        }
        CrewTypesResult filteredData = new CrewTypesResult(pCrewTypesResult.getId(), newCrewTypeList);
        filteredData.setVersion(pCrewTypesResult.getVersion());
        return filteredData;
    }


    private static boolean isSpecialTransportAllowed(ClientInfo pClientInfo, CrewType pCrewType) {
        return pCrewType != null && pClientInfo != null && pClientInfo.hasSpecialTransportAccess() && pCrewType.isSpecialTransport();
    }

    /**
     * Example from API 1.5 on: ids [2, 7] match cities 2 and 7 but not 3, and an empty list
     * matches every city. Before 1.5, a single geo object id of 0 matches every city.
     */
    private static boolean isMatchingGeoObject(GeoObject geoObject, CrewType crewType) {
        if (geoObject == null || crewType == null) {
            return false;
        }
        // Before API version 1.5 a crew group is bound to a single city
        if (AppCleaner.getInstance().getApiVersion() < 1.5) {
            return geoObject.getId() == crewType.getGeoObjectId() || crewType.getGeoObjectId() == 0;
        } else {
            return crewType.getGeoObjectIds().contains(geoObject.getId()) || crewType.getGeoObjectIds().isEmpty();
        }
    }


    //BUILD DISPLAY LIST//
    public static List<CrewType> buildDisplayList(CrewTypesResult crewTypesResult) {
        // Returns null for an absent or empty list. NORMAL, DELIVERY, PARTNER, FRAME_PARTNER and
        // special transport entries are copied as they are, and any other kind except SUPER_GROUP
        // is dropped. Each SUPER_GROUP entry with a parent id becomes a header, added the first
        // time its parent id appears. Example: parents 10, 10 and 11 yield headers 10 and 11.
        if (crewTypesResult == null) {
            return null;
        }
        List<CrewType> crewTypes = crewTypesResult.getCrewTypes();
        if (crewTypes == null || crewTypes.isEmpty()) {
            return null;
        }
        List<CrewType> result = new ArrayList<>();
        for (CrewType crewType : crewTypes) {
            if (crewType != null) {
                CrewType.CrewGroupProperties properties = crewType.getCrewGroupProperties();
                Integer SubGroupItemName = crewType.getParentGroupId();
                if (properties == CrewType.CrewGroupProperties.NORMAL
                        || properties == CrewType.CrewGroupProperties.DELIVERY
                        || properties == CrewType.CrewGroupProperties.PARTNER
                        || properties == CrewType.CrewGroupProperties.FRAME_PARTNER
                        || crewType.isSpecialTransport()) {
                    result.add(crewType);
                } else if (properties == CrewType.CrewGroupProperties.SUPER_GROUP) {
                    if (SubGroupItemName == null) {
                        continue;
                    }
                    crewType = createSuperGroup(crewType);
                    if (!containsCrewGroup(result, crewType)) {
                        result.add(crewType);
                    }
                }
            }
        }
        return result;
    }


    //SELECT DEFAULT CREW TYPE//
    public static void selectDefaultCrewType() {
        // A selected non-special type is left as it is. The method goes on only when nothing is
        // selected or the selection is special transport.
        CrewType selectedCrewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        if (selectedCrewType != null && !selectedCrewType.isSpecialTransport()) {
            return;
        }
        CrewTypesResult crewTypesResult = CrewTypesProvider.getInstance().getData();
        ClientInfo clientInfo = ClientTypeManager.getInstance().getCurrentClientInfo();
        // Without client restrictions the search id stays 0, so an entry whose crew group id is 0
        // still wins the loop below.
        int supposedAutoGroupID = 0;
        if (clientInfo != null && clientInfo.hasCrewGroupRestrictions()) {
            supposedAutoGroupID = clientInfo.getPreferredCrewTypeId();
        }
        if (crewTypesResult == null) {
            return;
        }
        List<CrewType> crewTypeList = crewTypesResult.getCrewTypes();
        if (crewTypeList == null || crewTypeList.isEmpty()) {
            return;
        }
        CrewType preferredCrewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        // A special transport selection is swapped for the first list entry. If that entry is
        // null, the check below falls back to a DefaultCrewType.
        if (preferredCrewType != null && preferredCrewType.isSpecialTransport()) {
            preferredCrewType = crewTypeList.get(0);
        }
        if (preferredCrewType == null) {
            preferredCrewType = new DefaultCrewType();
        }
        // The first non-special entry whose group id equals the preferred id replaces the
        // fallback. Its group id must be non-null, since it is unboxed.
        for (CrewType ct : crewTypeList) {
            if (ct == null) {
                continue;
            }
            if (!ct.isSpecialTransport()
                    && ct.getCrewGroupId().intValue() == supposedAutoGroupID) {
                preferredCrewType = ct;
                break;
            }
        }
        CrewTypesProvider.getInstance().setSelectedCrewType(preferredCrewType);
    }

    //CONTAINS CREW TYPE//
    private static boolean containsCrewGroup(List<CrewType> crewTypeList, CrewType itemToCheck) {
        // Returns true for a null list or item, so buildDisplayList then skips adding. Matching is
        // by id, and every non-null entry already in the list needs a non-null id, because equals
        // is called on it.
        boolean result = false;
        if (crewTypeList == null || itemToCheck == null) {
            return true;
        }
        for (CrewType ct : crewTypeList) {
            if (ct == null) {
                continue;
            }
            if (ct.getId().equals(itemToCheck.getId())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Acts only when the client has special transport access and getCrewTypes(false) is non-empty.
     * It then marks the repository active and selects a fresh synthetic special transport item.
     */
    public static void ensureSpecialTransport() {
        ClientInfo clientInfo = ClientTypeManager.getInstance().getCurrentClientInfo();
        if (clientInfo != null && clientInfo.hasSpecialTransportAccess()) {
            List<CrewType> crewTypeList = CrewTypesProvider.getInstance().getCrewTypes(false);
            if (crewTypeList != null && !crewTypeList.isEmpty()) {
                SpecialTransportRepository.getInstance().setActive(true);
                CrewTypesProvider.getInstance().setSelectedCrewType(createSpecialTransportItem());
            }
        }
    }


    /**
     * Writes each entry's list index into its order, in place. Null slots are skipped but still
     * use up an index: [A, null, B] gives A order 0 and B order 2.
     */
    public static void reindexCrewTypes(CrewTypesResult crewTypesResult) {
        if (crewTypesResult == null) {
            return;
        }
        List<CrewType> crewTypeList = crewTypesResult.getCrewTypes();
        if (crewTypeList == null || crewTypeList.isEmpty()) {
            return;
        }
        for (int i = 0, size = crewTypeList.size(); i < size; i++) {
            CrewType crewType = crewTypeList.get(i);
            if (crewType == null) {
                continue;
            }
            crewType.setOrder(i);
        }
    }

    public static Comparator<CrewType> comparator() {
        return (o1, o2) -> CrewTypeUtils.compareCrewTypes(o1, o2);
    }

    /**
     * Returns null when the provider has no data or an empty list. Otherwise it returns the
     * non-null, non-special entries in their stored order.
     */
    public static List<CrewType> getNonSpecialCrewTypes() {
        CrewTypesResult crewTypesResult = CrewTypesProvider.getInstance().getData();
        if (crewTypesResult == null) return null;

        List<CrewType> crewTypes = crewTypesResult.getCrewTypes();
        if (crewTypes == null || crewTypes.isEmpty()) return null;

        List<CrewType> result = new ArrayList<>();
        for (CrewType crewType : crewTypes) {
            if (crewType == null) continue;

            if (!crewType.isSpecialTransport()) {
                result.add(crewType);
            }
        }
        return result;
    }
}
