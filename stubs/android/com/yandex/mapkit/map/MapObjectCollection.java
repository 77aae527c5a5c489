// Stand-in for Yandex MapKit (not served on Maven Central): a layer of map objects. Removing an object or
// clearing the layer makes the objects invalid and takes them off the view.
package com.yandex.mapkit.map;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polygon;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.runtime.image.ImageProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike the library's collection, which is itself a map object and can hold nested collections,
 * this one extends nothing and holds only leaf objects.
 */
public class MapObjectCollection {

    private final Map map;
    private final String layerId;
    private final List<MapObject> objects = new CopyOnWriteArrayList<>();

    MapObjectCollection(Map map, String layerId) {
        this.map = map;
        this.layerId = layerId;
    }

    Map getMap() {
        return map;
    }

    String getLayerId() {
        return layerId;
    }

    List<MapObject> getObjects() {
        return objects;
    }

    public PlacemarkMapObject addPlacemark(Point point, ImageProvider image) {
        return add(new PlacemarkMapObject(this, point, image));
    }

    public PolylineMapObject addPolyline(Polyline polyline) {
        return add(new PolylineMapObject(this, polyline));
    }

    public PolygonMapObject addPolygon(Polygon polygon) {
        return add(new PolygonMapObject(this, polygon));
    }

    public CircleMapObject addCircle(Circle circle, int strokeColor, float strokeWidth, int fillColor) {
        return add(new CircleMapObject(this, circle, strokeColor, strokeWidth, fillColor));
    }

    /**
     * Objects of other collections and already removed objects are ignored.
     */
    public void remove(MapObject mapObject) {
        if (mapObject != null && objects.remove(mapObject)) {
            mapObject.invalidate();
            map.redraw();
        }
    }

    public void clear() {
        for (MapObject mapObject : objects) {
            mapObject.invalidate();
        }
        objects.clear();
        map.redraw();
    }

    private <T extends MapObject> T add(T mapObject) {
        objects.add(mapObject);
        map.redraw();
        return mapObject;
    }

    void draw(Canvas canvas, Paint paint) {
        for (MapObject mapObject : objects) {
            mapObject.draw(canvas, map, paint);
        }
    }
}
