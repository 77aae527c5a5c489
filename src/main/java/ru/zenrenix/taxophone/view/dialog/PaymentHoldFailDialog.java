/*
 * Shows a message that holding the payment failed, with one OK button in the negative slot; the
 * null handler means the button only closes the dialog.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

public class PaymentHoldFailDialog extends BaseDialog
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.payment_hold_fail_msg)
                .setNegativeButton(R.string.app_ok, null)
                .create();
    }

}
