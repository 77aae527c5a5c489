/*
 * Intercepts touch events to move the button vertically with setY, while passing short touches on
 * to normal click handling. ACTION_DOWN records where the finger and the button were. Later MOVE
 * events place the button relative to that start, and UP or CANCEL ends the drag.
 */
package ru.zenrenix.taxophone.view.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * A menu button that can be dragged up and down along the edge of its parent. A touch that
 * moves less than the touch slop stays a click.
 */
public class DraggableImageButton extends AppCompatImageButton {

    private int touchSlop;

    private float downRawY;

    private float downY;

    private boolean dragging;

    public DraggableImageButton(Context context) {
        super(context);
        init();
    }

    public DraggableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DraggableImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the view moves under the finger, which
                // would shift any view-relative Y.
                downRawY = event.getRawY();
                downY = getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getRawY() - downRawY;
                // For example, with a slop of 8 px, a 5 px move is still a possible click, while
                // 12 px starts a drag to downY + 12. Once dragging, even small moves keep
                // following.
                if (dragging || Math.abs(dy) > touchSlop) {
                    dragging = true;
                    moveTo(downY + dy);
                    // Consuming the move keeps super from treating it as part of a press.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // A drag is not a click; the pressed state is cleared through a cancel.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Keeps the button inside its parent.
     */
    private void moveTo(float y) {
        View parent = (View) getParent();
        // For example, a parent 1000 px tall and a button 100 px tall give maxY 900, so y -20
        // becomes 0 and 950 becomes 900. Without a parent, only the top bound applies.
        float maxY = parent != null ? parent.getHeight() - getHeight() : y;
        setY(Math.max(0, Math.min(y, maxY)));
    }
}
