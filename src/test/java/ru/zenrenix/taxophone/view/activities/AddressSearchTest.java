/*
 * Covers address entry on the main screen against the stub server. Typed text drives geo search
 * requests and a result list, a picked result sets the departure in OrderProvider, and moving the
 * map under the pin resolves the arrival. All steps share one MainActivity and one OrderProvider
 * instance, so each check relies on the state the previous step left.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.material.tabs.TabLayout;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.mapview.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;

/** The address field of the main menu finds addresses by text, and the map pin by position. */
@RunWith(RobolectricTestRunner.class)
public class AddressSearchTest {

    @Test
    public void textFindsStreetsHousesAndPlacesAndThePinFindsTheAddressUnderIt() {
        MainActivity main = ScreenSteps.signedInMain();
        main.findViewById(R.id.departure_address_view).findViewById(R.id.address_clickable_area).performClick();
        // Half a second of looper time lets the search panel open before the field is looked up.
        TestApp.settle(500);
        EditText field = main.findViewById(R.id.edit_address_title);
        field.requestFocus();

        // two letters are too few to search
        int requests = TestApp.server().getLogLines().size();
        field.setText("Ше");
        // 1.5 s gives any delayed search request time to be sent and logged before the check.
        TestApp.settle(1500);
        assertTrue(TestApp.server().getLogLines().subList(requests, TestApp.server().getLogLines().size()).stream()
                .noneMatch(line -> line.contains("/geo/search")));

        // a place by its name
        field.setText("Шереметьево");
        // Waits up to 8 s for a result row with that name to appear.
        assertTrue(TestApp.await(() -> ScreenSteps.text(main, "Аэропорт Шереметьево") != null, 8000));

        // nothing matches: the list says so
        field.setText("Zzyxqw");
        assertTrue(TestApp.await(() -> main.findViewById(R.id.text_view_no_addresses).isShown(), 8000));

        // a street, then its house
        ScreenSteps.search(main, "Тверская 12");
        OrderProvider orders = OrderProvider.getInstance();
        // After the search, the departure must have coordinates and contain the street and house
        // as the server spells them.
        assertTrue(String.valueOf(orders.getDepartureAddress()),
                orders.getDepartureAddress() != null && orders.getDepartureAddress().hasCoordinates()
                        && orders.getDepartureAddress().toString().contains("Тверская улица, 12"));
        EditText entrance = main.findViewById(R.id.edit_address_entrance);
        entrance.setText("1");
        // Sending the Done action finishes the entrance field the way the keyboard would.
        entrance.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        TestApp.settle(1000);

        // the arrival is picked on the map: the pin is shown, the map is moved to Arbat
        ViewGroup arrivals = main.findViewById(R.id.arrival_addresses_layout);
        arrivals.getChildAt(0).findViewById(R.id.address_clickable_area).performClick();
        TestApp.settle(500);
        TabLayout tabs = main.findViewById(R.id.address_tabs);
        // Index 2 is the third tab; the check below expects it to show the pin.
        tabs.getTabAt(2).view.performClick();
        TestApp.settle(1000);
        assertTrue(main.findViewById(R.id.pin_view).isShown());
        MapView map = main.findViewById(R.id.yandex_map_view);
        // The camera move alone feeds the pin. The address under it must appear within 8 s and
        // become the first arrival, with coordinates.
        map.getMap().move(new CameraPosition(new Point(55.7505, 37.5935), 16, 0, 0));
        assertTrue(TestApp.await(() -> ScreenSteps.text(main, "улица Арбат") != null, 8000));
        assertNotNull(orders.getOrderDetails().getArrivalAddress(0));
        assertTrue(orders.getOrderDetails().getArrivalAddress(0).hasCoordinates());

        // back on the menu, the filled arrival row opens the search again, and the arrival is changed
        main.onBackPressed();
        TestApp.settle(1000);
        arrivals.getChildAt(0).findViewById(R.id.address_clickable_area).performClick();
        TestApp.settle(500);
        assertTrue(OrderSteps.shown(main.findViewById(R.id.edit_address_title)));
        ScreenSteps.search(main, "Ленинский 30");
        // Still one arrival after the second search, so the existing arrival was replaced rather
        // than a new one added.
        assertEquals(1, orders.getOrderDetails().getAddressCount());
        assertTrue(orders.getToAddress().toString(), orders.getToAddress().toString().contains("Ленинский проспект, 30"));
    }
}
