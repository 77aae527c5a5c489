package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;

/** Helpers of helper t1's start-up tests: one screen at a time, without the fixed waits of TestApp.follow. */
final class T1 {

    private T1() {}

    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) {
        try {
            return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next screen the program starts (within 20 s). */
    static Activity next() {
        Intent intent = TestApp.settle(20000);
        assertNotNull("no screen started", intent);
        return open(intent);
    }

    /** The launcher activity as Android starts it, with the location permission granted. */
    static Activity launch() {
        TestApp.server();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** New user: launcher, company list, first company confirmed, splash; returns what follows (sign-in). */
    static Activity pickFirstCompany() {
        launch();
        Activity companies = next();
        TestApp.clickRow(companies, R.id.select_vtm_recycler, 0);
        next().findViewById(R.id.taxi_company_confirm).performClick();
        next();
        return next();
    }

    static boolean dialogShown(Activity activity, String tag) {
        return ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag) != null;
    }
}
