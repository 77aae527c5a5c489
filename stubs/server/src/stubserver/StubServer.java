// Stand-in for the app's servers on this machine (loopback only): the taxi backend (/zenrenix/),
// Yandex (/yandex/), 2GIS (/2gis/), the TM geo service (/geo/) and the payment aggregator
// (/payment/). Usable in-process from tests (new StubServer(0).start()) or started by main().
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class StubServer {

    public static final int DEFAULT_PORT = 8385;
    public static final String LOG_PREFIX = "[stub-server] ";
    private static final int MAX_LOG_LINES = 5000;

    private final int requestedPort;
    private final World world;
    private final Backend backend;
    private final GeoApis geo;
    private final Billing billing;
    private final List<String> logLines = new ArrayList<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private HttpServer http;
    private ExecutorService workers;
    private ScheduledExecutorService clock;
    private boolean echo = true;

    /** A server on the port (0 = any free port) with the seed data from the class path or file. */
    public StubServer(int port) {
        this.requestedPort = port;
        this.world = World.load();
        this.backend = new Backend(world, this);
        this.geo = new GeoApis(world, this);
        this.billing = new Billing(this, world.defaultCompany().zone());
    }

    public synchronized void start() throws IOException {
        if (http != null) {
            return;
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        http.createContext("/", this::serve);
        workers = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stub-server-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(workers);
        http.start();
        clock = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "stub-server-clock");
            t.setDaemon(true);
            return t;
        });
        clock.scheduleAtFixedRate(() -> {
            try {
                backend.tick(System.currentTimeMillis());
            } catch (RuntimeException e) {
                log("tick failed: " + e);
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);
        log("listening on http://127.0.0.1:" + getPort() + "/");
    }

    public synchronized void stop() {
        if (http == null) {
            return;
        }
        clock.shutdownNow();
        http.stop(0);
        workers.shutdownNow();
        http = null;
        log("stopped");
    }

    /** The bound port (the free one chosen for port 0), or the requested one before start. */
    public synchronized int getPort() {
        return http != null ? http.getAddress().getPort() : requestedPort;
    }

    /** The value for the app's system property taxophone.api.url. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    private void serve(HttpExchange ex) throws IOException {
        String full = ex.getRequestURI().getPath();
        String service = null;
        String rest = "";
        String[] prefixes = {"zenrenix", "yandex", "2gis", "geo", "payment"};
        for (String p : prefixes) {
            if (full.startsWith("/" + p + "/")) {
                service = p;
                rest = full.substring(p.length() + 2);
                break;
            }
        }
        Http.Reply reply;
        try {
            Http.Request request = Http.read(ex, rest.endsWith("/") ? rest.substring(0, rest.length() - 1) : rest);
            if (service == null) {
                reply = Http.Reply.json(404, error("unknown service"));
            } else {
                switch (service) {
                    case "zenrenix":
                        reply = backend.handle(request);
                        break;
                    case "yandex":
                        reply = geo.yandex(request);
                        break;
                    case "2gis":
                        reply = geo.doubleGis(request);
                        break;
                    case "geo":
                        reply = geo.geo(request);
                        break;
                    default:
                        reply = billing.handle(request);
                }
            }
        } catch (RuntimeException e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            log("error in " + ex.getRequestMethod() + " " + full + ": " + trace);
            reply = "zenrenix".equals(service) ? Http.error(500, "internal error: " + e)
                    : Http.Reply.json(500, error("internal error: " + e));
        }
        log(ex.getRequestMethod() + " " + full + " -> " + reply.status);
        Http.write(ex, reply);
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    // Log

    void log(String line) {
        String full = LOG_PREFIX + line;
        synchronized (logLines) {
            logLines.add(full);
            if (logLines.size() > MAX_LOG_LINES) {
                logLines.remove(0);
            }
        }
        if (echo) {
            System.out.println(full);
        }
    }

    void codeSent(String phone, String code, boolean byCall) {
        synchronized (logLines) {
            lastCodes.put(phone, code);
        }
        log((byCall ? "call code for " : "sms code for ") + phone + " : " + code);
    }

    void passwordSent(String phone, String password) {
        synchronized (logLines) {
            lastCodes.put("password:" + phone, password);
        }
        log("sms password for " + phone + " : " + password);
    }

    /** The last password sent to the phone by a password setup request, or null. */
    public String getLastPassword(String phone) {
        synchronized (logLines) {
            return lastCodes.get("password:" + Backend.normalizePhone(phone));
        }
    }

    /** Every log line so far (each starts with "[stub-server] "). */
    public List<String> getLogLines() {
        synchronized (logLines) {
            return new ArrayList<>(logLines);
        }
    }

    /** Whether log lines are also printed to standard output (on by default). */
    public void setEcho(boolean echo) {
        this.echo = echo;
    }

    /** The last sign-in code sent to the phone (any spelling of it), or null. */
    public String getLastCode(String phone) {
        synchronized (logLines) {
            return lastCodes.get(Backend.normalizePhone(phone));
        }
    }

    // Simulation controls for tests (Java only; none of these is reachable over HTTP)

    /** Off: orders and bundles change only through advanceOrder / advanceBundle. On by default. */
    public void setAutoProgress(boolean auto) {
        synchronized (backend) {
            backend.autoProgress = auto;
        }
    }

    /** Crew speed in metres per second (15 by default). */
    public void setCrewSpeed(double metersPerSecond) {
        synchronized (backend) {
            backend.crewSpeed = metersPerSecond;
        }
    }

    /**
     * Delays in milliseconds: before a crew is assigned, of a crew waiting at the pickup (cut to
     * comingOut after the client's "I'm coming out"), and of each step after the trip's end.
     */
    public void setTimings(long assignDelay, long waitAtPlace, long comingOut, long settle) {
        synchronized (backend) {
            backend.assignDelayMs = assignDelay;
            backend.waitAtPlaceMs = waitAtPlace;
            backend.comingOutMs = comingOut;
            backend.settleMs = settle;
        }
    }

    /** Runs the simulation up to now (it also runs every second on its own). */
    public void tick() {
        backend.tick(System.currentTimeMillis());
    }

    public String getOrderState(long orderId) {
        return backend.orderState(orderId);
    }

    /** The order as getOrder would send it, or null. */
    public JsonObject getOrder(long orderId) {
        return backend.orderSnapshot(orderId);
    }

    public long getLastOrderId() {
        return backend.lastOrderId();
    }

    /** Moves the order to its next state now (assigning or moving its crew); false if it cannot. */
    public boolean advanceOrder(long orderId) {
        return backend.advance(orderId);
    }

    /** Advances until the order reaches the state; false if it never does. */
    public boolean advanceOrderTo(long orderId, String state) {
        for (int i = 0; i < 10; i++) {
            if (state.equals(getOrderState(orderId))) {
                return true;
            }
            if (!advanceOrder(orderId)) {
                return false;
            }
        }
        return state.equals(getOrderState(orderId));
    }

    public boolean driverRefuse(long orderId) {
        return backend.driverRefuse(orderId);
    }

    /** A chat message from the order's driver; returns its id, or -1 without a crew. */
    public long sendDriverMessage(long orderId, String text) {
        return backend.driverMessage(orderId, text);
    }

    public void driverReadsChat(long orderId) {
        backend.driverReadAll(orderId);
    }

    public void setCrewStatus(long crewId, String status) {
        backend.setCrewStatus(crewId, status);
    }

    public void moveCrew(long crewId, double lat, double lon) {
        backend.moveCrewTo(crewId, lat, lon);
    }

    public String getBundleState(long bundleId) {
        return backend.bundleState(bundleId);
    }

    /** new -> confirmed -> started -> completed, one step per call. */
    public void advanceBundle(long bundleId) {
        backend.advanceBundle(bundleId);
    }

    /** Marks an aggregator payment paid (the only way one gets paid); false if it is not pending. */
    public boolean setPaymentPaid(String paymentId) {
        double amount = billing.amount(paymentId);
        long orderId = billing.setPaid(paymentId);
        if (orderId < 0) {
            return false;
        }
        if (orderId > 0) {
            backend.cardPartPaid(orderId, amount);
        }
        return true;
    }

    /** The aggregator payment as the aggregator sends it ({id, type, attributes}), or null. */
    public JsonObject getPayment(String paymentId) {
        return billing.get(paymentId);
    }

    public List<String> getPaymentIds() {
        return billing.ids();
    }

    /** Sets a bound-card payment's status (success, failed, ...); success pays the order's card part. */
    public boolean setCardPaymentStatus(String paymentId, String status) {
        return backend.setCardPaymentStatus(paymentId, status);
    }

    /** Sets an order's auto payment status; success pays the order's card part. */
    public boolean setAutoPaymentStatus(long orderId, String status) {
        return backend.setAutoPaymentStatus(orderId, status);
    }

    /** Not allowed to use the app (code 131) from now on, or allowed again. */
    public void setPhoneNotAllowed(String phone, boolean on) {
        backend.setPhoneListed("not_allowed_phones", phone, on);
    }

    /** Blocked (code 132) from now on, or unblocked. */
    public void setPhoneBlocked(String phone, boolean on) {
        backend.setPhoneListed("blocked_phones", phone, on);
    }

    /** On the black list (code 133) from now on, or off it. */
    public void setPhoneBlackListed(String phone, boolean on) {
        backend.setPhoneListed("blacklist_phones", phone, on);
    }

    /** A new road event of the company; returns its id (-1 for an unknown company). */
    public long addRoadEvent(String tmKey, String type, double lat, double lon, String text) {
        return backend.addRoadEvent(tmKey, type, lat, lon, text);
    }

    public boolean removeRoadEvent(String tmKey, long id) {
        return backend.removeRoadEvent(tmKey, id);
    }

    /**
     * Adds a crew group to the company (tm_key), as GET crew_groups returns it from then on; a
     * partner group ("crew_group_properties": "partner" or "frame_partner") carries partner_info,
     * link_to_partner_site and link_to_partner_frame.
     */
    public void addCrewGroup(String tmKey, JsonObject group) {
        backend.addCrewGroup(tmKey, group);
    }

    /** Sets every tariff's night multiplier (its price from 00:00 to 06:00 in the company's zone). */
    public void setNightMultiplier(double multiplier) {
        for (World.Company company : world.companies.values()) {
            for (JsonObject tariff : company.tariffs.values()) {
                tariff.addProperty("night_multiplier", multiplier);
            }
        }
    }

    /** Sets one option of the company (tm_key), as GET company/options returns it from then on. */
    public void setCompanyOption(String tmKey, String key, Number value) {
        backend.setCompanyOption(tmKey, key, value);
    }

    public double getBonusBalance(String phone) {
        return backend.bonusBalance(phone);
    }

    /** A session token of the phone's client (after it signed in), or null. */
    public String getSessionToken(String phone) {
        return backend.tokenOf(phone);
    }

    /** Start command: java stubserver.StubServer [port]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StubServer server = new StubServer(port);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
    }
}
