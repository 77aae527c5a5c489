// Stand-in for Yandex MapKit (not served on Maven Central): the map view's window, which turns
// screen pixels into geographic points and back.
package com.yandex.mapkit.map;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;

public final class MapWindow {

    private final Map map;

    public MapWindow(Map map) {
        this.map = map;
    }

    public Map getMap() {
        return map;
    }

    public ScreenPoint worldToScreen(Point worldPoint) {
        return worldPoint == null ? null : map.worldToScreen(worldPoint);
    }

    /**
     * Null when the pixel lies above or below the map (beyond the projection's poles).
     */
    public Point screenToWorld(ScreenPoint screenPoint) {
        return screenPoint == null ? null : map.screenToWorld(screenPoint.getX(), screenPoint.getY());
    }
}
