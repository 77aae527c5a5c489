// Stand-in for the app's servers: the world it serves from its seed file - cities, taxi companies,
// crews (with live positions), streets, houses and places - and the geometry and address search
// over them that the geocoder answers are built from.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class World {

    static final double EARTH_RADIUS_M = 6371000.0;

    final JsonObject seed;
    final Map<Integer, City> cities = new LinkedHashMap<>();
    final Map<String, Company> companies = new LinkedHashMap<>();
    final Map<Long, Crew> crews = new LinkedHashMap<>();
    final List<Place> places = new ArrayList<>();

    static final class City {
        int id;
        String name;
        String region;
        String country;
        ZoneId zone;
        double lat;
        double lon;
        double radius;
    }

    static final class Company {
        String tmKey;
        JsonObject json;
        final List<City> cities = new ArrayList<>();
        final Map<Integer, JsonObject> tariffs = new LinkedHashMap<>();

        ZoneId zone() {
            return cities.isEmpty() ? ZoneId.systemDefault() : cities.get(0).zone;
        }

        long timestamp() {
            return Http.lng(json, "timestamp", 1);
        }

        JsonArray array(String key) {
            return Http.arr(json, key);
        }

        JsonObject crewGroup(int id) {
            for (JsonElement e : array("crew_groups")) {
                if (Http.lng(e.getAsJsonObject(), "id", -1) == id) {
                    return e.getAsJsonObject();
                }
            }
            return null;
        }

        JsonObject crewProp(long id) {
            for (JsonElement e : array("crew_props")) {
                if (Http.lng(e.getAsJsonObject(), "id", -1) == id) {
                    return e.getAsJsonObject();
                }
            }
            return null;
        }

        JsonObject bundleType(long id) {
            for (JsonElement e : array("bundle_types")) {
                if (Http.lng(e.getAsJsonObject(), "id", -1) == id) {
                    return e.getAsJsonObject();
                }
            }
            return null;
        }

        boolean option(String key) {
            return Http.bool(Http.obj(json, "options"), key);
        }
    }

    /** A car with its driver. Position and track change as it drives. */
    static final class Crew {
        long id;
        String tmKey;
        int groupId;
        JsonObject info;
        double lat;
        double lon;
        String status;
        long orderId;
        double ratingSum;
        int ratingCount;
        final List<TrackPoint> track = new ArrayList<>();

        boolean isFree() {
            return "free".equals(status) && orderId == 0;
        }

        double rating() {
            return ratingCount == 0 ? Http.num(info, "rating", 5) : ratingSum / ratingCount;
        }

        void moveTo(double newLat, double newLon, long now) {
            lat = newLat;
            lon = newLon;
            long previous = track.isEmpty() ? now : track.get(track.size() - 1).time;
            track.add(new TrackPoint(newLat, newLon, now, now - previous));
            if (track.size() > 500) {
                track.remove(0);
            }
        }
    }

    static final class TrackPoint {
        final double lat;
        final double lon;
        final long time;
        final long duration;

        TrackPoint(double lat, double lon, long time, long duration) {
            this.lat = lat;
            this.lon = lon;
            this.time = time;
            this.duration = duration;
        }
    }

    /** A searchable address: a house, a street or a named place. */
    static final class Place {
        String kind;        // house | street | point
        String yandexKind;  // house | street | airport | railway | metro | poi | vegetation ...
        String gisType;     // building | street | branch | station | attraction
        String name;        // place name (points) or street name
        String street;
        String streetShort;
        String house;
        String district;
        City city;
        double lat;
        double lon;
        List<String> routeTypes = new ArrayList<>();
        String searchText;

        /** "Тверская улица, 7", "Тверская улица" or the place name. */
        String title() {
            if ("house".equals(kind)) {
                return street + ", " + house;
            }
            return "street".equals(kind) ? street : name;
        }
    }

    World(JsonObject seed) {
        this.seed = seed;
        for (JsonElement e : Http.arr(seed, "cities")) {
            JsonObject o = e.getAsJsonObject();
            City c = new City();
            c.id = (int) Http.lng(o, "id", 0);
            c.name = Http.str(o, "name");
            c.region = Http.str(o, "region");
            c.country = Http.str(o, "country");
            c.zone = ZoneId.of(Http.str(o, "timezone"));
            c.lat = Http.num(o, "lat", 0);
            c.lon = Http.num(o, "lon", 0);
            c.radius = Http.num(o, "radius_m", 50000);
            cities.put(c.id, c);
        }
        for (JsonElement e : Http.arr(seed, "companies")) {
            JsonObject o = e.getAsJsonObject();
            Company company = new Company();
            company.tmKey = Http.str(o, "tm_key");
            company.json = o;
            for (JsonElement id : Http.arr(o, "city_ids")) {
                City city = cities.get(id.getAsInt());
                if (city != null) {
                    company.cities.add(city);
                }
            }
            for (JsonElement t : Http.arr(o, "tariffs")) {
                company.tariffs.put((int) Http.lng(t.getAsJsonObject(), "crew_group_id", 0), t.getAsJsonObject());
            }
            for (JsonElement c : Http.arr(o, "crews")) {
                JsonObject co = c.getAsJsonObject();
                Crew crew = new Crew();
                crew.id = Http.lng(co, "id", 0);
                crew.tmKey = company.tmKey;
                crew.groupId = (int) Http.lng(co, "crew_group_id", 0);
                crew.info = co;
                crew.lat = Http.num(co, "lat", 0);
                crew.lon = Http.num(co, "lon", 0);
                crew.status = Http.str(co, "status") == null ? "free" : Http.str(co, "status");
                crews.put(crew.id, crew);
            }
            companies.put(company.tmKey, company);
        }
        loadPlaces();
    }

    static World load() {
        return new World(readSeed());
    }

    /**
     * The seed from the class path (/stubserver/seed.json, where the test resources put it), else
     * from the file named by the property stubserver.seed, else from the source tree.
     */
    static JsonObject readSeed() {
        try (InputStream in = World.class.getResourceAsStream("/stubserver/seed.json")) {
            if (in != null) {
                return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (IOException ignored) {
            // fall through to the file system
        }
        List<Path> candidates = new ArrayList<>();
        String property = System.getProperty("stubserver.seed");
        if (property != null) {
            candidates.add(Paths.get(property));
        }
        candidates.add(Paths.get("stubs/server/resources/stubserver/seed.json"));
        candidates.add(Paths.get("resources/stubserver/seed.json"));
        for (Path p : candidates) {
            if (Files.isRegularFile(p)) {
                try {
                    return JsonParser.parseString(Files.readString(p, StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (IOException e) {
                    throw new IllegalStateException("cannot read seed " + p, e);
                }
            }
        }
        throw new IllegalStateException("seed.json not found (class path /stubserver/seed.json or -Dstubserver.seed)");
    }

    private void loadPlaces() {
        for (JsonElement e : Http.arr(seed, "streets")) {
            JsonObject o = e.getAsJsonObject();
            City city = cities.get((int) Http.lng(o, "city_id", 0));
            JsonArray from = Http.arr(o, "from");
            JsonArray to = Http.arr(o, "to");
            double lat1 = from.get(0).getAsDouble();
            double lon1 = from.get(1).getAsDouble();
            double lat2 = to.get(0).getAsDouble();
            double lon2 = to.get(1).getAsDouble();
            Place street = new Place();
            street.kind = "street";
            street.yandexKind = "street";
            street.gisType = "street";
            street.street = Http.str(o, "name");
            street.streetShort = Http.str(o, "short");
            street.name = street.street;
            street.district = Http.str(o, "district");
            street.city = city;
            street.lat = (lat1 + lat2) / 2;
            street.lon = (lon1 + lon2) / 2;
            street.searchText = normalize(street.street + " " + street.streetShort);
            places.add(street);
            JsonArray houses = Http.arr(o, "houses");
            for (int i = 0; i < houses.size(); i++) {
                // Houses are spread evenly along the street in the order given.
                double f = houses.size() == 1 ? 0.5 : (double) i / (houses.size() - 1);
                Place house = new Place();
                house.kind = "house";
                house.yandexKind = "house";
                house.gisType = "building";
                house.street = street.street;
                house.streetShort = street.streetShort;
                house.name = street.street + ", " + houses.get(i).getAsString();
                house.house = houses.get(i).getAsString();
                house.district = street.district;
                house.city = city;
                house.lat = lat1 + (lat2 - lat1) * f;
                house.lon = lon1 + (lon2 - lon1) * f;
                house.searchText = street.searchText;
                places.add(house);
            }
        }
        for (JsonElement e : Http.arr(seed, "places")) {
            JsonObject o = e.getAsJsonObject();
            Place p = new Place();
            p.kind = "point";
            p.yandexKind = Http.str(o, "kind") == null ? "other" : Http.str(o, "kind");
            p.gisType = Http.str(o, "gis_type") == null ? "branch" : Http.str(o, "gis_type");
            p.name = Http.str(o, "name");
            p.street = Http.str(o, "street");
            p.house = Http.str(o, "house");
            p.district = Http.str(o, "district");
            p.city = cities.get((int) Http.lng(o, "city_id", 0));
            p.lat = Http.num(o, "lat", 0);
            p.lon = Http.num(o, "lon", 0);
            for (JsonElement r : Http.arr(o, "route_types")) {
                p.routeTypes.add(r.getAsString());
            }
            p.searchText = normalize(p.name + (p.street != null ? " " + p.street : ""));
            places.add(p);
        }
    }

    Company company(String tmKey) {
        if (tmKey != null && companies.containsKey(tmKey)) {
            return companies.get(tmKey);
        }
        return null;
    }

    Company defaultCompany() {
        return companies.values().iterator().next();
    }

    /** The city whose centre is nearest to the point. */
    City nearestCity(double lat, double lon) {
        City best = null;
        double bestDistance = Double.MAX_VALUE;
        for (City c : cities.values()) {
            double d = distance(lat, lon, c.lat, c.lon);
            if (d < bestDistance) {
                bestDistance = d;
                best = c;
            }
        }
        return best;
    }

    City cityByName(String name) {
        if (name == null) {
            return null;
        }
        String n = normalize(name);
        for (City c : cities.values()) {
            if (normalize(c.name).equals(n)) {
                return c;
            }
        }
        return null;
    }

    // Address search

    private static final String[] STOP_WORDS = {"улица", "ул", "проспект", "пр", "пр-т", "просп", "переулок",
            "пер", "площадь", "пл", "дом", "д", "город", "г", "россия"};

    static String normalize(String s) {
        if (s == null) {
            return "";
        }
        String n = s.toLowerCase(Locale.ROOT).replace('ё', 'е')
                .replaceAll("[,.;:()«»\"'/\\\\*]", " ").replaceAll("\\s+", " ").trim();
        return n;
    }

    /**
     * Free-text search. A token with digits is the house; the other tokens must each start a word
     * of the street or place name (words like "улица" and a city name are ignored). With a house
     * the matching houses come back, without one the streets and places. Nearest to the reference
     * point first when it is given (refLat/refLon not NaN); radius (metres, 0 = any) limits them.
     */
    List<Place> search(String query, City city, double refLat, double refLon, double radius, int limit) {
        return search(query, city, null, true, refLat, refLon, radius, limit);
    }

    /**
     * As above; categories (null = any) keeps only points of those kinds (airport, railway, ...),
     * and without wild the words must be whole words of the name.
     */
    List<Place> search(String query, City city, List<String> categories, boolean wild, double refLat, double refLon,
                       double radius, int limit) {
        List<Place> result = new ArrayList<>();
        String q = normalize(query);
        if (q.isEmpty()) {
            return result;
        }
        List<String> words = new ArrayList<>();
        String house = null;
        for (String token : q.split(" ")) {
            if (token.isEmpty() || isStopWord(token)) {
                continue;
            }
            City named = cityByName(token);
            if (named != null) {
                if (city == null) {
                    city = named;
                }
                continue;
            }
            if (token.matches(".*\\d.*") && house == null && !words.isEmpty()) {
                house = token;
            } else {
                words.add(token);
            }
        }
        if (words.isEmpty()) {
            return result;
        }
        for (Place p : places) {
            if (city != null && p.city != city) {
                continue;
            }
            if (house != null ? !"house".equals(p.kind) : "house".equals(p.kind)) {
                continue;
            }
            if ("point".equals(p.kind) && categories != null && !categories.contains(p.yandexKind)) {
                continue;
            }
            if (!matchesWords(p.searchText, words, wild)) {
                continue;
            }
            if (house != null && !p.house.toLowerCase(Locale.ROOT).startsWith(house)) {
                continue;
            }
            if (radius > 0 && !Double.isNaN(refLat) && distance(refLat, refLon, p.lat, p.lon) > radius) {
                continue;
            }
            result.add(p);
        }
        final String houseToken = house;
        Comparator<Place> order = Comparator.comparingInt(p -> houseToken != null && houseToken.equalsIgnoreCase(p.house) ? 0 : 1);
        if (!Double.isNaN(refLat)) {
            order = order.thenComparingDouble(p -> distance(refLat, refLon, p.lat, p.lon));
        } else {
            order = order.thenComparing(p -> p.title());
        }
        result.sort(order);
        return limit > 0 && result.size() > limit ? new ArrayList<>(result.subList(0, limit)) : result;
    }

    /** Structured lookup: street words plus an optional house, in an optional city. */
    List<Place> lookup(String cityName, String street, String house, int limit) {
        City city = cityByName(cityName);
        String query = (street == null ? "" : street) + (house == null ? "" : " " + house);
        return search(query, city, Double.NaN, Double.NaN, 0, limit);
    }

    /** Houses and places nearest to the point, within maxDistance metres. */
    List<Place> nearest(double lat, double lon, double maxDistance, int limit) {
        List<Place> result = new ArrayList<>();
        for (Place p : places) {
            if (!"street".equals(p.kind) && distance(lat, lon, p.lat, p.lon) <= maxDistance) {
                result.add(p);
            }
        }
        result.sort(Comparator.comparingDouble(p -> distance(lat, lon, p.lat, p.lon)));
        return limit > 0 && result.size() > limit ? new ArrayList<>(result.subList(0, limit)) : result;
    }

    private static boolean isStopWord(String token) {
        for (String s : STOP_WORDS) {
            if (s.equals(token)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesWords(String text, List<String> words, boolean wild) {
        String[] have = text.split(" ");
        for (String w : words) {
            boolean found = false;
            for (String h : have) {
                if (wild ? h.startsWith(w) : h.equals(w)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    // Geometry

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The polyline through the points with a vertex at least every step metres. */
    static List<double[]> polyline(List<double[]> points, double step) {
        List<double[]> line = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            double[] p = points.get(i);
            if (i > 0) {
                double[] prev = points.get(i - 1);
                double d = distance(prev[0], prev[1], p[0], p[1]);
                int parts = (int) Math.ceil(d / step);
                for (int k = 1; k < parts; k++) {
                    double f = (double) k / parts;
                    line.add(new double[]{prev[0] + (p[0] - prev[0]) * f, prev[1] + (p[1] - prev[1]) * f});
                }
            }
            line.add(p);
        }
        return line;
    }

    static double length(List<double[]> line) {
        double total = 0;
        for (int i = 1; i < line.size(); i++) {
            total += distance(line.get(i - 1)[0], line.get(i - 1)[1], line.get(i)[0], line.get(i)[1]);
        }
        return total;
    }

    /** The point meters along the line from its start (the end when the line is shorter). */
    static double[] along(List<double[]> line, double meters) {
        double left = meters;
        for (int i = 1; i < line.size(); i++) {
            double[] a = line.get(i - 1);
            double[] b = line.get(i);
            double d = distance(a[0], a[1], b[0], b[1]);
            if (left <= d && d > 0) {
                double f = left / d;
                return new double[]{a[0] + (b[0] - a[0]) * f, a[1] + (b[1] - a[1]) * f};
            }
            left -= d;
        }
        return line.get(line.size() - 1);
    }

    /** A step of meters from (lat, lon) towards the target, stopping at it. */
    static double[] toward(double lat, double lon, double targetLat, double targetLon, double meters) {
        double d = distance(lat, lon, targetLat, targetLon);
        if (d <= meters || d == 0) {
            return new double[]{targetLat, targetLon};
        }
        double f = meters / d;
        return new double[]{lat + (targetLat - lat) * f, lon + (targetLon - lon) * f};
    }
}
