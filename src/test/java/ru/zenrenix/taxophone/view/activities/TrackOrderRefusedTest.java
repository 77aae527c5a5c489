/*
 * Checks how the crew screen reacts when a driver refuses. The order is advanced to crew_assigned
 * by hand and the assigned crew's id is kept. The stub server then refuses for that driver, and
 * after the screen is brought back the status shows the refusal text with the call button hidden.
 * Advancing again must assign a different crew, and the status goes back to on-the-way.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import stubserver.StubServer;

/** Tracking branch: the assigned driver refuses; the screen says so, then follows the next crew. */
@RunWith(RobolectricTestRunner.class)
public class TrackOrderRefusedTest {

    @Test
    public void aRefusalIsShownAndTheNextCrewIsFollowed() {
        Activity from = OrderSteps.startSignedIn();
        StubServer server = TestApp.server();
        server.setAutoProgress(false);
        long id = OrderSteps.createOrder();
        assertTrue(server.advanceOrderTo(id, "crew_assigned"));
        // Kept so the next assignment can be shown to pick a different crew.
        long refused = server.getOrder(id).getAsJsonObject("crew_info").get("crew_id").getAsLong();
        ActivityController<SelectCrewActivity> screen = OrderSteps.openSelectCrew(from);
        SelectCrewActivity a = screen.get();
        String onTheWay = a.getString(R.string.available_crews_status_on_the_way);
        assertTrue(TestApp.await(() -> onTheWay.equals(TestApp.text(a, R.id.order_status)), 5000));

        assertTrue(server.driverRefuse(id));
        // Bringing the screen back makes it load the order state at once, without waiting for its
        // timer.
        screen.pause().resume();
        // the whole message (nothing marks an order for the status view's cut to the first line)
        assertTrue(TestApp.await(() -> "The car is unavailable.\nWe are looking for another one".equals(TestApp.text(a, R.id.order_status)), 5000));
        // With no crew on the way there is no driver to call, so the call button stays hidden.
        assertFalse(OrderSteps.shown(a.findViewById(R.id.driver_call_button)));

        assertTrue(server.advanceOrderTo(id, "crew_assigned"));
        assertNotEquals(refused, server.getOrder(id).getAsJsonObject("crew_info").get("crew_id").getAsLong());
        screen.pause().resume();
        assertTrue(TestApp.await(() -> onTheWay.equals(TestApp.text(a, R.id.order_status)), 5000));
    }
}
