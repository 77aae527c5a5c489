/*
 * Wraps a wheel picker in an alert dialog. Settings given before the dialog exists are stored in
 * fields and applied when onCreateDialog builds the picker. Settings given afterwards are also
 * pushed by the setters to the open picker or dialog. OK reads the picker's current date and hands
 * it to the listener.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

import java.util.Calendar;
import java.util.Date;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

/**
 * Date and time wheel picker. OK hands the picked date to the listener; Cancel only closes.
 */
public class DateTimePickerDialog extends BaseDialog {

    /**
     * The picked date arrives through onDateSelected, which passes it on to onDatePicked unless
     * overridden, so a host overrides whichever of the two it implements.
     */
    public interface Listener {
        default void onDateSelected(Date date) {
            onDatePicked(date);
        }

        default void onDatePicked(Date date) {
        }
    }

    /**
     * The minute wheel moves in steps of this many minutes.
     */
    private static final int STEP_MINUTES = 5;

    private Listener listener;
    /**
     * Null leaves the picker on its own starting date.
     */
    private Calendar initialDate;
    /**
     * Defaults to true, so the wheels are usable unless a caller locks them.
     */
    private boolean timeEnabled = true;
    /**
     * 0 means no custom title, and onCreateDialog then uses the default title resource.
     */
    @StringRes
    private int titleResId;

    /**
     * Null until onCreateDialog runs; the setters check it before touching the wheels.
     */
    private SingleDateAndTimePicker picker;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Also moves the wheels when the dialog is already open.
     */
    public void setInitialDate(Calendar initialDate) {
        this.initialDate = initialDate;
        // Before the dialog is built only the field is stored, and onCreateDialog applies it.
        if (picker != null && initialDate != null) {
            picker.selectDate(initialDate);
        }
    }

    /**
     * With false the wheels are locked and OK returns the initial date.
     */
    public void setTimeEnabled(boolean timeEnabled) {
        this.timeEnabled = timeEnabled;
        if (picker != null) {
            picker.setEnabled(timeEnabled);
        }
    }

    /**
     * Also retitles the dialog when it is already open; 0 keeps the default title.
     */
    public void setTitle(@StringRes int titleResId) {
        this.titleResId = titleResId;
        Dialog dialog = getDialog();
        if (dialog != null && titleResId != 0) {
            dialog.setTitle(titleResId);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        picker = new SingleDateAndTimePicker(getActivity());
        picker.setStepMinutes(STEP_MINUTES);
        if (initialDate != null) {
            picker.selectDate(initialDate);
        }
        picker.setEnabled(timeEnabled);

        return new AlertDialog.Builder(getActivity())
                .setTitle(titleResId != 0 ? titleResId : R.string.dialog_date_time_picker_title)
                .setView(picker)
                .setPositiveButton(R.string.app_ok, this::onOkClicked)
                .setNegativeButton(R.string.app_cancel, null)
                .create();
    }

    private void onOkClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            // The date is read from the wheels at the moment OK is pressed.
            listener.onDateSelected(picker.getDate());
        }
    }
}
