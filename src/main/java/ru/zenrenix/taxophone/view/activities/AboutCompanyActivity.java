/*
 * Shows the current taxi company's details. setupCompany takes the name and logo from
 * CityProvider's current company, while the phone and privacy policy come from
 * TaxiCompanyProvider, so either source can supply data without the other. Each setup step hides
 * or skips its own view when data is missing. The steps run once in onCreate after setContentView,
 * since they look up views by id.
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
import ru.zenrenix.taxophone.provider.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.provider.vtm.model.TaxiCompany;
import ru.zenrenix.taxophone.util.CallUtils;
import ru.zenrenix.taxophone.view.activities.base.RestartAppActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.types.BackgroundType;

/**
 * The current taxi company: its logo and name, its phone, and its privacy policy.
 */
public class AboutCompanyActivity extends RestartAppActivity {

    public static void start(Context context) {
        // Without FLAG_ACTIVITY_NEW_TASK, this needs an activity context; from an application
        // context, startActivity would fail.
        context.startActivity(new Intent(context, AboutCompanyActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_company);

        setupTopBar();
        setupCompany();
        setupPhone();
        setupPrivacyPolicy();
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void setupTopBar() {
        TopBarView topBar = findViewById(R.id.top_bar_view);
        topBar.setShouldShowTitle(true);
        topBar.setButtonsVisible(true, false);
        topBar.setBackgroundType(BackgroundType.SECONDARY_ACCENT);
        topBar.setClickListener(this::onBackClicked);
        topBar.setTitle(getString(R.string.activity_about_company_title));
        topBar.updateLayout();
        topBar.updateTitle();
    }

    private void setupCompany() {
        TaxiCompany company = CityProvider.getInstance().getCurrentCompany();
        // Without a current company, the name and logo keep whatever the layout gives them.
        if (company == null) {
            return;
        }

        TextView nameView = findViewById(R.id.about_company_name);
        nameView.setText(company.getCompanyName());

        // Glide loads the logo asynchronously and ties the request to this activity's lifecycle,
        // so the request stops when the activity is destroyed.
        if (!TextUtils.isEmpty(company.getIconUrl())) {
            ImageView logoView = findViewById(R.id.about_company_logo);
            Glide.with(this).load(company.getIconUrl()).into(logoView);
        }
    }

    /**
     * The phone row is shown only when the company has a phone; tapping it opens the dialer.
     */
    private void setupPhone() {
        final String phone = TaxiCompanyProvider.getInstance().getPhoneNumber();
        TextView phoneView = findViewById(R.id.about_company_phone);

        if (TextUtils.isEmpty(phone)) {
            phoneView.setVisibility(View.GONE);
            return;
        }

        phoneView.setText(phone);
        // dial only opens the dialer, so no call permission is needed here.
        phoneView.setOnClickListener(view -> CallUtils.dial(this, phone));
    }

    private void setupPrivacyPolicy() {
        TextView privacyView = findViewById(R.id.about_company_privacy_policy);

        // Only whether policy text exists is checked here; this screen does not show the text
        // itself.
        if (TextUtils.isEmpty(TaxiCompanyProvider.getInstance().getPrivacyPolicy())) {
            privacyView.setVisibility(View.GONE);
            return;
        }

        privacyView.setOnClickListener(view -> PrivacyPolicyActivity.start(this));
    }
}
