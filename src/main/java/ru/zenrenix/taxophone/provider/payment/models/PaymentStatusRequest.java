/*
 * Immutable triple of order id, payment id and client id, stored exactly as passed. The order id
 * is a primitive long, so the no-order case is the number -1 rather than null.
 */
package ru.zenrenix.taxophone.provider.payment.models;

/**
 * Names a payment aggregator payment to cancel or reject. An order id of -1 means no order.
 */
public class PaymentStatusRequest {

    private final long orderId;
    private final String paymentId;
    private final String clientId;

    public PaymentStatusRequest(long orderId, String paymentId, String clientId) {
        this.orderId = orderId;
        this.paymentId = paymentId;
        this.clientId = clientId;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getClientId() {
        return clientId;
    }
}
