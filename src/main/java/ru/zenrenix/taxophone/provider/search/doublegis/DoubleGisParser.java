/*
 * Turns a 2GIS JSON response into PlaceAddress objects tagged with the DOUBLE_GIS source.
 * parseItems first checks for a result object and a meta code of 200, then walks result.items.
 * Each item takes its city and area from the administrative divisions and its street, house or
 * name according to the item type. Coordinates come from the item geometry, its first station
 * platform or a branch point, and place and object kinds are derived from what was found. Items
 * without coordinates are dropped, an exception on one item is logged and loses only that item,
 * and the parser keeps no state.
 */
package ru.zenrenix.taxophone.provider.search.doublegis;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.vtm.model.GeoObject.GeoPoint;
import ru.zenrenix.taxophone.provider.address.model.PlaceAddress;
import ru.zenrenix.taxophone.provider.search.AddressSettings;
import ru.zenrenix.taxophone.provider.search.AddressSource;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.util.StringUtils;

/**
 * Парсер json-ответов от api 2GIS.
 */

class DoubleGisParser {

    /**
     * Reads the "selection" text of a geometry object, takes what lies inside POINT(...) and
     * splits it on single spaces. For "POINT(10.5 20.25)" the first number goes to lat and the
     * second to lng. A null object, non-matching text or fewer than two numbers leaves both at
     * 0.0, so a point rather than null is returned.
     */
    private GeoPoint parsePoint(JsonObject json) {

        double lng = 0.0;
        double lat = 0.0;

        if (json != null) {

            String locationStr = json.get("selection").getAsString();

            if ((locationStr != null) && (locationStr.length() > 0)) {
                // Получить широту и долготу.

                Pattern p = Pattern.compile("POINT\\((.*)\\)");
                Matcher m = p.matcher(locationStr);

                if (m.find() && (m.groupCount() > 0)) {
                    // Нашли широту и долготу.

                    String pointStr = m.group(1);
                    String[] pointCoors = pointStr.split(" ");

                    if (pointCoors.length > 1) {
                        lat = Double.parseDouble(pointCoors[0]);
                        lng = Double.parseDouble(pointCoors[1]);
                    }
                }
            }
        }
        return new GeoPoint(lng, lat);
    }

    /**
     * Maps the raw item type to an object kind. Null or empty gives UNKNOWN, "branch" gives
     * COMPANY, and the three station types give STATION. Any other value, such as "building" or
     * "street", gives ORDINAL, and the switch is case-sensitive.
     */
    private PlaceAddress.Kind parseObjectType(String objectType) {

        if (objectType == null || objectType.equals("")) {
            return PlaceAddress.Kind.UNKNOWN;
        } else {
            switch (objectType) {
                case "branch":
                    return PlaceAddress.Kind.COMPANY;

                case "station":
                case "station_entrance":
                case "station_platform":
                    return PlaceAddress.Kind.STATION;

                default:
                    return PlaceAddress.Kind.ORDINAL;
            }
        }
    }

    /**
     * Replaces each non-breaking space with an ordinary space in city and district names.
     */
    private String normalizeSpaces(String text) {
        return text.replaceAll("\u00A0", " ");
    }

    /**
     * A response is valid only when the root holds a "result" object and a "meta" object whose
     * "code" reads as 200; any missing part gives false. The root is cast to an object, so a
     * non-object root throws.
     */
    private boolean isResponseOk(JsonElement root_json) {
        final JsonObject root_obj = (JsonObject) root_json;

        final JsonObject result = root_obj.getAsJsonObject("result");

        if (result == null) {

            return false;
        }

        final JsonObject meta = root_obj.getAsJsonObject("meta");
        if (meta == null) {

            return false;
        }

        final JsonElement code = meta.get("code");
        if (code == null) {

            return false;
        }

        boolean response_ok = (code.getAsInt() == 200);

        return response_ok;
    }

    /**
     * Never returns null: a null root or a response failing the check yields an empty list.
     */
    ArrayList<Address> parseItems(JsonElement root_json) {

        ArrayList<Address> items = new ArrayList<>();
        if (root_json == null) {

            return items;
        }

        if (!isResponseOk(root_json)) {

            return items;
        }

        final JsonObject root_obj = (JsonObject) root_json;
        // Removing "ads" below changes the caller's JSON tree in place.
        final JsonObject result = root_obj.getAsJsonObject("result");
        //Удаляем рекламу.
        result.remove("ads");

        // Идем по результатам.
        JsonArray items_json = result.getAsJsonArray("items");

        for (JsonElement resultItem_elem : items_json) {

            // Each item is parsed inside its own try, so a missing key or a wrong value type is
            // logged and only that item is skipped.
            try {
                // Данные из json.
                String house = null;
                String street = null;
                String city = null;
                String name = null;
                String area = null;
                String subarea = null;
                boolean isDistrict = false;

                // Получены данные.
                JsonObject resultItem_obj = (JsonObject) resultItem_elem;
                JsonArray adm_div = resultItem_obj.getAsJsonArray("adm_div");

                if (adm_div != null) {
                    // Есть информация об административном делении.
                    for (JsonElement admDiv_elem : adm_div) {
                        // Later divisions of the same type overwrite earlier ones. "city" or
                        // "settlement" fills the city, "district" or "district_area" fills the
                        // area, and other types are ignored.
                        JsonObject admDiv_obj = (JsonObject) admDiv_elem;
                        String type = admDiv_obj.get("type").getAsString();

                        if (type.equalsIgnoreCase("city") || type.equalsIgnoreCase("settlement")) {
                            city = admDiv_obj.get("name").getAsString();
                            city = normalizeSpaces(city);
                        } else if (type.equalsIgnoreCase("district") || type.equalsIgnoreCase("district_area")) {
                            area = admDiv_obj.get("name").getAsString();
                            area = normalizeSpaces(area);
                        }
                    }
                }

                String type = resultItem_obj.get("type").getAsString();

                if (type.equalsIgnoreCase("building") || type.equalsIgnoreCase("branch")) {

                    JsonObject address = resultItem_obj.getAsJsonObject("address");

                    if (address != null) {
                        JsonArray components = address.getAsJsonArray("components");

                        if (components != null && components.size() >= 1) {

                            // Only the first address component is read: "street_number" supplies
                            // street and house, while "number" supplies just the house.
                            JsonObject first = components.get(0).getAsJsonObject();
                            String firstType = first.get("type").getAsString();

                            if (firstType.equalsIgnoreCase("street_number")) {
                                street = first.get("street").getAsString();
                                house = first.get("number").getAsString();
                            } else if (firstType.equalsIgnoreCase("number")) {
                                house = first.get("number").getAsString();
                            }
                        }
                    }

                    if (type.equalsIgnoreCase("branch")) {
                        if (resultItem_obj.has("name")) {
                            name = resultItem_obj.get("name").getAsString();
                        } else {
                            name = resultItem_obj.get("full_name").getAsString();
                        }

                        // The subarea copies the city before the default city below is applied, so
                        // it stays null when the divisions gave no city.
                        subarea = city;
                    }
                } else if (type.equalsIgnoreCase("street")) {

                    if (resultItem_obj.has("name")) {

                        street = resultItem_obj.get("name").getAsString();
                    } else {
                        street = resultItem_obj.get("full_name").getAsString();
                    }
                } else if (resultItem_obj.has("subtype")
                        && resultItem_obj.get("subtype").getAsString().equalsIgnoreCase("district")) {

                    isDistrict = true;

                    if (resultItem_obj.has("name")) {

                        name = resultItem_obj.get("name").getAsString();
                    } else {
                        name = resultItem_obj.get("full_name").getAsString();
                    }
                } else {
                    //Мы не поняли тип объекта, попробуем взять из него имя.

                    if (resultItem_obj.has("name")) {

                        name = resultItem_obj.get("name").getAsString();
                    } else if (resultItem_obj.has("full_name")) {

                        name = resultItem_obj.get("full_name").getAsString();
                    } else {

                        // An empty fallback name still counts as a name, which makes the item a
                        // POINT and lets the default city apply.
                        name = "";
                    }

                    subarea = city;
                }


                // Only named items get the default city; a street or an unnamed building without
                // city or area keeps a null city.
                if ((city == null) && (area == null) && (name != null)) {
                    // Если мы не можем определить принадлежность объекта к городу,
                    // считаем, что это объект из моего города.
                    city = AddressSettings.getDefaultCity();
                }

                GeoPoint tmpPoint = null;

                List<String> routeTypes = new ArrayList<>();

                // Coordinates come from the item geometry when present. Without geometry, station
                // and station_platform items use their first platform, and branches use their
                // point object.
                JsonElement geometry = resultItem_obj.get("geometry");
                JsonObject geometryObj = null;
                if (geometry != null) {
                    // Есть координаты, обычное значение.

                    geometryObj = geometry.getAsJsonObject();
                } else if (type.equalsIgnoreCase("station")
                        || type.equalsIgnoreCase("station_platform")) {
                    // Для остановки берем координаты первой платформы.

                    JsonElement platforms_elem = resultItem_obj.get("platforms");
                    JsonArray platforms_array = null;
                    JsonObject platform_obj = null;

                    if ((platforms_elem != null) && ((platforms_array = platforms_elem.getAsJsonArray()) != null)
                            && (platforms_array.size() >= 1)
                            && ((platform_obj = platforms_array.get(0).getAsJsonObject()) != null)) {

                        geometryObj = platform_obj.get("geometry").getAsJsonObject();

                        // Получаем транспорт, который останавливается на остановке.
                        JsonElement platform_routeTypes_elem = platform_obj.get("route_types");
                        JsonArray platform_routeTypes_array = null;

                        if ((platform_routeTypes_elem != null)
                                && ((platform_routeTypes_array = platform_routeTypes_elem.getAsJsonArray()) != null)) {

                            // Each route type is trimmed and mapped with
                            // StringUtils.getGisTransportTitle; empty strings and types with no
                            // mapped title are skipped.
                            for (JsonElement routeType_elem : platform_routeTypes_array) {
                                String routeTypeStr = routeType_elem.getAsString();

                                if (!TextUtils.isEmpty(routeTypeStr)) {
                                    // Приводим к нашей строке.
                                    String formattedRouteType = StringUtils.getGisTransportTitle(routeTypeStr.trim());

                                    if (!TextUtils.isEmpty(formattedRouteType)) {
                                        // Добавляем в список.
                                        routeTypes.add(formattedRouteType);
                                    }
                                }
                            }
                        }
                    }
                } else if (type.equalsIgnoreCase("branch")) {
                    // Особое поведение для филиалов.

                    JsonElement pointElement = resultItem_obj.get("point");

                    // A branch point is used only when it is a JSON object, and it is built
                    // directly from its lat and lon values without parsePoint.
                    if (pointElement != null && pointElement instanceof JsonObject) {
                        JsonObject pointObj = pointElement.getAsJsonObject();

                        if (pointObj != null) {
                            final double lat = pointObj.get("lat").getAsDouble();
                            final double lng = pointObj.get("lon").getAsDouble();

                            tmpPoint = new GeoPoint(lat, lng);
                        }
                    }
                }

                // parsePoint never returns null, so any item with geometry is kept, including one
                // whose selection text did not match and which gets 0.0, 0.0.
                if (geometryObj != null) {

                    tmpPoint = parsePoint(geometryObj);
                }


                // Items that got no coordinates, e.g. a branch with neither geometry nor point,
                // are dropped here.
                if (tmpPoint != null) {

                    // Kind precedence is name, then house, then street. A named branch with a
                    // house number becomes POINT, an unnamed building with a house becomes HOUSE,
                    // and anything else becomes STREET.
                    Address.PlaceKind placeKind;
                    if (name != null) {
                        placeKind = Address.PlaceKind.POINT;
                    } else if (house != null) {
                        placeKind = Address.PlaceKind.HOUSE;
                    } else {
                        placeKind = Address.PlaceKind.STREET;
                    }

                    // This name is set after the kind was chosen, so such a building stays STREET
                    // even though it now has a name.
                    if ((street == null) && (house == null) && (name == null)
                            && type.equalsIgnoreCase("building")) {
                        // Здесь - здание без имени и адреса.

                        name = (resultItem_obj.has("name")) ? resultItem_obj.get("name").getAsString()
                                : resultItem_obj.get("full_name").getAsString();
                    }

                    // The raw item type is mapped here, e.g. "branch" gives COMPANY and "building"
                    // gives ORDINAL.
                    PlaceAddress address = new PlaceAddress(street, house, city,
                            name, area, subarea, isDistrict, tmpPoint, placeKind,
                            AddressSource.DataSourceType.DOUBLE_GIS, parseObjectType(type));

                    // Only stations whose first platform listed recognised transport types reach
                    // this branch.
                    if (!routeTypes.isEmpty()) {
                        // Добавляем список транспорта (только для остановок).
                        address.setRouteTypes(routeTypes);
                    }

                    // Добавляем адрес в список.
                    items.add(address);
                }
            } catch (Exception e) {
                Logger.getInstance().logException(e);
            }
        }

        return items;
    }
}
