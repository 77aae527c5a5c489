/*
 * Builds the JSON body for creating an order. The constructor copies the route and time from an
 * Order2, and the caller sets the client, payment, crew, promo and referral fields before Gson
 * writes it. The keys come from the SerializedName annotations, not from the Java field names.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.creation;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;

/**
 * Body of the create-order request. Null fields are left out by Gson; attribute_values are added
 * to the JSON afterwards by OrderApiClient.
 */
public class OrderCreatingRequest {

    /**
     * Card or Google Pay token with its currency; type is "card" or "gpay".
     */
    public static class PaymentMethod {
        @SerializedName("token")
        private String token;
        @SerializedName("currency")
        private String currency;
        @SerializedName("type")
        private String type;

        /**
         * There are no getters; Gson reads these fields directly when it writes the body.
         */
        public PaymentMethod(String token, String currency, String type) {
            this.token = token;
            this.currency = currency;
            this.type = type;
        }
    }

    @SerializedName("addresses")
    private List<AddressBeforeCreating> addresses = new ArrayList<>();
    @SerializedName("source_time")
    private String sourceTime;
    /**
     * A primitive, like the other boolean flags, so it is always sent, as false when it was never
     * set.
     */
    @SerializedName("source_time_is_now")
    private boolean sourceTimeIsNow;
    @SerializedName("comment")
    private String comment;
    @SerializedName("phone_to_dial")
    private String phoneToDial;
    @SerializedName("flight_number")
    private String flightNumber;
    /**
     * crew_group carries the crew type id and crew_group_id carries a separate group id. Both are
     * boxed, so each stays null and is left out until its setter is called.
     */
    @SerializedName("crew_group")
    private Integer crewTypeId;
    @SerializedName("crew_group_id")
    private Integer crewGroupId;
    @SerializedName("promo_code")
    private String promoCode;
    @SerializedName("client_id")
    private Integer clientId;
    @SerializedName("client_phone")
    private boolean clientPhone;
    @SerializedName("cashless")
    private boolean cashless;
    @SerializedName("client_use_bonus")
    private boolean clientUseBonus;
    @SerializedName("payment_method")
    private PaymentMethod paymentMethod;
    @SerializedName("referral_code")
    private String referralCode;
    @SerializedName("referral_token")
    private String referralToken;
    @SerializedName("card_number")
    private String cardNumber;
    @SerializedName("card_brand")
    private String cardBrand;

    /**
     * Copies the route, time, comment, phone and flight number of the draft. Null route points are
     * skipped.
     */
    public OrderCreatingRequest(Order2 order) {
        // A draft with no route list gives an empty addresses array.
        if (order.getAddresses() != null) {
            for (AddressBeforeCreating address : order.getAddresses()) {
                // Null placeholders are dropped and the order of the rest is kept. Example: [null,
                // B, C] is sent as [B, C], so the first arrival takes the departure's place.
                if (address != null) {
                    addresses.add(address);
                }
            }
        }
        // Computed here, so an urgent order carries the server time at the moment the request is
        // built, not when it is sent.
        sourceTime = order.getSourceTime();
        sourceTimeIsNow = order.isUrgent();
        comment = order.getComment();
        phoneToDial = order.getPhoneToDial();
        flightNumber = order.getFlightNumber();
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public void setClientId(Integer clientId) {
        this.clientId = clientId;
    }

    public void setClientPhone(boolean clientPhone) {
        this.clientPhone = clientPhone;
    }

    public void setCashless(boolean cashless) {
        this.cashless = cashless;
    }

    public void setClientUseBonus(boolean clientUseBonus) {
        this.clientUseBonus = clientUseBonus;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setCrewTypeId(Integer crewTypeId) {
        this.crewTypeId = crewTypeId;
    }

    /**
     * Takes an int, so once this is called the id is always sent, 0 included.
     */
    public void setCrewGroupId(int crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public void setReferralToken(String referralToken) {
        this.referralToken = referralToken;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setCardBrand(String cardBrand) {
        this.cardBrand = cardBrand;
    }
}
