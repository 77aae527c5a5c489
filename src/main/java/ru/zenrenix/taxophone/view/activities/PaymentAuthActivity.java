/*
 * Hosts PaymentAuthFragment in a container under a top bar and an OK footer. The activity returns
 * RESULT_OK with an empty intent whether it is closed by back, top-bar back or OK. onCreate sets
 * up the bar and the footer before adding the fragment. The fragment reports through the listener:
 * success hides the progress view, and failure also shows a toast.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.RestartAppActivity;
import ru.zenrenix.taxophone.view.auth.PaymentAuthFragment;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.types.BackgroundType;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class PaymentAuthActivity extends RestartAppActivity implements PaymentAuthFragment.PaymentAuthListener {

    /**
     * Started for a result with request code 525, which the caller's onActivityResult has to
     * match.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, PaymentAuthActivity.class);
        activity.startActivityForResult(intent, 525);
    }

    private void onOkClick(View view) {
        this.onBackPressed();
    }

    private void onTopBarBackClick(View view) {
        this.onBackPressed();
    }

    private void createDialogs() {
        TopBarView topBarView = findViewById(R.id.top_bar_view);
        topBarView.setClickListener(this::onTopBarBackClick);
        topBarView.setButtonsVisible(true, false);
        topBarView.setShouldShowTitle(false);
        topBarView.setBackgroundType(BackgroundType.SECONDARY_ACCENT);
    }

    private void setupFooter() {
        FooterButtonView footerButtonView = findViewById(R.id.payment_auth_footer);
        footerButtonView.setText(R.string.app_ok);
        footerButtonView.setClickListener(this::onOkClick);
    }

    private void showPaymentFragment() {
        PaymentAuthFragment paymentAuthDialog = new PaymentAuthFragment();
        paymentAuthDialog.setListener(this);

        this.showFragment(R.id.payment_auth_container, paymentAuthDialog,false);
    }

    private void hideProgress() {
        findViewById(R.id.payment_auth_progress).setVisibility(View.GONE);
    }

    private void showPaymentError() {
        hideProgress();
        Toast.makeText(this, R.string.activity_payment_auth_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPaymentSuccess() {
        hideProgress();
    }

    @Override
    public void onPaymentFailed() {
        showPaymentError();
    }

    @Override
    public void onBackPressed() {
        // The result code does not depend on onPaymentSuccess or onPaymentFailed, so callers
        // cannot tell the outcome from it.
        Intent result = new Intent();
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment_auth);

        createDialogs();
        setupFooter();

        // Added last, after the top bar and the footer are set up.
        showPaymentFragment();
    }
}
