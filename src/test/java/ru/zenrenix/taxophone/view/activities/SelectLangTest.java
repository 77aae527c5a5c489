package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 320, 5000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView row = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.item_select_title);
            if (title.contentEquals(row.getText())) return i;
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void germanPickedInTheDrawerIsKeptSentAndApplied() {
        Activity main = ScreenSteps.mainScreen();
        ScreenSteps.drawerItem(main, R.id.nav_item_lang);
        Activity langs = TestApp.startNext();
        assertTrue(langs instanceof SelectLangActivity);
        RecyclerView list = langs.findViewById(R.id.select_lang_recycler);
        // 19 languages and the device's
        assertTrue(TestApp.await(() -> list.getAdapter().getItemCount() == 20, 5000));
        // each named in its own script: Georgian has no capital letters to start with
        rowTitled(list, "ქართული");

        TestApp.clickRow(langs, R.id.select_lang_recycler, rowTitled(list, "Deutsch"));
        Activity next = TestApp.startNext();
        assertTrue(next instanceof MainActivity);
        assertEquals("de", LocaleProvider.getInstance().getCurrentLocale(RuntimeEnvironment.getApplication()));
        assertEquals("de", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
        String token = AuthProvider.getInstance().getAuthToken();
        assertTrue(TestApp.await(() -> "de".equals(ZenreNixApi.getInstance().getClientInfo(token).body()
                .getAsJsonObject("data").get("language").getAsString()), 5000));
    }
}
