/*
 * Lists taxi companies for the city selected in CityProvider, or all companies when none is
 * selected, and opens TaxiCompanyActivity once one is chosen. The static starters differ in how
 * they prepare CityProvider: start and startFromCurrent clear new-company mode, startForNewCompany
 * sets it, startFromCurrent also reselects the current city, and startPlain leaves provider state
 * untouched. An empty company list shows a network error dialog whose callbacks restart the app,
 * dial the company phone or close the screen.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.provider.vtm.model.GeoObject;
import ru.zenrenix.taxophone.provider.vtm.model.TaxiCompany;
import ru.zenrenix.taxophone.provider.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.util.CallUtils;
import ru.zenrenix.taxophone.view.activities.base.RestartAppActivity;
import ru.zenrenix.taxophone.view.dialog.NetworkErrorDialog;
import ru.zenrenix.taxophone.view.adapters.TaxiCompanyAdapter;
import ru.zenrenix.taxophone.view.view.types.BackgroundType;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class SelectVtmActivity extends RestartAppActivity implements NetworkErrorDialog.NetworkErrorListener {

    private TaxiCompanyAdapter adapter;

    /**
     * Starts as an empty list and is replaced by loadCompanies; adapter positions index into it.
     */
    private List<TaxiCompany> companies = Collections.emptyList();

    public static void start(Context context) {
        CityProvider.getInstance().setNewCompanyMode(false);

        Intent intent = new Intent(context, SelectVtmActivity.class);
        context.startActivity(intent);
    }

    public static void startForNewCompany(Context context) {
        CityProvider.getInstance().setNewCompanyMode(true);

        Intent intent = new Intent(context, SelectVtmActivity.class);
        context.startActivity(intent);
    }

    public static void startFromCurrent(Context context) {
        CityProvider.getInstance().setNewCompanyMode(false);

        GeoObject currentCity = CityProvider.getInstance().getCurrentCity();
        CityProvider.getInstance().selectCity(currentCity);

        Intent intent = new Intent(context, SelectVtmActivity.class);
        context.startActivity(intent);
    }

    public static void startPlain(Context context) {
        Intent intent = new Intent(context, SelectVtmActivity.class);
        context.startActivity(intent);
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // When the provider asks for it, SelectCityActivity is started and this screen finished;
        // super.onBackPressed still runs afterwards in both cases.
        if (CityProvider.getInstance().shouldReturnToCitySelection()) {
            SelectCityActivity.start(this);
            finish();
        }

        super.onBackPressed();
    }

    private void setupTopBar() {
        TopBarView topBar =  findViewById(R.id.top_bar_view);
        topBar.setBackgroundType(BackgroundType.SECONDARY_ACCENT);
        topBar.setButtonsVisible(true, false);
        topBar.setShouldShowTitle(false);
        topBar.setClickListener(this::onBackClicked);
    }

    private void setupRecycler() {
        adapter = new TaxiCompanyAdapter(this);
        adapter.setOnItemSelectedListener(this::onCompanySelected);

        RecyclerView companyRecycler = findViewById(R.id.select_vtm_recycler);
        companyRecycler.setLayoutManager(new LinearLayoutManager(this));
        companyRecycler.setAdapter(adapter);
    }

    private void loadCompanies() {
        GeoObject currentCity = CityProvider.getInstance().getSelectedCity();

        // With no selected city, the unfiltered company list is used.
        companies = currentCity != null ?
                CityProvider.getInstance().getCompanies(currentCity) :
                CityProvider.getInstance().getCompanies();

        if (!companies.isEmpty()) {
            adapter.setItems(companies);
        } else {
            // An empty result is treated as a load failure, and the dialog callbacks below handle
            // the user's choice.
            showNetworkErrorDialog(this);
        }
    }

    private void onCompanySelected(int position) {
        CityProvider provider = CityProvider.getInstance();
        provider.setCompany(companies.get(position));
        // Looks up the same position just stored, so the city comes from the chosen company's own
        // geo objects.
        GeoObject city = findSelectedCity(position);

        if (city != null) {
            provider.setCurrentCity(city);
            provider.selectCity(city);
        }

        // Set on every path through this method, whether or not a matching city was found.
        provider.setCompanySelected(true);

        TaxiCompanyActivity.startWithSelectedCompany(this);
        finish();
    }

    private GeoObject findSelectedCity(int position) {
        if (companies == null) {
            return null;
        }

        if (companies.get(position) == null) {
            return null;
        }

        if (companies.get(position).getGeoObjects() == null ||
                companies.get(position).getGeoObjects().isEmpty()) {
            return null;
        }

        // Returns the company's own GeoObject equal to the selected city. For example, if the
        // company lists cities A and B and B is selected, the company's B instance is returned; if
        // neither matches, null.
        GeoObject selectedGeoObject = CityProvider.getInstance().getSelectedCity();

        for (GeoObject geoObject : companies.get(position).getGeoObjects()) {
            if (geoObject.equals(selectedGeoObject)) {
                return geoObject;
            }
        }

        return null;
    }

    @Override
    protected void onDestroy() {
        // Releases Glide's in-memory image cache when this screen is destroyed.
        Glide.get(this).clearMemory();
        super.onDestroy();
    }

    @Override
    public void onTryAgain() {
        restartApp();
    }

    @Override
    public void onCall() {
        // Dials only when a number is present; TextUtils.isEmpty treats null and "" alike, and in
        // that case the screen stays open.
        String number = TaxiCompanyProvider.getInstance().getPhoneNumber();

        if (!TextUtils.isEmpty(number)) {
            CallUtils.dial(this, number);
            finish();
        }
    }

    /**
     * This dialog option has no action on this screen.
     */
    @Override
    public void onChooseAnother() {

    }

    @Override
    public void onExit() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_select_vtm);
        setupTopBar();
        setupRecycler();
        // Must follow setupRecycler, since loadCompanies fills the adapter created there.
        loadCompanies();
    }
}
