/*
 * Tells the user the chosen time is incorrect, using a single acknowledgement button and no
 * listener. Its only state is the inherited active flag, which is set when the dialog is shown and
 * cleared on the button press, on dismiss and on cancel.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

public class IncorrectTimeDialog extends CancelAwareDialog
{
    private void onCancelled(DialogInterface dialog)
    {
        active = false;
    }

    /**
     * Dismisses explicitly, which also runs the dismiss hook, so active ends false along either
     * path.
     */
    private void onPositiveClicked(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        active = false;
    }

    private void onDismissed(DialogInterface dialog)
    {
        active = false;
    }

    private void onShown(DialogInterface dialog)
    {
        active = true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(R.string.sp_trans_incorrect_time_hint)
                .setPositiveButton(R.string.sp_trans_incorrect_time_hint_btn_msg, (dialogArg, which) -> {
                    onPositiveClicked(dialogArg, which);
                })
                .create();

        // The show hook is the only place active becomes true. The dismiss and cancel hooks reset
        // it when the dialog closes without the button.
        dialog.setOnShowListener(dialogArg -> {
            onShown(dialogArg);
        });
        dialog.setOnDismissListener(dialogArg -> {
            onDismissed(dialogArg);
        });
        dialog.setOnCancelListener(dialogArg -> {
            onCancelled(dialogArg);
        });

        return dialog;
    }
}
