/*
 * Builds a one-button alert from a title, message and button text set before showing, and reports
 * its dismissal through a single listener callback. The setters only store values, and
 * onCreateDialog reads them when the fragment creates its dialog, so they must be called before
 * show.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

/**
 * One-button message whose texts the caller supplies. The listener hears of every way the dialog
 * goes away: the button, back or a tap outside.
 */
public class MessageDialog extends BaseDialog {

    public interface MessageDialogListener {
        void dismissed();
    }

    private String title;
    private String message;
    private String positiveButtonText;
    private MessageDialogListener listener;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Without a text the button reads "OK".
     */
    public void setPositiveButtonText(String positiveButtonText) {
        this.positiveButtonText = positiveButtonText;
    }

    public void setListener(MessageDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message);

        // A null text falls back to the app's OK string. The button needs no click handler because
        // pressing it dismisses the dialog, and every dismissal already reaches onDismiss.
        if (positiveButtonText != null) {
            builder.setPositiveButton(positiveButtonText, null);
        } else {
            builder.setPositiveButton(R.string.app_ok, null);
        }

        return builder.create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // With no listener set, the dismissal goes unreported.
        super.onDismiss(dialog);
        if (listener != null) {
            listener.dismissed();
        }
    }
}
