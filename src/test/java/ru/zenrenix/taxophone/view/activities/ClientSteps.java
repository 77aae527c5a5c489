/*
 * Shared steps for signed-in client tests, built on TestApp. reach and next follow the activities
 * the app starts. The static last holds the controller of the latest screen so that
 * chooseCompanyAccount can pause and resume the main screen. The drawer helpers open the
 * navigation drawer without animation and fire menu items. createBundle posts a bundle through
 * ZenreNixApi with the current auth token. deliver sends a Firebase data message to the app's
 * messaging service, and shown reads the notifications posted. All state is static, so last
 * carries over between calls and must point at the main screen when chooseCompanyAccount runs.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;

/** Steps of a signed-in client's tests: reach a screen the way the program gets there, the drawer, bundles, pushes. */
final class ClientSteps {

    /** The stand-in's corporate client: cashless, special transport, bundle history. */
    static final String CORPORATE = "+79990000010";

    /** The controller of the activity reach() returned last (to pause and resume it as Android does). */
    static ActivityController<? extends Activity> last;

    /**
     * Only static helpers; the class is never instantiated.
     */
    private ClientSteps() {}

    /** Starts the intent's activity and each one the program starts next, until one of the target class. */
    static <T extends Activity> T reach(Class<T> target, Intent intent) {
        // The controller is kept in last so later steps can drive this activity's lifecycle.
        ActivityController<T> screen = TestApp.reach(target, intent);
        last = screen;
        return screen.get();
    }

    /** The next screen the program starts, reached as above. */
    static <T extends Activity> T next(Class<T> target) {
        // The intent handed to reach comes from TestApp.settle, which is given up to 15000 ms.
        return reach(target, TestApp.settle(15000));
    }

    /** A new user picks the first company and confirms it, signs in with the phone, and starts the app again. */
    static MainActivity signedInMain(String phone) {
        // Unlike reach, this stores the main screen's controller directly, so chooseCompanyAccount
        // can pause and resume it later.
        ActivityController<MainActivity> main = TestApp.startSignedIn(phone);
        last = main;
        return main.get();
    }

    static NavigationView drawer(Activity activity) {
        return activity.findViewById(R.id.nav_view);
    }

    /**
     * Taps the screen's logo, which opens the drawer; the drawer's slide (an animation Robolectric
     * does not draw) is completed at once, so the drawer reports itself opened.
     */
    static NavigationView openDrawer(Activity activity) {
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        // Closing without animation first puts the drawer in a known state before the logo tap.
        drawerLayout.closeDrawer(GravityCompat.START, false);
        activity.findViewById(R.id.taxi_company_logo_clickable).performClick();
        // Opening with animate false finishes at once the slide that the tap may have started.
        drawerLayout.openDrawer(GravityCompat.START, false);
        return drawer(activity);
    }

    /**
     * Taps the footer button of the main screen's menu (its inner layout takes the taps); a menu
     * page may hold a footer button of its own.
     */
    static void footer(Activity activity) {
        // The footer is looked up inside the tabs container because a menu page can hold its own
        // footer_button with the same id.
        View tabs = activity.findViewById(R.id.menu_tabs_and_button_view_container);
        ((ViewGroup) tabs.findViewById(R.id.footer_button)).getChildAt(0).performClick();
    }

    /** The row at position of the list with the given id inside the container, the list laid out first. */
    static View row(View container, int listId, int position) {
        // layOut must run first; findViewHolderForAdapterPosition returns null for a position
        // without a bound holder, and reading itemView would then throw NullPointerException.
        return TestApp.layOut(container.findViewById(listId)).findViewHolderForAdapterPosition(position).itemView;
    }

    static void tapRow(View container, int listId, int position) {
        row(container, listId, position).performClick();
    }

    /**
     * The corporate client on the main screen, signed in, with its company account chosen (see
     * chooseCompanyAccount).
     */
    static MainActivity corporateMain(Runnable arrange) {
        MainActivity main = signedInMain(CORPORATE);
        chooseCompanyAccount(main, arrange);
        return main;
    }

    /**
     * On the main screen (the one reach() returned last): opens the drawer's balance screen,
     * chooses the company account (the second) and goes back; arrange runs before the main screen
     * shows again.
     */
    static void chooseCompanyAccount(MainActivity main, Runnable arrange) {
        // Captured before next() replaces last with the balance screen.
        ActivityController<? extends Activity> mainController = last;
        openDrawer(main);
        tapDrawerItem(main, R.id.nav_item_balance);
        BalanceActivity balance = next(BalanceActivity.class);
        // Waits for both client types, but the wait's result is ignored, so a short list fails
        // only at the click on position 1.
        TestApp.await(() -> ((RecyclerView) balance.findViewById(R.id.list_client_types)).getAdapter().getItemCount() == 2, 5000);
        TestApp.clickRow(balance, R.id.list_client_types, 1);
        balance.findViewById(R.id.balance_finish_button).performClick();
        // arrange runs before pause().resume() takes the main screen through a resume, so anything
        // it sets up is seen when the screen shows again.
        arrange.run();
        mainController.pause().resume();
        // last is set back to the main screen so later steps pause and resume the right activity.
        last = mainController;
    }

    /**
     * A bundle of the signed-in client, made on the server for the test (type 2 is a two-hour
     * cargo job from Tverskaya 7) starting at startMillis; returns its id.
     */
    static long createBundle(long startMillis) {
        JsonObject body = new JsonObject();
        body.addProperty("order_bundle_type_id", 2);
        // The start is sent as ISO-8601 with the Europe/Moscow offset; for example, an instant at
        // 09:00 UTC is written as 12:00+03:00.
        body.addProperty("start_time_iso8601", OffsetDateTime.ofInstant(Instant.ofEpochMilli(startMillis), ZoneId.of("Europe/Moscow")).toString());
        JsonObject address = new JsonObject();
        address.addProperty("address", "Тверская улица, 7");
        address.addProperty("lat", 55.7577);
        address.addProperty("lon", 37.6136);
        JsonArray addresses = new JsonArray();
        addresses.add(address);
        body.add("addresses", addresses);
        // A new random UUID string goes with every call; a null body or a reply without data
        // throws here and fails the test.
        JsonObject reply = ZenreNixApi.getInstance().createOrder(AuthProvider.getInstance().getAuthToken(), UUID.randomUUID().toString(), body).body();
        return reply.getAsJsonObject("data").get("order_bundle_id").getAsLong();
    }

    /**
     * Firebase hands a data message to the service the app's manifest registers for messaging
     * events: the payload as the intent's string extras.
     */
    @SuppressWarnings("unchecked")
    static void deliver(String... keysAndValues) {
        Application app = RuntimeEnvironment.getApplication();
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Arguments are read as key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(message, 0);
        // Exactly one service must answer the messaging action; otherwise the test fails and lists
        // what it found.
        if (services.size() != 1) throw new AssertionError("messaging services: " + services);
        try {
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(services.get(0).serviceInfo.name);
            // create() runs before startCommand, with flags 0 and start id 1, so one delivery runs
            // the way the system starts a service.
            Robolectric.buildService(service, message).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The notifications the app has posted. */
    static List<Notification> shown() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric's shadow of the manager records every notification posted to it.
        return shadowOf(manager).getAllNotifications();
    }

    /** Taps the drawer item, as the user does in the open drawer. */
    static void tapDrawerItem(Activity activity, int itemId) {
        // performIdentifierAction runs the item's action directly with flags 0.
        drawer(activity).getMenu().performIdentifierAction(itemId, 0);
    }
}
