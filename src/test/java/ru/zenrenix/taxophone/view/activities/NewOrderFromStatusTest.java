/*
 * Checks that with one current order the launcher opens SelectCrewActivity, and that the drawer's
 * new-order item then opens MainActivity. MainActivity must stay in front instead of routing back
 * to the order.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;

/** With one current order the app starts on its status; the drawer leads to the main screen to order another. */
@RunWith(RobolectricTestRunner.class)
public class NewOrderFromStatusTest {

    @Test
    public void theDrawersNewOrderOpensTheMainScreen() {
        OrderSteps.startSignedIn();
        // Auto progress is turned off before the order exists, so the order stays where
        // createOrder leaves it and the launcher routes to its status.
        TestApp.server().setAutoProgress(false);
        OrderSteps.createOrder();
        SelectCrewActivity status = TestApp.reach(SelectCrewActivity.class, TestApp.launcherIntent()).get();

        ScreenSteps.drawerItem(status, R.id.nav_item_new_order);
        MainActivity main = TestApp.open(MainActivity.class).get();
        assertTrue(TestApp.await(() -> main.findViewById(R.id.departure_address_view).isShown(), 5000));
        // the main screen stays (it does not send the user back to the order)
        assertNull(TestApp.settle(2000));
    }
}
