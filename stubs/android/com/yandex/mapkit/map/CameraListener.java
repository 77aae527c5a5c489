// Stand-in for Yandex MapKit (not served on Maven Central): told of every camera change; finished is
// true once the camera has stopped.
package com.yandex.mapkit.map;

public interface CameraListener {

    void onCameraPositionChanged(Map map, CameraPosition cameraPosition, CameraUpdateSource cameraUpdateSource, boolean finished);
}
