/*
 * Sends a nearby search to the geo service, then sorts the parsed results into houses and
 * everything else. Houses, streets and named places are kept or dropped by the caller's flags, and
 * houses go first or last. parseAddresses is the shared reader of the service's address lists: it
 * maps each item's kind to Address.PlaceKind and derives the title, description and point. A
 * failed request gives an empty list; a bad item loses only that item.
 */
package ru.zenrenix.taxophone.provider.address.search.geo;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.tmgeoservice.GeoServiceApi;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.search.AddressSource;
import ru.zenrenix.taxophone.provider.vtm.model.GeoObject.GeoPoint;

/**
 * TM geo-service search around a point, nearest results first. Also reads the geo service's
 * address lists for TextSearch and AddressLookup.
 */
public class GeoSearch {

    /**
     * Never null: a failed request gives an empty list.
     *
     * @param query      text looked for ("street house" or a place name)
     * @param filter     city the search is limited to, or null for any city
     * @param categories comma-joined point categories, or null for all
     * @param points     keep named places
     * @param houses     keep houses
     * @param streets    keep streets
     * @param anyCity    ignore the city filter
     * @param source     name of the AddressSource.DataSourceType the results are marked with
     * @param hasHouse   the query holds a house number, so houses are listed first
     * @param mode       "wild" lets typed words match as word prefixes
     */
    public static ArrayList<Address> search(String query, String filter, String categories, boolean points,
                                            boolean houses, boolean streets, boolean anyCity, int maxResults,
                                            double latitude, double longitude, String source, boolean hasHouse,
                                            String mode) {
        // anyCity removes the city from the request even when a filter is set.
        String city = anyCity ? null : filter;
        Response<JsonObject> response = GeoServiceApi.getInstance()
                .search(query, city, categories, mode, maxResults, latitude, longitude, 0);

        if (response == null || response.body() == null || !response.isSuccessful()) {
            Logger.getInstance().logTagged(GeoSearch.class, "geo service", "response or response.body null");
            return new ArrayList<>();
        }

        ArrayList<Address> houseItems = new ArrayList<>();
        ArrayList<Address> otherItems = new ArrayList<>();
        // valueOf runs once before the loop. It throws for a source name that is not a
        // DataSourceType constant, and nothing here catches that.
        for (Address address : parseAddresses(response.body(), AddressSource.DataSourceType.valueOf(source))) {
            // Anything that is not a house or a street, POINT included, falls to default and is
            // kept only when points is set.
            switch (address.getKind()) {
                case HOUSE:
                    if (houses) houseItems.add(address);
                    break;
                case STREET:
                    if (streets) otherItems.add(address);
                    break;
                default:
                    if (points) otherItems.add(address);
            }
        }

        ArrayList<Address> result = new ArrayList<>();
        // With hasHouse (a query like "Lenina 5"), houses lead; otherwise streets and places lead.
        // Inside each group the service's order is kept.
        if (hasHouse) {
            result.addAll(houseItems);
            result.addAll(otherItems);
        } else {
            result.addAll(otherItems);
            result.addAll(houseItems);
        }
        return result;
    }

    /**
     * Reads {"addresses": [{kind, name, city, district, street, house, lat, lon}]}. kind is
     * "house", "street" or anything else for a named place; a house is titled "street, house", a
     * street by its name and a place by its name. A missing list gives an empty list, and a
     * malformed item is logged and skipped.
     */
    public static ArrayList<Address> parseAddresses(JsonObject body, AddressSource.DataSourceType source) {
        ArrayList<Address> items = new ArrayList<>();
        JsonElement addresses = body != null ? body.get("addresses") : null;
        // A body without an "addresses" array, or with that key set to another JSON type, gives an
        // empty list rather than an error.
        if (addresses == null || !addresses.isJsonArray()) {
            return items;
        }

        for (JsonElement element : (JsonArray) addresses) {
            try {
                // A non-object element throws here; the catch below logs it and moves on to the
                // next element.
                JsonObject item = element.getAsJsonObject();
                String kindName = getString(item, "kind");
                String name = getString(item, "name");
                String city = getString(item, "city");
                String district = getString(item, "district");
                String street = getString(item, "street");
                String house = getString(item, "house");

                Address.PlaceKind kind;
                if ("house".equals(kindName)) {
                    kind = Address.PlaceKind.HOUSE;
                } else if ("street".equals(kindName)) {
                    kind = Address.PlaceKind.STREET;
                } else {
                    kind = Address.PlaceKind.POINT;
                }

                String addressLine = join(street, house);
                // A named point takes its name, a street takes its street, and anything else takes
                // "street, house". For example, kind "house" with street "Lenina" and house "5"
                // gives "Lenina, 5".
                String title = kind == Address.PlaceKind.POINT && !TextUtils.isEmpty(name) ? name
                        : (kind == Address.PlaceKind.STREET ? street : addressLine);
                // Fallback when the chosen part was empty, such as a street item with no street
                // field: the name is used first, then the address line, which may itself be "".
                if (TextUtils.isEmpty(title)) {
                    title = !TextUtils.isEmpty(name) ? name : addressLine;
                }
                String description = join(city, district);
                // A point titled by its name also shows its address line after the city and
                // district, e.g. "Novosibirsk, Central, Lenina, 5". When the title already is the
                // address line, the line is not repeated.
                if (kind == Address.PlaceKind.POINT && !TextUtils.equals(title, addressLine)) {
                    description = join(description, addressLine);
                }

                GeoPoint point = null;
                // Both coordinates must be present and non-null, or the point stays null. A
                // non-numeric value throws, and the item is skipped.
                if (item.has("lat") && item.has("lon") && !item.get("lat").isJsonNull() && !item.get("lon").isJsonNull()) {
                    point = new GeoPoint(item.get("lat").getAsDouble(), item.get("lon").getAsDouble());
                }

                items.add(new Address(title, name, description, street, house, city, district, point, kind, source));
            } catch (Exception e) {
                Logger.getInstance().logException(e);
            }
        }
        return items;
    }

    /**
     * A missing or null key gives null.
     */
    private static String getString(JsonObject item, String key) {
        JsonElement value = item.get(key);
        // Numbers and booleans come back as text, so a house given as 5 reads as "5". A JSON
        // object value throws, and the caller skips the item.
        return value != null && !value.isJsonNull() ? value.getAsString() : null;
    }

    /**
     * Joins the non-empty parts with ", "; two empty parts give "".
     */
    private static String join(String first, String second) {
        if (TextUtils.isEmpty(first)) {
            return TextUtils.isEmpty(second) ? "" : second;
        }
        return TextUtils.isEmpty(second) ? first : first + ", " + second;
    }
}
