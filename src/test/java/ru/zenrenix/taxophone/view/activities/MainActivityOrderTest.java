/*
 * Composes an order on the main screen, places it and reads it back from the server. With no
 * address set, the order button must show the empty-address dialog and send nothing, leaving the
 * last order id at 0. Then both addresses are picked and Комфорт chosen, and the options set a
 * child seat, bonus payment and a pre-order. Placing must open the crew screen, and the stored
 * order must carry both addresses, crew_group 2, is_prior and attribute 1 set to true.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;

/** A signed-in user composes an order on the main screen and places it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityOrderTest {

    @Test
    public void composedOrderIsPlacedAndCrewSelectionOpens() {
        MainActivity main = ScreenSteps.signedInMain();
        // the menu is on screen: both address rows, the tariffs and the order button
        assertNotNull(ScreenSteps.text(main, "Where from?"));
        assertNotNull(ScreenSteps.text(main, "Where to?"));
        assertNotNull(ScreenSteps.text(main, "Комфорт"));
        assertTrue(main.findViewById(R.id.footer_button).isShown());
        assertEquals("To see the price\nEnter the pick-up address", TestApp.text(main, R.id.footer_button_text_1));

        // no departure yet: "Order" is answered with the empty-address notice, nothing is sent
        ScreenSteps.footer(main);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("EMPTY_ADDRESSES_DIALOG_TAG"));
        ScreenSteps.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, TestApp.server().getLastOrderId());

        ScreenSteps.pickDeparture(main, "Тверская 7", "2");
        ScreenSteps.pickArrival(main, "Арбат 10");
        // The rows show the full geocoded names, not the typed queries.
        assertNotNull(ScreenSteps.text(main, "Тверская улица, 7"));
        assertNotNull(ScreenSteps.text(main, "улица Арбат, 10"));

        // tariff: its row shows the estimate for the route, not the tariff's minimum
        View comfort = ScreenSteps.text(main, "Комфорт");
        ((View) comfort.getParent()).performClick();
        TestApp.settle(1000);
        // After selection the row's min_price shows the route estimate, marked by a leading tilde,
        // and the same text must then appear on the order button.
        String price = ((TextView) ((View) comfort.getParent()).findViewById(R.id.min_price)).getText().toString();
        assertTrue(price, price.startsWith("~"));

        // "Order" opens the options first, with the estimate on the button: a child seat
        ScreenSteps.footer(main);
        assertEquals(price, TestApp.text(main, R.id.footer_button_text_0));
        assertNotNull(ScreenSteps.text(main, "Comment…"));
        assertNotNull(ScreenSteps.text(main, "Order for someone else"));
        View seat = ScreenSteps.text(main, "Детское кресло");
        ((ViewGroup) seat.getParent()).findViewById(R.id.image_view).performClick();

        // payment: with bonuses
        TabLayout tabs = main.findViewById(R.id.full_tabs);
        tabs.getTabAt(1).view.performClick();
        TestApp.settle(500);
        View bonuses = ScreenSteps.text(main, "Pay with bonuses");
        ((ViewGroup) bonuses.getParent()).findViewById(R.id.item_payment_options_view).performClick();
        TestApp.settle(500);

        // pre-order time
        tabs.getTabAt(2).view.performClick();
        TestApp.settle(500);
        // On the timing tab this switch turns on the pre-order that is_prior checks at the end.
        main.findViewById(R.id.requirements_switch).performClick();
        TestApp.settle(500);

        // with bonuses chosen for payment the bonus question is not asked: the order goes out
        TestApp.reach(SelectCrewActivity.class, ScreenSteps.footer(main)).get();

        JsonObject order = TestApp.server().getOrder(TestApp.server().getLastOrderId());
        assertNotNull(order);
        String addresses = order.get("addresses").toString();
        assertTrue(addresses, addresses.contains("Тверская") && addresses.contains("Арбат"));
        assertEquals(2, order.get("crew_group").getAsInt());
        assertTrue(order.get("is_prior").getAsBoolean());
        // Scans all attribute values for id 1 and keeps the flag of the last match; the flag is a
        // substring test for true in that value's JSON.
        boolean seatOrdered = false;
        for (JsonElement a : order.getAsJsonArray("attribute_values")) {
            JsonObject value = a.getAsJsonObject();
            if (value.get("id").getAsLong() == 1) seatOrdered = value.toString().contains("true");
        }
        assertTrue(order.get("attribute_values").toString(), seatOrdered);
    }
}
