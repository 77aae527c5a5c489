/*
 * Shared helpers for the order tests in this package. startSignedIn and createOrder feed the
 * OrderProvider singleton the way the main screen does and create the order on the test server
 * with a blocking call. orderOnScreen chains these with an optional manual state change and opens
 * the status screen. The remaining helpers find and tap dialogs and buttons on that screen.
 * createOrder must run after sign-in, and tests that move states by hand must turn the server's
 * auto progress off before creating.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.response.OrderCreateResponse;

/** Steps of the order tests: a quick start (company, sign-in), an order, and the screen it opens. */
final class OrderSteps {
    private OrderSteps() {}

    /** A new user has picked the first company and signed in; returns the sign-in screen on show. */
    static Activity startSignedIn() {
        Activity auth = TestApp.startWithCompany(0);
        TestApp.signIn();
        return auth;
    }

    /**
     * Only the text and the coordinates are set; every other field keeps the model's defaults.
     */
    static AddressBeforeCreating address(String text, double lat, double lon) {
        AddressBeforeCreating a = new AddressBeforeCreating();
        a.setAddress(text);
        a.setLatitude(lat);
        a.setLongitude(lon);
        return a;
    }

    /** An order from Tverskaya 7 to Arbat 10, created as the main screen creates it; returns its id. */
    static long createOrder() {
        OrderProvider orders = OrderProvider.getInstance();
        orders.setDepartureAddress(address("Тверская улица, 7", 55.7577, 37.6136));
        // Slot 1 holds the destination; OrdersHistoryTest reads the same address back through
        // getToAddress.
        orders.putAddressBeforeCreating(1, address("улица Арбат, 10", 55.752, 37.599));
        // prepareOrder runs before createOrder, in the order the main screen calls them.
        // blockingGet then waits on the test thread for the server's reply.
        orders.prepareOrder();
        OrderCreateResponse response = orders.createOrder().blockingGet();
        assertTrue(response.isSuccess());
        return response.getOrderId().longValue();
    }

    /**
     * A signed-in user's order, created as above and moved on by hand to the state (null: as
     * created); returns the screen the main screen then opens.
     */
    static ActivityController<SelectCrewActivity> orderOnScreen(String state) {
        Activity from = startSignedIn();
        // Auto progress is off before creation, so the order stays as created until advanceOrderTo
        // moves it. With a null state it is left as created.
        TestApp.server().setAutoProgress(false);
        long id = createOrder();
        if (state != null) assertTrue(TestApp.server().advanceOrderTo(id, state));
        return openSelectCrew(from);
    }

    /** The screen the main screen opens after creating the order. */
    static ActivityController<SelectCrewActivity> openSelectCrew(Activity from) {
        // TestApp.open then builds the activity that the start call asked for, so both steps must
        // run in this order.
        SelectCrewActivity.start(from);
        return TestApp.open(SelectCrewActivity.class);
    }

    static boolean shown(View v) {
        return v != null && v.isShown();
    }

    /** The dialog of that class the screen shows, once it is up (null if none within 5 s). */
    static <D extends DialogFragment> D dialog(FragmentActivity a, Class<D> cls) {
        // A one-slot array lets the lambda given to await store the match, because captured locals
        // must be effectively final.
        Object[] found = new Object[1];
        TestApp.await(() -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                // A fragment counts only when its dialog exists and is showing, so a fragment that
                // is added but not yet shown is passed over. If several fragments match, the last
                // one in the manager's list wins.
                if (cls.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) found[0] = f;
            }
            return found[0] != null;
        }, 5000);
        // cls.cast on null returns null, which is how a 5 s timeout reaches the caller.
        return cls.cast(found[0]);
    }

    /**
     * which is an AlertDialog button constant such as DialogInterface.BUTTON_POSITIVE. The cast
     * requires the fragment to have built an androidx AlertDialog.
     */
    static void press(DialogFragment d, int which) {
        ((AlertDialog) d.getDialog()).getButton(which).performClick();
    }

    /** Taps the clickable part of one of the status view's buttons (wrapper id). */
    static void tap(Activity a, int wrapperId, int clickableId) {
        ((ViewGroup) a.findViewById(wrapperId)).findViewById(clickableId).performClick();
    }
}
