/*
 * Pays a fixed-price trip by a card whose bank form was confirmed, using the code dialog tagged
 * CARD_AUTH_DIALOG_TAG on FinishOrderActivity. The test picks the tariff, drives the trip to
 * payment, adds the card and selects it. It then waits through the screen's polls and checks that
 * the card amount stays 599. A wrong code and then the right one each create a card payment on
 * StubServer. The trip stays unpaid until the test sets that payment's status to success, after
 * which the screen shows the rating and the bill. codeDialog and enter wrap finding the dialog and
 * submitting a code.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.provider.payment.PaymentProvider;
import stubserver.StubServer;

/**
 * A card whose bank form was confirmed pays a fixed-price trip with a code (the amount held on the
 * card) entered in CardAuthDialog. The amount stays on the card across the screen's polls. A wrong
 * code fails the payment; a right one leaves it with the bank, and the trip is paid, by the card,
 * only when the bank (the test, through the stand-in) reports success.
 */
@RunWith(RobolectricTestRunner.class)
public class CardAuthTest {

    @Test
    public void theCodeConfirmsTheCardPaymentWhichIsPaidOnlyWhenTheBankPaysIt() throws Exception {
        MainActivity main = TestApp.startSignedIn(TestApp.PHONE).get();
        StubServer server = TestApp.server();
        // Auto progress off keeps the order where the payment steps leave it.
        server.setAutoProgress(false);
        ((View) ScreenSteps.text(main, "Бизнес").getParent()).performClick();
        // settle gives the tariff tap time to take effect before the trip is driven to payment.
        TestApp.settle(1000);
        ActivityController<FinishOrderActivity> screen = PaymentSteps.tripToPayment(main);
        FinishOrderActivity fin = screen.get();
        long id = server.getLastOrderId();
        PaymentSteps.addCard(screen, true);
        PaymentSteps.tapOption(fin, "****1111");
        // The always-false condition turns await into a plain 11-second wait, so the screen's
        // polls run before the held card amount is read.
        TestApp.await(() -> false, 11000);
        assertEquals(599.0, PaymentProvider.getInstance().getOrderPayment().getCard(), 0.001);

        // a wrong code: the payment fails, the trip stays unpaid, the options stay
        fin.findViewById(R.id.finish_order_payment_pay_button).performClick();
        AlertDialog dialog = codeDialog(fin);
        // The confirm button starts disabled while the code field is empty.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        enter(fin, dialog, "1");
        // Kept so the payment made with the right code can be shown to be a different one.
        String failed = PaymentSteps.lastCardPayment(server);
        TestApp.await(() -> false, 1500);
        PaymentSteps.assertUnpaid(server, id);
        assertTrue(fin.findViewById(R.id.finish_order_payment_pay_button).isShown());

        // a new payment; the right code hands it to the bank, which has not paid yet
        fin.findViewById(R.id.finish_order_payment_pay_button).performClick();
        // The code 599.00 matches the held amount of 599, written with two decimals.
        enter(fin, codeDialog(fin), "599.00");
        String payment = PaymentSteps.lastCardPayment(server);
        // The failed payment is not reused; the right code creates a new one.
        assertNotEquals(failed, payment);
        TestApp.await(() -> false, 3000);
        // After 3 seconds with the bank not yet paying, the trip must still be unpaid and the pay
        // button still shown.
        PaymentSteps.assertUnpaid(server, id);
        assertTrue(fin.findViewById(R.id.finish_order_payment_pay_button).isShown());

        // the bank pays: the screen notices on its own and shows the trip's end
        assertTrue(server.setCardPaymentStatus(payment, "success"));
        // The rating view appears only after the screen notices the paid status by itself; it has
        // up to 10 seconds.
        assertTrue(TestApp.await(() -> fin.findViewById(R.id.finish_order_rating) != null, 10000));
        JsonObject bill = server.getOrder(id).getAsJsonObject("bill");
        assertEquals(599.0, bill.get("paid").getAsDouble(), 0.001);
        assertEquals(599.0, bill.get("card").getAsDouble(), 0.001);
        String shown = PaymentSteps.texts(fin.findViewById(R.id.finish_order_statistics));
        // The shown text is passed as the failure message; the card line must be there with 599.00
        // and no cash line may appear.
        assertTrue(shown, shown.contains("Card|599.00 ₽|") && !shown.contains("Cash"));
    }

    /**
     * Waits up to 5 s for the fragment, then 200 ms more so that its dialog is built, and returns
     * that AlertDialog; a fragment that never appears fails the assertion.
     */
    private static AlertDialog codeDialog(FinishOrderActivity fin) {
        assertTrue(TestApp.await(() -> fin.getSupportFragmentManager().findFragmentByTag("CARD_AUTH_DIALOG_TAG") != null, 5000));
        TestApp.await(() -> false, 200);
        return (AlertDialog) ((DialogFragment) fin.getSupportFragmentManager().findFragmentByTag("CARD_AUTH_DIALOG_TAG")).getDialog();
    }

    /**
     * Types the code, presses the positive button, and waits up to 3 s for the fragment to close
     * and 500 ms more; neither wait fails the test if it times out.
     */
    private static void enter(FinishOrderActivity fin, AlertDialog dialog, String code) {
        ((EditText) dialog.findViewById(R.id.card_auth_code)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.await(() -> fin.getSupportFragmentManager().findFragmentByTag("CARD_AUTH_DIALOG_TAG") == null, 3000);
        TestApp.await(() -> false, 500);
    }
}
