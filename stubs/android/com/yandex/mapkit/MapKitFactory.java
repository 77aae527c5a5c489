// Stand-in for Yandex MapKit (not served on Maven Central): the entry point; keeps the API key and the
// one MapKit instance that initialize() creates.
package com.yandex.mapkit;

import android.content.Context;

public final class MapKitFactory {

    private static String apiKey;
    private static MapKit instance;

    private MapKitFactory() {
    }

    public static void setApiKey(String key) {
        apiKey = key;
    }

    public static String getApiKey() {
        return apiKey;
    }

    /**
     * The context is ignored here; MapKit uses it to load and start its native runtime.
     */
    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new MapKit();
        }
    }

    public static synchronized MapKit getInstance() {
        if (instance == null) {
            throw new IllegalStateException("MapKitFactory.initialize() must be called first");
        }
        return instance;
    }
}
