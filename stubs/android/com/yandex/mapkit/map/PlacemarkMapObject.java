// Stand-in for Yandex MapKit (not served on Maven Central): a point object drawn as its icon (or a small
// dot without one); tap listeners are called by the map view.
package com.yandex.mapkit.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlacemarkMapObject extends MapObject {

    private Point geometry;
    private ImageProvider icon;
    private IconStyle iconStyle = new IconStyle();
    private float opacity = 1.0f;
    private final List<MapObjectTapListener> tapListeners = new CopyOnWriteArrayList<>();

    PlacemarkMapObject(MapObjectCollection parent, Point geometry, ImageProvider icon) {
        super(parent);
        this.geometry = geometry;
        this.icon = icon;
    }

    public Point getGeometry() {
        return geometry;
    }

    public void setGeometry(Point geometry) {
        this.geometry = geometry;
        changed();
    }

    public void setIcon(ImageProvider icon) {
        this.icon = icon;
        changed();
    }

    public void setIconStyle(IconStyle iconStyle) {
        this.iconStyle = iconStyle;
        changed();
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
        changed();
    }

    /**
     * Listeners are held by strong references in this stub. MapKit keeps only weak references to
     * them, so there a listener that nothing else holds can be collected and stop getting taps.
     */
    public void addTapListener(MapObjectTapListener tapListener) {
        tapListeners.add(tapListener);
    }

    /**
     * Screen rectangle of the icon, or null when the placemark cannot be placed.
     */
    RectF screenBounds(Map map) {
        if (geometry == null) {
            return null;
        }
        ScreenPoint screenPoint = map.worldToScreen(geometry);
        Bitmap bitmap = icon != null ? icon.getImage() : null;
        float width = bitmap != null ? bitmap.getWidth() : map.getDensity() * 12;
        float height = bitmap != null ? bitmap.getHeight() : map.getDensity() * 12;
        PointF anchor = iconStyle != null && iconStyle.getAnchor() != null ? iconStyle.getAnchor() : new PointF(0.5f, 0.5f);
        float left = screenPoint.getX() - anchor.x * width;
        float top = screenPoint.getY() - anchor.y * height;
        return new RectF(left, top, left + width, top + height);
    }

    /**
     * Calls the tap listeners in the order they were added, until one consumes the tap.
     */
    boolean tap(Point point) {
        for (MapObjectTapListener listener : tapListeners) {
            if (isValid() && listener.onMapObjectTap(this, point)) {
                return true;
            }
        }
        return false;
    }

    @Override
    void draw(Canvas canvas, Map map, Paint paint) {
        RectF bounds = screenBounds(map);
        if (bounds == null) {
            return;
        }
        paint.reset();
        paint.setAntiAlias(true);
        paint.setAlpha(Math.round(Math.max(0f, Math.min(1f, opacity)) * 255));
        Bitmap bitmap = icon != null ? icon.getImage() : null;
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, bounds.left, bounds.top, paint);
        } else {
            paint.setColor(0xFF3366CC);
            paint.setAlpha(Math.round(Math.max(0f, Math.min(1f, opacity)) * 255));
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2, paint);
        }
    }
}
