package ru.zenrenix.taxophone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import stubserver.StubServer;

/**
 * Runs the program the way Android would, for the tests and the start command: starts activities
 * from intents, lets the main looper and the background work run, and follows each activity the
 * program starts next.
 */
public final class TestApp {

    public static final String PHONE = "+79001234567";
    public static final String NAME = "Test Client";

    private static final long SETTLE_MS = 8000;

    private TestApp() {}

    public static StubServer server() {
        return TestServer.get();
    }

    /**
     * The manifest's launcher activity, then wherever the program goes from it. The user has
     * answered the location prompt with yes.
     */
    public static Activity launch() {
        server();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the intent's activity, then each activity the program starts next, until it stays put. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Intent intent) {
        Activity activity = null;
        while (intent != null) {
            System.out.println("[app] starting: " + intent);
            try {
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                activity = Robolectric.buildActivity(cls, intent).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            intent = settle(SETTLE_MS);
        }
        return activity;
    }

    /** Follows the activity that the program starts next, after an action on the screen. */
    public static Activity next() {
        return follow(settle(SETTLE_MS));
    }

    /**
     * Runs the main looper while background work goes on, for at most timeoutMs; returns the next
     * activity the program starts, or null when it starts none.
     */
    public static Intent settle(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // the app's own screens are followed; the system's (dialer, browser, permission prompt) are not
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                return next;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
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
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Taps the row at position of the list with the given id. */
    public static void clickRow(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 320, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * A new user's start: the launcher routes to the company list; the first company is picked and
     * confirmed, and the program starts again with it. Returns the screen it then shows.
     */
    public static Activity startWithCompany() {
        Activity companies = launch();
        clickRow(companies, R.id.select_vtm_recycler, 0);
        Activity company = next();
        company.findViewById(R.id.taxi_company_confirm).performClick();
        return next();
    }

    /** Signs in through the app's AuthProvider with the code that the stand-in sends. */
    public static void signIn() {
        AuthProvider auth = AuthProvider.getInstance();
        if (!auth.requestCode(NAME, PHONE).blockingGet()) throw new AssertionError("no code sent");
        String code = server().getLastCode(PHONE);
        if (!auth.authorize(PHONE, NAME, code, null, false).blockingGet()) throw new AssertionError("not signed in");
    }
}
