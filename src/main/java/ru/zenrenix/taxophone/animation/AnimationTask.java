/*
 * Each instance wraps one ValueAnimator. The constructor routes every frame's value through apply
 * and sends the animator's end to the optional AnimationEndListener. start and reverse record the
 * direction in reversed before running the animator, so isReversed reflects the last of those two
 * calls. apply writes alpha straight to the view. Sizes and margins go into the layout params,
 * which are then set on the view again so it relayouts. Nothing is started by the constructor, so
 * listeners and interpolators can be set first.
 */
package ru.zenrenix.taxophone.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Animates one property of one view from one value to another. Sizes and margins are written
 * into the view's layout params on every frame.
 */
public class AnimationTask {

    public interface AnimationEndListener {
        void end();
    }

    private final View view;

    private final ViewAnimationUtils.AnimatedProperty property;

    private final ValueAnimator animator;

    private AnimationEndListener endListener;

    /**
     * Set only by start and reverse and never cleared on end, so it still answers after the run
     * has finished.
     */
    private boolean reversed;

    public AnimationTask(View view, ViewAnimationUtils.AnimatedProperty property, float from, float to, long durationMs) {
        this.view = view;
        this.property = property;
        animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(durationMs);
        // ofFloat delivers each frame's value as a boxed Float, so the cast unboxes it before
        // apply.
        animator.addUpdateListener(animation -> apply((float) animation.getAnimatedValue()));
        // onAnimationEnd also follows a cancel, so the listener runs once per start or reverse
        // either way.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The field is read at end time, so a listener set after start still runs, and a
                // null listener means the end passes silently.
                if (endListener != null) {
                    endListener.end();
                }
            }
        });
    }

    public void start() {
        reversed = false;
        animator.start();
    }

    /**
     * Plays back from the current value to the start value.
     */
    public void reverse() {
        // When the animator is not running, ValueAnimator.reverse plays the whole range from the
        // end value back to the start value.
        reversed = true;
        animator.reverse();
    }

    /**
     * True when the last run was started by reverse.
     */
    public boolean isReversed() {
        return reversed;
    }

    public void setEndListener(AnimationEndListener endListener) {
        this.endListener = endListener;
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    /**
     * Example: HEIGHT from 0 to 300 gives a mid-run value of 150.7, which sets params.height to
     * 150 because the int cast truncates.
     */
    private void apply(float value) {
        if (property == ViewAnimationUtils.AnimatedProperty.ALPHA) {
            view.setAlpha(value);
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view that was never added to a parent has no layout params to change.
        if (params == null) {
            return;
        }
        switch (property) {
            case HEIGHT:
                params.height = (int) value;
                break;
            case WIDTH:
                params.width = (int) value;
                break;
            case MARGIN_BOTTOM:
                // Plain LayoutParams carry no margins, so the frame is skipped rather than failing
                // on the cast.
                if (!(params instanceof ViewGroup.MarginLayoutParams)) return;
                ((ViewGroup.MarginLayoutParams) params).bottomMargin = (int) value;
                break;
            case MARGIN_LEFT:
                if (!(params instanceof ViewGroup.MarginLayoutParams)) return;
                ((ViewGroup.MarginLayoutParams) params).leftMargin = (int) value;
                break;
            // ALPHA returns earlier, so this covers only constants without a case here; they
            // change nothing and skip setLayoutParams.
            default:
                return;
        }
        // Setting the params again is what makes the view request a new layout; changing the
        // fields alone would not resize it on screen.
        view.setLayoutParams(params);
    }
}
