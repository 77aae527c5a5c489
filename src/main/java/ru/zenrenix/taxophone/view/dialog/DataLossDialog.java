/*
 * Builds an alert about lost data. Its title, message and button captions are fixed resources:
 * onCreateDialog writes them into private fields and then reads them back into the builder. The
 * two buttons appear only when a listener was set beforehand. The neutral one reports
 * onErrorAcknowledged and the positive one reports onCallAndExit.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

/**
 * Диалог с информацией о потере данных
 */
public class DataLossDialog extends BaseDialog {

    private String title;
    private String message;

    private String positiveButtonText;
    private String negativeButtonText;

    /**
     * Интерфейс слушателя нажатий на кнопки диалога
     */
    public interface DataLossDialogListener {
        void onErrorAcknowledged();
        void onCallAndExit();
    }

    private DataLossDialogListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        // These setters overwrite the fields on every creation, so the fields never hold
        // caller-supplied text.
        setTitle(getString(R.string.data_loss_dialog_title));
        setMessage(getString(R.string.blacklist_msg));
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);

        // Обработчики нажатий кнопок
        setPositiveButtonText(getString(R.string.app_error_dialog_btn));
        setNegativeButtonText(getString(R.string.call_and_exit_dialog_call_btn));
        // The check runs when the dialog is created. A listener set after the dialog is built adds
        // no buttons, and without a listener the alert has no buttons at all.
        if (!TextUtils.isEmpty(positiveButtonText) && listener != null) {
            // The text stored as positiveButtonText labels the neutral button, and
            // negativeButtonText labels the positive button.
            dialogBuilder.setNeutralButton(positiveButtonText, this::onErrorAcknowledgedClicked);
            dialogBuilder.setPositiveButton(negativeButtonText, this::onCallAndExitClicked);
        }
        return dialogBuilder.create();
    }

    private void setTitle(String title) {
        this.title = title;
    }

    private void setMessage(String message) {
        this.message = message;
    }

    private void setPositiveButtonText(String text) {
        this.positiveButtonText = text;
    }

    private void setNegativeButtonText(String text) {
        this.negativeButtonText = text;
    }

    /**
     * Установка внешнего слушателя колбэков
     *
     * @param listener слушатель нажатий кнопок
     */
    public void setListener(DataLossDialogListener listener) {
        this.listener = listener;
    }

    private void onErrorAcknowledgedClicked(DialogInterface dialog, int id) {
        listener.onErrorAcknowledged();
    }

    private void onCallAndExitClicked(DialogInterface dialog, int id) {
        listener.onCallAndExit();
    }
}
