/*
 * Frame-layout base that swaps a single child into a container found by id and fades the new child
 * in. Subclasses get onWindowReady when attachment is reported and a layout pass has already
 * completed. The animateReplacement flag is kept for subclasses through its setter and getter.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.core.view.ViewCompat;

import ru.zenrenix.taxophone.animation.ViewAnimationUtils;
import ru.zenrenix.taxophone.animation.ViewAnimationUtils.AnimatedProperty;

public abstract class CustomViewsControllerView extends KeyboardControlView {

    private boolean animateReplacement;

    public CustomViewsControllerView(Context context) {
        super(context);
    }

    public CustomViewsControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomViewsControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected abstract void onWindowReady();

    /**
     * Does nothing before a context exists or when no ViewGroup with that id is found under this
     * view.
     */
    protected void replaceView(int rootResId, View view) {
        if (getContext() == null) return;
        ViewGroup container = findViewById(rootResId);
        if (container == null) return;

        replaceWithAnimation(container, view);
    }

    protected void clearContainer(int rootResId) {
        if (getContext() == null) return;
        ViewGroup container = findViewById(rootResId);
        if (container != null) {
            container.removeAllViews();
        }
    }

    protected boolean containsView(int rootResId, View view) {
        if (getContext() == null) return false;
        ViewGroup container = findViewById(rootResId);
        return container.indexOfChild(view) != -1;
    }

    protected boolean getAnimateReplacement() {
        return animateReplacement;
    }

    protected boolean isViewLaidOut() {
        return ViewCompat.isLaidOut(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // onWindowReady runs here only if the view has already been through layout when attachment
        // is reported.
        if (isViewLaidOut()) {
            onWindowReady();
        }
    }

    protected void setShouldUseAnimationsToReplaceViews(boolean shouldUseAnimationsToReplaceViews) {
        animateReplacement = shouldUseAnimationsToReplaceViews;
    }

    private void replaceWithAnimation(final ViewGroup container, final View view) {
        final int animationDuration = 350;

        // A view can have only one parent, and addView throws if it still has one, so the view is
        // first detached from wherever it was.
        final ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }

        // Animate replacement of old view with new view
        container.removeAllViews();
        // Setting alpha to 0 before adding keeps the view from appearing fully opaque for a frame;
        // the animation then raises alpha from 0 to 1 over 350 ms.
        view.setAlpha(0f);
        container.addView(view);
        ViewAnimationUtils.createAnimation(view, AnimatedProperty.ALPHA, 0, 1, animationDuration).start();
    }

}
