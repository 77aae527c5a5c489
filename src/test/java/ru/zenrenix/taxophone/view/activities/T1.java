package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;

/** Helpers of helper t1's tests: one screen at a time, without the fixed waits of TestApp.follow. */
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

    static Activity pickFirstCompany() {
        return pickCompany(0);
    }

    /** New user: launcher, company list, the company of that row confirmed, splash; returns what follows (sign-in). */
    static Activity pickCompany(int row) {
        launch();
        Activity companies = next();
        TestApp.clickRow(companies, R.id.select_vtm_recycler, row);
        next().findViewById(R.id.taxi_company_confirm).performClick();
        next();
        return next();
    }

    /** A finger's tap on the middle of the view (down and up), as the touch reaches it from its parent. */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tapFooter(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    /** A signed-in user (with the first company when new): the screen the launcher then opens (the main screen). */
    static Activity mainScreen() {
        if (!AuthProvider.getInstance().isAuthorized()) {
            pickFirstCompany();
            TestApp.signIn();
        }
        launch();
        Activity main = next();
        assertTrue(main.getClass().getName(), main instanceof MainActivity);
        return main;
    }

    /** Opens the drawer with the logo and picks the item, which must be visible to the user. */
    static void drawerItem(Activity activity, int itemId) {
        activity.findViewById(R.id.taxi_company_logo_clickable).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertTrue("item visible", menu.findItem(itemId).isVisible());
        assertTrue("item enabled", menu.findItem(itemId).isEnabled());
        menu.performIdentifierAction(itemId, 0);
    }

    static boolean dialogShown(Activity activity, String tag) {
        return ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag) != null;
    }
}
