/*
 * Shows a screen after the privacy policy changes, with no top bar buttons and the back action
 * ignored. The accept button is the exit this screen provides: it records acceptance through
 * AuthProvider and finishes. onCreate inflates the layout, looks up the accept button, then sets
 * the header, button text and click listener. The policy message itself is a PaymentAuthFragment
 * that is created anew and swapped into its container on every onResume, with this activity as its
 * listener.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.view.activities.base.RestartAppActivity;
import ru.zenrenix.taxophone.view.auth.PaymentAuthFragment;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.types.BackgroundType;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class PrivacyVersionUpdatedActivity extends RestartAppActivity implements PaymentAuthFragment.PaymentAuthListener {

    /**
     * Assigned in onCreate before setupTitle and setupListeners, which both dereference it.
     */
    private FooterButtonView acceptButton;

    public static void start(Context context) {
        Intent intent = new Intent(context, PrivacyVersionUpdatedActivity.class);
        context.startActivity(intent);
    }

    private void showPolicyFragment(PaymentAuthFragment paymentAuthFragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        fragmentTransaction.replace(R.id.privacy_policy_message, paymentAuthFragment);
        // commitAllowingStateLoss lets the replace proceed even after the activity state has been
        // saved, at the cost that the change may be lost if that state is later restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void onAcceptClicked(View view) {
        AuthProvider.getInstance().acceptPrivacyPolicy();
        finish();
    }

    /**
     * Overridden with an empty body so the system back action cannot dismiss the screen before the
     * policy is accepted.
     */
    @Override
    public void onBackPressed() {
        // ignored
    }

    /**
     * These PaymentAuthListener callbacks have no effect on this screen.
     */
    @Override
    public void resetFlags() {
        // do nothing
    }

    @Override
    public void clearPreliminaryOrder() {
        // do nothing
    }

    private void setupTopBar() {
        TopBarView topBar = findViewById(R.id.top_bar_view);

        topBar.setShouldShowTitle(true);
        topBar.setTitle(getString(R.string.privacy_policy_changes));
        topBar.setButtonsVisible(false, false);
        topBar.setBackgroundType(BackgroundType.SECONDARY_ACCENT);
    }

    private void setupHeader() {
        TextView header = findViewById(R.id.policy_header);
        header.setText(R.string.privacy_policy_changes_header);
    }

    private void setupTitle() {
        acceptButton.setText(R.string.privacy_policy_title);
    }

    private void showPolicyMessage() {
        // A fresh fragment on every call; replace() in showPolicyFragment removes the previous
        // one, so repeated resumes do not stack fragments.
        PaymentAuthFragment paymentAuthFragment = new PaymentAuthFragment();
        paymentAuthFragment.setListener(this);
        showPolicyFragment(paymentAuthFragment);
    }

    private void setupListeners() {
        acceptButton.setOnClickListener(this::onAcceptClicked);
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_privacy_version_updated);
        acceptButton = findViewById(R.id.accept_button);

        setupTopBar();
        setupHeader();
        setupTitle();
        setupListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only after creation, so the message fragment is rebuilt each
        // time the screen returns to the foreground.
        showPolicyMessage();
    }
}
