/*
 * Signs in with company row 1 and checks three things: the form has no email field, name, phone
 * and consent alone lead through InitialActivity to MainActivity, and the server opened a session
 * without recording any code.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

/** Sign-in for a company without code confirmation (the stand-in's second company): name and phone only. */
@RunWith(RobolectricTestRunner.class)
public class AuthActivitySimplifiedTest {

    @Test
    public void companyWithoutCodeSignsInWithNameAndPhone() {
        Activity auth = TestApp.startWithCompany(1);
        assertTrue(auth instanceof AuthActivity);
        assertEquals(View.GONE, auth.findViewById(R.id.auth_start_edit_email).getVisibility());

        ((EditText) auth.findViewById(R.id.auth_start_edit_name)).setText(TestApp.NAME);
        ((EditText) auth.findViewById(R.id.auth_start_edit_phone)).setText(TestApp.PHONE);
        ((CheckBox) auth.findViewById(R.id.privacy_message_accept)).setChecked(true);
        ScreenSteps.tapFooter(auth, R.id.auth_button);

        // Each startNext waits up to 20 s and builds the next screen on its own, in the order the
        // app starts them.
        assertTrue(TestApp.startNext() instanceof InitialActivity);
        assertTrue(TestApp.startNext() instanceof MainActivity);
        // No code was recorded for the phone, yet a session token exists for it.
        assertNull(TestApp.server().getLastCode(TestApp.PHONE));
        assertNotNull(TestApp.server().getSessionToken(TestApp.PHONE));
    }
}
