/*
 * Shows an informational alert that the order bundle cannot be cancelled. It has no listener, and
 * its OK button only closes it.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

/**
 * Диалог-сообщение о том, что пакет заказов невозможно отменить.
 */
public class SpecialTransportCloseInfoDialog extends BaseDialog {

    @Nullable
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.special_transport_close_unable_to_cancel_bundle_msg)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
