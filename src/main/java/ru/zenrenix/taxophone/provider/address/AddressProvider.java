/*
 * Process-wide address search: search wraps the strategy chosen by the company's
 * address_search_mode option in a lazy Single and filters its results for the point being chosen.
 * Three pieces of shared state decide whether a finished search is delivered: a generation counter
 * raised by resetSearch, the queryEmpty flag, and a count of running searches read by isLoading.
 * The geocoder getters derive the centre, language and search box from MapSettings and
 * MapPreferences on each call. mapSelectionActive is only stored and read back here, for callers
 * to decide whether a text change is input.
 */
package ru.zenrenix.taxophone.provider.address;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.AddressQuery;
import ru.zenrenix.taxophone.provider.map.MapSettings;
import ru.zenrenix.taxophone.provider.map.prefs.MapPreferences;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.search.AddressFilter;
import ru.zenrenix.taxophone.provider.search.SearchCanceledException;
import ru.zenrenix.taxophone.provider.search.SearchProvider;
import ru.zenrenix.taxophone.provider.settings.PreferenceStore;
import ru.zenrenix.taxophone.provider.yandex.geocode.YandexLocaleMapper;
import ru.zenrenix.taxophone.view.view.models.GpsLocation;
import ru.zenrenix.taxophone.view.view.types.AddressSelectionType;

/**
 * Address search: runs the company's search strategy (SearchProvider) and keeps the state of
 * the address input (a search running, the query emptied, the map tab picked).
 */
public class AddressProvider {

    /**
     * Half-size of the geocoder search box when the company sets no service radius.
     */
    private static final double DEFAULT_SEARCH_RADIUS_KM = 50;
    /**
     * Kilometres in one degree of latitude; it is also the base for a degree of longitude at the
     * equator.
     */
    private static final double KM_PER_DEGREE = 111.32;

    private static AddressProvider instance = null;

    /**
     * Made on the first search: SearchProvider reads the results limit when its class loads.
     */
    private SearchProvider searchProvider;

    /**
     * Searches running now.
     */
    private final AtomicInteger runningSearches = new AtomicInteger();

    /**
     * Raised by resetSearch; a search that started before is dropped when it ends.
     */
    private final AtomicInteger searchGeneration = new AtomicInteger();

    /**
     * Volatile because the setters write it and the thread a search runs on reads it.
     */
    private volatile boolean queryEmpty;

    private volatile boolean mapSelectionActive;

    /**
     * Strategies of SearchProvider. The company option "address_search_mode" is the ordinal, so
     * new strategies go at the end only; an unknown value is GEO_SERVICE.
     */
    private enum SearchMode {
        GEO_SERVICE(false),
        LOOKUP(false),
        TEXT(false),
        YANDEX(true),
        DOUBLE_GIS(false),
        LOOKUP_THEN_YANDEX(true),
        TEXT_THEN_YANDEX(true),
        LOOKUP_AND_YANDEX(true),
        TEXT_AND_YANDEX(true),
        GEO_SERVICE_THEN_YANDEX(true),
        GEO_SERVICE_AND_TEXT(false),
        GEO_SERVICE_AND_YANDEX(true),
        GEO_SERVICE_AND_TEXT_SIMPLE(false),
        GEO_SERVICE_THEN_TEXT_SIMPLE(false),
        LOOKUP_THEN_DOUBLE_GIS(false),
        TEXT_THEN_DOUBLE_GIS(false);

        /**
         * The strategy asks the Yandex geocoder.
         */
        private final boolean usesGeocoder;

        SearchMode(boolean usesGeocoder) {
            this.usesGeocoder = usesGeocoder;
        }
    }

    /**
     * Created on the first call; later calls return the same object.
     */
    public static AddressProvider getInstance() {
        if (instance == null) {
            synchronized (AddressProvider.class) {
                if (instance == null) {
                    instance = new AddressProvider();
                }
            }
        }

        return instance;
    }

    private SearchMode getSearchMode() {
        int mode = PreferenceStore.getInstance().getInt("address_search_mode");
        SearchMode[] modes = SearchMode.values();
        // The option is read on every search, so a change applies to the next one. Out-of-range
        // values, negatives included, fall back to GEO_SERVICE: with 16 strategies, 16 or -1 gives
        // GEO_SERVICE, while 3 gives YANDEX.
        return mode >= 0 && mode < modes.length ? modes[mode] : SearchMode.GEO_SERVICE;
    }

    /**
     * Search area of the geocoder: the company's map centre as "lon,lat", or null without one.
     */
    public String getPrimaryGeocodeOption() {
        GpsLocation centre = MapSettings.getInstance().toMapView();
        // Locale.US keeps the separator a dot whatever the device language, and longitude comes
        // first. For example, a centre at 55.75, 37.62 gives "37.62,55.75". Whether a centre
        // counts is decided by GpsLocation.isValid.
        return centre.isValid() ? String.format(Locale.US, "%s,%s", centre.getLongitude(), centre.getLatitude()) : null;
    }

    /**
     * Answer language of the geocoder (e.g. "ru_RU"), or null while the geocoder is not used.
     */
    public String getSecondaryGeocodeOption() {
        return YandexLocaleMapper.getYandexLocale(Locale.getDefault());
    }

    /**
     * The company's search strategy uses the Yandex geocoder.
     */
    public boolean isEnabled() {
        return getSearchMode().usesGeocoder;
    }

    /**
     * Half-height in degrees of the box around the map centre that geocoded points must lie in:
     * the company's service radius (stored in metres), 50 km without one.
     */
    public double getSearchRadiusLat() {
        // For example, a 5000 m radius is 5 km, and 5 / 111.32 is about 0.045 degrees; with no
        // radius set, 50 / 111.32 is about 0.449.
        return getSearchRadiusKm() / KM_PER_DEGREE;
    }

    /**
     * Half-width in degrees of the same box; a degree of longitude shrinks towards the poles.
     */
    public double getSearchRadiusLon() {
        double cos = Math.cos(Math.toRadians(MapSettings.getInstance().getLatitude()));
        // The cosine of the centre's latitude widens the box in degrees: at 60° it is 0.5, so 5 km
        // becomes about 0.090 degrees. The 0.01 floor keeps the divisor above zero near the poles,
        // which caps the width at 100 times the height.
        return getSearchRadiusKm() / (KM_PER_DEGREE * Math.max(cos, 0.01));
    }

    private double getSearchRadiusKm() {
        int radius = MapPreferences.getTaxiServiceRadius();
        // The stored radius is in metres, and dividing by 1000.0 keeps fractions, so 1500 gives
        // 1.5 km; 0 or less means unset.
        return radius > 0 ? radius / 1000.0 : DEFAULT_SEARCH_RADIUS_KM;
    }

    /**
     * True while a search is running.
     */
    public boolean isLoading() {
        return runningSearches.get() > 0;
    }

    /**
     * Company option "disable_duplicate_address_filter": keep a picked street among its houses.
     */
    public boolean isDuplicateFilterDisabled() {
        return PreferenceStore.getInstance().getBoolean("disable_duplicate_address_filter");
    }

    /**
     * The map tab is picked: the address text then follows the map and is not the user's input.
     */
    public void setMapSelectionActive(boolean active) {
        mapSelectionActive = active;
    }

    /**
     * While the query is empty, a search that ends is dropped.
     */
    public void setQueryEmpty(boolean empty) {
        queryEmpty = empty;
    }

    /**
     * Drops the searches running now and ends the map selection.
     */
    public void resetSearch() {
        // Incrementing, rather than setting a flag, lets every search started before this call see
        // a changed value, however many are running.
        searchGeneration.incrementAndGet();
        mapSelectionActive = false;
    }

    /**
     * Text changes are not the user's input while the map tab is picked.
     */
    public boolean isSearchSuspended() {
        return mapSelectionActive;
    }

    /**
     * Runs the company's strategy on subscription, on the subscriber's thread. The text is used
     * when filter is null; a filter (houses of a picked street) may come without text. Results
     * that cannot be chosen for the selection type are left out, streets excepted. A search
     * overtaken by resetSearch or an emptied query fails with SearchCanceledException; nothing
     * found gives an empty list.
     */
    public Single<ArrayList<Address>> search(String query, AddressQuery filter, AddressSelectionType type) {
        return Single.fromCallable(() -> {
            // Read when the Single is subscribed, not when search is called, so a resetSearch
            // between the two does not cancel this run.
            int generation = searchGeneration.get();
            // Counted before the strategy runs and always uncounted in finally, so isLoading drops
            // back even when the strategy throws.
            runningSearches.incrementAndGet();
            try {
                ArrayList<Address> result = runSearch(getSearchMode(), query, filter);
                // Checked only after the strategy returns, so a reset does not stop the work; it
                // only discards the result. For example, generation 4 read at the start and 5 now
                // means resetSearch ran meanwhile.
                if (generation != searchGeneration.get() || queryEmpty) {
                    throw new SearchCanceledException();
                }
                return filterSuitable(result, type);
            } finally {
                runningSearches.decrementAndGet();
            }
        });
    }

    private ArrayList<Address> runSearch(SearchMode mode, String query, AddressQuery filter) {
        if (searchProvider == null) {
            searchProvider = new SearchProvider();
        }
        switch (mode) {
            case LOOKUP:
                return searchProvider.searchDefault(query, filter);
            case TEXT:
                return searchProvider.searchByAddressParts(query, filter, false);
            case YANDEX:
                return searchProvider.searchByContext(query, filter);
            case DOUBLE_GIS:
                return searchProvider.searchByQuery(query);
            case LOOKUP_THEN_YANDEX:
                return searchProvider.searchWithFallback(query, filter);
            case TEXT_THEN_YANDEX:
                return searchProvider.searchFirstOrFallback(query, filter);
            case LOOKUP_AND_YANDEX:
                return searchProvider.searchCombined(query, filter);
            case TEXT_AND_YANDEX:
                return searchProvider.searchMerged(query, filter);
            case GEO_SERVICE_THEN_YANDEX:
                return searchProvider.searchPrioritized(query, filter);
            case GEO_SERVICE_AND_TEXT:
                return searchProvider.searchAppended(query, filter);
            case GEO_SERVICE_AND_YANDEX:
                return searchProvider.searchCompleted(query, filter);
            case GEO_SERVICE_AND_TEXT_SIMPLE:
                return searchProvider.searchWithCityFallback(query, filter);
            case GEO_SERVICE_THEN_TEXT_SIMPLE:
                return searchProvider.searchWithTextFallback(query, filter);
            case LOOKUP_THEN_DOUBLE_GIS:
                return searchProvider.searchSecondary(query, filter);
            case TEXT_THEN_DOUBLE_GIS:
                return searchProvider.searchTertiary(query, filter);
            // GEO_SERVICE has no case of its own and lands here, in searchMain.
            default:
                return searchProvider.searchMain(query, filter);
        }
    }

    /**
     * A departure, and an arrival the company requires, are required points (as in
     * SuggestedAddressesView). A null list gives an empty one.
     */
    private ArrayList<Address> filterSuitable(ArrayList<Address> addresses, AddressSelectionType type) {
        ArrayList<Address> result = new ArrayList<>();
        if (addresses == null) {
            return result;
        }
        // Other selection types, and an arrival the order does not require, pass required = false
        // to AddressFilter.
        boolean required = type == AddressSelectionType.DEPARTURE
                || type == AddressSelectionType.DEPARTURE_ENTRANCE_IN_FOCUS
                || (type == AddressSelectionType.ARRIVAL && OrderProvider.getInstance().isArrivalRequired());
        for (Address address : addresses) {
            // Streets bypass AddressFilter, and null entries are skipped, so the returned list
            // never holds null.
            if (address != null && (address.getKind() == Address.PlaceKind.STREET
                    || AddressFilter.isSuitable(address, required, false))) {
                result.add(address);
            }
        }
        return result;
    }
}
