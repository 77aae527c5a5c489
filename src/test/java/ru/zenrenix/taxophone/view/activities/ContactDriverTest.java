/*
 * Checks that, with the crew at the pickup, the call button asks the server to connect client and
 * driver instead of dialling. It also checks that the coming-out button reports to the server and
 * then hides. Both checks wait up to five seconds for the server's log lines, so the asserted text
 * must match that log format exactly.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertNull;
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

/** Call the driver (through the server, or the phone as a fallback) and tell them "I'm coming out". */
@RunWith(RobolectricTestRunner.class)
public class ContactDriverTest {

    /**
     * Substring match over every logged line, so a longer line carrying extra detail still counts.
     */
    private static boolean logged(String text) {
        return TestApp.server().getLogLines().stream().anyMatch(l -> l.contains(text));
    }

    private static Intent nextSystemIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void theCrewAtThePickupIsCalledThroughTheServerAndToldTheClientIsComing() {
        StubServer server = TestApp.server();
        ActivityController<SelectCrewActivity> screen = OrderSteps.orderOnScreen("crew_at_place");
        long id = server.getLastOrderId();
        SelectCrewActivity a = screen.get();
        assertTrue(TestApp.await(() -> OrderSteps.shown(a.findViewById(R.id.client_coming_button)), 5000));

        OrderSteps.tap(a, R.id.driver_call_button, R.id.order_button_clickable_back);
        assertTrue(TestApp.await(() -> logged("connect client " + TestApp.PHONE + " with driver"), 5000));
        // Waits until the button's clickable part is enabled again, so the dial check below runs
        // only after the call attempt has completed.
        assertTrue(TestApp.await(() -> a.findViewById(R.id.driver_call_button).findViewById(R.id.order_button_clickable_back).isEnabled(), 5000));
        assertNull("no phone call of its own", nextSystemIntent());

        OrderSteps.tap(a, R.id.client_coming_button, R.id.order_button_clickable_back);
        assertTrue(TestApp.await(() -> logged("order " + id + ": client is coming out"), 5000));
        assertTrue(TestApp.await(() -> !OrderSteps.shown(a.findViewById(R.id.client_coming_button)), 5000));
    }
}
