/*
 * Shows the first authentication form, with name, masked phone, email and a privacy consent
 * checkbox, and forwards each edit to a FormListener. onViewCreated fills name and phone from
 * saved AuthProvider values and sets up the checkbox. It then calls loadAuthData, which configures
 * the email section either at once or after client types load asynchronously. In login-only mode
 * the email views are hidden; otherwise a required hint tracks whether the email is empty, unless
 * email is optional. A pending load is disposed in onStop and restarted in onStart, and while
 * consent is required a PaymentAuthFragment is placed in the policy container on each resume.
 */
package ru.zenrenix.taxophone.view.auth;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.transition.TransitionManager;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.auth.mask.PhoneMaskConstants;
import ru.zenrenix.taxophone.provider.client.ClientTypeManager;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.view.auth.base.BaseAuthFragment;

public class AuthStartFragment extends BaseAuthFragment implements PaymentAuthFragment.PrivacyConsentView {

    public interface FormListener {
        void onPhoneChanged(String phone);
        void onNameChanged(String name);
        void onEmailChanged(String email);
        void onPrivacyChecked(boolean isChecked);
    }

    private EditText nameEdit;
    private EditText phoneEdit;
    private EditText emailEdit;
    private TextView emailDescView;
    private TextView emailRequiredHintView;

    /**
     * Should be set before onViewCreated. Initial name and phone values are pushed to it then, and
     * the checkbox listener is installed only if it is non-null at that moment.
     */
    private FormListener formListener;

    /**
     * Non-null only while a client-type load is pending or was cut off by onStop. Both load
     * callbacks reset it to null, so onStart retries only unfinished loads.
     */
    private io.reactivex.disposables.Disposable loadSubscription;
    private CheckBox privacyCheckBox;

    private void onPrivacyCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // This runs only through the listener installed when formListener was already set.
        formListener.onPrivacyChecked(isChecked);
    }

    private void setPhoneText(String phoneMask) {
        if (phoneMask != null) {
            // Keeps the mask up to and including its first opening parenthesis, so "+1 (xxx) xxx"
            // becomes "+1 (". A mask without one is written whole. The cursor then moves to the
            // end so typing continues after the prefix.
            String mask = phoneMask.replaceAll("\\(.*", "\\(");
            phoneEdit.setText(mask);
            phoneEdit.setSelection(phoneEdit.getText().toString().length());
            phoneEdit.setHintTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.black));
        }
    }

    private void onLoadError(Throwable ex) throws Exception {
        loadSubscription = null;
        Logger.getInstance().logException(ex);
        // Contact fields are still set up after a failure, just as after success.
        setupContactFields();
    }

    private void onDataLoaded(List clientTypes) throws Exception {
        loadSubscription = null;
        setupContactFields();
    }

    private void addPrivacyFragment(PaymentAuthFragment fragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.privacy_policy_message, fragment);
        transaction.commitNow();
    }

    private void loadAuthData() {
        // Only a registered user who isn't login-only waits for client types, which load on an io
        // thread and are handled on the main thread. Every other case sets up the contact fields
        // at once.
        if (AuthProvider.getInstance().isLoginOnly()) {
            setupContactFields();
        } else if (AuthProvider.getInstance().isRegistered()){
            loadSubscription = ClientTypeManager.getInstance().loadClientTypes()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(clientTypes -> onDataLoaded(clientTypes),
                            ex -> onLoadError(ex));
        } else {
            setupContactFields();
        }
    }

    private void setupPhoneMask(final String phoneMask) {

        // Маска для телефона
        ru.tinkoff.decoro.slots.Slot[] slots = phoneMask == null ? ru.tinkoff.decoro.slots.PredefinedSlots.SINGLE_SLOT :
                new ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser()
                    .parseSlots(phoneMask.replace(PhoneMaskConstants.SERVER_DIGIT_PLACEHOLDER, PhoneMaskConstants.DIGIT_PLACEHOLDER));

        ru.tinkoff.decoro.watchers.FormatWatcher phoneMatcher = new ru.tinkoff.decoro.watchers.MaskFormatWatcher(
                ru.tinkoff.decoro.MaskImpl.createTerminated(slots));
        phoneMatcher.installOn(phoneEdit);
        phoneMatcher.setCallback(new ru.tinkoff.decoro.FormattedTextChangeListener() {
            @Override
            public void onTextFormatted(ru.tinkoff.decoro.watchers.FormatWatcher mask, String extractedValue) {
                // When the input is cleared, the mask prefix is written back, so an emptied field
                // starts from the prefix again.
                if(TextUtils.isEmpty(extractedValue))
                    setPhoneText(phoneMask);

                if(formListener != null)
                    formListener.onPhoneChanged(extractedValue);
            }

            @Override
            public boolean beforeFormatting(String oldValue, String newValue) {
                return false;
            }
        });
    }

    private void setEmailRequiredVisible(boolean isEmpty) {
        // Animates the parent layout so the hint appears or disappears smoothly. The argument
        // means the email is empty, which shows the hint.
        ViewGroup parent = (ViewGroup) emailRequiredHintView.getParent();
        TransitionManager.beginDelayedTransition(parent);
        emailRequiredHintView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    private void setupFields() {
        setupNameField();
        setupPhoneField();
    }

    private void setupContactFields() {
        setupEmailField();
        setupEmailDescription();
        setupEmailHint();
    }

    private void setupPrivacyListener() {
        if (formListener != null) {
            privacyCheckBox.setOnCheckedChangeListener((buttonView, isChecked)
                    -> onPrivacyCheckedChanged(buttonView, isChecked));
        }
    }

    private void showPrivacyPolicy() {
        PaymentAuthFragment fragment = new PaymentAuthFragment();
        fragment.setConsentView(this);
        addPrivacyFragment(fragment);
    }

    private void setupNameField() {
        setNameHint();
        String name = AuthProvider.getInstance().getSavedName();
        if (!TextUtils.isEmpty(name)) {
            nameEdit.setText(name);
            if (formListener != null) {
                formListener.onNameChanged(name);
            }
        }

        // The watcher is added after the saved name is set. The saved name therefore reaches the
        // listener only through the explicit call above, while later edits arrive trimmed.
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(formListener != null)
                    formListener.onNameChanged(s.toString().trim());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void setupPhoneField() {
        String phone = AuthProvider.getInstance().getSavedPhone();
        String phoneMask = AuthProvider.getInstance().getPhoneMask();
        // The mask watcher goes on first so the saved phone set below is formatted by it. The
        // listener then also receives the saved string exactly as stored.
        setupPhoneMask(phoneMask);
        if (!TextUtils.isEmpty(phone)) {
            phoneEdit.setText(phone);
            phoneEdit.setSelection(phoneEdit.getText().toString().length());

            if (formListener != null) {
                formListener.onPhoneChanged(phone);
            }
        }
        else {
            setPhoneText(phoneMask);
        }
        setPhoneImeOptions();
    }

    private void setPhoneImeOptions() {
        // Login-only hides the email field, so the keyboard offers Done instead of moving on to
        // the next field.
        if (AuthProvider.getInstance().isLoginOnly()) {
            phoneEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        } else {
            phoneEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
    }

    private void setupEmailField() {
        if (AuthProvider.getInstance().isLoginOnly()) {
            emailEdit.setVisibility(View.GONE);
            return;
        }

        // The watcher is attached before the saved email is written, so that setText already
        // reports the email and updates the required hint.
        emailEdit.addTextChangedListener(createEmailWatcher());

        String email = ClientTypeManager.getInstance().getSavedEmail();
        if (!TextUtils.isEmpty(email)) {
            emailEdit.setText(email);
        }

        emailEdit.setVisibility(View.VISIBLE);
        setEmailHint();
    }

    private void setupEmailDescription() {
        if (AuthProvider.getInstance().isLoginOnly()) {
            emailDescView.setVisibility(View.GONE);
        } else {
            emailDescView.setVisibility(View.VISIBLE);
            setEmailDescription();
        }
    }

    private void setupEmailHint() {
        AuthProvider provider = AuthProvider.getInstance();
        // Hidden when email is not asked for or is optional. Otherwise it is shown only while the
        // trimmed text is empty, so "  " counts as empty.
        if (provider.isLoginOnly() || provider.isEmailOptional()) {
            emailRequiredHintView.setVisibility(View.GONE);
            return;
        }

        setEmailRequiredHint();

        String email = emailEdit.getText().toString().trim();
        setEmailRequiredVisible(TextUtils.isEmpty(email));
    }

    private TextWatcher createEmailWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence chars, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence chars, int start, int before, int count) {
                // Reports the raw, untrimmed text, while the hint check below trims it.
                if (formListener != null) {
                    formListener.onEmailChanged(chars.toString());
                }

                setEmailRequiredVisible(TextUtils.isEmpty(chars.toString().trim()));
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };
    }

    private void setNameHint() {
        if (nameEdit != null) {
            nameEdit.setHint(R.string.fragment_auth_start_edit_how_to_contacte_hint);
        }
    }

    private void setEmailHint() {
        if (emailEdit != null) {
            emailEdit.setHint(R.string.fragment_auth_start_edit_email_hint);
        }
    }

    private void setEmailDescription() {
        if (emailDescView != null) {
            emailDescView.setText(R.string.fragment_auth_start_edit_email_desc);
        }
    }

    private void setEmailRequiredHint() {
        if (emailRequiredHintView != null) {
            emailRequiredHintView.setText(R.string.fragment_auth_start_edit_email_required_hint);
        }
    }

    private void updatePrivacyCheckBox() {
        privacyCheckBox.setVisibility(isPrivacyRequired() ? View.VISIBLE : View.GONE);
    }

    private boolean isPrivacyRequired() {
        AuthProvider authProvider = AuthProvider.getInstance();
        // True for any unregistered user, or for a registered one who hasn't accepted the policy.
        return  !authProvider.isRegistered() || !authProvider.isPrivacyAccepted();
    }

    public void setFormListener(FormListener formListener) {
        this.formListener = formListener;
    }

    public void setFieldsEnabled(boolean enabled) {
        // Needs the view to exist, since all four views are used without null checks.
        nameEdit.setEnabled(enabled);
        phoneEdit.setEnabled(enabled);
        emailEdit.setEnabled(enabled);
        privacyCheckBox.setEnabled(enabled);
    }

    public boolean isFormValid() {
        AuthProvider authProvider = AuthProvider.getInstance();
        // Registered users pass without the checkbox; anyone else must tick it.
        return authProvider.isRegistered() || privacyCheckBox.isChecked();
    }

    @Override
    public void showPrivacyCheckBox() {
        // Called back by the policy fragment through PrivacyConsentView, and can show the box even
        // after updatePrivacyCheckBox hid it.
        privacyCheckBox.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPrivacyHidden() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_auth_start, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nameEdit = (EditText) view.findViewById(R.id.auth_start_edit_name);
        phoneEdit = (EditText) view.findViewById(R.id.auth_start_edit_phone);
        emailEdit = (EditText) view.findViewById(R.id.auth_start_edit_email);
        emailDescView = (TextView) view.findViewById(R.id.auth_start_edit_email_hint);
        emailRequiredHintView = (TextView) view.findViewById(R.id.auth_start_empty_email_hint);

        // Name and phone are filled before the checkbox is found. Contact fields come last because
        // they may wait for the asynchronous load.
        setupFields();

        privacyCheckBox = view.findViewById(R.id.privacy_message_accept);
        privacyCheckBox.setText(R.string.privacy_policy_title);

        setupPrivacyListener();
        updatePrivacyCheckBox();

        loadAuthData();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A load cut off by onStop before it finished is started again.
        if (loadSubscription != null && loadSubscription.isDisposed()) {
            loadAuthData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isPrivacyRequired()) {
            // replace with commitNow swaps in a fresh policy fragment synchronously on each resume
            // while consent is still required, so repeated resumes don't stack copies.
            showPrivacyPolicy();
        }
    }

    @Override
    public void onStop() {
        if (loadSubscription != null) {
            // Disposing leaves loadSubscription non-null and disposed, which is the state onStart
            // checks to restart the load.
            loadSubscription.dispose();
        }
        super.onStop();
    }
}
