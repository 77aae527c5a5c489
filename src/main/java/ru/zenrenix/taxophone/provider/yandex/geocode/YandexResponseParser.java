/*
 * Converts Yandex geocoder JSON into Address objects. Both list methods walk response →
 * GeoObjectCollection → featureMember and hand entries to parseGeoObject. It reads the point, the
 * kind and the AddressDetails hierarchy (Country, AdministrativeArea, SubAdministrativeArea,
 * Locality, DependentLocality, Thoroughfare, Premise) to build a GeocodeResult with street, house
 * number, city, title and subtitle. The class holds no state, so the forward and reverse geocoders
 * each share one static instance. Parsing failures are logged and yield a shorter or empty list.
 */
package ru.zenrenix.taxophone.provider.yandex.geocode;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;

import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.vtm.model.GeoObject.GeoPoint;
import ru.zenrenix.taxophone.provider.address.model.GeocodeResult;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.search.AddressSource;

class YandexResponseParser {
    /**
     * Missing keys read as an empty string, so the city fallback treats an absent LocalityName
     * like an empty one.
     */
    private String getString(JsonObject object, String key) {
        return getStringOrDefault(object, key, "");
    }

    private String getStringOrDefault(JsonObject object, String key, String defValue) {
        return object.has(key) ? object.get(key).getAsString() : defValue;
    }

    /**
     * Treats keys as a path: every key but the last must name an object, and the last names the
     * string. For {"Thoroughfare","Premise","PremiseNumber"} it takes object.Thoroughfare, then
     * .Premise, then reads PremiseNumber. A null object, an empty key array or any missing key
     * gives null, which is why callers may pass a DependentLocality that does not exist.
     */
    private String getNestedString(JsonObject object, String[] keys) {
        String value = null;
        if (object != null && keys.length >= 1) {
            if (keys.length == 1) {
                value = getStringOrDefault(object, keys[0], null);
            } else if (object.has(keys[0])) {
                JsonObject nestedObj = object.getAsJsonObject(keys[0]);
                // Starts at 1 and stops before the last index because the first key was consumed
                // above and the last is read as a string below.
                for (int i = 1; i < keys.length - 1; ++i) {
                    if (nestedObj.has(keys[i])) {
                        nestedObj = nestedObj.getAsJsonObject(keys[i]);
                    } else {
                        return null;
                    }
                }
                value = getStringOrDefault(nestedObj, keys[keys.length - 1], null);
            }
        }
        return value;
    }

    private GeoPoint parsePoint(JsonObject geoObject) {
        GeoPoint point = null;
        if (geoObject.has("Point")) {
            String coord= geoObject.getAsJsonObject("Point").get("pos").getAsString();
            // pos holds longitude first, then latitude, separated by a space: "37.62 55.75" gives
            // lat 55.75 and lon 37.62. With no Point the method returns null.
            String[] coordinates = coord.split(" ");
            double lat = Double.parseDouble(coordinates[1]);
            double lon = Double.parseDouble(coordinates[0]);
            point = new GeoPoint(lat, lon);
        }
        return point;
    }

    /**
     * Folds Yandex kind strings into three place kinds: house, and street or route, are singled
     * out, and every other value, listed or not, becomes POINT.
     */
    private Address.PlaceKind parseKind(String kindStr) {
        Address.PlaceKind kind;
        switch (kindStr) {
            case "house":
                kind = Address.PlaceKind.HOUSE;
                break;
            case "route":
            case "street":
                kind = Address.PlaceKind.STREET;
                break;
            case "locality":
            case "province":
            case "area":
            case "district":
            case "other":
            case "metro":
            case "hydro":
            case "km":
            case "railway":
            case "vegetation":
            case "airport":
            case "cemetery":
            case "bridge":
            case "country":
            case "poi":
                kind = Address.PlaceKind.POINT;
                break;
            default:
                kind = Address.PlaceKind.POINT;
        }
        return kind;
    }

    /**
     * element is one featureMember entry wrapping a GeoObject. The point, description and kind are
     * read before the try, so a missing GeoObject, metaDataProperty, GeocoderMetaData or kind
     * escapes to the list parser instead of reaching the fallback below.
     */
    private GeocodeResult parseGeoObject(JsonElement element) throws JsonParseException {
        JsonObject geoObjectCollection = element.getAsJsonObject();
        JsonObject geoObject = geoObjectCollection.getAsJsonObject("GeoObject");
        GeoPoint point = parsePoint(geoObject);
        String description = getStringOrDefault(geoObject, "description", null);
        JsonObject meta = geoObject.getAsJsonObject("metaDataProperty");
        JsonObject geoCoderMeta = meta.getAsJsonObject("GeocoderMetaData");
        Address.PlaceKind kind = parseKind(geoCoderMeta.get("kind").getAsString());
        String city;
        String region;
        String street = null;
        String premiseName;
        String title;
        try {
            // A missing mandatory field anywhere in the address hierarchy throws a
            // RuntimeException from these chained reads and lands in the catch below.
            JsonObject country = geoCoderMeta.getAsJsonObject("AddressDetails").getAsJsonObject("Country");
            title = country.get("AddressLine").getAsString();
            String subAdminAreaName = "";
            JsonObject administrativeArea = country.getAsJsonObject("AdministrativeArea");
            JsonElement localityObj;
            // Without an AdministrativeArea the Locality sits directly under Country and no region
            // is known; with a SubAdministrativeArea the Locality sits one level deeper.
            if (administrativeArea != null) {
                region = administrativeArea.get("AdministrativeAreaName").getAsString();
                JsonObject subAdminArea = administrativeArea.getAsJsonObject("SubAdministrativeArea");
                if (subAdminArea == null) {
                    localityObj = administrativeArea.get("Locality");
                } else {
                    localityObj= subAdminArea.get("Locality");
                    subAdminAreaName = subAdminArea.get("SubAdministrativeAreaName").getAsString();
                }
            } else {
                region = null;
                localityObj = country.get("Locality");
            }

            // A missing Locality, or one that is not an object, takes the else branch and yields a
            // result with no street, house number or city.
            if (localityObj instanceof JsonObject) {
                JsonObject localityObject = (JsonObject) localityObj;
                JsonObject dependentLocality = localityObject.getAsJsonObject("DependentLocality");
                String locality = getString(localityObject, "LocalityName");
                String dependentLocalityName = null;
                if (dependentLocality != null) {
                    dependentLocalityName = dependentLocality.get("DependentLocalityName").getAsString();
                }
                // Streets and points outside a named locality fall back to the sub-administrative
                // area name, then to the region, while a house keeps LocalityName even when it is
                // empty. For example, a STREET with an empty LocalityName,
                // SubAdministrativeAreaName "A" and region "B" gets city "A".
                switch (kind) {
                    case STREET:
                    case POINT:
                        if (TextUtils.isEmpty(locality)) {
                            if (!TextUtils.isEmpty(subAdminAreaName)) {
                                city = subAdminAreaName;
                            } else {
                                city = region;
                            }
                        } else {
                            city = locality;
                        }
                        break;
                    default:
                        city = locality;
                }
                // Thoroughfare data may sit under the Locality or under its DependentLocality, and
                // the Locality is tried first.
                street = getNestedString(localityObject, new String[] {"Thoroughfare", "ThoroughfareName"});
                if (street == null) {
                    street = getNestedString(dependentLocality, new String[] {"Thoroughfare", "ThoroughfareName"});
                }
                premiseName = getNestedString(localityObject, new String[] {"Thoroughfare", "Premise", "PremiseNumber"});
                if (premiseName == null) {
                    premiseName = getNestedString(dependentLocality, new String[] {"Thoroughfare", "Premise", "PremiseNumber"});
                }
                // The GeoObject name replaces the AddressLine title when it is present and
                // non-empty; it is also the last-resort street below.
                String objectName = geoObject.get("name").getAsString();
                if (!TextUtils.isEmpty(objectName)) {
                    title = objectName;
                }

                // Fills gaps by kind. STREET and HOUSE take the DependentLocality name, then the
                // object name, as street. HOUSE also tries a Premise directly under
                // DependentLocality and ends with an empty house number rather than null. POINT
                // keeps whatever was found.
                switch (kind) {
                    case POINT:
                        break;
                    case STREET:
                        if (street == null) {
                            street = dependentLocalityName;
                        }
                        if (street == null) {
                            street = objectName;
                        }
                        break;
                    case HOUSE:
                        if (street == null) {
                            street = dependentLocalityName;
                        }
                        if (premiseName == null) {
                            premiseName = getNestedString(dependentLocality, new String[] {"Premise", "PremiseNumber"});
                        }
                        if (street == null) {
                            street = objectName;
                        }
                        if (premiseName == null) {
                            premiseName = "";
                        }
                        break;
                }

                // Turns a null city, for example when the region fallback was null, into an empty
                // string.
                city = TextUtils.isEmpty(city) ? "" : city;
            } else {
                // без населённого пункта заголовком служит название района или адресная строка
                if (subAdminAreaName == null || TextUtils.isEmpty(subAdminAreaName)) {
                    subAdminAreaName = title;
                }
                return new GeocodeResult(null, null, null, subAdminAreaName, subAdminAreaName, description, point, kind, AddressSource.DataSourceType.YANDEX);
            }
        } catch (RuntimeException e) {
            Logger.getInstance().logException(e);
            title = geoObject.get("name").getAsString();
            city = premiseName = null;
        }

        // The subtitle is the raw name, or null when absent, even if the name already served as
        // the title.
        String subTitle = getStringOrDefault(geoObject, "name", null);
        GeoPoint geoPoint = kind == Address.PlaceKind.STREET ? null : point; // не указываем точку для улиц
        return new GeocodeResult(street, premiseName, city, title, subTitle, description, geoPoint, kind, AddressSource.DataSourceType.YANDEX);
    }

    /**
     * Parses featureMember entries in order. The first entry that throws is logged and ends the
     * loop, so earlier results are returned and later entries are dropped. A null response gives
     * an empty list.
     */
    ArrayList<Address> parseSearchResults(JsonElement response) {
        ArrayList<Address> addresses = new ArrayList<>();
        if (response == null) {
            return addresses;
        }

        try {
            JsonObject responseObject = response.getAsJsonObject();
            JsonObject responseObj = responseObject.getAsJsonObject("response");
            JsonObject geoObjectCollection = responseObj.getAsJsonObject("GeoObjectCollection");
            JsonArray features = geoObjectCollection.getAsJsonArray("featureMember");

            for (JsonElement feature : features) {
                GeocodeResult geocodeResult = parseGeoObject(feature);
                addresses.add(geocodeResult);
            }
        } catch (Exception e) {
            Logger.getInstance().logException(e);
        }
        return addresses;
    }

    /**
     * Parses only featureMember[0]. An empty array makes get(0) throw, which is logged and leaves
     * an empty list.
     */
    ArrayList<Address> parseFirstResult(JsonElement response) {
        ArrayList<Address> addresses = new ArrayList<>();
        if (response == null) {
            return addresses;
        }

        try {
            JsonObject responseObject = response.getAsJsonObject();
            JsonObject responseObj = responseObject.getAsJsonObject("response");
            JsonObject geoObjectCollection = responseObj.getAsJsonObject("GeoObjectCollection");
            JsonArray features = geoObjectCollection.getAsJsonArray("featureMember");

            JsonElement featureElement = features.get(0);
            GeocodeResult geocodeResult = parseGeoObject(featureElement);
            addresses.add(geocodeResult);
        } catch (Exception e) {
            Logger.getInstance().logException(e);
        }
        return addresses;
    }
}
