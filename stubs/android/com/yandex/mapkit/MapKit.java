// Stand-in for Yandex MapKit (not served on Maven Central): the library object returned by
// MapKitFactory.getInstance(); counts how many map screens are started.
package com.yandex.mapkit;

public final class MapKit {

    private int startedCount;

    MapKit() {
    }

    public void onStart() {
        startedCount++;
    }

    public void onStop() {
        if (startedCount > 0) {
            startedCount--;
        }
    }

    public boolean isStarted() {
        return startedCount > 0;
    }
}
