/*
 * Helpers for hiding the soft keyboard from a given view and taking the focus off that view.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

@SuppressLint("Registered")
public class KeyboardActivity extends ResumeTrackingActivity {

    /**
     * Uses the view's window token, which is only set while the view is attached to a window. If
     * no input method service is returned, nothing happens.
     */
    protected void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Takes the focus from the field and hides the keyboard.
     */
    protected void clearFocus(View view) {
        view.clearFocus();
        hideKeyboard(view);
    }
}
