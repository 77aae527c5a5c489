/*
 * Offers three answers in one alert and maps each button to one listener callback: positive to
 * onResend, negative to onCancelled, neutral to onConfirmed. Only button presses are reported; a
 * back press or an outside tap closes the dialog without calling the listener.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

/**
 * Shown when a chat message could not be sent for lack of a connection: send it again, give up,
 * or reload the messages.
 */
public class NonStrictAddressesDialog extends BaseDialog {

    public interface Listener {
        /**
         * Reload the messages.
         */
        void onConfirmed();

        /**
         * Send the message again.
         */
        void onResend();

        /**
         * Give up sending.
         */
        void onCancelled();
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Each handler is bound by method reference. AlertDialog dismisses itself after any of its
        // buttons, so each callback runs as the dialog closes.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.error_not_connected)
                .setMessage(R.string.dialog_message_send_error_msg)
                .setPositiveButton(R.string.dialog_message_send_error_resend_btn, this::onResendClicked)
                .setNegativeButton(R.string.app_cancel, this::onCancelClicked)
                .setNeutralButton(R.string.dialog_message_send_error_reload_btn, this::onReloadClicked)
                .create();
    }

    private void onResendClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onResend();
        }
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onCancelled();
        }
    }

    /**
     * The neutral button's handler calls onConfirmed, so reload is reported under that name.
     */
    private void onReloadClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onConfirmed();
        }
    }
}
