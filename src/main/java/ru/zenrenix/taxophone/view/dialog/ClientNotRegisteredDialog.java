/*
 * One-button alert built from fixed string resources; OK has no handler and only closes it, so
 * nothing is reported back to the host.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

/**
 * Tells the user that the account is blocked by the taxi company.
 */
public class ClientNotRegisteredDialog extends BaseDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.data_loss_dialog_title)
                .setMessage(R.string.dialog_client_not_registered_msg)
                .setPositiveButton(R.string.app_ok, null)
                .create();
    }
}
