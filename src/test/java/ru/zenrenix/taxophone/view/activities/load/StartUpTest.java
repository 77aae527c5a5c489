/*
 * Walks a fresh install through the launcher: the company list, the chosen company's screen and
 * its confirm button, InitialActivity, and then AuthActivity. After signing in, it relaunches to
 * see the splash route straight to MainActivity. Each TestApp.startNext call asserts the type of
 * the activity that the previous step started, so the order of these steps is the order in which
 * the app must route.
 */
package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.view.activities.AuthActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;

/** The splash loads the configuration and routes by what is known about the user. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void newUserGetsCompaniesThenSignInThenSignedInUserGetsMainScreen() {
        TestApp.startLauncher();
        Activity companies = TestApp.startNext();
        assertTrue(companies instanceof SelectVtmActivity);
        // The list must hold exactly two rows, one for each company offered at start.
        assertEquals(2, ((RecyclerView) companies.findViewById(R.id.select_vtm_recycler)).getAdapter().getItemCount());

        TestApp.clickRow(companies, R.id.select_vtm_recycler, 0);
        Activity company = TestApp.startNext();
        assertTrue(company instanceof TaxiCompanyActivity);
        company.findViewById(R.id.taxi_company_confirm).performClick();
        assertTrue(TestApp.startNext() instanceof InitialActivity);
        assertTrue(TestApp.startNext() instanceof AuthActivity);

        TestApp.signIn();
        // Relaunching after signIn checks that a known, signed-in user skips the company and
        // sign-in screens entirely.
        TestApp.startLauncher();
        assertTrue(TestApp.startNext() instanceof MainActivity);
    }
}
