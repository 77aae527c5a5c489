/*
 * Static wrapper over PreferenceStorage that keeps the push token and the push availability flag
 * under fixed keys.
 */
package ru.zenrenix.taxophone.provider.push_provider.internal;

import ru.zenrenix.taxophone.provider.preferences.PreferenceStorage;

public class PushTokenStorage {

    public static String getToken() {
        return PreferenceStorage.getString("PushToken");
    }

    public static void setToken(String token) {
        PreferenceStorage.putString("PushToken", token);
    }

    public static void setPushNotificationsAvailable(boolean available) {
        PreferenceStorage.putBoolean("PushNotificationsAvailable", available);
    }

    public static boolean isPushNotificationsAvailable() {
        // Defaults to true, so pushes count as available until they are explicitly turned off.
        return PreferenceStorage.getBoolean("PushNotificationsAvailable", true);
    }
}
