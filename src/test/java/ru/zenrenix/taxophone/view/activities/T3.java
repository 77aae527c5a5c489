package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.response.OrderCreateResponse;

/** t3's helpers for the order screens: a quick start (company, sign-in), an order, and the screen it opens. */
final class T3 {
    private T3() {}

    /** The activity the app starts next (waits for its intent), created and resumed. */
    static <T extends Activity> ActivityController<T> open(Class<T> cls) {
        Intent next = TestApp.settle(10000);
        assertNotNull("no screen started, expected " + cls.getSimpleName(), next);
        assertTrue("started " + next.getComponent().getClassName(), next.getComponent().getClassName().equals(cls.getName()));
        return Robolectric.buildActivity(cls, next).setup();
    }

    /** Like TestApp.startWithCompany() + signIn(), without waiting out each screen; returns the screen on show. */
    static Activity startSignedIn() {
        TestApp.server();
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildActivity(ru.zenrenix.taxophone.view.activities.load.InitialActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        Activity companies = open(SelectVtmActivity.class).get();
        RecyclerView list = companies.findViewById(R.id.select_vtm_recycler);
        TestApp.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 8000);
        TestApp.clickRow(companies, R.id.select_vtm_recycler, 0);
        open(TaxiCompanyActivity.class).get().findViewById(R.id.taxi_company_confirm).performClick();
        open(ru.zenrenix.taxophone.view.activities.load.InitialActivity.class);
        Activity auth = open(AuthActivity.class).get();
        TestApp.signIn();
        return auth;
    }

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
        orders.putAddressBeforeCreating(1, address("улица Арбат, 10", 55.752, 37.599));
        orders.prepareOrder();
        OrderCreateResponse response = orders.createOrder().blockingGet();
        assertTrue(response.isSuccess());
        return response.getOrderId().longValue();
    }

    /** The screen the main screen opens after creating the order. */
    static ActivityController<SelectCrewActivity> openSelectCrew(Activity from) {
        SelectCrewActivity.start(from);
        return open(SelectCrewActivity.class);
    }

    static boolean shown(View v) {
        return v != null && v.isShown();
    }

    static String text(Activity a, int id) {
        TextView v = a.findViewById(id);
        return v == null ? null : v.getText().toString();
    }

    /** The dialog of that class the screen shows, once it is up (null if none within 5 s). */
    static <D extends DialogFragment> D dialog(FragmentActivity a, Class<D> cls) {
        Object[] found = new Object[1];
        TestApp.await(() -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                if (cls.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) found[0] = f;
            }
            return found[0] != null;
        }, 5000);
        return cls.cast(found[0]);
    }

    static void press(DialogFragment d, int which) {
        ((AlertDialog) d.getDialog()).getButton(which).performClick();
    }

    /** Taps the clickable part of one of the status view's buttons (wrapper id). */
    static void tap(Activity a, int wrapperId, int clickableId) {
        ((ViewGroup) a.findViewById(wrapperId)).findViewById(clickableId).performClick();
    }
}
