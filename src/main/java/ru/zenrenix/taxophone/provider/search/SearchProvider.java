/*
 * Offers address search strategies built from a few base lookups: AddressLookup (searchDefault),
 * TextSearch (searchByAddressParts, searchByTextSimple), YandexGeocodeSearch (searchByContext),
 * DoubleGisTextSearch (searchByQuery) and GeoSearch (searchMain). The other public methods chain
 * two base lookups. Some run the second lookup only when the first returns an empty list. Others
 * run both and append the second result to the first list, which is returned. Free text is parsed
 * with AddressFormatter using the current region and address format. When no house is parsed,
 * several lookups keep only POINT and STREET results. Instances hold no state, and the two static
 * parameters are computed once from AddressSettings when the class is initialised.
 */
package ru.zenrenix.taxophone.provider.search;

import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;

import ru.zenrenix.taxophone.provider.address.AddressProvider;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.AddressQuery;
import ru.zenrenix.taxophone.provider.address.model.ParsedAddress;
import ru.zenrenix.taxophone.provider.address.search.address.AddressLookup;
import ru.zenrenix.taxophone.provider.search.doublegis.DoubleGisTextSearch;
import ru.zenrenix.taxophone.provider.address.search.geo.GeoSearch;
import ru.zenrenix.taxophone.provider.address.search.text.TextSearch;
import ru.zenrenix.taxophone.provider.yandex.geocode.YandexGeocodeSearch;

public class SearchProvider {

    /**
     * Results limit capped at 100 and kept as text, e.g. a limit of 150 gives "100" and 20 gives
     * "20". As a static final it is fixed at class initialisation, so later settings changes are
     * not picked up.
     */
    private static final String limitParam = String.valueOf(Math.min(AddressSettings.getResultsLimit(), 100));
    /**
     * Radius derived as ten times the results limit with no cap, e.g. a limit of 20 gives "200".
     * It is passed to every TextSearch call here and is also fixed at class initialisation.
     */
    private static final String radiusParam = String.valueOf(AddressSettings.getResultsLimit() * 10);


    /**
     * Returns the comma-joined category list only while category search is enabled, otherwise
     * null.
     */
    private String getCategoriesParam() {

        if (AddressSettings.isCategorySearchEnabled()) {
            return TextUtils.join(",", SearchHelper.getCategories());
        }

        return null;
    }

    /**
     * Geo search around the given location driven by a structured query. The location must be
     * non-null because its coordinates are read directly. The final flag tells GeoSearch whether
     * the query has a house.
     */
    private ArrayList<Address> nearbyResults(final AddressQuery addressQuery,
                                                    final Location location) {

        final ArrayList<String> categories = SearchHelper.getCategories();

        final String geoQuery = SearchHelper.buildQueryText(addressQuery);
        final String geoFilter = SearchHelper.buildFilter(addressQuery.getCity());
        // Categories are sent only when the query has no city; otherwise null is passed in their
        // place.
        final String geoCategories = (TextUtils.isEmpty(addressQuery.getCity())) ? TextUtils.join(",",
                categories) : null;

        // Asks for half again as many results as the limit, truncated toward zero, e.g. a limit of
        // 7 gives 10.5 and so 10. The caller filters these results afterwards.
        final int maxResults = (int) (1.5 * AddressSettings.getResultsLimit());

        return GeoSearch.search(geoQuery, geoFilter, geoCategories, false, true, false, false,
                maxResults, location.getLatitude(), location.getLongitude(),
                SearchHelper.getSourceParam(AddressSource.DataSourceType.TM_GEO_SERVICE),
                !TextUtils.isEmpty(addressQuery.getHouse()), "wild");
    }

    /**
     * Geo search for free text. The query is parsed with the current region and format, the search
     * point comes from that parse, and both text arguments are built from the same parse.
     */
    private ArrayList<Address> searchFromQuery(final String query) {

        SearchHelper.getCategories();

        final String region = AddressFormatter.getRegion();
        final ParsedAddress parsedAddress = AddressFormatter.parse(query, AddressFormatter.getAddressFormat(), region);

        final Location location = SearchHelper.getLocation(parsedAddress);

        final String geoQuery = SearchHelper.buildParsedFilter(parsedAddress, query);
        final String geoFilter = SearchHelper.buildParsedQueryText(parsedAddress);

        // When the parsed filter text is empty, null is sent in its place and the category list is
        // sent instead, if category search is enabled. Otherwise categories are left out, so at
        // most one of the two is non-null.
        final String geoQueryArg = (TextUtils.isEmpty(geoQuery)) ? null : geoQuery;
        final String geoCategoriesArg = (TextUtils.isEmpty(geoQuery)) ? getCategoriesParam() : null;

        final int maxResults = (int) (1.5 * AddressSettings.getResultsLimit());

        return GeoSearch.search(geoFilter, geoQueryArg, geoCategoriesArg, true,
                !TextUtils.isEmpty(parsedAddress.getHouse()), true, false, maxResults, location.getLatitude(),
                location.getLongitude(), SearchHelper.getSourceParam(AddressSource.DataSourceType.TM_GEO_SERVICE),
                !TextUtils.isEmpty(parsedAddress.getHouse()), "wild");
    }

    /**
     * Free-text search through the 2GIS text API with the configured location and key, with
     * limitParam in the fields position. The query is parsed only to see whether it names a house;
     * without one, only POINT and STREET results are kept.
     */
    public ArrayList<Address> searchByQuery(String query) {
        ArrayList<Address> result = DoubleGisTextSearch.searchText(
                query, String.valueOf(AddressSettings.getDoubleGisLocation()), limitParam,
                AddressSettings.getDoubleGisKey());

        final String region = AddressFormatter.getRegion();
        final ParsedAddress parsedAddress = AddressFormatter.parse(query, AddressFormatter.getAddressFormat(), region);

        if (TextUtils.isEmpty(parsedAddress.getHouse())) {
            result = AddressFilter.filterByKind(result, Address.PlaceKind.POINT, Address.PlaceKind.STREET);
        }

        return result;
    }

    /**
     * Geocoder lookup using the primary and secondary options of the AddressProvider singleton. A
     * structured query is geocoded from its street and house, then narrowed to its city when one
     * is set. Otherwise the raw query text is geocoded without filtering.
     */
    public ArrayList<Address> searchByContext(String query, final AddressQuery addressQuery) {

        if (addressQuery != null) {
            // The house, when present, is appended after a space. So street "Lenina" with house
            // "5" geocodes "Lenina 5", while a null house leaves just the street.
            String city = (addressQuery.getHouse() != null) ? (" " + addressQuery.getHouse()) : "";
            ArrayList<Address> result = YandexGeocodeSearch.geocode(addressQuery.getStreet() + city,
                    AddressProvider.getInstance().getPrimaryGeocodeOption(),
                    AddressProvider.getInstance().getSecondaryGeocodeOption());
            if (addressQuery.getCity() != null) {
                result = AddressFilter.filterByCity(result, addressQuery.getCity());
            }
            return result;
        } else {
            return YandexGeocodeSearch.geocode(query, AddressProvider.getInstance().getPrimaryGeocodeOption(),
                    AddressProvider.getInstance().getSecondaryGeocodeOption());
        }
    }

    /**
     * Text search by street, house and city, with countMustMatch forwarded unchanged to
     * TextSearch. A structured query keeps only HOUSE results. Free text is parsed first and keeps
     * only POINT and STREET results when no house was found.
     */
    public ArrayList<Address> searchByAddressParts(String query, final AddressQuery addressQuery,
                                                   boolean countMustMatch) {

        String text, region, city, query1, query2;
        ParsedAddress parsedAddress;
        ArrayList<Address> result;

        if (addressQuery != null) {
            // A missing house or city becomes an empty string here, whereas the free-text branch
            // uses null for a missing house.
            query1 = addressQuery.getHouse() != null ? addressQuery.getHouse() : "";
            query2 = addressQuery.getCity() != null ? addressQuery.getCity() : "";
            text = addressQuery.getStreet();

            result = TextSearch.search(text, query1, query2, radiusParam,
                    countMustMatch, true, true);

            result = AddressFilter.filterByKind(result, Address.PlaceKind.HOUSE);
        } else {
            region = AddressFormatter.getRegion();
            parsedAddress = AddressFormatter.parse(query, AddressFormatter.getAddressFormat(),
                    region);

            text = parsedAddress.getStreet().trim();

            // House and building are joined by a space and trimmed, e.g. "12" and "" give "12".
            // Two empty parts give "", which is turned into null below.
            query2 = (parsedAddress.getHouse().trim() + " " + parsedAddress.getBuilding().trim()).trim();

            city = SearchHelper.getCity(query, parsedAddress);

            query2 = (TextUtils.isEmpty(query2)) ? null : query2;

            result = TextSearch.search(text, query2, city, radiusParam,
                    countMustMatch, true, false);

            if (TextUtils.isEmpty(parsedAddress.getHouse())) {
                result = AddressFilter.filterByKind(result, Address.PlaceKind.POINT,
                        Address.PlaceKind.STREET);
            }
        }

        return result;
    }

    /**
     * Package-private single-string text search that returns null, not an empty list, for null
     * input. Street and house are joined into one query, e.g. "Lenina" and "5" give "Lenina 5".
     * The city from SearchHelper is passed separately and no house argument is given.
     */
    ArrayList<Address> searchByTextSimple(String address) {

        if (address == null) {
            return null;
        }

        final String region = AddressFormatter.getRegion();
        final ParsedAddress parsedAddress = AddressFormatter.parse(address, AddressFormatter.getAddressFormat(), region);

        final String query = parsedAddress.getStreet() + ((!TextUtils.isEmpty(parsedAddress.getHouse())) ?
                (" " + parsedAddress.getHouse()) : "");
        final String city = SearchHelper.getCity(address, parsedAddress);

        return TextSearch.search(query, null, city, radiusParam, true, false,
                !TextUtils.isEmpty(parsedAddress.getHouse()));
    }

    /**
     * Lookup through AddressLookup, where a structured query is passed as city, street and house.
     * Free text is parsed and its street normalised with formatStreet against the parsed city. The
     * result is narrowed to POINT and STREET when no house was parsed.
     */
    public ArrayList<Address> searchDefault(String query, final AddressQuery addressQuery) {

        ArrayList<Address> lookupResult;

        if (addressQuery != null) {
            lookupResult = AddressLookup.lookup(addressQuery.getCity(), addressQuery.getStreet(),
                    addressQuery.getHouse());
        } else {
            String region = AddressFormatter.getRegion();
            ParsedAddress parsedAddress = AddressFormatter.parse(query, AddressFormatter.getAddressFormat(),
                    region);

            // The parsed address is changed in place so that lookupParsed sees the formatted
            // street.
            parsedAddress.setStreet(AddressFormatter.formatStreet(parsedAddress.getStreet(), parsedAddress.getCity()));

            lookupResult = AddressLookup.lookupParsed(parsedAddress);

            if (TextUtils.isEmpty(parsedAddress.getHouse())) {
                lookupResult = AddressFilter.filterByKind(lookupResult, Address.PlaceKind.POINT,
                        Address.PlaceKind.STREET);
            }
        }

        return lookupResult;
    }

    /**
     * The geocoder runs only when the lookup returns an empty list, and its results are added to
     * that same list, which is returned.
     */
    public ArrayList<Address> searchWithFallback(String query, AddressQuery addressQuery) {

        ArrayList<Address> defaultResult = searchDefault(query, addressQuery);

        if (defaultResult.isEmpty()) {
            ArrayList<Address> contextResult = searchByContext(query,
                    addressQuery);
            defaultResult.addAll(contextResult);
        }

        return defaultResult;
    }

    /**
     * Parts search without count matching, falling back to the geocoder only for an empty list; a
     * null result is returned as is.
     */
    public ArrayList<Address> searchFirstOrFallback(String query, AddressQuery addressQuery) {
        ArrayList<Address> result = searchByAddressParts(query, addressQuery,
                false);

        if (result != null && result.isEmpty()) {
            ArrayList<Address> contextResult = searchByContext(query,
                    addressQuery);
            result.addAll(contextResult);
        }
        return result;
    }

    /**
     * Both searches always run; lookup results come first, followed by geocoder results.
     */
    public ArrayList<Address> searchCombined(String query, AddressQuery addressQuery) {
        ArrayList<Address> defaultResult = searchDefault(query, addressQuery);
        ArrayList<Address> contextResult = searchByContext(query,
                addressQuery);

        defaultResult.addAll(contextResult);

        return defaultResult;
    }

    /**
     * Both searches always run. When the parts search returns null, null is returned and the
     * geocoder results are discarded.
     */
    public ArrayList<Address> searchMerged(String query, AddressQuery addressQuery) {
        ArrayList<Address> addressPartsResult = searchByAddressParts(
                query, addressQuery, false);
        ArrayList<Address> contextResult = searchByContext(query,
                addressQuery);

        if (addressPartsResult != null) {
            addressPartsResult.addAll(contextResult);
        }

        return addressPartsResult;
    }

    /**
     * Main geo search; null query and null structured query together give an empty list without
     * searching.
     */
    public ArrayList<Address> searchMain(String query, final AddressQuery addressQuery) {

        ArrayList<Address> result;


        if ((query == null) && (addressQuery == null)) {
            result = new ArrayList<>();
        } else {

            // The query is parsed even when a structured query is given, because the search
            // location in this method comes from this parse.
            String region = AddressFormatter.getRegion();
            ParsedAddress parsedAddress = AddressFormatter.parse(query, AddressFormatter.getAddressFormat(), region);

            final Location location = SearchHelper.getLocation(parsedAddress);

            if (addressQuery != null) {

                final ArrayList<Address> geoResult = this.nearbyResults(addressQuery,
                        location);

                // Geo hits are narrowed to those matching the structured query, then to HOUSE
                // kinds.
                result = AddressFilter.filterByQuery(geoResult, addressQuery);

                result = AddressFilter.filterByKind(result, Address.PlaceKind.HOUSE);
            } else {

                ArrayList<Address> queryResult = searchFromQuery(query);

                // Results are filtered by the parsed address when category search is enabled or
                // when SearchHelper reports that this parse needs it.
                if (AddressSettings.isCategorySearchEnabled() ||
                        SearchHelper.needsAddressFilter(parsedAddress, query)) {
                    queryResult = AddressFilter.filterByAddress(queryResult, parsedAddress, query);
                }


                // The query is parsed again only to test for a house; with none, only POINT and
                // STREET results remain.
                if (TextUtils.isEmpty(
                        AddressFormatter.parse(query, AddressFormatter.getAddressFormat(), region).getHouse())) {
                    queryResult = AddressFilter.filterByKind(queryResult, Address.PlaceKind.POINT,
                            Address.PlaceKind.STREET);
                }

                result = queryResult;
            }
        }

        return result;
    }

    /**
     * Geocoder fallback only when the main search returns an empty non-null list; a null geocoder
     * result is skipped.
     */
    public ArrayList<Address> searchPrioritized(String query, AddressQuery addressQuery) {
        ArrayList<Address> mainResult = searchMain(query, addressQuery);

        if (mainResult != null) {
            if (mainResult.isEmpty()) {
                ArrayList<Address> contextResult = searchByContext(query,
                        addressQuery);
                if (contextResult != null) {
                    mainResult.addAll(contextResult);
                }
            }
        }
        return mainResult;
    }

    /**
     * Both searches always run, and parts results are appended to a non-null main result.
     */
    public ArrayList<Address> searchAppended(String query, final AddressQuery addressQuery) {
        ArrayList<Address> mainResult = searchMain(query, addressQuery);
        ArrayList<Address> partsResult = searchByAddressParts(query, addressQuery,
                false);

        if (mainResult != null) {
            mainResult.addAll(partsResult);
        }

        return mainResult;
    }

    /**
     * Both searches always run; geocoder results are appended only when non-null and non-empty.
     */
    public ArrayList<Address> searchCompleted(String query, final AddressQuery addressQuery) {
        final ArrayList<Address> mainResult = searchMain(query, addressQuery);
        final ArrayList<Address> contextResult = searchByContext(query, addressQuery);

        if (mainResult != null) {
            if (contextResult != null && !contextResult.isEmpty()) {
                mainResult.addAll(contextResult);
            }
        }

        return mainResult;
    }

    /**
     * Null query and null structured query together give an empty list. Otherwise both searchMain
     * and the simple text search run. Non-empty simple text results are appended to a non-null
     * main result, whether or not it is empty.
     */
    public ArrayList<Address> searchWithCityFallback(String query, AddressQuery addressQuery) {
        ArrayList<Address> result;

        if ((query == null) && (addressQuery == null)) {
            result = new ArrayList<>();
        } else {

            ArrayList<Address> mainResult = searchMain(query, addressQuery);
            final ArrayList<Address> cityOnlyResult = searchByTextSimple(query);

            if (mainResult != null) {
                if (cityOnlyResult != null && !cityOnlyResult.isEmpty()) {
                    mainResult.addAll(cityOnlyResult);
                }
            }

            result = mainResult;
        }

        return result;
    }

    /**
     * Null query and null structured query together give an empty list. The simple text search
     * runs only when the main search returns an empty list.
     */
    public ArrayList<Address> searchWithTextFallback(String query, AddressQuery addressQuery) {
        ArrayList<Address> result;

        if ((query == null) && (addressQuery == null)) {

            result = new ArrayList<>();
        } else {

            ArrayList<Address> mainResult = searchMain(query, addressQuery);

            if (mainResult != null) {
                if (mainResult.isEmpty()) {
                    ArrayList<Address> simpleTextResult = searchByTextSimple(query);
                    if (simpleTextResult != null) {
                        mainResult.addAll(simpleTextResult);
                    }
                }
            }

            result = mainResult;
        }

        return result;
    }

    /**
     * The 2GIS text search runs only when the lookup returns an empty list, and its results are
     * added only if non-empty.
     */
    public ArrayList<Address> searchSecondary(String query, AddressQuery addressQuery) {
        ArrayList<Address> defaultResult = searchDefault(query, addressQuery);

        if (defaultResult != null) {

            if (defaultResult.isEmpty()) {
                ArrayList<Address> doubleGisResult = searchByQuery(query);

                if (doubleGisResult != null && !doubleGisResult.isEmpty()) {
                    defaultResult.addAll(doubleGisResult);
                }
            }
        }

        return defaultResult;
    }

    /**
     * Same chain as searchSecondary but starting from the parts search without count matching; a
     * null parts result is returned unchanged.
     */
    public ArrayList<Address> searchTertiary(String query, AddressQuery addressQuery) {
        ArrayList<Address> addressPartsResult = searchByAddressParts(
                query, addressQuery, false);

        if (addressPartsResult != null) {

            if (addressPartsResult.isEmpty()) {
                ArrayList<Address> doubleGisResult = searchByQuery(query);

                if (doubleGisResult != null && !doubleGisResult.isEmpty()) {
                    addressPartsResult.addAll(doubleGisResult);
                }
            }
        }

        return addressPartsResult;
    }
}
