/*
 * Hosts a news screen that shows either a list fragment or a detail fragment in one container, and
 * onCreate picks the first of these from NewsManager's detail request. The static openList and
 * openDetail entry points set NewsManager's push flag and this class's static fields before the
 * activity runs. Those static fields outlive any one instance and decide what back navigation
 * does. Back from a detail the user chose returns to the list; otherwise push data may be cleared
 * and the main activity opened.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.Map;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.location.LocationCache;
import ru.zenrenix.taxophone.provider.news.NewsManager;
import ru.zenrenix.taxophone.provider.push_provider.PushManager;
import ru.zenrenix.taxophone.view.activities.base.RestartAppActivity;
import ru.zenrenix.taxophone.view.auth.NewsDetailFragment;
import ru.zenrenix.taxophone.view.auth.NewsListFragment;
import ru.zenrenix.taxophone.view.view.types.BackgroundType;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class NewsActivity
        extends RestartAppActivity
        implements NewsDetailFragment.Listener, NewsListFragment.Listener {

    private enum Screen {
        ListNews,
        NewsDetail;
    }

    /**
     * Set only by openDetail and cleared in onBackPressed once a location is cached. openList does
     * not reset it, so it can carry over to a later list session.
     */
    private static boolean pushSubscribed;
    // When set, leaving this screen opens the main activity.
    private static boolean returnToMain;

    private TopBarView topBar;

    private NewsListFragment listFragment;
    private NewsDetailFragment detailFragment;

    /**
     * The list is the default; each show method overwrites this before swapping fragments.
     */
    private NewsActivity.Screen screen = NewsActivity.Screen.ListNews;
    private String title;

    public static void openList(Context context) {
        NewsManager.getInstance().setPushSubscribed(false);
        Intent intent = new Intent(context, NewsActivity.class);
        context.startActivity(intent);
        returnToMain = false;
    }

    public static void openDetail(Context context) {
        NewsManager.getInstance().setPushSubscribed(true);
        Intent intent = new Intent(context, NewsActivity.class);
        context.startActivity(intent);
        pushSubscribed = true;
        returnToMain = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        setupTopBar();

        if (NewsManager.getInstance().isDetailRequested()) {
            showNewsDetail();
        } else {
            showNewsList();
        }
    }

    private void onTopBarClick(View view) {
        this.onBackPressed();
    }

    private void updateTitle() {
        // onTitleChanged can run before setupTopBar, so the title is stored and applied only once
        // the bar exists.
        if (topBar != null) {
            // On the detail screen the title passed through onTitleChanged is kept as is. On the
            // list screen it is always reset to the fixed string.
            if (screen.equals(NewsActivity.Screen.ListNews)) {
                title = getString(R.string.activity_news_title);
            }
            topBar.setTitle(title);
            topBar.updateView();
        }
    }

    private void setupTopBar() {
        topBar = (TopBarView) findViewById(R.id.top_bar_view);
        topBar.setClickListener(this::onTopBarClick);
        topBar.setButtonsVisible(true, false);
        topBar.setShouldShowTitle(true);
        topBar.setBackgroundType(BackgroundType.SECONDARY_ACCENT);
    }

    private void showNewsList() {
        screen = NewsActivity.Screen.ListNews;
        onTitleChanged(getString(R.string.activity_news_title));
        // A fresh fragment is built on every switch, so nothing from an earlier list instance is
        // reused.
        listFragment = new NewsListFragment();
        listFragment.setListener(this);
        showFragment(R.id.news_fragment_container, listFragment, false);
    }

    private void showNewsDetail() {
        screen = NewsActivity.Screen.NewsDetail;
        detailFragment = new NewsDetailFragment();
        detailFragment.setListener(this);
        showFragment(R.id.news_fragment_container, detailFragment, false);
    }

    @Override
    public void onTitleChanged(String title) {
        this.title = title;
        updateTitle();
    }

    @Override
    public void resetFlags() {
        showNewsList();
    }

    @Override
    public void clearPreliminaryOrder() {
        showNewsDetail();
    }

    @Override
    public void onBackPressed() {

        // detailFragment stays non-null after a switch back to the list, so isAdded tells whether
        // it is still showing. A detail opened from the list returns to it, while a requested
        // detail falls through to leave the screen.
        if (detailFragment != null && detailFragment.isAdded() && !NewsManager.getInstance().isDetailRequested()) {
            showNewsList();
            return;
        }

        // Without a cached location, push state is kept and pushSubscribed stays true for the next
        // back press.
        if (LocationCache.getInstance().getLocation() != null) {
            if (pushSubscribed) {
                pushSubscribed = false;
                PushManager.getInstance().setData((Map) null);
                PushManager.getInstance().setMessageType((String) null);
                LocationCache.getInstance().setEnabled(true);
            }
        }

        if (returnToMain) {
            // Launched before super.onBackPressed finishes this activity, so the main screen
            // replaces it.
            MainActivity.launch(this);
        }
        super.onBackPressed();
    }
}
