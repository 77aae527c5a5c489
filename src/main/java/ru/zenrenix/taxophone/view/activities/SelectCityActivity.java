/*
 * Lets the user pick a city, either from a list supplied by CityProvider or from a single
 * suggestion matched to the device location. The static entry points differ in how they set
 * CityProvider's initial-selection flag before launching. A chosen city is passed to CityProvider,
 * then one of three paths follows: open company selection; ask for confirmation when the city's
 * company differs from the current one while orders exist; or save and commit the city, clear
 * state through AppCleaner and restart from InitialActivity. The back button is shown only when a
 * saved city already exists.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.provider.vtm.model.GeoObject;
import ru.zenrenix.taxophone.provider.cleaner.AppCleaner;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.util.geo.GeoMath;
import ru.zenrenix.taxophone.view.activities.base.RestartAppActivity;
import ru.zenrenix.taxophone.view.dialog.CityOfferDialog;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.adapters.CityAdapter;
import ru.zenrenix.taxophone.view.view.types.BackgroundType;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class SelectCityActivity extends RestartAppActivity {

    /**
     * These title and location views are looked up in onCreate or setup methods, and the setup
     * helpers null-check them before use.
     */
    TextView currentLocationTitle;

    TextView locationView;

    TextView manualSelectionTitle;

    TopBarView topBar;

    private CityAdapter adapter;

    /**
     * The same list the adapter displays, so a tapped position indexes straight into it; filled by
     * loadCities.
     */
    private List<GeoObject> cities;

    public static void start(Context context) {
        Intent intent = new Intent(context, SelectCityActivity.class);
        context.startActivity(intent);
    }

    /**
     * Sets the initial-selection flag to true, startForCityChange sets it to false, and start
     * leaves whatever value was set before.
     */
    public static void startForInitialSelection(Context context) {
        CityProvider.getInstance().setInitialSelection(true);

        Intent intent = new Intent(context, SelectCityActivity.class);
        context.startActivity(intent);
    }

    /**
     * Создает и запускает {@link SelectCityActivity}
     *
     * @param context Контекст запуска
     */
    public static void startForCityChange(Context context) {
        CityProvider.getInstance().setInitialSelection(false);

        Intent intent = new Intent(context, SelectCityActivity.class);
        context.startActivity(intent);
    }

    private void onCityClicked(GeoObject city, View view) {
        onCitySelected(city);
    }

    private void onCitySelected(GeoObject city) {
        CityProvider.getInstance().selectCity(city);

        // Asked after selectCity has recorded the city; in this branch the city is not saved here,
        // and the flow continues in SelectVtmActivity.
        if (CityProvider.getInstance().needsCompanySelection()) {
            SelectVtmActivity.startForNewCompany(this);
            finish();
        } else if (city.getCompany() != null && CityProvider.getInstance().getCurrentCompany() != null &&
                !city.getCompany().equals(CityProvider.getInstance().getCurrentCompany()) &&
                OrderProvider.getInstance().getOrdersCount() > 0) {
            // Changing the company while orders exist needs confirmation
            showCityOfferDialog(() -> saveCity(city));
        } else {
            // Reached when no company selection is needed and either company is missing, the
            // companies are equal, or there are no orders.
            saveCityAndProceed(city);
        }
    }

    private void selectCityAt(CityProvider provider, int position) {
        // The raw list entry goes through resolveCity before selection, so the handled object may
        // differ from the one displayed.
        GeoObject city = provider.resolveCity(cities.get(position));
        onCitySelected(city);
    }

    /**
     * Delegates unchanged; it serves as the confirmation callback of the offer dialog.
     */
    private void saveCity(GeoObject city) {
        saveCityAndProceed(city);
    }

    private void saveCityAndProceed(GeoObject city) {
        // The city is saved and committed before AppCleaner.clear and the restart through
        // InitialActivity, so the restarted flow sees the new city.
        CityProvider.getInstance().saveCity(city);
        CityProvider.getInstance().commitCity();
        AppCleaner.getInstance().clear();
        InitialActivity.start(this);
        finish();
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void onLocationReceived(Location location) {
        // Queried with false, unlike the displayed list, which loadCities fetches with true.
        List<GeoObject> cities = CityProvider.getInstance().getCities(false);
        for (GeoObject city : cities) {
            // Each city within the radius overwrites the text and click listener, so if several
            // match, the last one in list order wins; if none match, the default text stays and no
            // listener is set.
            if (GeoMath.isWithinRadius(location.getLatitude(), location.getLongitude(), city.getSource(), city.getCredentials())) {
                locationView.setText(city.getName());
                if (city.isFavorite()) {
                    locationView.setTextColor(ContextCompat.getColor(this, R.color.accent));
                }
                locationView.setOnClickListener(view -> onCityClicked(city, view));
            }
        }
    }

    private void updateTitle() {
        if (topBar != null) {
            topBar.setTitle(getString(R.string.activity_select_city_title));
            topBar.updateTitle();
        }
    }

    private void setupLocationTitle() {
        if (currentLocationTitle != null) {
            currentLocationTitle.setText(R.string.activity_select_city_location_title);
        }
    }

    private void setupListTitle() {
        if (manualSelectionTitle != null) {
            manualSelectionTitle.setText(R.string.activity_select_city_list_title);
        }
    }

    private void setupLocationDefault() {
        if (locationView != null) {
            locationView.setText(R.string.activity_select_city_location_default);
        }
    }

    private void setupTopBar() {
        topBar = findViewById(R.id.top_bar_view);
        topBar.setBackgroundType(BackgroundType.ACCENT);
        topBar.setShouldShowTitle(true);
        topBar.setTitleGravity(Gravity.START);

        updateTitle();
        // With no saved city, the back button is hidden and no back listener is attached.
        if (CityProvider.getInstance().hasSavedCity()) {
            topBar.setButtonsVisible(true, false);
            topBar.setClickListener(this::onBackClicked);
        } else {
            topBar.setButtonsVisible(false, false);
        }
    }

    private void setupLocation() {
        locationView = findViewById(R.id.select_city_activity_location);
        setupLocationDefault();
        // The location arrives asynchronously through the base class helper; until then the
        // default text set just above is shown.
        requestLocationWithTimeout(this::onLocationReceived, false);
    }

    private void setupRecycler() {
        adapter = new CityAdapter(this);
        CityProvider provider = CityProvider.getInstance();

        // The provider is captured once here; each tap maps the adapter position through
        // selectCityAt.
        adapter.setOnItemSelectedListener(position -> selectCityAt(provider, position));

        RecyclerView cityRecycler = findViewById(R.id.select_city_recycler);
        cityRecycler.setLayoutManager(new LinearLayoutManager(this));
        cityRecycler.setAdapter(adapter);
    }

    private void loadCities() {
        cities = CityProvider.getInstance().getCities(true);
        adapter.setItems(cities);
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_select_city);

        currentLocationTitle = findViewById(R.id.select_city_activity_current_location_title);
        manualSelectionTitle = findViewById(R.id.select_city_activity_manual_selection_title);

        setupLocationTitle();
        setupListTitle();
        setupTopBar();
        setupLocation();
        setupRecycler();
        // Must follow setupRecycler, which creates the adapter this call fills.
        loadCities();
    }
}
