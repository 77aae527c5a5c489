/*
 * Immutable value object that is built once with every payment field and then only read through
 * getters. Nothing is validated or reformatted on the way in except the order id.
 */
package ru.zenrenix.taxophone.provider.payment.models;

/**
 * Values for a payment aggregator payment (see PaymentAggregator.sendPayment). The order id is
 * null when the payment belongs to no order.
 */
public class PaymentParams {

    private final double amount;
    private final String taxiId;
    private final String phone;
    private final String email;
    private final String payToken;
    private final String paymentSystem;
    private final String currency;
    private final String clientId;
    /**
     * Boxed Long so that the no-order case can be null. Callers must null-check before unboxing
     * it.
     */
    private final Long orderId;

    /**
     * An order id of 0 or below is kept as "no order".
     */
    public PaymentParams(double amount, String taxiId, String phone, String email, String payToken,
                         String paymentSystem, String currency, String clientId, long orderId) {
        this.amount = amount;
        this.taxiId = taxiId;
        this.phone = phone;
        this.email = email;
        this.payToken = payToken;
        this.paymentSystem = paymentSystem;
        this.currency = currency;
        this.clientId = clientId;
        // Example: an orderId of 0 or -1 stores null, while 42 stores 42. So getOrderId never
        // returns a non-positive number, unlike PaymentStatusRequest, which keeps -1 as a plain
        // number.
        this.orderId = orderId > 0 ? orderId : null;
    }

    public double getAmount() {
        return amount;
    }

    public String getTaxiId() {
        return taxiId;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getPayToken() {
        return payToken;
    }

    public String getPaymentSystem() {
        return paymentSystem;
    }

    public String getCurrency() {
        return currency;
    }

    public String getClientId() {
        return clientId;
    }

    public Long getOrderId() {
        return orderId;
    }
}
