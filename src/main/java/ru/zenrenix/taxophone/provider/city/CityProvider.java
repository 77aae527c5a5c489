/*
 * Holds the provider configuration and the current city and company in volatile fields shared
 * across threads, with one lazily created instance. loadCities runs fetchConfig, which checks the
 * server's reply and links each GeoObject back to its TaxiCompany. restoreSelection then picks the
 * city and company from a pending push key, from the saved preferences, or from a provider that
 * has a single city. The selection screens call selectCity, resolveCity, saveCity or
 * setCurrentCity with setCompany, and commitCity persists the result and points ZenreNixApi at the
 * company. Cities are matched across companies by name only.
 */
package ru.zenrenix.taxophone.provider.city;

import android.location.Location;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import retrofit2.Response;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.locale.LocaleProvider;
import ru.zenrenix.taxophone.provider.preferences.PreferenceStorage;
import ru.zenrenix.taxophone.provider.vtm.model.GeoObject;
import ru.zenrenix.taxophone.provider.vtm.model.ProviderConfig;
import ru.zenrenix.taxophone.provider.vtm.model.TaxiCompany;
import ru.zenrenix.taxophone.util.geo.GeoMath;

/**
 * Cities and taxi companies ("VTM"): the provider's configuration from the server, the current
 * city and company (kept in PreferenceStorage) and the choice being made on the selection
 * screens. A city is a GeoObject; the same city served by several companies appears once in
 * each company's geo_objects.
 */
public class CityProvider {

    /**
     * The city is stored by name, not by id, so each fresh configuration is searched again by that
     * name.
     */
    private static final String KEY_CITY_NAME = "SelectedCityName";
    private static final String KEY_COMPANY_KEY = "SelectedCompanyKey";
    private static final String KEY_COMPANY_SELECTED = "CompanySelected";

    private static CityProvider instance;

    /**
     * Assigned only after the whole configuration has been built and linked, so a reader sees
     * either the old configuration or the complete new one.
     */
    private volatile ProviderConfig config;

    private volatile GeoObject currentCity;
    private volatile TaxiCompany currentCompany;

    /** City picked on a selection screen but not saved yet. */
    private volatile GeoObject selectedCity;

    private volatile boolean initialSelection;
    private volatile boolean newCompanyMode;

    /** Company key from a push, applied by the next loadCities. */
    private volatile String pendingVtmKey;

    /**
     * Replays the last city to each new subscriber. It has no starting value, so nothing is
     * emitted before the first city is set.
     */
    private final BehaviorSubject<GeoObject> citySubject = BehaviorSubject.create();

    /**
     * Synchronized so that concurrent first calls still share one instance for the whole process.
     */
    public static synchronized CityProvider getInstance() {
        if (instance == null) {
            instance = new CityProvider();
        }
        return instance;
    }

    // region Loading

    /**
     * Loads the provider's configuration (companies and their cities) and restores the current
     * city and company. Fails with IOException when the server cannot be reached or refuses.
     */
    public Completable loadCities() {
        // fromAction defers the network call until subscription and turns anything fetchConfig
        // throws into an error of the Completable. Every subscription fetches again, on whichever
        // thread the caller subscribes.
        return Completable.fromAction(this::fetchConfig);
    }

    private void fetchConfig() throws IOException {
        Response<JsonObject> response = ZenreNixApi.getInstance().getProviderConfig();
        JsonObject body = response != null ? response.body() : null;
        // A null response, an empty body or a body without "code" all count as no answer.
        if (body == null || !body.has("code")) {
            throw new IOException("provider config: no answer");
        }
        // Any non-zero code is a refusal; for example, code 5 fails with the message "provider
        // config: code 5".
        if (body.get("code").getAsInt() != 0) {
            throw new IOException("provider config: code " + body.get("code").getAsInt());
        }
        JsonElement data = body.get("data");
        ProviderConfig loaded = data != null && data.isJsonObject()
                ? new Gson().fromJson(data, ProviderConfig.class) : null;
        // A "data" that is absent or not an object leaves loaded null and is reported like a
        // configuration without companies.
        if (loaded == null || loaded.getTmKeys() == null) {
            throw new IOException("provider config: no companies");
        }
        // Links every city to the company whose list holds it. saveCity, restoreSelection and the
        // single-city fallback rely on getCompany, so this must happen before config is published.
        for (TaxiCompany company : loaded.getTmKeys()) {
            if (company != null && company.getGeoObjects() != null) {
                for (GeoObject geoObject : company.getGeoObjects()) {
                    if (geoObject != null) {
                        geoObject.setCompany(company);
                    }
                }
            }
        }
        config = loaded;
        restoreSelection();
    }

    /**
     * A pending push company wins; otherwise the saved city and company are looked up again in
     * the new configuration. A provider with a single city needs no choice at all.
     */
    private synchronized void restoreSelection() {
        TaxiCompany company;
        GeoObject city;
        // Read once, and used either to find the city inside the push company or to restore the
        // saved city.
        String cityName = PreferenceStorage.getString(KEY_CITY_NAME);

        // The pending key is cleared whether or not it matches. An unknown key leaves both company
        // and city null without falling back to the saved selection.
        if (pendingVtmKey != null) {
            company = findCompany(pendingVtmKey);
            pendingVtmKey = null;
            city = company != null ? findCityOf(company, cityName) : null;
            // When the push company does not serve the saved city, its first city is taken. A
            // company with no cities leaves city null.
            if (company != null && city == null && company.getGeoObjects() != null
                    && !company.getGeoObjects().isEmpty()) {
                city = company.getGeoObjects().get(0);
            }
            // A push counts as an explicit company choice, so needsVtmSelection will not ask
            // again.
            if (company != null) {
                PreferenceStorage.putBoolean(KEY_COMPANY_SELECTED, true);
            }
        } else {
            company = findCompany(PreferenceStorage.getString(KEY_COMPANY_KEY));
            city = null;
            if (company != null) {
                city = findCityOf(company, cityName);
            } else if (!TextUtils.isEmpty(cityName)) {
                // The saved company is gone: the city stays, a company is chosen again when it has
                // several.
                city = findCity(cityName);
                if (city != null) {
                    List<TaxiCompany> companies = getCompanies(city);
                    // Example: if the saved city "A" is served by companies X and Y, company stays
                    // null and city is the row object from getCities, so the user is asked later.
                    // If only X serves "A", company is X and city is X's own object for "A".
                    company = companies.size() == 1 ? companies.get(0) : null;
                    city = company != null ? findCityOf(company, cityName) : city;
                }
            }
            // Reached with nothing restorable; only a provider with exactly one enabled city
            // selects itself. With two or more cities both stay null, and needsCitySelection
            // returns true.
            if (city == null && company == null) {
                List<GeoObject> cities = getCities(false);
                if (cities.size() == 1) {
                    city = cities.get(0);
                    company = city.getCompany();
                }
            }
        }

        // Both fields are overwritten even with null, so a selection from before the reload does
        // not survive it.
        currentCompany = company;
        currentCity = city;
        // Only a restored city is written back to storage and emitted on the stream; with no city,
        // the stream keeps its previous value.
        if (city != null) {
            commitCity();
            citySubject.onNext(city);
        }
    }

    /**
     * Null until the configuration has been loaded.
     */
    public ProviderConfig getProviderConfig() {
        return config;
    }

    // endregion

    // region Current city and company

    public GeoObject getCurrentCity() {
        return currentCity;
    }

    public TaxiCompany getCurrentCompany() {
        return currentCompany;
    }

    /**
     * Emits the current city now (once known) and on every change.
     */
    public Observable<GeoObject> getCityStream() {
        return citySubject.hide();
    }

    /**
     * The current company's key (TaxiCompany.tm_key) the server identifies the company and its
     * city by; null without a company.
     */
    public String getCityVtmKey() {
        // The volatile field is read once, so the null check and the call use the same object.
        TaxiCompany company = currentCompany;
        return company != null ? company.getTmKey() : null;
    }

    /**
     * Id of the current city as text; null without a city.
     */
    public String getCityId() {
        GeoObject city = currentCity;
        return city != null ? String.valueOf(city.getId()) : null;
    }

    /**
     * The language code the server is asked to answer in (the app's language).
     */
    public String getLanguage() {
        return LocaleProvider.getInstance().getCurrentLocale(TaxophoneApplication.getAppContext());
    }

    /**
     * Makes the city current together with its company.
     */
    public void saveCity(GeoObject city) {
        if (city == null) {
            return;
        }
        currentCity = city;
        // A city with no linked company leaves currentCompany as it was.
        if (city.getCompany() != null) {
            currentCompany = city.getCompany();
        }
        // Clears the pending pick; nothing reaches storage until commitCity.
        selectedCity = null;
        citySubject.onNext(city);
    }

    /**
     * Makes the city current; the company is set separately (setCompany).
     */
    public void setCurrentCity(GeoObject city) {
        if (city == null) {
            return;
        }
        // Unlike saveCity, this leaves both selectedCity and the company untouched.
        currentCity = city;
        citySubject.onNext(city);
    }

    public void setCompany(TaxiCompany company) {
        // Null is accepted; nothing is persisted or emitted until commitCity.
        currentCompany = company;
    }

    /**
     * Stores the current city and company, so that they are restored on the next start, and
     * points the API at the company.
     */
    public void commitCity() {
        GeoObject city = currentCity;
        TaxiCompany company = currentCompany;
        // For a missing city or company, null is passed for that key.
        PreferenceStorage.putString(KEY_CITY_NAME, city != null ? city.getName() : null);
        PreferenceStorage.putString(KEY_COMPANY_KEY, company != null ? company.getTmKey() : null);
        // ZenreNixApi is repointed only when a company exists; with none, the API keeps the
        // company it had before.
        if (company != null) {
            ZenreNixApi.setCompany(company.getTmKey());
        }
    }

    /**
     * Forgets the current city and company, here and in storage.
     */
    public void clearCity() {
        // Nothing is emitted, so stream subscribers keep the last city. The pending push key and
        // the loaded configuration stay as they were.
        currentCity = null;
        currentCompany = null;
        selectedCity = null;
        PreferenceStorage.remove(KEY_CITY_NAME);
        PreferenceStorage.remove(KEY_COMPANY_KEY);
        PreferenceStorage.remove(KEY_COMPANY_SELECTED);
    }

    public boolean hasSavedCity() {
        // Reads storage, not currentCity, so it can be true right after start, before loadCities
        // has run.
        return !TextUtils.isEmpty(PreferenceStorage.getString(KEY_CITY_NAME));
    }

    /**
     * Company key from a push; the next loadCities switches to that company.
     */
    public void setVtmKey(String vtmKey) {
        // An empty key is treated the same as none.
        pendingVtmKey = TextUtils.isEmpty(vtmKey) ? null : vtmKey;
    }

    /**
     * The company is not settled in this process: a push company waits for loadCities, or no
     * company has been loaded yet (e.g. the app was started from a notification).
     */
    public boolean isVtmKeyPending() {
        // Also true after a successful load that restored no company.
        return pendingVtmKey != null || currentCompany == null;
    }

    // endregion

    // region Selection screens

    /**
     * The city picked on a selection screen, before it is saved.
     */
    public void selectCity(GeoObject city) {
        selectedCity = city;
    }

    public GeoObject getSelectedCity() {
        return selectedCity;
    }

    /**
     * The picked city is served by more than one company, so one has to be chosen.
     */
    public boolean needsCompanySelection() {
        GeoObject city = selectedCity;
        // Looks at the pending pick, not at currentCity.
        return city != null && getCompanies(city).size() > 1;
    }

    /**
     * The city object to work with for a row of the city list: the current company's own object
     * for that city when it serves it, else the object of the only company serving it.
     */
    public GeoObject resolveCity(GeoObject city) {
        if (city == null) {
            return null;
        }
        TaxiCompany company = currentCompany;
        // Example: if the current company X serves "A", X's object is returned even when the row
        // came from Y. If X does not serve "A" and only Y does, Y's object is returned. When two
        // other companies serve it, the row itself is returned.
        GeoObject own = company != null ? findCityOf(company, city.getName()) : null;
        if (own != null) {
            return own;
        }
        List<TaxiCompany> companies = getCompanies(city);
        if (companies.size() == 1) {
            GeoObject single = findCityOf(companies.get(0), city.getName());
            if (single != null) {
                return single;
            }
        }
        return city;
    }

    /**
     * Marks the company as chosen by the user, so that a city with several companies does not ask
     * again.
     */
    public void setCompanySelected(boolean selected) {
        // Persisted, and cleared only by clearCity or by passing false.
        PreferenceStorage.putBoolean(KEY_COMPANY_SELECTED, selected);
    }

    /**
     * Company selection opened for a newly picked city; back returns to the city list.
     */
    public void setNewCompanyMode(boolean newCompanyMode) {
        this.newCompanyMode = newCompanyMode;
    }

    public boolean shouldReturnToCitySelection() {
        return newCompanyMode;
    }

    /**
     * Whether the city list was opened from the menu (true) or because the start-up needs a city
     * (false).
     */
    public void setInitialSelection(boolean initialSelection) {
        this.initialSelection = initialSelection;
    }

    // endregion

    // region Start-up checks

    public boolean needsCitySelection() {
        return currentCity == null;
    }

    /**
     * A city is known but its company is not: either none could be restored, or the city has
     * several companies and the user has not chosen one.
     */
    public boolean needsVtmSelection() {
        GeoObject city = currentCity;
        if (city == null) {
            return false;
        }
        // Example: a city served by X and Y, with X restored from storage, still asks when the
        // flag was never set. A city with a single company never asks once a company is set.
        return currentCompany == null
                || (!PreferenceStorage.getBoolean(KEY_COMPANY_SELECTED, false) && getCompanies(city).size() > 1);
    }

    /**
     * The configuration, city or company is missing in this process (e.g. restored after being
     * killed), so the app has to start again from InitialActivity.
     */
    public boolean isInitialSetupRequired() {
        return config == null || currentCity == null || currentCompany == null;
    }

    /**
     * There is more than one city to choose from.
     */
    public boolean isCitySelectionAvailable() {
        return getCities(false).size() > 1;
    }

    /**
     * The provider has more than one company.
     */
    public boolean isCompanySelectionAvailable() {
        return getCompanies().size() > 1;
    }

    /**
     * The current city is served by one company only (or there is no city and one company).
     */
    public boolean isSingleCompany() {
        GeoObject city = currentCity;
        // With no city, all companies are counted; zero companies also counts as single.
        return (city != null ? getCompanies(city) : getCompanies()).size() <= 1;
    }

    // endregion

    // region Lists

    /**
     * Every city of the provider once (companies serving the same city share one row); disabled
     * cities only when withDisabled.
     */
    public List<GeoObject> getCities(boolean withDisabled) {
        // LinkedHashMap removes duplicates by name and keeps first-seen order, company by company
        // and then city by city.
        Map<String, GeoObject> cities = new LinkedHashMap<>();
        for (TaxiCompany company : getCompanies()) {
            if (company.getGeoObjects() == null) {
                continue;
            }
            for (GeoObject city : company.getGeoObjects()) {
                if (city == null || (!withDisabled && !city.isEnabled())) {
                    continue;
                }
                GeoObject known = cities.get(city.getName());
                // An enabled object of the city is preferred to a disabled one.
                if (known == null || (!known.isEnabled() && city.isEnabled())) {
                    cities.put(city.getName(), city);
                }
            }
        }
        return new ArrayList<>(cities.values());
    }

    /**
     * Every company of the provider; empty before loadCities.
     */
    public List<TaxiCompany> getCompanies() {
        ProviderConfig loaded = config;
        if (loaded == null || loaded.getTmKeys() == null) {
            return Collections.emptyList();
        }
        List<TaxiCompany> companies = new ArrayList<>();
        for (TaxiCompany company : loaded.getTmKeys()) {
            // Companies with a null key are dropped, so findCompany and the other lookups never
            // see them.
            if (company != null && company.getTmKey() != null) {
                companies.add(company);
            }
        }
        // A new list is built on each call, so callers may change it freely.
        return companies;
    }

    /**
     * The companies whose geo objects include the city (matched by name).
     */
    public List<TaxiCompany> getCompanies(GeoObject city) {
        List<TaxiCompany> companies = new ArrayList<>();
        if (city == null) {
            return companies;
        }
        for (TaxiCompany company : getCompanies()) {
            // Matches by name and includes disabled objects, so a company whose copy of the city
            // is disabled still counts.
            if (findCityOf(company, city.getName()) != null) {
                companies.add(company);
            }
        }
        return companies;
    }

    /**
     * The first enabled city whose service area (GeoMath.isWithinRadius) contains the location;
     * null when none does.
     */
    public GeoObject findCityByLocation(Location location) {
        if (location == null) {
            return null;
        }
        // Only enabled cities are tested, in getCities order, so where service areas overlap the
        // earlier row wins.
        for (GeoObject city : getCities(false)) {
            if (GeoMath.isWithinRadius(location.getLatitude(), location.getLongitude(),
                    city.getSource(), city.getCredentials())) {
                return city;
            }
        }
        return null;
    }

    private TaxiCompany findCompany(String tmKey) {
        if (TextUtils.isEmpty(tmKey)) {
            return null;
        }
        for (TaxiCompany company : getCompanies()) {
            if (tmKey.equals(company.getTmKey())) {
                return company;
            }
        }
        return null;
    }

    private GeoObject findCity(String name) {
        // Disabled cities are included; the result is the representative row from getCities, which
        // may belong to any company serving that name.
        for (GeoObject city : getCities(true)) {
            if (TextUtils.equals(city.getName(), name)) {
                return city;
            }
        }
        return null;
    }

    private static GeoObject findCityOf(TaxiCompany company, String name) {
        // An empty or null name never matches.
        if (company == null || company.getGeoObjects() == null || TextUtils.isEmpty(name)) {
            return null;
        }
        for (GeoObject city : company.getGeoObjects()) {
            if (city != null && TextUtils.equals(city.getName(), name)) {
                return city;
            }
        }
        return null;
    }

    // endregion
}
