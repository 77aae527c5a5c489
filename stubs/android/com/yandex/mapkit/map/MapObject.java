// Stand-in for Yandex MapKit (not served on Maven Central): the base of everything put on the map. An
// object is valid until it is removed from its collection or the collection is cleared.
package com.yandex.mapkit.map;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class MapObject {

    private MapObjectCollection parent;

    MapObject(MapObjectCollection parent) {
        this.parent = parent;
    }

    public boolean isValid() {
        return parent != null;
    }

    void invalidate() {
        parent = null;
    }

    /**
     * Asks the map view to redraw after a change.
     */
    void changed() {
        if (parent != null) {
            parent.getMap().redraw();
        }
    }

    abstract void draw(Canvas canvas, Map map, Paint paint);
}
