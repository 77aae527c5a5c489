/*
 * Sends the user to InitialActivity and closes the current screen when CityProvider reports that
 * initial setup is still needed; otherwise it does nothing.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;

import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

@SuppressLint("Registered")
public class InitialRedirectActivity extends DialogActivity {

    protected void redirectToInitial() {
        if (CityProvider.getInstance().isInitialSetupRequired()) {
            InitialActivity.start(this);
            finish();
        }
    }
}
