/*
 * Opens the chat on SelectCrewActivity for an order at crew_at_place and sends a client message.
 * It checks that both the server log and the chat list have that message. It then has StubServer
 * send a driver message and waits for it in the list. listed reads the ChatAdapter's messages and
 * is polled through await.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.view.adapters.ChatAdapter;
import stubserver.StubServer;

/** The chat with the driver, opened from the order status, carries messages both ways. */
@RunWith(RobolectricTestRunner.class)
public class ChatWithDriverTest {

    /**
     * Returns false while the list or its adapter is missing, so await keeps polling instead of
     * failing on null.
     */
    private static boolean listed(Activity a, String text) {
        RecyclerView list = a.findViewById(R.id.messages_recycler);
        if (list == null || list.getAdapter() == null) return false;
        List<ChatMessage> messages = ((ChatAdapter) list.getAdapter()).getMessages(false);
        return messages != null && messages.stream().anyMatch(m -> text.equals(m.getText()));
    }

    @Test
    public void aMessageGoesToTheDriverAndTheDriversAnswerIsShown() {
        StubServer server = TestApp.server();
        ActivityController<SelectCrewActivity> screen = OrderSteps.orderOnScreen("crew_at_place");
        long id = server.getLastOrderId();
        SelectCrewActivity a = screen.get();
        assertTrue(TestApp.await(() -> OrderSteps.shown(a.findViewById(R.id.chat_button)), 5000));

        a.findViewById(R.id.chat_button_clickable).performClick();
        assertTrue(TestApp.await(() -> OrderSteps.shown(a.findViewById(R.id.message_txt)), 3000));
        ((EditText) a.findViewById(R.id.message_txt)).setText("Выхожу через минуту");
        a.findViewById(R.id.send_message).performClick();
        // A log line naming this order id and the client's text shows that the server received the
        // message.
        assertTrue(TestApp.await(() -> server.getLogLines().stream()
                .anyMatch(l -> l.contains("chat order " + id + " client: Выхожу через минуту")), 5000));
        assertTrue(TestApp.await(() -> listed(a, "Выхожу через минуту"), 3000));

        server.sendDriverMessage(id, "Жду у подъезда");
        // The driver's message gets 20 s to show up, against 3 s for the client's own.
        assertTrue(TestApp.await(() -> listed(a, "Жду у подъезда"), 20000));
    }
}
