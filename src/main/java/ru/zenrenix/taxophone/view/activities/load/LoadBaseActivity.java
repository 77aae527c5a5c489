/*
 * Splash screens built on this class share one start order: onCreate shows the load layout, calls
 * handleIntent, then calls loadStartup. RequestBuilder gives subclasses a Completable that loads
 * server time, crew types and requirements in turn. For a signed-in user it also loads client
 * types, orders and special transport data. An error in any step stops the steps after it and
 * reaches the subscriber. RequestBuilder also gives a permission request that yields one answer.
 * showChooseAnotherScreen sends the user to pick a city or a company and closes the splash.
 */
package ru.zenrenix.taxophone.view.activities.load;

import android.os.Bundle;

import com.tbruyelle.rxpermissions2.Permission;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.provider.client.ClientTypeManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.requirements_provider.RequirementsProvider;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneProvider;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.base.RestartAppActivity;

/**
 * Base of the splash screens. It shows the splash layout, then lets the subclass read its intent
 * and start loading. Subscriptions go to disposables, which is disposed with the activity.
 */
public abstract class LoadBaseActivity extends RestartAppActivity {

    /**
     * Disposed in onDestroy; RxJava disposes at once anything added to a CompositeDisposable after
     * that, so a late subscription does not outlive the activity.
     */
    protected final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * One builder per activity; as an inner class it reaches the activity's own permission request
     * and special transport check.
     */
    private final RequestBuilder requestBuilder = new RequestBuilder();

    /**
     * Reads what the activity was started with. Runs before loadStartup.
     */
    public abstract void handleIntent();

    public abstract void loadStartup();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load);

        // Both run after setContentView, so the subclass can look up splash views, and
        // handleIntent runs first so that loadStartup sees what it read.
        handleIntent();
        loadStartup();
    }

    @Override
    protected void onDestroy() {
        // Disposing first cancels loads still running, so their callbacks no longer reach this
        // activity.
        disposables.dispose();
        super.onDestroy();
    }

    protected RequestBuilder getRequestBuilder() {
        return requestBuilder;
    }

    /**
     * The network error dialog's "choose another" answer. A city can be chosen when city selection
     * is available, otherwise a company. This activity finishes either way.
     */
    protected void showChooseAnotherScreen() {
        // Both branches start the next screen and then reach finish, so the splash is never left
        // under it.
        if (CityProvider.getInstance().isCitySelectionAvailable()) {
            SelectCityActivity.startForCityChange(this);
        } else {
            SelectVtmActivity.start(this);
        }
        finish();
    }

    /**
     * Builds the requests a splash screen waits for before it routes.
     */
    protected class RequestBuilder {

        /**
         * Loads, one after another: server time, crew types and requirements; for a signed-in user
         * also client types and orders, and the bundles when special transport is available. Runs
         * on the io scheduler.
         */
        public Completable prepare() {
            // andThen subscribes each step only after the previous one completes; ignoreElement
            // keeps only the completion or error of the single loads.
            Completable loads = TimeZoneProvider.getInstance().loadCurrentTime().ignoreElement()
                    .andThen(CrewTypesProvider.getInstance().loadCrewTypes().ignoreElement())
                    .andThen(RequirementsProvider.getInstance().loadRequirements());

            // Orders are only loaded with a login; without one OrderProvider answers with an
            // error.
            if (AuthProvider.getInstance().isAuthorized()) {
                // Authorization is checked when prepare is called, not when the Completable is
                // subscribed, so a login after that does not add these steps.
                loads = loads
                        .andThen(ClientTypeManager.getInstance().loadClientTypes().ignoreElement())
                        .andThen(OrderProvider.getInstance().loadCompletionOrders())
                        // Deferred, because special transport access comes with the client types
                        // loaded just before. The work types come first, as on the orders screen:
                        // the bundle screens name a bundle's work from them.
                        .andThen(Completable.defer(() -> isSpecialTransportAvailable()
                                ? SpecialTransportRepository.getInstance().loadOptions().ignoreElement()
                                        .andThen(SpecialTransportRepository.getInstance().loadBundleMap().ignoreElement())
                                : Completable.complete()));
            }

            // subscribeOn covers the whole chain, so every step starts on an io thread.
            return loads.subscribeOn(Schedulers.io());
        }

        /**
         * Asks for the location and storage permissions. Only the last answer is emitted, so a
         * caller that routes on each emission routes once.
         */
        public Observable<Permission> requestPermissions() {
            // takeLast(1) emits nothing until the request stream completes and then emits only its
            // final Permission; a stream that completes empty emits nothing.
            return requestLocationAndStoragePermissions().takeLast(1);
        }
    }
}
