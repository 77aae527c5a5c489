/*
 * Walks one order through its server states with advanceOrderTo and checks what the crew screen
 * shows at each. The states are: accepted with a cancel button; crew on the way with route,
 * tariff, driver and car; crew at the pickup with call and coming buttons; the trip with elapsed
 * time; and the end, which hands over to the payment screen. The first change is left to the
 * screen's own poll. The later ones are picked up by pausing and resuming.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import stubserver.StubServer;

/** The crew screen follows the order through its states, as the server reports them. */
@RunWith(RobolectricTestRunner.class)
public class TrackOrderTest {

    @Test
    public void theScreenFollowsTheOrderFromAcceptedThroughTheTripToPayment() {
        StubServer server = TestApp.server();
        // Places an order and opens its crew screen, and the order id is then taken as the
        // server's last one.
        ActivityController<SelectCrewActivity> screen = OrderSteps.orderOnScreen(null);
        long id = server.getLastOrderId();
        SelectCrewActivity a = screen.get();

        assertTrue(TestApp.await(() -> a.getString(R.string.order_accepted_mess).equals(TestApp.text(a, R.id.order_status)), 5000));
        assertTrue(OrderSteps.shown(a.findViewById(R.id.order_cancel_button)));

        // the poll picks up the crew on its way
        assertTrue(server.advanceOrderTo(id, "crew_assigned"));
        // The wait is up to 12 seconds because this change is picked up only by the regular poll,
        // not by a resume.
        assertTrue(TestApp.await(() -> a.getString(R.string.available_crews_status_on_the_way).equals(TestApp.text(a, R.id.order_status)), 12000));
        // the details show the route at once, not only from the next poll on
        assertTrue(TestApp.await(() -> "Тверская улица, 7".equals(TestApp.text(a, R.id.departure_placeholder)), 3000));
        assertEquals("улица Арбат, 10", TestApp.text(a, R.id.arrival_placeholder));
        assertEquals("Эконом", TestApp.text(a, R.id.tariff_name));
        // the crew on its way: the driver and the car show on the screen
        assertTrue(OrderSteps.shown(ScreenSteps.text(a, "Иван")));
        assertTrue(OrderSteps.shown(ScreenSteps.text(a, "Kia Rio, белый, А101АА77")));

        // the crew waits at the pickup (the screen is brought back, which polls at once)
        assertTrue(server.advanceOrderTo(id, "crew_at_place"));
        screen.pause().resume();
        assertTrue(TestApp.await(() -> a.getString(R.string.available_crews_status_crew_arrived_to_departure_address).equals(TestApp.text(a, R.id.order_status)), 5000));
        assertTrue(OrderSteps.shown(a.findViewById(R.id.driver_call_button)));
        assertTrue(OrderSteps.shown(a.findViewById(R.id.client_coming_button)));

        assertTrue(server.advanceOrderTo(id, "client_inside"));
        screen.pause().resume();
        // The trip status begins with the elapsed-time text and goes on with a changing value, so
        // only the prefix is compared.
        assertTrue(TestApp.await(() -> TestApp.text(a, R.id.order_status).startsWith(a.getString(R.string.available_crews_status_elapsed_time)), 5000));

        // the trip's end leaves for the payment screen
        assertTrue(server.advanceOrderTo(id, "calc_completed"));
        screen.pause().resume();
        // The screen must have started the payment screen and finished itself.
        TestApp.open(FinishOrderActivity.class);
        assertTrue(a.isFinishing());
        assertEquals("calc_completed", server.getOrderState(id));
    }
}
