/*
 * Drives the sign-in and profile screen. The start form fragment reports name, phone, password and
 * consent through listener callbacks into this activity's fields, and those fields gate the footer
 * button. The button either requests a confirmation code or registers directly. After a successful
 * code request, the code fragment replaces the form and the button switches to login. Every
 * network call goes through the AuthProvider singleton on the io scheduler, resumes on the main
 * thread and is tracked in one CompositeDisposable that onDestroy clears.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.auth.exceptions.AuthException;
import ru.zenrenix.taxophone.provider.cleaner.AppCleaner;
import ru.zenrenix.taxophone.provider.client.ClientTypeManager;
import ru.zenrenix.taxophone.provider.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.referral.ReferralProvider;
import ru.zenrenix.taxophone.util.CallUtils;
import ru.zenrenix.taxophone.view.activities.base.RestartAppActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.auth.AuthCodeFragment;
import ru.zenrenix.taxophone.view.auth.AuthStartFragment;
import ru.zenrenix.taxophone.view.dialog.DataLossDialog;
import ru.zenrenix.taxophone.view.dialog.DataLossDialog2;
import ru.zenrenix.taxophone.view.dialog.FrequentCallDialog;
import ru.zenrenix.taxophone.view.dialog.SmsSendErrorDialog;
import ru.zenrenix.taxophone.view.dialog.UnauthorizedAccessDialog;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.types.BackgroundType;

/**
 * Implements three listener interfaces so that the data loss dialog and both fragments call back
 * into this activity, which keeps the form state.
 */
public class AuthActivity extends RestartAppActivity implements DataLossDialog.DataLossDialogListener,
        AuthCodeFragment.CodeListener, AuthStartFragment.FormListener {

    private TopBarView topBarView;
    private FooterButtonView footerButtonView;
    private AuthStartFragment phoneFragment;
    private AuthCodeFragment codeFragment;

    private boolean consentChecked;
    /**
     * Form values mirrored from the fragment callbacks. Name, phone and password are stored
     * trimmed, so validation and the profile comparison see the same text.
     */
    private String name = "";
    private String phone = "";
    private String code = "";
    private String password = "";
    /**
     * Passed to register and authorize. onEmailChanged sets it from the raw, untrimmed field
     * value, so it stays true until the password field is first edited.
     */
    private boolean loginRequired = true;

    /**
     * Set only on the data loss dialog's confirm path, so the following onBackPressed skips the
     * unsaved-changes check and leaves.
     */
    private boolean exitConfirmed;
    /**
     * Set by the createDialogs callback. The next back press under unauthorized access then skips
     * showing the dialog once, and the flag is cleared.
     */
    private boolean unauthorizedDialogShown;

    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        footerButtonView = findViewById(R.id.auth_button);
        // For a guest the button starts disabled, and only updateContinueButton enables it once
        // the form reports consent.
        disableButtonIfNotAuth();

        initTopBar();

        AuthProvider auth = AuthProvider.getInstance();

        // The phone is seeded from the stored profile before the form is shown. An authorized user
        // who does not edit it therefore compares equal to getUserPhone and skips the code
        // request.
        phone = auth.getUserPhone();
        showPhoneFragment();
        // An authorized user is treated as having already given consent, so the button is not
        // blocked by the checkbox.
        if (AuthProvider.getInstance().isAuthorized()) consentChecked = true;

        updateFooterVisibility();
    }


    /**
     * The logout flag is written to the provider singleton rather than passed in the intent.
     */
    public static void startNewAuth(Context context) {
        AuthProvider.getInstance().setStartedAfterLogout(false);
        context.startActivity(new Intent(context, AuthActivity.class));
    }

    public static void startAfterLogout(Context context) {
        AuthProvider.getInstance().setStartedAfterLogout(true);
        context.startActivity(new Intent(context, AuthActivity.class));
    }

    /**
     * Checks name, then phone, then fragment form state, then password, and toasts for the first
     * failure only. For example, an empty name gives the empty-name toast even if the phone is
     * also invalid. In simplified auth the password is not checked.
     */
    private boolean validateInput() {
        String message;
        if (TextUtils.isEmpty(name)) {
            message = getString(R.string.activity_auth_empty_name_error);
        } else if (TextUtils.isEmpty(phone) || !AuthProvider.getInstance().isValidPhone(phone)) {
            message = getString(R.string.activity_auth_invalid_phone_error);
        } else if (phoneFragment.isFormValid()) {
            if (AuthProvider.getInstance().isSimplifiedAuth()
                    || AuthProvider.getInstance().isPasswordValid(password)) {
                return true;
            } else {
                message = getString(R.string.activity_auth_invalid_email_error);
            }
        } else {
            // When the fragment reports its form invalid, this returns false without a toast.
            return false;
        }

        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        return false;
    }

    private boolean isCodeEntered() {
        if (TextUtils.isEmpty(code)) {
            showEmptyCodeError();
            return false;
        }
        return true;
    }

    /**
     * The wording depends on whether the provider delivers the code by phone call.
     */
    private void showEmptyCodeError() {
        String message = AuthProvider.getInstance().isCodeByCall()
                ? getString(R.string.activity_auth_empty_code_call_request_error)
                : getString(R.string.activity_auth_empty_code_error);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void updateTitle() {
        if (topBarView != null) {
            topBarView.setTitle(getString(AuthProvider.getInstance().isAuthorized() ? R.string.activity_auth_title_after
                    : R.string.activity_auth_title_before));
            topBarView.updateTitle();
        }
    }

    private void disableButtonIfNotAuth() {
        if (!AuthProvider.getInstance().isAuthorized()) {
            footerButtonView.setEnabled(false);
        }
    }

    /**
     * Shows the change-profile text only when the user is authorized and the phone still matches
     * the stored one; a guest always gets the other text.
     */
    private void updateButtonText() {
        if (footerButtonView == null) return;

        footerButtonView.setText(AuthProvider.getInstance().isAuthorized()
                && phone.equals(AuthProvider.getInstance().getUserPhone())
                ? R.string.activity_auth_change_profile_button_text
                : R.string.activity_auth_title_no_sms);
    }

    /**
     * In simplified auth both name and phone must be non-empty as well as consent given. Otherwise
     * consent alone enables the button, and field checks wait for validateInput at click time.
     */
    private void updateContinueButton() {
        if (AuthProvider.getInstance().isSimplifiedAuth()) {
            boolean isFormEmpty = TextUtils.isEmpty(name) || TextUtils.isEmpty(phone);
            footerButtonView.setEnabled(consentChecked && !isFormEmpty);
        } else {
            footerButtonView.setEnabled(consentChecked);
        }
    }

    /**
     * Hidden only for a guest when a password is required and none is typed. For example, a guest
     * with an empty password gets GONE, and typing one character makes onEmailChanged turn it
     * VISIBLE.
     */
    private void updateFooterVisibility() {
        AuthProvider auth = AuthProvider.getInstance();
        boolean shouldHide = !auth.isAuthorized() && auth.isPasswordRequired() && TextUtils.isEmpty(password);
        footerButtonView.setVisibility(shouldHide ? View.GONE : View.VISIBLE);
    }

    private void initTopBar() {
        topBarView = findViewById(R.id.top_bar_view);

        topBarView.setClickListener(this::onTopBarBack);
        topBarView.setButtonsVisible(true, false);
        topBarView.setShouldShowTitle(true);
        updateTitle();
        topBarView.setBackgroundType(BackgroundType.SECONDARY_ACCENT);
    }

    private void onTopBarBack(View e) {
        onBackPressed();
    }

    /**
     * Resets the button text and click handler to the continue flow, which undoes
     * showCodeFragment's switch to login. The form fragment is created once and reused on later
     * calls.
     */
    private void showPhoneFragment() {
        AuthProvider auth = AuthProvider.getInstance();

        updateButtonText();

        footerButtonView.setClickListener(e -> onContinueClick(auth, e));

        if (phoneFragment == null) {
            phoneFragment = new AuthStartFragment();
            phoneFragment.setFormListener(this);
        }
        showFragment(R.id.auth_fragment_container, phoneFragment, false);
    }

    private void onContinueClick(AuthProvider auth, View e) {
        // A code is requested only when SMS confirmation is on and the phone is new for this profile
        if (auth.isSmsAuthEnabled() && (!auth.isAuthorized() || !phone.equals(auth.getUserPhone()))) {
            requestCode();
        } else {
            register();
        }
    }

    private void onEndClick(View e) {
        login();
    }

    /**
     * The parameter means enabled. False locks the fields of both fragments and puts the button
     * into progress; true undoes both. The code, authorize and register result handlers and the
     * code and authorize error handlers pass true first.
     */
    private void updateFooterLoadingProgress(boolean enable) {
        if (phoneFragment != null && phoneFragment.isAdded()) phoneFragment.setFieldsEnabled(enable);
        if (codeFragment != null && codeFragment.isAdded()) codeFragment.setFieldsEnabled(enable);
        footerButtonView.setInProgress(!enable);
    }

    /**
     * Stops before the network call if validation fails, so the button is never left in progress
     * for an invalid form.
     */
    private void requestCode() {
        if (!validateInput()) return;

        updateFooterLoadingProgress(false);
        io.reactivex.disposables.Disposable s = AuthProvider.getInstance().requestCode(name, phone).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onCodeResult, this::onCodeError);
        disposables.add(s);
    }

    /**
     * True shows the code screen; false shows the SMS error dialog.
     */
    private void onCodeResult(Boolean result) throws Exception {
        updateFooterLoadingProgress(true);
        if (result) {
            showCodeFragment();
        } else {
            showSmsError();
        }
    }

    private void showSmsError() {
        final SmsSendErrorDialog sendDialog = new SmsSendErrorDialog();
        sendDialog.show(getSupportFragmentManager(), "SMS_SEND_ERROR_DIALOG_DIALOG_TAG");
    }

    /**
     * The error is logged, then mapped by exception type to a dialog. A blacklist error goes to
     * resetFlags, whose dialog reports back to this activity. Any other type falls back to the SMS
     * error dialog.
     */
    private void onCodeError(Throwable e) throws Exception {
        updateFooterLoadingProgress(true);
        Logger.getInstance().logException(e);

        if (e instanceof AuthException.AuthTooFrequentException) {
            showTooFrequentError();
        } else if (e instanceof AuthException.AuthUnknownUserException) {
            showMobileAppNotAllowedDialog();
        } else if (e instanceof AuthException.AuthBlockedException) {
            showClientNotRegisteredDialog();
        } else if (e instanceof AuthException.AuthBlackListException) {
            resetFlags();
        } else {
            showSmsError();
        }
    }

    /**
     * A new code fragment is created on each call, and the footer button now triggers login.
     */
    private void showCodeFragment() {
        footerButtonView.setClickListener(this::onEndClick);
        footerButtonView.setText(R.string.activity_auth_end_button_text);
        codeFragment = new AuthCodeFragment();
        codeFragment.setCodeListener(this);
        showFragment(R.id.auth_fragment_container, codeFragment, false);
    }

    @Override
    public void setCode(String newCode) {
        code = newCode;
    }

    /**
     * Re-runs validateInput before the code check, so the form fields are still enforced from the
     * code screen.
     */
    private void login() {
        if (!validateInput() || !isCodeEntered()) return;

        updateFooterLoadingProgress(false);
        io.reactivex.disposables.Disposable s = AuthProvider.getInstance().authorize(phone, name, code, password, loginRequired)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onConnectivityChanged, this::logError);
        disposables.add(s);
    }

    /**
     * Skips the code step entirely. If registration fails, onRequestError starts a code request,
     * so the user continues through the code flow.
     */
    private void register() {
        if (!validateInput()) return;

        updateFooterLoadingProgress(false);
        io.reactivex.disposables.Disposable s = AuthProvider.getInstance().register(phone, name, password, loginRequired)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onConnectivityChanged, this::onRequestError);
        disposables.add(s);
    }

    private void onRequestError(Throwable e) throws Exception {
        requestCode();
    }

    /**
     * Handles both the authorize and register results. True finishes sign-in and moves to
     * InitialActivity; false only toasts the error.
     */
    private void onConnectivityChanged(Boolean result) {
        updateFooterLoadingProgress(true);
        int messageId;

        if (result) {
            messageId = R.string.activity_auth_success;
            ReferralProvider.getInstance().reset();

            AuthProvider auth = AuthProvider.getInstance();

            OrderProvider.init(OrderProvider.getInstance().getState());

            // Runs before onAuthorized, so a different client's stored data is wiped before the
            // new session is recorded.
            if (!auth.isSameClient()) AppCleaner.getInstance().clearUserData();

            auth.onAuthorized();
            // The consent given on the form is recorded for the signed-in client.
            if (consentChecked) auth.acceptPrivacyPolicy();

            InitialActivity.start(this);
            finish();

            // Runs after finish, and only when no password was entered and the provider asks for
            // one.
            if (TextUtils.isEmpty(password) && auth.isPasswordSetupRequired()) auth.requestPasswordSetup();
        } else {
            messageId = R.string.activity_end_auth_error;
        }

        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the exception message as a toast. If it equals the 102 error text, it also acts as a
     * back press. A null exception or message skips the toast but is still logged.
     */
    private void logError(Throwable e) {
        updateFooterLoadingProgress(true);
        if (e != null && e.getMessage() != null) {
            String message = e.getMessage();
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

            if (message.equals(getString(R.string.activity_end_auth_error_102))) onBackPressed();
        }

        Logger.getInstance().logException(e);
    }

    private void showTooFrequentError() {
        final FrequentCallDialog dialog = new FrequentCallDialog();
        dialog.show(getSupportFragmentManager(), "TOO_FREQUENT_ERROR_DIALOG_TAG");
    }

    @Override
    public void onNameChanged(String value) {
        name = value.trim();
        updateContinueButton();
    }

    @Override
    public void onPhoneChanged(String value) {
        phone = value.trim();
        updateContinueButton();
    }

    @Override
    public void onEmailChanged(String value) {
        // The stored password is trimmed but loginRequired uses the raw value. For example, typing
        // only spaces leaves the password empty while loginRequired becomes true.
        password = value.trim();
        updateFooterVisibility();
        loginRequired = !TextUtils.isEmpty(value);
    }

    @Override
    public void onPrivacyChecked(boolean value) {
        consentChecked = value;
        updateContinueButton();
    }

    /**
     * True only when the form differs from the stored profile and holds input beyond a bare phone
     * prefix. For example, a guest with an empty name and the phone equal to the prefix has
     * nothing to lose.
     */
    private boolean hasUnsavedChanges() {
        return isProfileChanged() && (
                !TextUtils.isEmpty(name) ||
                        (!TextUtils.isEmpty(phone) && !phone.trim().equals(AuthProvider.getInstance().getPhonePrefix())) ||
                        !TextUtils.isEmpty(password)
        );
    }

    /**
     * Null stored values compare as empty strings. The password field is compared with the email
     * saved in ClientTypeManager.
     */
    private boolean isProfileChanged() {
        String providerName = AuthProvider.getInstance().getUserName();
        String nameFromProvider = providerName == null ? "" : providerName;
        String providerPhone = AuthProvider.getInstance().getUserPhone();
        String phoneFromProvider = providerPhone == null ? "" : providerPhone;
        String passwordFromProvider = ClientTypeManager.getInstance().getSavedEmail();
        String emailFromProvider = passwordFromProvider == null ? "" : passwordFromProvider;

        return !nameFromProvider.equals(name) || !phoneFromProvider.equals(phone) ||
                !emailFromProvider.equals(password);
    }

    /**
     * Confirming sets exitConfirmed and re-enters onBackPressed, which then takes the default
     * path.
     */
    private void showDataLossDialog() {
        final DataLossDialog2 dialog = new DataLossDialog2();
        dialog.setOnConfirmListener(() -> exitWithoutConfirm());
        dialog.showSafely(getSupportFragmentManager(), "DATA_LOSS_DIALOG_TAG", this);
    }

    private void showUnauthorizedDialog() {
        UnauthorizedAccessDialog unauthorizedAccessDialog = new UnauthorizedAccessDialog();
        unauthorizedAccessDialog.showSafely(getSupportFragmentManager(), "UNAUTHORIZED_ACCESS_DIALOG_TAG", this);
    }

    private void exitWithoutConfirm() {
        exitConfirmed = true;
        onBackPressed();
    }

    /**
     * Shows the blacklist dialog with this activity as its listener.
     */
    protected void resetFlags() {
        final DataLossDialog blackListDialog = new DataLossDialog();
        blackListDialog.setListener(this);
        blackListDialog.show(getSupportFragmentManager(), "BLACK_LIST_DIALOG_TAG");
    }

    /**
     * DataLossDialog callback: retries login with the current form and code.
     */
    @Override
    public void clearPreliminaryOrder() {
        login();
    }

    @Override
    public void createDialogs() {
        unauthorizedDialogShown = true;
    }

    /**
     * DataLossDialog callback: closes the screen.
     */
    @Override
    public void onErrorAcknowledged() {
        finish();
    }

    /**
     * Dials the company phone when one is known; the activity stays open.
     */
    @Override
    public void onCallAndExit() {
        String phone = TaxiCompanyProvider.getInstance().getPhoneNumber();
        if (phone != null) {
            CallUtils.makeCall(this, phone);
        }
    }

    /**
     * Checks run in order. Unauthorized access always returns to the form. Next, the code screen
     * steps back to the form. Next come unsaved changes. Only then does the default back run.
     */
    @Override
    public void onBackPressed() {
        if (AuthProvider.getInstance().isUnauthorizedAccess()) {
            showPhoneFragment();
            if (!unauthorizedDialogShown) showUnauthorizedDialog();
            unauthorizedDialogShown = false;
        } else if (codeFragment != null && codeFragment.isAdded()) {
            showPhoneFragment();
        } else if (!exitConfirmed && hasUnsavedChanges()) {
            showDataLossDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Disposes pending subscriptions so that no result handler touches this activity's views
        // after destruction.
        disposables.clear();
        super.onDestroy();
    }
}
