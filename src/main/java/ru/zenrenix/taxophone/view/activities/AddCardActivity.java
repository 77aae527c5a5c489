/*
 * Collects card details, sends them through PaymentProvider.addCard on an io thread and handles
 * the answer on the main thread. Either the card is added at once and the activity finishes with
 * RESULT_OK, or the answer asks for a web form. In that case the form's URL is stored in
 * PaymentProvider before PaymentAuthActivity opens, and the form's return arrives in
 * onActivityResult. While a request runs, the button is disabled and a progress view is shown. The
 * subscription lives in a CompositeDisposable that is cleared in onDestroy.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.payment.PaymentProvider;
import ru.zenrenix.taxophone.provider.payment.models.CardRequest;
import ru.zenrenix.taxophone.view.activities.base.RestartAppActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.types.BackgroundType;

/**
 * Adds a bank card. A card that the bank wants confirmed goes through the payment web form first.
 * The caller gets RESULT_OK (request code 421) once the card is added.
 */
public class AddCardActivity extends RestartAppActivity {

    private final CompositeDisposable disposables = new CompositeDisposable();

    private EditText numberInput;
    private EditText holderInput;
    private EditText expiryInput;
    private EditText cvvInput;
    private View progressView;
    private View addButton;

    public static void launch(Activity activity) {
        // Request code 421 lets the caller tell this result apart in its own onActivityResult.
        activity.startActivityForResult(new Intent(activity, AddCardActivity.class), 421);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card);

        numberInput = findViewById(R.id.add_card_number);
        holderInput = findViewById(R.id.add_card_holder);
        expiryInput = findViewById(R.id.add_card_expiry);
        cvvInput = findViewById(R.id.add_card_cvv);
        progressView = findViewById(R.id.add_card_progress);
        addButton = findViewById(R.id.add_card_button);

        setupTopBar();
        addButton.setOnClickListener(this::onAddClicked);
    }

    @Override
    protected void onDestroy() {
        // Clearing disposes a running request, so neither onCardAdded nor onAddError touches the
        // views of a destroyed activity.
        disposables.clear();
        super.onDestroy();
    }

    /**
     * The web form (request code 525) always comes back with RESULT_OK, so the card counts as
     * added once the form is closed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result, such as a cancelled form, leaves this screen open with the button
        // already enabled again, so the user can retry.
        if (requestCode == 525 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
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
        topBar.setTitle(getString(R.string.add_card_title));
        topBar.updateLayout();
        topBar.updateTitle();
    }

    private void onAddClicked(View view) {
        final String number = numberInput.getText().toString().trim();

        // Only the number is required here; the holder, expiry and CVV go out as typed and may be
        // empty.
        if (TextUtils.isEmpty(number)) {
            numberInput.setError(getString(R.string.add_card_number_error));
            return;
        }

        hideKeyboard(view);
        // Disabling the button before subscribing keeps a second tap from sending the card twice.
        setInProgress(true);

        CardRequest request = new CardRequest(number,
                holderInput.getText().toString().trim(),
                expiryInput.getText().toString().trim(),
                cvvInput.getText().toString().trim());

        // The request is built from the fields' text at the moment of the tap. The answer comes
        // back as a CardRequest that tells whether a web form is needed.
        disposables.add(PaymentProvider.getInstance().addCard(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCardAdded, this::onAddError));
    }

    private void onCardAdded(CardRequest result) {
        setInProgress(false);

        // PaymentAuthActivity reads the web form URL from the provider, so it is set first.
        if (result.isWebForm() && !TextUtils.isEmpty(result.getFormUrl())) {
            PaymentProvider.getInstance().setWebFormUrl(result.getFormUrl());
            PaymentAuthActivity.start(this);
            return;
        }

        // No confirmation step was asked for, so the card is taken as added.
        setResult(RESULT_OK);
        finish();
    }

    private void onAddError(Throwable throwable) {
        // The error is logged and the user sees a toast; the inputs keep their text for another
        // attempt.
        setInProgress(false);
        Logger.getInstance().logException(throwable);
        Toast.makeText(this, R.string.add_card_error, Toast.LENGTH_LONG).show();
    }

    private void setInProgress(boolean inProgress) {
        progressView.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        addButton.setEnabled(!inProgress);
    }
}
