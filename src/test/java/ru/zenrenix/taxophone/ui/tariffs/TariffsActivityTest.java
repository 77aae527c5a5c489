/*
 * Walks a new user from the launcher through the company choice and sign-in to the main screen,
 * opens the drawer's tariffs item, and checks the price list's first line and its back button. A
 * local reach returns the activity itself rather than its controller, and TestApp.settle decides
 * which started screen comes next.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.view.activities.AuthActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;

/** The drawer's price list shows the current company's tariffs. */
@RunWith(RobolectricTestRunner.class)
public class TariffsActivityTest {

    /** Starts the intent's activity and each one the program starts next, until one of the target class. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T reach(Class<T> target, Intent intent) throws Exception {
        // Same walk as TestApp.reach, but it returns the activity; each hop waits up to 15 s for
        // the next own-package screen.
        while (intent != null) {
            Activity activity = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
            if (target.isInstance(activity)) return target.cast(activity);
            intent = TestApp.settle(15000);
        }
        throw new AssertionError("the app did not reach " + target.getSimpleName());
    }

    @Test
    public void drawerPriceListShowsTheCompanysTariffs() throws Exception {
        // Starting the server first publishes its address before the launcher intent is built and
        // followed.
        TestApp.server();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity companies = reach(SelectVtmActivity.class, launcher);
        TestApp.clickRow(companies, R.id.select_vtm_recycler, 0);
        reach(TaxiCompanyActivity.class, TestApp.settle(15000)).findViewById(R.id.taxi_company_confirm).performClick();
        reach(AuthActivity.class, TestApp.settle(15000));
        // Sign-in goes through AuthProvider directly, so the sign-in screen reached above is left
        // alone and the launcher intent is followed again to reach the main screen.
        TestApp.signIn();
        MainActivity main = reach(MainActivity.class, launcher);

        main.findViewById(R.id.taxi_company_logo_clickable).performClick();
        // Idling lets the drawer's opening run before its menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertTrue(menu.findItem(R.id.menu_item_tariffs).isVisible());
        // Runs the item's action the way a tap would, which is expected to start the tariffs
        // screen.
        menu.performIdentifierAction(R.id.menu_item_tariffs, 0);

        TariffsActivity tariffs = reach(TariffsActivity.class, TestApp.settle(5000));
        String text = ((TextView) tariffs.findViewById(R.id.tariffs_content)).getText().toString();
        // The server's night multiplier is fixed at 1, so this first tariff line is the same at
        // any hour the test runs.
        assertTrue(text, text.startsWith("Эконом: подача 99 ₽, 25 ₽/км"));

        // the top bar's back button leaves the price list
        tariffs.findViewById(R.id.top_bar_back_button).performClick();
        // isFinishing is true once finish() has been called on the price list.
        assertTrue(tariffs.isFinishing());
    }
}
