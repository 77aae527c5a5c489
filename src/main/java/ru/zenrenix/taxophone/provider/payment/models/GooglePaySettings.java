/*
 * Immutable holder for the single Google Pay token string. The constructor stores it unchanged, so
 * a null or empty token passes straight through.
 */
package ru.zenrenix.taxophone.provider.payment.models;

/**
 * Google Pay data sent with a new order: the payment token Google Pay returned.
 */
public class GooglePaySettings {

    private final String token;

    public GooglePaySettings(String token) {
        this.token = token;
    }

    /**
     * Null or empty when Google Pay has given no token yet.
     */
    public String getToken() {
        return token;
    }
}
