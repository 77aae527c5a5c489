/*
 * A mutable record of a card payment in which every value, including amount and commission, is
 * kept as a string set through setters. The status string is tested by four checks. Each check is
 * null-safe and matches exactly, so an unset or unknown status makes all four return false, and at
 * most one can be true at a time. toString prints only the order id, status, amount, commission
 * and currency.
 */
package ru.zenrenix.taxophone.provider.payment.models;

import android.text.TextUtils;

public class CardPayment
{
    /**
     * Amount and commission stay as text, and nothing in this class parses them.
     */
    private String amount;
    private String paymentId;
    private String commission;
    private String cardId;
    private String orderId;
    private String status;
    private String created;
    private String finished;
    private String paymentSystem;
    private String redirectUrl;
    private String description;
    private String currency;
    private String webFormUrl;

    public String getPaymentId()
    {
        return paymentId;
    }

    public void setPaymentId(String paymentId)
    {
        this.paymentId = paymentId;
    }

    public String getCommission()
    {
        return commission;
    }

    public String getCardId()
    {
        return cardId;
    }

    public String getOrderId()
    {
        return orderId;
    }

    public void setCardId(String cardId)
    {
        this.cardId = cardId;
    }

    public String getRedirectUrl()
    {
        return redirectUrl;
    }

    public void setAmount(String amount)
    {
        this.amount = amount;
    }

    public String getWebFormUrl()
    {
        return webFormUrl;
    }

    public void setCommission(String commission)
    {
        this.commission = commission;
    }

    public void setCurrency(String currency)
    {
        this.currency = currency;
    }

    /**
     * Status literals are compared case-sensitively, so "Success" would not count as success.
     */
    public boolean isWaitingConfirm()
    {
        return status != null && status.equals("waiting_confirm");
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public boolean isSuccess()
    {
        return status != null && status.equals("success");
    }

    public void setOrderId(String orderId)
    {
        this.orderId = orderId;
    }

    public boolean isPending()
    {
        return status != null && status.equals("pending");
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public boolean isFailed()
    {
        return status != null && status.equals("failed");
    }

    public void setCreated(String created)
    {
        this.created = created;
    }

    public void setFinished(String finished)
    {
        this.finished = finished;
    }

    public void setPaymentSystem(String paymentSystem)
    {
        this.paymentSystem = paymentSystem;
    }

    public void setRedirectUrl(String redirectUrl)
    {
        this.redirectUrl = redirectUrl;
    }

    public void setWebFormUrl(String webFormUrl)
    {
        this.webFormUrl = webFormUrl;
    }

    @Override
    public String toString()
    {
        // TextUtils.isEmpty treats null and "" alike, so both print as null. The card id, URLs,
        // payment system and timestamps are never printed.
        return "CardPayment: orderId = " + (!TextUtils.isEmpty(orderId) ? orderId : "null") + "," +
                " status = " + (!TextUtils.isEmpty(status) ? status : "null") + "," +
                " amount = " + (!TextUtils.isEmpty(amount) ? amount : "null") + "," +
                " commission = " + (!TextUtils.isEmpty(commission) ? commission : "null") + "," +
                " currency = " + (!TextUtils.isEmpty(currency) ? currency : "null");
    }
}
