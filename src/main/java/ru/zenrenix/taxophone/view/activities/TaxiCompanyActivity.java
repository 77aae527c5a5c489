/*
 * Shows the name, city and logo of the company that CityProvider currently holds, under a top bar
 * that only goes back. A boolean extra decides whether the confirm button appears. Only
 * startWithSelectedCompany sets that extra, so a plain start removes the button from the layout.
 * Confirming commits the choice in CityProvider and clears state through AppCleaner. It then
 * starts InitialActivity and finishes this screen.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.provider.cleaner.AppCleaner;
import ru.zenrenix.taxophone.provider.vtm.model.GeoObject;
import ru.zenrenix.taxophone.provider.vtm.model.TaxiCompany;
import ru.zenrenix.taxophone.view.activities.base.RestartAppActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.types.BackgroundType;

/**
 * The card of a taxi company. Opened from the drawer it shows the current company; opened after a
 * company was picked (startWithSelectedCompany) it also confirms that choice, which stores it and
 * starts the app again from InitialActivity.
 */
public class TaxiCompanyActivity extends RestartAppActivity {

    /**
     * Key of the boolean extra that turns the confirm button on; when the extra is missing it
     * reads as false.
     */
    private static final String EXTRA_CONFIRM_SELECTION = "confirm_selection";

    public static void start(Context context) {
        context.startActivity(new Intent(context, TaxiCompanyActivity.class));
    }

    /**
     * The company and city are already set in CityProvider by the caller.
     */
    public static void startWithSelectedCompany(Context context) {
        Intent intent = new Intent(context, TaxiCompanyActivity.class);
        intent.putExtra(EXTRA_CONFIRM_SELECTION, true);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxi_company);

        setupTopBar();
        setupCompany();
        setupConfirmButton();
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void setupTopBar() {
        TopBarView topBar = findViewById(R.id.top_bar_view);
        topBar.setShouldShowTitle(false);
        topBar.setButtonsVisible(true, false);
        topBar.setBackgroundType(BackgroundType.SECONDARY_ACCENT);
        topBar.setClickListener(this::onBackClicked);
        topBar.updateLayout();
    }

    private void setupCompany() {
        // Both values are read once, when the activity is created, so a later change in
        // CityProvider does not show until the activity is created again.
        TaxiCompany company = CityProvider.getInstance().getCurrentCompany();
        GeoObject city = CityProvider.getInstance().getCurrentCity();

        TextView cityView = findViewById(R.id.taxi_company_city);
        // The city line is filled before the company check, so it shows even when no company is
        // set; a null city gives empty text.
        cityView.setText(city != null ? city.getName() : null);

        // With no company, the name and logo keep whatever the layout defines.
        if (company == null) {
            return;
        }

        TextView nameView = findViewById(R.id.taxi_company_name);
        nameView.setText(company.getCompanyName());

        // A null or empty icon address skips Glide and leaves the layout's logo view as it is.
        if (!TextUtils.isEmpty(company.getIconUrl())) {
            ImageView logoView = findViewById(R.id.taxi_company_logo_view);
            Glide.with(this).load(company.getIconUrl()).into(logoView);
        }
    }

    private void setupConfirmButton() {
        View confirmButton = findViewById(R.id.taxi_company_confirm);

        // GONE rather than INVISIBLE, so the hidden button takes no space.
        if (!getIntent().getBooleanExtra(EXTRA_CONFIRM_SELECTION, false)) {
            confirmButton.setVisibility(View.GONE);
            return;
        }

        confirmButton.setOnClickListener(this::onConfirmClicked);
    }

    /**
     * The picked company is stored, the state of the previous one cleared, and the app starts
     * again with it.
     */
    private void onConfirmClicked(View view) {
        // The choice is committed before InitialActivity is started, so it is already stored when
        // the new start begins.
        CityProvider.getInstance().commitCity();
        AppCleaner.getInstance().clear();

        InitialActivity.start(this);
        // Finishing means this card is not shown again when the user goes back from the new start.
        finish();
    }
}
