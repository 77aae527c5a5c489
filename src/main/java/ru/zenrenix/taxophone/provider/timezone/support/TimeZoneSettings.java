/*
 * Reads the server time zone as an int from the "server_time_zone" preference.
 */
package ru.zenrenix.taxophone.provider.timezone.support;

import ru.zenrenix.taxophone.provider.settings.PreferenceStore;

class TimeZoneSettings {

    static int getServerTimeZone() {
        return PreferenceStore.getInstance().getInt("server_time_zone");
    }
}
