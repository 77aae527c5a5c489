/*
 * Extends AppCompatDialogFragment in two ways. It adds a show path that defers to the hosting
 * DialogActivity when a fragment transaction cannot be committed, and a visibility check based on
 * the fragment's current Dialog.
 */
package ru.zenrenix.taxophone.view.dialog.base;

import android.app.Dialog;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import ru.zenrenix.taxophone.view.activities.base.DialogActivity;

/**
 * Base of the app's dialogs: a safe show for hosts that may be paused, and a check whether the
 * dialog is on screen.
 */
public class BaseDialog extends AppCompatDialogFragment {

    /**
     * Shows the dialog at once while the activity is resumed and its state is not saved yet.
     * Otherwise the dialog is queued in the activity, which adds it (without the tag) on its next
     * onResume.
     */
    public void showSafely(FragmentManager fragmentManager, String tag, DialogActivity activity) {
        // show commits a fragment transaction, which throws once state is saved, so both checks
        // must pass before showing now.
        if (activity.getResumed() && !fragmentManager.isStateSaved()) {
            show(fragmentManager, tag);
        } else {
            activity.addPendingFragment(this);
        }
    }

    /**
     * True only while the dialog window is showing; false before it is created and after it is
     * dismissed.
     */
    public boolean isShown() {
        // getDialog is null before onCreateDialog runs and after the fragment drops its dialog.
        Dialog dialog = getDialog();
        return dialog != null && dialog.isShowing();
    }
}
