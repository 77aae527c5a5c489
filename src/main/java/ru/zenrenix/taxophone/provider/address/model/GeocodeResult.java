/*
 * Adapts geocoder output to Address by reordering the arguments for the search-result constructor;
 * it adds no state or behaviour.
 */
package ru.zenrenix.taxophone.provider.address.model;

import ru.zenrenix.taxophone.provider.search.AddressSource;
import ru.zenrenix.taxophone.provider.vtm.model.GeoObject.GeoPoint;

/**
 * A geocoder result (Yandex). The geocoder gives the title, subtitle and description itself.
 */
public class GeocodeResult extends Address {

    /**
     * @param premiseName house number, or null
     * @param point       null for streets, which then have no coordinates
     */
    public GeocodeResult(String street, String premiseName, String city, String title, String subTitle,
                         String description, GeoPoint point, Address.PlaceKind kind,
                         AddressSource.DataSourceType source) {
        // The geocoder gives no district, so it is always null here, and premiseName becomes the
        // house.
        super(title, subTitle, description, street, premiseName, city, null, point, kind, source);
    }
}
