/*
 * Alert with one reporting button: accepting calls CityOfferListener.onAccept, while Cancel has no
 * handler of its own. The listener has to be set before the user answers, or accepting also just
 * closes the dialog.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

/**
 * Asks to confirm a switch to another city or taxi company. Declining only closes the dialog.
 */
public class CityOfferDialog extends BaseDialog {

    public interface CityOfferListener {
        void onAccept();
    }

    private CityOfferListener listener;

    public void setListener(CityOfferListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_city_offer_title)
                .setMessage(R.string.dialog_city_offer_msg)
                .setPositiveButton(R.string.dialog_city_offer_accept_btn, this::onAcceptClicked)
                .setNegativeButton(R.string.app_cancel, null)
                .create();
    }

    /**
     * The switch itself is left to the listener; this only signals the choice.
     */
    private void onAcceptClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onAccept();
        }
    }
}
