package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.view.view.special_transport_menu.MenuSpecTransportListView;
import ru.zenrenix.taxophone.view.view.special_transport_menu.MenuSpecTransportRequestView;
import ru.zenrenix.taxophone.view.view.special_transport_menu.MenuSpecTransportWorkTypesListView;

/**
 * The corporate client picks the special transport group on the main screen, chooses the
 * work type, gets the free vehicles and orders them; the bundle's screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SpecialTransportOrderTest {

    private static View menu(MainActivity main) {
        return ((ViewGroup) main.findViewById(R.id.menu_view_container)).getChildAt(0);
    }

    /** The text of the view, "" while the screen has not attached it. */
    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        return view != null ? view.getText().toString() : "";
    }

    private static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    @Test
    public void aBundleIsOrderedFromTheSpecialTransportGroup() {
        MainActivity main = ClientSteps.signedInMain(ClientSteps.CORPORATE);
        View groupsRow = main.findViewById(R.id.crew_types_view_container);
        RecyclerView groups = groupsRow.findViewById(R.id.recycler);
        // the personal account, chosen first, has the taxi groups only
        assertTrue(TestApp.await(() -> groups.getAdapter().getItemCount() == 3, 5000));
        assertEquals("Бизнес", text(ClientSteps.row(groupsRow, R.id.recycler, 2), R.id.type_name));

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
        ClientSteps.tapRow(groupsRow, R.id.recycler, 2);

        ClientSteps.footer(main);
        assertTrue(TestApp.await(() -> menu(main) instanceof MenuSpecTransportRequestView, 3000));
        // no work type yet: the request is refused with a notice, the form stays
        ClientSteps.footer(main);
        assertTrue(TestApp.await(() -> main.getSupportFragmentManager().findFragmentByTag("CITY_OFFER_DIALOG_TAG") != null, 3000));
        assertTrue(menu(main) instanceof MenuSpecTransportRequestView);

        main.findViewById(R.id.work_type_hint_clickable).performClick();
        assertTrue(TestApp.await(() -> menu(main) instanceof MenuSpecTransportWorkTypesListView
                && ((RecyclerView) menu(main).findViewById(R.id.recycler)).getAdapter().getItemCount() == 2, 5000));
        ClientSteps.tapRow(menu(main), R.id.recycler, 0);
        ClientSteps.footer(main);
        assertTrue(TestApp.await(() -> menu(main) instanceof MenuSpecTransportRequestView, 3000));
        assertEquals("Перевозка маломобильных пассажиров", text(main, R.id.work_type_hint));
        assertEquals("1 h", text(main, R.id.duration));

        ClientSteps.footer(main);
        assertTrue(TestApp.await(() -> menu(main) instanceof MenuSpecTransportListView
                && ((RecyclerView) menu(main).findViewById(R.id.tech_list_recycler)).getAdapter().getItemCount() == 1, 5000));
        assertEquals("Available", text(ClientSteps.row(menu(main), R.id.tech_list_recycler, 0), R.id.tech_status));

        ClientSteps.footer(main);
        SpecialTransportBundleStatusActivity status = ClientSteps.next(SpecialTransportBundleStatusActivity.class);
        assertTrue(TestApp.await(() -> text(status, R.id.id_header).startsWith("Order No. "), 5000));
        long bundleId = Long.parseLong(text(status, R.id.id_header).substring("Order No. ".length()));
        assertFalse(TestApp.server().getBundleState(bundleId) == null);
        assertEquals("Перевозка маломобильных пассажиров", text(status, R.id.work_name));
        assertEquals("1 h", text(status, R.id.work_duration));
        assertTrue(TestApp.await(() -> status.findViewById(R.id.crew_info_orders) != null
                && ((ViewGroup) status.findViewById(R.id.crew_info_orders)).getChildCount() == 1, 5000));
    }
}
