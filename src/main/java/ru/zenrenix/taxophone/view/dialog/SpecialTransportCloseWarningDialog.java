/*
 * Warns that the order bundle cannot be cancelled and asks yes or no. Yes calls onConfirm2 on the
 * listener when one is set. No just closes the alert without any callback.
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
 * Диалог-предупреждение о не возможности отменить пакет заказов.
 */
public class SpecialTransportCloseWarningDialog extends BaseDialog {

    public interface SpecialTransportCloseWarningListener {
        void onConfirm2();
    }

    private SpecialTransportCloseWarningListener listener;

    @Nullable
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.special_transport_close_unable_to_cancel_bundle_warning_title)
                .setMessage(R.string.special_transport_close_unable_to_cancel_bundle_warning_msg)
                .setPositiveButton(R.string.app_yes, this::onYesClicked)
                .setNegativeButton(R.string.app_no, null)
                .create();
    }

    /**
     * The null check makes the listener optional. A yes with no listener set only closes the
     * dialog, since AlertDialog buttons dismiss on click.
     */
    private void onYesClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onConfirm2();
        }
    }

    /**
     * Задает слушатель событий диалога-предупреждения о не возможности отменить пакет заказов.
     *
     * @param listener слушатель событий диалога-предупреждения
     */
    public void setListener(SpecialTransportCloseWarningListener listener) {
        this.listener = listener;
    }
}
