/*
 * Builds the confirmation from OrderProvider's preliminary info at creation time. It calls
 * onTariffIncreaseConfirmed only when the positive button is pressed; every other way of closing
 * goes unreported.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

/**
 * Asks the user to accept the increased fare before the order is placed. Cancelling only closes
 * the dialog, so the order is not placed.
 */
public class TariffIncreasedDialog extends BaseDialog {

    public interface TariffIncreasedDialogListener {
        void onTariffIncreaseConfirmed();
    }

    private TariffIncreasedDialogListener listener;

    public void setListener(TariffIncreasedDialogListener listener) {
        this.listener = listener;
    }

    /**
     * The server's comment on the fare of the selected crew type is shown when there is one;
     * otherwise a general text.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getString(R.string.dialog_tariff_increased_msg);

        // With no preliminary info loaded, the general text stays.
        OrderPreliminaryInfo info = OrderProvider.getInstance().getPreliminaryInfo();
        if (info != null) {
            // getSelectedCost is dereferenced directly, so a non-null info must carry a selected
            // cost.
            String comment = info.getSelectedCost().getTariffComment();
            // Both null and an empty comment keep the general text; any other comment replaces it
            // entirely.
            if (!TextUtils.isEmpty(comment)) {
                message = comment;
            }
        }

        // The negative button gets a null handler, so pressing it only dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_tariff_increased_title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_tariff_increased_confirm_btn, this::onConfirmClicked)
                .setNegativeButton(R.string.tariff_increased_dialog_cancel_btn, null)
                .create();
    }

    private void onConfirmClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onTariffIncreaseConfirmed();
        }
    }
}
