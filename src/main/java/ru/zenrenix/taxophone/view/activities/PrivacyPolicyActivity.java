/*
 * Shows the privacy policy text under a titled top bar whose back button closes the screen.
 * onCreate inflates the layout first, then configures the top bar and fills the content view,
 * because both setup methods look up their views by id in that layout.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.view.activities.base.RestartAppActivity;
import ru.zenrenix.taxophone.view.view.types.BackgroundType;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class PrivacyPolicyActivity extends RestartAppActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, PrivacyPolicyActivity.class);
        context.startActivity(intent);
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
        topBar.setTitle(getString(R.string.activity_privacy_policy_title));
        // The refresh calls come after every setter, so the bar is redrawn with the final title,
        // buttons and background.
        topBar.updateLayout();
        topBar.updateTitle();
    }

    private void setupContent() {
        // Despite the variable name, the value is parsed as HTML below, so it is shown as
        // marked-up text rather than opened as an address.
        String privacyPolicyUrl = TaxiCompanyProvider.getInstance().getPrivacyPolicy();

        TextView privacyContent = findViewById(R.id.privacy_content);
        privacyContent.setText(Html.fromHtml(privacyPolicyUrl));
        // LinkMovementMethod makes links in the parsed HTML respond to taps; without it they would
        // display but do nothing.
        privacyContent.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_privacy_policy);
        setupTopBar();
        setupContent();
    }
}
