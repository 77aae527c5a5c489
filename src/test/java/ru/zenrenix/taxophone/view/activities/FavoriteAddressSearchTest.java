/*
 * Guards against leftover searches: after the favourite's address field has been filled and
 * cleared four times, one real query must send exactly one geo search request. The count is the
 * difference between the numbers of logged GET /geo/search lines before and after the query.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;

/** The favourite address search: clearing the field and typing again runs one search per query. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteAddressSearchTest {

    @Test
    public void aClearedAddressFieldSearchesOncePerQuery() {
        MainActivity main = ScreenSteps.signedInMain();
        ScreenSteps.drawerItem(main, R.id.nav_item_favorite_addresses);
        Activity favourites = TestApp.reach(FavoriteAddressActivity.class, TestApp.settle(5000)).get();
        ScreenSteps.tapFooter(favourites, R.id.add_new_favor_addr);
        TestApp.settle(500);

        // the client types and clears the address a few times before the real query
        EditText field = favourites.findViewById(R.id.edit_address_title);
        field.requestFocus();
        for (int i = 0; i < 4; i++) {
            field.setText("Арбат");
            TestApp.settle(100);
            favourites.findViewById(R.id.edit_address_clear).performClick();
            TestApp.settle(300);
        }
        // The baseline is taken after the clearing loop, and the three-second settle gives any
        // delayed search time to reach the log.
        long before = TestApp.logged("GET /geo/search");
        field.setText("Тверская 7");
        TestApp.settle(3000);
        assertEquals(1, TestApp.logged("GET /geo/search") - before);
    }
}
