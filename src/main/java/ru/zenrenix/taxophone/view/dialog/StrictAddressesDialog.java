/*
 * Reads the failed addresses from OrderProvider when the dialog is created, formats them into the
 * message string, and reports the OK press to the listener. Back or an outside tap closes it
 * without calling the listener.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

/**
 * Tells the user that an address of the order has no point on the map, so the order cannot be
 * placed until it is chosen again.
 */
public class StrictAddressesDialog extends BaseDialog {

    public interface StrictAddressesDialogListener {
        void onStrictAddressesDialogClosed();
    }

    private StrictAddressesDialogListener listener;

    public void setListener(StrictAddressesDialogListener listener) {
        this.listener = listener;
    }

    /**
     * The failed addresses are those the last strict check recorded; they are read when the
     * dialog is built.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String addresses = OrderProvider.getInstance().getArrivalErrors();

        // A null list of errors is formatted as an empty string rather than the word null.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_strict_addresses_title)
                .setMessage(getString(R.string.dialog_strict_addresses_msg, addresses != null ? addresses : ""))
                .setPositiveButton(R.string.app_ok, this::onOkClicked)
                .create();
    }

    /**
     * The listener is notified only here, from the OK button.
     */
    private void onOkClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onStrictAddressesDialogClosed();
        }
    }
}
