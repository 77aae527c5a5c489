/*
 * Checks two behaviours of the signed-in main screen's drawer. The header's logging button counts
 * taps and shows a toast with the number left. Drawer item clicks become analytics events that
 * stay pending until the next launch sends them. Logging state and events live in the Logger and
 * AnalyticsProvider singletons, so the later checks read them directly.
 */
package ru.zenrenix.taxophone.view.activities.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsProvider;
import ru.zenrenix.taxophone.provider.logging.Logger;

/**
 * The drawer header's hidden switch turns on diagnostic logging on the 21st tap in a row;
 * A drawer click is recorded as an analytics event and written out at the next start; the main
 * screen's option pages record their opening once per start.
 */
@RunWith(RobolectricTestRunner.class)
public class HiddenLoggingTest {

    private static void tap(View button, int times) {
        for (int i = 0; i < times; i++) button.performClick();
    }

    /**
     * Searches Robolectric's captured log for the tag; a message matches if it contains text.
     */
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void twentyOneTapsTurnLoggingOnAndMenuClicksAreTracked() {
        Activity main = TestApp.startSignedIn(TestApp.PHONE).get();
        // the main screen builds its option pages, which record that they were opened, once
        TestApp.settle(2000);
        // Collections.frequency counts duplicates, so a second recording of the event would fail
        // this check.
        assertEquals(1, Collections.frequency(AnalyticsProvider.getInstance().getPendingEvents(), "pre_order_opened"));
        NavigationView nav = main.findViewById(R.id.nav_view);
        View button = nav.getHeaderView(0).findViewById(R.id.menu_logging_button);

        // opening the drawer starts the count again: 15 + 20 taps are not enough
        tap(button, 15);
        // After 15 taps, 6 remain as the toast's argument, since 15 + 6 = 21.
        assertEquals(main.getString(R.string.menu_activity_logging_enabling_clicks, 6), ShadowToast.getTextOfLatestToast());
        // the drawer opens (without the slide: Robolectric draws no animation frames)
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        tap(button, 20);
        // That is 35 taps in all, yet logging is still off. The count began again when the drawer
        // opened, and after 20 taps one is left.
        assertFalse(Logger.getInstance().isLoggingEnabled());
        assertEquals(main.getString(R.string.menu_activity_logging_enabling_clicks, 1), ShadowToast.getTextOfLatestToast());

        tap(button, 1);
        // The 21st tap since the drawer opened turns logging on.
        assertTrue(Logger.getInstance().isLoggingEnabled());
        assertEquals(main.getString(R.string.menu_activity_logging_enabled_msg), ShadowToast.getTextOfLatestToast());

        // a drawer click is an analytics event; the next start writes it to the (now enabled) log
        nav.getMenu().performIdentifierAction(R.id.nav_item_company, 0);
        assertTrue(AnalyticsProvider.getInstance().getPendingEvents().contains("menu_company"));
        // The pending event is sent on this new launch, and with logging on it is written under
        // the ANALYTICS tag.
        TestApp.startLauncher();
        assertTrue(TestApp.await(() -> AnalyticsProvider.getInstance().getSentEvents().contains("menu_company"), 15000));
        assertTrue(logged("ANALYTICS", "menu_company"));
    }
}
