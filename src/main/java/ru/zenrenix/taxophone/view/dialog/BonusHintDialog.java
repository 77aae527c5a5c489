/*
 * Shows a yes/no/cancel confirmation whose message embeds the current bonus amount, read from the
 * payment provider when the dialog is built. Every button sends onConfirmed to the optional
 * listener. Yes and no then also send onBonusYes or onBonusNo. The inherited active flag is raised
 * in the show callback and lowered in the click, dismiss and cancel callbacks, so callers can ask
 * whether the dialog is on screen.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment.PaymentProvider;

/**
 * Диалог-подсказка о бонусах
 */
public class BonusHintDialog extends CancelAwareDialog {

    /**
     * Интерфейс слушателя диалога-подсказки
     */
    public interface BonusHintDialogListener {
        void onConfirmed();
        void onBonusYes();
        void onBonusNo();
    }

    @Nullable
    private BonusHintDialogListener listener;

    @Nullable
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // The amount is read once here. If it changes while the dialog is open, the text keeps the
        // old value until the dialog is created again.
        String bonuses = PaymentProvider.getInstance().getBonusAmount();

        Dialog dialog;

        dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(getString(R.string.dialog_bonus_hint_msg, bonuses))
                .setPositiveButton(R.string.app_yes, this::onYesClicked)
                .setNegativeButton(R.string.app_no, this::onNoClicked)
                .setNeutralButton(R.string.app_cancel, this::onCancelButtonClicked)
                .create();

        dialog.setOnShowListener(this::onShown);
        dialog.setOnDismissListener(this::onDismissed);
        dialog.setOnCancelListener(this::onCancelled);
        return dialog;
    }

    public void setListener(@Nullable BonusHintDialogListener listener) {
        this.listener = listener;
    }

    private void onCancelled(@NonNull DialogInterface dialog) {
            active = false;
    }

    /**
     * The neutral button counts as a confirmation with no bonus choice, so only onConfirmed is
     * sent. It then dismisses the dialog itself.
     */
    private void onCancelButtonClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onConfirmed();
        }
        active = false;
        dialog.dismiss();
    }

    /**
     * The listener always gets onConfirmed before the bonus choice. With no listener set, the
     * click only clears the flag.
     */
    private void onYesClicked(@NonNull DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onConfirmed();
            listener.onBonusYes();
        }
        active = false;
    }

    private void onNoClicked(@NonNull DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onConfirmed();
            listener.onBonusNo();
        }
        active = false;
    }

    private void onShown(@NonNull DialogInterface dialog) {
        active = true;
    }

    private void onDismissed(@NonNull DialogInterface dialog) {
        active = false;
    }
}
