// Stand-in for Yandex MapKit (not served on Maven Central): who moved the camera.
package com.yandex.mapkit.map;

public enum CameraUpdateSource {
    GESTURES,
    APPLICATION
}
