/*
 * Turns stored map preferences into the values the map screen uses, filling in defaults where a
 * setting reads as zero or is missing. Map type 0 becomes YANDEX, zoom 0 becomes 16, and absent
 * coordinates become 0. Settings are read from MapPreferences on every call, so nothing is cached
 * beyond the shared instance. isOrderLocationValid combines the current order from OrderProvider
 * with the OrderManager service-area check.
 */
package ru.zenrenix.taxophone.provider.map;

import ru.zenrenix.taxophone.business.orders.area.OrderManager;
import ru.zenrenix.taxophone.provider.map.prefs.MapPreferences;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.view.view.models.GpsLocation;

public class MapSettings {
    private static MapSettings instance;

    //===== Methods =====
    //===================
    public static MapSettings getInstance() {
        if (instance == null) {
            instance = new MapSettings();
        }
        return instance;
    }

    public MapType getMapType() {
        int type = MapPreferences.getMapTypeSetting();
        // A stored 0 would select NONE, so it is replaced by 1, which gives YANDEX; any other
        // value indexes the enum by ordinal, so 3 gives OSM.
        if (type == 0)
            type = 1;
        return MapType.values()[type];
    }

    public double getLongitude() {
        // Coordinates are stored as text and parsed with Double.valueOf; a missing value reads as
        // 0.
        if(MapPreferences.getLongitudeSetting() != null)
            return Double.valueOf(MapPreferences.getLongitudeSetting());
        else return 0;
    }

    public double getLatitude() {
        if(MapPreferences.getLatitudeSetting() != null)
            return Double.valueOf(MapPreferences.getLatitudeSetting());
        else return 0;
    }

    public GpsLocation toMapView() {
        GpsLocation point = new GpsLocation();
        point.setLongitude(getLongitude());
        point.setLatitude(getLatitude());

        return point;
    }

    public int getZoom() {
        int zoom = MapPreferences.getZoomSetting();
        // A zoom of 0 is treated as unset and falls back to 16; any other stored value is returned
        // unchanged.
        return zoom != 0 ? zoom : 16;
    }

    public int getMinZoom() {
        return MapPreferences.getMinZoomSetting();
    }

    public int getMaxZoom() {
        return MapPreferences.getMaxZoomSetting();
    }

    public boolean isUseZoomLimits() {
        return MapPreferences.isUseZoomLimitsSetting();
    }

    public String getCustomMapSource() {
        return MapPreferences.getCustomMapSource();
    }

    /**
     * Проверка, находится ли точка заказа в радиусе обслуживания.
     * Если заказа, адреса или координат нет, точка считается допустимой.
     */
    public boolean isOrderLocationValid() {
        Order2 order = OrderProvider.getInstance().getOrderDetails();
        if (order == null)
            return true;

        AddressBeforeCreating address = order.getSourceAddress();
        if (address == null)
            return true;

        // An address at exactly 0,0 is treated as having no position rather than as a real point,
        // so it passes without the area check.
        if (address.getLatitude() == 0 && address.getLongitude() == 0)
            return true;

        return OrderManager.isInServiceArea(address.getLatitude(), address.getLongitude());
    }

    /**
     * Constant order matters: getMapType converts the stored integer by ordinal, so inserting or
     * reordering entries changes what saved settings mean.
     */
    public enum MapType {
        NONE,
        YANDEX,
        YANDEX_PUBLIC,
        OSM,
        CUSTOM,
        DOUBLE_GIS,
        GOOGLE,
        YANDEX_SATELLITE,
        GOOGLE_SATELLITE
    }
}
