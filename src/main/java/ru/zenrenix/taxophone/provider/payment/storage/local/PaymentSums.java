/*
 * Keeps a single amount in local settings under one key. Setting writes it as text, getting parses
 * it back, and clearing removes the key.
 */
package ru.zenrenix.taxophone.provider.payment.storage.local;

import ru.zenrenix.taxophone.provider.preferences.PreferenceStorage;
import ru.zenrenix.taxophone.util.NumberUtils;

/**
 * The cashless part the client chose for a mixed (cashless and cash) payment, kept until the order
 * is paid.
 */
public class PaymentSums {

    private static final String KEY_PAYMENT_SUM = "payment_cashless_sum";

    /**
     * 0 while nothing is saved.
     */
    public static double getPaymentSum() {
        return NumberUtils.parseDoubleSafe(PreferenceStorage.getString(KEY_PAYMENT_SUM));
    }

    public static void setPaymentSum(double sum) {
        // Stored as text via String.valueOf: for example 150.5 becomes "150.5" and is parsed back
        // by getPaymentSum.
        PreferenceStorage.putString(KEY_PAYMENT_SUM, String.valueOf(sum));
    }

    public static void clearPaymentSum() {
        PreferenceStorage.remove(KEY_PAYMENT_SUM);
    }
}
