package ru.zenrenix.taxophone.view.activities.base;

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
import ru.zenrenix.taxophone.view.activities.AuthActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;

/** Helpers of tag t6: start screens without TestApp.follow's wait after the last one. */
final class T6App {

    private T6App() {}

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) {
        try {
            return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The launcher activity, as Android starts the app (location allowed, as in TestApp.launch). */
    static Activity launcher() {
        TestApp.server();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** The next screen the program starts (within 20 s). */
    static Activity next() {
        Intent intent = TestApp.settle(20000);
        assertNotNull("no next screen", intent);
        return start(intent);
    }

    /**
     * TestApp.startWithCompany and signIn without the waits: a new user picks the first company,
     * signs in, and the app starts again; returns the main screen.
     */
    static MainActivity signedInMain() {
        Activity companies = reach(launcher(), SelectVtmActivity.class);
        TestApp.clickRow(companies, R.id.select_vtm_recycler, 0);
        next().findViewById(R.id.taxi_company_confirm).performClick();
        nextUntil(AuthActivity.class);
        TestApp.signIn();
        return reach(launcher(), MainActivity.class);
    }

    /** The given screen, or the first of its class that the program starts after it. */
    static <T extends Activity> T reach(Activity first, Class<T> cls) {
        return cls.isInstance(first) ? cls.cast(first) : nextUntil(cls);
    }

    /** Follows the started screens until one of the given class shows. */
    static <T extends Activity> T nextUntil(Class<T> cls) {
        Activity activity = next();
        while (!cls.isInstance(activity)) activity = next();
        return cls.cast(activity);
    }
}
