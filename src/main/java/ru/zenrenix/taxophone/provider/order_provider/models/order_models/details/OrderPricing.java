/*
 * Gson model of the bill object of a server order. It has no setters; Gson fills the fields by
 * their serialized keys. OrderDetails reads only the price and the fixed-price flag from it.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.details;

import com.google.gson.annotations.SerializedName;

/**
 * The "bill" of a server order: the price and how it is split between payment means. Amounts
 * read as 0 when their key is missing.
 */
public class OrderPricing {
    @SerializedName("price")
    private double price;

    @SerializedName("cash")
    private double cash;

    @SerializedName("cashless")
    private double cashless;

    @SerializedName("card")
    private double card;

    @SerializedName("bonus")
    private double bonus;

    @SerializedName("paid")
    private double paid;

    /**
     * The JSON flags carry an is_ prefix that the field names drop, and a missing flag reads
     * false.
     */
    @SerializedName("is_fixed_price")
    private boolean fixedPrice;

    @SerializedName("is_payment_done")
    private boolean paymentDone;

    @SerializedName("is_pending")
    private boolean pending;

    public double getPrice() {
        return price;
    }

    public double getCash() {
        return cash;
    }

    public double getCashless() {
        return cashless;
    }

    public double getCard() {
        return card;
    }

    public double getBonus() {
        return bonus;
    }

    public double getPaid() {
        return paid;
    }

    public boolean isFixedPrice() {
        return fixedPrice;
    }

    public boolean isPaymentDone() {
        return paymentDone;
    }

    public boolean isPending() {
        return pending;
    }
}
