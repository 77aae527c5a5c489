/*
 * Tells the user a bundle of orders is finished, using a single OK button. The click reaches the
 * listener's onOk only when a listener is set, and the alert closes in either case.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

/**
 * Диалог-сообщение "Пакет заказов завершен"
 */
public class SpecialTransportFinishedDialog extends BaseDialog {

    /**
     * Интерфейс слушателя событий диалога о завершении пакета заказов.
     */
    public interface SpecialTransportFinishedListener {
        /**
         * The cancelled-bundle dialog takes this same listener type, so this callback fires for
         * both dialogs.
         */
        void onOk();
    }

    private SpecialTransportFinishedListener listener;

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.special_transport_bundle_finished)
                .setPositiveButton(android.R.string.ok, this::onOkClicked)
                .create();
    }

    private void onOkClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onOk();
        }
    }

    /**
     * Задает слушатель событий диалога о завершении пакета заказов.
     *
     * @param listener слушатель событий диалога
     */
    public void setListener(SpecialTransportFinishedListener listener) {
        this.listener = listener;
    }
}
