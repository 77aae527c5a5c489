/*
 * Keeps one favorite-address id in PreferenceStorage under a single key. It is set when a shortcut
 * is picked, read by the order screen, and removed afterwards so a later read reports nothing
 * waiting again.
 */
package ru.zenrenix.taxophone.provider.address.storage;

import ru.zenrenix.taxophone.provider.preferences.PreferenceStorage;

/**
 * Id of the favorite address picked from a launcher shortcut, kept until the order screen has
 * used it.
 */
public class ShortcutAddressPrefs {

    private static final String SELECTED_SHORTCUT_ADDR_ID = "selected_shortcut_addr_id";

    public static void setSelectedShortcutAddrId(long id) {
        PreferenceStorage.putLong(SELECTED_SHORTCUT_ADDR_ID, id);
    }

    /**
     * 0 when no shortcut address is waiting.
     */
    public static long getSelectedShortcutAddrId() {
        return PreferenceStorage.getLong(SELECTED_SHORTCUT_ADDR_ID);
    }

    public static void clearSelectedShortcutAddrId() {
        PreferenceStorage.remove(SELECTED_SHORTCUT_ADDR_ID);
    }
}
