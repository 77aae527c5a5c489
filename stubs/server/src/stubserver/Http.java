// Stand-in for the app's servers (taxi backend, Yandex, 2GIS, TM geo service, payment aggregator):
// request/response plumbing and small JSON/date helpers shared by the stand-in's parts.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

final class Http {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final DateTimeFormatter SERVER_DATE = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    /** ISO with a numeric offset and no fraction: the only form the app reads (no "Z"). */
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

    private Http() {
    }

    /** One incoming request. path is the part after the service prefix, without leading '/'. */
    static final class Request {
        final String method;
        final String path;
        final Map<String, String> query;
        final Map<String, String> form;
        final String body;
        final String authorization;
        final String baseUrl;

        Request(String method, String path, Map<String, String> query, String body, String authorization,
                String baseUrl, String contentType) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.authorization = authorization;
            this.baseUrl = baseUrl;
            this.form = contentType != null && contentType.startsWith("application/x-www-form-urlencoded")
                    ? parseQuery(body) : new LinkedHashMap<>();
        }

        /** The body as a JSON object; an empty or non-object body gives an empty object. */
        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(body == null || body.isEmpty() ? "{}" : body);
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }

        String q(String key) {
            String v = query.get(key);
            return v == null || v.isEmpty() ? null : v;
        }

        double qd(String key, double def) {
            try {
                return q(key) == null ? def : Double.parseDouble(q(key));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        long ql(String key, long def) {
            try {
                return q(key) == null ? def : Long.parseLong(q(key).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        boolean qb(String key) {
            return "true".equalsIgnoreCase(q(key)) || "1".equals(q(key));
        }
    }

    /** One outgoing answer. */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, JsonElement json) {
            return new Reply(status, "application/json; charset=utf-8",
                    GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(JsonElement json) {
            return json(200, json);
        }

        static Reply empty(int status) {
            return new Reply(status, null, new byte[0]);
        }

        static Reply html(String html) {
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The taxi backend's envelope: {code, descr, data}. */
    static Reply ok(JsonObject data) {
        return envelope(0, "OK", data);
    }

    /** Success with data holding the one member. */
    static Reply ok(String member, JsonElement value) {
        JsonObject data = new JsonObject();
        data.add(member, value);
        return ok(data);
    }

    static Reply error(int code, String descr) {
        return envelope(code, descr, new JsonObject());
    }

    static Reply envelope(int code, String descr, JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("descr", descr);
        o.add("data", data == null ? new JsonObject() : data);
        return Reply.json(o);
    }

    static Request read(HttpExchange ex, String path) throws IOException {
        String raw = ex.getRequestURI().getRawQuery();
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = ex.getLocalAddress().getHostString() + ":" + ex.getLocalAddress().getPort();
        }
        return new Request(ex.getRequestMethod(), path, parseQuery(raw), readAll(ex.getRequestBody()),
                ex.getRequestHeaders().getFirst("Authorization"), "http://" + host + "/",
                ex.getRequestHeaders().getFirst("Content-Type"));
    }

    static void write(HttpExchange ex, Reply reply) throws IOException {
        if (reply.contentType != null) {
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        if (reply.status == 204 || reply.body.length == 0) {
            ex.sendResponseHeaders(reply.status, -1);
        } else {
            ex.sendResponseHeaders(reply.status, reply.body.length);
            ex.getResponseBody().write(reply.body);
        }
        ex.close();
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    // JSON field readers that tolerate missing keys, nulls and strings holding numbers

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    static String str(JsonObject o, String key, String alt) {
        String v = str(o, key);
        return v != null ? v : str(o, alt);
    }

    static double num(JsonObject o, String key, double def) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) {
            return def;
        }
        try {
            return e.getAsDouble();
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    static long lng(JsonObject o, String key, long def) {
        return (long) num(o, key, def);
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) {
            return false;
        }
        return e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : "true".equalsIgnoreCase(e.getAsString());
    }

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    // Dates

    static String serverDate(long millis, ZoneId zone) {
        return SERVER_DATE.format(ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(millis), zone));
    }

    static String iso(long millis, ZoneId zone) {
        return ISO.format(ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(millis), zone));
    }

    /** yyyyMMddHHmmss in the zone, or an ISO date with an offset; -1 when neither parses. */
    static long parseDate(String text, ZoneId zone) {
        if (text == null || text.isEmpty()) {
            return -1;
        }
        try {
            if (text.length() == 14 && text.chars().allMatch(Character::isDigit)) {
                return LocalDateTime.parse(text, SERVER_DATE).atZone(zone).toInstant().toEpochMilli();
            }
            return ZonedDateTime.parse(text, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return -1;
        }
    }
}
