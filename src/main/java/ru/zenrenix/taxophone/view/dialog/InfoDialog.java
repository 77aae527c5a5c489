/*
 * Builds its message once, when the dialog is created, from the phone number TaxiCompanyProvider
 * holds at that moment, and reports the OK press to InfoListener.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

/**
 * One-time information about ordering in the app, with the taxi company's phone when it is known.
 */
public class InfoDialog extends BaseDialog {

    public interface InfoListener {
        void onInfoClosed();
    }

    private InfoListener listener;

    public void setListener(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String phone = TaxiCompanyProvider.getInstance().getPhoneNumber();
        // Example: a null or empty phone gives the plain message; any other value is formatted
        // into the message with the phone.
        String message = TextUtils.isEmpty(phone)
                ? getString(R.string.dialog_info_msg)
                : getString(R.string.dialog_info_msg_with_phone, phone);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_info_title)
                .setMessage(message)
                .setPositiveButton(R.string.app_ok, this::onOkClicked)
                .create();
    }

    /**
     * Only the OK button reports closing; without a listener it just closes the dialog.
     */
    private void onOkClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onInfoClosed();
        }
    }
}
