/*
 * Sorts the raw touches this view receives into start, move, drag, tap and long-press callbacks on
 * one listener, then passes every handled event to that listener whole. onTouchEvent keeps the
 * gesture state in fields that are reset on each ACTION_DOWN: the down position, whether the slop
 * was passed, and whether a long press fired. A long press is a delayed runnable on the
 * main-thread handler. Movement past the slop, a second finger, lifting the finger, a cancel,
 * turning a setting off or detaching all remove it. A listener must be set and interaction enabled
 * before any touch is taken.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A transparent layer over the map that takes the touches meant for it. It hands every touch to
 * the listener, which forwards it to the map, and tells taps, long presses and drags apart.
 * With user interaction off, touches go past it to the views below.
 */
public class MapViewTouchableLayer extends FrameLayout {

    /**
     * Every method has an empty default, so a screen overrides only what it needs.
     */
    public interface TouchableLayerListener {

        /**
         * Every touch on the layer, in order; the screen passes it on to the map.
         */
        default void onMapTouchEvent(MotionEvent event) {
        }

        /**
         * A finger went down.
         */
        default void onTouchStart(MotionEvent event) {
        }

        /**
         * A finger moved.
         */
        default void onTouchMove(MotionEvent event) {
        }

        /**
         * The finger moved past the touch slop: the map is being dragged.
         */
        default void onMapDragStart(MotionEvent event) {
        }

        /**
         * The finger was lifted after a drag.
         */
        default void onMapDragEnd(MotionEvent event) {
        }

        /**
         * A short touch without movement.
         */
        default void onMapTapped(MotionEvent event) {
        }

        /**
         * A long touch without movement (only with setLongPressable(true)); the event is the
         * touch down.
         */
        default void onMapLongPress(MotionEvent event) {
        }
    }

    /**
     * Bound to the main looper, so the long-press runnable runs on the UI thread, the same thread
     * as onTouchEvent, and reads the gesture fields without any other thread touching them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TouchableLayerListener listener;

    private boolean mapUserInteractionEnabled;

    private boolean longPressable;

    private int touchSlop;

    private float downX;

    private float downY;

    private boolean dragging;

    /**
     * Set when the long press fires, so the ACTION_UP that ends the same touch is not also
     * reported as a tap.
     */
    private boolean longPressed;

    /**
     * Copy of the ACTION_DOWN event kept for the long-press callback. The layer owns it and
     * recycles it when the timer fires or is cancelled, so a listener must not hold on to it after
     * the callback returns.
     */
    private MotionEvent downEvent;

    private final Runnable longPressRunnable = this::onLongPress;

    public MapViewTouchableLayer(Context context) {
        super(context);
        init();
    }

    public MapViewTouchableLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapViewTouchableLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Slop in pixels for this screen's density, checked per axis to tell a drag from a still
        // finger.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public void setListener(TouchableLayerListener listener) {
        this.listener = listener;
    }

    /**
     * Off: the layer takes no touches, so they reach the views under it.
     */
    public void setMapUserInteractionEnabled(boolean enabled) {
        this.mapUserInteractionEnabled = enabled;
        if (!enabled) {
            cancelLongPressTimer();
        }
    }

    public void setLongPressable(boolean longPressable) {
        this.longPressable = longPressable;
        if (!longPressable) {
            cancelLongPressTimer();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false to ACTION_DOWN makes Android send the rest of that gesture to the views
        // below, so no callback fires and no timer starts.
        if (!mapUserInteractionEnabled || listener == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                longPressed = false;
                listener.onTouchStart(event);
                if (longPressable) {
                    // Drops any copy left from an earlier gesture before taking the new one, so
                    // only one down event is ever held.
                    recycleDownEvent();
                    downEvent = MotionEvent.obtain(event);
                    handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger is a pinch, not a tap or a long press.
                dragging = true;
                cancelLongPressTimer();
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onTouchMove(event);
                // Each axis is checked on its own, not the diagonal distance. With a slop of 16, a
                // move of 10 in x and 12 in y stays a still touch, while 17 in x alone starts a
                // drag. Once dragging, later moves only reach onTouchMove.
                if (!dragging && (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop)) {
                    dragging = true;
                    cancelLongPressTimer();
                    listener.onMapDragStart(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Stopping the timer first keeps a long press from firing after the finger is up.
                cancelLongPressTimer();
                if (dragging) {
                    listener.onMapDragEnd(event);
                } else if (!longPressed) {
                    // A copy, since the screen may change the event it gets.
                    MotionEvent tap = MotionEvent.obtain(event);
                    listener.onMapTapped(tap);
                    tap.recycle();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelLongPressTimer();
                if (dragging) {
                    listener.onMapDragEnd(event);
                }
                break;
            default:
                break;
        }
        // Runs after the specific callback for every action the layer took, including ones the
        // switch ignores, such as a second finger lifting, so the map sees the whole gesture.
        // Returning true keeps the rest of the gesture coming to this layer.
        listener.onMapTouchEvent(event);
        return true;
    }

    private void onLongPress() {
        // A runnable can outlive its gesture: if a drag has started or the listener was set to
        // null, nothing is reported, and the held event is released either way.
        if (downEvent != null && listener != null && !dragging) {
            longPressed = true;
            listener.onMapLongPress(downEvent);
        }
        recycleDownEvent();
    }

    private void cancelLongPressTimer() {
        handler.removeCallbacks(longPressRunnable);
        recycleDownEvent();
    }

    private void recycleDownEvent() {
        if (downEvent != null) {
            downEvent.recycle();
            downEvent = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes a pending long press so it cannot fire for a view that is off screen, and
        // releases the held event.
        cancelLongPressTimer();
        super.onDetachedFromWindow();
    }
}
