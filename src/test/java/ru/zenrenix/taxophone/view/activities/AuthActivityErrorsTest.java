/*
 * Drives the sign-in screen through each kind of refusal in one test, in an order where every step
 * relies on the screen state the previous one left. The helpers fill fields, tap the footer button
 * and wait up to five seconds for the expected toast or tagged dialog. Form checks come first,
 * then phone numbers for which the test server answers with a specific dialog. After that come the
 * code step, code exhaustion, the resend throttle and a back press.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;

/** Sign-in refusals: form checks (name, phone, e-mail), access gates, a wrong code, an exhausted code and a too-frequent request. */
@RunWith(RobolectricTestRunner.class)
public class AuthActivityErrorsTest {

    /**
     * Set by the test before any helper runs; every helper reads views from it.
     */
    private Activity auth;

    /**
     * Leaves the e-mail field as it is, so an e-mail typed earlier still takes part in the next
     * submit.
     */
    private void submit(String name, String phone) {
        ((EditText) auth.findViewById(R.id.auth_start_edit_name)).setText(name);
        ((EditText) auth.findViewById(R.id.auth_start_edit_phone)).setText(phone);
        ScreenSteps.tapFooter(auth, R.id.auth_button);
    }

    private void assertToast(int textId) {
        // Passes only once the latest toast equals the resource text, which doubles as the failure
        // message.
        assertTrue(auth.getString(textId), TestApp.await(() -> auth.getString(textId).equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Reset so a later assertion cannot match this toast again.
        ShadowToast.reset();
    }

    private void assertDialog(String tag) {
        assertTrue(tag, TestApp.await(() -> TestApp.dialogShown(auth, tag), 5000));
    }

    private void enterCode(String code) {
        ((EditText) auth.findViewById(R.id.auth_code_edit)).setText(code);
        ScreenSteps.tapFooter(auth, R.id.auth_button);
    }

    @Test
    public void refusalsKeepTheUserOnTheSignInScreen() {
        auth = TestApp.startWithCompany(0);
        // without the privacy consent the button does nothing
        submit(TestApp.NAME, TestApp.PHONE);
        TestApp.settle(1000);
        // Proves no code was requested: no code field is shown and the server holds no code for
        // the phone.
        assertTrue(auth.findViewById(R.id.auth_code_edit) == null && TestApp.server().getLastCode(TestApp.PHONE) == null);
        ((CheckBox) auth.findViewById(R.id.privacy_message_accept)).setChecked(true);

        submit("", TestApp.PHONE);
        assertToast(R.string.activity_auth_empty_name_error);
        submit(TestApp.NAME, "+7900123");
        assertToast(R.string.activity_auth_invalid_phone_error);
        ((EditText) auth.findViewById(R.id.auth_start_edit_email)).setText("mail@");
        submit(TestApp.NAME, TestApp.PHONE);
        // Name and phone are valid here, so only the e-mail check can produce this toast.
        assertToast(R.string.activity_auth_invalid_email_error);
        ((EditText) auth.findViewById(R.id.auth_start_edit_email)).setText("");

        submit(TestApp.NAME, "+79990000004");
        assertDialog("MOBILE_APP_NOT_ALLOWED_DIALOG_TAG");
        submit(TestApp.NAME, "+79990000002");
        assertDialog("CLIENT_NOT_REGISTERED_DIALOG_TAG");
        submit(TestApp.NAME, "+79990000003");
        assertDialog("BLACK_LIST_DIALOG_TAG");

        submit(TestApp.NAME, TestApp.PHONE);
        assertTrue(TestApp.await(() -> auth.findViewById(R.id.auth_code_edit) != null, 10000));
        // Picks a code that surely differs from the sent one: 1111 if the server sent 0000, else
        // 0000.
        String wrong = "0000".equals(TestApp.server().getLastCode(TestApp.PHONE)) ? "1111" : "0000";
        enterCode(wrong);
        assertTrue(TestApp.await(() -> "wrong code".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(AuthProvider.getInstance().isAuthorized());
        // the server takes 5 attempts per code; after that the code is gone and the form comes back
        for (int i = 0; i < 5; i++) {
            ShadowToast.reset();
            enterCode(wrong);
            // The result is ignored; because the toast was reset, this just waits for a fresh one
            // before the next attempt.
            TestApp.await(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        }
        // Taken from the toast left by the last attempt in the loop.
        assertEquals(auth.getString(R.string.activity_end_auth_error_102), ShadowToast.getTextOfLatestToast());
        assertTrue(TestApp.await(() -> auth.findViewById(R.id.auth_start_edit_phone) != null
                && auth.findViewById(R.id.auth_code_edit) == null, 5000));

        // a new code may be requested; back from its step, another one within the resend interval is refused
        ScreenSteps.tapFooter(auth, R.id.auth_button);
        assertTrue(TestApp.await(() -> auth.findViewById(R.id.auth_code_edit) != null, 10000));
        auth.findViewById(R.id.auth_code_change_phone).performClick();
        assertTrue(TestApp.await(() -> auth.findViewById(R.id.auth_code_edit) == null, 5000));
        // The code was sent moments before, so this request falls inside the resend interval.
        ScreenSteps.tapFooter(auth, R.id.auth_button);
        assertDialog("TOO_FREQUENT_ERROR_DIALOG_TAG");
        assertFalse(AuthProvider.getInstance().isAuthorized());

        // leaving with a filled-in form asks first
        auth.onBackPressed();
        assertDialog("DATA_LOSS_DIALOG_TAG");
        // Back press only raises the dialog; the activity stays open.
        assertFalse(auth.isFinishing());
    }
}
