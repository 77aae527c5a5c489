/*
 * Cancels two orders whose crew is at the place, both from SelectCrewActivity. The cancel button
 * opens CrewCancelOrderDialog, and its positive button leads to the reason step. The first order
 * is cancelled by picking the second of three listed reasons. The second is cancelled by typing a
 * comment and ending it with the IME done action. Each time the test opens MainActivity and then
 * reads the order's state and abort_reason from StubServer, so the checks cover what the server
 * stored rather than what the screen shows.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.view.dialog.CrewCancelOrderDialog;
import stubserver.StubServer;

/** An order with a crew on its way is cancelled from the status view, with a reason the client picks or types. */
@RunWith(RobolectricTestRunner.class)
public class CancelOrderTest {

    @Test
    public void theOrderIsCancelledWithThePickedOrTypedReasonAndTheMainScreenOpens() {
        StubServer server = TestApp.server();
        ActivityController<SelectCrewActivity> screen = OrderSteps.orderOnScreen("crew_at_place");
        long id = server.getLastOrderId();
        SelectCrewActivity a = screen.get();
        // Waiting for the client-coming button makes sure the status view has loaded the
        // crew_at_place order before cancel is tapped.
        assertTrue(TestApp.await(() -> OrderSteps.shown(a.findViewById(R.id.client_coming_button)), 5000));

        OrderSteps.tap(a, R.id.order_cancel_button, R.id.order_button_clickable_back);
        CrewCancelOrderDialog confirm = OrderSteps.dialog(a, CrewCancelOrderDialog.class);
        assertNotNull(confirm);
        OrderSteps.press(confirm, DialogInterface.BUTTON_POSITIVE);

        assertTrue(TestApp.await(() -> OrderSteps.shown(a.findViewById(R.id.order_cancel_reasons_list)), 5000));
        ViewGroup reasons = a.findViewById(R.id.order_cancel_reasons_list);
        // Exactly three reasons must be listed; index 1 is the second one, whose text is then both
        // clicked and expected on the server.
        assertEquals(3, reasons.getChildCount());
        TextView second = (TextView) reasons.getChildAt(1);
        assertEquals("Изменились планы", second.getText().toString());
        second.performClick();

        // MainActivity is opened after the pick, and the server's record of the abort is read only
        // after that.
        MainActivity main = TestApp.open(MainActivity.class).get();
        assertEquals("aborted", server.getOrderState(id));
        assertEquals("Изменились планы", server.getOrder(id).get("abort_reason").getAsString());

        // another order is cancelled with a reason the client types
        long typed = OrderSteps.createOrder();
        // advanceOrderTo returns whether the order reached the state, so a false here fails the
        // test before any screen opens.
        assertTrue(server.advanceOrderTo(typed, "crew_at_place"));
        SelectCrewActivity b = OrderSteps.openSelectCrew(main).get();
        assertTrue(TestApp.await(() -> OrderSteps.shown(b.findViewById(R.id.client_coming_button)), 5000));
        OrderSteps.tap(b, R.id.order_cancel_button, R.id.order_button_clickable_back);
        OrderSteps.press(OrderSteps.dialog(b, CrewCancelOrderDialog.class), DialogInterface.BUTTON_POSITIVE);
        assertTrue(TestApp.await(() -> OrderSteps.shown(b.findViewById(R.id.order_cancel_comment)), 5000));
        EditText comment = b.findViewById(R.id.order_cancel_comment);
        comment.setText("Уехал на метро");
        // The done action on the field, not a button, submits the typed reason.
        comment.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestApp.open(MainActivity.class);
        assertEquals("aborted", server.getOrderState(typed));
        assertEquals("Уехал на метро", server.getOrder(typed).get("abort_reason").getAsString());
    }
}
