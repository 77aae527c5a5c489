/*
 * Gives the address search its settings, each read afresh from the stores on every call, so values
 * follow a reload of the company options. Numeric limits fall back to fixed defaults. The category
 * switch comes from a company option. The 2GIS centre, key and default city come from map
 * settings, the string resources and the current city.
 */
package ru.zenrenix.taxophone.provider.search;

import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.provider.map.MapSettings;
import ru.zenrenix.taxophone.provider.settings.PreferenceStore;
import ru.zenrenix.taxophone.provider.vtm.model.GeoObject;

/**
 * Address search settings: company options from PreferenceStore, with defaults for options the
 * company does not set.
 */
public class AddressSettings {

    /**
     * getInt gives 0 for an absent or non-numeric option, so 0 and negative values both fall back
     * to these defaults.
     */
    private static final int DEFAULT_RESULTS_LIMIT = 20;
    private static final int DEFAULT_MIN_QUERY_LENGTH = 3;

    /**
     * How many suggestions a search asks for; 20 when the option is absent or not positive.
     */
    public static int getResultsLimit() {
        int limit = PreferenceStore.getInstance().getInt("address_search_limit");
        return limit > 0 ? limit : DEFAULT_RESULTS_LIMIT;
    }

    /**
     * Points are searched by the company's categories (SearchHelper.getCategories).
     */
    public static boolean isCategorySearchEnabled() {
        return PreferenceStore.getInstance().getBoolean("use_category_search");
    }

    /**
     * Centre of 2GIS searches, the company's map centre as "lon,lat", e.g. "37.62,55.75".
     */
    public static String getDoubleGisLocation() {
        MapSettings settings = MapSettings.getInstance();
        // Longitude comes first, the reverse of the usual lat,lon order. For example longitude
        // 37.62 and latitude 55.75 give "37.62,55.75".
        return String.format(Locale.US, "%s,%s", settings.getLongitude(), settings.getLatitude());
    }

    public static String getDoubleGisKey() {
        // Read from the app's string resources, so it is the same for every company.
        return TaxophoneApplication.getAppContext().getString(R.string.double_gis_key);
    }

    /**
     * City of 2GIS objects whose city is unknown: the current city, or "" without one.
     */
    public static String getDefaultCity() {
        // Same rule as AddressFormatter.getRegion: a missing city or a city without a name gives
        // "".
        GeoObject city = CityProvider.getInstance().getCurrentCity();
        return city != null && city.getName() != null ? city.getName() : "";
    }

    /**
     * Shortest typed text that is searched; 3 when the option is absent or not positive.
     */
    public static int getMinQueryLength() {
        // For example an option of 0 or -2 gives 3, while 5 gives 5.
        int length = PreferenceStore.getInstance().getInt("min_address_query_length");
        return length > 0 ? length : DEFAULT_MIN_QUERY_LENGTH;
    }
}
