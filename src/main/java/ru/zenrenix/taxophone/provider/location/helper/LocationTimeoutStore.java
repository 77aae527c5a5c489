/*
 * Persists one long under SettingsDialogTimeout in PreferenceStorage. LocationCache writes it via
 * setTimeout and compares it, plus one hour, against the current time.
 */
package ru.zenrenix.taxophone.provider.location.helper;

import ru.zenrenix.taxophone.provider.preferences.PreferenceStorage;

public class LocationTimeoutStore {
	private static final String SettingsDialogTimeoutKey = "SettingsDialogTimeout";

	public static long getTimeout() {
		return PreferenceStorage.getLong(SettingsDialogTimeoutKey);
	}

	public static void setTimeout(final long timeout) {
		PreferenceStorage.putLong(SettingsDialogTimeoutKey, timeout);
	}
}
