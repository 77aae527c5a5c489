/*
 * Reports two-finger pinches. Each two-pointer move computes the distance between the pointers and
 * hands it to the PinchListener, and a pointer-up, up or cancel reports the end. One PinchEvent
 * instance is reused for every report, so a listener that keeps it sees later values.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.graphics.Point;
import android.view.MotionEvent;

public class PinchGestureDetector {

    private final PinchListener listener;

    private final PinchEvent event;

    public PinchGestureDetector(PinchListener listener) {
        this.listener = listener;
        event = new PinchEvent();
    }

    public boolean dispatchTouch(MotionEvent event) {
        if (event != null) {
            final int action = event.getAction();
            if (event.getPointerCount() == 2 && action == MotionEvent.ACTION_MOVE) {
                this.event.setTime(event.getEventTime());

                Point firstPoint = new Point();
                Point secondPoint = new Point();

                try {
                    firstPoint.x = (int) event.getX(0);
                    firstPoint.y = (int) event.getY(0);

                    secondPoint.x = (int) event.getX(1);
                    secondPoint.y = (int) event.getY(1);

                    // Example: pointers at (0, 0) and (30, 40) give a scale of 50; coordinates are
                    // truncated to int first.
                    this.event.setScale((float) Math.sqrt(Math.pow(secondPoint.x - firstPoint.x, 2) +
                            Math.pow(secondPoint.y - firstPoint.y, 2)));
                } catch (IllegalArgumentException e) {
                    // getX and getY throw IllegalArgumentException for a pointer index that is not
                    // present, and the scale is then reported as 0.
                    this.event.setScale(0);
                }
                listener.onPinch(this.event);
                // Only handled moves return true, so the caller can tell a pinch step from other
                // events.
                return true;
            } else if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                listener.onPinchEnd();
                return false;
            }
        }
        return false;
    }

    public interface PinchListener {

        void onPinchEnd();

        void onPinch(PinchEvent event);
    }

    /**
     * Mutable holder for the latest scale and the event time taken from MotionEvent.getEventTime.
     */
    public static class PinchEvent {

        private float scale;

        private long time;

        public float getScale() {
            return scale;
        }

        public void setScale(float scale) {
            this.scale = scale;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public long getTime() {
            return time;
        }
    }

}
