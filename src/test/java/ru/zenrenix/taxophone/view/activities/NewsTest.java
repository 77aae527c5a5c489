/*
 * Checks the news flow through the drawer. The drawer badge counts unread news before the list is
 * opened. The list shows the newest first, a tapped row opens its detail, and back returns to the
 * list and then leaves. When the main screen is cycled again, the badge counts one news fewer.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;

/** Company news from the drawer, list and detail, and the drawer's unread badge. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /** The text of the view, "" while the screen does not show it. */
    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        return view != null ? view.getText().toString() : "";
    }

    @Test
    public void drawerOpensNewsNewestFirstAndAnItemOpensItsDetail() {
        MainActivity main = ClientSteps.signedInMain(TestApp.PHONE);
        // ClientSteps.last is read right after signedInMain, so the test keeps the main screen's
        // controller for the pause and resume near the end.
        ActivityController<?> mainController = ClientSteps.last;
        // the drawer counts the two unread news before the list has been opened
        ClientSteps.openDrawer(main);
        TextView badge = main.findViewById(R.id.unread_new_textview);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
        assertTrue(ClientSteps.drawer(main).getMenu().findItem(R.id.nav_item_news).isVisible());
        ClientSteps.tapDrawerItem(main, R.id.nav_item_news);
        NewsActivity news = ClientSteps.next(NewsActivity.class);

        RecyclerView list = news.findViewById(R.id.news_list_recycler);
        // The list loads asynchronously, so up to 5 s is allowed for both news to arrive before
        // any row is read.
        assertTrue(TestApp.await(() -> list.getAdapter().getItemCount() == 2, 5000));
        View decor = news.getWindow().getDecorView();
        // Row 0 must hold the newer title and row 1 the older, which is the newest-first check.
        assertEquals("Ночной тариф", text(ClientSteps.row(decor, R.id.news_list_recycler, 0), R.id.item_news_title));
        assertEquals("Новый класс «Бизнес»", text(ClientSteps.row(decor, R.id.news_list_recycler, 1), R.id.item_news_title));

        ClientSteps.tapRow(decor, R.id.news_list_recycler, 1);
        assertTrue(TestApp.await(() -> text(decor, R.id.news_detail_title).equals("Новый класс «Бизнес»"), 3000));
        assertEquals("Теперь можно заказать автомобиль бизнес-класса.", text(decor, R.id.news_detail_text));

        // back from a detail opened out of the list returns to the list; back again leaves
        news.onBackPressed();
        // Both conditions are needed: the list must be back in the layout and the detail title
        // must be gone. Together they prove that back swapped the detail out rather than leaving
        // the screen.
        assertTrue(TestApp.await(() -> news.findViewById(R.id.news_list_recycler) != null && news.findViewById(R.id.news_detail_title) == null, 3000));
        news.onBackPressed();
        assertTrue(news.isFinishing());

        // the main screen's drawer counts the one news left unread
        mainController.pause().resume();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
    }
}
