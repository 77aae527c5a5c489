/*
 * Hand-written dependency graph: one AppComponent is built from the Application and holds a
 * stateless presenter component and an adapter component that keeps the context. A caller asks
 * AppComponent for the right sub-component and calls the inject overload for its class. Each
 * overload only writes values through the injector helpers of the target's package.
 */
package ru.zenrenix.taxophone.di;

import android.app.Application;
import android.content.Context;

import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.provider.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.ui.tariffs.TariffsPresenterImpl;
import ru.zenrenix.taxophone.ui.tariffs.TariffsPresenterInjector;
import ru.zenrenix.taxophone.view.adapters.ChoiceAdapter;
import ru.zenrenix.taxophone.view.adapters.ChoiceAdapterInjector;
import ru.zenrenix.taxophone.view.adapters.NewsAdapter;
import ru.zenrenix.taxophone.view.adapters.NewsAdapterBinder;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapterInjector;

/**
 * The application's object graph, created in TaxophoneApplication.onCreate. Presenters reach it
 * through getComponent().getPresenterComponent().inject(this).
 */
public class AppInjector {

    private final AppComponent component;

    /**
     * The graph holds the app's provider singletons and the application context for the adapters.
     */
    public AppInjector(Application application) {
        // The Application itself is the Context given to AdapterComponent, so adapters get the
        // application context rather than an activity's.
        this.component = new AppComponent(application);
    }

    public AppComponent getComponent() {
        return component;
    }

    /**
     * The application-wide component; the providers it hands out are the app's singletons.
     */
    public static class AppComponent {

        /**
         * It holds no state, so one instance is shared by all presenters.
         */
        private final PresenterComponent presenterComponent = new PresenterComponent();
        private final AdapterComponent adapterComponent;

        AppComponent(Context context) {
            adapterComponent = new AdapterComponent(context);
        }

        public PresenterComponent getPresenterComponent() {
            return presenterComponent;
        }

        public AdapterComponent getAdapterComponent() {
            return adapterComponent;
        }
    }

    /**
     * Gives the adapters the application context they format with.
     */
    public static class AdapterComponent {

        private final Context context;

        AdapterComponent(Context context) {
            this.context = context;
        }

        /**
         * The overload is chosen by the adapter's static type; an adapter class with no overload
         * here gets no context.
         */
        public void inject(ChoiceAdapter adapter) {
            ChoiceAdapterInjector.injectContext(adapter, context);
        }

        public void inject(NewsAdapter adapter) {
            NewsAdapterBinder.setContext(adapter, context);
        }

        public void inject(RequirementsAdapter adapter) {
            RequirementsAdapterInjector.injectContext(adapter, context);
        }
    }

    /**
     * Fills the provider fields of the presenters.
     */
    public static class PresenterComponent {

        public void inject(TariffsPresenterImpl presenter) {
            // Both providers are fetched through getInstance on every inject, so each presenter
            // gets whatever instance those classes return at that moment. CityProvider fills the
            // VtmGroupProvider slot.
            TariffsPresenterInjector.setTaxiCompanyProvider(presenter, TaxiCompanyProvider.getInstance());
            TariffsPresenterInjector.setVtmGroupProvider(presenter, CityProvider.getInstance());
        }
    }
}
