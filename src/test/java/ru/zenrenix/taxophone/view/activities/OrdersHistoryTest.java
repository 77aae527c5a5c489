/*
 * Runs a trip to its end through the real screens, then checks the drawer's order history. The row
 * shows both addresses, and the track option requests the route from the server and shows a map
 * over the list. Repeat-reverse swaps departure and destination in OrderProvider, and delete
 * empties the list both on screen and on the server. The shared steps are openHistory and option;
 * openHistory waits for loading to finish and lays out the RecyclerView by hand so that its rows
 * exist as children.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import stubserver.StubServer;

/** The drawer's order history lists the finished trip, shows its track, repeats it backwards and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class OrdersHistoryTest {

    @Test
    public void theFinishedTripIsListedRepeatedBackwardsAndDeleted() {
        MainActivity main = TestApp.startSignedIn(TestApp.PHONE).get();
        StubServer server = TestApp.server();
        // Auto progress is turned off so that the test itself moves the order to finished.
        server.setAutoProgress(false);
        ActivityController<SelectCrewActivity> crew = PaymentSteps.placeOrder(main, false);
        long id = server.getLastOrderId();
        assertTrue(server.advanceOrderTo(id, "finished"));
        // The crew screen is cycled so it reads the new state and moves on to FinishOrderActivity,
        // which the next line opens.
        crew.pause().resume();
        FinishOrderActivity fin = TestApp.open(FinishOrderActivity.class).get();
        assertTrue(TestApp.await(() -> fin.findViewById(R.id.finish_order) != null, 5000));
        fin.findViewById(R.id.finish_order).performClick();
        // Finishing can start other screens first; openPassing skips them for up to 10 s until
        // MainActivity starts, and main is replaced by that new instance.
        main = PaymentSteps.openPassing(MainActivity.class, 10000).get();

        // the list: the trip with its addresses
        OrdersHistoryActivity history = openHistory(main, 1);
        // texts joins every visible text with '|', so the contains checks pass whichever views
        // carry the two addresses. The joined row text is also the assertion message.
        String row = PaymentSteps.texts(rows(history).getChildAt(0));
        assertTrue(row, row.contains("Тверская улица, 7") && row.contains("улица Арбат, 10"));

        // the track: the server's route on a map over the list; back closes it
        option(history, R.id.order_history_view_track);
        // A final copy of history for the lambda, because history is reassigned further down.
        OrdersHistoryActivity shown = history;
        assertTrue(TestApp.await(() -> shown.findViewById(R.id.map_container).isShown(), 5000));
        // The server log must show that the route request for this order's id answered 200.
        assertTrue(server.getLogLines().stream().anyMatch(l -> l.contains("GET /zenrenix/orders/" + id + "/route -> 200")));
        history.onBackPressed();
        // Back only hides the map here; the history screen must keep running.
        assertFalse(history.findViewById(R.id.map_container).isShown());
        assertFalse(history.isFinishing());

        // repeat backwards: the main screen with the route reversed
        option(history, R.id.order_history_repeat_reverse);
        main = TestApp.open(MainActivity.class).get();
        // Repeat-reverse hands off to the main screen and closes the history.
        assertTrue(history.isFinishing());
        OrderProvider orders = OrderProvider.getInstance();
        assertEquals("улица Арбат, 10", orders.getDepartureAddress().getAddress());
        assertEquals("Тверская улица, 7", orders.getToAddress().getAddress());

        // delete: the row goes, and the server no longer lists the trip
        history = openHistory(main, 1);
        option(history, R.id.order_history_delete_order);
        OrdersHistoryActivity h = history;
        assertTrue(TestApp.await(() -> rows(h).getAdapter().getItemCount() == 0, 5000));
        assertTrue(history.findViewById(R.id.orders_history_empty).isShown());
        history.onBackPressed();
        // Opening history anew reloads the list, so a count of 0 here shows that the server itself
        // no longer lists the trip.
        assertTrue(openHistory(main, 0).findViewById(R.id.orders_history_empty).isShown());
    }

    /**
     * Waits until the adapter holds count items and the progress view is GONE, so the wait also
     * fails when loading never ends.
     */
    private static OrdersHistoryActivity openHistory(MainActivity main, int count) {
        PaymentSteps.menu(main, R.id.nav_item_orders_history);
        OrdersHistoryActivity history = TestApp.open(OrdersHistoryActivity.class).get();
        assertTrue(TestApp.await(() -> rows(history).getAdapter().getItemCount() == count
                && history.findViewById(R.id.orders_history_progress).getVisibility() == View.GONE, 5000));
        // The list is measured and laid out at 480 by up to 1600 pixels so its rows exist as
        // children for getChildAt.
        rows(history).measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.AT_MOST));
        rows(history).layout(0, 0, 480, 1600);
        // await with a condition that is never true is just a 200 ms wait that lets queued work
        // run.
        TestApp.await(() -> false, 200);
        return history;
    }

    private static RecyclerView rows(OrdersHistoryActivity history) {
        return history.findViewById(R.id.orders_history_recycler);
    }

    /** Taps the trip's row, then the option in the sheet it opens. */
    private static void option(OrdersHistoryActivity history, int optionId) {
        // The options sheet is found by its fragment tag after a 300 ms wait. The option must be
        // shown, not only present, before it is clicked.
        rows(history).getChildAt(0).performClick();
        TestApp.await(() -> false, 300);
        DialogFragment sheet = (DialogFragment) history.getSupportFragmentManager().findFragmentByTag("ORDER_HISTORY_OPTIONS_DIALOG_TAG");
        View option = sheet.getDialog().findViewById(optionId);
        assertTrue(option.isShown());
        option.performClick();
    }
}
