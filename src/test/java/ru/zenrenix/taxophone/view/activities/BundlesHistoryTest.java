/*
 * Drives a corporate client through the drawer's bundle history. The history item is hidden until
 * the company account is chosen. The history screen first shows its empty view. After a bundle is
 * created on the server and stepped to completed, the screen lists one row. Tapping that row
 * replaces the list with the bundle's crew and info views, and back brings the list back and hides
 * both. All screen and server state comes through ClientSteps and TestApp on one signed-in main
 * screen, so the steps must keep this order.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;

/**
 * The company account's drawer offers the bundle history: empty at first, then the finished
 * bundle, whose vehicles and details open from the list.
 */
@RunWith(RobolectricTestRunner.class)
public class BundlesHistoryTest {

    /**
     * Reads the text of the TextView with this id under root; if the view is of another type, the
     * cast throws and the test fails.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theHistoryListsFinishedBundlesAndOpensOne() {
        MainActivity main = ClientSteps.signedInMain(ClientSteps.CORPORATE);
        // the personal account has no bundle history
        assertFalse(ClientSteps.openDrawer(main).getMenu().findItem(R.id.nav_item_bundles_history).isVisible());
        // The empty runnable arranges nothing before the main screen resumes, so the drawer is
        // opened again to read the refreshed menu.
        ClientSteps.chooseCompanyAccount(main, () -> { });
        assertTrue(ClientSteps.openDrawer(main).getMenu().findItem(R.id.nav_item_bundles_history).isVisible());

        ClientSteps.tapDrawerItem(main, R.id.nav_item_bundles_history);
        BundlesHistoryActivity empty = ClientSteps.next(BundlesHistoryActivity.class);
        assertTrue(TestApp.await(() -> empty.findViewById(R.id.history_empty).getVisibility() == View.VISIBLE, 5000));
        // Back closes the empty history so that the drawer item can open a fresh one once the
        // bundle exists.
        empty.onBackPressed();

        // The bundle starts one minute in the past; the loop then steps it on the server until its
        // state reads completed, and it never ends if that state is never reached.
        long id = ClientSteps.createBundle(System.currentTimeMillis() - 60000L);
        while (!"completed".equals(TestApp.server().getBundleState(id))) {
            TestApp.server().advanceBundle(id);
        }
        ClientSteps.tapDrawerItem(main, R.id.nav_item_bundles_history);
        BundlesHistoryActivity history = ClientSteps.next(BundlesHistoryActivity.class);
        RecyclerView list = history.findViewById(R.id.recycler);
        assertTrue(TestApp.await(() -> list.getAdapter().getItemCount() == 1, 5000));
        assertEquals(View.GONE, history.findViewById(R.id.history_empty).getVisibility());
        // row lays the list out first, because a RecyclerView that has not been laid out has no
        // view holders to return.
        View row = ClientSteps.row(history.getWindow().getDecorView(), R.id.recycler, 0);
        assertEquals("Order No. " + id, text(row, R.id.id_header));
        assertEquals("Грузоперевозка", text(row, R.id.work_name));
        row.performClick();

        // the tap opened the bundle: its vehicle and details over the map
        ViewGroup crews = history.findViewById(R.id.crews_view);
        assertTrue(TestApp.await(() -> crews.getVisibility() == View.VISIBLE
                && ((ViewGroup) crews.findViewById(R.id.crew_info_orders)).getChildCount() == 1, 5000));
        assertEquals("Order No. " + id, text(history.findViewById(R.id.info_view), R.id.id_header));
        assertEquals(View.GONE, list.getVisibility());
        history.onBackPressed();
        assertEquals(View.VISIBLE, list.getVisibility());
        // back on the list, the bundle's vehicle and details are gone with it
        assertEquals(View.GONE, crews.getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.info_view).getVisibility());
    }
}
