/*
 * Reports that the account balance is too low, putting the current client's balance into the
 * message, and forwards the single button press to an optional listener.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client.ClientTypeManager;
import ru.zenrenix.taxophone.provider.client.models.ClientInfo;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

public class InsufficientFundsDialog extends BaseDialog
{
    /**
     * Nullable because every use is null-checked; showing the dialog without a listener just
     * closes it on the button.
     */
    @Nullable
    private InsufficientFundsListener listener;

    /**
     * Reads the current client from the ClientTypeManager singleton and fills the resource's
     * format placeholders with getBalance() through String.format. This happens once, at creation,
     * so a later balance change is not shown until the dialog is recreated.
     */
    @NonNull
    private String buildMessage()
    {
        ClientInfo clientInfo = ClientTypeManager.getInstance().getCurrentClientInfo();

        if (clientInfo != null)
        {
            return String.format(getResources().getString(R.string.cashless_insufficient_funds_msg), clientInfo.getBalance());
        }

        // With no current client info, the dialog shows only its title and button, with an empty
        // message.
        return "";
    }

    private void onPositiveClicked(DialogInterface dialogArg, int which)
    {
        if (listener != null)
        {
            listener.onInsufficientFundsDialogPositiveClicked();
        }
    }

    public void setListener(@NonNull InsufficientFundsListener listener)
    {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(buildMessage())
                .setPositiveButton(R.string.app_error_dialog_btn, (dialogArg, which) -> onPositiveClicked(dialogArg, which))
                .create();

        return dialog;
    }

    public interface InsufficientFundsListener
    {
        void onInsufficientFundsDialogPositiveClicked();
    }
}
