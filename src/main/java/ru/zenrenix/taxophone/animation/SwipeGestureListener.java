/*
 * Turns a fling into a left or right swipe callback. Only a mostly horizontal fling that is longer
 * than 100 px and faster than 100 px/s in X counts as a swipe. For example, deltaX -150, deltaY 40
 * and velocityX -800 give onSwipeLeft.
 */
package ru.zenrenix.taxophone.animation;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    public interface SwipeListener {
        void onSwipeRight();

        void onSwipeLeft();
    }

    private SwipeListener swipeListener;

    public SwipeGestureListener(SwipeListener listener) {
        this.swipeListener = listener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The starting event may be null, and then no swipe is reported.
        if (e1 == null || e2 == null) {
            return false;
        }

        float deltaX = e2.getX() - e1.getX();
        float deltaY = e2.getY() - e1.getY();

        // A vertical or diagonal fling where |deltaY| is at least |deltaX| is ignored, and false
        // is returned.
        if (Math.abs(deltaX) > Math.abs(deltaY)) {
            if (Math.abs(deltaX) > 100 && Math.abs(velocityX) > 100) {
                if (deltaX > 0) {
                    swipeListener.onSwipeRight();
                } else {
                    swipeListener.onSwipeLeft();
                }
                return true;
            }
        }
        return false;
    }
}
