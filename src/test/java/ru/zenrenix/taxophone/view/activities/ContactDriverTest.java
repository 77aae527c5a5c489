package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import stubserver.StubServer;

/** J10: call the driver (through the server, or the phone as a fallback) and tell them "I'm coming out". */
@RunWith(RobolectricTestRunner.class)
public class ContactDriverTest {

    private static boolean logged(String text) {
        return TestApp.server().getLogLines().stream().anyMatch(l -> l.contains(text));
    }

    private static Intent nextSystemIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void theCrewAtThePickupIsCalledThroughTheServerAndToldTheClientIsComing() {
        Activity from = T3.startSignedIn();
        StubServer server = TestApp.server();
        server.setAutoProgress(false);
        long id = T3.createOrder();
        assertTrue(server.advanceOrderTo(id, "crew_at_place"));
        SelectCrewActivity a = T3.openSelectCrew(from).get();
        assertTrue(TestApp.await(() -> T3.shown(a.findViewById(R.id.client_coming_button)), 5000));

        T3.tap(a, R.id.driver_call_button, R.id.order_button_clickable_back);
        assertTrue(TestApp.await(() -> logged("connect client " + TestApp.PHONE + " with driver"), 5000));
        assertTrue(TestApp.await(() -> a.findViewById(R.id.driver_call_button).findViewById(R.id.order_button_clickable_back).isEnabled(), 5000));
        assertNull("no phone call of its own", nextSystemIntent());

        T3.tap(a, R.id.client_coming_button, R.id.order_button_clickable_back);
        assertTrue(TestApp.await(() -> logged("order " + id + ": client is coming out"), 5000));
        assertTrue(TestApp.await(() -> !T3.shown(a.findViewById(R.id.client_coming_button)), 5000));
    }
}
