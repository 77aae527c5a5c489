/*
 * Asks the user to confirm cancelling an order while it waits for a crew to be assigned. Only the
 * yes button reaches the listener, through onConfirm. The no button just closes the alert.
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
 * Диалог запроса подтверждения отмены заказа в статусе ожидания назначения
 * экипажа
 */
public class CrewCancelOrderDialog extends BaseDialog {

    /**
     * Интерфейс слушателя диалога
     */
    public interface CrewCancelOrderListener {
        void onConfirm();
    }

    private CrewCancelOrderListener listener;

    @Nullable
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.available_crews_status_cancel_order_dialog_title)
                .setMessage(R.string.available_crews_status_cancel_order_dialog_message)
                .setPositiveButton(R.string.app_yes, this::onYesClicked)
                .setNegativeButton(R.string.app_no, null)
                .create();
    }

    public void setListener(CrewCancelOrderListener listener) {
        this.listener = listener;
    }

    /**
     * The listener is called without a null check, so setListener must run before the user can
     * press yes.
     */
    private void onYesClicked(DialogInterface dialog, int which) {
        listener.onConfirm();
    }


}
