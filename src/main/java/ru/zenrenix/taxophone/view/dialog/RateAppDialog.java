/*
 * Asks the user to rate the app, with the app name inserted into the message, and maps the rate,
 * later and decline buttons one to one onto the listener's three callbacks. Without a listener,
 * every button only closes the dialog.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

public class RateAppDialog extends BaseDialog
{
    private RateAppListener listener;

    private void onNegativeClicked(DialogInterface dialog, int which)
    {
        if (listener != null)
        {
            listener.onDeclineClicked();
        }
    }

    private void onNeutralClicked(DialogInterface dialog, int which)
    {
        if (listener != null)
        {
            listener.onLaterClicked();
        }
    }

    private void onPositiveClicked(DialogInterface dialog, int which)
    {
        if (listener != null)
        {
            listener.onRateClicked();
        }
    }

    public void setListener(RateAppListener listener)
    {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rate_app_dialog_title)
                .setMessage(getString(R.string.rate_app_dialog_msg, getString(R.string.app_name)))
                .setPositiveButton(R.string.rate_app_dialog_positive_btn, (dialog, which) -> onPositiveClicked(dialog, which))
                .setNeutralButton(R.string.rate_app_dialog_neutral_btn, (dialog, which) -> onNeutralClicked(dialog, which))
                .setNegativeButton(R.string.rate_app_dialog_negative_btn, (dialog, which) -> onNegativeClicked(dialog, which))
                .create();
    }

    /**
     * Exactly one callback fires per button press. No cancel listener is set, so closing by back
     * press or an outside touch reports nothing.
     */
    public interface RateAppListener
    {
        void onRateClicked();

        void onLaterClicked();

        void onDeclineClicked();
    }
}
