/*
 * Takes a new user through the real sign-in form of company row 0. Name, phone and the ticked
 * consent request a code, the code read from the stub server is typed in, and the app moves
 * through InitialActivity to MainActivity. The stored phone and name, the consent, the server
 * session and the privacy request are then checked.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

/** Sign in by phone with the code the server sends. */
@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    @Test
    public void newUserSignsInWithTheSentCodeAndLandsOnMainScreen() {
        Activity auth = TestApp.startWithCompany(0);
        assertTrue(auth instanceof AuthActivity);

        ((EditText) auth.findViewById(R.id.auth_start_edit_name)).setText(TestApp.NAME);
        ((EditText) auth.findViewById(R.id.auth_start_edit_phone)).setText(TestApp.PHONE);
        ((CheckBox) auth.findViewById(R.id.privacy_message_accept)).setChecked(true);
        ScreenSteps.tapFooter(auth, R.id.auth_button);

        // The code step appears on the same screen after the request returns, so the test waits
        // for its field instead of a new activity.
        assertTrue("code step shown", TestApp.await(() -> auth.findViewById(R.id.auth_code_edit) != null, 10000));
        ((EditText) auth.findViewById(R.id.auth_code_edit)).setText(TestApp.server().getLastCode(TestApp.PHONE));
        ScreenSteps.tapFooter(auth, R.id.auth_button);

        assertTrue(TestApp.startNext() instanceof InitialActivity);
        assertTrue(TestApp.startNext() instanceof MainActivity);
        assertEquals(TestApp.PHONE, AuthProvider.getInstance().getUserPhone());
        assertEquals(TestApp.NAME, AuthProvider.getInstance().getUserName());
        assertNotNull(TestApp.server().getSessionToken(TestApp.PHONE));
        // the consent ticked on the form is recorded, here and on the server
        assertTrue(AuthProvider.getInstance().isPrivacyAccepted());
        // Looks for that exact log line with status 200, polling for up to 5 s in case the request
        // is still on its way.
        assertTrue(TestApp.await(() -> TestApp.server().getLogLines().stream()
                .anyMatch(l -> l.contains("POST /zenrenix/auth/privacy -> 200")), 5000));
    }
}
