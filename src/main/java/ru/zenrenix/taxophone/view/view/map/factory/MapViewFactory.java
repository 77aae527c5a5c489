/*
 * Builds the map view of the SDK chosen in MapSettings and makes it ready before returning it.
 */
package ru.zenrenix.taxophone.view.view.map.factory;

import android.content.Context;

import ru.zenrenix.taxophone.provider.map.MapSettings;
import ru.zenrenix.taxophone.view.view.map.maps.GoogleMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.YandexMapView;

/**
 * Creates the map view for the map type in the settings.
 */
public class MapViewFactory {

    /**
     * A Google map type gives a GoogleMapView, every other type a YandexMapView. The listener may
     * be null.
     */
    public MapViewBase create(Context context, MapViewBase.MapListener listener) {
        // The setting is read on every call, so a map created after the type changed uses the new
        // SDK.
        MapSettings.MapType mapType = MapSettings.getInstance().getMapType();
        MapViewBase mapView;
        switch (mapType) {
            case GOOGLE:
            case GOOGLE_SATELLITE:
                // Both Google types fall through to one view class.
                mapView = new GoogleMapView(context);
                break;
            default:
                mapView = new YandexMapView(context);
                break;
        }
        // The listener is set before initMapView, which can replay a refresh that was asked for
        // earlier, so events from that first refresh reach the screen.
        mapView.setMapListener(listener);
        mapView.initMapView();
        return mapView;
    }
}
