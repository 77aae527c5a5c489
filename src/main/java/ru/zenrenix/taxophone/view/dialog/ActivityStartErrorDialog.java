/*
 * Shows a one-button alert saying the mobile app may not be started, and reports the button press
 * to an optional listener registered through setListener.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

public class ActivityStartErrorDialog extends BaseDialog
{
    private ErrorDialogListener listener;

    /**
     * With no listener set, the press does nothing here, and the dialog still closes because
     * AlertDialog buttons dismiss it after their click handler runs.
     */
    private void onPositiveClicked(DialogInterface dialog, int which)
    {
        if (listener != null)
        {
            listener.onErrorAcknowledged();
        }
    }

    public void setListener(ErrorDialogListener listener)
    {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.activity_start_mobile_app_not_allowed)
                .setPositiveButton(R.string.app_error_dialog_btn, (dialogArg, which) -> {
                    this.onPositiveClicked(dialogArg, which);
                })
                .create();

        return dialog;
    }

    /**
     * The host implements this to learn that the user pressed the button. It takes no arguments,
     * so it cannot tell which dialog instance fired.
     */
    public interface ErrorDialogListener
    {
        void onErrorAcknowledged();
    }
}
