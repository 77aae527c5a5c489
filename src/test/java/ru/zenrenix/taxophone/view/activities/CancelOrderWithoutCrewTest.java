/*
 * Checks two cancels of orders that have no crew, with automatic server progress off so each order
 * stays where the test puts it. The first order is moved to finished on the server before its
 * cancel is tapped. The app then shows a MessageDialog, and SelectCrewActivity stays open after
 * the dialog is dismissed; the test then tears that screen down through its controller. The second
 * order is cancelled through CrewCancelOrderDialog alone, and the server records it as aborted
 * with an empty abort_reason.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.view.dialog.CrewCancelOrderDialog;
import ru.zenrenix.taxophone.view.dialog.MessageDialog;
import stubserver.StubServer;

/**
 * Cancel branches while no crew is assigned: a cancel the server refuses (the order already ended there)
 * keeps the screen and says so; otherwise the search is cancelled at once, without reasons.
 */
@RunWith(RobolectricTestRunner.class)
public class CancelOrderWithoutCrewTest {

    @Test
    public void aRefusedCancelIsReportedAndACancelledSearchAsksNoReason() {
        Activity from = OrderSteps.startSignedIn();
        StubServer server = TestApp.server();
        // With auto progress off, created orders stay in the search until advanceOrderTo moves
        // them.
        server.setAutoProgress(false);
        long first = OrderSteps.createOrder();
        ActivityController<SelectCrewActivity> screen = OrderSteps.openSelectCrew(from);
        SelectCrewActivity a = screen.get();
        assertTrue(TestApp.await(() -> OrderSteps.shown(a.findViewById(R.id.cancel_order_button)), 5000));

        // the crew sheet's cancel, for an order the server has already closed
        assertTrue(server.advanceOrderTo(first, "finished"));
        OrderSteps.tap(a, R.id.cancel_order_button, R.id.order_button_clickable_back);
        MessageDialog refused = OrderSteps.dialog(a, MessageDialog.class);
        assertNotNull(refused);
        OrderSteps.press(refused, DialogInterface.BUTTON_POSITIVE);
        // The refusal keeps the screen: the activity must not be finishing.
        assertFalse(a.isFinishing());
        // The first screen goes through pause, stop and destroy before the next order's screen is
        // opened.
        screen.pause().stop().destroy();

        long second = OrderSteps.createOrder();
        SelectCrewActivity b = OrderSteps.openSelectCrew(from).get();
        assertTrue(TestApp.await(() -> OrderSteps.shown(b.findViewById(R.id.order_cancel_button)), 5000));
        OrderSteps.tap(b, R.id.order_cancel_button, R.id.order_button_clickable_back);
        OrderSteps.press(OrderSteps.dialog(b, CrewCancelOrderDialog.class), DialogInterface.BUTTON_POSITIVE);
        TestApp.open(MainActivity.class);
        assertEquals("aborted", server.getOrderState(second));
        // An empty reason shows that no reason step ran for a search cancelled without a crew.
        assertEquals("", server.getOrder(second).get("abort_reason").getAsString());
    }
}
