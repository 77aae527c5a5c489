/*
 * Shows an informational alert about an order that cannot be cancelled. The caller picks the
 * message as a string resource id, and the id survives recreation through the saved state.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

public class CannotCancelOrderDialog extends BaseDialog {

    private int messageResId;

    private static final String KEY_MESSAGE_RES_ID = "message_res_id";

    /**
     * This must be called before the dialog is created. A later call does not change a dialog that
     * is already built.
     */
    public void setMessageResId(int messageResId) {
        this.messageResId = messageResId;
    }

    @Nullable
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // After recreation the field is back at its default, so the saved id restores it. The
        // current field value is the fallback when the key is absent.
        if (savedInstanceState != null) {
            messageResId = savedInstanceState.getInt(KEY_MESSAGE_RES_ID, messageResId);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(messageResId)
                .setNegativeButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_MESSAGE_RES_ID, messageResId);
    }
}
