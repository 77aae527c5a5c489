/*
 * Lets the user either cancel the current order or keep it. Each choice tells the listener
 * onConfirmed first and then the specific outcome. The inherited active flag is set when the
 * dialog appears and cleared by either button, by dismiss and by cancel, so it is true only while
 * the dialog is on screen.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

public class CancelOrderDialog extends CancelAwareDialog
{
    private CancelOrderListener listener;

    private void onCancelled(DialogInterface dialog)
    {
        active = false;
    }

    /**
     * Runs for the cancel-order outcome: onConfirmed is called before onCancelOrder, so a listener
     * can do shared handling before the specific action.
     */
    private void onPositiveClicked(DialogInterface dialog, int which)
    {
        if (listener != null)
        {
            listener.onConfirmed();
            listener.onCancelOrder();
        }

        // Cleared even when no listener is set, so the flag never stays true after a button press.
        active = false;
    }

    private void onDismissed(DialogInterface dialog)
    {
        active = false;
    }

    /**
     * Runs for the keep-order outcome; onConfirmed again comes first, then onKeepOrder.
     */
    private void onNegativeClicked(DialogInterface dialog, int which)
    {
        if (listener != null)
        {
            listener.onConfirmed();
            listener.onKeepOrder();
        }

        active = false;
    }

    private void onShown(DialogInterface dialog)
    {
        active = true;
    }

    public void setListener(CancelOrderListener listener)
    {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The slots are crossed over. The builder's positive button runs onNegativeClicked (keep
        // order), and its negative button, labelled with app_cancel, runs onPositiveClicked
        // (cancel order). The method names follow the listener outcome, not the button slot.
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.phone_to_dial_dialog_error)
                .setPositiveButton(R.string.phone_to_dial_dialog_error_positive_btn, (dialogArg, which) -> {
                    onNegativeClicked(dialogArg, which);
                })
                .setNegativeButton(R.string.app_cancel, (dialogArg, which) -> {
                    onPositiveClicked(dialogArg, which);
                })
                .create();

        // These hooks set active when the window appears and clear it on dismiss or cancel,
        // covering closes that do not go through a button.
        dialog.setOnShowListener(dialogArg -> {
            onShown(dialogArg);
        });
        dialog.setOnDismissListener(dialogArg -> {
            onDismissed(dialogArg);
        });
        dialog.setOnCancelListener(dialogArg -> {
            onCancelled(dialogArg);
        });

        return dialog;
    }

    public interface CancelOrderListener
    {
        void onConfirmed();

        void onCancelOrder();

        void onKeepOrder();
    }
}
