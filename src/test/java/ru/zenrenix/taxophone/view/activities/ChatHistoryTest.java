/*
 * Builds a finished order with one driver message on StubServer. The test then opens
 * OrdersHistoryActivity, taps its only row, opens the chat from the options sheet and waits for
 * the message in the chat adapter. Auto progress is off, so the order reaches crew_at_place,
 * receives the message, and only then reaches finished. The sheet is found by its fragment tag and
 * the chat list inside orders_history_chat_container.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.view.adapters.ChatAdapter;
import stubserver.StubServer;

/** Chat from the history: the chat of a finished trip is shown with the driver's messages. */
@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest {

    @Test
    public void theChatOfAFinishedTripShowsTheDriversMessage() {
        Activity from = OrderSteps.startSignedIn();
        StubServer server = TestApp.server();
        server.setAutoProgress(false);
        long id = OrderSteps.createOrder();
        assertTrue(server.advanceOrderTo(id, "crew_at_place"));
        server.sendDriverMessage(id, "Я на месте, серая машина");
        assertTrue(server.advanceOrderTo(id, "finished"));

        OrdersHistoryActivity.start(from);
        OrdersHistoryActivity history = TestApp.open(OrdersHistoryActivity.class).get();
        RecyclerView rows = history.findViewById(R.id.orders_history_recycler);
        assertTrue(TestApp.await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1, 5000));
        // Under Robolectric the list has no size, so it is measured to 480 wide and at most 1600
        // high and then laid out; this creates the row view that getChildAt(0) returns.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 480, 1600);
        rows.getChildAt(0).performClick();
        // Right after the click the sheet or its dialog may not exist yet, so the null checks come
        // before isShown and await retries.
        assertTrue(TestApp.await(() -> {
            DialogFragment sheet = (DialogFragment) history.getSupportFragmentManager().findFragmentByTag("ORDER_HISTORY_OPTIONS_DIALOG_TAG");
            return sheet != null && sheet.getDialog() != null && sheet.getDialog().findViewById(R.id.order_history_view_chat).isShown();
        }, 3000));
        DialogFragment sheet = (DialogFragment) history.getSupportFragmentManager().findFragmentByTag("ORDER_HISTORY_OPTIONS_DIALOG_TAG");
        View viewChat = sheet.getDialog().findViewById(R.id.order_history_view_chat);
        viewChat.performClick();

        ViewGroup chat = history.findViewById(R.id.orders_history_chat_container);
        assertTrue(TestApp.await(() -> {
            RecyclerView list = chat.findViewById(R.id.messages_recycler);
            // The chat list may not be inflated yet; returning false lets await poll again instead
            // of failing on null.
            if (list == null || list.getAdapter() == null) return false;
            List<ChatMessage> messages = ((ChatAdapter) list.getAdapter()).getMessages(false);
            return messages != null && messages.stream().anyMatch(m -> "Я на месте, серая машина".equals(m.getText()));
        }, 5000));
    }
}
