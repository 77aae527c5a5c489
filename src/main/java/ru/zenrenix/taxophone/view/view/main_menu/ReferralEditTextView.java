/*
 * Lets the client enter a promo code, checks it on a background thread through ReferralProvider
 * and shows the result under the field. applyCode locks the field and swaps the apply button for a
 * progress bar. onCodeChecked or onCheckError then runs on the main thread, and each calls
 * finishCheck before anything else. checkDisposable acts as the flag of a running check: while it
 * is set, a second apply is ignored and refresh keeps the field locked. refresh reads
 * ReferralProvider each time it runs, so after an accepted code the field shows the stored state
 * rather than the typed text.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.referral.ReferralProvider;
import ru.zenrenix.taxophone.view.view.types.ReferralViewState;

/**
 * The promo (referral) code field. Apply sends the code to the server through ReferralProvider;
 * an accepted code is kept for the next order and the listener is told. A code the client has
 * already used is shown and cannot be changed.
 */
public class ReferralEditTextView extends FrameLayout {

    /**
     * Called only after the server accepted a code and it was stored, never for a rejected code or
     * an error.
     */
    public interface Listener {
        void onReferralApplied();
    }

    private EditText codeEdit;
    private Button applyButton;
    private ProgressBar progressBar;
    private TextView messageView;

    private Listener listener;
    private ReferralViewState state = ReferralViewState.IN_MENU;

    /**
     * Non-null exactly while a check is running; finishCheck sets it back to null, and applyCode
     * and refresh read it as the running flag.
     */
    private Disposable checkDisposable;

    public ReferralEditTextView(Context context) {
        super(context);
        initViews();
    }

    public ReferralEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ReferralEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Attaching to this view makes the layout's views its children, so the findViewById calls
        // below find them.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_referral_edit_text_view, this, true);
        codeEdit = findViewById(R.id.referral_edit_code);
        applyButton = findViewById(R.id.referral_edit_apply);
        progressBar = findViewById(R.id.referral_edit_progress);
        messageView = findViewById(R.id.referral_edit_message);

        applyButton.setOnClickListener(view -> applyCode());
        codeEdit.setOnEditorActionListener((view, actionId, event) -> onEditorAction(actionId));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Where the field is shown. IN_MENU is the only place so far, so the state changes nothing yet.
     */
    public void setState(ReferralViewState state) {
        this.state = state;
        refresh();
    }

    /**
     * Shows the code the client has used, or the code kept for the next order.
     */
    public void refresh() {
        ReferralProvider provider = ReferralProvider.getInstance();
        // A used code takes priority over anything typed: the field shows the provider's info and
        // stays locked, whatever checkDisposable holds.
        if (provider.isReferralCodeUsed()) {
            codeEdit.setText(provider.getAlreadyUsedInfo());
            setEditable(false);
            showMessage(getContext().getString(R.string.activity_referral_code_checked_title));
        } else {
            // Only an empty field is filled from the stored code, so text the client is typing is
            // not replaced when refresh runs again.
            if (TextUtils.isEmpty(codeEdit.getText()) && !TextUtils.isEmpty(provider.getReferralCode())) {
                codeEdit.setText(provider.getReferralCode());
            }
            // Keeps the field locked while a check runs; once finishCheck has cleared
            // checkDisposable, this unlocks it.
            setEditable(checkDisposable == null);
        }
    }

    private void applyCode() {
        // For example, "  ABC12 " is sent as "ABC12", while a field of only spaces becomes empty
        // and nothing is sent.
        String code = codeEdit.getText().toString().trim();
        // A second tap or Done during a running check is ignored, so one code never has two
        // requests in flight.
        if (TextUtils.isEmpty(code) || checkDisposable != null) {
            return;
        }
        hideKeyboard();
        // Locking before the request starts keeps the code from being edited while it is checked.
        setEditable(false);
        progressBar.setVisibility(View.VISIBLE);
        applyButton.setVisibility(View.INVISIBLE);
        messageView.setVisibility(View.GONE);

        // The request runs on the io scheduler and both callbacks on the main thread, because they
        // touch views; the code captured here, not the field's later text, is what gets stored on
        // success.
        checkDisposable = ReferralProvider.getInstance().checkReferralCode(code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(accepted -> onCodeChecked(code, accepted), this::onCheckError);
    }

    private void onCodeChecked(String code, boolean accepted) {
        // Must come first: it clears checkDisposable, so the refresh below unlocks the field
        // instead of keeping it locked.
        finishCheck();
        if (accepted) {
            // Stored before refresh, so refresh reads the new code from the provider.
            ReferralProvider.getInstance().setReferralCode(code);
            showMessage(getContext().getString(R.string.activity_referral_code_checked_title));
            refresh();
            if (listener != null) {
                listener.onReferralApplied();
            }
        } else {
            // The rejected code stays in the unlocked field, so the client can correct it.
            showMessage(getContext().getString(R.string.referral_edit_error));
            setEditable(true);
        }
    }

    private void onCheckError(Throwable throwable) {
        // The client sees an error the same way as a rejected code; only the log tells the two
        // apart.
        Logger.getInstance().logException(throwable);
        finishCheck();
        showMessage(getContext().getString(R.string.referral_edit_error));
        setEditable(true);
    }

    private void finishCheck() {
        checkDisposable = null;
        progressBar.setVisibility(View.GONE);
        applyButton.setVisibility(View.VISIBLE);
    }

    private void setEditable(boolean editable) {
        codeEdit.setEnabled(editable);
        applyButton.setEnabled(editable);
    }

    private void showMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    /**
     * Only Done applies the code; returning false for other actions leaves them to the field's
     * default handling.
     */
    private boolean onEditorAction(int actionId) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            applyCode();
            return true;
        }
        return false;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(codeEdit.getWindowToken(), 0);
        }
        // Focus is dropped as well as the keyboard, so the cursor leaves the locked field during
        // the check.
        codeEdit.clearFocus();
    }

    /**
     * A check still running is dropped; its answer would reach a view no longer shown.
     */
    @Override
    protected void onDetachedFromWindow() {
        // A disposed check runs neither callback, so finishCheck here is what hides the progress
        // and restores the button; the field stays locked until refresh or setState runs.
        if (checkDisposable != null) {
            checkDisposable.dispose();
            finishCheck();
        }
        super.onDetachedFromWindow();
    }
}
