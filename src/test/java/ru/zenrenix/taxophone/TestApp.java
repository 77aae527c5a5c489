/*
 * Drives the app under Robolectric much as a device would. Each helper builds an activity from an
 * intent with a full setup. Then settle runs the main looper in 50 ms steps and polls the
 * application shadow for the next activity started in the app's own package. follow, reach, open
 * and startNext chain these two steps to move from screen to screen, and startWithCompany,
 * startSignedIn and signIn build on them to bring a new user to a known screen. All requests go to
 * the one StubServer from TestServer; launcherIntent starts it first so its address property is
 * set before the launcher activity is built.
 */
package ru.zenrenix.taxophone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.Predicate;

import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.view.activities.AuthActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;
import stubserver.StubServer;

/**
 * Runs the program the way Android would, for the tests and the start command: starts activities
 * from intents, lets the main looper and the background work run, and follows each activity the
 * program starts next.
 */
public final class TestApp {

    public static final String PHONE = "+79001234567";
    public static final String NAME = "Test Client";

    /**
     * How long follow lets the app run after each screen: eight seconds with no new own-package
     * activity ends the walk.
     */
    private static final long SETTLE_MS = 8000;

    private TestApp() {}

    public static StubServer server() {
        return TestServer.get();
    }

    /** How many lines of the stand-in's log hold the text. */
    public static long logged(String text) {
        // Counts lines, not occurrences: a line holding the text twice counts once.
        return server().getLogLines().stream().filter(line -> line.contains(text)).count();
    }

    /**
     * The manifest's launcher intent; the stand-in is up and the user has answered the location
     * prompt with yes.
     */
    public static Intent launcherIntent() {
        // Called only for its side effect: the server starts and publishes its address before any
        // activity is built.
        server();
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted on the application shadow, so the app's permission
        // checks see them as already given.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** The launcher activity, then wherever the program goes from it. */
    public static Activity launch() {
        return follow(launcherIntent());
    }

    /** Starts the intent's activity, then each activity the program starts next, until it stays put. */
    public static Activity follow(Intent intent) {
        // Only the last activity started is returned; earlier ones are left as they are and are
        // not finished here.
        Activity activity = null;
        while (intent != null) {
            activity = start(intent).get();
            // A null from settle means no new own-package screen within SETTLE_MS and ends the
            // loop; as long as each screen starts another, the loop goes on.
            intent = settle(SETTLE_MS);
        }
        return activity;
    }

    /** Starts the intent's activity alone: created, started and resumed. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> start(Intent intent) {
        System.out.println("[app] starting: " + intent);
        try {
            // The class is loaded by the name in the intent's component, so the intent must be
            // explicit. setup() runs create, start, post-create, resume and visible in turn. An
            // unknown class name becomes an IllegalStateException.
            return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The launcher activity alone. */
    public static Activity startLauncher() {
        return start(launcherIntent()).get();
    }

    /** The next screen the program starts (within 20 s), started alone. */
    public static Activity startNext() {
        // Waits up to 20 s, longer than follow's 8 s; the screen found is built on its own, and
        // nothing after it is followed.
        Intent intent = settle(20000);
        if (intent == null) throw new AssertionError("no screen started");
        return start(intent).get();
    }

    /** The next screen the program starts (within 10 s), which must be of the class. */
    public static <T extends Activity> ActivityController<T> open(Class<T> cls) {
        Intent next = settle(10000);
        if (next == null) throw new AssertionError("no screen started, expected " + cls.getSimpleName());
        // Compares fully qualified names, so a subclass of cls counts as a different screen and
        // fails.
        if (!next.getComponent().getClassName().equals(cls.getName())) throw new AssertionError("started " + next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup();
    }

    /** Starts the intent's activity and each one the program starts next, until one of the target class. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> reach(Class<T> target, Intent intent) {
        while (intent != null) {
            ActivityController<? extends Activity> screen = start(intent);
            // The check comes right after setup and before settling, so a target screen that
            // starts another at once is still returned.
            if (target.isInstance(screen.get())) return (ActivityController<T>) screen;
            // Each hop waits up to 15 s; a null ends the loop with the assertion below.
            intent = settle(15000);
        }
        throw new AssertionError("the program did not reach " + target.getSimpleName());
    }

    /**
     * Runs the main looper while background work goes on, for at most timeoutMs; returns the next
     * activity the program starts, or null when it starts none.
     */
    public static Intent settle(long timeoutMs) {
        // The deadline uses wall-clock time because background threads run for real, while idle()
        // only advances the main looper.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Runs every task queued on the main looper so far, including callbacks that
            // background threads posted since the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity takes the intent off the shadow's queue, so a system intent
            // skipped here is gone for good. Only one intent is examined per pass.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // the app's own screens are followed; the system's (dialer, browser, permission prompt) are not
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                return next;
            }
            try {
                // At 50 ms per pass, a wait of 8000 ms gives about 160 looper passes.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // The interrupt flag is restored, and the wait counts as no screen started.
                return null;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds or timeoutMs passes. */
    public static boolean await(java.util.function.BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after each idle, so updates that were posted to the main thread are visible
            // to the condition.
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // One last check after the deadline, without idling, so a condition that became true
        // during the final sleep still counts.
        return condition.getAsBoolean();
    }

    /** The list measured and laid out as on a phone (320 px wide, up to 2000 px tall), so its rows exist. */
    public static RecyclerView layOut(RecyclerView list) {
        // EXACTLY 320 wide and AT_MOST 2000 tall, then laid out at 0,0 to 320,2000, so the
        // RecyclerView binds every row that fits in that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 320, 2000);
        return list;
    }

    /** Taps the row at position of the list with the given id. */
    public static void clickRow(Activity activity, int listId, int position) {
        // A row beyond what fits in 2000 px, or past the adapter's count, has no view holder, and
        // the call then ends in a NullPointerException.
        layOut(activity.findViewById(listId)).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * A new user's start: the launcher routes to the company list; the company of the row is picked
     * and confirmed, and the program starts again with it. Returns the sign-in screen it then shows.
     */
    public static AuthActivity startWithCompany(int row) {
        // The launcher may pass through other screens first; reach skips them until the company
        // list appears.
        Activity companies = reach(SelectVtmActivity.class, launcherIntent()).get();
        RecyclerView list = companies.findViewById(R.id.select_vtm_recycler);
        // The adapter fills only after the companies load, so this waits up to 8 s for more than
        // row items. The result is not checked, and clickRow fails by itself if the row never
        // appears.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > row, 8000);
        clickRow(companies, R.id.select_vtm_recycler, row);
        // Picking the row starts the company screen. Confirming it starts the next flow, which
        // reach follows to the sign-in screen.
        reach(TaxiCompanyActivity.class, settle(15000)).get().findViewById(R.id.taxi_company_confirm).performClick();
        return reach(AuthActivity.class, settle(15000)).get();
    }

    /** A new user picks the first company, signs in with the phone and starts the app again; returns the main screen. */
    public static ActivityController<MainActivity> startSignedIn(String phone) {
        startWithCompany(0);
        signIn(phone);
        // Sign-in went through AuthProvider rather than the form, so the app is launched again
        // from the launcher intent and followed to MainActivity.
        return reach(MainActivity.class, launcherIntent());
    }

    public static void signIn() {
        signIn(PHONE);
    }

    /** Signs in with the privacy consent given, as the sign-in form asks of a new user. */
    public static void signIn(String phone) {
        signIn(phone, true);
    }

    /** Signs in through the app's AuthProvider with the code that the stand-in sends; the consent is recorded when given. */
    public static void signIn(String phone, boolean consent) {
        AuthProvider auth = AuthProvider.getInstance();
        // blockingGet waits on this thread for the request; a false result fails the test.
        if (!auth.requestCode(NAME, phone).blockingGet()) throw new AssertionError("no code sent");
        // The code is read back from the server's record for this phone, so it exists only after
        // requestCode succeeded.
        String code = server().getLastCode(phone);
        if (!auth.authorize(phone, NAME, code, null, false).blockingGet()) throw new AssertionError("not signed in");
        // Reached only after authorize succeeded, since any failure above has already thrown.
        if (consent) auth.acceptPrivacyPolicy();
    }

    /** The first view under root (itself included) that matches. */
    public static View find(View root, Predicate<View> match) {
        // Depth-first and pre-order: a matching parent wins over its children, and earlier
        // children win over later ones. Returns null when nothing matches.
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

    /** The text of the screen's TextView with the id, or null when there is none. */
    public static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // If the view with that id is not a TextView, the assignment's cast throws
        // ClassCastException.
        return view == null ? null : view.getText().toString();
    }

    public static boolean dialogShown(Activity activity, String tag) {
        // True while a fragment with the tag is added to the support fragment manager; the
        // activity must be a FragmentActivity, or the cast fails.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag) != null;
    }
}
