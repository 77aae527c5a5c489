/*
 * Adds no behaviour to FrameLayout: the three constructors only pass their arguments on, so the
 * view can be inflated from XML or built in code and found by its own type.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holder of the buttons shown at the bottom of the main screen before the menu opens.
 * PreScreenAnimator moves it through its FrameLayout layout params, so its parent is a
 * FrameLayout.
 */
public class PreScreenButtonsView extends FrameLayout {

    public PreScreenButtonsView(Context context) {
        super(context);
    }

    public PreScreenButtonsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreScreenButtonsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
