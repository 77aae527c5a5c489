/*
 * A saved bank card: Gson fills it from the id, number, brand, payment_system and authorized
 * fields, and a payment token is set separately through its setter. Display data such as the
 * masked number and title is derived from the stored number, and the brand flags come from exact
 * string comparisons.
 */
package ru.zenrenix.taxophone.provider.payment.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.regex.Pattern;

import ru.zenrenix.taxophone.provider.logging.Logger;

public class BankCard implements Payable
{
    @SerializedName("id")
    private String cardId = "";

    @SerializedName("number")
    private String number = "";

    @SerializedName("brand")
    private String brand = "";

    @SerializedName("payment_system")
    private String paymentSystem = "";

    @SerializedName("authorized")
    private boolean authorized;

    private String paymentToken = "";

    public String getCardId()
    {
        return cardId;
    }

    public void setCardId(String cardId)
    {
        this.cardId = cardId;
    }

    public void setAuthorized(boolean authorized)
    {
        this.authorized = authorized;
    }

    public String getNumber()
    {
        return number;
    }

    public void setNumber(String number)
    {
        this.number = number;
    }

    public void setBrand(String brand)
    {
        this.brand = brand;
    }

    /**
     * The comparison is case-sensitive, so "Visa" does not match.
     */
    public boolean isVisa()
    {
        return brand.equals("visa");
    }

    public void setPaymentSystem(String paymentSystem)
    {
        this.paymentSystem = paymentSystem;
    }

    /**
     * Both spellings of the brand are accepted, but only in lower case.
     */
    public boolean isMasterCard()
    {
        return brand.equals("mastercard") || brand.equals("master_card");
    }

    /**
     * The name to show for the card: its masked number, or the number itself when it cannot be
     * masked.
     */
    public String getTitle()
    {
        String maskedNumber = getMaskedNumber();
        return maskedNumber != null ? maskedNumber : number;
    }

    /**
     * Returns null for an empty number, or when the last four characters, once trimmed, are not
     * exactly four digits. For example, "4111 1111 1111 1234" gives "****1234". A number shorter
     * than four characters makes substring throw; that is logged and also gives null.
     */
    public String getMaskedNumber()
    {
        if (TextUtils.isEmpty(number))
        {
            return null;
        }
        String maskedNumber = null;

        try
        {
            String lastNumbers = number.substring(number.length() - 4).trim();
            if (Pattern.compile("^\\d{4}$", Pattern.CASE_INSENSITIVE).matcher(lastNumbers).matches())
            {
                maskedNumber = "****".concat(lastNumbers);
            }
        }
        catch (Exception e)
        {
            Logger.getInstance().logException(e);
        }

        return maskedNumber;
    }

    public void setPaymentToken(String paymentToken)
    {
        this.paymentToken = paymentToken;
    }
}
