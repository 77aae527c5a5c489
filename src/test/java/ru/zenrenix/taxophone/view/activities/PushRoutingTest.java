/*
 * Checks that pushes are filtered and routed by their payload. An orderState push without msg must
 * show nothing, while an orderState push with msg and a needAuth push each show a notification.
 * Tapping them opens SelectCrewActivity for that order, or AuthActivity. The order is first
 * created on the server through OrderProvider, so the push names a real id. The provider's current
 * order is then cleared, so only the tap can set it again.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;

/**
 * Push routing: a push without a text shows nothing; an order's push opens that order, a sign-in
 * push the sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRoutingTest {

    /**
     * Builds an address as the address search leaves it: the text plus its coordinates, nothing
     * else set.
     */
    private static AddressBeforeCreating address(String text, double lat, double lon) {
        AddressBeforeCreating a = new AddressBeforeCreating();
        a.setAddress(text);
        a.setLatitude(lat);
        a.setLongitude(lon);
        return a;
    }

    /** The tap of the notification showing that text. */
    private static Intent tapOf(String text) {
        // Compares EXTRA_TEXT through String.valueOf, so a notification without text reads as
        // "null" instead of throwing; the first notification with a matching text wins.
        for (Notification n : ClientSteps.shown()) {
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return shadowOf(n.contentIntent).getSavedIntent();
            }
        }
        throw new AssertionError("no notification " + text);
    }

    @Test
    public void eachPushTypeOpensItsScreen() {
        ClientSteps.signedInMain(TestApp.PHONE);
        // the push screen asks for storage too; the user has allowed it before
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // an order made as the main screen makes it (MainActivityOrderTest covers that screen)
        OrderProvider orders = OrderProvider.getInstance();
        orders.setDepartureAddress(address("Тверская улица, 7", 55.7577, 37.6136));
        orders.putAddressBeforeCreating(1, address("улица Арбат, 10", 55.752, 37.599));
        orders.prepareOrder();
        // blockingGet waits for the creation call, so orderId is the server's id before any push
        // names it.
        long orderId = orders.createOrder().blockingGet().getOrderId().longValue();
        orders.setOrderId(0); // the app shows no order when the push comes

        ClientSteps.deliver("type", "orderState", "order_id", String.valueOf(orderId), "state", "new");
        // No notification is expected here, so there is nothing to await; a fixed 500 ms settle
        // gives the push time to show one if it would.
        TestApp.settle(500);
        assertEquals(0, ClientSteps.shown().size());

        ClientSteps.deliver("type", "orderState", "order_id", String.valueOf(orderId), "state", "crew_assigned", "msg", "Машина назначена");
        ClientSteps.deliver("type", "needAuth", "msg", "Войдите снова");
        // Both pushes are delivered before waiting; tapOf finds each notification by its text, so
        // the order in which they show does not matter.
        assertTrue(TestApp.await(() -> ClientSteps.shown().size() == 2, 5000));
        ClientSteps.reach(SelectCrewActivity.class, tapOf("Машина назначена"));
        // The tap must have set the provider's current order back to the created id, which was
        // cleared to 0 above.
        assertEquals(orderId, orders.getCurrentOrderId());
        ClientSteps.reach(AuthActivity.class, tapOf("Войдите снова"));
    }
}
