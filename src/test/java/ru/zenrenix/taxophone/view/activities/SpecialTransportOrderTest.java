/*
 * Drives a full special transport order from a corporate client's main screen. The personal
 * account's groups are checked first. Then the company account is chosen with a preset pickup, and
 * the third group, special transport, is picked. The footer then moves the menu container through
 * its views: request form, work types, attributes, comment, date picker, vehicle list and vehicle
 * times, until ordering opens SpecialTransportBundleStatusActivity. The server's log and bundle
 * state confirm what was sent. After the bundle is stepped to completed, a relaunch orders a plain
 * taxi, and the server's last order must carry none of the bundle's settings.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.view.view.special_transport_menu.MenuSpecTransportAttrsListView;
import ru.zenrenix.taxophone.view.view.special_transport_menu.MenuSpecTransportListView;
import ru.zenrenix.taxophone.view.view.special_transport_menu.MenuSpecTransportRequestView;
import ru.zenrenix.taxophone.view.view.special_transport_menu.MenuSpecTransportSetTime;
import ru.zenrenix.taxophone.view.view.special_transport_menu.MenuSpecTransportWorkTypesListView;

/**
 * The corporate client picks the special transport group on the main screen, chooses the
 * work type, its start and a comment, gets the free vehicles and orders them; the bundle's screen
 * opens. Once its work is over, a taxi ordered next starts afresh.
 */
@RunWith(RobolectricTestRunner.class)
public class SpecialTransportOrderTest {

    /**
     * The menu showing is the first child of menu_view_container, and its class tells which step
     * of the flow is on screen, which the awaits below poll.
     */
    private static View menu(MainActivity main) {
        return ((ViewGroup) main.findViewById(R.id.menu_view_container)).getChildAt(0);
    }

    /** The text of the view, "" while the screen has not attached it. */
    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        return view != null ? view.getText().toString() : "";
    }

    /**
     * Searches the activity's decor view, so views inside the swapped menu container are found
     * too.
     */
    private static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The rows of the list, 0 while it has no adapter (some lists get one once loaded). */
    private static int rows(View root, int listId) {
        // A list without an adapter counts as empty instead of throwing.
        RecyclerView list = root.findViewById(listId);
        return list.getAdapter() != null ? list.getAdapter().getItemCount() : 0;
    }

    /**
     * Waits up to 3000 ms for the tag before casting; an unknown tag fails the assert instead of
     * giving null.
     */
    private static DialogFragment dialog(FragmentActivity screen, String tag) {
        assertTrue(TestApp.await(() -> screen.getSupportFragmentManager().findFragmentByTag(tag) != null, 3000));
        return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void aBundleIsOrderedFromTheSpecialTransportGroup() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow")); // the device keeps the company's time
        MainActivity main = ClientSteps.signedInMain(ClientSteps.CORPORATE);
        View groupsRow = main.findViewById(R.id.crew_types_view_container);
        RecyclerView groups = groupsRow.findViewById(R.id.recycler);
        // the personal account, chosen first, has the taxi groups only
        assertTrue(TestApp.await(() -> groups.getAdapter().getItemCount() == 3, 5000));
        // Row 2 of the personal account is a taxi group, so special transport is not offered
        // there.
        assertEquals("Бизнес", text(ClientSteps.row(groupsRow, R.id.recycler, 2), R.id.type_name));

        // The lambda sets the pickup while the company account is chosen, so the order has a
        // departure without running the address search.
        ClientSteps.chooseCompanyAccount(main, () -> {
            // the pickup, as the address search leaves it (AddressSearchTest covers the search)
            AddressBeforeCreating pickup = new AddressBeforeCreating();
            pickup.setAddress("Тверская улица, 7");
            pickup.setLatitude(55.7577);
            pickup.setLongitude(37.6136);
            OrderProvider.getInstance().setDepartureAddress(pickup);
        });
        // the company account's two taxi groups, then special transport
        assertTrue(TestApp.await(() -> groups.getAdapter().getItemCount() == 3
                && text(ClientSteps.row(groupsRow, R.id.recycler, 0), R.id.type_name).equals("Комфорт"), 5000));
        // On the company account, row 2 is the special transport group, which is tapped next.
        assertEquals("Special vehicle", text(ClientSteps.row(groupsRow, R.id.recycler, 2), R.id.type_name));
        ClientSteps.tapRow(groupsRow, R.id.recycler, 2);

        // The first footer tap opens the request form.
        ClientSteps.footer(main);
        assertTrue(TestApp.await(() -> menu(main) instanceof MenuSpecTransportRequestView, 3000));
        // the start offered first is now or soon, not the latest one allowed
        long start = new SimpleDateFormat("dd.MM.yyyy/HH:mm", Locale.US).parse(text(main, R.id.date_time)).getTime();
        assertTrue(start > System.currentTimeMillis() - 60000L && start < System.currentTimeMillis() + 3600000L);
        // no work type yet: the request is refused with a notice, the form stays
        ClientSteps.footer(main);
        assertTrue(TestApp.await(() -> main.getSupportFragmentManager().findFragmentByTag("CITY_OFFER_DIALOG_TAG") != null, 3000));
        assertTrue(menu(main) instanceof MenuSpecTransportRequestView);

        main.findViewById(R.id.work_type_hint_clickable).performClick();
        assertTrue(TestApp.await(() -> menu(main) instanceof MenuSpecTransportWorkTypesListView
                && rows(menu(main), R.id.recycler) == 2, 5000));
        // Row 0 of the two work types is picked; the footer then returns to the form, which shows
        // its name and 1 h duration.
        ClientSteps.tapRow(menu(main), R.id.recycler, 0);
        ClientSteps.footer(main);
        assertTrue(TestApp.await(() -> menu(main) instanceof MenuSpecTransportRequestView, 3000));
        assertEquals("Перевозка маломобильных пассажиров", text(main, R.id.work_type_hint));
        assertEquals("1 h", text(main, R.id.duration));
        // the work type's attribute, on the form and on its own screen
        assertEquals("Пандус", text(main, R.id.work_attrs_name));
        // The attribute list holds one row, the same attribute the form names; the footer goes
        // back to the form.
        main.findViewById(R.id.work_attrs_hint_clickable).performClick();
        assertTrue(TestApp.await(() -> menu(main) instanceof MenuSpecTransportAttrsListView
                && rows(menu(main), R.id.recycler) == 1, 3000));
        assertEquals("Пандус", text(ClientSteps.row(menu(main), R.id.recycler, 0), R.id.attr_name));
        ClientSteps.footer(main);
        assertTrue(TestApp.await(() -> menu(main) instanceof MenuSpecTransportRequestView, 3000));

        main.findViewById(R.id.comment_hint_clickable).performClick();
        assertTrue(TestApp.await(() -> main.findViewById(R.id.menu_comment_edit) != null, 3000));
        EditText comment = main.findViewById(R.id.menu_comment_edit);
        comment.setText("У второго подъезда");
        // IME_ACTION_DONE ends editing, and the comment row then shows the text.
        comment.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(TestApp.await(() -> text(main, R.id.comment).equals("У второго подъезда"), 3000));

        // the start: tomorrow at 10:30, picked on the wheels
        main.findViewById(R.id.date_time_clickable_area).performClick();
        // The date picker lives in the dialog's own window, so the wheels are looked up in that
        // window's decor view.
        AlertDialog picker = (AlertDialog) dialog(main, "DATE_TIME_PICKER_DIALOG_TAG").getDialog();
        // Only the day, hour and minute are set, and the seconds stay as they are, since the form
        // shows nothing finer.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        tomorrow.set(Calendar.MINUTE, 30);
        ((SingleDateAndTimePicker) TestApp.find(picker.getWindow().getDecorView(), v -> v instanceof SingleDateAndTimePicker)).selectDate(tomorrow);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The form is expected to show the picked day, then /10:30.
        String day = new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(tomorrow.getTime());
        assertTrue(TestApp.await(() -> text(main, R.id.date_time).equals(day + "/10:30"), 3000));

        // With the form complete, the footer asks for free vehicles: one row with status
        // Available.
        ClientSteps.footer(main);
        assertTrue(TestApp.await(() -> menu(main) instanceof MenuSpecTransportListView
                && rows(menu(main), R.id.tech_list_recycler) == 1, 5000));
        assertEquals("Available", text(ClientSteps.row(menu(main), R.id.tech_list_recycler, 0), R.id.tech_status));
        // the vehicle's own start and end, from the work's
        ClientSteps.row(menu(main), R.id.tech_list_recycler, 0).findViewById(R.id.time_status_clickable).performClick();
        assertTrue(TestApp.await(() -> menu(main) instanceof MenuSpecTransportSetTime, 3000));
        // The vehicle's window is the work's: a 10:30 start plus the 1 h duration gives an 11:30
        // end on the same day.
        assertEquals(day + " 10:30", text(main, R.id.start_time_value));
        assertEquals(day + " 11:30", text(main, R.id.end_time_value));
        ClientSteps.footer(main);
        assertTrue(TestApp.await(() -> menu(main) instanceof MenuSpecTransportListView, 3000));

        // The footer on the vehicle list places the bundle and must start the status screen.
        ClientSteps.footer(main);
        SpecialTransportBundleStatusActivity status = ClientSteps.next(SpecialTransportBundleStatusActivity.class);
        assertTrue(TestApp.await(() -> text(status, R.id.id_header).startsWith("Order No. "), 5000));
        // The bundle id is the header text after the "Order No. " prefix.
        long bundleId = Long.parseLong(text(status, R.id.id_header).substring("Order No. ".length()));
        // The server must know the bundle; its creation log line is matched by the bundle id
        // together with attribute JSON holding id 6.
        assertFalse(TestApp.server().getBundleState(bundleId) == null);
        // the work type's attribute went with it
        assertTrue(TestApp.server().getLogLines().stream().anyMatch(l -> l.contains("bundle " + bundleId + " created")
                && l.contains("{\"id\":6,")));
        assertEquals("Перевозка маломобильных пассажиров", text(status, R.id.work_name));
        assertEquals("1 h", text(status, R.id.work_duration));
        // The header pairs the picked day with the 10:30 start.
        assertEquals(day + " at 10:30", text(status, R.id.date_time_header));
        assertTrue(TestApp.await(() -> status.findViewById(R.id.crew_info_orders) != null
                && ((ViewGroup) status.findViewById(R.id.crew_info_orders)).getChildCount() == 1, 5000));

        // its work ends; the app started again: a taxi with an arrival goes out for now, without
        // the bundle's comment
        while (!"completed".equals(TestApp.server().getBundleState(bundleId))) {
            TestApp.server().advanceBundle(bundleId);
        }
        // The completed bundle no longer holds the launcher, which opens MainActivity.
        MainActivity taxi = ClientSteps.reach(MainActivity.class, TestApp.launcherIntent());
        View taxiGroups = taxi.findViewById(R.id.crew_types_view_container);
        // Row 0 is a taxi group after the relaunch.
        ClientSteps.tapRow(taxiGroups, R.id.recycler, 0);
        ScreenSteps.pickArrival(taxi, "Арбат 10");
        ClientSteps.footer(taxi);
        TestApp.settle(1000);
        // The requirements switch is off and no shown view holds the bundle's comment, so nothing
        // carried over from the bundle.
        assertFalse(((android.widget.CompoundButton) taxi.findViewById(R.id.requirements_switch)).isChecked());
        assertEquals(null, ScreenSteps.text(taxi, "У второго подъезда"));
        // This footer tap raises the cashless offer dialog before anything is started.
        ScreenSteps.footer(taxi);
        // the company account is offered instead of cash: declined, the order goes out for cash
        PaymentSteps.answer(taxi, "CASHLESS_OFFER_DIALOG_TAG", DialogInterface.BUTTON_NEGATIVE);
        // The 3000 ms settle passes back the screen started after the offer is declined, which
        // must be SelectCrewActivity.
        TestApp.reach(SelectCrewActivity.class, TestApp.settle(3000));
        com.google.gson.JsonObject order = TestApp.server().getOrder(TestApp.server().getLastOrderId());
        // The server's last order must use group 2, hold the arrival, have is_prior false since it
        // is for now, and carry an empty comment.
        assertEquals(2, order.get("crew_group").getAsInt());
        assertTrue(order.toString(), order.get("addresses").toString().contains("Арбат"));
        assertFalse(order.toString(), order.get("is_prior").getAsBoolean());
        assertEquals("", order.get("comment").getAsString());
    }
}
