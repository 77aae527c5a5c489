/*
 * The shape shared by the before- and after-creation address models: settable latitude and
 * longitude, plus getters for the address text and district.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.address;

import ru.zenrenix.taxophone.util.Geolocated;
import ru.zenrenix.taxophone.util.HasCoordinates;

public abstract class BaseAddress implements HasCoordinates, Geolocated {
    public abstract void setLatitude(double latitude);

    public abstract void setLongitude(double longitude);

    @Override
    public abstract String getAddress();

    public abstract String getDistrict();
}
