/*
 * Follows a favourite address from creation to removal. With the company's shortcut option on, the
 * favourites screen checks for a name first and then an address. A saved entry must appear both in
 * the list and as a dynamic launcher shortcut. The shortcut's intent is then started as a launcher
 * would start it and must open the main screen with the favourite as the arrival. Deleting the
 * entry must empty both the list and the shortcuts.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

/** A named favourite address is saved, published as a launcher shortcut, and the shortcut starts an order to it. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteAddressTest {

    @Test
    public void savedFavouriteBecomesAShortcutThatFillsTheArrival() {
        // the company lets favourites be launcher shortcuts
        TestApp.server().setCompanyOption("demo-taxi", "use_address_shortcuts", 1);
        MainActivity main = ScreenSteps.signedInMain();
        ScreenSteps.drawerItem(main, R.id.nav_item_favorite_addresses);
        Activity favourites = TestApp.reach(FavoriteAddressActivity.class, TestApp.settle(5000)).get();
        assertTrue(favourites.findViewById(R.id.addresses_empty).isShown());

        // The first footer tap opens the editor; the later taps try to save.
        ScreenSteps.tapFooter(favourites, R.id.add_new_favor_addr);
        TestApp.settle(500);
        // saving asks for a name first, then for an address
        ScreenSteps.tapFooter(favourites, R.id.add_new_favor_addr);
        TestApp.settle(300);
        assertEquals("Enter a name", ((TextView) favourites.findViewById(R.id.favorite_error)).getText().toString());
        EditText name = favourites.findViewById(R.id.favorite_name);
        name.setText("Работа");
        ScreenSteps.tapFooter(favourites, R.id.add_new_favor_addr);
        TestApp.settle(300);
        assertEquals("Choose an address", ((TextView) favourites.findViewById(R.id.favorite_error)).getText().toString());

        ScreenSteps.search(favourites, "Арбат 10");
        EditText entrance = favourites.findViewById(R.id.edit_address_entrance);
        entrance.setText("3");
        TestApp.settle(300);
        ScreenSteps.tapFooter(favourites, R.id.add_new_favor_addr);
        assertTrue(TestApp.await(() -> favourites.findViewById(R.id.favor_addr_recycler).isShown()
                && ScreenSteps.text(favourites, "Работа") != null, 5000));

        ShortcutManager shortcuts = favourites.getSystemService(ShortcutManager.class);
        // The shortcut may appear only after the save completes, so its count is awaited rather
        // than read once; exactly one must exist for the one favourite.
        assertTrue(TestApp.await(() -> shortcuts.getDynamicShortcuts().size() == 1, 3000));
        ShortcutInfo shortcut = shortcuts.getDynamicShortcuts().get(0);
        assertEquals("Работа", shortcut.getShortLabel().toString());

        // the launcher starts the shortcut: the app opens with the favourite as the arrival
        Intent intent = shortcut.getIntent();
        // The shortcut targets the loading screen, not the main screen, so reaching MainActivity
        // from it covers the whole start-up path.
        assertEquals(InitialActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity opened = TestApp.reach(MainActivity.class, intent).get();
        // The arrival shows the server's full form of the address rather than the typed query.
        assertTrue(TestApp.await(() -> ScreenSteps.text(opened, "улица Арбат, 10") != null, 5000));

        // a deleted favourite leaves the list and the launcher
        favourites.findViewById(R.id.delete_icon).performClick();
        assertTrue(TestApp.await(() -> favourites.findViewById(R.id.addresses_empty).isShown(), 5000));
        assertTrue(TestApp.await(() -> shortcuts.getDynamicShortcuts().isEmpty(), 3000));
    }
}
