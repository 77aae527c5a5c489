/*
 * Wraps an ObjectAnimator that moves a view along one axis, either TRANSLATION_X or TRANSLATION_Y,
 * with an accelerating interpolator. start runs the animation, and nothing else controls it.
 */
package ru.zenrenix.taxophone.animation;

import android.animation.ObjectAnimator;
import android.util.Property;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

public class TranslationAnimator {
    private ObjectAnimator animator;

    /**
     * The start and end offsets for both axes; only one axis is used for each animation.
     */
    static class TranslationValues {
        float startX;
        float endX;
        float startY;
        float endY;

        TranslationValues(float startX, float endX, float startY, float endY) {
            this.startX = startX;
            this.endX = endX;
            this.startY = startY;
            this.endY = endY;
        }
    }

    TranslationAnimator(View view, TranslationValues values, long duration) {
        Property<View, Float> property;
        float[] values2;

        // Horizontal translation unless a vertical range is given
        if (values.startY == 0 && values.endY == 0) {
            property = View.TRANSLATION_X;
            values2 = new float[]{values.startX, values.endX};
        } else {
            property = View.TRANSLATION_Y;
            values2 = new float[]{values.startY, values.endY};
        }

        animator = ObjectAnimator.ofFloat(view, property, values2);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateInterpolator());
    }

    /**
     * One and a half times the view's width; for example, 400 px gives 600.
     */
    static float getOffscreenDistance(View view) {
        return view.getWidth() * 1.5f;
    }

    public void start() {
        animator.start();
    }
}
