package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/**
 * Tells the user the point is outside the service radius and tracks its visibility in the active
 * flag.
 */
public class NotInRadiusDialog extends CancelAwareDialog
{
    private NotInRadiusListener listener;

    private void onCancelled(DialogInterface dialog)
    {
        active = false;
    }

    /**
     * The listener is notified before the flag is cleared and the dialog is dismissed.
     */
    private void onPositiveClicked(DialogInterface dialog, int which)
    {
        if (listener != null)
        {
            listener.onConfirmed();
        }

        active = false;
        // Dismiss also runs onDismissed, which clears the same flag again without harm.
        dialog.dismiss();
    }

    private void onDismissed(DialogInterface dialog)
    {
        active = false;
    }

    private void onShown(DialogInterface dialog)
    {
        active = true;
    }

    public void setListener(NotInRadiusListener listener)
    {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.not_in_radius_of_taxi)
                .setPositiveButton(R.string.app_ok, (dialogArg, which) -> {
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

    public interface NotInRadiusListener
    {
        void onConfirmed();
    }
}
