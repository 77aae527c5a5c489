/*
 * Collects usage events as plain strings in two bounded in-memory lists. Every track and log
 * method goes through record, which appends to the pending list while holding the instance's lock.
 * sendPendingEvents takes a snapshot of that list, clears it, moves the events to the sent list,
 * and then writes each one through Logger after releasing the lock. reportException is the only
 * method here that flushes straight away. Readers get copies, so later changes never show up in
 * what they hold.
 */
package ru.zenrenix.taxophone.provider.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.provider.logging.Logger;

/**
 * Usage events of the app. There is no analytics service behind it: events are kept in memory as
 * pending and, when flushed, written to the log (Logger, tag "ANALYTICS") and kept in the list of
 * sent events. Each event is "name" or "name: value".
 */
public class AnalyticsProvider {

    private static final String TAG = "ANALYTICS";

    /**
     * Older events are dropped beyond this many, pending and sent each.
     */
    private static final int MAX_EVENTS = 500;

    /**
     * Created lazily on the first getInstance call and shared from then on.
     */
    private static AnalyticsProvider instance;

    /**
     * Like sentEvents, read and changed only inside code synchronized on this instance.
     */
    private final List<String> pendingEvents = new ArrayList<>();

    private final List<String> sentEvents = new ArrayList<>();

    private AnalyticsProvider() {
    }

    public static AnalyticsProvider getInstance() {
        if (instance == null) {
            synchronized (AnalyticsProvider.class) {
                if (instance == null) {
                    instance = new AnalyticsProvider();
                }
            }
        }
        return instance;
    }

    /**
     * Records an error the app did not handle (the RxJava error handler while logging is off).
     */
    public void reportException(Throwable throwable) {
        // Builds "exception: <class name> <message>", or "exception: null" when there is no
        // throwable. A null message leaves just the class name, e.g. "exception:
        // java.io.IOException".
        String message = throwable == null ? "null"
                : throwable.getClass().getName() + (throwable.getMessage() != null ? " " + throwable.getMessage() : "");
        record("exception: " + message);
        // Flushed at once, unlike the other events, so the error reaches the log without waiting
        // for the next sendPendingEvents call.
        sendPendingEvents();
    }

    public void logEvent(String name) {
        record(name);
    }

    /**
     * Recorded as "rating: N", e.g. "rating: 5"; the value is written as given, with no range
     * check.
     */
    public void trackRating(int rating) {
        record("rating: " + rating);
    }

    public void trackCrewTypeChange(boolean carChanged) {
        record("crew_type_changed: " + carChanged);
    }

    /**
     * A null way is recorded as "input_way: null", because string concatenation writes null as
     * text.
     */
    public void logInputWay(String way) {
        record("input_way: " + way);
    }

    /**
     * This method and the ones below each record one fixed event name, with no value, through
     * logEvent; the event stays pending until sendPendingEvents runs.
     */
    public void trackOrderCreated() {
        logEvent("order_created");
    }

    public void trackOrderPayment() {
        logEvent("order_payment");
    }

    public void trackOrderTariff() {
        logEvent("order_tariff");
    }

    public void trackOrderRoute() {
        logEvent("order_route");
    }

    public void trackStatusChanged() {
        logEvent("order_status_changed");
    }

    public void trackBalanceClick() {
        logEvent("menu_balance");
    }

    public void trackCityClick() {
        logEvent("menu_city");
    }

    public void trackCompanyClick() {
        logEvent("menu_company");
    }

    public void trackEnterCodeClick() {
        logEvent("menu_enter_code");
    }

    public void trackFavoriteAddressesClick() {
        logEvent("menu_favorite_addresses");
    }

    public void trackGuideClick() {
        logEvent("menu_guide");
    }

    public void trackLangClick() {
        logEvent("menu_language");
    }

    public void trackMyCodeClick() {
        logEvent("menu_my_code");
    }

    public void trackNewsClick() {
        logEvent("menu_news");
    }

    public void trackOrdersHistoryClick() {
        logEvent("menu_orders_history");
    }

    public void trackTariffsClick() {
        logEvent("menu_tariffs");
    }

    public void trackAddressDeleted() {
        logEvent("route_address_deleted");
    }

    public void trackAddressMoved() {
        logEvent("route_address_moved");
    }

    public void trackBlacklistAdded() {
        logEvent("crew_blacklist_added");
    }

    public void trackFavoritesAdded() {
        logEvent("crew_favorites_added");
    }

    public void trackFinishOrderClick() {
        logEvent("finish_order_click");
    }

    public void trackPreOrderOpened() {
        logEvent("pre_order_opened");
    }

    public void logOrderCompleted() {
        logEvent("order_completed");
    }

    public void logPaymentFinished() {
        logEvent("payment_finished");
    }

    public void logPaymentSuccess() {
        logEvent("payment_success");
    }

    public void logReferralOpened() {
        logEvent("referral_opened");
    }

    public void logMenuShown() {
        logEvent("menu_shown");
    }

    public void logMenuHidden() {
        logEvent("menu_hidden");
    }

    public void logSuggestedAddressesClosed() {
        logEvent("suggested_addresses_closed");
    }

    public void logCrewTypeSelected() {
        logEvent("crew_type_selected");
    }

    public void logAddAddressClick() {
        logEvent("add_address_click");
    }

    public void logEditAddressesClick() {
        logEvent("edit_addresses_click");
    }

    public void logFramePartnerSelected() {
        logEvent("frame_partner_selected");
    }

    public void logPartnerSelected() {
        logEvent("partner_selected");
    }

    public void logPartnerConfirmed() {
        logEvent("partner_confirmed");
    }

    public void logFavoriteAddressSelected() {
        logEvent("favorite_address_selected");
    }

    public void logFavoritesTabOpened() {
        logEvent("favorites_tab_opened");
    }

    public void logMapTabOpened() {
        logEvent("map_tab_opened");
    }

    public void logRequirementsScreenOpened() {
        logEvent("requirements_screen_opened");
    }

    public void logAutoSearch() {
        logEvent("auto_search");
    }

    public void reportArrivalAddressAdded() {
        logEvent("arrival_address_added");
    }

    public void reportArrivalAddressDeleted() {
        logEvent("arrival_address_deleted");
    }

    public void logAccelerationClick() {
        logEvent("acceleration_click");
    }

    public void logClientComingClick() {
        logEvent("client_coming_click");
    }

    public void logOrderCancelled() {
        logEvent("order_cancelled");
    }

    /**
     * Writes the pending events to the log and moves them to the sent ones.
     */
    public void sendPendingEvents() {
        List<String> events;
        // Only the copy, clear and move happen while the lock is held. Logging comes after the
        // lock is released, so record callers are not held up while Logger writes.
        synchronized (this) {
            if (pendingEvents.isEmpty()) {
                // With nothing pending, nothing is logged and sentEvents stays as it is.
                return;
            }
            // The events are copied before the list is cleared, so the logging loop works on a
            // snapshot that later record calls cannot change.
            events = new ArrayList<>(pendingEvents);
            pendingEvents.clear();
            sentEvents.addAll(events);
            // Sent events are trimmed to MAX_EVENTS too, dropping the oldest sent ones first.
            trim(sentEvents);
        }
        for (String event : events) {
            Logger.getInstance().logTagged(AnalyticsProvider.class, TAG, event);
        }
    }

    /**
     * Events recorded and not written out yet, oldest first.
     */
    public synchronized List<String> getPendingEvents() {
        // A read-only copy: events recorded later do not appear in it, and it cannot be used to
        // change the queue.
        return Collections.unmodifiableList(new ArrayList<>(pendingEvents));
    }

    /**
     * Events written out so far, oldest first.
     */
    public synchronized List<String> getSentEvents() {
        return Collections.unmodifiableList(new ArrayList<>(sentEvents));
    }

    private synchronized void record(String event) {
        pendingEvents.add(event);
        trim(pendingEvents);
    }

    private static void trim(List<String> events) {
        while (events.size() > MAX_EVENTS) {
            // Removes from the front, so the oldest entries go first. After a single add this runs
            // at most once; after addAll in sendPendingEvents it can remove many.
            events.remove(0);
        }
    }
}
