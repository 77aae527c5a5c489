/*
 * First step where the user types the confirmation code. The hint depends on whether AuthProvider
 * says the code comes by call or by SMS. Each edit sends the trimmed text to the CodeListener, the
 * keyboard's Done action calls clearPreliminaryOrder, and the change-phone link calls
 * createDialogs and then goes back. The listener is optional, and every call to it checks for
 * null.
 */
package ru.zenrenix.taxophone.view.auth;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.view.auth.base.BaseAuthFragment;

/**
 * Second sign-in step: the confirmation code sent by SMS or dictated by a call. Every change of
 * the code goes to the listener; "Done" on the keyboard submits it.
 */
public class AuthCodeFragment extends BaseAuthFragment {

    /**
     * The names are the ones the sign-in screen implements.
     */
    public interface CodeListener {
        /**
         * The code as typed so far.
         */
        void setCode(String newCode);

        /**
         * The user submitted the code.
         */
        void clearPreliminaryOrder();

        /**
         * The user goes back to change the phone number; the screen's access warning is not
         * needed on this way back.
         */
        void createDialogs();
    }

    /**
     * Can stay null. The fragment then still works, but nothing outside it learns of the code.
     */
    private CodeListener codeListener;
    private EditText codeEdit;
    private TextView changePhoneView;

    public void setCodeListener(CodeListener codeListener) {
        this.codeListener = codeListener;
    }

    /**
     * Must not be called before onViewCreated, because both views are null until then.
     */
    @Override
    public void setFieldsEnabled(boolean enabled) {
        codeEdit.setEnabled(enabled);
        changePhoneView.setEnabled(enabled);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_auth_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView hintView = view.findViewById(R.id.auth_code_hint);
        codeEdit = view.findViewById(R.id.auth_code_edit);
        changePhoneView = view.findViewById(R.id.auth_code_change_phone);

        // The hint follows the way the code was delivered.
        hintView.setText(AuthProvider.getInstance().isCodeByCall()
                ? R.string.fragment_auth_code_call_hint
                : R.string.fragment_auth_code_sms_hint);

        // Only onTextChanged does work. The other two callbacks are empty because the whole text
        // is forwarded at that point.
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (codeListener != null) {
                    // Trimmed on every keystroke, so " 1234 " reaches the listener as "1234".
                    // Clearing the field sends an empty string.
                    codeListener.setCode(s.toString().trim());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        codeEdit.setOnEditorActionListener(this::onEditorAction);
        changePhoneView.setOnClickListener(this::onChangePhoneClicked);

        // Focus goes to the code field at once so the user can start typing.
        codeEdit.requestFocus();
    }

    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Returning true consumes the Done action. For any other action, or with no listener,
        // false lets the system handle it as usual.
        if (actionId == EditorInfo.IME_ACTION_DONE && codeListener != null) {
            codeListener.clearPreliminaryOrder();
            return true;
        }
        return false;
    }

    /**
     * Going back to the phone step is the screen's own back action.
     */
    private void onChangePhoneClicked(View view) {
        if (codeListener != null) {
            // The listener hears about it before the back press, while this screen is still
            // showing.
            codeListener.createDialogs();
        }
        // Goes back even when no listener is set.
        requireActivity().onBackPressed();
    }
}
