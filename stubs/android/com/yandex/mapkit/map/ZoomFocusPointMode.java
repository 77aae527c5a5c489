// Stand-in for Yandex MapKit (not served on Maven Central): which zoom gestures keep the zoom focus point.
package com.yandex.mapkit.map;

public enum ZoomFocusPointMode {
    AFFECTS_ALL_GESTURES
}
