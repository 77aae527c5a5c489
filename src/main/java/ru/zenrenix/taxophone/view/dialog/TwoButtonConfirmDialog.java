/*
 * Warns that the payment type has changed. The negative button continues with cash payment, and a
 * positive cancel-order button is added only when OrderProvider reports cancellation available at
 * creation time. Each button forwards to its own optional listener. The built AlertDialog is kept
 * in a field so hidePositiveButton and isDialogShowing can act on it afterwards.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

public class TwoButtonConfirmDialog extends BaseDialog
{
    private PositiveButtonListener positiveListener;
    private NegativeButtonListener negativeListener;

    /**
     * Null until onCreateDialog runs; both hidePositiveButton and isDialogShowing depend on it.
     */
    private AlertDialog dialog;

    private void onPositiveClicked(DialogInterface di, int which)
    {
        if (positiveListener != null)
        {
            positiveListener.positiveButtonClicked();
        }
    }

    private void onNegativeClicked(DialogInterface di, int which)
    {
        if (negativeListener != null)
        {
            negativeListener.negativeButtonClicked();
        }
    }

    /**
     * Call only after the dialog has been shown, because AlertDialog.getButton returns null before
     * its buttons are set up.
     */
    public void hidePositiveButton()
    {
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setVisibility(View.GONE);
    }

    public void setNegativeListener(NegativeButtonListener negativeListener)
    {
        this.negativeListener = negativeListener;
    }

    public void setPositiveListener(PositiveButtonListener positiveListener)
    {
        this.positiveListener = positiveListener;
    }

    public boolean isDialogShowing()
    {
        return dialog.isShowing();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.select_crew_status_view_payment_type_changed_title)
                .setMessage(R.string.select_crew_status_view_payment_type_changed_msg)
                .setNegativeButton(R.string.select_crew_status_view_payment_cache_continue, (di, which) -> onNegativeClicked(di, which))
                .setCancelable(false)
                .create();

        // Checked once at creation: if cancellation becomes available later, the button does not
        // appear, and if it was never added the dialog has only the continue button.
        if (OrderProvider.getInstance().isOrderCancelAvailable())
        {
            String buttonText = getContext().getString(R.string.available_crews_status_cancel_order_dialog_positive_button);
            // The button is added to the already-built AlertDialog, which works because buttons
            // are installed when the dialog is first shown.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonText, (di, which) -> onPositiveClicked(di, which));
        }

        return dialog;
    }

    public interface PositiveButtonListener
    {
        void positiveButtonClicked();
    }

    public interface NegativeButtonListener
    {
        void negativeButtonClicked();
    }
}
