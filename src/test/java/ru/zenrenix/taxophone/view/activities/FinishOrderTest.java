/*
 * Runs a cash order through the trip's end. The server moves to calc_completed, the payment screen
 * shows the sum, and Pay posts the final sums, reveals the statistics and rating, and starts the
 * referral screen. That screen is built from the captured intent and used. Back on the payment
 * screen, the app-rating dialog is dismissed and the order finished; twelve seconds of polling
 * must not start the referral screen again. The rating, favourite mark and bill state are then
 * read from the server.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.RatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import stubserver.StubServer;

/** The trip's end - the cash payment, the offer to share the referral code, the driver's rating. */
@RunWith(RobolectricTestRunner.class)
public class FinishOrderTest {

    @Test
    public void cashTripIsPaidSharedAndRatedAndTheRatingReachesTheServer() {
        MainActivity main = TestApp.startSignedIn(TestApp.PHONE).get();
        StubServer server = TestApp.server();
        // With automatic progress off, the order's state changes only through advanceOrderTo.
        server.setAutoProgress(false);
        ActivityController<SelectCrewActivity> crew = PaymentSteps.placeOrder(main, false);
        long id = server.getLastOrderId();

        // the trip is over: the crew screen hands over to the payment screen
        assertTrue(server.advanceOrderTo(id, "calc_completed"));
        crew.pause().resume();
        ActivityController<FinishOrderActivity> screen = TestApp.open(FinishOrderActivity.class);
        FinishOrderActivity fin = screen.get();
        assertTrue(TestApp.await(() -> "To pay: 199.00 ₽".equals(TestApp.text(fin, R.id.finish_order_payment_amount)), 5000));
        assertTrue(onScreen(fin.findViewById(R.id.finish_order_payment_pay_button)));

        // cash: Pay reports the final sums and shows the trip's statistics and rating
        fin.findViewById(R.id.finish_order_payment_pay_button).performClick();
        // The settle returns the next started activity, which must be the referral screen; it is
        // kept for the check further down.
        Intent share = TestApp.settle(5000);
        assertTrue(server.getLogLines().stream().anyMatch(l -> l.contains("POST /zenrenix/orders/sums -> 200")));
        assertTrue(fin.findViewById(R.id.finish_order_rating).isShown());
        assertTrue(onScreen(fin.findViewById(R.id.finish_order_rating)));
        assertTrue(onScreen(fin.findViewById(R.id.finish_order)));
        assertTrue(onScreen(fin.findViewById(R.id.finish_order_comment_button)));
        assertEquals("199.00 ₽", TestApp.text(fin, R.id.order_statistics_total));

        // the referral offer opens; Share sends the server's text with the client's code
        assertEquals(ReferralCodeSharingActivity.class.getName(), share.getComponent().getClassName());
        screen.pause();
        // Built from the captured intent while the payment screen is paused, so that intent's
        // extras decide what the referral screen shows.
        ReferralCodeSharingActivity sharing = org.robolectric.Robolectric.buildActivity(ReferralCodeSharingActivity.class, share).setup().get();
        String code = TestApp.text(sharing, R.id.referral_sharing_coupon);
        assertTrue(code, code.startsWith("TX"));
        PaymentSteps.tapFooter(sharing, R.id.referral_sharing_button);
        // Share starts a chooser; the real send intent is its EXTRA_INTENT, whose text must
        // contain the shown code.
        Intent chooser = Shadows.shadowOf(sharing).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(code));
        PaymentSteps.tapFooter(sharing, R.id.referral_sharing_next_button);
        assertTrue(sharing.isFinishing());

        // back on the trip's end: the app rating question once, then the driver's rating
        screen.resume();
        // A condition that never holds turns this into a plain 300 ms wait for the resumed screen
        // to show its dialog.
        TestApp.await(() -> false, 300);
        PaymentSteps.answer(fin, "RATE_APP_DIALOG_TAG", DialogInterface.BUTTON_NEUTRAL);
        assertTrue(server.advanceOrderTo(id, "finished"));
        // the closed order's next polls don't open the referral offer again
        assertEquals(0, started(ReferralCodeSharingActivity.class, 12000));
        ((RatingBar) fin.findViewById(R.id.finish_order_rating)).setRating(5);
        fin.findViewById(R.id.finish_order_btn_add_to_favorites).performClick();
        fin.findViewById(R.id.finish_order_comment_button).performClick();

        String rated = "rating 5 from client";
        // The log line must also end with this order's id, so a rating for another order cannot
        // match.
        assertTrue(TestApp.await(() -> server.getLogLines().stream().anyMatch(l -> l.contains(rated) && l.endsWith("for order " + id)), 5000));
        assertEquals("favourite", server.getOrder(id).getAsJsonObject("crew_info").get("favourite_kind").getAsString());
        TestApp.open(MainActivity.class);
        assertTrue(fin.isFinishing());
        assertFalse(server.getOrder(id).getAsJsonObject("bill").get("is_pending").getAsBoolean());
    }

    /** The view is laid out whole within the window, where the user can reach it. */
    private static boolean onScreen(View view) {
        // Compares the visible height with the full height, so a view partly cut off fails, and a
        // view with nothing visible fails through getGlobalVisibleRect returning false.
        Rect shown = new Rect();
        return view.getGlobalVisibleRect(shown) && shown.height() == view.getHeight();
    }

    /** How often the program starts the screen within ms. */
    private static int started(Class<?> screen, long ms) {
        // Each settle waits at most the remaining time and yields one started activity or null.
        // Only activities of the given class are counted, and the loop keeps polling until the
        // deadline.
        int count = 0;
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Intent next = TestApp.settle(end - System.currentTimeMillis());
            if (next != null && next.getComponent().getClassName().equals(screen.getName())) count++;
        }
        return count;
    }
}
