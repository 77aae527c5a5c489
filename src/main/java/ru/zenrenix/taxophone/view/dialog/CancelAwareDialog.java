package ru.zenrenix.taxophone.view.dialog;

import android.content.DialogInterface;

import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

/**
 * Базовый класс диалогов с признаком "активности", по которому можно
 * определить, показывается ли диалог в данный момент.
 */
public class CancelAwareDialog extends BaseDialog {
    /**
     * Признак того, что диалог показан.
     */
    protected boolean active;

    /**
     * @return значение признака {@link #active}
     */
    public boolean getActive() {return active;}

    /**
     * Переопределение колбека, чтобы при отклонении этого диалога корректно
     * отработал признак {@link #active}
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Cleared before super.onCancel, so anything the superclass triggers already sees the
        // dialog as inactive.
        active = false;
        super.onCancel(dialog);
    }
}
