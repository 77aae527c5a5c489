package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.view.view.special_transport_attrs.AttributeCheckbox;
import stubserver.StubServer;

/**
 * The options of a created order are changed from its details; the server takes the change and
 * the price follows. Once a crew is on its way the options are no longer offered for editing.
 */
@RunWith(RobolectricTestRunner.class)
public class EditOrderTest {

    @Test
    public void anOptionAddedToTheWaitingOrderReachesTheServerAndTheDetails() {
        StubServer server = TestApp.server();
        ActivityController<SelectCrewActivity> screen = OrderSteps.orderOnScreen(null);
        long id = server.getLastOrderId();
        SelectCrewActivity a = screen.get();
        assertTrue(TestApp.await(() -> OrderSteps.shown(a.findViewById(R.id.auto_search_button)), 5000));
        // any crew will do: the crew sheet gives way to the order's details
        OrderSteps.tap(a, R.id.auto_search_button, R.id.order_button_clickable_back);
        assertTrue(TestApp.await(() -> server.getLogLines().stream().anyMatch(l -> l.contains("order " + id + ": crew any chosen")), 5000));
        screen.pause().resume();
        assertTrue(TestApp.await(() -> OrderSteps.shown(a.findViewById(R.id.requirements_clickable)), 5000));
        assertEquals("~199 ₽", TestApp.text(a, R.id.order_cost));

        a.findViewById(R.id.requirements_clickable).performClick();
        RecyclerView options = a.findViewById(R.id.requirements_recycler);
        assertTrue(TestApp.await(() -> options.getChildCount() > 0, 3000));
        View childSeat = options.getChildAt(0);
        assertTrue(childSeat instanceof AttributeCheckbox);
        assertEquals("Детское кресло", ((android.widget.TextView) childSeat.findViewById(R.id.attr_name)).getText().toString());
        childSeat.findViewById(R.id.image_view).performClick();

        assertTrue(TestApp.await(() -> server.getOrder(id).getAsJsonArray("attribute_values").size() == 1, 5000));
        JsonObject seat = server.getOrder(id).getAsJsonArray("attribute_values").get(0).getAsJsonObject();
        assertEquals(1, seat.get("id").getAsInt());
        assertTrue(seat.get("bool_value").getAsBoolean());
        assertFalse(OrderSteps.shown(options));
        screen.pause().resume();
        assertTrue(TestApp.await(() -> "Детское кресло".equals(((android.widget.TextView) ((android.view.ViewGroup)
                a.findViewById(R.id.order_requirements)).getChildAt(0)).getText().toString()), 5000));
        assertEquals("~242 ₽", TestApp.text(a, R.id.order_cost));

        // with a crew on its way the options stay as they are
        assertTrue(server.advanceOrderTo(id, "crew_assigned"));
        screen.pause().resume();
        assertTrue(TestApp.await(() -> a.getString(R.string.available_crews_status_on_the_way).equals(TestApp.text(a, R.id.order_status)), 5000));
        a.findViewById(R.id.requirements_clickable).performClick();
        TestApp.settle(300);
        assertEquals(0, ((android.view.ViewGroup) a.findViewById(R.id.select_crew_activity_overlay_container)).getChildCount());
    }
}
