/*
 * Builds a non-cancelable, one-button alert whose title, message and button text come from
 * resource ids set before it is shown. The button press goes to an optional listener.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

public class SimpleConfirmDialog extends BaseDialog
{
    private ConfirmListener listener;

    /**
     * Read only in onCreateDialog, so they must hold valid resource ids before the dialog is
     * created; later changes do not affect a built dialog.
     */
    private int titleResId;
    private int messageResId;
    private int buttonResId;
    /**
     * Kept so isDialogShowing can query it; it stays null until onCreateDialog runs.
     */
    private AlertDialog dialog;

    private void onPositiveClicked(DialogInterface dialog, int which)
    {
        if (listener != null)
        {
            listener.positiveButtonClicked();
        }
    }

    public void setTitleResId(int titleResId)
    {
        this.titleResId = titleResId;
    }

    public void setListener(ConfirmListener listener)
    {
        this.listener = listener;
    }

    /**
     * Requires onCreateDialog to have run, because dialog is null before then.
     */
    public boolean isDialogShowing()
    {
        return dialog.isShowing();
    }

    public void setMessageResId(int messageResId)
    {
        this.messageResId = messageResId;
    }

    public void setButtonResId(int buttonResId)
    {
        this.buttonResId = buttonResId;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        dialog = new AlertDialog.Builder(getContext())
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setPositiveButton(buttonResId, (dialogArg, which) -> onPositiveClicked(dialogArg, which))
                .setCancelable(false)
                .create();
        return dialog;
    }

    public interface ConfirmListener
    {
        void positiveButtonClicked();
    }
}
