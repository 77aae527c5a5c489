/*
 * Asks for confirmation with a message that pairs the current order's formatted time with its
 * formatted time zone, both taken from the order and time-zone providers. Both buttons send
 * onConfirmed to the optional listener, and yes then also sends onDetailsRequested. The inherited
 * active flag goes up in the show callback and down in the click, dismiss and cancel callbacks.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneProvider;
import ru.zenrenix.taxophone.provider.timezone.models.TimeZoneInfo;

/**
 * Диалог-предупреждение о часовом поясе заказа
 */
public class TimeZoneDialog extends CancelAwareDialog {

    /**
     * Интерфейс слушателя диалога-предупреждения
     */
    public interface TimeZoneDialogListener {
        void onConfirmed();
        void onDetailsRequested();
    }

    @Nullable
    private TimeZoneDialogListener listener;

    @Nullable
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(buildWarningMessage())
                .setPositiveButton(R.string.app_yes, this::onYesClicked)
                .setNegativeButton(R.string.app_no, this::onNoClicked)
                .create();
        dialog.setOnShowListener(this::onShown);
        dialog.setOnDismissListener(this::onDismissed);
        dialog.setOnCancelListener(this::onCancelled);
        return dialog;
    }

    public void setListener(@Nullable TimeZoneDialogListener listener) {
        this.listener = listener;
    }

    private void onCancelled(@NonNull DialogInterface dialog) {
            active = false;
    }

    /**
     * The call order is fixed: onConfirmed first, then onDetailsRequested. Without a listener,
     * only the flag changes.
     */
    private void onYesClicked(@NonNull DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onConfirmed();
            listener.onDetailsRequested();
        }
        active = false;
    }

    private void onNoClicked(@NonNull DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onConfirmed();
        }
        active = false;
    }

    private void onShown(@NonNull DialogInterface dialog) {
        active = true;
    }

    private void onDismissed(@NonNull DialogInterface dialog) {
        active = false;
    }

    @NonNull
    private String buildWarningMessage() {
        Order2 order = OrderProvider.getInstance().getOrderDetails();

        if (order == null) {
            return "";
        }

        TimeZoneInfo timeZoneInfo = order.getTimeZone();
        if (timeZoneInfo == null) {
            return "";
        }

        TimeZoneProvider timeZoneProvider = TimeZoneProvider.getInstance();

        String orderTime = timeZoneProvider.formatOrderTime(order, false);
        String callTime = timeZoneProvider.formatTimeZone(timeZoneInfo);

        // The resource serves as a format pattern, with the order time as the first argument and
        // the time-zone text as the second.
        return String.format(getString(R.string.timezone_dialog_warning_mgs), orderTime, callTime);
    }
}
