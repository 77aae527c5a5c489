/*
 * Decides when a composite view is ready, then runs the setup chain onWindowReady, initialize,
 * refresh and updateView, whose steps subclasses override. Readiness lives in viewReady. On attach
 * it takes whether the view is already laid out; otherwise a one-shot global layout listener sets
 * it at the first layout and calls onWindowReady. Detaching clears both the flag and the listener,
 * so a view attached again goes through the chain again. Small helpers report and drop the focus
 * of text inputs inside the view.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Base of the app's composite views. A view counts as displayed from its first layout after it
 * is attached until it is detached; onWindowReady runs at that first layout.
 */
public abstract class BaseView extends CustomViewsControllerView {

    private boolean viewReady;

    private final ViewTreeObserver.OnGlobalLayoutListener firstLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Removed on its first call, so onWindowReady runs at most once per attach even though
            // layouts repeat.
            getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // Skips a layout that arrives after the view was detached, or after onWindowReady has
            // already run for this attach.
            if (isAttachedToWindow() && !viewReady) {
                viewReady = true;
                onWindowReady();
            }
        }
    };

    public BaseView(Context context) {
        super(context);
    }

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * CustomViewsControllerView calls onWindowReady here only when the view is already laid out;
     * otherwise it is called after the first layout.
     */
    @Override
    protected void onAttachedToWindow() {
        // Computed before super runs, so the flag is already true if onWindowReady is reached
        // during the super call.
        viewReady = isViewLaidOut();
        super.onAttachedToWindow();
        if (!viewReady) {
            getViewTreeObserver().addOnGlobalLayoutListener(firstLayoutListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Needed when the view is detached before its first layout, which leaves the listener
        // registered; a later attach would otherwise add it a second time.
        getViewTreeObserver().removeOnGlobalLayoutListener(firstLayoutListener);
        viewReady = false;
        super.onDetachedFromWindow();
    }

    /**
     * The view is on screen: it fills itself through initialize, then brings itself up to date
     * through refresh.
     */
    @Override
    protected void onWindowReady() {
        initialize();
        refresh();
    }

    /**
     * Fills the view once it is on screen. Does nothing by default.
     */
    protected void initialize() {
    }

    /**
     * Brings the view up to date with the current data.
     */
    protected void refresh() {
        // A subclass that overrides refresh reaches updateView only if it calls through to this
        // method.
        updateView();
    }

    /**
     * Redraws the view from the current data. Does nothing by default.
     */
    protected void updateView() {
    }

    /**
     * True from the first layout after attaching until the view is detached.
     */
    public boolean isDisplayed() {
        // A child is laid out before its own first-layout callback runs, so a parent filling it
        // from its initialize finds it displayed.
        return (viewReady || isViewLaidOut()) && isAttachedToWindow();
    }

    //region Input

    /**
     * True while a child of this view, such as a text field, has the focus.
     */
    protected boolean isInputActive() {
        return findFocus() != null;
    }

    /**
     * Takes the focus from the input and hides the keyboard.
     */
    protected void deactivateInput(View input) {
        if (input == null) {
            return;
        }
        input.clearFocus();
        hideKeyboard(input);
    }

    //endregion
}
