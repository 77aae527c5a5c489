// Stand-in for Yandex MapKit's MapView (not served on Maven Central): a plain View that draws the
// map's objects over a solid background, drags and pinch-zooms the camera (when those gestures
// are enabled) and hands taps to the placemarks' tap listeners.
package com.yandex.mapkit.mapview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapWindow;
import com.yandex.mapkit.map.ZoomFocusPointMode;

public class MapView extends View {

    private Map map;
    private MapWindow mapWindow;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private ScreenPoint zoomFocusPoint;
    private ZoomFocusPointMode zoomFocusPointMode;

    public MapView(Context context) {
        super(context);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        map = new Map(this);
        mapWindow = new MapWindow(map);
        // Only drag, pinch zoom and single tap are handled in this stub. MapKit's MapView also
        // zooms on a double tap and rotates and tilts the camera with two-finger gestures.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!scaleDetector.isInProgress() && e2.getPointerCount() == 1) {
                    map.scrollByGesture(distanceX, distanceY);
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return map.tap(e.getX(), e.getY());
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // A set zoom focus point replaces the fingers' focus.
                float focusX = zoomFocusPoint != null ? zoomFocusPoint.getX() : detector.getFocusX();
                float focusY = zoomFocusPoint != null ? zoomFocusPoint.getY() : detector.getFocusY();
                map.zoomByGesture(detector.getScaleFactor(), focusX, focusY);
                return true;
            }
        });
    }

    public Map getMap() {
        return map;
    }

    public MapWindow getMapWindow() {
        return mapWindow;
    }

    public void setZoomFocusPoint(ScreenPoint zoomFocusPoint) {
        this.zoomFocusPoint = zoomFocusPoint;
    }

    /**
     * The mode is stored but never read in this stub, so a set focus point always steers the
     * pinch. MapKit applies the point only to the gestures that the mode names.
     */
    public void setZoomFocusPointMode(ZoomFocusPointMode zoomFocusPointMode) {
        this.zoomFocusPointMode = zoomFocusPointMode;
    }

    public void onStart() {
        invalidate();
    }

    /**
     * Nothing runs in the background here, so there is nothing to stop.
     */
    public void onStop() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        map.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            map.finishGesture();
        }
        return true;
    }
}
