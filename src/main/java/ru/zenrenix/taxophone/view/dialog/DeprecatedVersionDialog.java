/*
 * Two-button alert that maps update to onUpdate and exit to onExit on DeprecatedVersionListener.
 * The dialog itself neither opens an update nor closes the app. Without a listener, both buttons
 * only close it.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

/**
 * Tells the user that this version of the app is no longer supported. The host decides what
 * updating and exiting do.
 */
public class DeprecatedVersionDialog extends BaseDialog {

    public interface DeprecatedVersionListener {
        void onUpdate();

        void onExit();
    }

    /**
     * Optional; each handler checks it for null before calling.
     */
    private DeprecatedVersionListener listener;

    public void setListener(DeprecatedVersionListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_deprecated_version_title)
                .setMessage(R.string.dialog_deprecated_version_msg)
                .setPositiveButton(R.string.dialog_deprecated_version_update_btn, this::onUpdateClicked)
                .setNegativeButton(R.string.dialog_network_error_exit, this::onExitClicked)
                .create();
    }

    private void onUpdateClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onUpdate();
        }
    }

    private void onExitClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onExit();
        }
    }
}
