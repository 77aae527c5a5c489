/*
 * Gson target for the data element of a payment reply. The resource id sits at the top level, and
 * the payment details sit in a nested attributes object. The package-private getters flatten those
 * details so Payment can copy them.
 */
package ru.zenrenix.taxophone.provider.payment.models;

import com.google.gson.annotations.SerializedName;

public class PaymentEnvelope
{
    @SerializedName("id")
    private String resourceId;

    @SerializedName("attributes")
    private PaymentAttributes attributes;

    String getResourceId()
    {
        return resourceId;
    }

    /**
     * This getter and every getter after it dereference attributes without a check. JSON with no
     * attributes object therefore makes each of them throw NullPointerException.
     */
    String getCardId()
    {
        return attributes.cardId;
    }

    String getAmount()
    {
        return attributes.amount;
    }

    String getCommission()
    {
        return attributes.commission;
    }

    String getCurrency()
    {
        return attributes.currency;
    }

    String getDescription()
    {
        return attributes.description;
    }

    String getStatus()
    {
        return attributes.status;
    }

    String getCreated()
    {
        return attributes.created;
    }

    String getFinished()
    {
        return attributes.finished;
    }

    String getPaymentSystems()
    {
        return attributes.paymentSystems;
    }

    /**
     * Every value here, including amount, is read as a string, and Payment parses the amount
     * itself.
     */
    private class PaymentAttributes
    {
        @SerializedName("card_id")
        private String cardId;

        @SerializedName("amount")
        private String amount;

        @SerializedName("comission")
        private String commission;

        @SerializedName("currency")
        private String currency;

        @SerializedName("description")
        private String description;

        @SerializedName("status")
        private String status;

        @SerializedName("created")
        private String created;

        @SerializedName("finished")
        private String finished;

        @SerializedName("payment_systems")
        private String paymentSystems;
    }
}
