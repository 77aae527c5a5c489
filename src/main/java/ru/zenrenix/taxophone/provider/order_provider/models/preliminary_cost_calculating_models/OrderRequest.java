/*
 * Builds the JSON body sent to the server when asking for an order's estimate or creating an
 * order. Callers fill it through setters and addAddresses, then serialize it with Gson. Addresses
 * are converted from AddressBeforeCreating into the inner Address type, which carries only text
 * and coordinates. Boxed Integer fields let a value be absent rather than zero.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.util.Geolocated;
import ru.zenrenix.taxophone.util.HasCoordinates;

public class OrderRequest {

    /**
     * This is an inner (non-static) class, so each Address holds a reference to its enclosing
     * request. It is declared transient-free, but Gson skips the synthetic outer reference when
     * serializing.
     */
    public class Address implements HasCoordinates, Geolocated {

        @SerializedName("address")
        private String address;
        @SerializedName("lat")
        private double latitude;
        @SerializedName("lon")
        private double longitude;

        /**
         * Used as a placeholder when no addresses are given. It has empty text and zero
         * coordinates, so hasCoordinates reports false.
         */
        private Address() {
            this.address = "";
        }

        Address(AddressBeforeCreating addressBeforeCreating) {
            this.address = addressBeforeCreating.getAddress();
            this.latitude = addressBeforeCreating.getLatitude();
            this.longitude = addressBeforeCreating.getLongitude();
        }

        @Override
        public String getAddress() {
            return address;
        }

        @Override
        public double getLatitude() {
            return latitude;
        }

        @Override
        public double getLongitude() {
            return longitude;
        }

        @Override
        public boolean hasCoordinates() {
            // The point (0, 0) counts as having no coordinates. For example, lat 0 and lon 30
            // gives true, while lat 0 and lon 0 gives false.
            return (latitude != 0 || longitude != 0);
        }
    }

    /**
     * Boxed so that a null id is left out of the JSON under Gson's default settings, unlike the
     * primitive fields, which always serialize.
     */
    @SerializedName("client_id")
    private Integer clientId;
    @SerializedName("crew_group")
    private int crewGroup;
    @SerializedName("crew_groups_ids")
    private List<Integer> crewGroupsIds;
    /**
     * Starts empty rather than null, so addAddresses can append at once and getAddresses never
     * returns null.
     */
    @SerializedName("addresses")
    private List<Address> addresses = new ArrayList<>();
    @SerializedName("source_time")
    private String sourceTime;
    @SerializedName("cashless")
    private boolean cashless;
    @SerializedName("source_time_is_now")
    private boolean sourceTimeIsNow;
    @SerializedName("comment")
    private String comment;
    @SerializedName("promo_code")
    private String promoCode;
    @SerializedName("client_use_bonus")
    private boolean clientUseBonus;
    @SerializedName("client_use_bank_card")
    private boolean clientUseBankCard;
    @SerializedName("need_route")
    private boolean needRoute;
    @SerializedName("order_in_status")
    private boolean orderInStatusNeeded;
    /**
     * Corporate account id; left out when null.
     */
    @SerializedName("account")
    private Integer account;

    public String getSourceTime() {
        return sourceTime;
    }

    public void setCrewGroup(int crewGroup) {
        this.crewGroup = crewGroup;
    }

    public void setClientId(Integer clientId) {
        this.clientId = clientId;
    }

    public void setSourceTime(String sourceTime) {
        this.sourceTime = sourceTime;
    }

    /**
     * Appends to the addresses already present, so calling it twice duplicates entries. The list
     * argument itself must be non-null.
     */
    public void addAddresses(List<AddressBeforeCreating> addresses) {
        if (addresses.isEmpty()) {
            // An empty input still produces one blank address, so the request always carries at
            // least one entry.
            this.addresses.add(new Address());
        } else {
            for (AddressBeforeCreating address : addresses) {
                // Stops at the first null element and keeps the addresses added before it. For
                // example, [A, null, B] adds only A.
                if (address == null) return;
                this.addresses.add(new Address(address));
            }
        }
    }

    public void setCashless(boolean cashless) {
        this.cashless = cashless;
    }

    /**
     * Returns the live list, so changes through it alter what gets serialized.
     */
    public List<Address> getAddresses() {
        return addresses;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCrewGroupsIds(List<Integer> crewGroupsIds) {
        this.crewGroupsIds = crewGroupsIds;
    }

    public void setSourceTimeIsNow(boolean sourceTimeIsNow) {
        this.sourceTimeIsNow = sourceTimeIsNow;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public void setClientUseBonus(boolean clientUseBonus) {
        this.clientUseBonus = clientUseBonus;
    }

    public boolean isNeedRoute() {
        return needRoute;
    }

    public void setClientUseBankCard(boolean clientUseBankCard) {
        this.clientUseBankCard = clientUseBankCard;
    }

    public void setNeedRoute(boolean needRoute) {
        this.needRoute = needRoute;
    }

    public void setOrderInStatusNeeded(boolean orderInStatusNeeded) {
        this.orderInStatusNeeded = orderInStatusNeeded;
    }

    public void setAccount(Integer account) {
        this.account = account;
    }
}
