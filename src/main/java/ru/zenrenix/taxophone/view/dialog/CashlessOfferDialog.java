/*
 * Two-button alert whose answer goes to CashlessOfferDialogListener: accept calls
 * onCashlessOfferAccepted and decline calls onCashlessOfferDeclined. The listener is set from
 * outside before the user answers. Without one, either button just closes the dialog.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

/**
 * Offers cashless payment when cash is chosen but the account can pay cashless.
 */
public class CashlessOfferDialog extends BaseDialog {

    public interface CashlessOfferDialogListener {
        void onCashlessOfferAccepted();

        void onCashlessOfferDeclined();
    }

    /**
     * Optional; both click handlers check it for null before calling.
     */
    private CashlessOfferDialogListener listener;

    public void setListener(CashlessOfferDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_cashless_offer_title)
                .setMessage(R.string.dialog_cashless_offer_msg)
                .setPositiveButton(R.string.dialog_cashless_offer_accept_btn, this::onAcceptClicked)
                .setNegativeButton(R.string.dialog_cashless_offer_decline_btn, this::onDeclineClicked)
                .create();
    }

    private void onAcceptClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onCashlessOfferAccepted();
        }
    }

    private void onDeclineClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onCashlessOfferDeclined();
        }
    }
}
