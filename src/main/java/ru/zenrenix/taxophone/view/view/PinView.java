/*
 * Draws a map pin from a layout with a body, head, point icon and pencil, and animates its parts
 * in two independent ways. setLifted moves only the body up by liftHeight over LIFT_DURATION ms
 * and calls the optional listener when the move ends. playAnimation and stopAnimation drive an
 * endless, reversing scale of the head, kept in pulse. The lifted flag changes at once, before the
 * move finishes, so isLifted reports the target state rather than the body's current position.
 * setPoint and setShowPencil change only the icons.
 */
package ru.zenrenix.taxophone.view.view;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ru.zenrenix.taxophone.R;

/**
 * The pin in the middle of the map. It is lifted while the map moves and lowered when the map
 * stops; while it waits for an address its head pulses.
 */
public class PinView extends FrameLayout {

    /**
     * Called once the lifting or lowering move of the body has finished.
     */
    public interface PinViewListener {
        void onAnimationEnd();
    }

    /**
     * Values accepted by setPoint; any other value shows the departure icon, like POINT_DEPARTURE.
     */
    public static final int POINT_DEPARTURE = 1;
    public static final int POINT_ARRIVAL = 2;
    public static final int POINT_FAVORITE = 3;

    private static final long LIFT_DURATION = 150;

    private View body;
    private View head;
    private ImageView pointView;
    private ImageView pencilView;

    /**
     * Read in pixels from R.dimen.normal_margin; it is both the distance the body rises and the
     * top padding that makes room for it.
     */
    private float liftHeight;
    private boolean lifted;
    /**
     * The running pulse, or null when none was started or it was stopped; playAnimation checks it
     * so that no second pulse is started.
     */
    private ObjectAnimator pulse;

    public PinView(Context context) {
        super(context);
        initViews();
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_pin_view, this, true);
        body = findViewById(R.id.pin_body);
        head = findViewById(R.id.pin_head);
        pointView = findViewById(R.id.pin_point);
        pencilView = findViewById(R.id.pin_pencil);
        liftHeight = getResources().getDimension(R.dimen.normal_margin);
        // The body is raised above the shadow by the lift height at most.
        setPadding(0, (int) liftHeight, 0, 0);
    }

    public boolean isLifted() {
        return lifted;
    }

    public void setLifted(boolean lifted) {
        setLifted(lifted, null);
    }

    /**
     * Raises or lowers the pin; the listener, if any, runs when it gets there.
     */
    public void setLifted(boolean lifted, PinViewListener listener) {
        this.lifted = lifted;
        // translationY is an absolute target, so lifting twice keeps the body at -liftHeight
        // instead of raising it further; with a 16 px lift the body goes to -16 and back to 0.
        body.animate()
                .translationY(lifted ? -liftHeight : 0)
                .setDuration(LIFT_DURATION)
                .withEndAction(() -> {
                    if (listener != null) {
                        listener.onAnimationEnd();
                    }
                })
                .start();
    }

    public void lowerPin(PinViewListener listener) {
        setLifted(false, listener);
    }

    /**
     * Starts the pulse of the head, shown while the address under the pin loads.
     */
    public void playAnimation() {
        // Repeated calls while the pulse runs keep the current one, so repeated address loads do
        // not stack animators on the head.
        if (pulse != null && pulse.isRunning()) {
            return;
        }
        pulse = ObjectAnimator.ofPropertyValuesHolder(head,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.85f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.85f));
        // Each cycle shrinks the head to 85% in 400 ms and, with REVERSE, grows it back in the
        // next 400 ms; this repeats until stopAnimation.
        pulse.setDuration(400);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.start();
    }

    public void stopAnimation() {
        if (pulse != null) {
            pulse.cancel();
            pulse = null;
        }
        // Cancelling leaves the head at whatever scale it had mid-pulse, so the scale is reset
        // here; this also runs when no pulse ever existed.
        head.setScaleX(1f);
        head.setScaleY(1f);
    }

    /**
     * Which point the pin marks: POINT_DEPARTURE, POINT_ARRIVAL or POINT_FAVORITE.
     */
    public void setPoint(int point) {
        int icon;
        switch (point) {
            case POINT_ARRIVAL:
                icon = R.drawable.ic_arrival;
                break;
            case POINT_FAVORITE:
                icon = R.drawable.icon_favorites;
                break;
            case POINT_DEPARTURE:
            default:
                icon = R.drawable.ic_departure;
                break;
        }
        pointView.setImageResource(icon);
    }

    /**
     * The pencil on the head tells that the point can be edited.
     */
    public void setShowPencil(boolean showPencil) {
        pencilView.setVisibility(showPencil ? VISIBLE : GONE);
    }
}
