/*
 * Gson model for the card block of the referral data. The two string fields are filled from the
 * card_number and card_brand JSON names and are only read back through getters.
 */
package ru.zenrenix.taxophone.provider.referral.models;

import com.google.gson.annotations.SerializedName;

/**
 * The bank card the referral programme gave the client ("card" of the referral info); it is sent
 * with the client's orders.
 */
public class ReferralCard {

    @SerializedName("card_number")
    private String cardNumber;

    @SerializedName("card_brand")
    private String cardBrand;

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardBrand() {
        return cardBrand;
    }
}
