/*
 * Hosts the referral code entry fragment under a top bar with a back button. The title depends on
 * whether ReferralProvider reports the code as already used. onCreate must call setupTopBar first,
 * because it assigns the topBar field that setupFragment and updateTitle then use.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.referral.ReferralProvider;
import ru.zenrenix.taxophone.view.activities.base.RestartAppActivity;
import ru.zenrenix.taxophone.view.auth.ReferralCodeFragment;
import ru.zenrenix.taxophone.view.view.types.BackgroundType;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class ReferralCodeEnterActivity extends RestartAppActivity {

    /**
     * Null until setupTopBar runs.
     */
    private TopBarView topBar;

    public static void start(Context context) {
        Intent intent = new Intent(context, ReferralCodeEnterActivity.class);
        context.startActivity(intent);
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void updateTitle() {
        // Chosen once at creation: the "checked" title when the code has been used, the "checking"
        // title otherwise.
        topBar.setTitle(
                ReferralProvider.getInstance().isReferralCodeUsed() ?
                        getString(R.string.activity_referral_code_checked_title) :
                        getString(R.string.activity_referral_code_checking_title)
        );
        topBar.updateTitle();
    }

    private void setupTopBar() {
        topBar = findViewById(R.id.top_bar_view);
        topBar.setClickListener(this::onBackClicked);
        topBar.setButtonsVisible(true, false);
        topBar.setShouldShowTitle(true);
    }

    private void setupFragment() {
        // The bar background is set here rather than in setupTopBar, so it depends on this method
        // running.
        topBar.setBackgroundType(BackgroundType.SECONDARY_ACCENT);
        ReferralCodeFragment referralCodeFragment = new ReferralCodeFragment();
        // The final false is forwarded to the base class helper, which places the fragment in the
        // referral container.
        showFragment(R.id.referral_enter_fragment_container, referralCodeFragment, false);
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_referral_code_enter);

        setupTopBar();
        setupFragment();
        updateTitle();
    }
}
