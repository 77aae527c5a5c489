/*
 * Reads two location settings from PreferenceStore: whether GPS is used, and which location API
 * variant is selected as an int. LocationCache's isApiKind checks compare against that int.
 */
package ru.zenrenix.taxophone.provider.location.helper;

import ru.zenrenix.taxophone.provider.settings.PreferenceStore;

public class LocationSettings {
	private static final String getLocationFromGPS = "get_location_by_gps";
	private static final String LocationApiType = "android_location_api";

	public static boolean isGpsEnabled() {
		return PreferenceStore.getInstance().getBoolean(getLocationFromGPS);
	}

	public static int getLocationApiType() {
		return PreferenceStore.getInstance().getInt(LocationApiType);
	}
}
