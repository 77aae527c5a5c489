/*
 * Leave-or-stay alert: the leave button calls OnConfirmListener.onConfirm, and the host does the
 * actual leaving there. The cancel button has no handler. Set the listener before showing, or
 * leaving only closes the dialog.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

/**
 * Warns that unsaved profile changes will be lost when the screen is left. Staying only closes
 * the dialog.
 */
public class DataLossDialog2 extends BaseDialog {

    public interface OnConfirmListener {
        void onConfirm();
    }

    /**
     * Optional; when null the leave button does nothing beyond closing the dialog.
     */
    private OnConfirmListener confirmListener;

    public void setOnConfirmListener(OnConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_data_loss_title)
                .setMessage(R.string.dialog_data_loss_msg)
                .setPositiveButton(R.string.dialog_data_loss_leave_btn, this::onLeaveClicked)
                .setNegativeButton(R.string.app_cancel, null)
                .create();
    }

    private void onLeaveClicked(DialogInterface dialog, int which) {
        if (confirmListener != null) {
            confirmListener.onConfirm();
        }
    }
}
