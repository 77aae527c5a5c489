/*
 * Drives one order through the stub server to check the acceleration option on the crew screen.
 * The order is placed with auto-progress off, the crew screen is opened, a value is picked twice
 * and sent. The server's stored order is then read to confirm the attribute and a higher bill.
 * Every step waits on what the screen or the server log shows, because pricing and the update run
 * in the background. The count of preliminary_cost requests in the log is the shared sign that
 * each pick has been priced.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.view.dialog.RequirementDialog;
import stubserver.StubServer;

/** A waiting order is sped up with the company's acceleration option, which raises its price. */
@RunWith(RobolectricTestRunner.class)
public class SpeedUpOrderTest {

    @Test
    public void thePickedAccelerationIsAddedToTheWaitingOrder() {
        // the usual path: the order's options were shown on the main screen before it was placed
        MainActivity main = ScreenSteps.signedInMain();
        // Filling in both addresses and opening the footer makes the main screen build the order
        // options, so the acceleration label can be found by its text.
        ScreenSteps.pickDeparture(main, "Тверская 7", "2");
        ScreenSteps.pickArrival(main, "Арбат 10");
        ScreenSteps.footer(main);
        assertNotNull(ScreenSteps.text(main, "Ускорить поиск"));
        StubServer server = TestApp.server();
        // Turned off so the server does not move the order on by itself and it stays waiting for
        // the rest of the test.
        server.setAutoProgress(false);
        long id = OrderSteps.createOrder();
        // The price before acceleration, kept to compare with the bill after the update.
        double price = server.getOrder(id).getAsJsonObject("bill").get("price").getAsDouble();
        ActivityController<SelectCrewActivity> screen = OrderSteps.openSelectCrew(main);
        SelectCrewActivity a = screen.get();
        // The button appears only once the screen has loaded the order, hence the wait of up to 5
        // seconds.
        assertTrue(TestApp.await(() -> OrderSteps.shown(a.findViewById(R.id.acceleration_button)), 5000));

        OrderSteps.tap(a, R.id.acceleration_button, R.id.order_button_clickable_back);
        assertTrue(OrderSteps.shown(a.findViewById(R.id.atts_container)));
        assertEquals("Ускорить поиск", TestApp.text(a, R.id.attr_name));
        // Nothing is picked yet, so the attribute row starts at 0.
        assertEquals("0", TestApp.text(a, R.id.attr_value));

        ((ViewGroup) a.findViewById(R.id.atts_container)).getChildAt(0).performClick();
        RequirementDialog values = OrderSteps.dialog(a, RequirementDialog.class);
        assertNotNull(values);
        ViewGroup rows = values.getView().findViewById(R.id.list);
        // The list has four rows: row 1 shows 50, and row 3 is picked later as 200.
        assertEquals(4, rows.getChildCount());
        assertEquals("50", ((TextView) rows.getChildAt(1)).getText().toString());
        // The number of pricing requests so far. Later checks compare against it, so a request
        // made before the pick is not taken as its pricing.
        long before = TestApp.logged("POST /zenrenix/orders/preliminary_cost");
        rows.getChildAt(1).performClick();
        assertTrue(TestApp.await(() -> "50".equals(TestApp.text(a, R.id.attr_value)), 3000));
        // another value can be picked once this one is priced
        assertTrue(TestApp.await(() -> TestApp.logged("POST /zenrenix/orders/preliminary_cost") > before && !OrderSteps.shown(a.findViewById(R.id.cost_load_progress)), 5000));
        // the client thinks better of it and picks 200
        ((ViewGroup) a.findViewById(R.id.atts_container)).getChildAt(0).performClick();
        ViewGroup again = OrderSteps.dialog(a, RequirementDialog.class).getView().findViewById(R.id.list);
        // Row 3 holds 200. The list is taken from the newly shown dialog rather than reusing rows.
        again.getChildAt(3).performClick();
        assertTrue(TestApp.await(() -> "200".equals(TestApp.text(a, R.id.attr_value)), 3000));
        // the new value is priced before it can be sent
        assertTrue(TestApp.await(() -> TestApp.logged("POST /zenrenix/orders/preliminary_cost") > before + 1 && !OrderSteps.shown(a.findViewById(R.id.cost_load_progress)), 5000));

        // The send is checked by waiting for the server's log line for this order id, since the
        // update is made in the background.
        a.findViewById(R.id.accelerate_button).performClick();
        assertTrue(TestApp.await(() -> server.getLogLines().stream().anyMatch(l -> l.contains("order " + id + " updated")), 5000));
        assertFalse(OrderSteps.shown(a.findViewById(R.id.atts_container)));
        JsonObject order = server.getOrder(id);
        JsonArray attributes = order.getAsJsonArray("attribute_values");
        // Only the last pick is stored: one attribute, id 5, with num_value 200 and no entry for
        // 50.
        assertEquals(1, attributes.size());
        assertEquals(5, attributes.get(0).getAsJsonObject().get("id").getAsInt());
        assertEquals(200.0, attributes.get(0).getAsJsonObject().get("num_value").getAsDouble(), 0.001);
        double raised = order.getAsJsonObject("bill").get("price").getAsDouble();
        // Sending must reprice the order, so the bill after the update is compared with the one
        // read at creation.
        assertTrue(raised > price);
        // the new price shows when the list is opened again
        screen.pause().resume();
        // Pausing and resuming makes the screen reload the order, and the settle gives the reload
        // time before the list is opened again.
        TestApp.settle(1000);
        OrderSteps.tap(a, R.id.acceleration_button, R.id.order_button_clickable_back);
        // The shown cost is the raised price cut to whole rubles by the int cast; for example,
        // 312.6 is expected as "312 ₽".
        assertTrue(TestApp.await(() -> ((int) raised + " ₽").equals(TestApp.text(a, R.id.preliminary_cost_value_text_view)), 5000));
    }
}
