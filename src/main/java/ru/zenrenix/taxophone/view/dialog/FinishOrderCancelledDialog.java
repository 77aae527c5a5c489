/*
 * Warns that an order was cancelled, showing either a caller-supplied message or a default
 * resource text. A single OK button notifies the listener and closes the dialog.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

public class FinishOrderCancelledDialog extends BaseDialog {

    private String message = "";
    private FinishOrderCancelledListener listener;

    public interface FinishOrderCancelledListener {
        void onPositive();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.finish_order_cancelled_warning_title);

        // Null and empty messages both fall back to the default resource text. For example,
        // setMessage("") still shows the default warning.
        String text = TextUtils.isEmpty(message)
                ? getString(R.string.finish_order_cancelled_warning_msg)
                : message;

        return dialogBuilder
                .setMessage(text)
                .setPositiveButton(R.string.app_ok, this::onOkClicked)
                .create();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setListener(FinishOrderCancelledListener listener) {
        this.listener = listener;
    }

    /**
     * A listener must be set before the click. onPositive runs before the dialog is dismissed.
     */
    private void onOkClicked(DialogInterface dialog, int id) {
        listener.onPositive();
        dialog.dismiss();
    }
}
