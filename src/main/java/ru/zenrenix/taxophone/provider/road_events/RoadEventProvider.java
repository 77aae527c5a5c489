/*
 * Singleton that fetches and caches the company's road events through ZenreNixApi. Each call is
 * authorized with the AuthProvider token and the company from ZenreNixApi.getCompany().
 * loadRoadEvents and createRoadEvent wrap blocking calls in a Maybe and a Completable, so no
 * request runs until subscription, and it runs on the subscribing thread. Both success paths swap
 * the volatile roadEvents reference for a new unmodifiable list, which getRoadEvents hands out as
 * is. The loaded flag is only stored and read here: callers set it, and the fetch itself never
 * touches it.
 */
package ru.zenrenix.taxophone.provider.road_events;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.road_events.models.RoadEvent;
import ru.zenrenix.taxophone.provider.settings.PreferenceStore;

/**
 * Road events shown on the special transport map, when the company has them switched on
 * ("use_road_events" option).
 */
public class RoadEventProvider {

    private static final String ROAD_EVENTS_OPTION = "use_road_events";

    private static RoadEventProvider instance;

    /**
     * Starts as an empty list, so getRoadEvents never returns null even before the first load.
     */
    private volatile List<RoadEvent> roadEvents = Collections.emptyList();

    private volatile boolean roadEventsLoaded;

    private RoadEventProvider() {
    }

    public static RoadEventProvider getInstance() {
        if (instance == null) {
            synchronized (RoadEventProvider.class) {
                if (instance == null) {
                    instance = new RoadEventProvider();
                }
            }
        }
        return instance;
    }

    public boolean isRoadEventsEnabled() {
        return PreferenceStore.getInstance().getBoolean(ROAD_EVENTS_OPTION);
    }

    /**
     * Loads the company's road events and keeps them for getRoadEvents(). Completes empty when
     * road events are switched off.
     */
    public Maybe<List<RoadEvent>> loadRoadEvents() {
        // A null from the callable makes the Maybe complete without a value, leaving the cached
        // list untouched. An IOException from the fetch reaches subscribers as an error.
        return Maybe.fromCallable(() -> isRoadEventsEnabled() ? fetchRoadEvents() : null);
    }

    /**
     * Reports a new road event at the point; on success it joins getRoadEvents().
     */
    public Completable createRoadEvent(String type, double latitude, double longitude, String text) {
        return Completable.fromAction(() -> {
            JsonObject request = new JsonObject();
            request.addProperty("type", type);
            request.addProperty("lat", latitude);
            request.addProperty("lon", longitude);
            request.addProperty("text", text);
            Response<JsonObject> response = ZenreNixApi.getInstance()
                    .createRoadEvent(AuthProvider.getInstance().getAuthToken(), ZenreNixApi.getCompany(), request);
            JsonObject body = response != null ? response.body() : null;
            // A missing body, a missing "code" or a nonzero code all fail the Completable with the
            // IOException, and the cache is left unchanged.
            if (body == null || !body.has("code") || body.get("code").getAsInt() != 0) {
                throw new IOException("road event was not accepted");
            }
            JsonObject data = body.getAsJsonObject("data");
            // An accepted request whose response lacks a road_event object still completes
            // successfully, but nothing is added to the list.
            if (data != null && data.has("road_event") && data.get("road_event").isJsonObject()) {
                // Copy-on-write: the new list replaces the reference. Any reader still holding the
                // previous list keeps seeing it unchanged.
                List<RoadEvent> events = new ArrayList<>(roadEvents);
                events.add(new Gson().fromJson(data.get("road_event"), RoadEvent.class));
                roadEvents = Collections.unmodifiableList(events);
            }
        });
    }

    /**
     * The scheduler the loaded events are handed over on before they reach the screen.
     */
    public Scheduler getScheduler() {
        // Returns the shared computation pool on each call. Nothing in this class applies it, so
        // callers pass it to their own observeOn or subscribeOn.
        return Schedulers.computation();
    }

    public void setRoadEventsLoaded(boolean loaded) {
        roadEventsLoaded = loaded;
    }

    public boolean isRoadEventsLoaded() {
        return roadEventsLoaded;
    }

    /**
     * The last loaded events; never null.
     */
    public List<RoadEvent> getRoadEvents() {
        return roadEvents;
    }

    private List<RoadEvent> fetchRoadEvents() throws IOException {
        Response<JsonObject> response = ZenreNixApi.getInstance()
                .getRoadEvents(AuthProvider.getInstance().getAuthToken(), ZenreNixApi.getCompany());
        JsonObject body = response != null ? response.body() : null;
        // Same acceptance test as createRoadEvent. Throwing here leaves the previously cached
        // events in place.
        if (body == null || !body.has("code") || body.get("code").getAsInt() != 0) {
            throw new IOException("road events are not available");
        }
        List<RoadEvent> result = new ArrayList<>();
        JsonObject data = body.getAsJsonObject("data");
        // Missing data or a missing road_events array yields an empty result, which still replaces
        // the cache below.
        JsonArray array = data != null && data.has("road_events") ? data.getAsJsonArray("road_events") : null;
        if (array != null) {
            Gson gson = new Gson();
            for (JsonElement element : array) {
                // Non-object elements, such as JSON null or bare numbers, are skipped rather than
                // failing the whole load.
                if (element != null && element.isJsonObject()) {
                    result.add(gson.fromJson(element, RoadEvent.class));
                }
            }
        }
        // The cache is replaced even when the result is empty, clearing earlier events.
        roadEvents = Collections.unmodifiableList(result);
        return roadEvents;
    }
}
