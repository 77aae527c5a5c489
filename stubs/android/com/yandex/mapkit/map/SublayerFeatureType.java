// Stand-in for Yandex MapKit (not served on Maven Central): the kind of objects a sublayer holds.
package com.yandex.mapkit.map;

public enum SublayerFeatureType {
    GROUND,
    PLACEMARKS
}
