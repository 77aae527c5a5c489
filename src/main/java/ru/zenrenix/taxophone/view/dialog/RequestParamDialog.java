/*
 * Shows a fixed title and message with one OK button, whose press calls onTimeConfirmed on the
 * listener. Closing by back or an outside tap calls nothing, so the listener hears only an
 * explicit confirmation.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

/**
 * Tells the user that the server changed the special vehicle request (start time or duration);
 * confirming applies the new values to the order.
 */
public class RequestParamDialog extends BaseDialog {

    public interface Listener {
        void onTimeConfirmed();
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_request_param_title)
                .setMessage(R.string.dialog_request_param_msg)
                .setPositiveButton(R.string.app_ok, this::onOkClicked)
                .create();
    }

    /**
     * The which argument is ignored; with no listener the press only closes the dialog.
     */
    private void onOkClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onTimeConfirmed();
        }
    }
}
