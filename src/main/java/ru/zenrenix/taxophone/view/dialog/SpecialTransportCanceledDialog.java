/*
 * Tells the user a bundle of orders was cancelled. OK notifies the listener, if one is set,
 * through the onOk callback of the finished-dialog listener type.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialog.SpecialTransportFinishedDialog.SpecialTransportFinishedListener;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

/**
 * Диалог-сообщение "Пакет заказов отменен"
 */
public class SpecialTransportCanceledDialog extends BaseDialog {

    /**
     * This field uses SpecialTransportFinishedListener, so one implementation receives onOk from
     * both the cancelled and the finished dialog. The call alone does not say which dialog sent
     * it.
     */
    private SpecialTransportFinishedListener listener;

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.special_transport_bundle_canceled)
                .setPositiveButton(android.R.string.ok, this::onOkClicked)
                .create();
    }

    private void onOkClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onOk();
        }
    }

    /**
     * Задает слушатель событий диалога об отмене пакета заказов.
     *
     * @param listener слушатель событий диалога
     */
    public void setListener(SpecialTransportFinishedListener listener) {
        this.listener = listener;
    }
}
