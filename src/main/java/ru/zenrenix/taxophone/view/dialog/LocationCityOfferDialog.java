/*
 * Alert asking whether to switch to a named city, with both accept and decline reported through
 * LocationCityOfferListener. The city name and the listener are plain fields set from outside. The
 * name is formatted into the message once, when the dialog is built.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

/**
 * Offers the city the user's location lies in.
 */
public class LocationCityOfferDialog extends BaseDialog {

    public interface LocationCityOfferListener {
        void onAccept();

        void onDecline();
    }

    private LocationCityOfferListener listener;

    /**
     * Must be set before the dialog is shown; it is read when the dialog is built.
     */
    private String cityName;

    public void setListener(LocationCityOfferListener listener) {
        this.listener = listener;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null name is passed as an empty string, so the message never shows the word null.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_city_offer_title)
                .setMessage(getString(R.string.dialog_location_city_offer_msg, cityName != null ? cityName : ""))
                .setPositiveButton(R.string.dialog_city_offer_accept_btn, this::onAcceptClicked)
                .setNegativeButton(R.string.app_no, this::onDeclineClicked)
                .create();
    }

    private void onAcceptClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onAccept();
        }
    }

    /**
     * Declining is reported as its own callback, not folded into a cancel button without a
     * handler.
     */
    private void onDeclineClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onDecline();
        }
    }
}
