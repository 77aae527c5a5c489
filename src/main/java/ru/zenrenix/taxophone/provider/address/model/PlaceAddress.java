/*
 * Builds an Address for a catalogue object by working out its title and description before the
 * superclass constructor runs, which is why the helpers are static. The title is fixed at
 * construction. The description can grow later: setRouteTypes fills a list that the getDescription
 * override appends to the stored text. Both helpers share join, so empty or null parts never leave
 * stray commas.
 */
package ru.zenrenix.taxophone.provider.address.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.search.AddressSource;
import ru.zenrenix.taxophone.provider.vtm.model.GeoObject.GeoPoint;

/**
 * A catalogue result (2GIS): a building, street, company, stop or district. A named object is
 * titled by its name, anything else by its street and house.
 */
public class PlaceAddress extends Address {

    /**
     * Catalogue object type: UNKNOWN when the catalogue gave none.
     */
    public enum Kind {
        UNKNOWN,
        COMPANY,
        STATION,
        ORDINAL
    }

    private final Kind objectKind;

    /**
     * Transport that stops here (stations only); empty for everything else.
     */
    private List<String> routeTypes = new ArrayList<>();

    /**
     * @param name       object name, or null for plain buildings and streets
     * @param area       district the object lies in, or null
     * @param subarea    second area name (the city for companies), or null
     * @param isDistrict the object itself is a district
     */
    public PlaceAddress(String street, String house, String city, String name, String area, String subarea,
                        boolean isDistrict, GeoPoint point, Address.PlaceKind kind,
                        AddressSource.DataSourceType source, Kind objectKind) {
        // The Address name and district slots are passed as null; the name and area here only
        // shape the title and description.
        super(buildTitle(street, house, name), null, buildDescription(street, house, city, name, area, subarea,
                isDistrict), street, house, city, null, point, kind, source);
        this.objectKind = objectKind;
    }

    /**
     * The name when there is one, otherwise "street, house", the street alone or the house alone.
     */
    private static String buildTitle(String street, String house, String name) {
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return join(street, house);
    }

    /**
     * City first, then the areas that differ from it; a named object also gets its street and
     * house. For example "Novosibirsk, Central district, Lenina, 5".
     */
    private static String buildDescription(String street, String house, String city, String name, String area,
                                           String subarea, boolean isDistrict) {
        // The area is left out when it equals the city or when the object is itself a district.
        // Example: city "Novosibirsk", area "Central district", isDistrict false gives
        // "Novosibirsk, Central district".
        String description = join(city, TextUtils.equals(area, city) || isDistrict ? null : area);
        // The subarea is added only when it differs from both city and area. A null subarea can
        // pass this check, but join then adds nothing.
        if (!TextUtils.equals(subarea, city) && !TextUtils.equals(subarea, area)) {
            description = join(description, subarea);
        }
        // Only named objects get street and house here; unnamed ones already show them in the
        // title.
        if (!TextUtils.isEmpty(name)) {
            description = join(description, join(street, house));
        }
        return description;
    }

    /**
     * Joins the non-empty parts with ", "; two empty parts give "".
     */
    private static String join(String first, String second) {
        if (TextUtils.isEmpty(first)) {
            return TextUtils.isEmpty(second) ? "" : second;
        }
        return TextUtils.isEmpty(second) ? first : first + ", " + second;
    }

    public Kind getObjectKind() {
        return objectKind;
    }

    public void setRouteTypes(List<String> routeTypes) {
        // A null list is stored as an empty one so getDescription can call isEmpty safely; a
        // non-null list is kept as given, not copied.
        this.routeTypes = routeTypes != null ? routeTypes : new ArrayList<>();
    }

    /**
     * For a stop, the transport that serves it follows the place, e.g. "Novosibirsk, bus, tram".
     */
    @Override
    public String getDescription() {
        if (routeTypes.isEmpty()) {
            return super.getDescription();
        }
        return join(super.getDescription(), TextUtils.join(", ", routeTypes));
    }
}
