/*
 * Drives the splash through start-up failures against the stub server. First come three per-phone
 * refusals, each of which must leave the splash open with its own dialog. Then comes an
 * unreachable server, whose dialog offers two ways on. splashWithDialog launches the app and waits
 * for a dialog by tag, and networkErrorDialog points the API client's URL property at a closed
 * port for one launch and then puts it back. The refusal flags are set one at a time and cleared
 * before the next is set, so each launch meets exactly one refusal.
 */
package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.api.ApiClient;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import stubserver.StubServer;

/** Start-up error paths: a signed-in user the server refuses, and a server that cannot be reached. */
@RunWith(RobolectricTestRunner.class)
public class StartUpErrorsTest {

    /** Launches the app and expects the splash to stay with the dialog of that tag. */
    private static Activity splashWithDialog(String tag) {
        Activity splash = TestApp.startLauncher();
        // Waits up to 15 s, because the dialog appears only once the splash's requests have been
        // answered or have failed.
        assertTrue(tag, TestApp.await(() -> TestApp.dialogShown(splash, tag), 15000));
        // A refusal must keep the splash alive rather than route on to another screen.
        assertFalse(splash.isFinishing());
        return splash;
    }

    /** Launches the app while the server cannot be reached; returns the network error dialog. */
    private static Dialog networkErrorDialog() {
        String url = System.getProperty(ApiClient.URL_PROPERTY);
        // Port 1 on the loopback address is used because it has nothing listening, so the splash's
        // requests fail to connect.
        System.setProperty(ApiClient.URL_PROPERTY, "http://127.0.0.1:1/");
        try {
            Activity splash = splashWithDialog("NETWORK_ERROR_DIALOG_TAG");
            // The dialog is reached through its DialogFragment, which needs the splash cast to
            // FragmentActivity to get the support fragment manager.
            return ((DialogFragment) ((FragmentActivity) splash).getSupportFragmentManager()
                    .findFragmentByTag("NETWORK_ERROR_DIALOG_TAG")).getDialog();
        } finally {
            System.setProperty(ApiClient.URL_PROPERTY, url);
        }
    }

    @Test
    public void refusedOrUnreachableStartShowsItsDialogAndRetryRoutesOn() {
        StubServer server = TestApp.server();
        // A company is chosen and the user signed in first, so the splash gets as far as the
        // server's checks on this phone.
        TestApp.startWithCompany(0);
        TestApp.signIn();

        server.setPhoneNotAllowed(TestApp.PHONE, true);
        splashWithDialog("MOBILE_APP_NOT_ALLOWED_DIALOG_TAG");
        server.setPhoneNotAllowed(TestApp.PHONE, false);

        server.setPhoneBlocked(TestApp.PHONE, true);
        splashWithDialog("CLIENT_NOT_REGISTERED_DIALOG_TAG");
        server.setPhoneBlocked(TestApp.PHONE, false);

        server.setPhoneBlackListed(TestApp.PHONE, true);
        splashWithDialog("BLACK_LIST_DIALOG_TAG");
        server.setPhoneBlackListed(TestApp.PHONE, false);

        // unreachable: "choose another" opens the company list (one city, two companies), "try again" goes on
        networkErrorDialog().findViewById(R.id.dialog_network_error_choose_another_vtm).performClick();
        assertTrue(TestApp.startNext() instanceof SelectVtmActivity);
        // By the time of this click the finally block has already restored the real URL, so trying
        // again reaches the stub server, and the signed-in user lands on MainActivity.
        networkErrorDialog().findViewById(R.id.dialog_network_error_try_again).performClick();
        assertTrue(TestApp.startNext() instanceof MainActivity);
    }
}
