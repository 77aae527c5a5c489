/*
 * Holds the card details entered by the user together with owner data. The annotated fields give
 * the JSON names of the request. returnUrl, paymentType and formUrl are filled later through
 * setters and decide which of the two web-form checks holds.
 */
package ru.zenrenix.taxophone.provider.payment.models;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.provider.cleaner.AppCleaner;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.provider.client.ClientTypeManager;

public class CardRequest implements Payable
{
    // request
    @SerializedName("owner_id")
    private String ownerId = AppCleaner.getInstance().getClientId();

    @SerializedName("owner_type")
    private String ownerType = "client";

    @SerializedName("taxi_id")
    private String taxiId = CityProvider.getInstance().getCityVtmKey();

    @SerializedName("card_number")
    private String cardNumber;

    @SerializedName("card_holder")
    private String cardHolder;

    @SerializedName("card_expiry")
    private String cardExpiry;

    @SerializedName("card_cvv")
    private String cardCvv;

    @SerializedName("email")
    private String email;

    @SerializedName("phone")
    private String phone;

    private String returnUrl;

    private String paymentType;

    private String formUrl;

    public CardRequest(String cardNumber, String cardHolder, String cardExpiry, String cardCvv)
    {
        // Only dashes are stripped, so "4111-1111-1111-1111" becomes "4111111111111111" while
        // spaces stay. A null card number throws NullPointerException here.
        this.cardNumber = cardNumber.replaceAll("-", "");
        this.cardHolder = cardHolder;
        this.cardExpiry = cardExpiry;
        this.cardCvv = cardCvv;

        this.email = ClientTypeManager.getInstance().getSavedEmail();
        // Every non-digit is removed, so "+7 (900) 123-45-67" becomes "79001234567".
        this.phone = AuthProvider.getInstance().getUserPhone().replaceAll("[^0-9]", "");
    }

    public String getReturnUrl()
    {
        return returnUrl;
    }

    public void setReturnUrl(String returnUrl)
    {
        this.returnUrl = returnUrl;
    }


    public void setPaymentType(String paymentType)
    {
        this.paymentType = paymentType;
    }

    /**
     * isWebForm and isNotWebForm are exact opposites. An unset payment type counts as not a web
     * form.
     */
    public boolean isWebForm()
    {
        return "web_form".equals(paymentType);
    }

    public void setFormUrl(String formUrl)
    {
        this.formUrl = formUrl;
    }

    public boolean isNotWebForm()
    {
        return !"web_form".equals(paymentType);
    }

    public String getFormUrl()
    {
        return formUrl;
    }
}
