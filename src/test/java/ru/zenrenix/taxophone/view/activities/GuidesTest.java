/*
 * Opens the guides from the drawer and closes them; the discounts screen must follow, showing the
 * one unviewed discount. Closing it marks the discount viewed, so a second pass through the guides
 * must end with no further screen started. Before the first tap, the test waits until the drawer
 * is open and the guide item is visible.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;

/** Guide pages from the drawer; closing them shows the discounts not viewed yet, once. */
@RunWith(RobolectricTestRunner.class)
public class GuidesTest {

    @Test
    public void guidesLeadToUnviewedDiscountsOnlyOnce() {
        MainActivity main = ClientSteps.signedInMain(TestApp.PHONE);
        MenuItem guideItem = ClientSteps.drawer(main).getMenu().findItem(R.id.nav_item_guide);
        assertTrue(TestApp.await(() -> ClientSteps.openDrawer(main) != null && guideItem.isVisible(), 5000));
        ClientSteps.tapDrawerItem(main, R.id.nav_item_guide);

        GuidesActivity guides = ClientSteps.next(GuidesActivity.class);
        ViewPager pager = guides.findViewById(R.id.guides_pager);
        assertEquals(2, pager.getAdapter().getCount());
        guides.findViewById(R.id.guides_close).performClick();
        assertTrue(guides.isFinishing());

        // The discounts screen is started by closing the guides, not from the drawer.
        DiscountsActivity discounts = ClientSteps.next(DiscountsActivity.class);
        ViewGroup rows = discounts.findViewById(R.id.discounts_list);
        assertEquals(1, rows.getChildCount());
        assertEquals("Скидка 10% на первую поездку", ((TextView) rows.getChildAt(0).findViewById(R.id.discount_title)).getText().toString());
        discounts.findViewById(R.id.discounts_close).performClick();
        assertTrue(discounts.isFinishing());

        // the discounts were marked viewed: the next close of the guides just leaves
        ClientSteps.tapDrawerItem(main, R.id.nav_item_guide);
        guides = ClientSteps.next(GuidesActivity.class);
        guides.findViewById(R.id.guides_close).performClick();
        assertTrue(guides.isFinishing());
        // A one-second settle returning null shows that closing the guides started nothing, so the
        // discounts are not offered twice.
        assertNull(TestApp.settle(1000));
    }
}
