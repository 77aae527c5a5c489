/*
 * Static helpers that act on live Robolectric activities as a user would: touches, drawer picks,
 * address search, swipes and dialog answers. Most steps end by idling the main looper or calling
 * TestApp.settle, so that posted work has run before the caller checks the screen. Steps that
 * return an Intent pass on settle's result, which is the screen the app starts next. mainScreen
 * and signedInMain are the entry points, and the pick and search helpers expect the main screen to
 * be showing already.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;

/** What the tests do on the screens, as a user would. */
final class ScreenSteps {

    private ScreenSteps() {}

    /** A finger's tap on the middle of the view (down and up), as the touch reaches it from its parent. */
    static void tap(View view) {
        // Both events share the down time; the up comes 50 ms later, far short of the long-press
        // timeout, at the view's own centre coordinates.
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        // Going through dispatchTouchEvent runs the view's touch listeners and press handling,
        // which performClick would skip.
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        // MotionEvent.obtain takes events from a pool, so they are handed back once dispatched.
        down.recycle();
        up.recycle();
        // A view posts its click from ACTION_UP, so the looper is idled to run it before the
        // caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tapFooter(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    /** A signed-in user (with the first company when new): the screen the launcher then opens (the main screen). */
    static Activity mainScreen() {
        // Signs in only when there is no session, so a second call reuses the current user and
        // company.
        if (!AuthProvider.getInstance().isAuthorized()) {
            TestApp.startWithCompany(0);
            TestApp.signIn();
        }
        // startNext returns the activity the launcher started; its class name is the assert
        // message, so a wrong screen is named in the failure.
        TestApp.startLauncher();
        Activity main = TestApp.startNext();
        assertTrue(main.getClass().getName(), main instanceof MainActivity);
        return main;
    }

    /** Opens the drawer with the logo and picks the item, which must be visible to the user. */
    static void drawerItem(Activity activity, int itemId) {
        // The drawer opens from the logo; idling lets it open before its menu is read.
        activity.findViewById(R.id.taxi_company_logo_clickable).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // The item must be both visible and enabled, since only then could a user pick it.
        assertTrue("item visible", menu.findItem(itemId).isVisible());
        assertTrue("item enabled", menu.findItem(itemId).isEnabled());
        menu.performIdentifierAction(itemId, 0);
    }

    /**
     * A signed-in user in Moscow (the device's zone is the company's, so an order for now is not
     * "in the past"): a new user picks the first company, signs in, and starts the app again, which
     * shows the main screen.
     */
    static MainActivity signedInMain() {
        // The default zone is set before the app starts, so every time the app computes is in
        // Moscow time.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        MainActivity main = TestApp.startSignedIn(TestApp.PHONE).get();
        TestApp.await(() -> main.findViewById(R.id.departure_address_view).isShown(), 5000);
        return main;
    }

    /** The shown TextView whose text starts with prefix, or null. */
    static TextView text(Activity activity, String prefix) {
        // Only the activity's decor view is searched, so dialogs in their own windows are not; a
        // view must be shown to count, and the first match TestApp.find reaches is returned.
        return (TextView) TestApp.find(activity.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown()
                && ((TextView) v).getText().toString().startsWith(prefix));
    }

    /** Types the query into the open address field and taps the first suggestion that names it. */
    static void search(Activity activity, String query) {
        EditText field = activity.findViewById(R.id.edit_address_title);
        field.requestFocus();
        field.setText(query);
        RecyclerView list = activity.findViewById(R.id.suggested_addresses_recycler_view);
        View[] row = new View[1];
        // row is a one-element array so the lambda can hand back the match. Only the query's first
        // four characters are matched, e.g. "Арбат 10" looks for "Арба". A query shorter than four
        // characters throws StringIndexOutOfBoundsException.
        if (!TestApp.await(() -> (row[0] = suggestion(list, query.substring(0, 4))) != null, 8000)) {
            throw new AssertionError("no suggestion for " + query);
        }
        row[0].performClick();
        // The pause lets the picked address be applied before the caller goes on.
        TestApp.settle(500);
    }

    /** The first row of the laid out list whose texts hold the part (recent addresses may come first). */
    private static View suggestion(RecyclerView list, String part) {
        // Rows exist as children only after layout, and only the laid-out rows are searched.
        TestApp.layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (TestApp.find(row, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(part)) != null) {
                return row;
            }
        }
        return null;
    }

    /** Taps the departure row, picks the address and types the entrance. */
    static void pickDeparture(Activity main, String query, String entrance) {
        // The clickable area is looked up inside departure_address_view, because arrival rows use
        // the same id.
        main.findViewById(R.id.departure_address_view).findViewById(R.id.address_clickable_area).performClick();
        TestApp.settle(500);
        search(main, query);
        EditText field = main.findViewById(R.id.edit_address_entrance);
        field.setText(entrance);
        // Sending IME_ACTION_DONE submits the entrance as the keyboard's Done key would.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestApp.settle(1000);
    }

    /** Taps the arrival row and picks the address. */
    static void pickArrival(Activity main, String query) {
        ViewGroup arrivals = main.findViewById(R.id.arrival_addresses_layout);
        // The last child of arrival_addresses_layout is tapped, so with several arrivals only the
        // last is changed.
        arrivals.getChildAt(arrivals.getChildCount() - 1).findViewById(R.id.address_clickable_area).performClick();
        TestApp.settle(500);
        search(main, query);
        TestApp.settle(1000);
    }

    /** Taps the footer button of the main menu; returns the screen the app starts then, or null. */
    static Intent footer(Activity main) {
        tapFooter(main, R.id.footer_button);
        // The 1500 ms settle covers whatever the footer starts, and the started screen is passed
        // back from settle.
        return TestApp.settle(1500);
    }

    /** Lets the menu's animations run to their end (the clock of the main looper moves on). */
    static void animate() {
        // Eight rounds of 250 ms move the looper clock 2 s in all, each followed by settle(50) for
        // work posted meanwhile.
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
            TestApp.settle(50);
        }
    }

    /** A quick swipe from right to left across the view. */
    static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        // Four points from 10 px inside the right edge to 10 px from the left, passing 60% and 30%
        // of the width, give one DOWN, two MOVEs and one UP; e.g. a width of 320 gives 310, 192,
        // 96 and 10.
        float[] xs = {view.getWidth() - 10f, view.getWidth() * 0.6f, view.getWidth() * 0.3f, 10f};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Event times step by 15 ms, so the whole swipe spans 45 ms.
            android.view.MotionEvent event = MotionEvent.obtain(t, t + i * 15L, action, xs[i], y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        TestApp.settle(300);
    }

    /**
     * Answers the dialog on top with one of its buttons (DialogInterface.BUTTON_*); returns the
     * screen the app starts then, or null.
     */
    static Intent answerDialog(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Both AlertDialog kinds are tried; a latest dialog that is no longer showing fails the
        // same way as no dialog at all.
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
