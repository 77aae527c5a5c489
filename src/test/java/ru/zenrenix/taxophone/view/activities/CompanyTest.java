/*
 * Three tests over the company screens, each reaching screens through ScreenSteps and
 * TestApp.startNext, which yields the next activity the app starts. The first switches to
 * whichever of the two companies is not current. It checks the chain from the company list through
 * the company card and the initial load to the main screen, with the client still signed in. The
 * second checks the about screen's name and phone for the current company, the dial intent, and
 * that the privacy policy appears as plain text. The third signs in a client without recorded
 * consent and checks that only the accept button closes the policy update screen.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

/** Another company from the drawer, about the company, and its privacy policy. */
@RunWith(RobolectricTestRunner.class)
public class CompanyTest {

    /**
     * Reads the TextView's text by id; the cast throws and fails the test if the view is of
     * another type.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerCompanyListSwitchesToTheOtherCompany() {
        Activity main = ScreenSteps.mainScreen();
        String before = CityProvider.getInstance().getCityVtmKey();
        ScreenSteps.drawerItem(main, R.id.nav_item_company);

        Activity companies = TestApp.startNext();
        assertTrue(companies instanceof SelectVtmActivity);
        // The row is chosen from the current key: if the current key is demo-taxi, row 1 is the
        // other company; otherwise it is row 0.
        int other = "demo-taxi".equals(before) ? 1 : 0;
        TestApp.clickRow(companies, R.id.select_vtm_recycler, other);
        Activity card = TestApp.startNext();
        assertTrue(card instanceof TaxiCompanyActivity);
        // The expected name and, later, the expected key both follow from the row picked above.
        assertEquals(other == 1 ? "Сити Кэб" : "Демо Такси", text(card, R.id.taxi_company_name));
        assertEquals("Москва", text(card, R.id.taxi_company_city));

        card.findViewById(R.id.taxi_company_confirm).performClick();
        assertTrue(TestApp.startNext() instanceof InitialActivity);
        assertTrue(TestApp.startNext() instanceof MainActivity);
        assertEquals(other == 1 ? "city-cab" : "demo-taxi", CityProvider.getInstance().getCityVtmKey());
        // Switching company keeps the client signed in.
        assertTrue(AuthProvider.getInstance().isAuthorized());
    }

    @Test
    public void aboutCompanyShowsContactsAndThePrivacyPolicy() {
        Activity main = ScreenSteps.mainScreen();
        boolean demo = "demo-taxi".equals(CityProvider.getInstance().getCityVtmKey());
        ScreenSteps.drawerItem(main, R.id.nav_item_about);

        Activity about = TestApp.startNext();
        assertTrue(about instanceof AboutCompanyActivity);
        assertEquals(demo ? "Демо Такси" : "Сити Кэб", text(about, R.id.about_company_name));
        // The same phone must appear on the about screen and in the dial intent.
        String phone = demo ? "+74950000001" : "+74950000002";
        assertEquals(phone, text(about, R.id.about_company_phone));
        about.findViewById(R.id.about_company_phone).performClick();
        // The dial intent is read from the shadow application's record of started activities.
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + phone, dial.getDataString());

        about.findViewById(R.id.about_company_privacy_policy).performClick();
        Activity policy = TestApp.startNext();
        assertTrue(policy instanceof PrivacyPolicyActivity);
        String content = text(policy, R.id.privacy_content);
        // Having no '<' in the content shows that the policy markup was turned into text rather
        // than shown raw.
        assertTrue(content, content.startsWith("Политика конфиденциальности") && !content.contains("<"));
    }

    @Test
    public void startUpAsksForThePolicyNotYetAcceptedAndOnlyItsButtonAccepts() {
        // a client whose consent is not on record signs in (the other tests may have left one signed in)
        if (!AuthProvider.getInstance().isAuthorized()) TestApp.startWithCompany(0);
        TestApp.signIn("+79001110099", false);
        assertFalse(AuthProvider.getInstance().isPrivacyAccepted());
        // The launcher runs the app's start-up checks afresh for the client just signed in.
        TestApp.startLauncher();
        Activity updated = TestApp.startNext();
        assertTrue(updated.getClass().getName(), updated instanceof PrivacyVersionUpdatedActivity);

        // Back is ignored here: the screen does not finish and the accept button is still visible.
        updated.onBackPressed();
        assertFalse(updated.isFinishing());
        assertEquals(View.VISIBLE, updated.findViewById(R.id.accept_button).getVisibility());
        ScreenSteps.tap(updated.findViewById(R.id.accept_button));
        assertTrue(updated.isFinishing());
        assertTrue(AuthProvider.getInstance().isPrivacyAccepted());
        // The server log must show the consent POST answered with 200 within 5 s.
        assertTrue(TestApp.await(() -> TestApp.server().getLogLines().stream()
                .anyMatch(l -> l.contains("POST /zenrenix/auth/privacy -> 200")), 5000));
        // the screen was opened over the main screen
        assertTrue(TestApp.startNext() instanceof MainActivity);
    }
}
