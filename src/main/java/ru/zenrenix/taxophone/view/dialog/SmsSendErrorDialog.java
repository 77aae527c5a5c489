/*
 * Shows an error alert whose message depends on AuthProvider's delivery mode at the moment the
 * dialog is created. Its plain OK button only closes it.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

/**
 * Tells the user that the confirmation code could not be sent.
 */
public class SmsSendErrorDialog extends BaseDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The wording follows the way the code is delivered: by SMS or by a call.
        int messageId = AuthProvider.getInstance().isCodeByCall()
                ? R.string.dialog_code_call_error_msg
                : R.string.dialog_sms_send_error_msg;

        // No listener exists, so every way of closing the dialog has the same effect.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.activity_end_auth_error)
                .setMessage(messageId)
                .setPositiveButton(R.string.app_ok, null)
                .create();
    }
}
