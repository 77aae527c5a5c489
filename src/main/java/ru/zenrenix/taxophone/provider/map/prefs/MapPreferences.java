/*
 * Reads the map-related settings from PreferenceStore, with one key per getter and no defaults
 * applied here. Coordinates and the custom source come back as strings, while type, zoom values
 * and service radius come back as integers; MapSettings adds the fallbacks.
 */
package ru.zenrenix.taxophone.provider.map.prefs;

import ru.zenrenix.taxophone.provider.settings.PreferenceStore;

public class MapPreferences {
    public static String getLongitudeSetting() {
        return PreferenceStore.getInstance().getString("map_longitude");
    }

    public static String getLatitudeSetting() {
        return PreferenceStore.getInstance().getString("map_latitude");
    }

    public static String getCustomMapSource() {
        return PreferenceStore.getInstance().getString("custom_map_source");
    }

    public static int getMapTypeSetting() {
        // The integer is used by MapSettings as an ordinal of MapSettings.MapType, where 0 is
        // mapped to YANDEX.
        return PreferenceStore.getInstance().getInt("map_type");
    }

    public static int getZoomSetting() {
        return PreferenceStore.getInstance().getInt("map_zoom");
    }

    public static int getMinZoomSetting() {
        return PreferenceStore.getInstance().getInt("map_min_zoom");
    }

    public static int getMaxZoomSetting() {
        return PreferenceStore.getInstance().getInt("map_max_zoom");
    }

    public static boolean isUseZoomLimitsSetting() {
        return PreferenceStore.getInstance().getBoolean("use_map_zoom_limits");
    }

    public static int getTaxiServiceRadius() {
        return PreferenceStore.getInstance().getInt("radius_of_taxi_service");
    }
}
