/*
 * Places an order with bonuses, moves it on the server by hand to calc_completed and then to
 * finished, and checks the split screen's defaults, its limit on the total, and the bonus charge.
 * Auto-progress is off, so the order's state changes only through advanceOrderTo.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import stubserver.StubServer;

/**
 * Bonuses: an order paid partly with bonuses ends on the split screen (card, bonuses, cash).
 * A split above the total cannot be confirmed; the confirmed split is reported and the bonuses
 * are charged when the trip is settled.
 */
@RunWith(RobolectricTestRunner.class)
public class BonusSplitTest {

    @Test
    public void theBonusPartIsSplitOffReportedAndCharged() {
        MainActivity main = TestApp.startSignedIn(TestApp.PHONE).get();
        StubServer server = TestApp.server();
        server.setAutoProgress(false);
        ActivityController<SelectCrewActivity> crew = PaymentSteps.placeOrder(main, true);
        long id = server.getLastOrderId();
        assertTrue(server.advanceOrderTo(id, "calc_completed"));
        // Pausing and resuming the crew screen follows the status change. open then expects
        // FinishOrderActivity as the next screen, within 10 s.
        crew.pause().resume();
        FinishOrderActivity fin = TestApp.open(FinishOrderActivity.class).get();

        // bonuses up to half the price (99 of 199), the rest in cash
        assertTrue(TestApp.await(() -> fin.findViewById(R.id.finish_order_distribution_confirm) != null, 5000));
        EditText bonus = fin.findViewById(R.id.finish_order_distribution_bonus);
        // Default bonus of 99.00 out of the 199 total leaves 199 - 99 = 100.00 to pay in cash.
        assertEquals("99.00", bonus.getText().toString());
        assertEquals("100.00 ₽", TestApp.text(fin, R.id.finish_order_distribution_cash));

        // more than the total: not accepted
        bonus.setText("300");
        assertFalse(fin.findViewById(R.id.finish_order_distribution_confirm).isEnabled());
        // card and bonuses with kopeks that make the total exactly (148.90 + 50.10): accepted
        EditText card = fin.findViewById(R.id.finish_order_distribution_card);
        card.setText("148.90");
        bonus.setText("50.10");
        // 148.90 + 50.10 = 199.00 exactly, so the cash left is 0.00 and the kopeks add up without
        // a remainder.
        assertEquals("0.00 ₽", TestApp.text(fin, R.id.finish_order_distribution_cash));
        assertTrue(fin.findViewById(R.id.finish_order_distribution_confirm).isEnabled());
        // The card is cleared again, so the confirmed split is 99 in bonuses with the rest in
        // cash.
        card.setText("");
        bonus.setText("99");
        fin.findViewById(R.id.finish_order_distribution_confirm).performClick();

        // The rating view appears once the split is sent, so by then the sums request must be in
        // the log.
        assertTrue(TestApp.await(() -> fin.findViewById(R.id.finish_order_rating) != null, 5000));
        assertTrue(server.getLogLines().stream().anyMatch(l -> l.contains("POST /zenrenix/orders/sums -> 200")));
        assertTrue(server.advanceOrderTo(id, "finished"));
        // Bonuses are charged only when the order is finished: 150 - 99 leaves 51 on the balance.
        assertEquals(150 - 99, server.getBonusBalance(TestApp.PHONE), 0.001);
        assertEquals(99, server.getOrder(id).getAsJsonObject("bill").get("bonus").getAsDouble(), 0.001);
    }
}
