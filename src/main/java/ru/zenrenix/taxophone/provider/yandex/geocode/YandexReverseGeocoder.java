/*
 * Reverse-geocodes a map point. The coordinates go to YandexApi as a "lon,lat" string, and a
 * shared YandexResponseParser parses the JSON body, keeping only the first match. isInSearchArea
 * separately tests whether a point lies in a rectangle around the current map centre whose
 * half-sizes come from AddressProvider.
 */
package ru.zenrenix.taxophone.provider.yandex.geocode;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.yandex.YandexApi;
import ru.zenrenix.taxophone.provider.address.AddressProvider;
import ru.zenrenix.taxophone.provider.vtm.model.GeoObject.GeoPoint;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.map.MapSettings;
import ru.zenrenix.taxophone.view.view.models.GpsLocation;

public class YandexReverseGeocoder {

    private static YandexResponseParser parser = new YandexResponseParser();

    /**
     * Returns an empty list when the call fails or nothing is found.
     */
    public static ArrayList<Address> reverseGeocode(GeoPoint geoPoint) {
        JsonElement response = fetchReverseGeocode(geoPoint);
        return parser.parseFirstResult(response);
    }

    /**
     * Open rectangle test in which the point must lie strictly inside centre ± radius on both
     * axes. With centre 55.75, 37.62 and radii 0.5 and 0.5, the accepted latitudes are (55.25,
     * 56.25) and the longitudes (37.12, 38.12). A null or invalid point, or an unknown map centre,
     * gives false.
     */
    public static boolean isInSearchArea(GeoPoint geoPoint) {
        boolean isInArea = false;
        if (geoPoint != null && geoPoint.isValid()) {
            GpsLocation mapViewCenterLocation = MapSettings.getInstance().toMapView();
            if (mapViewCenterLocation != null && mapViewCenterLocation.isValid()) {
                double latSearchRadius = AddressProvider.getInstance().getSearchRadiusLat();
                double lonSearchRadius = AddressProvider.getInstance().getSearchRadiusLon();

                double northLatSearchLimit = mapViewCenterLocation.getLatitude() + latSearchRadius;
                double southLatSearchLimit = mapViewCenterLocation.getLatitude() - latSearchRadius;
                double eastLonSearchLimit = mapViewCenterLocation.getLongitude() - lonSearchRadius;
                double westLonSearchLimit = mapViewCenterLocation.getLongitude() + lonSearchRadius;

                double pointLat = geoPoint.getLatitude();
                double pointLon = geoPoint.getLongitude();

                isInArea = pointLat < northLatSearchLimit && pointLat > southLatSearchLimit &&
                        pointLon > eastLonSearchLimit && pointLon < westLonSearchLimit;
            }
        }
        return isInArea;
    }

    private static JsonElement fetchReverseGeocode(GeoPoint geoPoint) {
        // Longitude comes first, so latitude 55.75 and longitude 37.62 are sent as "37.62,55.75";
        // geoPoint must be non-null here.
        Response<JsonObject> response = YandexApi.getInstance().reverseGeocode(geoPoint.getLongitude() + "," + geoPoint.getLatitude());
        return response != null && response.body() != null && response.isSuccessful()
                ? response.body()
                : logWarningAndReturnNull("response is null");
    }

    private static JsonElement logWarningAndReturnNull(String message) {
        Logger.getInstance().logTagged(YandexReverseGeocoder.class, "yandex api", message);
        return null;
    }
}
