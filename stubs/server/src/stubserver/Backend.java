// Stand-in for the app's servers: the taxi service's backend (the app's ZenreNixApi). It keeps clients,
// sign-in codes, sessions, orders (priced from their route and tariff, moved through their states
// with time or on a test's request), crews, chat, history, ratings, bundles, cards and news in memory.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Answers every request of the app from in-memory state. handle first moves the simulation on to
 * the current time, then dispatches on the request path to a handler; handlers check the session
 * and company, read and change clients, orders, bundles, cards and the other maps, and build JSON
 * replies through Http. Orders move through their states in tick and step, which assign crews,
 * drive them along routes and bill the trip. Tests use the synchronized methods at the end to push
 * states on by hand, report payments and change lists and options. handle, tick and those test
 * methods all lock this object, which keeps the shared maps and counters consistent.
 */
final class Backend {

    // Error codes (see /work/notes/server-report.md)
    static final int NOT_SIGNED_IN = 100;
    static final int BAD_REQUEST = 101;
    static final int WRONG_CODE = 103;
    static final int NO_CODE = 102;
    static final int ORDER_NOT_FOUND = 104;
    static final int UNKNOWN_COMPANY = 105;
    static final int CREW_NOT_EXISTS = 106;
    static final int CLIENT_NOT_EXISTS = 110;
    static final int NO_ROUTE = 116;
    static final int SPECIAL_RESTRICTED = 123;
    static final int SPECIAL_UNAVAILABLE = 124;
    static final int CHAT_NOT_ALLOWED = 129;
    static final int TOO_FREQUENT = 130;
    static final int APP_NOT_ALLOWED = 131;
    static final int BLOCKED = 132;
    static final int BLACK_LIST = 133;
    static final int BAD_PHONE = 134;
    static final int REFERRAL_UNKNOWN = 140;
    static final int REFERRAL_USED = 141;
    static final int REFERRAL_OTHER_COMPANY = 142;
    static final int CARD_NOT_FOUND = 150;
    static final int PAYMENT_NOT_FOUND = 151;
    static final int BUNDLE_NOT_FOUND = 160;
    static final int WRONG_STATE = 170;
    static final int TOO_MANY_ORDERS = 171;

    /**
     * Orders in these states are still waiting for a crew or waiting for it to arrive. They can be
     * cancelled and changed, and cannot yet be rated. client_inside is not in the set, so a trip
     * under way can be neither cancelled nor changed.
     */
    static final Set<String> ACTIVE = Set.of("new", "in_queue", "crew_assigned", "crew_at_place",
            "waiting_confirm", "driver_refused");
    static final Set<String> CANCELLABLE = ACTIVE;
    /**
     * Chat needs one of these states: a crew assigned, waiting or carrying the client. chatAllowed
     * and connectDriver check it.
     */
    static final Set<String> CHAT_STATES = Set.of("crew_assigned", "crew_at_place", "client_inside");
    /**
     * The two end states. Orders in them go to history, are not counted against the active-order
     * limit, and drop out of orderList 30 minutes after they end.
     */
    static final Set<String> DONE = Set.of("finished", "aborted");

    /**
     * A registered phone. accounts holds copies of the seed's client_accounts templates, and the
     * first one also receives referral bonuses. crewKinds maps a crew id to the client's mark for
     * it: black hides the crew from the nearby list and from assignment, favourite is preferred by
     * assign, and usual is never stored.
     */
    static final class Client {
        long id;
        String phone;
        String name = "";
        String email = "";
        String password;
        String language = "ru";
        /**
         * Version of the privacy policy the client accepted; 0 until acceptPrivacy is called.
         */
        int privacyAccepted;
        String usedReferralCode;
        /**
         * none until a code is activated, active after that, and completed after the client's
         * first finished order, when both bonuses are paid.
         */
        String referralState = "none";
        long referrerId;
        final List<JsonObject> accounts = new ArrayList<>();
        final Map<Long, String> crewKinds = new HashMap<>();
        final Set<Long> readNews = new HashSet<>();
        final Set<Long> viewedDiscounts = new HashSet<>();
        final List<JsonObject> cards = new ArrayList<>();
    }

    /**
     * A sign-in code for one phone. sentAt drives both the resend wait and the lifetime, and
     * attempts counts authorize calls against max_attempts.
     */
    static final class CodeEntry {
        String code;
        long sentAt;
        int attempts;
    }

    /**
     * A new session is created on every sign-in and found by its token. A client may hold several
     * sessions, and logout removes only the one that was used.
     */
    static final class Session {
        String token;
        long clientId;
        String pushToken;
    }

    /**
     * One taxi order. state holds one of the strings of ACTIVE, CHAT_STATES and DONE, or
     * calc_completed or pay_type_defined. stateSince is when that state was entered, and the
     * simulation's delays count from it.
     */
    static final class Order {
        long id;
        String guid;
        long clientId;
        long accountId;
        String tmKey;
        JsonArray addresses;
        JsonArray attributes = new JsonArray();
        int crewGroup;
        String comment = "";
        long sourceTime;
        boolean prior;
        long createTime;
        String state = "new";
        long stateSince;
        String abortReason = "";
        /**
         * 0 while no crew has the order; set by assign and cleared by driverRefuse.
         */
        long crewId;
        /**
         * Crew the client asked for, through crew_id on creation or through setCrew; 0 means any.
         * assign prefers it strongly, but it must still be free.
         */
        long wantedCrewId;
        /**
         * Crews that refused this order; assign skips them for as long as the order lives.
         */
        final Set<Long> refusedCrews = new HashSet<>();
        /**
         * Price computed on creation and on update, and again when an any-group order gets its
         * crew. Billing falls back to it, and for a group with estimate_is_final it is the bill
         * itself.
         */
        double estimate;
        String promo;
        boolean cashless;
        boolean useBonus;
        String paymentType = "cash";
        String flightNumber = "";
        String phoneToDial = "";
        long finishTime;
        /**
         * Times of the client's coming-out notice, of arrival at the pickup and of boarding; 0
         * means it has not happened. The gap between arrival and boarding is billed as waiting and
         * shown in history.
         */
        boolean clientComing;
        long comingSince;
        long atPlaceSince;
        long insideSince;
        /**
         * Trip path, built when the trip starts; progress is how many metres of it have been
         * driven.
         */
        List<double[]> route = new ArrayList<>();
        double progress;
        /**
         * Empty until the trip is priced. It also holds the internal keys settled, sums_final and
         * card_paid, which orderJson strips before sending.
         */
        JsonObject bill = new JsonObject();
        /**
         * Status of the automatic card charge: empty at first, waiting_confirm once a card order
         * is billed, and later set by tests.
         */
        String autoPayment = "";
        JsonObject feedback;
        boolean hidden;
        final List<JsonObject> messages = new ArrayList<>();
        /**
         * Highest message id the driver has read, and highest driver message id the client has
         * read; neither ever decreases.
         */
        long driverMaxRead;
        long clientMaxRead;
        /**
         * Crew positions recorded while the order has a crew. assign clears it, so the path of a
         * new crew starts fresh.
         */
        final List<World.TrackPoint> track = new ArrayList<>();
    }

    /**
     * A booking of special transport vehicles for a time window. Each vehicle is a TransportOrder,
     * and stepBundle derives its state from the clock; cancelled is kept apart from state.
     */
    static final class Bundle {
        long id;
        String tmKey;
        long clientId;
        long typeId;
        long start;
        int duration; // hours, as the app counts them
        String comment = "";
        JsonArray addresses = new JsonArray();
        JsonArray requirements = new JsonArray();
        int priority;
        String state = "new";
        long createdAt;
        boolean cancelled;
        final List<TransportOrder> orders = new ArrayList<>();

        /**
         * End of the window. The long literal keeps duration * 3600000 out of int arithmetic: 2
         * hours gives start + 7,200,000 ms.
         */
        long end() {
            return start + duration * 3600000L;
        }
    }

    /**
     * A vehicle of a bundle. Its id comes from the same counter as taxi orders, so connectDriver
     * and orderRoute can tell the two kinds apart by id alone.
     */
    static final class TransportOrder {
        long id;
        long crewId;
        String state = "new";
    }

    private final World world;
    private final StubServer server;
    private final SecureRandom random = new SecureRandom();
    /**
     * The seed's auth block, which holds code length, lifetimes, phone lists and flags. An empty
     * object stands in when the seed has none, so every lookup takes its default.
     */
    private final JsonObject authSettings;

    private final Map<Long, Client> clients = new LinkedHashMap<>();
    private final Map<String, Client> clientsByPhone = new HashMap<>();
    private final Map<String, CodeEntry> codes = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Long, Order> orders = new LinkedHashMap<>();
    /**
     * Maps a request guid to the id created for it, so that a repeated create returns the same id.
     * Bundle guids are stored in the same map with a bundle: prefix.
     */
    private final Map<String, Long> ordersByGuid = new HashMap<>();
    private final Map<Long, Bundle> bundles = new LinkedHashMap<>();
    /**
     * Card payments by paymentId. Each object also carries an internal owner field, which
     * cardPaymentJson removes before a reply.
     */
    private final Map<String, JsonObject> cardPayments = new LinkedHashMap<>();
    /**
     * Maps a card id to its owner's client id. findCard uses it to reach a card from the form
     * URLs, which carry no session.
     */
    private final Map<String, Long> cardOwners = new HashMap<>();
    private final List<JsonObject> ratings = new ArrayList<>();
    /**
     * The three sign-in phone lists. Each is filled from authSettings on first use and changed
     * afterwards only through setPhoneListed.
     */
    private final Map<String, Set<String>> phoneLists = new HashMap<>();
    private final Map<String, List<JsonObject>> roadEvents = new HashMap<>();
    /**
     * Kept above every seeded event id, so new events never take a seed event's id.
     */
    private long nextRoadEventId = 1;

    /**
     * Id counters; none is ever reset or reused.
     */
    private long nextClientId = 1001;
    private long nextOrderId = 5001;
    private long nextBundleId = 301;
    private long nextMessageId = 1;
    private long nextCardId = 1;
    private long nextCardPaymentId = 1;
    /**
     * Time of the previous tick; 0 before the first tick, which therefore moves nothing.
     */
    private long lastTick;

    // Timing of the simulation (tests may change them through StubServer)
    boolean autoProgress = true;
    /**
     * Used both for the drive to the pickup and for the trip: at 15 m/s a 3 km trip takes 200
     * seconds.
     */
    double crewSpeed = 15;           // metres per second
    /**
     * The delays, all in milliseconds: before a new or queued order tries for a crew; how long a
     * crew waits at the pickup before starting anyway; how long after the client's notice the trip
     * starts; how long each of the two billing states lasts; before the driver reads a client
     * message; and before a new bundle is confirmed.
     */
    long assignDelayMs = 3000;
    long waitAtPlaceMs = 60000;
    long comingOutMs = 5000;
    long settleMs = 3000;
    long driverReadMs = 2000;
    long bundleConfirmMs = 5000;

    Backend(World world, StubServer server) {
        this.world = world;
        this.server = server;
        JsonObject auth = Http.obj(world.seed, "auth");
        this.authSettings = auth != null ? auth : new JsonObject();
    }

    // Dispatch

    synchronized Http.Reply handle(Http.Request r) {
        // Every request first brings orders and bundles up to the current time, so a reply never
        // shows a state that should already have moved on.
        tick(System.currentTimeMillis());
        String p = r.path;
        String[] parts = p.split("/");
        // Fixed paths are matched first. Paths with an id in them fall through to the checks on
        // the split parts below.
        switch (p) {
            case "time": return serverTime(r);
            case "crew_groups": return crewGroups(r);
            case "crew_props": return crewProps(r);
            case "config": return providerConfig(r);
            case "company/options": return companyOptions(r);
            case "company/info": return companyInfo(r);
            case "company/cancel_reasons": return cancelReasons(r);
            case "company/tariffs.html": return tariffsPage(r);
            case "auth/request_code": return requestCode(r);
            case "auth/authorize": return authorize(r);
            case "auth/register": return register(r);
            case "auth/password": return setPassword(r);
            case "auth/password_setup": return passwordSetup(r);
            case "auth/privacy": return acceptPrivacy(r);
            case "auth/logout": return logout(r);
            // The same path reads the client, and updates it when the method is POST.
            case "client": return "POST".equals(r.method) ? updateClient(r) : clientInfo(r);
            case "client/options": return clientOptions(r);
            case "client/push_token": return pushToken(r);
            case "client/types": return clientTypes(r);
            case "orders": return orderList(r);
            case "orders/cost": return cost(r, true);
            case "orders/preliminary_cost": return cost(r, false);
            case "orders/create": return createOrder(r);
            case "orders/set_crew": return setCrew(r);
            case "orders/update": return updateOrder(r);
            case "orders/cancel": return cancelOrder(r);
            case "orders/notify_driver": return notifyDriver(r);
            case "orders/connect_driver": return connectDriver(r);
            case "orders/rating": return rating(r);
            case "orders/sums": return orderSums(r);
            case "chat/messages": return chatMessages(r);
            case "chat/send": return chatSend(r);
            case "chat/read": return chatRead(r);
            case "history": return history(r);
            case "history/delete": return historyDelete(r);
            case "crews/nearby": return crewsNearby(r);
            case "road_events": return roadEvents(r);
            case "road_events/create": return createRoadEvent(r);
            case "news": return news(r);
            case "news/read": return newsRead(r);
            case "discounts": return discounts(r);
            case "discounts/viewed": return discountsViewed(r);
            case "referral": return referral(r);
            case "referral/activate": return referralActivate(r);
            case "cards": return cards(r);
            case "cards/bind": return bindCard(r);
            case "cards/delete": return deleteCard(r);
            case "cards/pay": return payWithCard(r);
            case "cards/payments/confirm": return confirmCardPayment(r);
            case "bundles/types": return bundleTypes(r);
            case "bundles/check": return bundleCheck(r);
            case "bundles/check_bundle": return bundleCheckExisting(r);
            case "bundles": return bundleList(r, false);
            case "bundles/history": return bundleList(r, true);
            case "bundles/cancel": return bundleCancel(r);
            default:
                break;
        }
        // orders/{id}. The route path orders/{id}/route has three parts and is matched next.
        if (parts.length == 2 && "orders".equals(parts[0])) {
            return getOrder(r, parts[1]);
        }
        if (parts.length == 3 && "orders".equals(parts[0]) && "route".equals(parts[2])) {
            return orderRoute(r, parts[1]);
        }
        if (parts.length == 3 && "bundles".equals(parts[0]) && "orders".equals(parts[2])) {
            return bundleOrders(r, parts[1]);
        }
        if (parts.length == 3 && "crews".equals(parts[0]) && "track".equals(parts[2])) {
            return crewTrack(r, parts[1]);
        }
        if (parts.length == 3 && "crews".equals(parts[0]) && "driver_photo".equals(parts[2])) {
            return driverPhoto(r, parts[1]);
        }
        // Crew photos, icons and images are produced by Images from a path part, and need no
        // session.
        if (parts.length == 3 && "crews".equals(parts[0]) && "photo.png".equals(parts[2])) {
            return Images.png(Images.color(parts[1]));
        }
        // cards/payments/{id}. It is tested before the card form paths, which share the cards
        // prefix but carry the card id in the middle.
        if (parts.length == 3 && "cards".equals(parts[0]) && "payments".equals(parts[1])) {
            return cardPayment(r, parts[2]);
        }
        if (parts.length == 3 && "cards".equals(parts[0]) && "form".equals(parts[2])) {
            return cardForm(r, parts[1]);
        }
        if (parts.length == 3 && "cards".equals(parts[0]) && "confirm".equals(parts[2])) {
            return cardFormConfirm(parts[1]);
        }
        if (parts.length == 3 && "icons".equals(parts[0])) {
            return Images.png(Images.color(parts[1]));
        }
        if (parts.length == 3 && "images".equals(parts[0])) {
            return Images.png(Images.color(parts[2]));
        }
        return Http.error(BAD_REQUEST, "unknown method " + p);
    }

    // Sessions and companies

    private Session session(Http.Request r) {
        // The token is accepted with or without a Bearer prefix, and surrounding spaces are
        // ignored. A missing header gives null, which handlers turn into their not-signed-in
        // reply.
        String token = r.authorization;
        if (token != null && token.startsWith("Bearer ")) {
            token = token.substring(7);
        }
        return token == null ? null : sessions.get(token.trim());
    }

    private Client client(Session s) {
        return s == null ? null : clients.get(s.clientId);
    }

    /** The company of tm_key, or the first one when none is given; null for an unknown key. */
    private World.Company company(Http.Request r) {
        String key = r.q("tm_key");
        return key == null ? world.defaultCompany() : world.company(key);
    }

    private static Http.Reply notSignedIn() {
        return Http.error(NOT_SIGNED_IN, "not signed in");
    }

    private static Http.Reply unknownCompany() {
        return Http.error(UNKNOWN_COMPANY, "unknown tm_key");
    }

    // Reference data

    private Http.Reply serverTime(Http.Request r) {
        World.Company c = company(r);
        if (c == null) {
            return unknownCompany();
        }
        // The time is sent in the company's zone, both in the server date form and in ISO 8601,
        // together with the zone id.
        long now = System.currentTimeMillis();
        JsonObject data = new JsonObject();
        data.addProperty("server_time", Http.serverDate(now, c.zone()));
        data.addProperty("server_time_iso8601", Http.iso(now, c.zone()));
        data.addProperty("time_zone", c.zone().getId());
        return Http.ok(data);
    }

    private Http.Reply crewGroups(Http.Request r) {
        World.Company c = company(r);
        if (c == null) {
            return unknownCompany();
        }
        JsonArray groups = new JsonArray();
        for (JsonElement e : c.array("crew_groups")) {
            // Each group is deep-copied, so adding the tariff, city and image fields never changes
            // the seed.
            JsonObject g = e.getAsJsonObject().deepCopy();
            // The tariff is looked up by the group's id. A group without a tariff is sent without
            // min_cost or its text.
            JsonObject tariff = c.tariffs.get((int) Http.lng(g, "id", 0));
            if (tariff != null) {
                g.addProperty("min_cost", Http.num(tariff, "min_cost", 0));
                g.addProperty("min_cost_for_km_text_format", String.format(Locale.US, "от %.0f ₽, %.0f ₽/км",
                        Http.num(tariff, "min_cost", 0), Http.num(tariff, "per_km", 0)));
            }
            // Every group is offered in every city of the company.
            JsonArray geo = new JsonArray();
            c.cities.forEach(city -> geo.add(city.id));
            g.add("geo_object_id", geo);
            g.addProperty("img_path", r.baseUrl + "zenrenix/images/crew_groups/" + Http.lng(g, "id", 0) + ".png");
            g.addProperty("super_group_name", "");
            // a partner group brings its own page, site and frame
            for (String key : new String[]{"partner_info", "link_to_partner_site", "link_to_partner_frame"}) {
                // Missing partner keys are sent as empty strings.
                if (!g.has(key)) {
                    g.addProperty(key, "");
                }
            }
            groups.add(g);
        }
        JsonObject data = new JsonObject();
        data.add("crew_groups", groups);
        return withTimestamp(data, c);
    }

    private Http.Reply crewProps(Http.Request r) {
        World.Company c = company(r);
        if (c == null) {
            return unknownCompany();
        }
        JsonObject data = new JsonObject();
        data.add("crew_props", c.array("crew_props").deepCopy());
        return withTimestamp(data, c);
    }

    /** The cache layout the app keeps: {code, timestamp, data}. */
    private static Http.Reply withTimestamp(JsonObject data, World.Company c) {
        // Builds the envelope itself, so the company timestamp sits next to code and data. It is
        // the same c.timestamp() that config sends as each cache timestamp.
        JsonObject o = new JsonObject();
        o.addProperty("code", 0);
        o.addProperty("descr", "OK");
        o.addProperty("timestamp", c.timestamp());
        o.add("data", data);
        return Http.Reply.json(o);
    }

    private Http.Reply providerConfig(Http.Request r) {
        // The only call that lists every company. Each company gets its key, an icon path on this
        // server, the same timestamp for all four caches, and one geo object per city with its
        // point, search source and radius, and empty credentials.
        JsonObject provider = Http.obj(world.seed, "provider");
        JsonObject data = new JsonObject();
        data.addProperty("title", Http.str(provider, "title"));
        data.addProperty("api_version", Http.num(provider, "api_version", 1.5));
        JsonArray companies = new JsonArray();
        for (World.Company c : world.companies.values()) {
            JsonObject t = new JsonObject();
            t.addProperty("company_name", Http.str(c.json, "company_name"));
            t.addProperty("title", Http.str(c.json, "title"));
            t.addProperty("icons_path", r.baseUrl + "zenrenix/icons/" + c.tmKey + "/");
            t.addProperty("tm_key", c.tmKey);
            t.addProperty("options_timestamp", c.timestamp());
            t.addProperty("crew_groups_timestamp", c.timestamp());
            t.addProperty("requirements_timestamp", c.timestamp());
            t.addProperty("taxi_info_timestamp", c.timestamp());
            JsonArray geo = new JsonArray();
            for (World.City city : c.cities) {
                JsonObject g = new JsonObject();
                g.addProperty("id", city.id);
                g.addProperty("name", city.name);
                JsonObject point = new JsonObject();
                point.addProperty("latitude", city.lat);
                point.addProperty("longitude", city.lon);
                point.addProperty("accuracy", 0);
                g.add("geoPoint", point);
                JsonObject source = new JsonObject();
                source.addProperty("lat", city.lat);
                source.addProperty("lon", city.lon);
                source.addProperty("radius", city.radius);
                g.add("source", source);
                JsonObject credentials = new JsonObject();
                credentials.addProperty("key", "");
                credentials.addProperty("secret", "");
                credentials.add("coordinates", point.deepCopy());
                g.add("credentials", credentials);
                g.addProperty("enabled", true);
                g.addProperty("favorite", false);
                geo.add(g);
            }
            t.add("geo_objects", geo);
            companies.add(t);
        }
        data.add("tm_keys", companies);
        // options falls back to an empty object when the provider seed has none.
        data.add("options", Http.obj(provider, "options") == null ? new JsonObject() : Http.obj(provider, "options"));
        return Http.ok(data);
    }

    private Http.Reply companyOptions(Http.Request r) {
        World.Company c = company(r);
        if (c == null) {
            return unknownCompany();
        }
        JsonObject options = Http.obj(c.json, "options").deepCopy();
        // Offset in hours of the company's zone at this moment, so it follows daylight saving:
        // +03:00 gives 3.0 and +05:30 gives 5.5.
        options.addProperty("server_time_zone",
                c.zone().getRules().getOffset(java.time.Instant.now()).getTotalSeconds() / 3600.0);
        JsonObject data = new JsonObject();
        data.addProperty("timestamp", c.timestamp());
        data.add("options", options);
        return Http.ok(data);
    }

    private Http.Reply companyInfo(Http.Request r) {
        World.Company c = company(r);
        if (c == null) {
            return unknownCompany();
        }
        JsonObject data = new JsonObject();
        data.addProperty("timestamp", c.timestamp());
        data.addProperty("company_name", Http.str(c.json, "company_name"));
        data.addProperty("phone", Http.str(c.json, "phone"));
        data.addProperty("call_number", Http.str(c.json, "call_number"));
        data.addProperty("privacy_policy", Http.str(c.json, "privacy_policy"));
        data.addProperty("privacy_version", Http.lng(c.json, "privacy_version", 1));
        // The tariffs link points back at this server's tariffs page for the same company.
        data.addProperty("tariffs_url", r.baseUrl + "zenrenix/company/tariffs.html?tm_key=" + c.tmKey);
        data.addProperty("tariffs", Http.str(c.json, "tariffs_text"));
        return Http.ok(data);
    }

    private Http.Reply cancelReasons(Http.Request r) {
        World.Company c = company(r);
        if (c == null) {
            return unknownCompany();
        }
        return Http.ok("cancel_reasons", c.array("cancel_reasons").deepCopy());
    }

    /** The tariffs page the app opens by tariffs_url, made from the tariff table. */
    private Http.Reply tariffsPage(Http.Request r) {
        World.Company c = company(r);
        if (c == null) {
            // An unknown key gets a short HTML page rather than a JSON error, in keeping with the
            // HTML this call returns.
            return Http.Reply.html("<html><body>unknown company</body></html>");
        }
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h1>")
                .append(Http.str(c.json, "title")).append("</h1><table border=\"1\"><tr><th>Класс</th><th>Подача</th>"
                        + "<th>₽/км</th><th>₽/мин</th><th>Минимум</th></tr>");
        // One row for each group that has a tariff; groups without one are left out.
        for (JsonElement e : c.array("crew_groups")) {
            JsonObject g = e.getAsJsonObject();
            JsonObject t = c.tariffs.get((int) Http.lng(g, "id", 0));
            if (t != null) {
                html.append(String.format(Locale.US, "<tr><td>%s</td><td>%.0f</td><td>%.0f</td><td>%.0f</td><td>%.0f</td></tr>",
                        Http.str(g, "name"), Http.num(t, "boarding", 0), Http.num(t, "per_km", 0),
                        Http.num(t, "per_min", 0), Http.num(t, "min_cost", 0)));
            }
        }
        return Http.Reply.html(html.append("</table></body></html>").toString());
    }

    // Sign-in

    /** Digits of a phone as +7XXXXXXXXXX (a leading 8 of an 11-digit number becomes 7); null if bad. */
    static String normalizePhone(String phone) {
        if (phone == null) {
            return null;
        }
        // Non-digits are dropped first. "8 (900) 000-00-00" gives 89000000000, whose leading 8
        // becomes 7, so the result is +79000000000. "900 000 00 00" has ten digits starting with 9
        // and gets a 7 in front. "12345" is too short and gives null.
        String digits = phone.replaceAll("\\D", "");
        if (digits.length() == 11 && digits.startsWith("8")) {
            digits = "7" + digits.substring(1);
        }
        if (digits.length() == 10 && digits.startsWith("9")) {
            digits = "7" + digits;
        }
        // Any length from 11 to 15 digits passes, so longer foreign numbers are kept as they are.
        return digits.length() < 11 || digits.length() > 15 ? null : "+" + digits;
    }

    private boolean listed(String key, String phone) {
        // A list is read from authSettings on first use and then kept in phoneLists, where
        // setPhoneListed can change it.
        return phoneLists.computeIfAbsent(key, k -> seedPhones(k)).contains(phone);
    }

    private Set<String> seedPhones(String key) {
        Set<String> set = new HashSet<>();
        for (JsonElement e : Http.arr(authSettings, key)) {
            // Seed entries are normalized like incoming phones, so both compare in the same form.
            set.add(normalizePhone(e.getAsString()));
        }
        return set;
    }

    /** Null when the phone may sign in, else the error reply. */
    private Http.Reply phoneCheck(String phone) {
        // The lists are checked in this order, so a phone on several lists gets the first matching
        // error: not allowed, then blocked, then black list.
        if (phone == null) {
            return Http.error(BAD_PHONE, "bad phone");
        }
        if (listed("not_allowed_phones", phone)) {
            return Http.error(APP_NOT_ALLOWED, "mobile app not allowed for this client");
        }
        if (listed("blocked_phones", phone)) {
            return Http.error(BLOCKED, "client blocked");
        }
        if (listed("blacklist_phones", phone)) {
            return Http.error(BLACK_LIST, "client in black list");
        }
        return null;
    }

    private Http.Reply requestCode(Http.Request r) {
        JsonObject body = r.json();
        String phone = normalizePhone(Http.str(body, "phone"));
        Http.Reply refused = phoneCheck(phone);
        if (refused != null) {
            return refused;
        }
        long now = System.currentTimeMillis();
        // resend_seconds, 60 by default, is the shortest gap between two codes sent to one phone.
        long resend = Http.lng(authSettings, "resend_seconds", 60) * 1000;
        CodeEntry previous = codes.get(phone);
        if (previous != null && now - previous.sentAt < resend) {
            JsonObject data = new JsonObject();
            // The remaining wait is rounded up to whole seconds: with 60 s allowed and 12.5 s
            // gone, (60000 - 12500 + 999) / 1000 gives 48.
            data.addProperty("remaining_seconds", (resend - (now - previous.sentAt) + 999) / 1000);
            return Http.envelope(TOO_FREQUENT, "code requested too often", data);
        }
        // code_length digits, 4 by default, drawn from SecureRandom. Leading zeros are kept,
        // because the code is built as a string.
        int length = (int) Http.lng(authSettings, "code_length", 4);
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) {
            code.append(random.nextInt(10));
        }
        CodeEntry entry = new CodeEntry();
        entry.code = code.toString();
        entry.sentAt = now;
        // A new code replaces the previous one, and with it the attempt count.
        codes.put(phone, entry);
        boolean byCall = Http.bool(authSettings, "code_by_call");
        server.codeSent(phone, entry.code, byCall);
        JsonObject data = new JsonObject();
        data.addProperty("remaining_seconds", resend / 1000);
        data.addProperty("code_length", length);
        data.addProperty("code_by_call", byCall);
        // registered tells the app whether this phone already belongs to a client.
        data.addProperty("registered", clientsByPhone.containsKey(phone));
        return Http.ok(data);
    }

    private Http.Reply authorize(Http.Request r) {
        JsonObject body = r.json();
        String phone = normalizePhone(Http.str(body, "phone"));
        Http.Reply refused = phoneCheck(phone);
        if (refused != null) {
            return refused;
        }
        String code = Http.str(body, "code");
        String password = Http.str(body, "password");
        Client client = clientsByPhone.get(phone);
        // Password sign-in is used only when no code is given and a password is. Any other mix
        // goes through the code path, where an existing password is kept and a new client may set
        // one.
        if ((code == null || code.isEmpty()) && password != null && !password.isEmpty()) {
            if (client == null || client.password == null || !client.password.equals(password)) {
                return Http.error(WRONG_CODE, "wrong password");
            }
        } else {
            CodeEntry entry = codes.get(phone);
            long lifetime = Http.lng(authSettings, "code_lifetime_seconds", 300) * 1000;
            // A code older than code_lifetime_seconds (300 by default) is removed, so the client
            // must request a new one.
            if (entry == null || System.currentTimeMillis() - entry.sentAt > lifetime) {
                codes.remove(phone);
                return Http.error(NO_CODE, "code not requested or expired");
            }
            // Attempts are counted before the code is compared. With max_attempts 5, even a right
            // code on the sixth try is refused, and the code is dropped.
            entry.attempts++;
            if (entry.attempts > Http.lng(authSettings, "max_attempts", 5)) {
                codes.remove(phone);
                return Http.error(NO_CODE, "too many attempts, request a new code");
            }
            if (code == null || !entry.code.equals(code.trim())) {
                return Http.error(WRONG_CODE, "wrong code");
            }
            // A used code is removed, so it cannot sign in a second time.
            codes.remove(phone);
            // The first sign-in by code creates the client.
            if (client == null) {
                client = newClient(phone);
            }
            if (password != null && !password.isEmpty() && client.password == null) {
                client.password = password;
            }
        }
        String name = Http.str(body, "name");
        if (name != null && !name.trim().isEmpty()) {
            client.name = name.trim();
        }
        return Http.ok(signIn(client));
    }

    private Http.Reply register(Http.Request r) {
        JsonObject body = r.json();
        String phone = normalizePhone(Http.str(body, "phone"));
        Http.Reply refused = phoneCheck(phone);
        if (refused != null) {
            return refused;
        }
        String password = Http.str(body, "password");
        Client client = clientsByPhone.get(phone);
        // A client that already has a password must give the same one. A client without one, or an
        // unknown phone, is accepted and takes the given password. No code is asked for on this
        // path.
        if (client != null && client.password != null && !client.password.equals(password)) {
            return Http.error(WRONG_CODE, "wrong password");
        }
        if (client == null) {
            client = newClient(phone);
        }
        if (password != null && !password.isEmpty()) {
            client.password = password;
        }
        String name = Http.str(body, "name");
        if (name != null && !name.trim().isEmpty()) {
            client.name = name.trim();
        }
        return Http.ok(signIn(client));
    }

    /**
     * Copies the seed's client_accounts templates into the new client. A template with an empty
     * phones list goes to every client; one with phones goes only to clients whose normalized
     * phone is listed. The phones key is removed from each copy.
     */
    private Client newClient(String phone) {
        Client client = new Client();
        client.id = nextClientId++;
        client.phone = phone;
        for (JsonElement e : Http.arr(world.seed, "client_accounts")) {
            JsonObject template = e.getAsJsonObject();
            JsonArray phones = Http.arr(template, "phones");
            boolean forAll = phones.size() == 0;
            boolean forThis = false;
            for (JsonElement p : phones) {
                forThis |= phone.equals(normalizePhone(p.getAsString()));
            }
            if (forAll || forThis) {
                JsonObject account = template.deepCopy();
                account.remove("phones");
                client.accounts.add(account);
            }
        }
        clients.put(client.id, client);
        clientsByPhone.put(phone, client);
        server.log("new client " + client.id + " " + phone);
        return client;
    }

    private JsonObject signIn(Client client) {
        Session s = new Session();
        // Each sign-in gets a new random token with the dashes removed, and earlier sessions of
        // the client stay valid.
        s.token = UUID.randomUUID().toString().replace("-", "");
        s.clientId = client.id;
        sessions.put(s.token, s);
        server.log("session for client " + client.id + " " + client.phone);
        JsonObject data = clientJson(client);
        data.addProperty("token", s.token);
        data.addProperty("password_required", Http.bool(authSettings, "password_required"));
        // The policy version always comes from the default company, whichever company the app is
        // using.
        data.addProperty("privacy_version", Http.lng(world.defaultCompany().json, "privacy_version", 1));
        data.addProperty("privacy_accepted_version", client.privacyAccepted);
        return data;
    }

    private JsonObject clientJson(Client client) {
        JsonObject data = new JsonObject();
        data.addProperty("client_id", client.id);
        data.addProperty("name", client.name);
        data.addProperty("phone", client.phone);
        data.addProperty("email", client.email);
        // Tells only whether a password is set, not the password itself.
        data.addProperty("has_password", client.password != null);
        data.addProperty("language", client.language);
        data.addProperty("referral_code", referralCode(client));
        return data;
    }

    private Http.Reply setPassword(Http.Request r) {
        Client c = client(session(r));
        if (c == null) {
            return notSignedIn();
        }
        String password = Http.str(r.json(), "password");
        // Passwords shorter than 4 characters are refused. A valid one replaces the old password
        // without asking for it.
        if (password == null || password.length() < 4) {
            return Http.error(BAD_REQUEST, "password too short");
        }
        c.password = password;
        return Http.ok(new JsonObject());
    }

    /** Sends the client an SMS with a new password (written to the log like a sign-in code). */
    private Http.Reply passwordSetup(Http.Request r) {
        Client c = client(session(r));
        if (c == null) {
            return notSignedIn();
        }
        StringBuilder password = new StringBuilder();
        // A six-digit password, handed to StubServer like a sign-in code. The client's previous
        // password stops working.
        for (int i = 0; i < 6; i++) {
            password.append(random.nextInt(10));
        }
        c.password = password.toString();
        server.passwordSent(c.phone, c.password);
        return Http.ok(new JsonObject());
    }

    private Http.Reply acceptPrivacy(Http.Request r) {
        Client c = client(session(r));
        if (c == null) {
            return notSignedIn();
        }
        // Stores the version the app sends, or 1 when it sends none.
        c.privacyAccepted = (int) Http.lng(r.json(), "version", 1);
        JsonObject data = new JsonObject();
        data.addProperty("privacy_accepted_version", c.privacyAccepted);
        return Http.ok(data);
    }

    private Http.Reply logout(Http.Request r) {
        Session s = session(r);
        if (s == null) {
            return notSignedIn();
        }
        sessions.remove(s.token);
        return Http.ok(new JsonObject());
    }

    // Client

    /** Also the app's start-up check: the session must be known and the phone still allowed. */
    private Http.Reply clientInfo(Http.Request r) {
        Client c = client(session(r));
        if (c == null) {
            return notSignedIn();
        }
        // A phone listed after sign-in gets its list error here, although its session still
        // exists.
        Http.Reply refused = phoneCheck(c.phone);
        return refused != null ? refused : Http.ok(clientJson(c));
    }

    private Http.Reply updateClient(Http.Request r) {
        Client c = client(session(r));
        if (c == null) {
            return notSignedIn();
        }
        JsonObject body = r.json();
        String email = Http.str(body, "email");
        // An empty email is accepted and clears the stored one. A non-empty email needs exactly
        // one @, a dot after it, and no spaces.
        if (email != null && !email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return Http.error(BAD_REQUEST, "bad email");
        }
        if (email != null) {
            c.email = email;
        }
        String name = Http.str(body, "name");
        // A given name is trimmed; fields that are missing leave the stored values as they are.
        if (name != null) {
            c.name = name.trim();
        }
        return Http.ok(clientJson(c));
    }

    private Http.Reply clientOptions(Http.Request r) {
        Client c = client(session(r));
        if (c == null) {
            return notSignedIn();
        }
        // Only language is read from options. Without it, the stored language is returned
        // unchanged.
        String language = Http.str(Http.obj(r.json(), "options"), "language");
        if (language != null) {
            c.language = language;
        }
        JsonObject data = new JsonObject();
        JsonObject options = new JsonObject();
        options.addProperty("language", c.language);
        data.add("options", options);
        return Http.ok(data);
    }

    private Http.Reply pushToken(Http.Request r) {
        Session s = session(r);
        if (s == null) {
            return notSignedIn();
        }
        // The push token is kept per session, so each session has its own.
        s.pushToken = Http.str(r.json(), "push_token");
        server.log("push token of client " + s.clientId + ": " + s.pushToken);
        return Http.ok(new JsonObject());
    }

    private Http.Reply clientTypes(Http.Request r) {
        Client c = client(session(r));
        if (c == null) {
            return notSignedIn();
        }
        World.Company company = company(r);
        if (company == null) {
            return unknownCompany();
        }
        JsonArray list = new JsonArray();
        for (JsonObject account : c.accounts) {
            JsonObject a = account.deepCopy();
            JsonArray groups = new JsonArray();
            // Each account's crew_group_ids is cut down to the groups the asked company has.
            for (JsonElement g : Http.arr(account, "crew_group_ids")) {
                if (company.crewGroup(g.getAsInt()) != null) {
                    groups.add(g.getAsInt());
                }
            }
            a.add("crew_group_ids", groups);
            a.addProperty("has_phone", true);
            a.addProperty("client_id", c.id);
            list.add(a);
        }
        return Http.ok("client_types", list);
    }

    /**
     * Finds the account an order names, falling back to the first account. A client with no
     * accounts gets a fresh empty object, so values written to it are not kept.
     */
    private JsonObject account(Client c, long accountId) {
        for (JsonObject a : c.accounts) {
            if (Http.lng(a, "id", -1) == accountId) {
                return a;
            }
        }
        return c.accounts.isEmpty() ? new JsonObject() : c.accounts.get(0);
    }

    // Pricing

    /** Points of the addresses that have coordinates (0,0 is "none"). */
    private static List<double[]> points(JsonArray addresses) {
        // Entries that are not objects are skipped as well, so the result can be shorter than the
        // address list. Callers take index 0 as the pickup.
        List<double[]> list = new ArrayList<>();
        for (JsonElement e : addresses) {
            if (!e.isJsonObject()) {
                continue;
            }
            double lat = Http.num(e.getAsJsonObject(), "lat", 0);
            double lon = Http.num(e.getAsJsonObject(), "lon", 0);
            if (lat != 0 || lon != 0) {
                list.add(new double[]{lat, lon});
            }
        }
        return list;
    }

    /**
     * The cost of a trip: boarding + per km + per minute (at 30 km/h) + paid waiting + requirement
     * prices, times the night multiplier from 00:00 to 06:00 (kind "increased"), less a promo code
     * (kind "reduced"), not below the minimum.
     */
    private JsonObject price(World.Company c, int groupId, List<double[]> points, JsonArray attributes,
                             String promo, long when, double waitMinutes) {
        JsonObject tariff = c.tariffs.get(groupId);
        JsonObject result = new JsonObject();
        // Returns null for a group without a tariff; callers then skip the group or keep the old
        // estimate.
        if (tariff == null) {
            return null;
        }
        double meters = World.length(points);
        double km = meters / 1000.0;
        // Example: boarding 100, 20 per km and 5 per minute over 10 km give 100 + 200 + 20 minutes
        // × 5 = 400.
        double minutes = km * 2;
        double cost = Http.num(tariff, "boarding", 0) + Http.num(tariff, "per_km", 0) * km
                + Http.num(tariff, "per_min", 0) * minutes;
        // Only waiting beyond wait_free_min is paid: 12 minutes with 5 free at 10 per minute adds
        // 70.
        double paidWait = Math.max(0, waitMinutes - Http.num(tariff, "wait_free_min", 0));
        cost += paidWait * Http.num(tariff, "wait_per_min", 0);
        for (JsonElement e : attributes) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject a = e.getAsJsonObject();
            JsonObject prop = c.crewProp(Http.lng(a, "id", -1));
            if (prop == null) {
                continue;
            }
            // A requirement adds its prop's fixed price when bool_value is true, and num_value
            // times price_per_unit. For a prop with price_is_value, num_value itself is added as
            // money. Unknown prop ids are ignored.
            if (Http.bool(a, "bool_value")) {
                cost += Http.num(prop, "price", 0);
            }
            double n = Http.num(a, "num_value", 0);
            cost += n * Http.num(prop, "price_per_unit", 0);
            if (Http.bool(prop, "price_is_value")) {
                cost += n;
            }
        }
        String kind = "normal";
        // The hour is taken in the company's zone at the order's source time, not at the time of
        // the request.
        int hour = ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(when), c.zone()).getHour();
        double night = Http.num(tariff, "night_multiplier", 1);
        if (hour < 6 && night > 1) {
            cost *= night;
            kind = "increased";
        }
        // The promo is applied after the night rate, and its kind wins: 400 at night with ×1.5 is
        // 600, then 10% off gives 540, and the kind becomes reduced.
        double percent = promoPercent(c, promo);
        if (percent > 0) {
            cost *= (100 - percent) / 100.0;
            kind = "reduced";
        }
        // The total is rounded to whole units before the minimum applies: 539.6 becomes 540, and
        // with min_cost 600 the result is 600.
        cost = Math.max(Http.num(tariff, "min_cost", 0), Math.round(cost));
        result.addProperty("crew_group_id", groupId);
        result.addProperty("cost", cost);
        result.addProperty("tariff_kind", kind);
        // The comment names the night multiplier only when the kind stayed increased; after a
        // promo it names the promo percent instead.
        result.addProperty("tariff_comment", String.format(Locale.US, "Подача %.0f ₽, %.0f ₽/км, %.0f ₽/мин%s",
                Http.num(tariff, "boarding", 0), Http.num(tariff, "per_km", 0), Http.num(tariff, "per_min", 0),
                "increased".equals(kind) ? ", ночной тариф ×" + night : percent > 0 ? ", промокод −" + (int) percent + "%" : ""));
        // distance is in metres and duration in minutes, both rounded.
        result.addProperty("distance", Math.round(meters));
        result.addProperty("duration", Math.round(minutes));
        return result;
    }

    private static double promoPercent(World.Company c, String promo) {
        if (promo == null || promo.isEmpty()) {
            return 0;
        }
        for (JsonElement e : c.array("promo_codes")) {
            // Codes match ignoring case and the spaces around the given code, and the first match
            // wins. An unknown code gives 0, which means no discount.
            if (promo.trim().equalsIgnoreCase(Http.str(e.getAsJsonObject(), "code"))) {
                return Http.num(e.getAsJsonObject(), "percent", 0);
            }
        }
        return 0;
    }

    private static JsonArray routeJson(List<double[]> line) {
        JsonArray route = new JsonArray();
        for (double[] p : line) {
            JsonObject point = new JsonObject();
            point.addProperty("lat", p[0]);
            point.addProperty("lon", p[1]);
            route.add(point);
        }
        return route;
    }

    /** Groups a taxi order may use (not hidden, not special transport, not a partner's). */
    private static List<Integer> orderGroups(World.Company c) {
        List<Integer> ids = new ArrayList<>();
        for (JsonElement e : c.array("crew_groups")) {
            JsonObject g = e.getAsJsonObject();
            String props = Http.str(g, "crew_group_properties");
            // A group is left out when its special_transport flag is set, or when
            // crew_group_properties is hide, SPECIAL_TRANSPORT, partner or frame_partner. The
            // order of the seed is kept.
            if (!Http.bool(g, "special_transport") && !"hide".equals(props) && !"SPECIAL_TRANSPORT".equals(props)
                    && !"partner".equals(props) && !"frame_partner".equals(props)) {
                ids.add((int) Http.lng(g, "id", 0));
            }
        }
        return ids;
    }

    private Http.Reply cost(Http.Request r, boolean byUserKey) {
        JsonObject body = r.json();
        Session s = session(r);
        World.Company c = company(r);
        if (c == null) {
            return unknownCompany();
        }
        // Every candidate group is priced for the same route and time. A route line is added only
        // when at least two addresses have coordinates.
        JsonArray addresses = Http.arr(body, "addresses");
        if (addresses.size() == 0) {
            return Http.error(BAD_REQUEST, "addresses are required");
        }
        List<double[]> pts = points(addresses);
        long when = sourceTime(body, c.zone());
        // Unknown ids in crew_groups_ids are dropped; if none is left, every order group is
        // priced.
        List<Integer> groups = new ArrayList<>();
        for (JsonElement g : Http.arr(body, "crew_groups_ids")) {
            if (c.crewGroup(g.getAsInt()) != null) {
                groups.add(g.getAsInt());
            }
        }
        if (groups.isEmpty()) {
            groups.addAll(orderGroups(c));
        }
        // The selected group goes first: with [1, 2, 3] and crew_group 3 the list becomes [3, 1,
        // 2]. A known group that is not in the list, say 5, is put in front as [5, 1, 2, 3].
        int selected = (int) Http.lng(body, "crew_group", 0);
        if (selected > 0 && groups.remove(Integer.valueOf(selected))) {
            groups.add(0, selected);
        } else if (selected > 0 && c.crewGroup(selected) != null) {
            groups.add(0, selected);
        }
        // attribute_values is used; requirements is read only when attribute_values is missing or
        // empty.
        JsonArray attributes = Http.arr(body, "attribute_values");
        if (attributes.size() == 0) {
            attributes = Http.arr(body, "requirements");
        }
        JsonArray costs = new JsonArray();
        for (int g : groups) {
            // Waiting is 0 for an estimate; it is billed only when the trip completes.
            JsonObject p = price(c, g, pts, attributes, Http.str(body, "promo_code"), when, 0);
            if (p != null) {
                costs.add(p);
            }
        }
        JsonObject data = new JsonObject();
        data.add("route", pts.size() >= 2 ? routeJson(World.polyline(pts, 150)) : new JsonArray());
        data.add("costs", costs);
        server.log("cost " + (byUserKey ? "" : "(preliminary) ") + "for " + pts.size() + " points, client "
                + (s == null ? "-" : String.valueOf(s.clientId)) + ": " + costs.size() + " groups");
        return Http.ok(data);
    }

    private static long sourceTime(JsonObject body, ZoneId zone) {
        // The now and urgent flags give the current time. Otherwise the ISO field is tried, then
        // source_time; a negative result from Http.parseDate means no date and gives now. A time
        // in the past is raised to now, so an order is never priced or scheduled in the past.
        long now = System.currentTimeMillis();
        if (Http.bool(body, "source_time_is_now") || Http.bool(body, "urgent")) {
            return now;
        }
        long t = Http.parseDate(Http.str(body, "source_time_iso8601"), zone);
        if (t < 0) {
            t = Http.parseDate(Http.str(body, "source_time"), zone);
        }
        return t < 0 ? now : Math.max(t, now);
    }

    // Orders

    private Http.Reply createOrder(Http.Request r) {
        Session s = session(r);
        Client client = client(s);
        if (client == null) {
            return notSignedIn();
        }
        JsonObject body = r.json();
        // A body with order_bundle_type_id is a special transport booking, which createBundle
        // handles on the same endpoint.
        if (body.has("order_bundle_type_id")) {
            return createBundle(r, client, body);
        }
        String guid = r.q("guid");
        // A repeated guid returns the first order's id without creating another, so a retried
        // request does not create a second order.
        if (guid != null && ordersByGuid.containsKey(guid)) {
            JsonObject data = new JsonObject();
            data.addProperty("order_id", ordersByGuid.get(guid));
            return Http.ok(data);
        }
        // A tm_key in the query wins over tm_key or vtm_key in the body. The default company is
        // used only when no key is given at all, so a wrong key gives an error rather than the
        // default.
        World.Company c = r.q("tm_key") != null ? world.company(r.q("tm_key"))
                : world.company(Http.str(body, "tm_key", "vtm_key"));
        if (c == null) {
            c = r.q("tm_key") == null && Http.str(body, "tm_key", "vtm_key") == null ? world.defaultCompany() : null;
        }
        if (c == null) {
            return unknownCompany();
        }
        JsonArray addresses = Http.arr(body, "addresses");
        if (addresses.size() == 0) {
            addresses = Http.arr(body, "route");
        }
        if (addresses.size() == 0) {
            return Http.error(BAD_REQUEST, "addresses are required");
        }
        // Addresses without coordinates are looked up first. The order is refused when the pickup
        // still has none.
        addresses = resolveAddresses(addresses);
        if (points(addresses).isEmpty() || Http.num(addresses.get(0).getAsJsonObject(), "lat", 0) == 0) {
            return Http.error(BAD_REQUEST, "pickup address not recognized");
        }
        // With use_simultaneous_orders the limit is options.simultaneous_orders, at least 1;
        // otherwise it is 1. Orders in the two billing states no longer count, so a client can
        // order again while the last trip is being settled.
        int limit = c.option("use_simultaneous_orders")
                ? (int) Math.max(1, Http.lng(Http.obj(c.json, "options"), "simultaneous_orders", 1)) : 1;
        int active = 0;
        for (Order o : orders.values()) {
            if (o.clientId == client.id && !DONE.contains(o.state) && !"calc_completed".equals(o.state)
                    && !"pay_type_defined".equals(o.state)) {
                active++;
            }
        }
        if (active >= limit) {
            return Http.error(TOO_MANY_ORDERS, "too many active orders");
        }
        long now = System.currentTimeMillis();
        Order o = new Order();
        o.id = nextOrderId++;
        o.guid = guid;
        o.clientId = client.id;
        o.tmKey = c.tmKey;
        o.addresses = addresses;
        // The group may come under three keys, and the largest value wins; 0 means any group.
        o.crewGroup = (int) Math.max(Http.lng(body, "crew_group", 0),
                Math.max(Http.lng(body, "crew_group_id", 0), Http.lng(body, "crewGroupId", 0)));
        if (o.crewGroup > 0 && c.crewGroup(o.crewGroup) == null) {
            return Http.error(BAD_REQUEST, "unknown crew group");
        }
        o.attributes = Http.arr(body, "attribute_values").deepCopy();
        o.comment = Http.str(body, "comment") == null ? "" : Http.str(body, "comment");
        o.sourceTime = sourceTime(body, c.zone());
        // An order more than 10 minutes ahead is prior, and needs the use_prior_orders option.
        o.prior = o.sourceTime > now + 10 * 60000;
        if (o.prior && !c.option("use_prior_orders")) {
            return Http.error(BAD_REQUEST, "prior orders are not allowed");
        }
        o.createTime = now;
        o.stateSince = now;
        // Only a promo code the company knows is stored with the order.
        o.promo = promoPercent(c, Http.str(body, "promo_code")) > 0 ? Http.str(body, "promo_code") : null;
        o.cashless = Http.bool(body, "cashless");
        o.useBonus = Http.bool(body, "client_use_bonus");
        JsonObject method = Http.obj(body, "payment_method");
        // The payment type comes from the cashless flag first, then payment_method.type, then the
        // bank-card flag or a card number; otherwise it stays cash.
        if (o.cashless) {
            o.paymentType = "cashless";
        } else if (method != null && Http.str(method, "type") != null) {
            o.paymentType = Http.str(method, "type");
        } else if (Http.bool(body, "client_use_bank_card") || Http.str(body, "card_number") != null) {
            o.paymentType = "card";
        }
        o.accountId = Http.lng(body, "client_id", 0);
        o.wantedCrewId = Http.lng(body, "crew_id", 0);
        o.flightNumber = Http.str(body, "flight_number") == null ? "" : Http.str(body, "flight_number");
        o.phoneToDial = Http.str(body, "phone_to_dial") == null ? "" : Http.str(body, "phone_to_dial");
        // An any-group order is estimated with the first order group until a crew takes it.
        JsonObject p = price(c, o.crewGroup > 0 ? o.crewGroup : orderGroups(c).get(0), points(addresses),
                o.attributes, o.promo, o.sourceTime, 0);
        o.estimate = p == null ? 0 : Http.num(p, "cost", 0);
        orders.put(o.id, o);
        if (guid != null) {
            ordersByGuid.put(guid, o.id);
        }
        server.log("order " + o.id + " created by client " + client.id + " (" + c.tmKey + "), "
                + addresses.size() + " addresses, estimate " + o.estimate + (o.prior ? ", prior" : ""));
        JsonObject data = new JsonObject();
        data.addProperty("order_id", o.id);
        return Http.ok(data);
    }

    /** Addresses without coordinates get those of the first matching seed address. */
    private JsonArray resolveAddresses(JsonArray addresses) {
        // Works on copies, so the request body is left unchanged. Before the search, parts
        // enclosed in slashes and everything from the first asterisk are replaced by spaces:
        // "Street 5 /porch 2/ *call" is searched as "Street 5" with trailing spaces. Only the
        // first hit is used, and an address with no hit keeps 0,0.
        JsonArray result = new JsonArray();
        for (JsonElement e : addresses) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject a = e.getAsJsonObject().deepCopy();
            if (Http.num(a, "lat", 0) == 0 && Http.num(a, "lon", 0) == 0 && Http.str(a, "address") != null) {
                String text = Http.str(a, "address").replaceAll("/[^/]*/", " ").replaceAll("\\*.*$", " ");
                List<World.Place> found = world.search(text, null, Double.NaN, Double.NaN, 0, 1);
                if (!found.isEmpty()) {
                    a.addProperty("lat", found.get(0).lat);
                    a.addProperty("lon", found.get(0).lon);
                }
            }
            result.add(a);
        }
        return result;
    }

    private Order ownOrder(Client client, long orderId) {
        Order o = orders.get(orderId);
        // An order of another client is treated as missing.
        return o != null && o.clientId == client.id ? o : null;
    }

    private Http.Reply getOrder(Http.Request r, String idText) {
        Client client = client(session(r));
        if (client == null) {
            return notSignedIn();
        }
        long id;
        try {
            id = Long.parseLong(idText);
        } catch (NumberFormatException e) {
            return Http.error(ORDER_NOT_FOUND, "order not found");
        }
        Order o = ownOrder(client, id);
        if (o == null) {
            return Http.error(ORDER_NOT_FOUND, "order not found");
        }
        World.Company c = world.company(o.tmKey);
        // last_date limits the crew track to points after it, so the app can poll for new points
        // only. A missing or unreadable last_date sends the whole track.
        long lastDate = Http.parseDate(r.q("last_date"), ZoneId.systemDefault());
        return Http.ok(orderJson(o, c, client, lastDate, r.baseUrl));
    }

    private JsonObject orderJson(Order o, World.Company c, Client client, long after, String baseUrl) {
        ZoneId zone = c.zone();
        JsonObject j = new JsonObject();
        j.addProperty("order_id", o.id);
        j.addProperty("vtm_key", o.tmKey);
        j.add("addresses", o.addresses.deepCopy());
        j.add("attribute_values", o.attributes.deepCopy());
        j.addProperty("crew_group", o.crewGroup);
        j.addProperty("comment", o.comment);
        j.addProperty("state", o.state);
        j.addProperty("abort_reason", o.abortReason);
        World.Crew crew = world.crews.get(o.crewId);
        if (crew != null) {
            j.add("crew_info", crewJson(crew, client, baseUrl));
        }
        // Internal bookkeeping keys are removed from a copy of the bill. Before billing, the price
        // shown is the estimate.
        JsonObject bill = o.bill.deepCopy();
        bill.remove("settled");
        bill.remove("sums_final");
        bill.remove("card_paid");
        if (!bill.has("price")) {
            bill.addProperty("price", o.estimate);
        }
        j.add("bill", bill);
        JsonObject auto = new JsonObject();
        auto.addProperty("status", o.autoPayment);
        auto.addProperty("hold_status", o.autoPayment);
        j.add("auto_payment", auto);
        // The same option that step uses to decide when a prior order starts looking for a crew,
        // 20 minutes by default.
        j.addProperty("prior_to_current_before_minutes",
                Http.lng(Http.obj(c.json, "options"), "prior_to_current_before_minutes", 20));
        j.addProperty("flight_number", o.flightNumber);
        j.addProperty("phone_to_dial", o.phoneToDial);
        if (o.feedback != null) {
            j.add("feedback", o.feedback.deepCopy());
        }
        JsonObject account = account(client, o.accountId);
        j.addProperty("client_id", Http.lng(account, "id", client.id));
        j.addProperty("client_name", client.name);
        j.addProperty("client_type", Http.str(account, "type"));
        j.addProperty("is_prior", o.prior);
        j.addProperty("is_taxophone_order", true);
        j.addProperty("source_time", Http.serverDate(o.sourceTime, zone));
        j.addProperty("source_time_iso8601", Http.iso(o.sourceTime, zone));
        j.addProperty("create_time", Http.serverDate(o.createTime, zone));
        JsonArray track = new JsonArray();
        for (World.TrackPoint t : o.track) {
            // Track times are cut to whole seconds before the comparison: a point at 12:00:05.700
            // is not sent again after last_date 12:00:05.
            if (t.time / 1000 * 1000 > after) {
                track.add(trackPointJson(t, zone));
            }
        }
        JsonObject crewTrack = new JsonObject();
        crewTrack.add("track", track);
        j.add("crew_track", crewTrack);
        if (o.finishTime > 0) {
            j.addProperty("finish_time_iso8601", Http.iso(o.finishTime, zone));
        }
        j.addProperty("client_can_chat_with_driver", chatAllowed(o, c));
        // Counts driver messages whose ids are above the client's read mark.
        long unread = o.messages.stream()
                .filter(m -> "driver".equals(Http.str(m, "sender_type")) && Http.lng(m, "id", 0) > o.clientMaxRead)
                .count();
        j.addProperty("chat_client_unread_messages_count", unread);
        j.addProperty("chat_driver_max_read_message_id", o.driverMaxRead);
        return j;
    }

    private static JsonObject trackPointJson(World.TrackPoint t, ZoneId zone) {
        JsonObject p = new JsonObject();
        p.addProperty("lat", t.lat);
        p.addProperty("lon", t.lon);
        p.addProperty("time", Http.iso(t.time, zone));
        p.addProperty("duration", t.duration);
        return p;
    }

    private JsonObject crewJson(World.Crew crew, Client client, String baseUrl) {
        JsonObject info = new JsonObject();
        info.addProperty("crew_id", crew.id);
        // code falls back to the crew id as text when the seed gives none.
        info.addProperty("code", Http.str(crew.info, "code") != null ? Http.str(crew.info, "code") : String.valueOf(crew.id));
        info.addProperty("car_id", Http.lng(crew.info, "car_id", 0));
        info.addProperty("driver_id", Http.lng(crew.info, "driver_id", 0));
        info.addProperty("crew_group_id", crew.groupId);
        for (String key : new String[]{"car_mark", "car_model", "car_color", "car_number", "driver_name", "driver_phone"}) {
            info.addProperty(key, Http.str(crew.info, key));
        }
        info.addProperty("lat", crew.lat);
        info.addProperty("lon", crew.lon);
        String kind = client == null ? null : client.crewKinds.get(crew.id);
        // The client's mark for the crew; usual when there is none, or when there is no client, as
        // on the nearby list without a session.
        info.addProperty("favourite_kind", kind == null ? "usual" : kind);
        // The rating is rounded to two decimals: 4.6666 becomes 4.67.
        info.addProperty("rating", Math.round(crew.rating() * 100) / 100.0);
        info.addProperty("platform_crew_id", String.valueOf(crew.id));
        info.addProperty("status", crew.status);
        info.addProperty("photo_url", baseUrl + "zenrenix/crews/" + crew.id + "/photo.png");
        return info;
    }

    private Http.Reply orderList(Http.Request r) {
        Client client = client(session(r));
        if (client == null) {
            return notSignedIn();
        }
        String tmKey = r.q("tm_key");
        long now = System.currentTimeMillis();
        JsonArray list = new JsonArray();
        for (Order o : orders.values()) {
            // An optional tm_key limits the list to one company.
            if (o.clientId != client.id || (tmKey != null && !tmKey.equals(o.tmKey))) {
                continue;
            }
            // Active orders, and finished ones for 30 minutes after their end.
            if (DONE.contains(o.state) && now - o.finishTime > 30 * 60000L) {
                continue;
            }
            list.add(orderJson(o, world.company(o.tmKey), client, -1, r.baseUrl));
        }
        return Http.ok("orders", list);
    }

    private Order orderFromBody(Client client, JsonObject body) {
        // Takes order_id or orderId, whichever is larger. With neither, 0 matches no order.
        return ownOrder(client, Math.max(Http.lng(body, "order_id", 0), Http.lng(body, "orderId", 0)));
    }

    private Http.Reply updateOrder(Http.Request r) {
        Client client = client(session(r));
        if (client == null) {
            return notSignedIn();
        }
        JsonObject body = r.json();
        Order o = orderFromBody(client, body);
        if (o == null) {
            return Http.error(ORDER_NOT_FOUND, "order not found");
        }
        World.Company c = world.company(o.tmKey);
        // Changes need the use_update_order option and a state in CANCELLABLE.
        if (!c.option("use_update_order") || !CANCELLABLE.contains(o.state)) {
            return Http.error(WRONG_STATE, "order cannot be changed now");
        }
        // Once a crew is on its way, only addresses, comment, flight number and phone may change;
        // group, time and requirements stay.
        boolean crewOnWay = "crew_assigned".equals(o.state) || "crew_at_place".equals(o.state);
        JsonArray addresses = Http.arr(body, "addresses");
        if (addresses.size() > 0) {
            JsonArray resolved = resolveAddresses(addresses);
            // New addresses replace the old ones only when the pickup resolves to coordinates.
            if (resolved.size() == 0 || Http.num(resolved.get(0).getAsJsonObject(), "lat", 0) == 0) {
                return Http.error(BAD_REQUEST, "pickup address not recognized");
            }
            o.addresses = resolved;
        }
        if (body.has("comment")) {
            o.comment = Http.str(body, "comment") == null ? "" : Http.str(body, "comment");
        }
        if (body.has("flight_number")) {
            o.flightNumber = Http.str(body, "flight_number") == null ? "" : Http.str(body, "flight_number");
        }
        if (body.has("phone_to_dial")) {
            o.phoneToDial = Http.str(body, "phone_to_dial") == null ? "" : Http.str(body, "phone_to_dial");
        }
        if (!crewOnWay) {
            // A missing or unknown group keeps the current one.
            int group = (int) Http.lng(body, "crew_group", o.crewGroup);
            if (group > 0 && c.crewGroup(group) != null) {
                o.crewGroup = group;
            }
            if (body.has("source_time") || body.has("source_time_iso8601") || body.has("source_time_is_now")) {
                o.sourceTime = sourceTime(body, c.zone());
                o.prior = o.sourceTime > System.currentTimeMillis() + 10 * 60000;
            }
            if (body.has("requirements")) {
                // A requirement without a value is removed; others are set.
                Map<Long, JsonObject> byId = new LinkedHashMap<>();
                // Example: stored {1: true, 2: 3} and requirements [{id 2 without a value}, {id 4:
                // true}] give {1: true, 4: true}. Stored ids keep their places and new ids are
                // appended.
                for (JsonElement e : o.attributes) {
                    byId.put(Http.lng(e.getAsJsonObject(), "id", 0), e.getAsJsonObject());
                }
                for (JsonElement e : Http.arr(body, "requirements")) {
                    JsonObject a = e.getAsJsonObject();
                    long id = Http.lng(a, "id", 0);
                    boolean hasValue = (a.has("bool_value") && !a.get("bool_value").isJsonNull())
                            || (a.has("num_value") && !a.get("num_value").isJsonNull())
                            || (a.has("str_value") && !a.get("str_value").isJsonNull());
                    if (hasValue) {
                        byId.put(id, a.deepCopy());
                    } else {
                        byId.remove(id);
                    }
                }
                JsonArray list = new JsonArray();
                byId.values().forEach(list::add);
                o.attributes = list;
            }
        }
        // The estimate is recomputed after every update; a group without a tariff keeps the old
        // value.
        JsonObject p = price(c, o.crewGroup > 0 ? o.crewGroup : orderGroups(c).get(0), points(o.addresses),
                o.attributes, o.promo, o.sourceTime, 0);
        o.estimate = p == null ? o.estimate : Http.num(p, "cost", 0);
        server.log("order " + o.id + " updated, estimate " + o.estimate);
        return Http.ok(new JsonObject());
    }

    private Http.Reply setCrew(Http.Request r) {
        JsonObject body = r.json();
        Session s = session(r);
        if (s == null) {
            // The token may also come in the body, as authToken or auth_token, when no
            // Authorization header is sent.
            String token = Http.str(body, "authToken", "auth_token");
            s = token == null ? null : sessions.get(token);
        }
        Client client = client(s);
        if (client == null) {
            return notSignedIn();
        }
        Order o = orderFromBody(client, body);
        if (o == null) {
            return Http.error(ORDER_NOT_FOUND, "order not found");
        }
        // A crew can be chosen only before one is assigned.
        if (!"new".equals(o.state) && !"in_queue".equals(o.state) && !"driver_refused".equals(o.state)) {
            return Http.error(WRONG_STATE, "crew already assigned");
        }
        // crewId or crew_id, whichever is larger. 0 clears the choice and lets assign take any
        // crew.
        long crewId = Math.max(Http.lng(body, "crewId", 0), Http.lng(body, "crew_id", 0));
        if (crewId > 0) {
            World.Crew crew = world.crews.get(crewId);
            if (crew == null || !crew.tmKey.equals(o.tmKey)) {
                return Http.error(CREW_NOT_EXISTS, "crew not exists");
            }
            if (!crew.isFree()) {
                return Http.error(WRONG_STATE, "crew is busy");
            }
        }
        // Only records the wish; assign takes it into account on its next try.
        o.wantedCrewId = crewId;
        server.log("order " + o.id + ": crew " + (crewId == 0 ? "any" : String.valueOf(crewId)) + " chosen");
        return Http.ok(new JsonObject());
    }

    private Http.Reply cancelOrder(Http.Request r) {
        Client client = client(session(r));
        if (client == null) {
            return notSignedIn();
        }
        JsonObject body = r.json();
        Order o = orderFromBody(client, body);
        if (o == null) {
            return Http.error(ORDER_NOT_FOUND, "order not found");
        }
        if (!CANCELLABLE.contains(o.state)) {
            return Http.error(WRONG_STATE, "order cannot be cancelled now");
        }
        long reasonId = Http.lng(body, "order_cancel_reason_id", 0);
        String reason = Http.str(body, "client_comment");
        // A known reason id replaces the free comment with the reason's own text; an unknown id
        // keeps the comment.
        if (reasonId > 0) {
            for (JsonElement e : world.company(o.tmKey).array("cancel_reasons")) {
                if (Http.lng(e.getAsJsonObject(), "id", -1) == reasonId) {
                    reason = Http.str(e.getAsJsonObject(), "comment");
                }
            }
        }
        o.abortReason = reason == null ? "" : reason;
        // finishOrder frees the crew at once.
        finishOrder(o, "aborted", System.currentTimeMillis());
        return Http.ok(new JsonObject());
    }

    private Http.Reply notifyDriver(Http.Request r) {
        Client client = client(session(r));
        if (client == null) {
            return notSignedIn();
        }
        Order o = orderFromBody(client, r.json());
        if (o == null) {
            return Http.error(ORDER_NOT_FOUND, "order not found");
        }
        // Allowed while the crew is driving or waiting. Once the crew is at the pickup, the trip
        // starts comingOutMs after this notice.
        if (!"crew_assigned".equals(o.state) && !"crew_at_place".equals(o.state)) {
            return Http.error(WRONG_STATE, "no crew on the way");
        }
        o.clientComing = true;
        o.comingSince = System.currentTimeMillis();
        server.log("order " + o.id + ": client is coming out");
        return Http.ok(new JsonObject());
    }

    private Http.Reply connectDriver(Http.Request r) {
        Client client = client(session(r));
        if (client == null) {
            return notSignedIn();
        }
        // The id is first taken as a taxi order, and otherwise as a vehicle in one of this
        // client's bundles; both kinds draw their ids from one counter.
        long id = Http.lng(r.json(), "order_id", 0);
        Order o = ownOrder(client, id);
        long crewId = 0;
        if (o != null) {
            if (!CHAT_STATES.contains(o.state)) {
                return Http.error(WRONG_STATE, "no crew to connect with");
            }
            crewId = o.crewId;
        } else {
            TransportOrder t = transportOrder(client, id);
            if (t == null) {
                return Http.error(ORDER_NOT_FOUND, "order not found");
            }
            if (DONE.contains(t.state)) {
                return Http.error(WRONG_STATE, "order is over");
            }
            crewId = t.crewId;
        }
        World.Crew crew = world.crews.get(crewId);
        if (crew == null) {
            return Http.error(CREW_NOT_EXISTS, "crew not exists");
        }
        // The call is only logged.
        server.log("connect client " + client.phone + " with driver " + Http.str(crew.info, "driver_phone")
                + " (order " + id + ")");
        return Http.ok(new JsonObject());
    }

    private Http.Reply orderRoute(Http.Request r, String idText) {
        Client client = client(session(r));
        if (client == null) {
            return notSignedIn();
        }
        Order o;
        try {
            o = ownOrder(client, Long.parseLong(idText));
        } catch (NumberFormatException e) {
            o = null;
        }
        List<double[]> pts;
        if (o != null) {
            pts = points(o.addresses);
        } else {
            // A vehicle of a bundle: its way from where the crew is to the work's addresses.
            pts = transportRoute(client, idText);
            if (pts == null) {
                return Http.error(ORDER_NOT_FOUND, "order not found");
            }
        }
        // A route needs at least two points with coordinates; otherwise the reply is NO_ROUTE.
        if (pts.size() < 2) {
            return Http.error(NO_ROUTE, "no route");
        }
        return Http.ok("route", routeJson(World.polyline(pts, 150)));
    }

    private Http.Reply rating(Http.Request r) {
        Client client = client(session(r));
        if (client == null) {
            return notSignedIn();
        }
        JsonObject body = r.json();
        // The rating must be from 1 to 5. A rating without order_id is stored only in the ratings
        // list.
        int value = (int) Http.lng(body, "rating", 0);
        if (value < 1 || value > 5) {
            return Http.error(BAD_REQUEST, "rating must be 1..5");
        }
        long orderId = Http.lng(body, "order_id", 0);
        JsonObject record = body.deepCopy();
        record.addProperty("client_id", client.id);
        if (orderId > 0) {
            Order o = ownOrder(client, orderId);
            if (o == null) {
                return Http.error(ORDER_NOT_FOUND, "order not found");
            }
            // Orders still waiting for a crew or for its arrival cannot be rated. A later rating
            // replaces the order's feedback.
            if (ACTIVE.contains(o.state)) {
                return Http.error(WRONG_STATE, "order is not over");
            }
            JsonObject feedback = new JsonObject();
            feedback.addProperty("rating", value);
            feedback.addProperty("text", Http.str(body, "text") == null ? "" : Http.str(body, "text"));
            o.feedback = feedback;
            World.Crew crew = world.crews.get(o.crewId);
            if (crew != null) {
                crew.ratingSum += value;
                crew.ratingCount++;
                // A favourite_kind other than usual marks the crew for this client; usual clears
                // the mark, and a missing kind leaves it as it is.
                String kind = Http.str(body, "favourite_kind");
                if (kind != null && !"usual".equals(kind)) {
                    client.crewKinds.put(crew.id, kind);
                } else if ("usual".equals(kind)) {
                    client.crewKinds.remove(crew.id);
                }
            }
        }
        ratings.add(record);
        server.log("rating " + value + " from client " + client.id + (orderId > 0 ? " for order " + orderId : ""));
        return Http.ok(new JsonObject());
    }

    private Http.Reply orderSums(Http.Request r) {
        Client client = client(session(r));
        if (client == null) {
            return notSignedIn();
        }
        JsonObject body = r.json();
        Order o = orderFromBody(client, body);
        if (o == null) {
            return Http.error(ORDER_NOT_FOUND, "order not found");
        }
        // Sums can be sent again and again until one set is marked final; every later call is
        // refused.
        if (o.bill.has("sums_final")) {
            return Http.error(WRONG_STATE, "sums already final");
        }
        o.bill.addProperty("cash", Http.num(body, "cash_sum", 0));
        o.bill.addProperty("cashless", Http.num(body, "cashless_sum", 0));
        o.bill.addProperty("card", Http.num(body, "bank_card_sum", 0));
        o.bill.addProperty("bonus", Http.num(body, "bonus_sum", 0));
        // A final split of a finished order settles it at once; an order that finishes later is
        // settled by finishOrder.
        if (Http.bool(body, "is_final")) {
            o.bill.addProperty("sums_final", true);
            if (DONE.contains(o.state)) {
                settle(o, client);
            }
        }
        return Http.ok(new JsonObject());
    }

    // Chat

    private boolean chatAllowed(Order o, World.Company c) {
        // Needs the company option, a crew and a chat state. Finished orders keep their messages
        // but take no new ones.
        return c.option("use_client_driver_chat") && o.crewId > 0 && CHAT_STATES.contains(o.state);
    }

    /** The order for a chat call, or the error reply (104, 110, 106, 129). */
    private Object chatOrder(Http.Request r, long orderId) {
        // Returns either an Order or an Http.Reply, and chatSend tells them apart with instanceof.
        // A missing session gives CLIENT_NOT_EXISTS here, not the not-signed-in code.
        Client client = client(session(r));
        if (client == null) {
            return Http.error(CLIENT_NOT_EXISTS, "client not exists");
        }
        Order o = ownOrder(client, orderId);
        if (o == null) {
            return Http.error(ORDER_NOT_FOUND, "order not found");
        }
        if (o.crewId == 0 || world.crews.get(o.crewId) == null) {
            return Http.error(CREW_NOT_EXISTS, "crew not exists");
        }
        if (!chatAllowed(o, world.company(o.tmKey))) {
            return Http.error(CHAT_NOT_ALLOWED, "chat not allowed");
        }
        return o;
    }

    private Http.Reply chatMessages(Http.Request r) {
        Client client = client(session(r));
        if (client == null) {
            return notSignedIn();
        }
        Order o = ownOrder(client, r.ql("order_id", 0));
        if (o == null) {
            return Http.error(ORDER_NOT_FOUND, "order not found");
        }
        World.Company c = world.company(o.tmKey);
        // Reading needs only the option and a crew, not a chat state, so messages stay readable
        // after the trip.
        if (!c.option("use_client_driver_chat") || o.crewId == 0) {
            return Http.error(CHAT_NOT_ALLOWED, "chat not allowed");
        }
        long after = r.ql("after_id", -1);
        long before = r.ql("before_id", -1);
        int limit = (int) r.ql("limit", 0);
        List<JsonObject> selected = new ArrayList<>();
        for (JsonObject m : o.messages) {
            long id = Http.lng(m, "id", 0);
            // after_id and before_id are exclusive bounds, and -1 means no bound.
            if ((after < 0 || id > after) && (before < 0 || id < before)) {
                selected.add(m);
            }
        }
        // Example with ids 1 to 10 and limit 2: after_id 3 gives 4 and 5; before_id 8 gives 6 and
        // 7; no bounds give 9 and 10.
        if (limit > 0 && selected.size() > limit) {
            // Newer messages after an id: the first ones; older before an id: the last ones.
            selected = after >= 0 ? selected.subList(0, limit) : selected.subList(selected.size() - limit, selected.size());
        }
        JsonArray list = new JsonArray();
        // With mark_read, the client's read mark moves to the newest driver message returned.
        // Starting from the old mark keeps it from moving back.
        long maxDriver = o.clientMaxRead;
        for (JsonObject m : selected) {
            JsonObject copy = m.deepCopy();
            // created_millis serves only the driver's reading delay and is not sent.
            copy.remove("created_millis");
            list.add(copy);
            if ("driver".equals(Http.str(m, "sender_type"))) {
                maxDriver = Math.max(maxDriver, Http.lng(m, "id", 0));
            }
        }
        if (r.qb("mark_read")) {
            o.clientMaxRead = maxDriver;
        }
        return Http.ok("messages", list);
    }

    private Http.Reply chatSend(Http.Request r) {
        JsonObject body = r.json();
        Object found = chatOrder(r, Http.lng(body, "order_id", 0));
        if (found instanceof Http.Reply) {
            return (Http.Reply) found;
        }
        Order o = (Order) found;
        String text = Http.str(body, "text");
        // The text is trimmed and must not be blank.
        if (text == null || text.trim().isEmpty()) {
            return Http.error(BAD_REQUEST, "text is required");
        }
        JsonObject m = addMessage(o, "client", text.trim());
        server.log("chat order " + o.id + " client: " + text.trim());
        JsonObject data = new JsonObject();
        data.addProperty("message_id", Http.lng(m, "id", 0));
        return Http.ok(data);
    }

    private JsonObject addMessage(Order o, String sender, String text) {
        JsonObject m = new JsonObject();
        // One counter serves the messages of all orders, so ids rise across the whole server and
        // read marks can be compared with them.
        m.addProperty("id", nextMessageId++);
        m.addProperty("sender_type", sender);
        m.addProperty("receiver_type", "client".equals(sender) ? "driver" : "client");
        m.addProperty("text", text);
        m.addProperty("time", Http.iso(System.currentTimeMillis(), world.company(o.tmKey).zone()));
        m.addProperty("created_millis", System.currentTimeMillis());
        o.messages.add(m);
        return m;
    }

    private Http.Reply chatRead(Http.Request r) {
        JsonObject body = r.json();
        Client client = client(session(r));
        if (client == null) {
            return notSignedIn();
        }
        Order o = ownOrder(client, Http.lng(body, "order_id", 0));
        if (o == null) {
            return Http.error(ORDER_NOT_FOUND, "order not found");
        }
        long messageId = Http.lng(body, "message_id", 0);
        // The read mark only grows; an older id leaves it unchanged.
        o.clientMaxRead = Math.max(o.clientMaxRead, messageId);
        return Http.ok(new JsonObject());
    }

    // History

    private Http.Reply history(Http.Request r) {
        Client client = client(session(r));
        if (client == null) {
            return notSignedIn();
        }
        // hidden includes orders removed from history. last_modified keeps only orders finished
        // after it. complete_state 1 keeps finished orders, 2 keeps aborted ones, and any other
        // value keeps both.
        boolean withHidden = r.qb("hidden");
        long since = Http.parseDate(r.q("last_modified"), ZoneId.systemDefault());
        int completeState = (int) r.ql("complete_state", 0);
        JsonArray list = new JsonArray();
        List<Order> done = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.clientId == client.id && DONE.contains(o.state) && (withHidden || !o.hidden)
                    && (since < 0 || o.finishTime > since)
                    && (completeState != 1 || "finished".equals(o.state))
                    && (completeState != 2 || "aborted".equals(o.state))) {
                done.add(o);
            }
        }
        // Newest finish first.
        done.sort((a, b) -> Long.compare(b.finishTime, a.finishTime));
        for (Order o : done) {
            list.add(historyJson(o, client, r.baseUrl));
        }
        return Http.ok("orders", list);
    }

    private JsonObject historyJson(Order o, Client client, String baseUrl) {
        World.Company c = world.company(o.tmKey);
        JsonObject j = new JsonObject();
        j.addProperty("order_id", o.id);
        j.addProperty("finish_time", Http.serverDate(o.finishTime, c.zone()));
        // sum and totalCost come from the bill, so an order aborted before billing shows 0.
        j.addProperty("sum", Http.num(o.bill, "price", 0));
        j.add("addresses", o.addresses.deepCopy());
        j.addProperty("state", o.state);
        j.addProperty("vtm_key", o.tmKey);
        j.addProperty("hidden", o.hidden);
        World.Crew crew = world.crews.get(o.crewId);
        if (crew != null) {
            j.add("crew_info", crewJson(crew, client, baseUrl));
        }
        JsonObject details = new JsonObject();
        details.add("options", o.attributes.deepCopy());
        JsonObject priceDetails = new JsonObject();
        priceDetails.addProperty("rating", o.feedback == null ? 0 : Http.lng(o.feedback, "rating", 0));
        priceDetails.addProperty("text", o.feedback == null ? "" : Http.str(o.feedback, "text"));
        details.add("priceDetails", priceDetails);
        JsonObject fare = new JsonObject();
        fare.addProperty("totalCost", Http.num(o.bill, "price", 0));
        fare.addProperty("cashSum", Http.num(o.bill, "cash", 0));
        fare.addProperty("cashlessSum", Http.num(o.bill, "cashless", 0));
        fare.addProperty("cardSum", Http.num(o.bill, "card", 0));
        fare.addProperty("discount", Http.num(o.bill, "discount", 0));
        // Trip time runs from boarding to finish in whole seconds, and is 0 when the client never
        // boarded.
        fare.addProperty("durationSeconds", o.insideSince > 0 && o.finishTime > o.insideSince
                ? (o.finishTime - o.insideSince) / 1000 : 0);
        fare.addProperty("distance", Math.round(World.length(points(o.addresses))));
        fare.addProperty("paymentType", o.paymentType);
        fare.addProperty("label", "aborted".equals(o.state) ? "Отменён" : "Выполнен");
        details.add("fare", fare);
        details.addProperty("zoneId", 0);
        details.addProperty("tariffId", o.crewGroup);
        details.addProperty("comment", o.comment);
        details.addProperty("note", o.abortReason);
        details.addProperty("crewTypeId", o.crewGroup);
        // Waiting runs from arrival to boarding in whole minutes, rounded down: 150 s gives 2.
        details.addProperty("waitMinutes", o.insideSince > o.atPlaceSince && o.atPlaceSince > 0
                ? (o.insideSince - o.atPlaceSince) / 60000 : 0);
        j.addProperty("detailsLoaded", true);
        j.add("details", details);
        return j;
    }

    private Http.Reply historyDelete(Http.Request r) {
        Client client = client(session(r));
        if (client == null) {
            return notSignedIn();
        }
        long orderId = Http.lng(r.json(), "order_id", 0);
        // With an order id, that one finished or aborted order is hidden; without one, all of them
        // are. Hidden orders stay in memory and are listed again when history is asked with
        // hidden.
        if (orderId > 0) {
            Order o = ownOrder(client, orderId);
            if (o == null || !DONE.contains(o.state)) {
                return Http.error(ORDER_NOT_FOUND, "order not in history");
            }
            o.hidden = true;
        } else {
            for (Order o : orders.values()) {
                if (o.clientId == client.id && DONE.contains(o.state)) {
                    o.hidden = true;
                }
            }
        }
        return Http.ok(new JsonObject());
    }

    // Crews

    private Http.Reply crewsNearby(Http.Request r) {
        // Works without a session as well. For a signed-in client, crews marked black are left
        // out.
        Client client = client(session(r));
        World.Company c = company(r);
        if (c == null) {
            return unknownCompany();
        }
        double lat = r.qd("lat", Double.NaN);
        double lon = r.qd("lon", Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            return Http.error(BAD_REQUEST, "lat and lon are required");
        }
        // A group of 0 or less means any group a taxi order may use, and a radius of 0 or less
        // means no distance limit.
        int group = (int) r.ql("crew_group_id", 0);
        double radius = r.qd("radius", 0);
        int limit = (int) r.ql("limit", 0);
        List<Integer> anyGroup = orderGroups(c);
        List<World.Crew> found = new ArrayList<>();
        for (World.Crew crew : world.crews.values()) {
            if (crew.tmKey.equals(c.tmKey) && crew.isFree()
                    && (group <= 0 ? anyGroup.contains(crew.groupId) : crew.groupId == group)
                    && (client == null || !"black".equals(client.crewKinds.get(crew.id)))
                    && (radius <= 0 || World.distance(lat, lon, crew.lat, crew.lon) <= radius)) {
                found.add(crew);
            }
        }
        // Nearest first; a limit of 0 or less returns them all.
        found.sort((a, b) -> Double.compare(World.distance(lat, lon, a.lat, a.lon), World.distance(lat, lon, b.lat, b.lon)));
        JsonArray list = new JsonArray();
        for (World.Crew crew : found.subList(0, Math.min(limit <= 0 ? found.size() : limit, found.size()))) {
            JsonObject j = crewJson(crew, client, r.baseUrl);
            j.addProperty("distance", Math.round(World.distance(lat, lon, crew.lat, crew.lon)));
            JsonArray track = new JsonArray();
            // At most the last 10 track points. A crew with no track gets its current position as
            // a single point.
            List<World.TrackPoint> points = crew.track.subList(Math.max(0, crew.track.size() - 10), crew.track.size());
            for (World.TrackPoint t : points) {
                track.add(trackPointJson(t, c.zone()));
            }
            if (track.size() == 0) {
                track.add(trackPointJson(new World.TrackPoint(crew.lat, crew.lon, System.currentTimeMillis(), 0), c.zone()));
            }
            j.add("track", track);
            list.add(j);
        }
        return Http.ok("crews", list);
    }

    /** The crew with the path's id, or null when there is none. */
    private World.Crew crewOf(String idText) {
        try {
            return world.crews.get(Long.parseLong(idText));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Http.Reply crewTrack(Http.Request r, String idText) {
        Client client = client(session(r));
        if (client == null) {
            return notSignedIn();
        }
        World.Crew crew = crewOf(idText);
        if (crew == null) {
            return Http.error(CREW_NOT_EXISTS, "crew not exists");
        }
        ZoneId zone = world.company(crew.tmKey).zone();
        // The same whole-second cut against last_date as in orderJson, here over the crew's whole
        // track rather than one order's.
        long after = Http.parseDate(r.q("last_date"), ZoneId.systemDefault());
        JsonArray track = new JsonArray();
        for (World.TrackPoint t : crew.track) {
            if (t.time / 1000 * 1000 > after) {
                track.add(trackPointJson(t, zone));
            }
        }
        return Http.ok("track", track);
    }

    /** The driver's photo as Base64 PNG, of the asked size (0 = the original 128 x 128). */
    private Http.Reply driverPhoto(Http.Request r, String idText) {
        Client client = client(session(r));
        if (client == null) {
            return notSignedIn();
        }
        World.Crew crew = crewOf(idText);
        if (crew == null) {
            return Http.error(CREW_NOT_EXISTS, "crew not exists");
        }
        // Sizes are capped at 1024; 0 or a negative size falls back to 128.
        int width = (int) Math.min(1024, r.ql("width", 0));
        int height = (int) Math.min(1024, r.ql("height", 0));
        byte[] png = Images.pngBytes(Images.color(String.valueOf(crew.id)), width > 0 ? width : 128,
                height > 0 ? height : 128);
        JsonObject data = new JsonObject();
        data.addProperty("photo", java.util.Base64.getEncoder().encodeToString(png));
        return Http.ok(data);
    }

    private Http.Reply roadEvents(Http.Request r) {
        Client client = client(session(r));
        if (client == null) {
            return notSignedIn();
        }
        World.Company c = company(r);
        if (c == null) {
            return unknownCompany();
        }
        JsonArray list = new JsonArray();
        for (JsonObject e : roadEventsOf(c)) {
            list.add(e.deepCopy());
        }
        return Http.ok("road_events", list);
    }

    private List<JsonObject> roadEventsOf(World.Company c) {
        // Seeds a company's list on first use. Each seed event's create_time is read in the
        // company's zone and sent as create_time_iso8601, or as now when it cannot be read.
        // nextRoadEventId is raised past every seed id.
        return roadEvents.computeIfAbsent(c.tmKey, k -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement e : c.array("road_events")) {
                JsonObject event = e.getAsJsonObject().deepCopy();
                long created = Http.parseDate(Http.str(event, "create_time"), c.zone());
                event.remove("create_time");
                event.addProperty("create_time_iso8601",
                        Http.iso(created < 0 ? System.currentTimeMillis() : created, c.zone()));
                list.add(event);
                nextRoadEventId = Math.max(nextRoadEventId, Http.lng(event, "id", 0) + 1);
            }
            return list;
        });
    }

    static final Set<String> ROAD_EVENT_TYPES = Set.of("accident", "road_works", "traffic_jam", "other");

    private Http.Reply createRoadEvent(Http.Request r) {
        Client client = client(session(r));
        if (client == null) {
            return notSignedIn();
        }
        World.Company c = company(r);
        if (c == null) {
            return unknownCompany();
        }
        JsonObject body = r.json();
        String type = Http.str(body, "type");
        double lat = Http.num(body, "lat", 0);
        double lon = Http.num(body, "lon", 0);
        // Only the four known types are accepted, and 0,0 counts as no position.
        if (type == null || !ROAD_EVENT_TYPES.contains(type) || (lat == 0 && lon == 0)) {
            return Http.error(BAD_REQUEST, "type (accident|road_works|traffic_jam|other), lat and lon are required");
        }
        String text = Http.str(body, "text");
        long id = addRoadEvent(c.tmKey, type, lat, lon, text == null ? "" : text);
        server.log("road event " + id + " (" + type + ") reported by client " + client.id);
        JsonObject data = new JsonObject();
        // Finds the new event by its id to send a copy of it back.
        for (JsonObject e : roadEventsOf(c)) {
            if (Http.lng(e, "id", 0) == id) {
                data.add("road_event", e.deepCopy());
            }
        }
        return Http.ok(data);
    }

    /**
     * Also called by tests. Returns the new id, or -1 for an unknown company.
     */
    synchronized long addRoadEvent(String tmKey, String type, double lat, double lon, String text) {
        World.Company c = world.company(tmKey);
        if (c == null) {
            return -1;
        }
        // The list is fetched before the id is drawn, so seeding has already raised the counter:
        // with seed ids 1 and 2, the first new event gets 3.
        List<JsonObject> list = roadEventsOf(c);
        JsonObject event = new JsonObject();
        long id = nextRoadEventId++;
        event.addProperty("id", id);
        event.addProperty("type", type);
        event.addProperty("lat", lat);
        event.addProperty("lon", lon);
        event.addProperty("text", text);
        event.addProperty("create_time_iso8601", Http.iso(System.currentTimeMillis(), c.zone()));
        list.add(event);
        return id;
    }

    synchronized boolean removeRoadEvent(String tmKey, long id) {
        World.Company c = world.company(tmKey);
        // True only when an event with this id was removed. The list is seeded first, so seed
        // events can be removed too.
        return c != null && roadEventsOf(c).removeIf(e -> Http.lng(e, "id", 0) == id);
    }

    // News, discounts, referral

    private Http.Reply news(Http.Request r) {
        Client client = client(session(r));
        if (client == null) {
            return notSignedIn();
        }
        World.Company c = company(r);
        if (c == null) {
            return unknownCompany();
        }
        // after_id skips news with ids up to it, 0 by default. The client's read set is keyed by
        // id alone, not by company.
        long after = r.ql("after_id", 0);
        JsonArray list = new JsonArray();
        for (JsonElement e : c.array("news")) {
            JsonObject n = e.getAsJsonObject();
            long id = Http.lng(n, "id", 0);
            if (id <= after) {
                continue;
            }
            JsonObject j = n.deepCopy();
            j.remove("date");
            // Seed dates are read in the company's zone; a date that cannot be read is shown as
            // now.
            long date = Http.parseDate(Http.str(n, "date"), c.zone());
            j.addProperty("date_iso8601", Http.iso(date < 0 ? System.currentTimeMillis() : date, c.zone()));
            j.addProperty("read", client.readNews.contains(id));
            list.add(j);
        }
        return Http.ok("news", list);
    }

    private Http.Reply newsRead(Http.Request r) {
        Client client = client(session(r));
        if (client == null) {
            return notSignedIn();
        }
        // Ids are added without checking that such news exists; repeated ids change nothing.
        for (JsonElement e : Http.arr(r.json(), "ids")) {
            client.readNews.add(e.getAsLong());
        }
        return Http.ok(new JsonObject());
    }

    private Http.Reply discounts(Http.Request r) {
        Client client = client(session(r));
        if (client == null) {
            return notSignedIn();
        }
        World.Company c = company(r);
        if (c == null) {
            return unknownCompany();
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : c.array("discounts")) {
            JsonObject j = e.getAsJsonObject().deepCopy();
            // Each discount gets an image URL on this server and a flag telling whether the client
            // has viewed it.
            j.addProperty("image_url", r.baseUrl + "zenrenix/images/discounts/" + Http.lng(j, "id", 0) + ".png");
            j.addProperty("viewed", client.viewedDiscounts.contains(Http.lng(j, "id", 0)));
            list.add(j);
        }
        return Http.ok("discounts", list);
    }

    private Http.Reply discountsViewed(Http.Request r) {
        Client client = client(session(r));
        if (client == null) {
            return notSignedIn();
        }
        for (JsonElement e : Http.arr(r.json(), "ids")) {
            client.viewedDiscounts.add(e.getAsLong());
        }
        return Http.ok(new JsonObject());
    }

    /** A client's own code: stable, derived from the id. */
    static String referralCode(Client c) {
        // Example: client 1001 gives 1001 × 7919 + 100000 = 8026919, which is 4S1LZ in base 36, so
        // the code is TX4S1LZ. Different ids give different codes, so referralActivate finds at
        // most one owner.
        return "TX" + Long.toString(c.id * 7919 + 100000, 36).toUpperCase(Locale.ROOT);
    }

    private Http.Reply referral(Http.Request r) {
        Client client = client(session(r));
        if (client == null) {
            return notSignedIn();
        }
        World.Company c = company(r);
        if (c == null) {
            return unknownCompany();
        }
        return Http.ok(referralJson(client, c));
    }

    private JsonObject referralJson(Client client, World.Company c) {
        JsonObject settings = Http.obj(c.json, "referral");
        JsonObject data = new JsonObject();
        String code = referralCode(client);
        data.addProperty("enabled", Http.bool(settings, "enabled"));
        data.addProperty("code", code);
        // share_text may hold %s, which is replaced by the code; without share_text, the code
        // itself is shared.
        String share = Http.str(settings, "share_text");
        data.addProperty("share_text", share == null ? code : share.replace("%s", code));
        data.addProperty("referrer_bonus", Http.num(settings, "referrer_bonus", 0));
        data.addProperty("referral_bonus", Http.num(settings, "referral_bonus", 0));
        data.addProperty("used_code", client.usedReferralCode == null ? "" : client.usedReferralCode);
        data.addProperty("state", client.referralState);
        data.addProperty("high_tariff", false);
        return data;
    }

    private Http.Reply referralActivate(Http.Request r) {
        Client client = client(session(r));
        if (client == null) {
            return notSignedIn();
        }
        World.Company c = company(r);
        if (c == null) {
            return unknownCompany();
        }
        String code = Http.str(r.json(), "code");
        Client owner = null;
        for (Client other : clients.values()) {
            // The code is compared ignoring case and the spaces around it.
            if (code != null && referralCode(other).equalsIgnoreCase(code.trim())) {
                owner = other;
            }
        }
        if (owner == null) {
            return Http.error(REFERRAL_UNKNOWN, "unknown referral code");
        }
        // A client may use only one code and never their own. A company whose programme is off
        // refuses the code only after these checks.
        if (owner == client || client.usedReferralCode != null) {
            return Http.error(REFERRAL_USED, "own code or a code was already used");
        }
        if (!Http.bool(Http.obj(c.json, "referral"), "enabled")) {
            return Http.error(REFERRAL_OTHER_COMPANY, "referral programme is not in this company");
        }
        client.usedReferralCode = referralCode(owner);
        client.referrerId = owner.id;
        client.referralState = "active";
        server.log("client " + client.id + " used referral code of client " + owner.id);
        return Http.ok(referralJson(client, c));
    }

    // Cards

    private Http.Reply cards(Http.Request r) {
        Client client = client(session(r));
        if (client == null) {
            return notSignedIn();
        }
        JsonArray list = new JsonArray();
        client.cards.forEach(card -> list.add(card.deepCopy()));
        return Http.ok("cards", list);
    }

    private Http.Reply bindCard(Http.Request r) {
        Client client = client(session(r));
        if (client == null) {
            return notSignedIn();
        }
        JsonObject body = r.json();
        // Non-digits are stripped. From 12 to 19 digits that pass the Luhn check are accepted.
        String number = Http.str(body, "card_number") == null ? "" : Http.str(body, "card_number").replaceAll("\\D", "");
        if (number.length() < 12 || number.length() > 19 || !luhn(number)) {
            return Http.error(BAD_REQUEST, "bad card number");
        }
        // The brand comes from the first digit only: 4 is visa, 5 mastercard, 2 mir, and anything
        // else other.
        String brand = number.startsWith("4") ? "visa" : number.startsWith("5") ? "mastercard"
                : number.startsWith("2") ? "mir" : "other";
        JsonObject card = new JsonObject();
        String id = "card-" + nextCardId++;
        card.addProperty("id", id);
        // Only the last four digits are kept.
        card.addProperty("number", "**** **** **** " + number.substring(number.length() - 4));
        card.addProperty("brand", brand);
        card.addProperty("payment_system", brand);
        // A new card stays unauthorized until its form is confirmed, and the reply sends the app
        // to that form.
        card.addProperty("authorized", false);
        client.cards.add(card);
        cardOwners.put(id, client.id);
        server.log("card " + id + " bound by client " + client.id + ", waiting for its form");
        JsonObject data = new JsonObject();
        data.add("card", card.deepCopy());
        data.addProperty("paymentType", "web_form");
        data.addProperty("formUrl", r.baseUrl + "zenrenix/cards/" + id + "/form");
        return Http.ok(data);
    }

    static boolean luhn(String digits) {
        // Going from the right, every second digit is doubled, with 9 taken off when the result is
        // over 9, and the number passes when the sum ends in 0. For 18: 8 stays, 1 doubles to 2,
        // the sum is 10, so it passes.
        int sum = 0;
        boolean twice = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            if (twice) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            twice = !twice;
        }
        return sum % 10 == 0;
    }

    private JsonObject findCard(String id) {
        // The form URLs carry no session, so the owner index is used. A deleted card is gone from
        // both the index and the list.
        Long owner = cardOwners.get(id);
        Client client = owner == null ? null : clients.get(owner);
        if (client == null) {
            return null;
        }
        for (JsonObject card : client.cards) {
            if (id.equals(Http.str(card, "id"))) {
                return card;
            }
        }
        return null;
    }

    /** The bank's form the app opens for a new card; its button authorizes the card. */
    private Http.Reply cardForm(Http.Request r, String id) {
        JsonObject card = findCard(id);
        if (card == null) {
            return Http.Reply.html("<html><body>Карта не найдена</body></html>");
        }
        // The form posts to the confirm path of the same card.
        return Http.Reply.html("<html><head><meta charset=\"utf-8\"></head><body><h2>Привязка карты "
                + Http.str(card, "number") + "</h2><form method=\"post\" action=\"" + r.baseUrl + "zenrenix/cards/" + id
                + "/confirm\"><button type=\"submit\">Подтвердить</button></form></body></html>");
    }

    private Http.Reply cardFormConfirm(String id) {
        JsonObject card = findCard(id);
        if (card == null) {
            return Http.Reply.html("<html><body>Карта не найдена</body></html>");
        }
        card.addProperty("authorized", true);
        server.log("card " + id + " authorized");
        return Http.Reply.html("<html><head><meta charset=\"utf-8\"></head><body>Карта привязана</body></html>");
    }

    private Http.Reply deleteCard(Http.Request r) {
        Client client = client(session(r));
        if (client == null) {
            return notSignedIn();
        }
        String id = Http.str(r.json(), "card_id");
        boolean removed = id != null && client.cards.removeIf(card -> id.equals(Http.str(card, "id")));
        if (!removed) {
            return Http.error(CARD_NOT_FOUND, "card not found");
        }
        cardOwners.remove(id);
        return Http.ok(new JsonObject());
    }

    private Http.Reply payWithCard(Http.Request r) {
        Client client = client(session(r));
        if (client == null) {
            return notSignedIn();
        }
        JsonObject body = r.json();
        String cardId = Http.str(body, "card_id");
        JsonObject card = cardId == null ? null : findCard(cardId);
        // The card must exist and belong to the caller.
        if (card == null || cardOwners.get(cardId) != client.id) {
            return Http.error(CARD_NOT_FOUND, "card not found");
        }
        double amount = Http.num(body, "amount", 0);
        if (amount <= 0) {
            return Http.error(BAD_REQUEST, "amount is required");
        }
        long orderId = Http.lng(body, "order_id", 0);
        // The default company's zone is used unless the payment names one of the caller's orders.
        World.Company c = world.defaultCompany();
        Order o = orderId > 0 ? ownOrder(client, orderId) : null;
        if (o != null) {
            c = world.company(o.tmKey);
        }
        JsonObject p = new JsonObject();
        String id = "cp-" + nextCardPaymentId++;
        p.addProperty("paymentId", id);
        p.addProperty("status", "waiting_confirm");
        p.addProperty("amount", String.format(Locale.US, "%.2f", amount));
        p.addProperty("commission", "0.00");
        p.addProperty("cardId", cardId);
        p.addProperty("orderId", String.valueOf(orderId));
        p.addProperty("created", Http.iso(System.currentTimeMillis(), c.zone()));
        p.addProperty("finished", "");
        p.addProperty("paymentSystem", Http.str(card, "payment_system"));
        // For an authorized card the app is asked for the held amount; an unauthorized card is
        // sent to the card form first.
        p.addProperty("redirectUrl", Http.bool(card, "authorized") ? "amount" : "web_form");
        p.addProperty("description", orderId > 0 ? "Оплата заказа " + orderId : "Оплата картой");
        p.addProperty("currency", "RUB");
        p.addProperty("webFormUrl", Http.bool(card, "authorized") ? "" : r.baseUrl + "zenrenix/cards/" + cardId + "/form");
        // owner is internal, and cardPaymentJson strips it before any reply.
        p.addProperty("owner", client.id);
        cardPayments.put(id, p);
        server.log("card payment " + id + " of " + p.get("amount").getAsString() + " by client " + client.id);
        return Http.ok(cardPaymentJson(p));
    }

    private static JsonObject cardPaymentJson(JsonObject p) {
        JsonObject copy = p.deepCopy();
        copy.remove("owner");
        return copy;
    }

    private Http.Reply cardPayment(Http.Request r, String id) {
        Client client = client(session(r));
        if (client == null) {
            return notSignedIn();
        }
        JsonObject p = cardPayments.get(id);
        if (p == null || Http.lng(p, "owner", -1) != client.id) {
            return Http.error(PAYMENT_NOT_FOUND, "payment not found");
        }
        return Http.ok(cardPaymentJson(p));
    }

    /** The held amount (or a bank code) is checked; a right one sends the payment to the bank. */
    private Http.Reply confirmCardPayment(Http.Request r) {
        Client client = client(session(r));
        if (client == null) {
            return notSignedIn();
        }
        JsonObject body = r.json();
        JsonObject p = cardPayments.get(Http.str(body, "payment_id"));
        if (p == null || Http.lng(p, "owner", -1) != client.id) {
            return Http.error(PAYMENT_NOT_FOUND, "payment not found");
        }
        if (!"waiting_confirm".equals(Http.str(p, "status"))) {
            return Http.error(WRONG_STATE, "payment is " + Http.str(p, "status"));
        }
        double given;
        try {
            // The code is read as a number, with a comma accepted as the decimal mark. A missing
            // code becomes the text null, fails to parse and gives -1.
            given = Double.parseDouble(String.valueOf(Http.str(body, "code")).replace(',', '.'));
        } catch (NumberFormatException e) {
            given = -1;
        }
        // Matches within 0.005: for an amount of 150.00, both 150,00 and 150.004 pass, and 150.01
        // does not. A match moves the payment to pending; anything else fails it, and it can no
        // longer be confirmed.
        if (Math.abs(given - Http.num(p, "amount", 0)) < 0.005) {
            p.addProperty("status", "pending");
        } else {
            p.addProperty("status", "failed");
            p.addProperty("finished", Http.iso(System.currentTimeMillis(), world.defaultCompany().zone()));
        }
        return Http.ok(cardPaymentJson(p));
    }

    // Special transport (bundles)

    private Http.Reply bundleTypes(Http.Request r) {
        Client client = client(session(r));
        if (client == null) {
            return notSignedIn();
        }
        World.Company c = company(r);
        if (c == null) {
            return unknownCompany();
        }
        return Http.ok("order_bundle_types", c.array("bundle_types").deepCopy());
    }

    private boolean specialAccess(Client client) {
        // Special transport needs at least one account with special_transport set.
        for (JsonObject a : client.accounts) {
            if (Http.bool(a, "special_transport")) {
                return true;
            }
        }
        return false;
    }

    private static List<World.Crew> specialCrews(World world, World.Company c) {
        // Crews of the company whose group has special_transport set, in the order of world.crews.
        List<World.Crew> list = new ArrayList<>();
        for (World.Crew crew : world.crews.values()) {
            JsonObject g = c.crewGroup(crew.groupId);
            if (crew.tmKey.equals(c.tmKey) && g != null && Http.bool(g, "special_transport")) {
                list.add(crew);
            }
        }
        return list;
    }

    /** A crew is booked when a bundle not over or cancelled overlaps [start, end). */
    private boolean booked(World.Crew crew, long start, long end) {
        // Windows are half-open: a bundle from 10:00 to 12:00 overlaps 11:00–13:00 but not
        // 12:00–13:00.
        for (Bundle b : bundles.values()) {
            if (b.cancelled || "completed".equals(b.state)) {
                continue;
            }
            for (TransportOrder t : b.orders) {
                if (t.crewId == crew.id && b.start < end && start < b.end()) {
                    return true;
                }
            }
        }
        return false;
    }

    private long bookedUntil(World.Crew crew, long start, long end) {
        // The latest end among non-cancelled bundles that overlap the window, or start when none
        // does. bundleCheck takes the smallest of these over the busy crews.
        long until = start;
        for (Bundle b : bundles.values()) {
            for (TransportOrder t : b.orders) {
                if (!b.cancelled && t.crewId == crew.id && b.start < end && start < b.end()) {
                    until = Math.max(until, b.end());
                }
            }
        }
        return until;
    }

    private int bundleDuration(JsonObject type, JsonObject body) {
        // Durations are whole hours (the app's bundle types, its duration field and its bundle view).
        int requested = (int) Http.lng(body, "duration", 0);
        // The requested duration is used only when the type allows changes and the value is at
        // least 1; otherwise default_duration, 1 by default.
        if (Http.bool(type, "can_change_duration") && requested >= 1) {
            return requested;
        }
        return (int) Http.lng(type, "default_duration", 1);
    }

    private Http.Reply bundleCheck(Http.Request r) {
        Client client = client(session(r));
        if (client == null) {
            return notSignedIn();
        }
        World.Company c = company(r);
        if (c == null) {
            return unknownCompany();
        }
        if (!specialAccess(client)) {
            return Http.error(SPECIAL_RESTRICTED, "special transport restricted");
        }
        JsonObject body = r.json();
        JsonObject type = c.bundleType(Http.lng(body, "order_bundle_type_id", 0));
        if (type == null) {
            return Http.error(BAD_REQUEST, "unknown bundle type");
        }
        List<World.Crew> crews = specialCrews(world, c);
        if (crews.isEmpty()) {
            return Http.error(SPECIAL_UNAVAILABLE, "special transport unavailable");
        }
        long start = Http.parseDate(Http.str(body, "start_time_iso8601"), c.zone());
        // A missing or unreadable start means now.
        if (start < 0) {
            start = System.currentTimeMillis();
        }
        int duration = bundleDuration(type, body);
        long end = start + duration * 3600000L;
        List<World.Crew> free = new ArrayList<>();
        long nearest = Long.MAX_VALUE;
        // Splits the special crews into free ones and busy ones; for busy ones, it notes when
        // their overlapping bookings end.
        for (World.Crew crew : crews) {
            if (!booked(crew, start, end)) {
                free.add(crew);
            } else {
                nearest = Math.min(nearest, bookedUntil(crew, start, end));
            }
        }
        // One vehicle per vehicle asked for (one when none is): a free crew of its group comes back
        // selected (the app shows it available); without one the vehicle comes back unselected.
        JsonArray requested = Http.arr(body, "vehicles");
        JsonArray vehicles = new JsonArray();
        boolean all = true;
        // Each free crew is used once. Example: two requested vehicles of group 7 with only one
        // free group-7 crew give one selected and one unselected vehicle, and success is false.
        for (int i = 0; i < Math.max(1, requested.size()); i++) {
            JsonElement asked = i < requested.size() ? requested.get(i) : null;
            long group = asked != null && asked.isJsonObject() ? Http.lng(asked.getAsJsonObject(), "crew_group_id", 0) : 0;
            World.Crew pick = null;
            for (World.Crew crew : free) {
                if (group <= 0 || crew.groupId == group) {
                    pick = crew;
                    break;
                }
            }
            if (pick != null) {
                free.remove(pick);
                vehicles.add(vehicleJson(pick, start, end, true, c.zone()));
            } else {
                all = false;
                JsonObject v = new JsonObject();
                // An unselected vehicle with no group asked for takes the group of the first
                // special crew.
                v.addProperty("crew_group_id", group > 0 ? group : crews.get(0).groupId);
                v.addProperty("selected", false);
                v.addProperty("start_time_iso8601", Http.iso(start, c.zone()));
                v.addProperty("finish_time_iso8601", Http.iso(end, c.zone()));
                vehicles.add(v);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("success", all);
        data.add("vehicles", vehicles);
        // The nearest available time is the start itself when everything fits or no crew was busy;
        // otherwise it is the earliest end among the busy crews' bookings.
        data.addProperty("nearest_available_time_iso8601",
                Http.iso(all || nearest == Long.MAX_VALUE ? start : nearest, c.zone()));
        data.addProperty("priority", Http.lng(body, "priority", 0));
        data.addProperty("duration", duration);
        data.addProperty("start_time_iso8601", Http.iso(start, c.zone()));
        data.addProperty("can_use_manual_select_mode", true);
        return Http.ok(data);
    }

    private static JsonObject vehicleJson(World.Crew crew, long start, long end, boolean selected, ZoneId zone) {
        JsonObject v = new JsonObject();
        v.addProperty("crew_group_id", crew.groupId);
        v.addProperty("selected", selected);
        v.addProperty("start_time_iso8601", Http.iso(start, zone));
        v.addProperty("finish_time_iso8601", Http.iso(end, zone));
        v.addProperty("car_id", Http.lng(crew.info, "car_id", 0));
        v.addProperty("driver_id", Http.lng(crew.info, "driver_id", 0));
        v.addProperty("crew_id", crew.id);
        for (String key : new String[]{"car_mark", "car_model", "car_color", "car_number", "driver_name"}) {
            v.addProperty(key, Http.str(crew.info, key));
        }
        return v;
    }

    private Http.Reply createBundle(Http.Request r, Client client, JsonObject body) {
        World.Company c = company(r);
        if (c == null) {
            return unknownCompany();
        }
        String guid = r.q("guid");
        // The same guid rule as for orders, kept apart by the bundle: prefix.
        if (guid != null && ordersByGuid.containsKey("bundle:" + guid)) {
            JsonObject data = new JsonObject();
            data.addProperty("order_bundle_id", ordersByGuid.get("bundle:" + guid));
            return Http.ok(data);
        }
        if (!specialAccess(client)) {
            return Http.error(SPECIAL_RESTRICTED, "special transport restricted");
        }
        JsonObject type = c.bundleType(Http.lng(body, "order_bundle_type_id", 0));
        if (type == null) {
            return Http.error(BAD_REQUEST, "unknown bundle type");
        }
        long start = Http.parseDate(Http.str(body, "start_time_iso8601"), c.zone());
        if (start < 0) {
            start = System.currentTimeMillis();
        }
        int duration = bundleDuration(type, body);
        long end = start + duration * 3600000L;
        List<World.Crew> chosen = new ArrayList<>();
        // Vehicles chosen by crew_id are taken when they are special crews of this company, and a
        // single booked one fails the whole request. Ids that are not special crews are skipped.
        for (JsonElement e : Http.arr(body, "vehicles")) {
            if (!e.isJsonObject()) {
                continue;
            }
            World.Crew crew = world.crews.get(Http.lng(e.getAsJsonObject(), "crew_id", 0));
            if (crew != null && specialCrews(world, c).contains(crew)) {
                if (booked(crew, start, end)) {
                    return Http.error(SPECIAL_UNAVAILABLE, "vehicle " + crew.id + " is booked");
                }
                chosen.add(crew);
            }
        }
        // Without a valid choice, the first free special crew is taken.
        if (chosen.isEmpty()) {
            for (World.Crew crew : specialCrews(world, c)) {
                if (!booked(crew, start, end)) {
                    chosen.add(crew);
                    break;
                }
            }
        }
        if (chosen.isEmpty()) {
            return Http.error(SPECIAL_UNAVAILABLE, "special transport unavailable");
        }
        Bundle b = new Bundle();
        b.id = nextBundleId++;
        b.tmKey = c.tmKey;
        b.clientId = client.id;
        b.typeId = Http.lng(type, "id", 0);
        b.start = start;
        b.duration = duration;
        b.comment = Http.str(body, "comment") == null ? "" : Http.str(body, "comment");
        b.addresses = resolveAddresses(Http.arr(body, "addresses"));
        b.requirements = Http.arr(body, "requirements").deepCopy();
        b.priority = (int) Http.lng(body, "priority", 0);
        b.createdAt = System.currentTimeMillis();
        for (World.Crew crew : chosen) {
            TransportOrder t = new TransportOrder();
            // Vehicle ids come from the order counter.
            t.id = nextOrderId++;
            t.crewId = crew.id;
            b.orders.add(t);
        }
        bundles.put(b.id, b);
        if (guid != null) {
            ordersByGuid.put("bundle:" + guid, b.id);
        }
        server.log("bundle " + b.id + " created by client " + client.id + ", " + chosen.size() + " vehicles, requirements " + b.requirements);
        JsonObject data = new JsonObject();
        data.addProperty("order_bundle_id", b.id);
        return Http.ok(data);
    }

    private Bundle ownBundle(Client client, long id) {
        Bundle b = bundles.get(id);
        return b != null && b.clientId == client.id ? b : null;
    }

    private List<double[]> transportRoute(Client client, String idText) {
        for (Bundle b : bundles.values()) {
            for (TransportOrder t : b.orders) {
                // The route runs from the crew's current position through the bundle's addresses;
                // without the crew it is the addresses alone.
                if (b.clientId == client.id && String.valueOf(t.id).equals(idText)) {
                    List<double[]> pts = new ArrayList<>();
                    World.Crew crew = world.crews.get(t.crewId);
                    if (crew != null) {
                        pts.add(new double[]{crew.lat, crew.lon});
                    }
                    pts.addAll(points(b.addresses));
                    return pts;
                }
            }
        }
        return null;
    }

    private TransportOrder transportOrder(Client client, long id) {
        for (Bundle b : bundles.values()) {
            if (b.clientId == client.id) {
                for (TransportOrder t : b.orders) {
                    if (t.id == id) {
                        return t;
                    }
                }
            }
        }
        return null;
    }

    private Http.Reply bundleCheckExisting(Http.Request r) {
        Client client = client(session(r));
        if (client == null) {
            return notSignedIn();
        }
        Bundle b = ownBundle(client, Http.lng(r.json(), "order_bundle_id", 0));
        // Cancelled and completed bundles count as gone.
        if (b == null || b.cancelled || "completed".equals(b.state)) {
            return Http.error(BUNDLE_NOT_FOUND, "bundle not active");
        }
        return Http.ok(new JsonObject());
    }

    private Http.Reply bundleList(Http.Request r, boolean history) {
        Client client = client(session(r));
        if (client == null) {
            return notSignedIn();
        }
        String tmKey = r.q("tm_key");
        int limit = (int) r.ql("limit", 0);
        JsonArray list = new JsonArray();
        List<Bundle> own = new ArrayList<>();
        for (Bundle b : bundles.values()) {
            // The history call lists cancelled or completed bundles, newest start first; the other
            // lists the rest in creation order. A limit of 0 or less means all.
            boolean over = b.cancelled || "completed".equals(b.state);
            if (b.clientId == client.id && (tmKey == null || tmKey.equals(b.tmKey)) && over == history) {
                own.add(b);
            }
        }
        if (history) {
            own.sort((a, b) -> Long.compare(b.start, a.start));
        }
        for (Bundle b : own) {
            if (limit > 0 && list.size() >= limit) {
                break;
            }
            ZoneId zone = world.company(b.tmKey).zone();
            JsonObject j = new JsonObject();
            j.addProperty("id", b.id);
            j.addProperty("order_bundle_type_id", b.typeId);
            j.addProperty("start_time_iso8601", Http.iso(b.start, zone));
            if (history) {
                j.addProperty("finish_time_iso8601", Http.iso(b.end(), zone));
            }
            j.addProperty("duration", b.duration);
            j.add("addresses", b.addresses.deepCopy());
            j.addProperty("comment", b.comment);
            j.addProperty("state", b.state);
            j.addProperty("priority", b.priority);
            j.add("requirements", b.requirements.deepCopy());
            list.add(j);
        }
        return Http.ok("order_bundles", list);
    }

    private Http.Reply bundleOrders(Http.Request r, String idText) {
        Client client = client(session(r));
        if (client == null) {
            return notSignedIn();
        }
        Bundle b;
        try {
            b = ownBundle(client, Long.parseLong(idText));
        } catch (NumberFormatException e) {
            b = null;
        }
        if (b == null) {
            return Http.error(BUNDLE_NOT_FOUND, "bundle not found");
        }
        ZoneId zone = world.company(b.tmKey).zone();
        JsonArray list = new JsonArray();
        for (TransportOrder t : b.orders) {
            JsonObject j = new JsonObject();
            j.addProperty("order_id", t.id);
            j.addProperty("source_time_iso8601", Http.iso(b.start, zone));
            j.addProperty("state", t.state);
            World.Crew crew = world.crews.get(t.crewId);
            if (crew != null) {
                j.add("crew_info", crewJson(crew, client, r.baseUrl));
            }
            // The duration is sent in minutes here: hours times 60.
            j.addProperty("duration_minutes", b.duration * 60);
            list.add(j);
        }
        return Http.ok("orders", list);
    }

    private Http.Reply bundleCancel(Http.Request r) {
        Client client = client(session(r));
        if (client == null) {
            return notSignedIn();
        }
        Bundle b = ownBundle(client, Http.lng(r.json(), "order_bundle_id", 0));
        if (b == null || b.cancelled || "completed".equals(b.state)) {
            return Http.error(BUNDLE_NOT_FOUND, "bundle not active");
        }
        // Only possible before the start. Every vehicle is marked aborted, and booked skips
        // cancelled bundles, so the crews are free for other bookings.
        if (System.currentTimeMillis() >= b.start) {
            return Http.error(WRONG_STATE, "bundle already started");
        }
        b.cancelled = true;
        for (TransportOrder t : b.orders) {
            t.state = "aborted";
        }
        server.log("bundle " + b.id + " cancelled");
        return Http.ok(new JsonObject());
    }

    // Simulation

    /** Moves every order, crew and bundle on to now. */
    synchronized void tick(long now) {
        // The first tick only records the time. lastTick moves on even while autoProgress is off,
        // so turning it back on does not replay the paused time as one long step.
        long dt = lastTick == 0 ? 0 : Math.max(0, now - lastTick);
        lastTick = now;
        if (!autoProgress) {
            return;
        }
        for (Order o : new ArrayList<>(orders.values())) {
            step(o, now, dt);
        }
        for (Bundle b : bundles.values()) {
            stepBundle(b, now);
        }
    }

    private void setState(Order o, String state, long now) {
        // Every change is logged, and resetting stateSince restarts the delays of the new state.
        server.log("order " + o.id + ": " + o.state + " -> " + state);
        o.state = state;
        o.stateSince = now;
    }

    private void step(Order o, long now, long dt) {
        World.Company c = world.company(o.tmKey);
        World.Crew crew = world.crews.get(o.crewId);
        switch (o.state) {
            case "new": {
                // A prior order waits until prior_to_current_before_minutes, 20 by default, before
                // its time: an order for 18:00 starts looking for a crew at 17:40.
                long before = Http.lng(Http.obj(c.json, "options"), "prior_to_current_before_minutes", 20) * 60000;
                if (o.prior && now < o.sourceTime - before) {
                    break;
                }
                // After assignDelayMs a crew is tried; if none is found the order moves to
                // in_queue, which keeps trying.
                if (now - o.stateSince >= assignDelayMs && !assign(o, now)) {
                    setState(o, "in_queue", now);
                }
                break;
            }
            case "in_queue":
            case "driver_refused":
                // A failed try does not reset stateSince, so once the delay has passed a queued
                // order tries again on every tick. A refused order goes back to in_queue when no
                // other crew is free.
                if (now - o.stateSince >= assignDelayMs && !assign(o, now) && "driver_refused".equals(o.state)) {
                    setState(o, "in_queue", now);
                }
                break;
            case "crew_assigned": {
                // The crew drives straight at the pickup at crewSpeed: 15 m/s over a 2 s tick
                // moves it 30 m. Within 1 m it counts as at the place.
                double[] pickup = points(o.addresses).get(0);
                double[] next = World.toward(crew.lat, crew.lon, pickup[0], pickup[1], crewSpeed * dt / 1000.0);
                moveCrew(o, crew, next, now);
                if (World.distance(next[0], next[1], pickup[0], pickup[1]) < 1) {
                    o.atPlaceSince = now;
                    setState(o, "crew_at_place", now);
                }
                break;
            }
            case "crew_at_place":
                // The trip starts comingOutMs after the client's notice or, without a notice,
                // after waitAtPlaceMs.
                if ((o.clientComing && now - o.comingSince >= comingOutMs) || now - o.stateSince >= waitAtPlaceMs) {
                    startTrip(o, now);
                }
                readByDriver(o, now);
                break;
            case "client_inside":
                // progress is in metres along the route. The crew is placed there, and the trip
                // completes at the route's end.
                o.progress += crewSpeed * dt / 1000.0;
                moveCrew(o, crew, World.along(o.route, o.progress), now);
                if (o.progress >= World.length(o.route)) {
                    completeTrip(o, c, now);
                }
                readByDriver(o, now);
                break;
            case "calc_completed":
                // Each of the two billing states lasts settleMs before the order finishes.
                if (now - o.stateSince >= settleMs) {
                    setState(o, "pay_type_defined", now);
                }
                break;
            case "pay_type_defined":
                if (now - o.stateSince >= settleMs) {
                    finishOrder(o, "finished", now);
                }
                break;
            default:
                break;
        }
        // This check comes after the switch, so an order assigned during this step also has its
        // messages read.
        if ("crew_assigned".equals(o.state)) {
            readByDriver(o, now);
        }
    }

    /** The driver reads the client's messages a moment after they arrive. */
    private void readByDriver(Order o, long now) {
        for (JsonObject m : o.messages) {
            // A client message counts as read once driverReadMs has passed since it was created.
            if ("client".equals(Http.str(m, "sender_type")) && now - Http.lng(m, "created_millis", now) >= driverReadMs) {
                o.driverMaxRead = Math.max(o.driverMaxRead, Http.lng(m, "id", 0));
            }
        }
    }

    private void moveCrew(Order o, World.Crew crew, double[] to, long now) {
        // Each move also adds the crew's newest track point to the order's track.
        crew.moveTo(to[0], to[1], now);
        o.track.add(crew.track.get(crew.track.size() - 1));
    }

    /** Picks the wanted crew, else a favourite, else the nearest free one of the group. */
    private boolean assign(Order o, long now) {
        // The lowest score wins. It is the distance to the pickup in metres, minus 1e7 for a
        // favourite and minus 1e8 for the wanted crew, so a wanted crew 5 km away scores
        // −99,995,000 and beats a favourite 100 m away at −9,999,900.
        Client client = clients.get(o.clientId);
        World.Company c = world.company(o.tmKey);
        double[] pickup = points(o.addresses).get(0);
        List<Integer> groups = o.crewGroup > 0 ? List.of(o.crewGroup) : orderGroups(c);
        World.Crew best = null;
        double bestScore = Double.MAX_VALUE;
        for (World.Crew crew : world.crews.values()) {
            // Only free crews of the company and of the order's group, or of any order group, are
            // considered. Crews that refused the order or that the client marked black are left
            // out.
            if (!crew.tmKey.equals(o.tmKey) || !crew.isFree() || !groups.contains(crew.groupId)
                    || o.refusedCrews.contains(crew.id) || "black".equals(client.crewKinds.get(crew.id))) {
                continue;
            }
            double score = World.distance(pickup[0], pickup[1], crew.lat, crew.lon);
            if ("favourite".equals(client.crewKinds.get(crew.id))) {
                score -= 1e7;
            }
            if (crew.id == o.wantedCrewId) {
                score -= 1e8;
            }
            if (score < bestScore) {
                bestScore = score;
                best = crew;
            }
        }
        if (best == null) {
            return false;
        }
        // The crew keeps the order id until finishOrder or driverRefuse clears it.
        best.orderId = o.id;
        o.crewId = best.id;
        if (o.crewGroup == 0) {
            // "Any group": the estimate follows the group of the crew that took the order.
            JsonObject p = price(c, best.groupId, points(o.addresses), o.attributes, o.promo, o.sourceTime, 0);
            o.estimate = p == null ? o.estimate : Http.num(p, "cost", o.estimate);
        }
        // The track starts again from the crew's current position.
        o.track.clear();
        best.moveTo(best.lat, best.lon, now);
        o.track.add(best.track.get(best.track.size() - 1));
        setState(o, "crew_assigned", now);
        server.log("order " + o.id + ": crew " + best.id + " (" + Http.str(best.info, "car_number") + ") assigned");
        return true;
    }

    private void startTrip(Order o, long now) {
        World.Crew crew = world.crews.get(o.crewId);
        // The trip runs from where the crew is, which is the pickup once it has arrived, through
        // the addresses after the pickup.
        List<double[]> pts = new ArrayList<>();
        pts.add(new double[]{crew.lat, crew.lon});
        List<double[]> addressPoints = points(o.addresses);
        pts.addAll(addressPoints.subList(1, addressPoints.size()));
        o.route = World.polyline(pts, 50);
        o.progress = 0;
        o.insideSince = now;
        setState(o, "client_inside", now);
    }

    /** The trip's bill: the tariff over the route plus paid waiting, split by the payment chosen. */
    private void completeTrip(Order o, World.Company c, long now) {
        Client client = clients.get(o.clientId);
        // Waiting runs from arrival to boarding, in minutes.
        double waitMinutes = o.atPlaceSince > 0 && o.insideSince > o.atPlaceSince
                ? (o.insideSince - o.atPlaceSince) / 60000.0 : 0;
        // An any-group order is billed by its crew's group.
        int group = o.crewGroup > 0 ? o.crewGroup : world.crews.get(o.crewId).groupId;
        JsonObject p = price(c, group, points(o.addresses), o.attributes, o.promo, o.sourceTime, waitMinutes);
        // A group with estimate_is_final bills the estimate. Otherwise the bill uses the repriced
        // total, falling back to the estimate when the group has no tariff.
        boolean fixed = Http.bool(c.crewGroup(group), "estimate_is_final");
        double total = fixed ? o.estimate : (p == null ? o.estimate : Http.num(p, "cost", o.estimate));
        JsonObject account = account(client, o.accountId);
        double bonus = 0;
        // The bonus is capped by the balance and by bonus_max_percent of the total, rounded down:
        // a total of 500 at 30% allows 150, a balance of 100 makes the bonus 100, and 400 is left.
        if (o.useBonus && Http.bool(account, "bonus_allowed")) {
            bonus = Math.min(Http.num(account, "bonus_balance", 0),
                    Math.floor(total * Http.num(account, "bonus_max_percent", 0) / 100));
        }
        double rest = total - bonus;
        JsonObject bill = new JsonObject();
        bill.addProperty("price", total);
        bill.addProperty("bonus", bonus);
        // The rest goes wholly to the part matching the payment type, with gpay counted as card.
        // Any other type leaves all three parts at 0.
        bill.addProperty("cash", "cash".equals(o.paymentType) ? rest : 0);
        bill.addProperty("cashless", "cashless".equals(o.paymentType) ? rest : 0);
        bill.addProperty("card", "card".equals(o.paymentType) || "gpay".equals(o.paymentType) ? rest : 0);
        bill.addProperty("discount", o.promo != null ? promoPercent(c, o.promo) : 0);
        bill.addProperty("paid", 0.0);
        bill.addProperty("is_payment_done", false);
        bill.addProperty("is_fixed_price", fixed);
        // Card orders stay pending, and their automatic payment waits until a test reports it.
        bill.addProperty("is_pending", "card".equals(o.paymentType) || "gpay".equals(o.paymentType));
        o.bill = bill;
        if ("card".equals(o.paymentType)) {
            o.autoPayment = "waiting_confirm";
        }
        setState(o, "calc_completed", now);
    }

    /** Ends an order (finished or aborted): frees its crew and, when finished, settles it. */
    private void finishOrder(Order o, String state, long now) {
        // The crew is freed only if it still holds this order.
        World.Crew crew = world.crews.get(o.crewId);
        if (crew != null && crew.orderId == o.id) {
            crew.orderId = 0;
        }
        o.finishTime = now;
        setState(o, state, now);
        if ("finished".equals(state)) {
            Client client = clients.get(o.clientId);
            settle(o, client);
            // A client's first finished order after activating a code completes the referral and
            // pays both bonuses into the first accounts.
            if ("active".equals(client.referralState)) {
                World.Company c = world.company(o.tmKey);
                JsonObject settings = Http.obj(c.json, "referral");
                client.referralState = "completed";
                addBonus(client, Http.num(settings, "referral_bonus", 0));
                Client referrer = clients.get(client.referrerId);
                if (referrer != null) {
                    addBonus(referrer, Http.num(settings, "referrer_bonus", 0));
                }
            }
        }
    }

    private static void addBonus(Client client, double amount) {
        // A client without accounts receives nothing.
        if (!client.accounts.isEmpty()) {
            JsonObject a = client.accounts.get(0);
            a.addProperty("bonus_balance", Http.num(a, "bonus_balance", 0) + amount);
        }
    }

    /**
     * Charges the bonus and cashless parts to the account once and counts the cash part paid (the
     * driver took it); a card part stays unpaid until a test marks the payment paid.
     */
    private void settle(Order o, Client client) {
        // Runs once per finished order, which settled marks; aborted orders are never settled.
        // Bonus and cashless are charged to the account, and cashless also to its balance.
        if (!"finished".equals(o.state) || o.bill.has("settled")) {
            return;
        }
        JsonObject account = account(client, o.accountId);
        double bonus = Http.num(o.bill, "bonus", 0);
        double cashless = Http.num(o.bill, "cashless", 0);
        account.addProperty("bonus_balance", Http.num(account, "bonus_balance", 0) - bonus);
        account.addProperty("cashless_balance", Http.num(account, "cashless_balance", 0) - cashless);
        account.addProperty("balance", Http.num(account, "balance", 0) - cashless);
        // Cash counts as paid, and card only as far as card_paid says. is_payment_done allows
        // 0.005 of rounding.
        double paid = Http.num(o.bill, "cash", 0) + bonus + cashless + Http.num(o.bill, "card_paid", 0);
        o.bill.addProperty("paid", paid);
        o.bill.addProperty("is_payment_done", paid + 0.005 >= Http.num(o.bill, "price", 0));
        o.bill.addProperty("settled", true);
    }

    private void stepBundle(Bundle b, long now) {
        // Cancelled bundles stay as they are.
        if (b.cancelled) {
            return;
        }
        // A new bundle is confirmed bundleConfirmMs after creation, and any bundle is completed at
        // its end.
        if ("new".equals(b.state) && now - b.createdAt >= bundleConfirmMs) {
            b.state = "confirmed";
            server.log("bundle " + b.id + " confirmed");
        }
        if (now >= b.end() && !"completed".equals(b.state)) {
            b.state = "completed";
            server.log("bundle " + b.id + " completed");
        }
        for (TransportOrder t : b.orders) {
            // Each vehicle's state follows the clock: finished after the end, client_inside from
            // the start, crew_assigned in the 15 minutes before the start once the bundle has left
            // new, and new before that.
            String state = now >= b.end() ? "finished" : now >= b.start ? "client_inside"
                    : now >= b.start - 15 * 60000L && !"new".equals(b.state) ? "crew_assigned" : "new";
            if (!state.equals(t.state)) {
                t.state = state;
                World.Crew crew = world.crews.get(t.crewId);
                // On entering client_inside, the crew is moved straight to the first address that
                // has coordinates.
                if ("client_inside".equals(state) && crew != null && b.addresses.size() > 0) {
                    List<double[]> pts = points(b.addresses);
                    if (!pts.isEmpty()) {
                        crew.moveTo(pts.get(0)[0], pts.get(0)[1], now);
                    }
                }
            }
        }
    }

    // For tests (reached through StubServer)

    synchronized String orderState(long id) {
        Order o = orders.get(id);
        return o == null ? null : o.state;
    }

    /** Makes the next state change of the order now; false when it cannot move on. */
    synchronized boolean advance(long id) {
        Order o = orders.get(id);
        if (o == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        World.Company c = world.company(o.tmKey);
        World.Crew crew = world.crews.get(o.crewId);
        switch (o.state) {
            case "new":
            case "in_queue":
            case "driver_refused":
                // A failed try leaves the order in in_queue and returns false.
                if (!assign(o, now)) {
                    if (!"in_queue".equals(o.state)) {
                        setState(o, "in_queue", now);
                    }
                    return false;
                }
                return true;
            case "crew_assigned": {
                // Puts the crew at the pickup in one move.
                double[] pickup = points(o.addresses).get(0);
                moveCrew(o, crew, pickup, now);
                o.atPlaceSince = now;
                setState(o, "crew_at_place", now);
                return true;
            }
            case "crew_at_place":
                startTrip(o, now);
                return true;
            case "client_inside":
                // Jumps to the end of the route and bills the trip.
                o.progress = World.length(o.route);
                moveCrew(o, crew, World.along(o.route, o.progress), now);
                completeTrip(o, c, now);
                return true;
            case "calc_completed":
                setState(o, "pay_type_defined", now);
                return true;
            case "pay_type_defined":
                finishOrder(o, "finished", now);
                return true;
            default:
                return false;
        }
    }

    /** The crew of an order refuses it; the order looks for another crew. */
    synchronized boolean driverRefuse(long id) {
        Order o = orders.get(id);
        if (o == null || !"crew_assigned".equals(o.state) && !"crew_at_place".equals(o.state)) {
            return false;
        }
        // The crew is freed and barred from this order; step or advance then looks for another.
        World.Crew crew = world.crews.get(o.crewId);
        crew.orderId = 0;
        o.refusedCrews.add(crew.id);
        o.crewId = 0;
        setState(o, "driver_refused", System.currentTimeMillis());
        return true;
    }

    synchronized long driverMessage(long orderId, String text) {
        // Returns the new message id, or -1 when the order is missing or has no crew; the chat
        // state is not checked.
        Order o = orders.get(orderId);
        if (o == null || o.crewId == 0) {
            return -1;
        }
        JsonObject m = addMessage(o, "driver", text);
        server.log("chat order " + o.id + " driver: " + text);
        return Http.lng(m, "id", 0);
    }

    synchronized void driverReadAll(long orderId) {
        // Marks every client message read at once, without the driverReadMs delay.
        Order o = orders.get(orderId);
        if (o != null) {
            for (JsonObject m : o.messages) {
                if ("client".equals(Http.str(m, "sender_type"))) {
                    o.driverMaxRead = Math.max(o.driverMaxRead, Http.lng(m, "id", 0));
                }
            }
        }
    }

    /**
     * A paid aggregator payment of an order counts towards its card part; what it pays beyond that
     * part is booked to the card from the cash part.
     */
    synchronized void cardPartPaid(long orderId, double amount) {
        Order o = orders.get(orderId);
        if (o == null) {
            return;
        }
        double cardPaid = Http.num(o.bill, "card_paid", 0) + amount;
        // Paying beyond the card part moves the excess out of cash: with cash 500 and card 0, a
        // payment of 200 moves 200 to card and leaves cash at 300. When the card part already
        // covers everything paid, nothing moves.
        double toCard = Math.min(Http.num(o.bill, "cash", 0), cardPaid - Http.num(o.bill, "card", 0));
        if (toCard > 0) {
            o.bill.addProperty("cash", Http.num(o.bill, "cash", 0) - toCard);
            o.bill.addProperty("card", Http.num(o.bill, "card", 0) + toCard);
        }
        o.bill.addProperty("card_paid", cardPaid);
        // paid and is_payment_done include this payment, and the automatic payment is marked
        // successful.
        o.bill.addProperty("paid", Http.num(o.bill, "paid", 0) + amount);
        o.bill.addProperty("is_payment_done", Http.num(o.bill, "paid", 0) + 0.005 >= Http.num(o.bill, "price", 0));
        o.bill.addProperty("is_pending", false);
        o.autoPayment = "success";
    }

    synchronized boolean setCardPaymentStatus(String paymentId, String status) {
        JsonObject p = cardPayments.get(paymentId);
        if (p == null) {
            return false;
        }
        p.addProperty("status", status);
        // success or failed also stamp the finish time, and a successful payment tied to an order
        // is booked to its bill.
        if ("success".equals(status) || "failed".equals(status)) {
            p.addProperty("finished", Http.iso(System.currentTimeMillis(), world.defaultCompany().zone()));
        }
        long orderId = Http.lng(p, "orderId", 0);
        if ("success".equals(status) && orderId > 0) {
            cardPartPaid(orderId, Http.num(p, "amount", 0));
        }
        return true;
    }

    synchronized boolean setAutoPaymentStatus(long orderId, String status) {
        Order o = orders.get(orderId);
        if (o == null) {
            return false;
        }
        // Success pays whatever remains of the card part; any other status is only stored.
        if ("success".equals(status)) {
            cardPartPaid(orderId, Http.num(o.bill, "card", 0) - Http.num(o.bill, "card_paid", 0));
        } else {
            o.autoPayment = status;
        }
        return true;
    }

    synchronized void setCrewStatus(long crewId, String status) {
        World.Crew crew = world.crews.get(crewId);
        if (crew != null) {
            crew.status = status;
        }
    }

    synchronized void moveCrewTo(long crewId, double lat, double lon) {
        World.Crew crew = world.crews.get(crewId);
        if (crew != null) {
            // Adds a track point, as a simulated move does.
            crew.moveTo(lat, lon, System.currentTimeMillis());
        }
    }

    synchronized long lastOrderId() {
        // Highest taxi order id; the ids of bundle vehicles are not included.
        long last = 0;
        for (long id : orders.keySet()) {
            last = Math.max(last, id);
        }
        return last;
    }

    synchronized JsonObject orderSnapshot(long id) {
        Order o = orders.get(id);
        // The same JSON as getOrder, with the full track and a fixed base URL.
        return o == null ? null : orderJson(o, world.company(o.tmKey), clients.get(o.clientId), -1, "http://127.0.0.1/");
    }

    synchronized String bundleState(long id) {
        Bundle b = bundles.get(id);
        // cancelled is reported in place of the stored state.
        return b == null ? null : b.cancelled ? "cancelled" : b.state;
    }

    synchronized void advanceBundle(long id) {
        // Moves a bundle one stage on by shifting its times and then stepping it. A new bundle is
        // backdated so that it gets confirmed; a confirmed one that has not started starts now; a
        // started one is moved back so that it ends now and completes.
        Bundle b = bundles.get(id);
        if (b == null || b.cancelled) {
            return;
        }
        long now = System.currentTimeMillis();
        boolean started = !b.orders.isEmpty() && "client_inside".equals(b.orders.get(0).state);
        if ("new".equals(b.state)) {
            b.createdAt = now - bundleConfirmMs;
        } else if ("confirmed".equals(b.state) && !started) {
            b.start = Math.min(b.start, now);
        } else if ("confirmed".equals(b.state)) {
            b.start = now - b.duration * 3600000L;
        }
        boolean auto = autoProgress;
        autoProgress = true;
        stepBundle(b, now);
        autoProgress = auto;
    }

    /** Puts the phone on (or off) one of the lists not_allowed_phones, blocked_phones, blacklist_phones. */
    synchronized void setPhoneListed(String list, String phone, boolean listed) {
        // The list is seeded first, so seed entries stay. Phones are normalized, so they match
        // what sign-in checks.
        Set<String> set = phoneLists.computeIfAbsent(list, k -> seedPhones(k));
        if (listed) {
            set.add(normalizePhone(phone));
        } else {
            set.remove(normalizePhone(phone));
        }
    }

    synchronized void addCrewGroup(String tmKey, JsonObject group) {
        world.company(tmKey).array("crew_groups").add(group.deepCopy());
    }

    synchronized void setCompanyOption(String tmKey, String key, Number value) {
        Http.obj(world.company(tmKey).json, "options").addProperty(key, value);
    }

    synchronized double bonusBalance(String phone) {
        // Balance of the first account; 0 for an unknown phone or a client without accounts.
        Client c = clientsByPhone.get(normalizePhone(phone));
        return c == null || c.accounts.isEmpty() ? 0 : Http.num(c.accounts.get(0), "bonus_balance", 0);
    }

    synchronized String tokenOf(String phone) {
        // Any one session of the client. With several sessions, which one comes back is not
        // defined, because sessions is a HashMap.
        Client c = clientsByPhone.get(normalizePhone(phone));
        if (c == null) {
            return null;
        }
        for (Session s : sessions.values()) {
            if (s.clientId == c.id) {
                return s.token;
            }
        }
        return null;
    }
}
