package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;
import java.util.function.Predicate;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;

/** What the t2 tests do on the screens, as a user would. */
final class T2Helper {

    private T2Helper() {}

    /**
     * A signed-in user in Moscow (the device's zone is the company's, so an order for now is not
     * "in the past"): a new user picks the first company, signs in, and starts the app again, which
     * shows the main screen.
     */
    static MainActivity signedInMain() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        TestApp.server();
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.content.Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity companies = reach(SelectVtmActivity.class, launcher);
        TestApp.clickRow(companies, R.id.select_vtm_recycler, 0);
        Activity company = reach(TaxiCompanyActivity.class, TestApp.settle(15000));
        company.findViewById(R.id.taxi_company_confirm).performClick();
        reach(AuthActivity.class, TestApp.settle(15000));
        TestApp.signIn();
        MainActivity main = reach(MainActivity.class, launcher);
        TestApp.await(() -> main.findViewById(R.id.departure_address_view).isShown(), 5000);
        return main;
    }

    /** Starts the intent's activity and each one the program starts next, until one of the target class. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T reach(Class<T> target, android.content.Intent intent) {
        while (intent != null) {
            try {
                Activity activity = org.robolectric.Robolectric.buildActivity(
                        (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
                if (target.isInstance(activity)) return target.cast(activity);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            intent = TestApp.settle(15000);
        }
        throw new AssertionError("the app did not reach " + target.getSimpleName());
    }

    /** The first view under root (itself included) that matches. */
    static View find(View root, Predicate<View> match) {
        if (match.test(root)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The shown TextView whose text starts with prefix, or null. */
    static TextView text(Activity activity, String prefix) {
        return (TextView) find(activity.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown()
                && ((TextView) v).getText().toString().startsWith(prefix));
    }

    /** Types the query into the open address field and taps the first suggestion. */
    static void search(Activity activity, String query) {
        EditText field = activity.findViewById(R.id.edit_address_title);
        field.requestFocus();
        field.setText(query);
        RecyclerView list = activity.findViewById(R.id.suggested_addresses_recycler_view);
        if (!TestApp.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && text(activity, query.substring(0, 4)) != null, 8000)) {
            throw new AssertionError("no suggestion for " + query);
        }
        TestApp.clickRow(activity, R.id.suggested_addresses_recycler_view, 0);
        TestApp.settle(500);
    }

    /** Taps the departure row, picks the address and types the entrance. */
    static void pickDeparture(Activity main, String query, String entrance) {
        main.findViewById(R.id.departure_address_view).findViewById(R.id.address_clickable_area).performClick();
        TestApp.settle(500);
        search(main, query);
        EditText field = main.findViewById(R.id.edit_address_entrance);
        field.setText(entrance);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestApp.settle(1000);
    }

    /** Taps the arrival row and picks the address. */
    static void pickArrival(Activity main, String query) {
        ViewGroup arrivals = main.findViewById(R.id.arrival_addresses_layout);
        arrivals.getChildAt(arrivals.getChildCount() - 1).findViewById(R.id.address_clickable_area).performClick();
        TestApp.settle(500);
        search(main, query);
        TestApp.settle(1000);
    }

    /** Taps the footer button of the main menu; returns the screen the app starts then, or null. */
    static android.content.Intent footer(Activity main) {
        tapFooter(main.findViewById(R.id.footer_button));
        return TestApp.settle(1500);
    }

    /** Lets the menu's animations run to their end (the clock of the main looper moves on). */
    static void animate() {
        for (int i = 0; i < 8; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
            TestApp.settle(50);
        }
    }

    /** A quick swipe from right to left across the view. */
    static void swipeLeft(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        float[] xs = {view.getWidth() - 10f, view.getWidth() * 0.6f, view.getWidth() * 0.3f, 10f};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN
                    : i == xs.length - 1 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            android.view.MotionEvent event = android.view.MotionEvent.obtain(t, t + i * 15L, action, xs[i], y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        TestApp.settle(300);
    }

    /** Opens the drawer with the company logo and picks the item, which must be shown. */
    static void drawerItem(Activity activity, int itemId) {
        activity.findViewById(R.id.taxi_company_logo_clickable).performClick();
        TestApp.settle(300);
        android.view.Menu menu = ((com.google.android.material.navigation.NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        if (!menu.findItem(itemId).isVisible()) throw new AssertionError("drawer item hidden");
        menu.performIdentifierAction(itemId, 0);
    }

    /** Taps a FooterButtonView. */
    static void tapFooter(View footerButton) {
        ((ViewGroup) footerButton).getChildAt(0).performClick();
    }

    /**
     * Answers the dialog on top with one of its buttons (DialogInterface.BUTTON_*); returns the
     * screen the app starts then, or null.
     */
    static android.content.Intent answerDialog(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog && dialog.isShowing()) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(button).performClick();
        } else if (dialog instanceof android.app.AlertDialog && dialog.isShowing()) {
            ((android.app.AlertDialog) dialog).getButton(button).performClick();
        } else {
            throw new AssertionError("no dialog shown");
        }
        return TestApp.settle(1500);
    }
}
