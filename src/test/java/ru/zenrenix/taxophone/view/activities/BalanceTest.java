/*
 * Signs in with a phone the stub server gives a company account. It opens the drawer's balance
 * screen and checks the bonuses and the list of client types. It then picks the company row to
 * show its cashless balance and limit, and finally places an order and checks that the server
 * stored it as the company's.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;

/** The drawer's balance shows the client's bonuses and accounts; choosing the company's account applies to the next order. */
@RunWith(RobolectricTestRunner.class)
public class BalanceTest {

    private static final String CORPORATE_PHONE = "+79990000010";

    @Test
    public void theBalanceShowsBothClientTypesAndTheCompanyAccountPaysTheNextOrder() {
        MainActivity main = TestApp.startSignedIn(CORPORATE_PHONE).get();
        TestApp.server().setAutoProgress(false);

        PaymentSteps.menu(main, R.id.nav_item_balance);
        ActivityController<BalanceActivity> screen = TestApp.open(BalanceActivity.class);
        BalanceActivity balance = screen.get();
        assertTrue(TestApp.await(() -> balance.findViewById(R.id.balance_scroll).isShown(), 5000));
        assertEquals("150 ₽", TestApp.text(balance, R.id.balance_bonus_value));
        RecyclerView types = balance.findViewById(R.id.list_client_types);
        // Laid out at 480 by 1600 instead of TestApp.layOut's 320 by 2000, which is enough for
        // both rows to be created before they are counted.
        types.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.AT_MOST));
        types.layout(0, 0, 480, 1600);
        // Two client types, with the company's row second, at index 1.
        assertEquals(2, types.getChildCount());
        assertEquals("Company|ООО «Пример»|", PaymentSteps.texts(types.getChildAt(1)));

        // the company's account: its cashless balance and limit
        TestApp.clickRow(balance, R.id.list_client_types, 1);
        assertEquals("ООО «Пример»", TestApp.text(balance, R.id.balance_cashless_title));
        assertEquals("5000 ₽", TestApp.text(balance, R.id.balance_cashless_value));
        assertEquals("Left: 6000 ₽", TestApp.text(balance, R.id.balance_cashless_left));
        assertTrue(balance.findViewById(R.id.balance_cashless_min_limit).isShown());
        PaymentSteps.tapFooter(balance, R.id.balance_finish_button);
        assertTrue(balance.isFinishing());

        // the next order is the company's (the offer to pay from the account taken)
        PaymentSteps.placeOrder(main, false);
        com.google.gson.JsonObject order = TestApp.server().getOrder(TestApp.server().getLastOrderId());
        // The order the server stored carries client type entity and client id 2, taken from the
        // account chosen on the balance screen.
        assertEquals("entity", order.get("client_type").getAsString());
        assertEquals(2, order.get("client_id").getAsInt());
    }
}
