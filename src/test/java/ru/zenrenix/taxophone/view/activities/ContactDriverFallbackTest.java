/*
 * Drives one order through two call attempts on the crew screen and checks which number the system
 * dialler receives each time. With no crew yet, tapping the call button must start an ACTION_DIAL
 * intent for a fixed company number. The server then moves the order to crew_at_place, and a
 * pause/resume makes the screen show the coming-out button. Finishing the order on the server
 * before the second tap makes the in-app connection fail, so the dial intent must then carry the
 * driver's phone from the order's crew_info.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import stubserver.StubServer;

/** Contact fallbacks: before a crew is assigned the company is dialled; when the server refuses to connect, the driver. */
@RunWith(RobolectricTestRunner.class)
public class ContactDriverFallbackTest {

    /**
     * Polls for up to five seconds for the next activity the application started and returns null
     * if none appears. The result is kept in a one-element array because the lambda can only write
     * into an effectively final holder.
     */
    private static Intent awaitSystemIntent() {
        Intent[] found = new Intent[1];
        TestApp.await(() -> (found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5000);
        return found[0];
    }

    @Test
    public void withoutACrewTheCompanyAndOnARefusalTheDriverIsDialled() {
        StubServer server = TestApp.server();
        ActivityController<SelectCrewActivity> screen = OrderSteps.orderOnScreen(null);
        long id = server.getLastOrderId();
        SelectCrewActivity a = screen.get();
        assertTrue(TestApp.await(() -> OrderSteps.shown(a.findViewById(R.id.driver_call_button)), 5000));

        OrderSteps.tap(a, R.id.driver_call_button, R.id.order_button_clickable_back);
        Intent dial = awaitSystemIntent();
        assertNotNull(dial);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+74950000001", dial.getDataString());

        assertTrue(server.advanceOrderTo(id, "crew_at_place"));
        // The pause/resume cycle is what brings the new server state onto this screen; the
        // coming-out button is awaited only after it.
        screen.pause().resume();
        assertTrue(TestApp.await(() -> OrderSteps.shown(a.findViewById(R.id.client_coming_button)), 5000));
        String driverPhone = server.getOrder(id).getAsJsonObject("crew_info").get("driver_phone").getAsString();
        // the order ends on the server before the screen hears of it: the connection is refused
        assertTrue(server.advanceOrderTo(id, "finished"));
        OrderSteps.tap(a, R.id.driver_call_button, R.id.order_button_clickable_back);
        dial = awaitSystemIntent();
        assertNotNull(dial);
        assertEquals("tel:" + driverPhone, dial.getDataString());
    }
}
