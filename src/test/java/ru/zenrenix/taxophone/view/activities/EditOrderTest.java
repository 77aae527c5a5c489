/*
 * Edits one waiting order from the details on the crew screen and checks each change both in the
 * server's stored order and on screen. The order is first released to any crew, so the details
 * replace the crew sheet. The options, comment, route and tariff editors are then opened in turn,
 * and after each server-side check a pause/resume refreshes the details. All steps share one order
 * id and one activity, so their order matters; the last step moves the order to crew_assigned and
 * expects the options editor not to open.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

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
 * The options, comment, route and tariff of a created order are changed from its details; the
 * server takes each change and the details follow. Once a crew is on its way the options are no
 * longer offered for editing.
 */
@RunWith(RobolectricTestRunner.class)
public class EditOrderTest {

    @Test
    public void theWaitingOrdersChangesReachTheServerAndTheDetails() {
        StubServer server = TestApp.server();
        ActivityController<SelectCrewActivity> screen = OrderSteps.orderOnScreen(null);
        long id = server.getLastOrderId();
        SelectCrewActivity a = screen.get();
        assertTrue(TestApp.await(() -> OrderSteps.shown(a.findViewById(R.id.auto_search_button)), 5000));
        // any crew will do: the crew sheet gives way to the order's details
        OrderSteps.tap(a, R.id.auto_search_button, R.id.order_button_clickable_back);
        // Waiting for the server's log line means the any-crew choice is stored before the screen
        // is refreshed.
        assertTrue(TestApp.await(() -> server.getLogLines().stream().anyMatch(l -> l.contains("order " + id + ": crew any chosen")), 5000));
        screen.pause().resume();
        assertTrue(TestApp.await(() -> OrderSteps.shown(a.findViewById(R.id.requirements_clickable)), 5000));
        // 199 is the baseline estimate; once the child seat is added it must read 242, so the
        // option adds 43 to the estimate.
        assertEquals("~199 ₽", TestApp.text(a, R.id.order_cost));

        a.findViewById(R.id.requirements_clickable).performClick();
        RecyclerView options = a.findViewById(R.id.requirements_recycler);
        assertTrue(TestApp.await(() -> options.getChildCount() > 0, 3000));
        // The child seat must be the first option row; tapping its image switches it on.
        View childSeat = options.getChildAt(0);
        assertTrue(childSeat instanceof AttributeCheckbox);
        assertEquals("Детское кресло", ((android.widget.TextView) childSeat.findViewById(R.id.attr_name)).getText().toString());
        childSeat.findViewById(R.id.image_view).performClick();

        // Waits until the order holds exactly one attribute value, then checks it is id 1 set to
        // true; the options list must have closed after the change.
        assertTrue(TestApp.await(() -> server.getOrder(id).getAsJsonArray("attribute_values").size() == 1, 5000));
        JsonObject seat = server.getOrder(id).getAsJsonArray("attribute_values").get(0).getAsJsonObject();
        assertEquals(1, seat.get("id").getAsInt());
        assertTrue(seat.get("bool_value").getAsBoolean());
        assertFalse(OrderSteps.shown(options));
        screen.pause().resume();
        assertTrue(TestApp.await(() -> "Детское кресло".equals(((android.widget.TextView) ((android.view.ViewGroup)
                a.findViewById(R.id.order_requirements)).getChildAt(0)).getText().toString()), 5000));
        assertEquals("~242 ₽", TestApp.text(a, R.id.order_cost));

        // the comment: its editor opens with the order's comment; the typed one reaches the server
        a.findViewById(R.id.comment_clickable).performClick();
        EditText comment = a.findViewById(R.id.menu_comment_edit);
        assertTrue(TestApp.await(() -> OrderSteps.shown(comment), 3000));
        assertEquals("", comment.getText().toString());
        comment.setText("Подъезд со двора");
        comment.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The keyboard's Done action submits the comment. The server copy is checked first, then
        // the details text, then reopening the editor must show the saved text.
        assertTrue(TestApp.await(() -> "Подъезд со двора".equals(server.getOrder(id).get("comment").getAsString()), 5000));
        assertTrue(TestApp.await(() -> "Подъезд со двора".equals(TestApp.text(a, R.id.comment_content)), 3000));
        a.findViewById(R.id.comment_clickable).performClick();
        assertTrue(TestApp.await(() -> "Подъезд со двора".equals(comment.getText().toString()), 3000));
        a.onBackPressed();

        // the route: its editor lists the order's stops; the arrival picked anew reaches the server
        a.findViewById(R.id.track_clickable).performClick();
        RecyclerView stops = a.findViewById(R.id.recycler);
        // The route editor lists two stops, departure and arrival; row 1 is the arrival, so the
        // search below replaces it.
        assertTrue(TestApp.await(() -> stops.getAdapter().getItemCount() == 2, 3000));
        TestApp.clickRow(a, R.id.recycler, 1);
        ScreenSteps.search(a, "Мясницкая 24");
        assertTrue(TestApp.await(() -> server.getOrder(id).get("addresses").toString().contains("Мясницкая"), 5000));
        screen.pause().resume();
        assertTrue(TestApp.await(() -> TestApp.text(a, R.id.arrival_placeholder).startsWith("Мясницкая"), 5000));
        // the fixed departure row adds a stop after the last one
        a.findViewById(R.id.track_clickable).performClick();
        // Row 0 is the departure row; a search from it adds a stop after the last one, which is
        // why the address count becomes 3.
        TestApp.clickRow(a, R.id.recycler, 0);
        ScreenSteps.search(a, "Кутузовский 12");
        assertTrue(TestApp.await(() -> server.getOrder(id).getAsJsonArray("addresses").size() == 3, 5000));

        // the tariff: its pager opens on the order's tariff; the one chosen there reaches the server
        a.findViewById(R.id.tariff_clickable).performClick();
        ViewPager tariffs = a.findViewById(R.id.pager);
        // Three tariffs are offered and the pager opens on Эконом; page 1 is Комфорт, which the
        // server stores as crew_group 2.
        assertTrue(TestApp.await(() -> tariffs.getAdapter() != null && tariffs.getAdapter().getCount() == 3, 3000));
        assertEquals("Эконом", ((android.widget.TextView) tariffs.findViewById(R.id.crew_type_name)).getText().toString());
        tariffs.setCurrentItem(1);
        ((View) ScreenSteps.text(a, "Done").getParent()).performClick();
        assertTrue(TestApp.await(() -> server.getOrder(id).get("crew_group").getAsInt() == 2, 5000));
        screen.pause().resume();
        assertTrue(TestApp.await(() -> "Комфорт".equals(TestApp.text(a, R.id.tariff_name)), 5000));

        // with a crew on its way the options stay as they are
        assertTrue(server.advanceOrderTo(id, "crew_assigned"));
        screen.pause().resume();
        // The status must read on-the-way before the options tap, so the tap reaches the screen in
        // its assigned state.
        assertTrue(TestApp.await(() -> a.getString(R.string.available_crews_status_on_the_way).equals(TestApp.text(a, R.id.order_status)), 5000));
        a.findViewById(R.id.requirements_clickable).performClick();
        TestApp.settle(300);
        // An empty overlay container shows that no options editor was opened.
        assertEquals(0, ((android.view.ViewGroup) a.findViewById(R.id.select_crew_activity_overlay_container)).getChildCount());
    }
}
