/*
 * Shows a fixed alert saying access is forbidden. It has one negative button that only closes it,
 * and no listener.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

public class UnauthorizedAccessDialog extends BaseDialog {

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.activity_auth_unauthorized_access_forbidden_msg)
                    .setNegativeButton(R.string.app_error_dialog_btn, null)
                        .create();
    }
}
