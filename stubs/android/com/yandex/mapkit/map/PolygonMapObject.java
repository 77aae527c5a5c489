// Stand-in for Yandex MapKit (not served on Maven Central): a filled area with holes, optional outline.
package com.yandex.mapkit.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.yandex.mapkit.geometry.LinearRing;
import com.yandex.mapkit.geometry.Polygon;

public class PolygonMapObject extends MapObject {

    /**
     * Geometry and outline colour are fixed here, unlike the library's PolygonMapObject, which has
     * setGeometry and setStrokeColor.
     */
    private final Polygon geometry;
    private int fillColor = 0x40000000;
    private int strokeColor = 0xFF000000;
    private float strokeWidth = 1f;

    PolygonMapObject(MapObjectCollection parent, Polygon geometry) {
        super(parent);
        this.geometry = geometry;
    }

    public Polygon getGeometry() {
        return geometry;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        changed();
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        changed();
    }

    @Override
    void draw(Canvas canvas, Map map, Paint paint) {
        Path path = map.toPath(geometry.getOuterRing().getPoints(), true);
        if (path == null) {
            return;
        }
        for (LinearRing hole : geometry.getInnerRings()) {
            Path holePath = map.toPath(hole.getPoints(), true);
            if (holePath != null) {
                path.addPath(holePath);
            }
        }
        path.setFillType(Path.FillType.EVEN_ODD);
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        canvas.drawPath(path, paint);
        if (strokeWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(strokeColor);
            paint.setStrokeWidth(strokeWidth * map.getDensity());
            canvas.drawPath(path, paint);
        }
    }
}
