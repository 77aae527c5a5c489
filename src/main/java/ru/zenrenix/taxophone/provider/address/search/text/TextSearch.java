/*
 * Builds one query from the text and the house and sends it to the geo service, centred on the map
 * point from MapSettings. The parsed results are filtered by kind and, when strict is set, by
 * words through AddressFilter. Unlike GeoSearch.search, it returns null when the request fails, so
 * callers can tell a failure from an empty result.
 */
package ru.zenrenix.taxophone.provider.address.search.text;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.tmgeoservice.GeoServiceApi;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.ParsedAddress;
import ru.zenrenix.taxophone.provider.address.search.geo.GeoSearch;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.map.MapSettings;
import ru.zenrenix.taxophone.provider.search.AddressFilter;
import ru.zenrenix.taxophone.provider.search.AddressSettings;
import ru.zenrenix.taxophone.provider.search.AddressSource;

/**
 * TM geo-service text search for "street house" within a radius of the company's map centre.
 */
public class TextSearch {

    /**
     * Null when the request fails; an empty list when nothing matches.
     *
     * @param text       street or place text
     * @param house      house (and building) number, or null/"" for none
     * @param city       city to search in, or null/"" for any
     * @param radius     search radius around the map centre in km, e.g. "200"; 0 or not a number
     *                   searches anywhere
     * @param strict     every word of the text must be found in a result's title or street
     * @param withPoints keep named places
     * @param housesOnly keep houses only
     */
    public static ArrayList<Address> search(String text, String house, String city, String radius,
                                            boolean strict, boolean withPoints, boolean housesOnly) {
        // Text "Lenina" with house "5 2" gives the query "Lenina 5 2"; an empty or null house
        // leaves the text alone.
        String query = TextUtils.isEmpty(house) ? text : text + " " + house;
        MapSettings mapSettings = MapSettings.getInstance();
        Response<JsonObject> response = GeoServiceApi.getInstance().search(query,
                TextUtils.isEmpty(city) ? null : city, AddressSettings.getResultsLimit(),
                mapSettings.getLatitude(), mapSettings.getLongitude(), parseRadiusMetres(radius));

        if (response == null || response.body() == null || !response.isSuccessful()) {
            Logger.getInstance().logTagged(TextSearch.class, "geo service", "response or response.body null");
            return null;
        }

        ArrayList<Address> result = new ArrayList<>();
        for (Address address : GeoSearch.parseAddresses(response.body(), AddressSource.DataSourceType.TM_GEO_SERVICE)) {
            // housesOnly drops streets and points whatever withPoints says, so withPoints matters
            // only when housesOnly is false.
            if (housesOnly && address.getKind() != Address.PlaceKind.HOUSE) continue;
            if (!withPoints && address.getKind() == Address.PlaceKind.POINT) continue;
            result.add(address);
        }

        if (strict && !TextUtils.isEmpty(text)) {
            // The whole text becomes the street of a ParsedAddress with no house, building or
            // city, and is also passed on as raw text for AddressFilter to match results against.
            result = AddressFilter.filterByAddress(result, new ParsedAddress(text, null, null, null), text);
        }
        return result;
    }

    private static double parseRadiusMetres(String radius) {
        try {
            // Kilometres are turned into metres: "200" gives 200000.0 and " 1.5 " gives 1500.0.
            // Null or unparsable text gives 0.
            return radius != null ? Double.parseDouble(radius.trim()) * 1000 : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
