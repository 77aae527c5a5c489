/*
 * An AddressBeforeCreating for a GPS location: its text is the localized coordinates-only
 * placeholder, it has no district and its source is "map". isCoordinatesOnly is therefore true
 * once a coordinate is non-zero.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.address;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.view.models.GpsLocation;

public class MapAddress extends AddressBeforeCreating {

    public MapAddress(GpsLocation location) {
        setAddress(TaxophoneApplication.getAppContext().getString(R.string.address_view_only_coordinates));
        setDistrict(null);
        setLatitude(location.getLatitude());
        setLongitude(location.getLongitude());
        setSource("map");
    }
}
