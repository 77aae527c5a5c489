/*
 * Holds one process-wide map from Yandex MapKit placemarks to the MapItem each one stands for,
 * reached through a lazily created singleton. getCrews hands out the map itself, so every holder
 * reads and writes the same entries.
 */
package ru.zenrenix.taxophone.provider.crews;

import com.yandex.mapkit.map.PlacemarkMapObject;

import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.taxophone.view.view.models.MapItem;

/**
 * Registry of the crew markers placed on the Yandex map, by placemark, so that a newly created
 * map view starts from the markers already known.
 */
public class CrewsProvider {

    private static CrewsProvider instance;

    /**
     * Created once with the instance and never replaced, so callers may keep the reference.
     */
    private final Map<PlacemarkMapObject, MapItem> crews = new HashMap<>();

    private CrewsProvider() {
    }

    public static CrewsProvider getInstance() {
        if (instance == null) {
            synchronized (CrewsProvider.class) {
                if (instance == null) {
                    instance = new CrewsProvider();
                }
            }
        }
        return instance;
    }

    /**
     * The live registry; callers copy it before changing their own map.
     */
    public Map<PlacemarkMapObject, MapItem> getCrews() {
        return crews;
    }
}
