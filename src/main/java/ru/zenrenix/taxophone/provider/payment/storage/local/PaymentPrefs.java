/*
 * Static facade over PreferenceStorage with two layers of keys. The active choices sit under the
 * base keys. Each order's copy sits under the same key plus "_" and the order key. saveOrderPrefs
 * copies the active layer into an order's copy and records that order key in an id set.
 * clearOrderPrefs and clearAllPrefs walk the same set, so the set is what ties the per-order keys
 * together. Because the copy is taken from the active values, those must be set before saving.
 */
package ru.zenrenix.taxophone.provider.payment.storage.local;

import android.text.TextUtils;

import java.util.Set;

import ru.zenrenix.taxophone.provider.preferences.PreferenceStorage;

/**
 * Local payment choices: the active ones (payment type, card, bonus use, Google Pay data) and a
 * saved copy of them per order, keyed by the order id as text ("0" is the order being composed).
 * Payment types are "cash", "cashless", "cashless_n_cash", "card" and "gPay".
 */
public class PaymentPrefs {

    private static final String KEY_PAYMENT_TYPE = "payment_type";
    private static final String KEY_CARD_NUMBER = "payment_card_number";
    private static final String KEY_USE_BONUS = "payment_use_bonus";
    private static final String KEY_GPAY_DATA = "payment_gpay_data";
    // Ids of the orders that have a saved copy, so clearAllPrefs can find them.
    private static final String KEY_ORDER_IDS = "payment_order_ids";

    private static final String DEFAULT_PAYMENT_TYPE = "cash";

    /**
     * Never null: "cash" while nothing is saved.
     */
    public static String getPaymentType() {
        String type = PreferenceStorage.getString(KEY_PAYMENT_TYPE);
        // PreferenceStorage.getString gives "" for a missing key, so this one check covers both
        // "never written" and "written empty". Both cases yield "cash".
        return TextUtils.isEmpty(type) ? DEFAULT_PAYMENT_TYPE : type;
    }

    public static void setPaymentType(String paymentType) {
        PreferenceStorage.putString(KEY_PAYMENT_TYPE, paymentType);
    }

    public static String getSavedCardNumber() {
        // Yields "" rather than null when no card has been saved.
        return PreferenceStorage.getString(KEY_CARD_NUMBER);
    }

    public static void setCardNumberPref(String cardNumber) {
        PreferenceStorage.putString(KEY_CARD_NUMBER, cardNumber);
    }

    public static boolean getSavedUseBonus() {
        return PreferenceStorage.getBoolean(KEY_USE_BONUS, false);
    }

    public static void setUseBonus(boolean useBonus) {
        PreferenceStorage.putBoolean(KEY_USE_BONUS, useBonus);
    }

    /**
     * The active Google Pay data (a Payment as JSON), or an empty value.
     */
    public static String getGPayData() {
        return PreferenceStorage.getString(KEY_GPAY_DATA);
    }

    /**
     * Stores the active Google Pay data (a Payment as JSON); null or empty clears it.
     */
    public static void setPaidPref(String json) {
        // Deleting the key instead of storing "" leaves getGPayData reading "" for "none", the
        // same as before anything was stored.
        if (TextUtils.isEmpty(json)) {
            PreferenceStorage.remove(KEY_GPAY_DATA);
        } else {
            PreferenceStorage.putString(KEY_GPAY_DATA, json);
        }
    }

    /**
     * The payment type saved for the order, "cash" when none is saved.
     */
    public static String getCashlessPref(String orderKey) {
        // Example: order key "57" reads "payment_type_57", and the composed order "0" reads
        // "payment_type_0".
        String type = PreferenceStorage.getString(KEY_PAYMENT_TYPE + "_" + orderKey);
        return TextUtils.isEmpty(type) ? DEFAULT_PAYMENT_TYPE : type;
    }

    public static String getCardPref(String orderKey) {
        return PreferenceStorage.getString(KEY_CARD_NUMBER + "_" + orderKey);
    }

    public static boolean getUseBonusPref(String orderKey) {
        return PreferenceStorage.getBoolean(KEY_USE_BONUS + "_" + orderKey, false);
    }

    public static String getGPayDataPref(String orderKey) {
        return PreferenceStorage.getString(KEY_GPAY_DATA + "_" + orderKey);
    }

    /**
     * Saves the active choices as the order's copy. gPayJson is the order's Google Pay data, or
     * null for none.
     */
    public static void saveOrderPrefs(String orderKey, String gPayJson) {
        // Copies the active values as they are at call time, and later changes to the active
        // values leave this copy alone. With no card saved, "" is stored as the card number.
        PreferenceStorage.putString(KEY_PAYMENT_TYPE + "_" + orderKey, getPaymentType());
        PreferenceStorage.putString(KEY_CARD_NUMBER + "_" + orderKey, getSavedCardNumber());
        PreferenceStorage.putBoolean(KEY_USE_BONUS + "_" + orderKey, getSavedUseBonus());
        // An empty gPayJson deletes any earlier copy, so getGPayDataPref then reads "".
        if (TextUtils.isEmpty(gPayJson)) {
            PreferenceStorage.remove(KEY_GPAY_DATA + "_" + orderKey);
        } else {
            PreferenceStorage.putString(KEY_GPAY_DATA + "_" + orderKey, gPayJson);
        }

        // getStringSet returns a fresh copy, so the changed set has to be written back. Adding a
        // key that is already present leaves one entry, so saving the same order twice keeps the
        // set unchanged.
        Set<String> orderKeys = PreferenceStorage.getStringSet(KEY_ORDER_IDS);
        orderKeys.add(orderKey);
        PreferenceStorage.putStringSet(KEY_ORDER_IDS, orderKeys);
    }

    /**
     * True when the order has a saved copy.
     */
    public static boolean hasOrderPrefs(String orderKey) {
        return PreferenceStorage.getStringSet(KEY_ORDER_IDS).contains(orderKey);
    }

    public static void clearOrderPrefs(String orderKey) {
        // Removing keys that were never written has no effect, so clearing an order that has no
        // copy only rewrites the id set.
        PreferenceStorage.remove(KEY_PAYMENT_TYPE + "_" + orderKey);
        PreferenceStorage.remove(KEY_CARD_NUMBER + "_" + orderKey);
        PreferenceStorage.remove(KEY_USE_BONUS + "_" + orderKey);
        PreferenceStorage.remove(KEY_GPAY_DATA + "_" + orderKey);

        Set<String> orderKeys = PreferenceStorage.getStringSet(KEY_ORDER_IDS);
        orderKeys.remove(orderKey);
        PreferenceStorage.putStringSet(KEY_ORDER_IDS, orderKeys);
    }

    /**
     * Clears the active choices and every order's copy.
     */
    public static void clearAllPrefs() {
        // The loop walks a copy returned by getStringSet, so clearOrderPrefs rewriting the stored
        // set inside the loop does not disturb the iteration.
        for (String orderKey : PreferenceStorage.getStringSet(KEY_ORDER_IDS)) {
            clearOrderPrefs(orderKey);
        }
        // By now the set has been emptied entry by entry; this drops the key itself.
        PreferenceStorage.remove(KEY_ORDER_IDS);
        PreferenceStorage.remove(KEY_PAYMENT_TYPE);
        PreferenceStorage.remove(KEY_USE_BONUS);
        // The card and Google Pay keys are cleared through clearPaymentData, so those two removals
        // live in one place.
        clearPaymentData();
    }

    /**
     * Clears the active card and Google Pay data; the payment type and bonus choice stay.
     */
    public static void clearPaymentData() {
        PreferenceStorage.remove(KEY_CARD_NUMBER);
        PreferenceStorage.remove(KEY_GPAY_DATA);
    }
}
