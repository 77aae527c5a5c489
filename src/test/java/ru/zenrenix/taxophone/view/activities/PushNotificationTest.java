package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.widget.TextView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;

/**
 * A push delivered to the app's messaging service (as Firebase delivers it) shows the app's
 * notification; its tap opens the push screen, which routes by the push's type.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PushNotificationTest {

    /**
     * Reads a view's text by id; a missing view or one that is not a TextView throws here, so
     * callers first wait for news_detail_text to exist.
     */
    private static String text(NewsActivity news, int id) {
        return ((TextView) news.findViewById(id)).getText().toString();
    }

    @Test
    public void aNewsPushIsShownAndItsTapOpensThatNews() {
        ClientSteps.signedInMain(TestApp.PHONE);
        // the push screen asks for storage too; the user has allowed it before
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The payload is alternating key/value strings: type client_news with news_id 7 picks the
        // news route, and msg and body become the notification's title and text, as the asserts
        // below check.
        ClientSteps.deliver("type", "client_news", "news_id", "7", "msg", "Скидки выходного дня",
                "body", "В субботу и воскресенье поездки на 15% дешевле.");
        // Delivery does not finish before deliver returns, so the test polls up to 5000 ms for
        // exactly one shown notification instead of reading the list at once.
        assertTrue(TestApp.await(() -> ClientSteps.shown().size() == 1, 5000));
        Notification notification = ClientSteps.shown().get(0);
        assertEquals("Скидки выходного дня", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("В субботу и воскресенье поездки на 15% дешевле.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // getSavedIntent unwraps the PendingIntent into the Intent it would fire, and reach opens
        // the screen that Intent names, as a tap would.
        NewsActivity news = ClientSteps.reach(NewsActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
        assertTrue(TestApp.await(() -> news.findViewById(R.id.news_detail_text) != null, 3000));
        assertEquals("Скидки выходного дня", text(news, R.id.news_detail_title));
        assertEquals("В субботу и воскресенье поездки на 15% дешевле.", text(news, R.id.news_detail_text));
        // a detail opened by a push leaves for the main screen
        news.onBackPressed();
        // Leaving the news detail must start MainActivity as the next activity, not just finish
        // back to whatever was below.
        ClientSteps.next(MainActivity.class);
    }

    @Test
    public void anEarlierNotificationStillOpensAfterALaterPush() throws Exception {
        ScreenSteps.mainScreen();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // A needAuth push carries only msg; its notification is kept as earlier so its intent can
        // be sent after the second push arrives.
        ClientSteps.deliver("type", "needAuth", "msg", "Войдите снова");
        assertTrue(TestApp.await(() -> ClientSteps.shown().size() == 1, 5000));
        Notification earlier = ClientSteps.shown().get(0);
        TestApp.settle(100);
        ClientSteps.deliver("type", "orderState", "order_id", "1", "state", "crew_assigned", "msg", "Машина назначена");
        // Two notifications must be shown at once, so the later push added its own instead of
        // replacing the first.
        assertTrue(TestApp.await(() -> ClientSteps.shown().size() == 2, 5000));

        // the user taps the earlier notification, still shown
        earlier.contentIntent.send();
        // Sending the actual PendingIntent, not its saved copy, must still start AuthActivity, the
        // route for needAuth.
        ClientSteps.next(AuthActivity.class);
    }
}
