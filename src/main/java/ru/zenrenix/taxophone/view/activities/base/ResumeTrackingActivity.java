/*
 * Records whether the activity is between onResume and onPause, and exposes that through
 * getResumed.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;

@SuppressLint("Registered")
public class ResumeTrackingActivity extends BaseLocationActivity {
    private boolean resumed;

    public boolean getResumed() {
        return this.resumed;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set after the super calls, so the value changes only once the base class has finished
        // the transition.
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }
}
