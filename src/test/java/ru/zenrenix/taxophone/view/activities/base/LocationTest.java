/*
 * Tests how the user's position is found once the company's android_location_api option is set on
 * the stub server. The Wi-Fi scan and the telephony operator are supplied through Robolectric
 * shadows. The position is read back from the shared LocationCache, and located checks the stub
 * server's log for the locator request. The cache is cleared between phases so each must find the
 * position anew. The phases run in order: the first has no operator, the second sets one, and the
 * third signs in and opens the main screen directly.
 */
package ru.zenrenix.taxophone.view.activities.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Collections;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.provider.location.LocationCache;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.view.activities.AuthActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;

/**
 * With the company's location source set to the Yandex locator, the first screen after the
 * start-up finds the user from the Wi-Fi around through the locator; when the locator cannot be
 * asked (no mobile operator), the device's own location is used instead. Signed in, the main
 * screen takes the address at the user's position for the pickup.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private static boolean located() {
        return TestApp.server().getLogLines().stream().anyMatch(l -> l.contains("POST /yandex/geolocation"));
    }

    @Test
    public void theLocatorPlacesTheUserByWifiAndTheDeviceFixStandsInWhenItCannotBeAsked() {
        Application app = RuntimeEnvironment.getApplication();
        // The option is set before the launch, so the first screen already uses it.
        TestApp.server().setCompanyOption("demo-taxi", "android_location_api", 3);
        // A single access point is in the scan, and the locator request is built from it.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("office", "f4:ec:38:00:00:02", "", -50, 2412)));

        // no mobile operator: the locator request cannot be built, the device's fix is taken
        SelectVtmActivity companies = TestApp.reach(SelectVtmActivity.class, TestApp.launcherIntent()).get();
        TestApp.clickRow(companies, R.id.select_vtm_recycler, 0);
        TestApp.startNext().findViewById(R.id.taxi_company_confirm).performClick();
        AuthActivity auth = TestApp.reach(AuthActivity.class, TestApp.settle(15000)).get();
        Location device = new Location(LocationManager.NETWORK_PROVIDER);
        device.setLatitude(55.7601);
        device.setLongitude(37.6402);
        device.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) auth.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).simulateLocation(device);
        // Waits up to 5 seconds for the screen to store the device's fix in the cache.
        assertTrue("device fix", TestApp.await(() -> LocationCache.getInstance().getLocation() != null, 5000));
        assertEquals(55.7601, LocationCache.getInstance().getLocation().getLatitude(), 1e-6);
        // No locator request was made in this phase.
        assertFalse(located());

        // with the operator known the locator answers for the Wi-Fi around (seed: 55.752, 37.599)
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("25001");
        LocationCache.getInstance().setLocation(null); // no fix yet, as in a new process
        // A fresh launch to the sign-in screen, which now asks the locator.
        TestApp.reach(AuthActivity.class, TestApp.launcherIntent()).get();
        assertTrue("locator fix", TestApp.await(() -> LocationCache.getInstance().getLocation() != null, 10000));
        assertTrue(located());
        // The tolerance of 1e-4 allows for small differences between the server's answer and its
        // seed.
        assertEquals(55.752, LocationCache.getInstance().getLocation().getLatitude(), 1e-4);
        assertEquals(37.599, LocationCache.getInstance().getLocation().getLongitude(), 1e-4);

        // signed in, the main screen as Android brings it back in a new process (no fix yet) finds
        // the user and takes the address there for the pickup
        TestApp.signIn();
        // Cleared after sign-in so the main screen must find the position itself.
        LocationCache.getInstance().setLocation(null);
        MainActivity main = (MainActivity) TestApp.start(new Intent(app, MainActivity.class)).get();
        // Waits for any shown text that begins with the street name, found by searching the whole
        // view tree.
        assertTrue(TestApp.await(() -> TestApp.find(main.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown()
                && ((TextView) v).getText().toString().startsWith("улица Арбат")) != null, 10000));
        // The pickup address carries coordinates, not only its text.
        assertTrue(OrderProvider.getInstance().getDepartureAddress().hasCoordinates());
    }
}
