// Stand-in for Yandex MapKit (not served on Maven Central): the map shown by a MapView. It keeps
// the camera (moved at once or animated, with camera listeners and move callbacks called), the
// gesture switches, the sublayers and the map object layers, and projects points with Web
// Mercator (256 dp tiles). The drawing is always north-up and flat: azimuth and tilt are kept in
// the camera position but not drawn.
package com.yandex.mapkit.map;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.yandex.mapkit.Animation;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Map {

    /**
     * Called once per animated move: true when the camera reached the target, false when another
     * move or a gesture interrupted it.
     */
    public interface CameraCallback {
        void onMoveFinished(boolean completed);
    }

    private static final float TILE_SIZE = 256f;
    private static final double MAX_LATITUDE = 85.05112878;
    private static final double EARTH_CIRCUMFERENCE = 2 * Math.PI * 6378137.0;
    private static final float MIN_ZOOM = 0f;
    private static final float MAX_ZOOM = 21f;
    // Screen coordinates are clamped to this before drawing, so huge shapes stay drawable.
    private static final float DRAW_LIMIT = 1 << 22;

    private final View view;
    private final float density;
    private final SublayerManager sublayerManager = new SublayerManager();
    private final List<MapObjectCollection> layers = new CopyOnWriteArrayList<>();
    private final List<CameraListener> cameraListeners = new CopyOnWriteArrayList<>();
    private final Paint paint = new Paint();

    private CameraPosition cameraPosition = new CameraPosition(new Point(0, 0), 1f, 0f, 0f);
    private ValueAnimator cameraAnimator;
    private CameraCallback cameraCallback;
    private boolean gestureMoved;

    private boolean rotateGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean zoomGesturesEnabled = true;
    private boolean scrollGesturesEnabled = true;

    public Map(View view) {
        this.view = view;
        this.density = view.getResources().getDisplayMetrics().density;
    }

    // ---- camera -------------------------------------------------------------------------------

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * Both zoom limits are fixed at 0 and 21 here, whatever is shown; MapKit takes them from its
     * map engine.
     */
    public float getMinZoom() {
        return MIN_ZOOM;
    }

    public float getMaxZoom() {
        return MAX_ZOOM;
    }

    public void addCameraListener(CameraListener listener) {
        // Listeners are held strongly here; MapKit keeps only weak references to camera listeners,
        // so there a listener with no other reference can stop being called.
        if (listener != null && !cameraListeners.contains(listener)) {
            cameraListeners.add(listener);
        }
    }

    public void removeCameraListener(CameraListener listener) {
        cameraListeners.remove(listener);
    }

    public void move(CameraPosition position) {
        cancelCameraAnimation();
        setCamera(position, CameraUpdateSource.APPLICATION, true);
    }

    public void move(CameraPosition position, Animation animation, CameraCallback callback) {
        cancelCameraAnimation();
        final CameraPosition from = cameraPosition;
        final CameraPosition to = clamp(position);
        if (animation == null || animation.getDuration() <= 0) {
            setCamera(to, CameraUpdateSource.APPLICATION, true);
            if (callback != null) {
                callback.onMoveFinished(true);
            }
            return;
        }
        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration((long) (animation.getDuration() * 1000));
        animator.setInterpolator(animation.getType() == Animation.Type.LINEAR
                ? new LinearInterpolator() : new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(a -> {
            if (cameraAnimator == animator) {
                setCamera(interpolate(from, to, (float) a.getAnimatedValue()), CameraUpdateSource.APPLICATION, false);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                // A cancelled or replaced move has already been reported by cancelCameraAnimation.
                if (cameraAnimator != animator) {
                    return;
                }
                cameraAnimator = null;
                cameraCallback = null;
                setCamera(to, CameraUpdateSource.APPLICATION, true);
                if (callback != null) {
                    callback.onMoveFinished(true);
                }
            }
        });
        cameraAnimator = animator;
        cameraCallback = callback;
        animator.start();
    }

    /**
     * The camera that shows the whole box, centred on it.
     */
    public CameraPosition cameraPosition(BoundingBox box) {
        if (box == null) {
            return cameraPosition;
        }
        double[] southWest = project(box.getSouthWest(), 0);
        double[] northEast = project(box.getNorthEast(), 0);
        double width = Math.abs(northEast[0] - southWest[0]);
        double height = Math.abs(southWest[1] - northEast[1]);
        float zoom = MAX_ZOOM;
        if (width > 0 || height > 0) {
            double scale = Math.min(width > 0 ? viewWidth() / width : Double.MAX_VALUE,
                                    height > 0 ? viewHeight() / height : Double.MAX_VALUE);
            zoom = (float) (Math.log(scale) / Math.log(2));
        }
        Point center = unproject((southWest[0] + northEast[0]) / 2, (southWest[1] + northEast[1]) / 2, 0);
        return clamp(new CameraPosition(center, zoom, 0f, 0f));
    }

    // ---- gestures and layers ------------------------------------------------------------------

    public void setRotateGesturesEnabled(boolean enabled) {
        // The flag is only stored: no rotate gesture exists here, so the switch changes nothing,
        // while in MapKit it stops the user rotating the map.
        rotateGesturesEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        // The flag is only stored: no tilt gesture exists here, so the switch changes nothing,
        // while in MapKit it stops the user tilting the map.
        tiltGesturesEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public SublayerManager getSublayerManager() {
        return sublayerManager;
    }

    public MapObjectCollection addMapObjectLayer(String layerId) {
        MapObjectCollection collection = new MapObjectCollection(this, layerId);
        layers.add(collection);
        return collection;
    }

    // ---- used by MapView (not part of the MapKit API) -----------------------------------------

    /**
     * A one-finger drag by the given pixels; the map follows the finger.
     */
    public void scrollByGesture(float dx, float dy) {
        if (!scrollGesturesEnabled) {
            return;
        }
        cancelCameraAnimation();
        Point target = screenToWorldUnchecked(viewWidth() / 2 + dx, viewHeight() / 2 + dy);
        gestureMoved = true;
        setCamera(new CameraPosition(target, cameraPosition.getZoom(), cameraPosition.getAzimuth(), cameraPosition.getTilt()),
                  CameraUpdateSource.GESTURES, false);
    }

    /**
     * A pinch by the given scale; the geographic point under the focus pixel stays there.
     */
    public void zoomByGesture(float scaleFactor, float focusX, float focusY) {
        if (!zoomGesturesEnabled || scaleFactor <= 0) {
            return;
        }
        cancelCameraAnimation();
        Point anchor = screenToWorldUnchecked(focusX, focusY);
        float zoom = clampZoom(cameraPosition.getZoom() + (float) (Math.log(scaleFactor) / Math.log(2)));
        double[] anchorWorld = project(anchor, zoom);
        Point target = unproject(anchorWorld[0] - (focusX - viewWidth() / 2), anchorWorld[1] - (focusY - viewHeight() / 2), zoom);
        gestureMoved = true;
        setCamera(new CameraPosition(target, zoom, cameraPosition.getAzimuth(), cameraPosition.getTilt()),
                  CameraUpdateSource.GESTURES, false);
    }

    /**
     * The fingers are up: a drag or pinch that moved the camera is reported as finished.
     */
    public void finishGesture() {
        if (gestureMoved) {
            gestureMoved = false;
            setCamera(cameraPosition, CameraUpdateSource.GESTURES, true);
        }
    }

    /**
     * Hands a tap to the topmost placemark under it. True when a tap listener consumed it.
     */
    public boolean tap(float x, float y) {
        List<MapObjectCollection> ordered = orderedLayers();
        Collections.reverse(ordered);
        Point point = screenToWorld(x, y);
        for (MapObjectCollection collection : ordered) {
            List<MapObject> objects = new ArrayList<>(collection.getObjects());
            Collections.reverse(objects);
            for (MapObject mapObject : objects) {
                // Only placemarks take taps here; in MapKit, polylines, polygons and circles can
                // have tap listeners too.
                if (mapObject instanceof PlacemarkMapObject && mapObject.isValid()) {
                    PlacemarkMapObject placemark = (PlacemarkMapObject) mapObject;
                    RectF bounds = placemark.screenBounds(this);
                    if (bounds != null && bounds.contains(x, y) && placemark.tap(point != null ? point : placemark.getGeometry())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Draws a plain background and then every layer in sublayer order.
     */
    public void draw(Canvas canvas) {
        // Only a flat colour is painted here, with no tiles, streets or labels, unlike the map
        // MapKit draws.
        canvas.drawColor(0xFFEDEAE2);
        for (MapObjectCollection collection : orderedLayers()) {
            collection.draw(canvas, paint);
        }
    }

    // ---- projection ---------------------------------------------------------------------------

    float getDensity() {
        return density;
    }

    void redraw() {
        view.postInvalidate();
    }

    ScreenPoint worldToScreen(Point point) {
        double[] center = project(cameraPosition.getTarget(), cameraPosition.getZoom());
        double[] world = project(point, cameraPosition.getZoom());
        return new ScreenPoint((float) (viewWidth() / 2 + world[0] - center[0]),
                               (float) (viewHeight() / 2 + world[1] - center[1]));
    }

    Point screenToWorld(float x, float y) {
        double[] center = project(cameraPosition.getTarget(), cameraPosition.getZoom());
        double worldY = center[1] + y - viewHeight() / 2;
        if (worldY < 0 || worldY > worldSize(cameraPosition.getZoom())) {
            return null;
        }
        return unproject(center[0] + x - viewWidth() / 2, worldY, cameraPosition.getZoom());
    }

    double metersPerPixel(double latitude) {
        return Math.cos(Math.toRadians(latitude)) * EARTH_CIRCUMFERENCE / worldSize(cameraPosition.getZoom());
    }

    Path toPath(List<Point> points, boolean close) {
        if (points == null || points.isEmpty()) {
            return null;
        }
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            ScreenPoint screenPoint = worldToScreen(points.get(i));
            float x = Math.max(-DRAW_LIMIT, Math.min(DRAW_LIMIT, screenPoint.getX()));
            float y = Math.max(-DRAW_LIMIT, Math.min(DRAW_LIMIT, screenPoint.getY()));
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        if (close) {
            path.close();
        }
        return path;
    }

    private Point screenToWorldUnchecked(float x, float y) {
        double[] center = project(cameraPosition.getTarget(), cameraPosition.getZoom());
        return unproject(center[0] + x - viewWidth() / 2, center[1] + y - viewHeight() / 2, cameraPosition.getZoom());
    }

    private double worldSize(float zoom) {
        return TILE_SIZE * density * Math.pow(2, zoom);
    }

    private double[] project(Point point, float zoom) {
        double size = worldSize(zoom);
        double latitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, point.getLatitude()));
        double sin = Math.sin(Math.toRadians(latitude));
        double x = (point.getLongitude() + 180.0) / 360.0 * size;
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
        return new double[]{x, y};
    }

    private Point unproject(double x, double y, float zoom) {
        double size = worldSize(zoom);
        double clampedY = Math.max(0, Math.min(size, y));
        double longitude = x / size * 360.0 - 180.0;
        longitude = ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * clampedY / size))));
        return new Point(latitude, longitude);
    }

    private float viewWidth() {
        return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
    }

    private float viewHeight() {
        return view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
    }

    // ---- helpers ------------------------------------------------------------------------------

    private void setCamera(CameraPosition position, CameraUpdateSource source, boolean finished) {
        cameraPosition = clamp(position);
        redraw();
        for (CameraListener listener : cameraListeners) {
            listener.onCameraPositionChanged(this, cameraPosition, source, finished);
        }
    }

    /**
     * Stops a running animated move; its callback is told the move did not complete.
     */
    private void cancelCameraAnimation() {
        ValueAnimator animator = cameraAnimator;
        CameraCallback callback = cameraCallback;
        if (animator == null) {
            return;
        }
        cameraAnimator = null;
        cameraCallback = null;
        animator.cancel();
        if (callback != null) {
            callback.onMoveFinished(false);
        }
    }

    private CameraPosition clamp(CameraPosition position) {
        Point target = position.getTarget() != null ? position.getTarget() : cameraPosition.getTarget();
        return new CameraPosition(target, clampZoom(position.getZoom()), position.getAzimuth(), position.getTilt());
    }

    private static float clampZoom(float zoom) {
        if (Float.isNaN(zoom)) {
            return MIN_ZOOM;
        }
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static CameraPosition interpolate(CameraPosition from, CameraPosition to, float fraction) {
        double latitude = from.getTarget().getLatitude() + (to.getTarget().getLatitude() - from.getTarget().getLatitude()) * fraction;
        double longitude = from.getTarget().getLongitude() + (to.getTarget().getLongitude() - from.getTarget().getLongitude()) * fraction;
        return new CameraPosition(new Point(latitude, longitude),
                                  from.getZoom() + (to.getZoom() - from.getZoom()) * fraction,
                                  from.getAzimuth() + (to.getAzimuth() - from.getAzimuth()) * fraction,
                                  from.getTilt() + (to.getTilt() - from.getTilt()) * fraction);
    }

    private List<MapObjectCollection> orderedLayers() {
        List<MapObjectCollection> ordered = new ArrayList<>(layers);
        Collections.sort(ordered, (a, b) -> Integer.compare(sublayerManager.orderOf(a.getLayerId()),
                                                            sublayerManager.orderOf(b.getLayerId())));
        return ordered;
    }
}
