/*
 * Tests the start-up network-error path and the connectivity notices on the main screen by
 * switching the server address through the ApiClient system property. An unreachable address makes
 * the splash show the error dialog, and the stub server's address lets the retry go on.
 * Robolectric shadows stand in for the connectivity and notification managers: broadcast sets the
 * active network and sends the connectivity intent, and notified scans the posted notifications.
 * The order of steps matters, because the second dialog offers a call and another company only
 * once a company has been chosen and signed in.
 */
package ru.zenrenix.taxophone.view.activities.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.api.ApiClient;
import ru.zenrenix.taxophone.view.activities.AuthActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.dialog.NetworkErrorDialog;

/** The start-up's network-error dialog and its retry, then the connectivity broadcast on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

    /**
     * Returns the first network-error dialog that is currently shown, or null. A dialog that is
     * attached but not shown does not count, which lets the test see the dialog close after the
     * retry.
     */
    private static NetworkErrorDialog errorDialog(Activity activity) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f instanceof NetworkErrorDialog && ((NetworkErrorDialog) f).isShown()) return (NetworkErrorDialog) f;
        }
        return null;
    }

    /**
     * True when any posted notification's body text equals text exactly. String.valueOf turns a
     * missing body into "null", so a missing body never matches a real message.
     */
    private static boolean notified(String text) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) return true;
        }
        return false;
    }

    private static void broadcast(NetworkInfo network) {
        Application app = RuntimeEnvironment.getApplication();
        // The active network is set before the broadcast so that a receiver reading it on
        // CONNECTIVITY_ACTION sees the new value. Passing null means there is no network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void networkErrorIsRetriedThenConnectionLossAndReturnAreAnnounced() {
        String url = TestApp.server().getBaseUrl();
        // the servers cannot be reached: the splash offers the network-error dialog
        System.setProperty(ApiClient.URL_PROPERTY, "http://127.0.0.1:1/");
        Application app = RuntimeEnvironment.getApplication();
        Activity splash = TestApp.startLauncher();
        assertTrue("network error dialog", TestApp.await(() -> errorDialog(splash) != null, 10000));
        View dialog = errorDialog(splash).getView();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_network_error_exit).getVisibility());
        // No company is chosen yet, so there is no number to call.
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_network_error_call).getVisibility());

        // reachable again: "try again" loads and goes on to the company list
        System.setProperty(ApiClient.URL_PROPERTY, url);
        // The property is restored first, so the retry reaches the stub server.
        dialog.findViewById(R.id.dialog_network_error_try_again).performClick();
        Activity companies = TestApp.startNext();
        assertTrue(companies instanceof SelectVtmActivity);
        assertTrue(errorDialog(splash) == null);

        TestApp.clickRow(companies, R.id.select_vtm_recycler, 0);
        TestApp.startNext().findViewById(R.id.taxi_company_confirm).performClick();
        // Choosing and confirming the company leads to sign-in. After signing in, a new launch
        // goes straight to the main screen.
        TestApp.reach(AuthActivity.class, TestApp.settle(15000)).get();
        TestApp.signIn();
        TestApp.startLauncher();
        TestApp.reach(MainActivity.class, TestApp.settle(15000)).get();

        broadcast(null);
        assertTrue("offline notice", TestApp.await(() -> notified(app.getString(R.string.error_not_connected)), 3000));
        broadcast(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue("restored notice", TestApp.await(() -> notified(app.getString(R.string.error_connection_restored)), 3000));

        // a chosen company with a dispatcher number: the dialog also offers the call and another company
        System.setProperty(ApiClient.URL_PROPERTY, "http://127.0.0.1:1/");
        Activity again = TestApp.startLauncher();
        assertTrue("network error dialog", TestApp.await(() -> errorDialog(again) != null, 10000));
        View withCall = errorDialog(again).getView();
        assertEquals(View.VISIBLE, withCall.findViewById(R.id.dialog_network_error_choose_another_vtm).getVisibility());
        withCall.findViewById(R.id.dialog_network_error_call).performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        while (dial != null && !Intent.ACTION_DIAL.equals(dial.getAction())) dial = shadowOf(app).getNextStartedActivity();
        assertNotNull("dialer", dial);
        assertEquals("tel:+74950000001", dial.getDataString());
        // Calling the dispatcher leaves the splash, which finishes.
        assertTrue(again.isFinishing());
    }
}
