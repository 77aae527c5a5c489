/*
 * Passes straight through to PreScreenAnimator.fadeView, so both fade helpers behave the same way;
 * this class holds no state.
 */
package ru.zenrenix.taxophone.animation;

import android.view.View;

/**
 * Shows or hides a view with a short fade.
 */
public final class VisibilityAnimator {

    private VisibilityAnimator() {
    }

    /**
     * The same 150 ms fade as PreScreenAnimator.fadeView: a hidden view ends GONE, and the
     * listener, if any, runs at the end.
     */
    public static void fadeView(View view, boolean show, AnimationTask.AnimationEndListener listener) {
        PreScreenAnimator.fadeView(view, show, listener);
    }
}
