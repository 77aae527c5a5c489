/*
 * Informational alert built from fixed resources; its single OK button has no handler, so closing
 * it reports nothing to the host.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

/**
 * Tells the user that the order has no addresses yet.
 */
public class EmptyAddressesDialog extends BaseDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.dialog_empty_addresses_msg)
                .setPositiveButton(R.string.app_ok, null)
                .create();
    }
}
