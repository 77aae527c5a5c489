// Stand-in for the app's servers: the geo services - Yandex geocoder and locator, 2GIS catalogue,
// TM geo service (time zones and address search) - answering from the addresses of the seed, in
// the shapes the app's parsers read.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class GeoApis {

    private final World world;
    private final StubServer server;

    GeoApis(World world, StubServer server) {
        this.world = world;
        this.server = server;
    }

    // Yandex: GET geocode?geocode=&sw=&lang=&results=, POST geolocation (form field json)

    Http.Reply yandex(Http.Request r) {
        // The apikey parameter is never read, so any request is answered, unlike the Yandex
        // Geocoder, which refuses requests without a valid key.
        switch (r.path) {
            case "geocode":
                return yandexGeocode(r);
            case "geolocation":
                return yandexLocate(r);
            default:
                return Http.Reply.json(404, error("unknown method " + r.path));
        }
    }

    private Http.Reply yandexGeocode(Http.Request r) {
        String geocode = r.q("geocode");
        if (geocode == null) {
            return Http.Reply.json(400, error("geocode is required"));
        }
        int results = (int) r.ql("results", 10);
        List<World.Place> found;
        World.City locality = null;
        double[] point = parseLonLat(geocode);
        if (point != null) {
            // Reverse geocoding: nearest houses and places, else the city around the point.
            found = world.nearest(point[0], point[1], 1000, results);
            if (found.isEmpty()) {
                World.City city = world.nearestCity(point[0], point[1]);
                if (city != null && World.distance(point[0], point[1], city.lat, city.lon) <= city.radius) {
                    locality = city;
                }
            }
        } else {
            double[] ref = parseLonLat(r.q("sw"));
            found = world.search(geocode, null, ref == null ? Double.NaN : ref[0], ref == null ? Double.NaN : ref[1],
                    0, results);
        }
        JsonArray features = new JsonArray();
        for (World.Place p : found) {
            features.add(yandexFeature(p));
        }
        if (locality != null) {
            features.add(yandexLocality(locality));
        }
        JsonObject meta = new JsonObject();
        JsonObject responseMeta = new JsonObject();
        responseMeta.addProperty("request", geocode);
        // This is the number of features actually returned, capped by results, whereas Yandex
        // reports here the total number of matches, which can exceed the page returned.
        responseMeta.addProperty("found", String.valueOf(features.size()));
        responseMeta.addProperty("results", String.valueOf(results));
        meta.add("GeocoderResponseMetaData", responseMeta);
        JsonObject collection = new JsonObject();
        collection.add("metaDataProperty", meta);
        collection.add("featureMember", features);
        JsonObject response = new JsonObject();
        response.add("GeoObjectCollection", collection);
        JsonObject root = new JsonObject();
        root.add("response", response);
        return Http.Reply.json(root);
    }

    private JsonObject yandexFeature(World.Place p) {
        World.City city = p.city;
        JsonObject locality = new JsonObject();
        locality.addProperty("LocalityName", city.name);
        if (p.street != null) {
            JsonObject thoroughfare = new JsonObject();
            thoroughfare.addProperty("ThoroughfareName", p.street);
            if (p.house != null) {
                JsonObject premise = new JsonObject();
                premise.addProperty("PremiseNumber", p.house);
                thoroughfare.add("Premise", premise);
            }
            locality.add("Thoroughfare", thoroughfare);
        } else if (p.district != null) {
            JsonObject dependent = new JsonObject();
            dependent.addProperty("DependentLocalityName", p.district);
            locality.add("DependentLocality", dependent);
        }
        String line = city.name + ", " + p.title();
        JsonObject geoObject = geoObject(p.yandexKind, "street".equals(p.kind) || "house".equals(p.kind)
                        ? p.title() : p.name,
                ("point".equals(p.kind) && p.district != null ? p.district + ", " : "") + city.name + ", " + city.country,
                line, city, locality, p.lat, p.lon);
        JsonObject feature = new JsonObject();
        feature.add("GeoObject", geoObject);
        return feature;
    }

    private JsonObject yandexLocality(World.City city) {
        JsonObject locality = new JsonObject();
        locality.addProperty("LocalityName", city.name);
        JsonObject feature = new JsonObject();
        feature.add("GeoObject", geoObject("locality", city.name, city.country, city.name, city, locality,
                city.lat, city.lon));
        return feature;
    }

    private static JsonObject geoObject(String kind, String name, String description, String addressLine,
                                        World.City city, JsonObject locality, double lat, double lon) {
        JsonObject area = new JsonObject();
        area.addProperty("AdministrativeAreaName", city.region);
        area.add("Locality", locality);
        JsonObject country = new JsonObject();
        country.addProperty("AddressLine", addressLine);
        // The country code is always RU whatever the city's country, unlike Yandex, which gives
        // the code of the country the object lies in.
        country.addProperty("CountryNameCode", "RU");
        country.addProperty("CountryName", city.country);
        country.add("AdministrativeArea", area);
        JsonObject details = new JsonObject();
        details.add("Country", country);
        JsonObject geocoderMeta = new JsonObject();
        geocoderMeta.addProperty("kind", kind);
        geocoderMeta.addProperty("text", city.country + ", " + addressLine);
        // Only exact or other are ever produced here, while Yandex also reports finer grades such
        // as number, near, range and street.
        geocoderMeta.addProperty("precision", "house".equals(kind) ? "exact" : "other");
        geocoderMeta.add("AddressDetails", details);
        JsonObject meta = new JsonObject();
        meta.add("GeocoderMetaData", geocoderMeta);
        JsonObject pos = new JsonObject();
        pos.addProperty("pos", coord(lon) + " " + coord(lat));
        JsonObject geoObject = new JsonObject();
        geoObject.add("metaDataProperty", meta);
        geoObject.addProperty("name", name);
        geoObject.addProperty("description", description);
        geoObject.add("Point", pos);
        return geoObject;
    }

    /**
     * Locator: weighs the known wifi networks and cells of the request by signal strength; with
     * none known, the position of the IP is the centre of the first city, coarsely.
     */
    private Http.Reply yandexLocate(Http.Request r) {
        String json = r.form.get("json");
        JsonObject body;
        try {
            body = JsonParser.parseString(json != null ? json : r.body).getAsJsonObject();
        } catch (RuntimeException e) {
            return Http.Reply.json(400, error("json is required"));
        }
        // The api_key that the Yandex Locator requires inside the json body is never checked here,
        // so a request without it still gets a position.
        JsonObject locator = Http.obj(world.seed, "locator");
        double sumLat = 0;
        double sumLon = 0;
        double sumWeight = 0;
        String type = null;
        for (JsonElement e : Http.arr(body, "wifi_networks")) {
            JsonObject w = e.getAsJsonObject();
            String mac = normalizeMac(Http.str(w, "mac"));
            for (JsonElement k : Http.arr(locator, "wifi")) {
                JsonObject known = k.getAsJsonObject();
                if (mac.equals(normalizeMac(Http.str(known, "mac")))) {
                    double weight = signalWeight(Http.num(w, "signal_strength", -80));
                    sumLat += Http.num(known, "lat", 0) * weight;
                    sumLon += Http.num(known, "lon", 0) * weight;
                    sumWeight += weight;
                    type = "wifi";
                }
            }
        }
        if (sumWeight == 0) {
            for (JsonElement e : Http.arr(body, "gsm_cells")) {
                JsonObject c = e.getAsJsonObject();
                for (JsonElement k : Http.arr(locator, "cells")) {
                    JsonObject known = k.getAsJsonObject();
                    if (Http.lng(c, "cellid", -1) == Http.lng(known, "cellid", -2)
                            && Http.lng(c, "lac", -1) == Http.lng(known, "lac", -2)
                            && Http.lng(c, "countrycode", -1) == Http.lng(known, "countrycode", -2)
                            && Http.lng(c, "operatorid", -1) == Http.lng(known, "operatorid", -2)) {
                        double weight = signalWeight(Http.num(c, "signal_strength", -90));
                        sumLat += Http.num(known, "lat", 0) * weight;
                        sumLon += Http.num(known, "lon", 0) * weight;
                        sumWeight += weight;
                        type = "gsm";
                    }
                }
            }
        }
        double lat;
        double lon;
        double precision;
        if (sumWeight > 0) {
            lat = sumLat / sumWeight;
            lon = sumLon / sumWeight;
            precision = "wifi".equals(type) ? 50 : 1000;
        } else {
            // With no known network the position is the centre of the first city of the seed, not
            // a location derived from the caller's IP address as in the Yandex Locator.
            World.City city = world.cities.values().iterator().next();
            lat = city.lat;
            lon = city.lon;
            precision = 20000;
            type = "ip";
        }
        JsonObject position = new JsonObject();
        position.addProperty("latitude", lat);
        position.addProperty("longitude", lon);
        position.addProperty("altitude", 0.0);
        position.addProperty("precision", precision);
        position.addProperty("altitude_precision", 30.0);
        position.addProperty("type", type);
        JsonObject root = new JsonObject();
        root.add("position", position);
        server.log("locator: " + type + " -> " + coord(lat) + "," + coord(lon));
        return Http.Reply.json(root);
    }

    private static double signalWeight(double dbm) {
        // -40 dBm (near) weighs far more than -100 dBm (far).
        return Math.pow(10, (dbm + 120) / 20.0);
    }

    private static String normalizeMac(String mac) {
        return mac == null ? "" : mac.replace("-", ":").toUpperCase(Locale.ROOT);
    }

    // 2GIS: GET 3.0/items?q=&location=lon,lat&radius=&type=&page_size=&key=

    Http.Reply doubleGis(Http.Request r) {
        if (!"3.0/items".equals(r.path)) {
            return Http.Reply.json(404, gisMeta(404, "unknown method"));
        }
        // Only the first page is ever served, because a page parameter is ignored, and the key
        // parameter is never checked, unlike 2GIS, which pages results and rejects a missing or
        // invalid key.
        int pageSize = (int) Math.max(1, Math.min(50, r.ql("page_size", 10)));
        double[] ref = parseLonLat(r.q("location"));
        double radius = r.qd("radius", 0);
        List<String> types = new ArrayList<>();
        if (r.q("type") != null) {
            for (String t : r.q("type").split(",")) {
                types.add(t.trim());
            }
        }
        List<World.Place> found;
        if (r.q("q") == null) {
            if (ref == null) {
                return Http.Reply.json(gisMeta(400, "q or location is required"));
            }
            found = world.nearest(ref[0], ref[1], radius > 0 ? radius : 1000, 0);
        } else {
            found = world.search(r.q("q"), null, ref == null ? Double.NaN : ref[0], ref == null ? Double.NaN : ref[1],
                    radius, 0);
        }
        JsonArray items = new JsonArray();
        for (World.Place p : found) {
            if (!types.isEmpty() && !types.contains(p.gisType)) {
                continue;
            }
            if (items.size() >= pageSize) {
                break;
            }
            items.add(gisItem(p));
        }
        if (items.size() == 0) {
            return Http.Reply.json(gisMeta(404, "Results not found"));
        }
        JsonObject root = gisMeta(200, null);
        JsonObject result = new JsonObject();
        // This counts only the items on this page, whereas 2GIS gives the total number of matches
        // across all pages.
        result.addProperty("total", items.size());
        result.add("items", items);
        root.add("result", result);
        return Http.Reply.json(root);
    }

    private static JsonObject gisMeta(int code, String message) {
        JsonObject meta = new JsonObject();
        meta.addProperty("api_version", "3.0");
        meta.addProperty("code", code);
        if (message != null) {
            JsonObject error = new JsonObject();
            error.addProperty("type", code == 404 ? "itemNotFound" : "paramsValidationError");
            error.addProperty("message", message);
            meta.add("error", error);
        }
        JsonObject root = new JsonObject();
        root.add("meta", meta);
        return root;
    }

    private JsonObject gisItem(World.Place p) {
        JsonObject item = new JsonObject();
        item.addProperty("id", p.gisType + "-" + Math.abs((p.title() + p.lat + p.lon).hashCode()));
        item.addProperty("type", p.gisType);
        JsonArray admDiv = new JsonArray();
        admDiv.add(admDiv("city", p.city.name));
        if (p.district != null) {
            admDiv.add(admDiv("district", p.district));
        }
        item.add("adm_div", admDiv);
        String shortStreet = p.streetShort != null ? p.streetShort : p.street;
        switch (p.gisType) {
            case "building":
                item.addProperty("name", shortStreet + ", " + p.house);
                item.addProperty("full_name", p.city.name + ", " + shortStreet + ", " + p.house);
                item.add("address", gisAddress(p.street, p.house));
                item.add("geometry", selection(p.lat, p.lon));
                break;
            case "street":
                item.addProperty("name", p.street);
                item.addProperty("full_name", p.city.name + ", " + p.street);
                item.add("geometry", selection(p.lat, p.lon));
                break;
            case "branch":
                item.addProperty("name", p.name);
                item.addProperty("full_name", p.city.name + ", " + p.name);
                if (p.street != null && p.house != null) {
                    item.add("address", gisAddress(p.street, p.house));
                }
                JsonObject point = new JsonObject();
                point.addProperty("lat", p.lat);
                point.addProperty("lon", p.lon);
                item.add("point", point);
                break;
            case "station":
            case "station_platform":
                item.addProperty("name", p.name);
                item.addProperty("full_name", p.city.name + ", " + p.name);
                JsonObject platform = new JsonObject();
                platform.add("geometry", selection(p.lat, p.lon));
                JsonArray routeTypes = new JsonArray();
                p.routeTypes.forEach(routeTypes::add);
                platform.add("route_types", routeTypes);
                JsonArray platforms = new JsonArray();
                platforms.add(platform);
                item.add("platforms", platforms);
                break;
            default:
                item.addProperty("name", p.name);
                item.addProperty("full_name", p.city.name + ", " + p.name);
                item.add("geometry", selection(p.lat, p.lon));
        }
        return item;
    }

    private static JsonObject admDiv(String type, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("name", name);
        return o;
    }

    private static JsonObject gisAddress(String street, String house) {
        JsonObject component = new JsonObject();
        component.addProperty("type", "street_number");
        component.addProperty("street", street);
        component.addProperty("number", house);
        JsonArray components = new JsonArray();
        components.add(component);
        JsonObject address = new JsonObject();
        address.add("components", components);
        return address;
    }

    private static JsonObject selection(double lat, double lon) {
        JsonObject geometry = new JsonObject();
        geometry.addProperty("selection", "POINT(" + coord(lon) + " " + coord(lat) + ")");
        return geometry;
    }

    // TM geo service: GET reverse?lat=&lon=, search?q=&city=&limit=&lat=&lon=&radius=, lookup?city=&street=&house=

    Http.Reply geo(Http.Request r) {
        switch (r.path) {
            case "reverse": {
                double lat = r.qd("lat", Double.NaN);
                double lon = r.qd("lon", Double.NaN);
                if (Double.isNaN(lat) || Double.isNaN(lon)) {
                    return Http.Reply.json(400, error("lat and lon are required"));
                }
                World.City city = world.nearestCity(lat, lon);
                ZoneId zone = city != null ? city.zone : ZoneId.systemDefault();
                JsonObject root = new JsonObject();
                root.addProperty("timezone", zone.getId());
                root.addProperty("utc_offset", zone.getRules().getOffset(Instant.now()).getTotalSeconds() / 60);
                root.add("addresses", tmAddresses(world.nearest(lat, lon, 300, 5), lat, lon));
                return Http.Reply.json(root);
            }
            case "search": {
                if (r.q("q") == null) {
                    return Http.Reply.json(400, error("q is required"));
                }
                double lat = r.qd("lat", 0);
                double lon = r.qd("lon", 0);
                boolean hasRef = lat != 0 || lon != 0;
                List<String> categories = null;
                if (r.q("categories") != null) {
                    categories = new ArrayList<>();
                    for (String c : r.q("categories").split(",")) {
                        categories.add(c.trim());
                    }
                }
                List<World.Place> found = world.search(r.q("q"), world.cityByName(r.q("city")), categories,
                        "wild".equals(r.q("mode")), hasRef ? lat : Double.NaN, hasRef ? lon : Double.NaN,
                        r.qd("radius", 0), (int) r.ql("limit", 10));
                JsonObject root = new JsonObject();
                root.add("addresses", tmAddresses(found, hasRef ? lat : Double.NaN, lon));
                return Http.Reply.json(root);
            }
            case "lookup": {
                List<World.Place> found = world.lookup(r.q("city"), r.q("street"), r.q("house"), (int) r.ql("limit", 10));
                JsonObject root = new JsonObject();
                root.add("addresses", tmAddresses(found, Double.NaN, Double.NaN));
                return Http.Reply.json(root);
            }
            default:
                return Http.Reply.json(404, error("unknown method " + r.path));
        }
    }

    private static JsonArray tmAddresses(List<World.Place> places, double lat, double lon) {
        JsonArray list = new JsonArray();
        for (World.Place p : places) {
            JsonObject a = new JsonObject();
            a.addProperty("kind", p.kind);
            a.addProperty("category", "point".equals(p.kind) ? p.yandexKind : p.kind);
            a.addProperty("name", p.title());
            a.addProperty("city", p.city.name);
            a.addProperty("district", p.district);
            a.addProperty("street", p.street);
            a.addProperty("house", p.house);
            a.addProperty("lat", p.lat);
            a.addProperty("lon", p.lon);
            if (!Double.isNaN(lat)) {
                a.addProperty("distance", Math.round(World.distance(lat, lon, p.lat, p.lon)));
            }
            list.add(a);
        }
        return list;
    }

    // helpers

    /** "lon,lat" (Yandex and 2GIS order) as {lat, lon}; null when it is not two numbers. */
    static double[] parseLonLat(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.trim().split("\\s*[, ]\\s*");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new double[]{Double.parseDouble(parts[1]), Double.parseDouble(parts[0])};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String coord(double value) {
        return String.format(Locale.US, "%.6f", value);
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }
}
