package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import stubserver.StubServer;

/**
 * A card payment that the bank confirms in its web form (PaymentAuthActivity). Leaving the form
 * before the bank has paid leaves the trip unpaid; it is paid only once the bank (the stand-in's
 * setCardPaymentStatus, called by the test) reports success.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentAuthTest {

    @Test
    public void theWebFormPaymentStaysUnpaidUntilTheBankPaysIt() throws Exception {
        MainActivity main = TestApp.startSignedIn(TestApp.PHONE).get();
        StubServer server = TestApp.server();
        server.setAutoProgress(false);
        ActivityController<FinishOrderActivity> screen = PaymentSteps.tripToPayment(main);
        FinishOrderActivity fin = screen.get();
        long id = server.getLastOrderId();
        PaymentSteps.addCard(screen, false);

        // the new card (its bank form not confirmed) pays: the bank's form opens for the payment
        PaymentSteps.tapOption(fin, "****1111");
        fin.findViewById(R.id.finish_order_payment_pay_button).performClick();
        PaymentAuthActivity form = openForm(screen);
        String payment = PaymentSteps.lastCardPayment(server);
        String url = Shadows.shadowOf((WebView) form.findViewById(R.id.payment_auth_web_view)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.getBaseUrl()) && url.endsWith("/form"));

        // left at once with the form's OK: the status is checked, the trip stays unpaid and the options stay
        ScreenSteps.tapFooter(form, R.id.payment_auth_footer);
        assertTrue(form.isFinishing());
        PaymentSteps.leave(form, fin);
        screen.resume();
        assertTrue(TestApp.await(() -> server.getLogLines().stream().anyMatch(l -> l.contains("GET /zenrenix/cards/payments/" + payment)), 5000));
        TestApp.await(() -> false, 3000);
        PaymentSteps.assertUnpaid(server, id);
        assertTrue(fin.findViewById(R.id.finish_order_payment_pay_button).isShown());

        // Pay again opens the same payment's form; confirming the form alone pays nothing
        fin.findViewById(R.id.finish_order_payment_pay_button).performClick();
        form = openForm(screen);
        PaymentSteps.submitForm(Shadows.shadowOf((WebView) form.findViewById(R.id.payment_auth_web_view)).getLastLoadedUrl());
        assertEquals(payment, PaymentSteps.lastCardPayment(server));
        PaymentSteps.assertUnpaid(server, id);

        // the bank pays while the form is open; back on the trip's end the payment is done
        assertTrue(server.setCardPaymentStatus(payment, "success"));
        PaymentSteps.leave(form, fin);
        screen.resume();
        assertTrue(TestApp.await(() -> fin.findViewById(R.id.finish_order_rating) != null, 8000));
        assertTrue(server.getLogLines().stream().anyMatch(l -> l.contains("POST /zenrenix/orders/sums -> 200")));
        JsonObject bill = server.getOrder(id).getAsJsonObject("bill");
        assertEquals(199.0, bill.get("paid").getAsDouble(), 0.001);
        assertTrue(bill.get("is_payment_done").getAsBoolean());
        // the sums report the trip as paid by the card
        assertEquals(199.0, bill.get("card").getAsDouble(), 0.001);
    }

    private static PaymentAuthActivity openForm(ActivityController<FinishOrderActivity> screen) {
        PaymentAuthActivity form = TestApp.open(PaymentAuthActivity.class).get();
        screen.pause();
        return form;
    }
}
