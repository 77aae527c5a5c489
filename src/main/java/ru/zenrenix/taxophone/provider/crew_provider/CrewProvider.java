/*
 * Keeps the last list of nearby crews as a shared snapshot and reloads it on demand. getCrews
 * starts a background reload at most once per CREWS_REFRESH_MS. fetchCrews asks the server for
 * crews around the pickup point, parses each into a Crew, fills its route durations, and merges
 * the result into a fresh copy of the snapshot under the provider's lock. The nearest, rated and
 * favourite views all start from getCrews and pass a copy through CrewSelector, while the chosen
 * crew itself is held by OrderProvider. Settings are read from PreferenceStore, where an absent
 * key means the default given here.
 */
package ru.zenrenix.taxophone.provider.crew_provider;

import android.location.Location;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

import retrofit2.Response;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crew_provider.models.TrackPoint;
import ru.zenrenix.taxophone.provider.crew_selection.CrewSelector;
import ru.zenrenix.taxophone.provider.location.LocationCache;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.map.MapSettings;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.settings.PreferenceStore;

/**
 * The crews near the pickup point, loaded from the server, and the company's settings for
 * choosing a crew (options of the company; the defaults below apply when an option is absent).
 */
public class CrewProvider {

    /**
     * Compared with Crew.getFavouriteKind, which already maps an empty kind to "usual".
     */
    private static final String FAVOURITE = "favourite";

    /**
     * Marks a crew whose driver has no photo, so it is not requested again.
     */
    private static final String NO_PHOTO = "No photo";

    private static final int DEFAULT_MAX_CREW_COUNT = 10;

    private static final int DEFAULT_TRACK_LIMIT_MS = 10000;

    /**
     * Crews older than this are loaded again when asked for.
     */
    private static final long CREWS_REFRESH_MS = 10000;

    private static CrewProvider instance;

    /**
     * Null until the first load.
     */
    private volatile List<Crew> crews;

    /**
     * Cleared by clearSelectedCrew and otherwise set only through setCrewConfirmed; volatile so a
     * value written on one thread is seen on another without locking.
     */
    private volatile boolean crewConfirmed;

    /**
     * Wall-clock millis of the last successful merge; it is 0 until then, so the first getCrews
     * always starts a load.
     */
    private volatile long lastLoadTime;

    /**
     * True while a background refresh started by refreshIfStale runs. It is set under the lock and
     * cleared in doFinally whether the load succeeds or fails, so at most one such refresh is in
     * flight.
     */
    private volatile boolean loading;

    /**
     * Guarded by its own monitor rather than the provider's, so saving a track never waits on a
     * crew merge.
     */
    private final List<TrackPoint> savedTrackPoints = new ArrayList<>();

    private CrewProvider() {
    }

    public static CrewProvider getInstance() {
        if (instance == null) {
            synchronized (CrewProvider.class) {
                if (instance == null) {
                    instance = new CrewProvider();
                }
            }
        }
        return instance;
    }

    // region Crews

    /**
     * The crews of the last load, null before the first one. When they are older than ten
     * seconds a new load starts in the background; crews already known keep their objects (and
     * tracks) across loads.
     */
    public List<Crew> getCrews() {
        refreshIfStale();
        // Returns the old snapshot at once; the reload started above replaces crews later and does
        // not change this call's result.
        return crews;
    }

    /**
     * Loads the crews around the pickup point (the order draft's first address, else the last
     * known location, else the company's map centre) and merges them into getCrews().
     */
    public Single<List<Crew>> loadCrews() {
        // Deferred: nothing is fetched until subscription, and the work runs on whatever scheduler
        // the subscriber picks. A failed answer surfaces as an IOException error.
        return Single.fromCallable(this::fetchCrews);
    }

    /**
     * The crews the client may pick, nearest first, at most getMaxCrewCount(); never null.
     */
    public List<Crew> getNearestCrews() {
        List<Crew> all = getCrews();
        // Copied before selection so CrewSelector can reorder or trim the list without touching
        // the shared snapshot list.
        return all != null ? CrewSelector.selectTopCrews(new ArrayList<>(all)) : new ArrayList<>();
    }

    /**
     * The nearest crews that have a rating, best first.
     */
    public List<Crew> getMostRatedCrews() {
        return CrewSelector.filterRatedCrews(getNearestCrews());
    }

    /**
     * The nearest crews whose driver the client marked favourite.
     */
    public List<Crew> getFavouriteCrews() {
        return filterFavorites(getNearestCrews());
    }

    /**
     * A copy sorted by rating, best first; crews without a rating go last. Null stays null.
     */
    public List<Crew> sortByRating(List<Crew> list) {
        if (list == null) {
            return null;
        }
        List<Crew> result = new ArrayList<>();
        for (Crew crew : list) {
            if (crew != null) {
                result.add(crew);
            }
        }
        // Descending, since c2 is compared before c1. Unrated crews have rating 0, so they fall
        // after any positive rating: ratings 4.5, 0 and 4.8 sort to 4.8, 4.5, 0. Collections.sort
        // is stable, so equal ratings keep their input order.
        Collections.sort(result, (c1, c2) -> Double.compare(c2.getRating(), c1.getRating()));
        return result;
    }

    /**
     * The crews whose driver the client marked favourite. Null stays null.
     */
    public List<Crew> filterFavorites(List<Crew> list) {
        if (list == null) {
            return null;
        }
        List<Crew> result = new ArrayList<>();
        for (Crew crew : list) {
            // Goes through the getter, so a crew with no kind counts as usual and is dropped.
            if (crew != null && FAVOURITE.equals(crew.getFavouriteKind())) {
                result.add(crew);
            }
        }
        return result;
    }

    public boolean hasAvailableCrews() {
        return !getNearestCrews().isEmpty();
    }

    /**
     * The crew chosen for the order is among the crews on offer.
     */
    public boolean isCrewAvailable() {
        Crew selected = OrderProvider.getInstance().getSelectedCrew();
        // Checked against the current offer through CrewSelector.containsCrew, so a crew chosen
        // earlier becomes unavailable once it leaves the nearest list.
        return selected != null && CrewSelector.containsCrew(getNearestCrews(), selected);
    }

    public boolean isCrewSelected() {
        return OrderProvider.getInstance().getSelectedCrew() != null;
    }

    public void clearSelectedCrew() {
        OrderProvider.getInstance().setSelectedCrew((Crew) null);
        // Confirmation belongs to the selection, so it is dropped together with it.
        crewConfirmed = false;
    }

    /**
     * The chosen crew stays chosen for the next order ("keep_crew_selection" option).
     */
    public boolean isCrewSelectionKept() {
        return getBooleanOption("keep_crew_selection", false);
    }

    public void setCrewConfirmed(boolean confirmed) {
        crewConfirmed = confirmed;
    }

    public boolean isCrewConfirmed() {
        return crewConfirmed;
    }

    /**
     * The id of the current order's crew; null when there is no order or no crew yet.
     */
    public String getCurrentCrewId() {
        Order order = OrderProvider.getInstance().getCurrentOrder();
        Crew driver = order != null ? order.getDriver() : null;
        // A driver with an id of 0 or less counts as no crew; Gson leaves 0 when crew_id is
        // absent.
        return driver != null && driver.getId() > 0 ? String.valueOf(driver.getId()) : null;
    }

    /**
     * Keeps copies of the order crew's track with the durations as they were before the map
     * animation scales them.
     */
    public void saveTrackPoints(Queue<TrackPoint> trackPoints) {
        // Clears and refills under one lock, so a reader never sees a half-copied track.
        synchronized (savedTrackPoints) {
            savedTrackPoints.clear();
            if (trackPoints != null) {
                for (TrackPoint point : trackPoints) {
                    if (point != null) {
                        // Copied through TrackPoint's copy constructor, which leaves animation
                        // state unset, so later changes to the live queue's points do not reach
                        // the saved ones.
                        savedTrackPoints.add(new TrackPoint(point));
                    }
                }
            }
        }
    }

    /**
     * The track last given to saveTrackPoints, oldest point first.
     */
    public List<TrackPoint> getSavedTrackPoints() {
        synchronized (savedTrackPoints) {
            // A new list on each call, which the caller may change freely; the TrackPoint objects
            // inside are shared with the store.
            return new ArrayList<>(savedTrackPoints);
        }
    }

    // endregion

    // region Photos

    /**
     * Loads the driver's photo of the crew scaled to the size (pixels) and keeps it on the crew.
     */
    public Completable loadCrewPhoto(Crew crew, int width, int height) {
        // Deferred like loadCrews; the photo, or the NO_PHOTO marker, is written onto the given
        // crew rather than returned.
        return Completable.fromAction(() -> fetchPhoto(crew, width, height));
    }

    /**
     * Loads the driver's photo in its own size and gives back the crew holding it.
     */
    public Single<Crew> loadDriverPhoto(Crew crew) {
        return Single.fromCallable(() -> {
            fetchPhoto(crew, 0, 0);
            return crew;
        });
    }

    private void fetchPhoto(Crew crew, int width, int height) throws IOException {
        // A null crew completes quietly with nothing loaded.
        if (crew == null) {
            return;
        }
        JsonObject data = dataOf(ZenreNixApi.getInstance()
                .getDriverPhoto(AuthProvider.getInstance().getAuthToken(), crew.getId(), width, height));
        String photo = data != null && data.has("photo") && !data.get("photo").isJsonNull()
                ? data.get("photo").getAsString() : null;
        // An empty or absent photo is stored as NO_PHOTO rather than null, which keeps it distinct
        // from "not loaded yet".
        crew.setPhoto(TextUtils.isEmpty(photo) ? NO_PHOTO : photo);
    }

    // endregion

    // region Settings

    public int getMaxCrewCount() {
        return getIntOption("max_crews_count", DEFAULT_MAX_CREW_COUNT);
    }

    /**
     * Metres around the pickup within which a crew may be assigned automatically; 0 = no limit.
     */
    public double getAutoSetFeeRadius() {
        return getIntOption("auto_set_fee_radius", 0);
    }

    /**
     * 0: free crews and crews on an order are offered; 1: free crews only.
     */
    public int getCrewsDisplayMode() {
        return getIntOption("crews_display_mode", 0);
    }

    /**
     * Milliseconds a crew's marker takes along its whole track.
     */
    public int getTrackLimit() {
        return getIntOption("crew_track_duration", DEFAULT_TRACK_LIMIT_MS);
    }

    /**
     * Extra milliseconds shared out between the points of a track.
     */
    public long getTrackThreshold() {
        return getIntOption("crew_track_delay", 0);
    }

    /**
     * 0: any crew of an allowed type is offered; otherwise only crews of the selected type.
     */
    public int getApplicationType() {
        // Defaults to 1, the selected-type-only mode, when the option is missing.
        return getIntOption("crews_application_type", 1);
    }

    public boolean isCrewListEnabled() {
        return getBooleanOption("display_choose_crew_on_main_screen", true);
    }

    /**
     * Without the crew list the order shows its one crew.
     */
    public boolean isSingleCrewMode() {
        return !isCrewListEnabled();
    }

    public boolean isRatingEnabled() {
        return getBooleanOption("use_crew_rating", true);
    }

    public boolean isFavoritesEnabled() {
        return getBooleanOption("use_favorite_crews", true);
    }

    public boolean isBlacklistEnabled() {
        return getBooleanOption("use_black_list_crews", true);
    }

    public boolean isDriverPhotoEnabled() {
        return getBooleanOption("show_driver_photo", true);
    }

    public String getRatingMessage() {
        return getTextOption("crew_rating_message", R.string.crew_rating_message);
    }

    public String getFavoritesMessage() {
        return getTextOption("crew_favorites_message", R.string.crew_favorites_message);
    }

    public String getLowRatingMessage() {
        return getTextOption("crew_low_rating_message", R.string.crew_low_rating_message);
    }

    // endregion

    private List<Crew> fetchCrews() throws IOException {
        // Never null: getPickupLocation falls back from the draft address to the cached location
        // to the map centre.
        Location pickup = getPickupLocation();
        // dataOf throws when there is no body or the code is non-zero, so a failed request errors
        // the Single and leaves crews and lastLoadTime unchanged.
        JsonObject data = dataOf(ZenreNixApi.getInstance().getCrewsNearby(AuthProvider.getInstance().getAuthToken(),
                ZenreNixApi.getCompany(), pickup.getLatitude(), pickup.getLongitude(), 0, 0, 0));
        List<Crew> received = new ArrayList<>();
        // A missing crews array yields an empty received list, which still goes through the merge
        // below and refreshes lastLoadTime.
        JsonArray array = data != null && data.has("crews") ? data.getAsJsonArray("crews") : null;
        if (array != null) {
            Gson gson = new Gson();
            for (JsonElement element : array) {
                // Non-object entries are skipped instead of failing the whole list.
                if (element != null && element.isJsonObject()) {
                    Crew crew = gson.fromJson(element, Crew.class);
                    // Works on the crew's own track list, which getTrackPoints creates empty when
                    // the answer had no track, so a crew without one is still handled.
                    CrewSelector.fillRouteDurations(crew.getTrackPoints());
                    received.add(crew);
                }
            }
        }
        // The merge and the snapshot swap use the provider's lock, the same one refreshIfStale
        // uses, so a staleness check sees crews and lastLoadTime from the same load.
        synchronized (this) {
            // Merged into a copy, so a list handed out earlier does not change under its reader.
            List<Crew> current = crews != null ? new ArrayList<>(crews) : new ArrayList<>();
            CrewSelector.mergeCrewLists(current, received);
            crews = current;
            lastLoadTime = System.currentTimeMillis();
            return current;
        }
    }

    private void refreshIfStale() {
        synchronized (this) {
            // For example, with the last load at 100000 ms and now at 105000 ms, 5000 < 10000, so
            // nothing starts. At 110000 ms the gap reaches the limit and a reload begins.
            if (loading || System.currentTimeMillis() - lastLoadTime < CREWS_REFRESH_MS) {
                return;
            }
            // Set inside the lock so that two threads passing the check together cannot both start
            // a load.
            loading = true;
        }
        // Fire-and-forget on the io scheduler. Errors go only to the logger, and doFinally clears
        // the flag after success or error.
        loadCrews()
                .subscribeOn(Schedulers.io())
                .doFinally(() -> loading = false)
                .subscribe(loaded -> { }, Logger.getInstance()::logException);
    }

    private static Location getPickupLocation() {
        Location location = new Location("");
        Order2 draft = OrderProvider.getInstance().getOrderDetails();
        AddressBeforeCreating pickup = draft != null ? draft.getSourceAddress() : null;
        Location lastKnown = LocationCache.getInstance().getLocation();
        if (pickup != null && pickup.hasCoordinates()) {
            location.setLatitude(pickup.getLatitude());
            location.setLongitude(pickup.getLongitude());
        } else if (lastKnown != null) {
            // Location.set copies every field of the cached fix, so the cache's own object is
            // never returned or changed.
            location.set(lastKnown);
        } else {
            location.setLatitude(MapSettings.getInstance().getLatitude());
            location.setLongitude(MapSettings.getInstance().getLongitude());
        }
        return location;
    }

    /**
     * The "data" object of a successful answer; IOException for no answer or a non-zero code.
     */
    private static JsonObject dataOf(Response<JsonObject> response) throws IOException {
        JsonObject body = response != null ? response.body() : null;
        // A body without a code, or with any code but 0, is an error. Code 0 with no data object
        // still succeeds and returns null, which callers treat as no crews or no photo.
        if (body == null || !body.has("code") || body.get("code").getAsInt() != 0) {
            throw new IOException("crews: no answer or an error code");
        }
        return body.has("data") && body.get("data").isJsonObject() ? body.getAsJsonObject("data") : null;
    }

    private static int getIntOption(String key, int defaultValue) {
        // Presence is tested through getString, so a key stored with any value is read with
        // getInt; only an absent key gives the default.
        return PreferenceStore.getInstance().getString(key) != null
                ? PreferenceStore.getInstance().getInt(key) : defaultValue;
    }

    private static boolean getBooleanOption(String key, boolean defaultValue) {
        return PreferenceStore.getInstance().getString(key) != null
                ? PreferenceStore.getInstance().getBoolean(key) : defaultValue;
    }

    private static String getTextOption(String key, int defaultRes) {
        String text = PreferenceStore.getInstance().getString(key);
        // An empty stored text also falls back to the bundled string resource.
        return !TextUtils.isEmpty(text) ? text : TaxophoneApplication.getAppContext().getString(defaultRes);
    }
}
