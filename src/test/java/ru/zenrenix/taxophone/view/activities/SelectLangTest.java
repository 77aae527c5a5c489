/*
 * Picks languages in the drawer and checks every place the choice must reach. These are
 * LocaleProvider, the configuration of the activity started next, the drawer's item titles and the
 * language the server reports for the client. pick drives the drawer, the list and the row click,
 * then returns the MainActivity started next. Calls can therefore chain: German is picked first,
 * then Russian from the German screen.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.locale.LocaleProvider;

/** The language picked from the drawer is kept, sent to the server and used by the screens. */
@RunWith(RobolectricTestRunner.class)
public class SelectLangTest {

    /** Position of the row whose title is the text (rows laid out as on a tall screen). */
    private static int rowTitled(RecyclerView list, String title) {
        // Measuring 320 px wide and up to 5000 px tall lays out every row;
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, which
        // would throw here.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 320, 5000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView row = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.item_select_title);
            // contentEquals compares the CharSequence title directly, so spans or other text types
            // need no conversion.
            if (title.contentEquals(row.getText())) return i;
        }
        throw new AssertionError("no row " + title);
    }

    /** Picks the language from the drawer of the screen; returns the screen the app goes on to. */
    private static Activity pick(Activity screen, String language) {
        ScreenSteps.drawerItem(screen, R.id.nav_item_lang);
        Activity langs = TestApp.startNext();
        assertTrue(langs instanceof SelectLangActivity);
        RecyclerView list = langs.findViewById(R.id.select_lang_recycler);
        // 19 languages and the device's
        assertTrue(TestApp.await(() -> list.getAdapter().getItemCount() == 20, 5000));
        // each named in its own script: Georgian has no capital letters to start with
        rowTitled(list, "ქართული");
        // The wanted language's position comes from rowTitled; a name not in the list throws
        // AssertionError before any click.
        TestApp.clickRow(langs, R.id.select_lang_recycler, rowTitled(list, language));
        Activity next = TestApp.startNext();
        assertTrue(next instanceof MainActivity);
        return next;
    }

    private static CharSequence drawerTitle(Activity screen, int itemId) {
        return ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu().findItem(itemId).getTitle();
    }

    @Test
    public void languagesPickedInTheDrawerAreKeptSentAndShown() {
        Activity next = pick(ScreenSteps.mainScreen(), "Deutsch");
        assertEquals("de", LocaleProvider.getInstance().getCurrentLocale(RuntimeEnvironment.getApplication()));
        assertEquals("de", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Sprache", drawerTitle(next, R.id.nav_item_lang).toString());
        String token = AuthProvider.getInstance().getAuthToken();
        // The server is polled through the API with the user's token until data.language reads de,
        // since the app sends it without the test waiting.
        assertTrue(TestApp.await(() -> "de".equals(ZenreNixApi.getInstance().getClientInfo(token).body()
                .getAsJsonObject("data").get("language").getAsString()), 5000));

        Activity russian = pick(next, "Русский");
        assertEquals("Язык", drawerTitle(russian, R.id.nav_item_lang).toString());
    }
}
