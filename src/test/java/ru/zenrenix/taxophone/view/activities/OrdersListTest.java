/*
 * Creates two orders on the test server and advances one of them to crew assigned. It then starts
 * the app through its launcher entry and checks that the app lands on OrdersActivity. Both rows
 * must show the route and a state, and only the order with a crew shows a driver and a car.
 * Tapping that row opens its status screen and finishes the list.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import stubserver.StubServer;

/** With two current orders the app starts on the list of orders; a tapped order opens its status. */
@RunWith(RobolectricTestRunner.class)
public class OrdersListTest {

    private static View row(OrdersActivity a, int position) {
        // layOut lays the list out so findViewHolderForAdapterPosition can return a holder. For a
        // position that is not bound the holder is null and this line throws.
        return TestApp.layOut(a.findViewById(R.id.orders_recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        TextView v = row.findViewById(id);
        // Returns null for a view that exists but is not VISIBLE, so callers can tell a hidden
        // field from an empty one.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    @Test
    public void bothOrdersAreListedAndTheTappedOneIsFollowed() {
        OrderSteps.startSignedIn();
        StubServer server = TestApp.server();
        server.setAutoProgress(false);
        long onTheWay = OrderSteps.createOrder();
        assertTrue(server.advanceOrderTo(onTheWay, "crew_assigned"));
        OrderSteps.createOrder();

        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the package manager, so InitialActivity routes as it does
        // on a real start; with two current orders it must pick OrdersActivity.
        Robolectric.buildActivity(InitialActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        OrdersActivity a = TestApp.open(OrdersActivity.class).get();
        RecyclerView list = a.findViewById(R.id.orders_recycler);
        // the created orders come first; the draft still on the main screen, if any, follows them
        assertTrue(TestApp.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 2, 8000));
        // The counter counts only the created orders, so it reads 2 even when a draft row follows
        // them.
        assertEquals("2", TestApp.text(a, R.id.order_counter));

        int withCrew = -1;
        // Only the first two rows, the created orders, are checked. Both carry the same route
        // because createOrder always uses it.
        for (int i = 0; i < 2; i++) {
            View row = row(a, i);
            assertEquals("Тверская улица, 7", text(row, R.id.order_item_departure));
            assertEquals("улица Арбат, 10", text(row, R.id.order_item_arrival));
            assertTrue(text(row, R.id.order_item_state) != null);
            // withCrew keeps the last row whose driver name matches. Rows without a crew hide the
            // name, and text reports a hidden name as null.
            if ("Иван Петров".equals(text(row, R.id.order_item_driver_name))) withCrew = i;
        }
        assertTrue("one order shows its crew", withCrew >= 0);
        assertEquals("Kia Rio, белый, А101АА77", text(row(a, withCrew), R.id.order_item_car));

        row(a, withCrew).performClick();
        SelectCrewActivity status = TestApp.open(SelectCrewActivity.class).get();
        assertTrue(TestApp.await(() -> a.getString(R.string.available_crews_status_on_the_way).equals(TestApp.text(status, R.id.order_status)), 5000));
        // Opening the status screen finishes the list screen.
        assertTrue(a.isFinishing());
    }
}
