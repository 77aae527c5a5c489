/*
 * Checks, under Robolectric, that the main screen's order checks judge a pre-order's time against
 * the server's clock moved into the company's zone, not against the phone's clock. serverNow
 * builds the time the app is expected to hold, and refusedAsPast runs the checks once and reports
 * whether the past-order warning toast appeared. The single test signs in with the JVM default
 * zone at UTC, then tries an urgent order, a pre-order ten minutes back and one thirty minutes
 * ahead.
 */
package ru.zenrenix.taxophone.view.activities.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.TimeZone;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneProvider;
import ru.zenrenix.taxophone.view.activities.MainActivity;

/**
 * The splash takes the server's clock (GET time) and the company's time zone (its options);
 * the order checks on the main screen judge the order time by that clock. The phone's zone is
 * the JVM's, here UTC (the stand-in's company is in Moscow).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTimeTest {

    /** The company's wall clock now, as the app holds server times (a Date in the phone's zone). */
    private static Date serverNow(int plusMinutes) {
        // Reads Moscow's wall clock and reinterprets those same fields in the JVM default zone.
        // With the default at UTC, 15:00 in Moscow becomes a Date at 15:00 UTC, three hours after
        // the real instant; that shifted value is what toServerTime must give.
        LocalDateTime moscow = LocalDateTime.now(ZoneId.of("Europe/Moscow")).plusMinutes(plusMinutes);
        return Date.from(moscow.atZone(ZoneId.systemDefault()).toInstant());
    }

    private static boolean refusedAsPast(MainActivity main) {
        // The toast record is cleared first, so a warning left by an earlier call cannot make this
        // call count as refused.
        ShadowToast.reset();
        // The callback's answer is ignored; refusal is judged only by whether the warning toast
        // was shown.
        main.runChecks(canContinue -> { });
        return ShadowToast.showedToast(main.getString(R.string.activity_main_order_in_past_warning));
    }

    @Test
    public void theServerClockDecidesWhetherTheOrderTimeIsPast() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // the phone is three hours west of the company
        MainActivity main = TestApp.startSignedIn(TestApp.PHONE).get();
        TimeZoneProvider time = TimeZoneProvider.getInstance();
        // 180 minutes is UTC+3, the company's offset, which differs from the phone's zero.
        assertEquals(180, time.createCurrentTimeZone().getOffsetMinutes());
        Order2 order = OrderProvider.getInstance().getOrderDetails();

        // an order for now is never in the past, whatever the phone's zone
        assertTrue(order.isUrgent());
        // The 60000 ms delta absorbs the seconds that pass between the two readings of now.
        assertEquals(serverNow(0).getTime(), time.toServerTime(new Date()).getTime(), 60000);
        assertFalse("urgent", refusedAsPast(main));

        // a pre-order before the server's time is refused, one after it is not
        order.setUrgent(false);
        // Ten minutes before server time is still 2 h 50 min after the phone's UTC clock, so only
        // a check made against server time refuses it.
        order.setDate(serverNow(-10));
        assertTrue("10 min ago", refusedAsPast(main));
        order.setDate(serverNow(30));
        assertFalse("in 30 min", refusedAsPast(main));
    }
}
