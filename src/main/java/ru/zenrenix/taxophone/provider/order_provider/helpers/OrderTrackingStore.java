/*
 * Persists per-order client-side flags through PreferenceStorage. Two string sets hold order ids
 * as decimal strings: orders whose completion screen is still due, and orders that are not
 * tracked. Each change copies the stored set into a new HashSet, edits the copy and writes the
 * whole set back, so the set returned by a getter is never modified. The other flags live in
 * single keys built from a prefix, the order id and the current city key. They are skipped, or
 * read as false, whenever the id is empty or no city key is available.
 */
package ru.zenrenix.taxophone.provider.order_provider.helpers;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.provider.preferences.PreferenceStorage;

public class OrderTrackingStore {

    /**
     * Shared by all per-order methods; each call to loadUserKey overwrites it just before a key is
     * built.
     */
    private static String userKey;

    public static Set<String> getNeedToShowCompletionOrderIds() {
        return PreferenceStorage.getStringSet("need_to_show_completion_order_ids");
    }

    /**
     * Adding an id that is already present, or removing one that is absent, leaves the stored
     * set's content unchanged.
     */
    public static void addCompletionOrderId(long orderExternalId) {
        Set<String> completionOrderIds = new HashSet<>(getNeedToShowCompletionOrderIds());
        completionOrderIds.add(String.valueOf(orderExternalId));

        PreferenceStorage.putStringSet("need_to_show_completion_order_ids", completionOrderIds);
    }

    public static boolean isIAmComing(String orderExternalId) {
        if (TextUtils.isEmpty(orderExternalId) || !loadUserKey()) {
            return false;
        }
        // The parts are joined with no separator, so order "42" with city key "k" gives
        // "i_am_coming_status42k".
        String key = "i_am_coming_status" + orderExternalId + userKey;
        return PreferenceStorage.getBoolean(key, false);
    }

    public static Set<String> getUntrackedOrderIds() {
        return PreferenceStorage.getStringSet("untracked_order_ids");
    }

    public static void removeCompletionOrderId(long orderExternalId) {
        Set<String> completionOrderIds = new HashSet<>(getNeedToShowCompletionOrderIds());
        completionOrderIds.remove(String.valueOf(orderExternalId));

        PreferenceStorage.putStringSet("need_to_show_completion_order_ids", completionOrderIds);
    }

    public static void setIAmComing(String orderExternalId) {
        if (TextUtils.isEmpty(orderExternalId) || !loadUserKey()) {
            return;
        }
        String key = "i_am_coming_status" + orderExternalId + userKey;
        PreferenceStorage.putBoolean(key, true);
    }

    public static void removeUntrackedOrderId(long orderExternalId) {
        Set<String> untrackedOrderIds = new HashSet<>(getUntrackedOrderIds());
        untrackedOrderIds.remove(String.valueOf(orderExternalId));

        PreferenceStorage.putStringSet("untracked_order_ids", untrackedOrderIds);
    }

    public static void clearIAmComing(String orderExternalId) {
        if (TextUtils.isEmpty(orderExternalId) || !loadUserKey()) {
            return;
        }
        String key = "i_am_coming_status" + orderExternalId + userKey;
        PreferenceStorage.remove(key);
    }

    /**
     * Stores the id itself as the value, which isCreatedFromDialog later compares against.
     */
    public static void markCreatedFromDialog(String orderExternalId) {
        if (TextUtils.isEmpty(orderExternalId) || !loadUserKey()) {
            return;
        }
        String key = "order_created_from_dialog" + orderExternalId + userKey;
        PreferenceStorage.putString(key, orderExternalId);
    }

    /**
     * Reads the city key on every call, so flags follow the currently selected city; a null or
     * empty key makes every caller skip its work.
     */
    private static boolean loadUserKey() {
        userKey = CityProvider.getInstance().getCityVtmKey();
        return !TextUtils.isEmpty(userKey);
    }

    public static void addUntrackedOrderId(long orderExternalId) {
        Set<String> untrackedOrderIds = new HashSet<>(getUntrackedOrderIds());
        untrackedOrderIds.add(String.valueOf(orderExternalId));

        PreferenceStorage.putStringSet("untracked_order_ids", untrackedOrderIds);
    }

    public static boolean isCreatedFromDialog(String orderExternalId) {
        if (TextUtils.isEmpty(orderExternalId) || !loadUserKey()) {
            return false;
        }

        String key = "order_created_from_dialog" + orderExternalId + userKey;
        // A missing or empty stored value gives false; otherwise the stored id must match the
        // requested one, ignoring case.
        final String id = PreferenceStorage.getString(key);
        if (!TextUtils.isEmpty(id)) {
            return id.equalsIgnoreCase(orderExternalId);
        }
        return false;
    }

    public static void clearCreatedFromDialog(String orderExternalId) {
        if (TextUtils.isEmpty(orderExternalId) || !loadUserKey()) {
            return;
        }
        String key = "order_created_from_dialog" + orderExternalId + userKey;
        PreferenceStorage.remove(key);
    }
}
