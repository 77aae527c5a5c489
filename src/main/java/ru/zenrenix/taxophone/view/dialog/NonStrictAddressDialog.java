package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;

/**
 * Предупреждение о нестрогой проверке адресов заказа.
 */
public class NonStrictAddressDialog extends CancelAwareDialog
{
    private NonStrictAddressListener listener;

    private void onCancelled(DialogInterface dialog)
    {
        active = false;
    }

    /**
     * The listener receives onConfirmed first, then onAddressesAccepted.
     */
    private void onPositiveClicked(DialogInterface dialog, int which)
    {
        if (listener != null)
        {
            listener.onConfirmed();
            listener.onAddressesAccepted();
        }

        // The flag is cleared even without a listener, matching the dismiss and cancel paths.
        active = false;
    }

    private void onDismissed(DialogInterface dialog)
    {
        active = false;
    }

    private void onShown(DialogInterface dialog)
    {
        active = true;
    }

    public void setListener(NonStrictAddressListener listener)
    {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The address list is read once, when the dialog is built, and inserted into the message
        // text.
        String addresses = OrderProvider.getInstance().getNonStrictAddresses();

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(getString(R.string.dialog_non_strict_addresses_check_alert, addresses))
                .setNeutralButton(R.string.app_ok, (dialogArg, which) -> {
                    onPositiveClicked(dialogArg, which);
                })
                .create();

        // The flag becomes true only once the dialog is actually displayed; every close path
        // resets it.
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

    public interface NonStrictAddressListener
    {
        void onConfirmed();

        void onAddressesAccepted();
    }
}
