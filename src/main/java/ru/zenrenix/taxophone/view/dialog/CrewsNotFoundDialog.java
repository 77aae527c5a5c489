/*
 * One-button alert that reports its OK press to CrewsNotFoundDialogListener, so the host can react
 * after the message is read. With no listener set, OK only closes the dialog.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

/**
 * Tells the user that no car is free for an urgent order right now.
 */
public class CrewsNotFoundDialog extends BaseDialog {

    public interface CrewsNotFoundDialogListener {
        void onCrewsNotFoundDialogClosed();
    }

    private CrewsNotFoundDialogListener listener;

    public void setListener(CrewsNotFoundDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.available_crews_no_available_crews)
                .setMessage(R.string.dialog_crews_not_found_msg)
                .setPositiveButton(R.string.app_ok, this::onOkClicked)
                .create();
    }

    /**
     * Only the OK button calls the listener.
     */
    private void onOkClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onCrewsNotFoundDialogClosed();
        }
    }
}
