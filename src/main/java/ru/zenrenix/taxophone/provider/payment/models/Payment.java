/*
 * A payment as returned by the payment service, copied out of a PaymentEnvelope. Only the id and
 * card id have getters, while the other copied values stay internal.
 */
package ru.zenrenix.taxophone.provider.payment.models;

import com.google.gson.annotations.SerializedName;

public class Payment
{
    /**
     * A shared instance with every field unset, built through the private constructor.
     */
    public static final Payment EMPTY = new Payment();

    @SerializedName("id")
    private String paymentId;
    @SerializedName("card_id")
    private String cardId;

    @SerializedName("amount")
    private double amount;
    @SerializedName("comission")
    private String commission;
    @SerializedName("currency")
    private String currency;

    /**
     * Transient fields are skipped by Gson, including the Gson instance in PaymentAggregator,
     * which excludes the transient modifier.
     */
    private transient String description;
    private transient String status;
    private transient String created;
    private transient String finished;
    private transient String paymentSystems;

    private Payment()
    {
    }

    public Payment(PaymentEnvelope paymentEnvelope)
    {
        // A null envelope gives a payment with all fields unset, like EMPTY.
        if (paymentEnvelope != null)
        {
            paymentId = paymentEnvelope.getResourceId();
            cardId = paymentEnvelope.getCardId();

            try
            {
                // The envelope holds the amount as text. "120.50" gives 120.5, while a null or
                // non-numeric value leaves amount at 0.0.
                amount = Double.parseDouble(paymentEnvelope.getAmount());
            }
            catch (NumberFormatException | NullPointerException ignored)
            {
            }

            commission = paymentEnvelope.getCommission();
            currency = paymentEnvelope.getCurrency();
            description = paymentEnvelope.getDescription();
            status = paymentEnvelope.getStatus();
            created = paymentEnvelope.getCreated();
            finished = paymentEnvelope.getFinished();
            paymentSystems = paymentEnvelope.getPaymentSystems();
        }
    }

    public String getPaymentId()
    {
        return paymentId;
    }

    public String getCardId()
    {
        return cardId;
    }
}
