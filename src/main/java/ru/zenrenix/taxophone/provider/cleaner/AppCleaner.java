/*
 * Loads, flags and clears the app-wide session state for one taxi company and one signed-in
 * client. The three start-up Observables (observeCleanup, observeAuthRequired, observeCrewCheck)
 * do their work only when subscribed, on whatever scheduler the subscriber picks. observeCleanup
 * sets the API company and loads preferences and company info. The other two check the session and
 * load the client's types, referral info and news. Two behavior subjects carry the company-ready
 * and client-loaded flags to screens, and a publish subject signals logout. clear, clearUserData
 * and clearOrderState reset ever smaller parts of the other singletons, and each one lowers the
 * flags it invalidates.
 */
package ru.zenrenix.taxophone.provider.cleaner;

import java.io.IOException;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.provider.client.ClientTypeManager;
import ru.zenrenix.taxophone.provider.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.news.NewsManager;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.referral.ReferralProvider;
import ru.zenrenix.taxophone.provider.requirements_provider.RequirementsProvider;
import ru.zenrenix.taxophone.provider.settings.PreferenceStore;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;
import ru.zenrenix.taxophone.provider.vtm.model.ProviderConfig;
import ru.zenrenix.taxophone.provider.vtm.model.TaxiCompany;

/**
 * The app's session state around a company and a client: loads the company's data and the
 * client's data at start-up (the streams InitialActivity and PushActivity wait for), tells the
 * screens when they are ready, and clears them when the city, company or client changes.
 */
public class AppCleaner {

    /**
     * Created lazily; getInstance is synchronized so concurrent first calls still share one
     * instance.
     */
    private static AppCleaner instance;

    /**
     * prepareCompany uses this before CityProvider's current company; clear resets it so the next
     * start falls back to CityProvider.
     */
    private volatile TaxiCompany selectedCompany;

    /** tm_key of the company whose options and info are loaded. */
    private volatile String loadedCompanyKey;

    /** The company's data (options and info) is loaded. */
    private final BehaviorSubject<Boolean> readySubject = BehaviorSubject.createDefault(false);

    /** The client's data (client types and referral info) is loaded. */
    private final BehaviorSubject<Boolean> loadedSubject = BehaviorSubject.createDefault(false);

    /** Emits true when the signed-in client's data is dropped. */
    private final PublishSubject<Boolean> logoutSubject = PublishSubject.create();

    public static synchronized AppCleaner getInstance() {
        if (instance == null) {
            instance = new AppCleaner();
        }
        return instance;
    }

    /**
     * The company the start-up works for (InitialActivity passes CityProvider's current one).
     */
    public void setSelectedCompany(TaxiCompany company) {
        selectedCompany = company;
    }

    // region Start-up

    /**
     * Emits true once the company's options and info are loaded (at once when they already are);
     * fails with IOException when they cannot be loaded.
     */
    public Observable<Boolean> observeCleanup() {
        // fromCallable defers the loading until subscription; an IOException from prepareCompany
        // reaches the subscriber as onError instead of being thrown here.
        return Observable.fromCallable(() -> {
            prepareCompany();
            return true;
        });
    }

    /**
     * Synchronized so two concurrent subscribers never load the same company twice: the second
     * waits for the lock and then returns at the key check.
     */
    private synchronized void prepareCompany() throws IOException {
        TaxiCompany company = selectedCompany != null ? selectedCompany : CityProvider.getInstance().getCurrentCompany();
        if (company == null || company.getTmKey() == null) {
            throw new IOException("no taxi company selected");
        }
        String key = company.getTmKey();
        // Skips the reload only when this exact company was loaded and the flag is still up. For
        // example, after "A" is loaded a second start for "A" returns at once, while a switch to
        // "B" loads everything again.
        if (key.equals(loadedCompanyKey) && isReady()) {
            return;
        }
        // The key and the ready flag are set only after both loads return; if either throws,
        // loadedCompanyKey keeps its old value and the next subscription tries again.
        ZenreNixApi.setCompany(key);
        PreferenceStore.getInstance().load(key);
        TaxiCompanyProvider.getInstance().load(key);
        loadedCompanyKey = key;
        readySubject.onNext(true);
    }

    /**
     * Checks the stored session with the server and emits true. The access gates come as
     * AuthException subtypes; a session the server no longer knows is ended (logout stream).
     */
    public Observable<Boolean> observeAuthRequired() {
        return Observable.fromCallable(() -> {
            AuthProvider auth = AuthProvider.getInstance();
            // The state is read before checkSession so a session that was valid and is now
            // rejected can be told apart from one that never existed; only the first case clears
            // the client's data and emits on the logout stream.
            boolean wasAuthorized = auth.isAuthorized();
            auth.checkSession();
            if (wasAuthorized && !auth.isAuthorized()) {
                clearUserData();
            }
            return true;
        });
    }

    /**
     * Loads the client's types (which limit the crew groups offered), referral info and news (the
     * drawer counts the unread ones), then emits true. Only the client types are needed to go on;
     * a failed referral or news load is logged.
     */
    public Observable<Boolean> observeCrewCheck() {
        return Observable.fromCallable(() -> {
            // Not caught: an IOException or AuthException here fails the Observable and
            // loadedSubject is not raised, while the referral and news failures below are only
            // logged.
            ClientTypeManager.getInstance().fetchClientTypes();
            try {
                ReferralProvider.getInstance().fetchReferralInfo();
            } catch (IOException e) {
                Logger.getInstance().logException(e);
            }
            // Subscribing starts the news load; the empty consumer ignores the result and errors
            // go to the logger, so a news failure never fails this Observable.
            NewsManager.getInstance().loadNews().subscribe(news -> { }, Logger.getInstance()::logException);
            loadedSubject.onNext(true);
            return true;
        });
    }

    /**
     * Never null: both subjects start with false, so the unboxing cannot fail.
     */
    public boolean isReady() {
        return readySubject.getValue();
    }

    public boolean isLoaded() {
        return loadedSubject.getValue();
    }

    /**
     * The company data's readiness: the current value, then every change.
     */
    public Observable<Boolean> getReadyObservable() {
        // hide keeps callers from casting back to the subject and pushing values; new subscribers
        // get the latest flag at once.
        return readySubject.hide();
    }

    /**
     * The client data's readiness: the current value, then every change.
     */
    public Observable<Boolean> getLoadedObservable() {
        return loadedSubject.hide();
    }

    /**
     * A publish subject: subscribers see only logouts that happen after they subscribe.
     */
    public Observable<Boolean> getLogoutStream() {
        return logoutSubject.hide();
    }

    // endregion

    // region Clearing

    /**
     * After a change of city or company: everything loaded for the old company goes, so the
     * restart through InitialActivity loads the new one.
     */
    public void clear() {
        // The flags drop before the data is cleared, so screens watching them stop treating the
        // session as ready before the providers are emptied.
        readySubject.onNext(false);
        loadedSubject.onNext(false);
        loadedCompanyKey = null;
        selectedCompany = null;
        PreferenceStore.getInstance().clear();
        TaxiCompanyProvider.getInstance().clear();
        ClientTypeManager.getInstance().clear();
        ReferralProvider.getInstance().reset();
        OrderProvider.getInstance().destroy();
        RequirementsProvider.getInstance().reset();
        SpecialTransportRepository.getInstance().clearState();
        // clearState also forces the next start to the main screen; a new company starts without it
        SpecialTransportRepository.getInstance().setForceReload(false);
    }

    /**
     * After an order is completed: the order state goes and the client's balances are reloaded.
     */
    public void clearAll() {
        // The company and client flags stay up; only the order state goes, and the client's
        // balances reload in the background.
        clearOrderState();
        ClientTypeManager.getInstance().refreshClientInfo();
    }

    /**
     * Another client signed in: the previous client's data goes.
     */
    public void clearUserData() {
        // Unlike clear, the company data and its ready flag stay; only the client-loaded flag
        // drops before the client's state goes, and logout is signalled last.
        loadedSubject.onNext(false);
        ClientTypeManager.getInstance().clear();
        ReferralProvider.getInstance().reset();
        OrderProvider.getInstance().destroy();
        logoutSubject.onNext(true);
    }

    /**
     * Drops the order being edited, the cached preliminary order and the special-transport
     * selection.
     */
    public void clearOrderState() {
        // Touches no flag, so screens stay ready while the order state is emptied.
        OrderProvider orderProvider = OrderProvider.getInstance();
        orderProvider.clearEditableOrder();
        orderProvider.discardPreliminaryOrder();
        SpecialTransportRepository.getInstance().clearState();
    }

    // endregion

    // region Session values

    /**
     * The session token for the Authorization header; null when nobody is signed in.
     */
    public String getAuthorization() {
        return AuthProvider.getInstance().getAuthToken();
    }

    /**
     * Server id of the signed-in client; null when unknown.
     */
    public String getClientId() {
        return AuthProvider.getInstance().getClientId();
    }

    /**
     * Version of the server API from the provider configuration; 0 before it is loaded.
     */
    public double getApiVersion() {
        ProviderConfig config = CityProvider.getInstance().getProviderConfig();
        // Falls back to 0 until CityProvider has a provider configuration.
        return config != null ? config.getApiVersion() : 0;
    }

    // endregion
}
