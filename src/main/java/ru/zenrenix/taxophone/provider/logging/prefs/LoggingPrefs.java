/*
 * Stores the logging on/off flag under a single preference key, and reads it as false when nothing
 * has been saved.
 */
package ru.zenrenix.taxophone.provider.logging.prefs;

import ru.zenrenix.taxophone.provider.preferences.PreferenceStorage;

public class LoggingPrefs {
    public static void setEnabled(boolean enabled) {
        PreferenceStorage.putBoolean("IsLoggingEnabled", enabled);
    }

    public static boolean isEnabled() {
        return PreferenceStorage.getBoolean("IsLoggingEnabled", false);
    }
}
