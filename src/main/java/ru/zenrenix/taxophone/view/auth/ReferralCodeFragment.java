/*
 * Checks a typed promo code with ReferralProvider and then switches the screen to its used-code
 * state. On view creation it first asks the provider whether a code is already used, and if so it
 * goes straight to that state and wires nothing else. Otherwise typing enables the Apply button,
 * and a click starts an asynchronous check that runs on an I/O thread and delivers its result on
 * the main thread. The result either switches to the used-code state or shows a message. The one
 * subscription is kept so it can be disposed with the view.
 */
package ru.zenrenix.taxophone.view.auth;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.referral.ReferralProvider;

/**
 * Entry of a friend's promo code. A client who has already used one sees that code instead. Once
 * a code is accepted the button closes the screen.
 */
public class ReferralCodeFragment extends Fragment {

    private TextView messageView;
    private EditText codeEdit;
    private Button applyButton;
    private ProgressBar progressBar;
    /**
     * The pending check, if any; disposed in onDestroyView so no result is delivered to views that
     * are gone.
     */
    private Disposable checkSubscription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_referral_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        messageView = view.findViewById(R.id.referral_code_message);
        codeEdit = view.findViewById(R.id.referral_code_edit);
        applyButton = view.findViewById(R.id.referral_code_apply);
        progressBar = view.findViewById(R.id.referral_code_progress);

        ReferralProvider provider = ReferralProvider.getInstance();
        if (provider.isReferralCodeUsed()) {
            showCodeUsed(provider.getAlreadyUsedInfo());
            // Returning here adds no text watcher or apply handler; showCodeUsed has already set
            // the button to close the screen.
            return;
        }

        // Starts disabled because the field is empty; the watcher enables it once the text has a
        // non-blank character.
        applyButton.setEnabled(false);
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                applyButton.setEnabled(s.toString().trim().length() > 0);
                // Any edit hides the last rejection or error message.
                messageView.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        applyButton.setOnClickListener(this::onApplyClicked);
    }

    @Override
    public void onDestroyView() {
        if (checkSubscription != null) {
            checkSubscription.dispose();
        }
        super.onDestroyView();
    }

    private void onApplyClicked(View view) {
        // Trimmed, so " abc " is sent as "abc".
        String code = codeEdit.getText().toString().trim();
        // Locks the field and button before subscribing, so a second click cannot start a parallel
        // check.
        setChecking(true);
        checkSubscription = ReferralProvider.getInstance().checkReferralCode(code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCodeChecked, this::onCheckError);
    }

    private void onCodeChecked(Boolean accepted) {
        setChecking(false);
        if (accepted) {
            // The field stayed disabled during the check, so its trimmed text is the code that was
            // accepted.
            showCodeUsed(codeEdit.getText().toString().trim());
        } else {
            showMessage(R.string.fragment_referral_code_rejected);
        }
    }

    private void onCheckError(Throwable error) {
        Logger.getInstance().logException(error);
        // Unlocks input so the same code can be tried again.
        setChecking(false);
        showMessage(R.string.fragment_referral_code_check_error);
    }

    private void setChecking(boolean checking) {
        progressBar.setVisibility(checking ? View.VISIBLE : View.GONE);
        codeEdit.setEnabled(!checking);
        applyButton.setEnabled(!checking);
    }

    private void showMessage(int messageId) {
        messageView.setText(messageId);
        messageView.setVisibility(View.VISIBLE);
    }

    /**
     * Only the used code and a button that closes the screen remain.
     */
    private void showCodeUsed(String code) {
        codeEdit.setVisibility(View.GONE);
        messageView.setText(getString(R.string.fragment_referral_code_used, code != null ? code : ""));
        messageView.setVisibility(View.VISIBLE);
        applyButton.setText(R.string.fragment_referral_code_checked_button);
        applyButton.setEnabled(true);
        applyButton.setOnClickListener(v -> requireActivity().finish());
    }
}
