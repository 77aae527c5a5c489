// Stand-in for Yandex MapKit (not served on Maven Central): a line drawn with a stroke colour and width
// (width in dp).
package com.yandex.mapkit.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.yandex.mapkit.geometry.Polyline;

public class PolylineMapObject extends MapObject {

    /**
     * The line is fixed at creation here; the library's PolylineMapObject can replace it with
     * setGeometry.
     */
    private final Polyline geometry;
    private int strokeColor = 0xFF0066FF;
    private float strokeWidth = 5f;

    PolylineMapObject(MapObjectCollection parent, Polyline geometry) {
        super(parent);
        this.geometry = geometry;
    }

    public Polyline getGeometry() {
        return geometry;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        changed();
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        changed();
    }

    @Override
    void draw(Canvas canvas, Map map, Paint paint) {
        Path path = map.toPath(geometry.getPoints(), false);
        if (path == null || strokeWidth <= 0) {
            return;
        }
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(strokeColor);
        paint.setStrokeWidth(strokeWidth * map.getDensity());
        canvas.drawPath(path, paint);
    }
}
