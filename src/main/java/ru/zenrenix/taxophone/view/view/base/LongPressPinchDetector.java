/*
 * Turns a single-finger gesture into scale events. Repeated presses step a stage counter up to 3.
 * Once the third press lands, moves of that finger are consumed and reported to the ScaleListener
 * through one reused PinchEvent. Each release schedules a reset 750 ms later, which returns the
 * stage to 0 unless a scale is under way. An event with more or fewer than one pointer cancels the
 * pending reset and sets the stage back to 0.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.os.Handler;
import android.view.MotionEvent;

public class LongPressPinchDetector {

    private final PinchGestureDetector.PinchEvent pinchEvent;

    private ScaleListener listener;

    protected Handler handler;

    protected Runnable longPressRunnable;

    private int stage;

    private boolean armed;

    private boolean scaling;

    private float lastY;

    private float lastX;

    public LongPressPinchDetector() {
        pinchEvent = new PinchGestureDetector.PinchEvent();
    }

    public void setScaleListener(ScaleListener listener) {
        this.listener = listener;
    }

    public boolean handleTouch(MotionEvent event) {
        if (event == null || event.getPointerCount() != 1) {
            cancelLongPressTimer();

            stage = 0;
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Example: down (stage 1), up, down within 750 ms (stage 2), up, then down (stage
                // 3) arms scaling and records the starting raw position; further downs keep the
                // stage at 3.
                advanceStage();
                if (stage == 3) {
                    armed = true;

                    lastX = event.getRawX();
                    lastY = event.getRawY();
                }
                return false;

            case MotionEvent.ACTION_UP:
                startLongPressTimer();
                scaling = false;
                armed = false;
                return false;

            case MotionEvent.ACTION_MOVE:
                // Moves before arming are not consumed, and they cancel the pending reset, so the
                // stage reached so far is kept.
                if (stage == 3 && armed) {
                    scaling = true;
                    handleMove(event);
                    return true;
                }
                cancelLongPressTimer();
                return false;
        }

        return false;
    }

    private void advanceStage() {
        if (stage < 3) {
            stage++;
        }
    }

    private void startLongPressTimer() {
        cancelLongPressTimer();

        // new Handler() binds to the calling thread's Looper, so touches must be handled on a
        // thread that has one, such as the main thread.
        handler = new Handler();
        longPressRunnable = this::reset;
        handler.postDelayed(longPressRunnable, 750);
    }

    private void handleMove(MotionEvent event) {
        final double currentR = Math.sqrt(Math.pow(lastY, 2) + Math.pow(event.getRawY(), 2));
        pinchEvent.setScale((float) currentR);
        pinchEvent.setTime(event.getEventTime());

        if (listener != null) {
            listener.onScale(pinchEvent);
        }

        lastY = event.getRawY();
        lastX = event.getRawX();
    }

    private void cancelLongPressTimer() {
        if (handler != null && longPressRunnable != null) {
            handler.removeCallbacks(longPressRunnable);

            handler = null;
            longPressRunnable = null;
        }
    }

    private void reset() {
        if (!scaling) {
            stage = 0;
            lastY = 0f;
            lastX = 0f;
        }
    }

    public interface ScaleListener {

        void onScale(PinchGestureDetector.PinchEvent event);
    }

}
