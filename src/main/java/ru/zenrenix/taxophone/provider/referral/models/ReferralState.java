/*
 * Holds a referral link's card fields and crew group id, which are fixed at construction, plus two
 * address slots that the caller can replace. getCrewType looks the stored id up in the
 * CrewTypesProvider singleton on every call. Its result therefore follows whichever crew types are
 * loaded at that moment, not a value fixed when the state was built.
 */
package ru.zenrenix.taxophone.provider.referral.models;

import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;

/**
 * What a referral link carries besides the code: a prepared order (pickup and extra address,
 * crew group) and a card. The addresses are taken once and then cleared by the caller.
 */
public class ReferralState {

    private final String cardNumber;

    private final String cardBrand;

    /**
     * Values of 0 or below mean no crew group: getCrewType then skips the lookup.
     */
    private final int crewTypeId;

    /**
     * Not final, because the setters let the caller clear it once it has been used. extraAddresses
     * below works the same way.
     */
    private AddressBeforeCreating orderAddresses;

    private AddressBeforeCreating extraAddresses;

    public ReferralState(String cardNumber, String cardBrand, int crewTypeId,
                         AddressBeforeCreating orderAddresses, AddressBeforeCreating extraAddresses) {
        this.cardNumber = cardNumber;
        this.cardBrand = cardBrand;
        this.crewTypeId = crewTypeId;
        this.orderAddresses = orderAddresses;
        this.extraAddresses = extraAddresses;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardBrand() {
        return cardBrand;
    }

    /**
     * The link's crew group when it is among the loaded crew types, else the crew type selected
     * now (so applying it changes nothing).
     */
    public CrewType getCrewType() {
        CrewTypesProvider provider = CrewTypesProvider.getInstance();
        // An id of 5 that the provider does not know yields null here and so falls through to the
        // selected type. An id of 0 never queries the provider at all.
        CrewType crewType = crewTypeId > 0 ? provider.getCrewTypeById(crewTypeId) : null;
        return crewType != null ? crewType : provider.getSelectedCrewType();
    }

    public AddressBeforeCreating getOrderAddresses() {
        return orderAddresses;
    }

    public void setOrderAddresses(AddressBeforeCreating orderAddresses) {
        this.orderAddresses = orderAddresses;
    }

    public AddressBeforeCreating getExtraAddresses() {
        return extraAddresses;
    }

    public void setExtraAddresses(AddressBeforeCreating extraAddresses) {
        this.extraAddresses = extraAddresses;
    }
}
