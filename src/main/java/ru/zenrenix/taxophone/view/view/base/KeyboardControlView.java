/*
 * Frame-layout base that gives subclasses helpers to hide and show the soft keyboard through the
 * system InputMethodManager.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

public class KeyboardControlView extends FrameLayout {

    public KeyboardControlView(Context context) {
        super(context);
    }

    public KeyboardControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Hiding needs the window token of a view in the focused window, and the passed view supplies
     * it.
     */
    protected void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    protected void showKeyboard() {
        if (getContext() != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // toggleSoftInput switches the keyboard state, so calling this while the keyboard
                // is already shown hides it; SHOW_FORCED keeps it open until it is hidden
                // explicitly.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

}
