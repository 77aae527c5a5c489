/*
 * Asks the user to confirm deleting an arrival address whose position comes from the fragment
 * arguments. On "yes" the dialog hands that position back to the listener. "No" only closes it,
 * and back press or an outside touch cannot close it at all.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

public class ArrivalAddressDeleteDialog extends BaseDialog
{
    private ArrivalAddressDeleteListener listener;

    private static void dismissDialog(DialogInterface dialogArg, int which)
    {
        dialogArg.dismiss();
    }

    /**
     * Requires setListener to have been called before the user can press yes, because the listener
     * is used here without a null check.
     */
    private void confirmDelete(int index, DialogInterface dialogArg, int which)
    {
        this.listener.onDeleteConfirmed(index);
    }

    public void setListener(ArrivalAddressDeleteListener listener)
    {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Read once when the dialog is built and captured by the yes lambda. If the key is absent,
        // Bundle.getInt returns 0, so the confirmation would report index 0.
        int index = getArguments().getInt("ARRIVAL_ADDRESS_DELETE_INDEX");

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(R.string.dialog_arrival_address_delete_msg)
                .setPositiveButton(R.string.app_yes, (dialogArg, which) -> confirmDelete(index, dialogArg, which))
                .setNegativeButton(R.string.app_no, (dialogArg, which) -> dismissDialog(dialogArg, which))
                .setCancelable(false)
                .create();
    }

    public interface ArrivalAddressDeleteListener
    {
        void onDeleteConfirmed(int index);
    }
}
