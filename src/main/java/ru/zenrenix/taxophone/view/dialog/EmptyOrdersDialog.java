/*
 * Informational alert built from fixed resources; its only button, OK, has no handler, so closing
 * it reports nothing to the host.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

/**
 * Tells the user that the chosen special vehicle request has no orders to show.
 */
public class EmptyOrdersDialog extends BaseDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.bundles_title)
                .setMessage(R.string.dialog_empty_orders_msg)
                .setPositiveButton(R.string.app_ok, null)
                .create();
    }
}
