// Stand-in for Google Pay (com.google.android.gms:play-services-wallet, not served on Maven Central): the payment data an
// activity result carries, as the JSON Google Pay returns. The stand-in never produces one by
// itself (no payment succeeds); a test builds one with fromJson and puts it into the result
// Intent with putIntoIntent.
package com.google.android.gms.wallet;

import android.content.Intent;

public final class PaymentData {

    private static final String EXTRA_PAYMENT_DATA = "com.google.android.gms.wallet.PaymentData";

    private final String json;

    private PaymentData(String json) {
        this.json = json;
    }

    public static PaymentData fromJson(String json) {
        return new PaymentData(json);
    }

    /**
     * Null when the Intent carries no payment data.
     */
    public static PaymentData getFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        String json = data.getStringExtra(EXTRA_PAYMENT_DATA);
        return json == null ? null : new PaymentData(json);
    }

    public void putIntoIntent(Intent data) {
        data.putExtra(EXTRA_PAYMENT_DATA, json);
    }

    public String toJson() {
        return json;
    }
}
