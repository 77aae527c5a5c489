/*
 * Sends an address, given as city, street and house, to the geo service as a lookup request. The
 * reply is read through GeoSearch.parseAddresses, so every result carries the TM_GEO_SERVICE
 * source. lookupParsed turns a ParsedAddress into the three parts that lookup takes and folds the
 * building into the house.
 */
package ru.zenrenix.taxophone.provider.address.search.address;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.tmgeoservice.GeoServiceApi;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.ParsedAddress;
import ru.zenrenix.taxophone.provider.address.search.geo.GeoSearch;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.search.AddressSettings;
import ru.zenrenix.taxophone.provider.search.AddressSource;

/**
 * TM geo-service lookup of an address by its parts. Never returns null: a failed request gives
 * an empty list.
 */
public class AddressLookup {

    /**
     * Each part may be null or empty (not compared).
     */
    public static ArrayList<Address> lookup(String city, String street, String house) {
        // Blank or whitespace-only parts are sent as null and the others are trimmed. The number
        // of results is capped by AddressSettings.getResultsLimit().
        Response<JsonObject> response = GeoServiceApi.getInstance().lookup(emptyToNull(city), emptyToNull(street),
                emptyToNull(house), AddressSettings.getResultsLimit());

        if (response == null || response.body() == null || !response.isSuccessful()) {
            Logger.getInstance().logTagged(AddressLookup.class, "geo service", "response or response.body null");
            return new ArrayList<>();
        }

        return GeoSearch.parseAddresses(response.body(), AddressSource.DataSourceType.TM_GEO_SERVICE);
    }

    /**
     * Looks up typed text: its city, street, and house with the building ("5 2").
     */
    public static ArrayList<Address> lookupParsed(ParsedAddress parsedAddress) {
        String house = parsedAddress.getHouse().trim();
        // The building is added only when there is a house: house "5" and building "2" give "5 2".
        // A building without a house is dropped.
        if (!house.isEmpty() && !parsedAddress.getBuilding().trim().isEmpty()) {
            house = house + " " + parsedAddress.getBuilding().trim();
        }
        return lookup(parsedAddress.getCity(), parsedAddress.getStreet(), house);
    }

    private static String emptyToNull(String value) {
        return TextUtils.isEmpty(value) || value.trim().isEmpty() ? null : value.trim();
    }
}
