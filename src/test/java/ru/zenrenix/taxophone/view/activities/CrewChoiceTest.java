/*
 * Walks the whole path of choosing one particular car. The main screen's tariff opens the nearest
 * crews, the second row is picked, and the route is completed and the order placed. On the crew
 * screen the sheet is swiped to that same car and the choice confirmed. Automatic progress on the
 * server is off, so no crew is assigned before the confirmation. Finally the order is advanced one
 * step on the server and its car number is compared with the one read off the chosen card.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewSwipeStackView;
import stubserver.StubServer;

/** The user picks a car from the nearest crews of the tariff; the order goes to that crew. */
@RunWith(RobolectricTestRunner.class)
public class CrewChoiceTest {

    @Test
    public void chosenCrewIsAssignedToTheOrder() {
        // the crews wait for the client's choice (the stand-in assigns none by itself)
        TestApp.server().setAutoProgress(false);
        MainActivity main = ScreenSteps.signedInMain();
        ScreenSteps.pickDeparture(main, "Тверская 7", "1");
        // a second tap on the selected tariff opens it; its footer leads to the crews
        View econom = (View) ScreenSteps.text(main, "Эконом").getParent();
        econom.performClick();
        TestApp.settle(500);
        econom.performClick();
        TestApp.settle(500);
        ScreenSteps.footer(main);
        ScreenSteps.animate();
        RecyclerView crews = main.findViewById(R.id.available_crews_recycler_view);
        // Waits for the nearest-crews heading and at least two crews, because row 1 must exist for
        // the pick below.
        assertTrue(TestApp.await(() -> ScreenSteps.text(main, "Nearest") != null
                && crews.getAdapter() != null && crews.getAdapter().getItemCount() > 1, 5000));
        // not the nearest one: the second car of the list
        TestApp.clickRow(main, R.id.available_crews_recycler_view, 1);
        View card = crews.findViewHolderForAdapterPosition(1).itemView;
        String car = ((TextView) card.findViewById(R.id.car_info_description)).getText().toString();
        // The number is the last space-separated word of the card's description, so "A B C" gives
        // "C"; the final comparison relies on that layout.
        String number = car.substring(car.lastIndexOf(' ') + 1);
        TestApp.settle(500);
        assertTrue(car, OrderProvider.getInstance().getSelectedCrew() != null);
        // back to the addresses
        main.onBackPressed();
        ScreenSteps.animate();

        ScreenSteps.pickArrival(main, "Арбат 10");
        Intent started = ScreenSteps.footer(main);
        // Each fallback runs only while no activity has been started yet: first a second footer
        // tap, then the bonus dialog.
        if (started == null) started = ScreenSteps.footer(main);
        // the bonus question: no
        if (started == null) started = ScreenSteps.answerDialog(DialogInterface.BUTTON_NEGATIVE);
        SelectCrewActivity next = TestApp.reach(SelectCrewActivity.class, started).get();

        // the sheet of waiting crews: swipe to the chosen car, tap it, confirm
        ViewGroup sheet = next.findViewById(R.id.select_crew_activity_main_container);
        assertTrue(TestApp.await(() -> sheet.getChildAt(0) instanceof SelectCrewSwipeStackView
                && ((SelectCrewSwipeStackView) sheet.getChildAt(0)).getItems().size() > 1, 8000));
        ScreenSteps.swipeLeft(sheet.getChildAt(0));
        // (the release of the swipe is also a tap on the card that came to the front)
        View current = next.findViewById(R.id.swipe_stack_current_card);
        if (current != null) current.performClick();
        TestApp.settle(300);
        // The chosen car's description must be on screen after the swipe, which ties the crew
        // sheet to the car picked on the main screen.
        assertNotNull(ScreenSteps.text(next, car));
        next.findViewById(R.id.confirm_button).findViewById(R.id.order_button_clickable_back).performClick();
        TestApp.settle(1500);

        StubServer server = TestApp.server();
        long id = server.getLastOrderId();
        // One server step assigns the confirmed crew, after which crew_info holds its car number.
        assertTrue(server.advanceOrder(id));
        JsonObject order = server.getOrder(id);
        assertEquals(order.toString(), number, order.getAsJsonObject("crew_info").get("car_number").getAsString());
    }
}
