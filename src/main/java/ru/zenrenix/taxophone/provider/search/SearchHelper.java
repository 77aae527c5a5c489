/*
 * Static helpers turn a structured AddressQuery, or a ParsedAddress from free text, into a
 * search's query text, city filter, source name and centre. join drops empty parts, so a missing
 * house or building never leaves stray spaces. An empty city becomes a null filter, meaning any
 * city. City lookups go through CityProvider's company list on each call, and the fallback centre
 * comes from MapSettings.
 */
package ru.zenrenix.taxophone.provider.search;

import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.address.model.AddressQuery;
import ru.zenrenix.taxophone.provider.address.model.ParsedAddress;
import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.provider.map.MapSettings;
import ru.zenrenix.taxophone.provider.settings.PreferenceStore;
import ru.zenrenix.taxophone.provider.vtm.model.GeoObject;

/**
 * Builds the arguments of the geo-service searches in SearchProvider. A "filter" is the city a
 * search is limited to (null for any city); the query text is what is looked for.
 */
class SearchHelper {

    /**
     * Company option "search_categories": comma-separated point categories (e.g.
     * "airport,railway_station"). A new mutable list, empty when the option is absent.
     */
    static ArrayList<String> getCategories() {
        // Entries that are empty or only spaces are dropped, and the rest are trimmed. For example
        // "airport, ,rail " gives ["airport", "rail"].
        ArrayList<String> categories = new ArrayList<>();
        String option = PreferenceStore.getInstance().getString("search_categories");
        if (option != null) {
            for (String category : option.split(",")) {
                if (!category.trim().isEmpty()) {
                    categories.add(category.trim());
                }
            }
        }
        return categories;
    }

    /**
     * "street house", or the street alone when no house is set.
     */
    static String buildQueryText(AddressQuery addressQuery) {
        // For example street "Lenina" with house "5" gives "Lenina 5"; with an empty street only
        // the house is left.
        return join(addressQuery.getStreet(), addressQuery.getHouse());
    }

    /**
     * The trimmed city, or null (any city) when it is empty.
     */
    static String buildFilter(String city) {
        // For example "  " gives null and " Moscow " gives "Moscow".
        return TextUtils.isEmpty(city) || city.trim().isEmpty() ? null : city.trim();
    }

    /**
     * Name of the source as GeoSearch takes it, e.g. "TM_GEO_SERVICE".
     */
    static String getSourceParam(AddressSource.DataSourceType type) {
        // Sends the constant's name, so renaming a DataSourceType constant changes the value sent.
        return type.name();
    }

    /**
     * Centre of a search, never null: the typed city when it is one of the company's cities with
     * a valid point, otherwise the company's map centre.
     */
    static Location getLocation(ParsedAddress parsedAddress) {
        // findCity matches the exact name, ignoring case, so a city typed with extra words falls
        // back to the map centre.
        GeoObject city = findCity(parsedAddress.getCity());
        if (city != null && city.getGeoPoint() != null && city.getGeoPoint().isValid()) {
            return city.getGeoPoint().toLocation();
        }

        // Only latitude and longitude are set on a Location with an empty provider name.
        Location location = new Location("");
        location.setLatitude(MapSettings.getInstance().getLatitude());
        location.setLongitude(MapSettings.getInstance().getLongitude());
        return location;
    }

    /**
     * The city filter of free text: its city, or null.
     */
    static String buildParsedFilter(ParsedAddress parsedAddress, String query) {
        return buildFilter(getCity(query, parsedAddress));
    }

    /**
     * Street, house and building of free text joined by spaces; the city is left out.
     */
    static String buildParsedQueryText(ParsedAddress parsedAddress) {
        // For example "Lenina", "5", "2" give "Lenina 5 2"; an empty house with building "2" gives
        // "Lenina 2".
        return join(join(parsedAddress.getStreet(), parsedAddress.getHouse()), parsedAddress.getBuilding());
    }

    /**
     * The city named in the query (parsed from it), or null when it names none.
     */
    static String getCity(String query, ParsedAddress parsedAddress) {
        // An empty city gives null, which buildFilter also turns into null.
        return TextUtils.isEmpty(parsedAddress.getCity()) ? null : parsedAddress.getCity();
    }

    /**
     * True when the text holds more than a street (a house or a city), so results must match its
     * street.
     */
    static boolean needsAddressFilter(ParsedAddress parsedAddress, String query) {
        // For example query "Lenina 5" parsed to street "Lenina" gives true, and query "Lenina"
        // gives false. A null query or an empty street also gives false.
        String street = parsedAddress.getStreet().trim();
        return query != null && !street.isEmpty() && !street.equalsIgnoreCase(query.trim());
    }

    private static GeoObject findCity(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        List<GeoObject> cities = CityProvider.getInstance().getCities(true);
        if (cities != null) {
            for (GeoObject city : cities) {
                if (city != null && name.equalsIgnoreCase(city.getName())) {
                    return city;
                }
            }
        }
        return null;
    }

    /**
     * Joins two parts with a space, leaving out empty ones.
     */
    private static String join(String first, String second) {
        // A part of only spaces is not empty to TextUtils.isEmpty, so (" ", "5") gives " 5".
        if (TextUtils.isEmpty(first)) {
            return TextUtils.isEmpty(second) ? "" : second.trim();
        }
        return TextUtils.isEmpty(second) ? first.trim() : first.trim() + " " + second.trim();
    }
}
