/*
 * Shows a non-cancelable alert whose single OK button calls onRetryRequested on the listener, so
 * the only way out passes through that callback.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

/**
 * Tells the user that special vehicles cannot be ordered here; the only answer leaves the screen
 * through the listener.
 */
public class TransportNotAvailableDialog extends BaseDialog {

    public interface Listener {
        void onRetryRequested();
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Not cancelable: back would leave the user on a screen without content.
        setCancelable(false);

        // setCancelable is called on the fragment before the dialog is returned, so the fragment
        // applies it to the new dialog, and back and outside taps are ignored.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_transport_not_available_title)
                .setMessage(R.string.dialog_transport_not_available_msg)
                .setPositiveButton(R.string.app_ok, this::onOkClicked)
                .create();
    }

    /**
     * With no listener, the press only closes the dialog.
     */
    private void onOkClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onRetryRequested();
        }
    }
}
