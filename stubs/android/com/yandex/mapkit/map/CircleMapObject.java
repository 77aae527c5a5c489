// Stand-in for Yandex MapKit (not served on Maven Central): a circle on the ground; its radius is in
// metres and is scaled with the zoom.
package com.yandex.mapkit.map;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Circle;

public class CircleMapObject extends MapObject {

    private Circle geometry;
    /**
     * Stroke colour and width are fixed at creation here, unlike the library's CircleMapObject,
     * which can change them with setters.
     */
    private final int strokeColor;
    private final float strokeWidth;
    private int fillColor;

    CircleMapObject(MapObjectCollection parent, Circle geometry, int strokeColor, float strokeWidth, int fillColor) {
        super(parent);
        this.geometry = geometry;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.fillColor = fillColor;
    }

    public Circle getGeometry() {
        return geometry;
    }

    public void setGeometry(Circle geometry) {
        this.geometry = geometry;
        changed();
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        changed();
    }

    @Override
    void draw(Canvas canvas, Map map, Paint paint) {
        if (geometry == null || geometry.getCenter() == null) {
            return;
        }
        ScreenPoint center = map.worldToScreen(geometry.getCenter());
        float radius = (float) (geometry.getRadius() / map.metersPerPixel(geometry.getCenter().getLatitude()));
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        canvas.drawCircle(center.getX(), center.getY(), radius, paint);
        if (strokeWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(strokeColor);
            paint.setStrokeWidth(strokeWidth * map.getDensity());
            canvas.drawCircle(center.getX(), center.getY(), radius, paint);
        }
    }
}
